/*
 * Stand-in (not the school's real server): the data and rules of the stand-in that plays the school's servers on
 * this machine. Loaded from SeedData at start, then changed by what clients send; every answer comes from this data.
 * SchoolServer puts it on HTTP/SOAP; the stand-in chat server asks it through SchoolData.
 */
package schoolserver;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolStore implements SchoolData {
	/** Pushes a custom message (information type, body) to a logged-on chat user; set by SchoolServer. */
	public interface Pusher {
		void push(String chatUserID, int informationType, byte[] body);
	}

	public final JSONObject school, release;
	public final List<JSONObject> grades, classes, teachers, students, parents, groups, noticeTypes, honorTypes, modules, honorModules,
			exchanges, integrals, notices = new ArrayList<>(), honors = new ArrayList<>(), leaves = new ArrayList<>(), repairs = new ArrayList<>(),
			watchMessages = new ArrayList<>();
	/** Texts sent to phones (validation codes, SMS): {Phone, Content, Time}. */
	public final List<JSONObject> smsOutbox = new ArrayList<>();
	final Map<String, String> validateCodes = new HashMap<>(), watchTokens = new HashMap<>(), signDays = new HashMap<>();
	volatile String base = "http://127.0.0.1/";
	volatile Pusher pusher;
	private int nextId = 1;
	private final Random random = new Random();

	public SchoolStore() throws JSONException {
		JSONObject seed = new JSONObject(SeedData.JSON);
		school = seed.optJSONObject("School");
		release = seed.optJSONObject("Release");
		grades = list(seed, "Grades");
		classes = list(seed, "Classes");
		teachers = list(seed, "Teachers");
		students = list(seed, "Students");
		parents = list(seed, "Parents");
		groups = list(seed, "Groups");
		noticeTypes = list(seed, "NoticeTypes");
		honorTypes = list(seed, "HonorTypes");
		modules = list(seed, "Modules");
		honorModules = list(seed, "HonorModules");
		exchanges = list(seed, "Exchanges");
		integrals = list(seed, "Integrals");
		for (JSONObject i : integrals)
			i.put("Id", nextId++);
		for (JSONObject n : list(seed, "Notices"))
			addNotice(n.optString("SendCode"), n.optInt("NoticeType"), n.optInt("IsParent"), n.optInt("RecvType", 10), n.optString("RecvCode"),
					n.optInt("NeedReply"), n.optString("Title"), n.optString("Content"), n.optString("Pics"), n.optString("ModulName", null),
					n.optString("AddTime"));
		for (JSONObject h : list(seed, "Honors"))
			addHonor(h.optString("User_Code"), h.optInt("User_Type"), h.optString("Student_Code"), h.optInt("Result_Type"),
					h.optInt("Result_Number"), h.optInt("Type_ID"), h.optString("Type_Info"), "", h.optString("AddTime"));
	}

	static List<JSONObject> list(JSONObject seed, String key) {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = seed.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.optJSONObject(i));
		return l;
	}

	// ---------------------------------------------------------------- helpers
	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A comma list, or a quoted list like 'a','b', as codes. */
	static List<String> codes(String s) {
		List<String> l = new ArrayList<>();
		for (String c : s.replace("'", "").split(","))
			if (!c.trim().isEmpty())
				l.add(c.trim());
		return l;
	}

	static boolean has(String list, String code) {
		return codes(list).contains(code);
	}

	/** A path this server serves ("/x") as a full URL; other text unchanged. */
	String url(String s) {
		return s.startsWith("/") ? base + s.substring(1) : s;
	}

	static JSONObject find(List<JSONObject> l, String key, Object value) {
		for (JSONObject o : l)
			if (String.valueOf(value).equals(o.optString(key)))
				return o;
		return null;
	}

	static List<JSONObject> filter(List<JSONObject> l, Predicate<JSONObject> p) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject o : l)
			if (p.test(o))
				r.add(o);
		return r;
	}

	/** Newest first (by the time key, then by id), rows start..end inclusive. */
	static List<JSONObject> page(List<JSONObject> l, String timeKey, int start, int end) {
		List<JSONObject> r = new ArrayList<>(l);
		r.sort((a, b) -> {
			int c = b.optString(timeKey).compareTo(a.optString(timeKey));
			return c != 0 ? c : b.optInt("id") - a.optInt("id");
		});
		return r.subList(Math.min(Math.max(start, 0), r.size()), Math.min(Math.max(end + 1, 0), r.size()));
	}

	/** A new object with these keys of o. */
	static JSONObject copy(JSONObject o, String... keys) throws JSONException {
		JSONObject r = new JSONObject();
		for (String k : keys)
			r.put(k, o.opt(k));
		return r;
	}

	static JSONObject res(Object result, Object message) throws JSONException {
		return new JSONObject().put("Result", result).put("Message", message);
	}

	static String sex(JSONObject o) {
		return "1".equals(o.optString("Sex")) ? "女" : "男";
	}

	static String head(JSONObject person) {
		boolean f = "1".equals(person.optString("Sex"));
		return person.has("ClassCode") ? (f ? "Local:girl" : "Local:boy") : (f ? "Local:woman" : "Local:man");
	}

	public synchronized JSONObject teacher(String userCode) {
		return find(teachers, "UserCode", userCode);
	}

	JSONObject classOf(String classCode) {
		return find(classes, "ClassCode", classCode);
	}

	/** "MCT"+teacher code, "PCT"+parent code or "MMP"+parent phone to that teacher or parent. */
	JSONObject chatUser(String chatID) {
		String id = chatID == null || chatID.length() < 3 ? "" : chatID.substring(3);
		return chatID == null ? null : chatID.startsWith("MCT") ? teacher(id) : chatID.startsWith("PCT") ? find(parents, "UserCode", id)
				: chatID.startsWith("MMP") ? find(parents, "Telephone", id) : null;
	}

	void push(String chatID, int type, JSONObject body) {
		Pusher p = pusher;
		if (p != null)
			p.push(chatID, type, body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** {flowers, stars} over these honour records. */
	static int[] count(List<JSONObject> honors) {
		int[] c = new int[2];
		for (JSONObject h : honors)
			c[h.optInt("Result_Type") == 1 ? 0 : 1] += h.optInt("Result_Number");
		return c;
	}

	// ---------------------------------------------------------------- login, passwords, points
	public synchronized JSONObject login(String loginID, String password) throws JSONException {
		JSONObject t = find(teachers, "LoginID", loginID);
		if (t == null || !t.optString("Password").equals(password))
			return new JSONObject().put("Result", 0).put("Rows", "用户名或密码错误");
		int[] c = count(filter(honors, h -> h.optString("User_Code").equals(t.optString("UserCode"))));
		JSONObject cls = classOf(t.optString("ManageClass"));
		return new JSONObject().put("Result", 1).put("Rows", copy(t, "UserCode", "UserName", "Telephone", "UserType", "Integral", "IsManager",
				"ManageGrade", "ManageClass", "TeachClass").put("Sex", sex(t)).put("HeadImageUrl", head(t)).put("SourceUrlPrefix", base + "," + base + "watch/")
				.put("SchoolCode", school.opt("SchoolCode")).put("SchoolName", school.opt("SchoolName"))
				.put("ClassCode", cls == null ? "" : cls.opt("ClassCode")).put("ClassName", cls == null ? "" : cls.opt("ClassName"))
				.put("FlowerCount", c[0]).put("StarCount", c[1]));
	}

	public synchronized JSONObject watchLogin(String loginID, String password) throws JSONException {
		JSONObject t = find(teachers, "LoginID", loginID);
		String token = t != null && t.optString("Password").equals(password) ? UUID.randomUUID().toString().replace("-", "") : "";
		if (!token.isEmpty())
			watchTokens.put(token, t.optString("UserCode"));
		return new JSONObject().put("Result", !token.isEmpty()).put("Token", token);
	}

	/** SMS validation code for a teacher's password reset; the code is "texted" to smsOutbox. */
	public synchronized String sendValidateCode(String phone) throws JSONException {
		if (find(teachers, "Telephone", phone) == null)
			return "该手机号码未注册";
		String code = String.format("%06d", random.nextInt(1000000));
		validateCodes.put(phone, code);
		sms("", phone, "您的验证码是" + code + "，用于重置密码。");
		return "验证码发送成功！";
	}

	public synchronized String resetPassword(String phone, String code, String newPwd) throws JSONException {
		JSONObject t = find(teachers, "Telephone", phone);
		if (t == null || code.isEmpty() || !code.equals(validateCodes.get(phone)))
			return "验证码错误";
		if (newPwd.isEmpty())
			return "新密码不能为空";
		validateCodes.remove(phone);
		t.put("Password", newPwd);
		return "恭喜！修改密码成功！";
	}

	void sms(String sendCode, String phone, String text) throws JSONException {
		smsOutbox.add(new JSONObject().put("SendCode", sendCode).put("Phone", phone).put("Content", text).put("Time", now()));
	}

	/** The points rule the stand-in applies: the day's first sign-in. */
	static final int SIGN_IN_POINTS = 5;

	/** Chat query 403, daily sign-in: {Result: new total | 0 already today | -1, Integral: added}. */
	JSONObject signIn(JSONObject t) throws JSONException {
		String today = now().substring(0, 10);
		int add = t == null || today.equals(signDays.get(t.optString("UserCode"))) ? 0 : SIGN_IN_POINTS;
		if (add > 0) {
			signDays.put(t.optString("UserCode"), today);
			t.put("Integral", t.optInt("Integral") + add);
			integrals.add(new JSONObject().put("Id", nextId++).put("UserCode", t.opt("UserCode")).put("Description", "每日签到").put("CreateDate", now())
					.put("InType", 1).put("Integral", add));
		}
		return new JSONObject().put("Result", t == null ? -1 : add > 0 ? t.optInt("Integral") : 0).put("Integral", add);
	}

	public synchronized JSONArray integralDetail(String teacherCode, int start, int end) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject i : page(filter(integrals, i -> i.optString("UserCode").equals(teacherCode)), "CreateDate", start, end))
			a.put(copy(i, "Id", "Description", "CreateDate", "InType", "Integral"));
		return a;
	}

	// ---------------------------------------------------------------- notices
	/** Recipient user codes (teachers, or parents) of a notice's receive type (as NoticeSendFragment builds it). */
	List<String> recipients(int recvType, String recvCode) {
		Set<String> r = new LinkedHashSet<>();
		for (String c : codes(recvCode)) {
			Predicate<JSONObject> kid = s -> recvType == 2 || recvType == 8 && s.optString("ClassCode").equals(c)
					|| recvType == 11 && s.optString("UserCode").equals(c)
					|| recvType == 5 && c.equals(classOf(s.optString("ClassCode")).optString("GradeCode"));
			JSONObject g = find(groups, "GroupCode", c);
			for (JSONObject t : teachers)
				if (recvType == 1 || recvType == 4 && t.optString("GradeCode").equals(c) || recvType == 10 && t.optString("UserCode").equals(c)
						|| recvType == 13 && g != null && has(g.optString("Members"), t.optString("UserCode")))
					r.add(t.optString("UserCode"));
			for (JSONObject s : filter(students, kid))
				for (JSONObject p : filter(parents, p -> p.optString("ChildCode").equals(s.optString("UserCode"))))
					r.add(p.optString("UserCode"));
		}
		return new ArrayList<>(r);
	}

	/** Stores a notice (modulName != null: a reminder) and pushes it (315) to its recipients; its id, or 0 when nobody gets it. */
	public synchronized int addNotice(String sendCode, int noticeType, int isParent, int recvType, String recvCode, int needReply, String title,
			String content, String pics, String modulName, String addTime) throws JSONException {
		JSONObject sender = teacher(sendCode), type = find(noticeTypes, "NoticeTypeId", noticeType);
		List<String> to = recipients(recvType, recvCode);
		if (sender == null || to.isEmpty())
			return 0;
		JSONArray detail = new JSONArray();
		for (String pic : codes(pics))
			detail.put(new JSONObject().put("ImgUrl", pic).put("MsgUrl", ""));
		JSONObject recv = new JSONObject();
		for (String c : to)
			recv.put(c, 0);
		JSONObject n = new JSONObject().put("id", nextId++).put("SendCode", sendCode).put("SendName", sender.opt("UserName"))
				.put("NoticeType", noticeType).put("NoticeTypeName", type == null ? "" : type.opt("NoticeTypeName")).put("IsParent", isParent)
				.put("NeedReply", needReply).put("Title", title).put("Description", content).put("Pics", detail.toString())
				.put("AddTime", addTime == null ? now() : addTime).put("Recv", recv).put("Replies", new JSONArray()).put("ModulName", modulName);
		notices.add(n);
		JSONObject msg = copy(n, "id", "SendCode", "SendName", "Title", "AddTime", "Description", "NoticeType").put("MsgType", modulName == null ? 1 : 0)
				.put("ModulName", modulName == null ? n.opt("NoticeTypeName") : modulName).put("JsonPushMsgCenterDetailUrl", detailUrls(n).toString());
		for (String c : to)
			push(isParent == 1 ? "PCT" + c : "MCT" + c, 315, msg);
		return n.optInt("id");
	}

	/** JsonPushMsgCenterDetailUrl: one item, the notice's first picture (blank when none) and its page (/web/notice, opened with &recvCode=). */
	JSONArray detailUrls(JSONObject n) throws JSONException {
		JSONArray pics = new JSONArray(n.optString("Pics"));
		return new JSONArray().put(new JSONObject().put("ImgUrl", pics.length() == 0 ? "" : url(pics.optJSONObject(0).optString("ImgUrl")))
				.put("MsgUrl", url("/web/notice?id=" + n.opt("id"))).put("MsgTitle", ""));
	}

	/** The notice's page as a recipient opens it: read from then on. */
	public synchronized JSONObject openNotice(String id, String recvCode) throws JSONException {
		JSONObject n = find(notices, "id", id);
		if (n != null && n.optJSONObject("Recv").optInt(recvCode, -1) == 0)
			n.optJSONObject("Recv").put(recvCode, 1);
		return n;
	}

	/** The notices (or reminders) of one recipient, of one type (0 = all), newest first. */
	public synchronized JSONArray noticeList(String recvCode, boolean reminders, int noticeType, int start, int end) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject n : page(filter(notices, n -> n.has("ModulName") == reminders && n.optJSONObject("Recv").has(recvCode)
				&& (noticeType == 0 || n.optInt("NoticeType") == noticeType)), "AddTime", start, end)) {
			JSONObject r = copy(n, "SendCode", "SendName", "Title", "Description", "AddTime").put("JsonPushMsgCenterDetailUrl", detailUrls(n).toString());
			a.put(reminders ? r.put("id", n.opt("id")).put("ModulName", n.opt("ModulName"))
					: r.put("NoticeId", n.opt("id")).put("RecvFlag", n.optJSONObject("Recv").optInt(recvCode)).put("RecvType", n.opt("NeedReply"))
							.put("NoticeType", n.opt("NoticeType")));
		}
		return a;
	}

	/** Notices a teacher sent, with their recipient, read and reply counts, newest first. */
	public synchronized JSONArray sentNoticeList(String sendCode, int isParent, int start, int end) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject n : page(filter(notices, n -> !n.has("ModulName") && n.optString("SendCode").equals(sendCode)
				&& n.optInt("IsParent") == isParent), "AddTime", start, end)) {
			JSONObject recv = n.optJSONObject("Recv");
			int viewed = 0;
			for (String k : recv.keySet())
				viewed += recv.optInt(k) > 0 ? 1 : 0;
			a.put(copy(n, "Title", "Description", "AddTime", "NoticeType", "NoticeTypeName").put("NoticeId", n.opt("id"))
					.put("JsonPushMsgCenterDetailUrl", detailUrls(n).toString()).put("RecvType", n.opt("NeedReply")).put("ItemCount", recv.length())
					.put("ViewCount", viewed).put("ReplyCount", n.optJSONArray("Replies").length()));
		}
		return a;
	}

	/** A recipient's reply: stored and counted; the notice is then read and replied for that recipient. */
	public synchronized JSONObject reply(String noticeID, String recvCode, String description, String picUrl) throws JSONException {
		JSONObject n = find(notices, "id", noticeID);
		if (n == null || !n.optJSONObject("Recv").has(recvCode))
			return res(0, n == null ? "通知不存在" : "您不是该通知的接收人");
		n.optJSONObject("Recv").put(recvCode, 2);
		n.optJSONArray("Replies").put(new JSONObject().put("RecvCode", recvCode).put("Description", description).put("PicUrl", picUrl)
				.put("AddTime", now()));
		return res(n.optJSONArray("Replies").length(), "回复成功");
	}

	// ---------------------------------------------------------------- honours (Result_Type 1 flower, 2 stars, as HonorRecord's ShowType)
	void addHonor(String userCode, int userType, String studentCode, int resultType, int number, int typeID, String info, String pics,
			String addTime) throws JSONException {
		JSONObject s = find(students, "UserCode", studentCode), type = find(honorTypes, "id", typeID);
		JSONObject sender = userType == 2 ? find(parents, "UserCode", userCode) : userType == 3 ? s : teacher(userCode);
		if (s == null || type == null || sender == null || number <= 0)
			throw new IllegalArgumentException(s == null ? "学生不存在" : type == null ? "奖励类型不存在" : sender == null ? "用户不存在" : "数量错误");
		honors.add(new JSONObject().put("id", nextId++).put("User_Code", userCode).put("User_Name", sender.opt("UserName"))
				.put("User_Type", userType).put("Student_Code", studentCode).put("Student_Name", s.opt("UserName"))
				.put("ClassCode", s.opt("ClassCode")).put("Result_Type", resultType).put("Result_Number", number).put("Type_Info", info)
				.put("ImgList", new JSONArray(codes(pics))).put("AddTime", addTime == null ? now() : addTime).put("Type_ID", typeID)
				.put("Type_Name", type.opt("Name")).put("School_Code", school.opt("SchoolCode")));
	}

	/** RY sendTeacherClass (stars) and sendStudent/sendParent (a flower). */
	public synchronized JSONObject sendHonor(String userCode, int userType, String studentCode, boolean stars, int number, String typeID,
			String info, String pics) throws JSONException {
		try {
			addHonor(userCode, userType, studentCode, stars ? 2 : 1, number, Integer.parseInt(typeID), info, pics, null);
			return res(1, "发送成功");
		} catch (IllegalArgumentException e) {
			return res(0, e instanceof NumberFormatException ? "奖励类型不存在" : e.getMessage());
		}
	}

	/** Honour records of a student (or, studentCode null, of a class), newest first, image URLs in full. */
	public synchronized JSONArray honorList(String studentCode, String classCode, int start, int end) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject h : page(filter(honors, h -> studentCode != null ? h.optString("Student_Code").equals(studentCode)
				: h.optString("ClassCode").equals(classCode)), "AddTime", start, end)) {
			JSONArray imgs = new JSONArray();
			for (int i = 0; i < h.optJSONArray("ImgList").length(); i++)
				imgs.put(url(h.optJSONArray("ImgList").optString(i)));
			a.put(new JSONObject(h.toString()).put("ImgList", imgs));
		}
		return a;
	}

	public synchronized JSONObject honorTotal(String studentCode) throws JSONException {
		int[] c = count(filter(honors, h -> h.optString("Student_Code").equals(studentCode)));
		return new JSONObject().put("MeiGuiCount", c[0]).put("StarCount", c[1]);
	}

	/** Honours a teacher gave, as SOAP rows named as RecordTeacher's fields. */
	public synchronized List<Map<String, Object>> honorsSent(String userCode, int start, int end) {
		List<Map<String, Object>> l = new ArrayList<>();
		String[] keys = { "id", "id", "ResultNumber", "Result_Number", "ResultType", "Result_Type", "TypeId", "Type_ID", "SchoolCode", "School_Code",
				"StudentName", "Student_Name", "TypeName", "Type_Name", "StudentCode", "Student_Code", "AddTime", "AddTime" };
		for (JSONObject h : page(filter(honors, h -> h.optString("User_Code").equals(userCode) && h.optInt("User_Type") == 1), "AddTime", start,
				end)) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (int i = 0; i < keys.length; i += 2)
				m.put(keys[i], h.opt(keys[i + 1]));
			JSONArray imgs = h.optJSONArray("ImgList");
			m.put("ImageGuid", imgs.length() == 0 ? "" : url(imgs.optString(0)));
			l.add(m);
		}
		return l;
	}

	/** The personal-wall module row of a teacher: the student of her own class with the most honours. */
	public synchronized void putTopStudent(String teacherCode, JSONObject row) throws JSONException {
		JSONObject t = teacher(teacherCode), cls = t == null ? null : classOf(t.optString("ManageClass"));
		List<Object[]> ranked = cls == null ? new ArrayList<Object[]>() : ranking(cls.optString("ClassCode"));
		if (!ranked.isEmpty()) {
			JSONObject top = (JSONObject) ranked.get(0)[3];
			row.put("StudentCode", top.opt("UserCode")).put("StudentName", top.opt("UserName")).put("ClassCode", cls.opt("ClassCode"))
					.put("ClassName", cls.opt("ClassName")).put("HeadImageUrl", head(top));
		}
	}

	/** Students of a class by honours received: {name, stars, flowers, student}, most first. */
	public synchronized List<Object[]> ranking(String classCode) {
		List<Object[]> r = new ArrayList<>();
		for (JSONObject s : filter(students, s -> s.optString("ClassCode").equals(classCode))) {
			int[] c = count(filter(honors, h -> h.optString("Student_Code").equals(s.optString("UserCode"))));
			r.add(new Object[] { s.opt("UserName"), c[1], c[0], s });
		}
		r.sort((a, b) -> ((Integer) b[1] + (Integer) b[2]) - ((Integer) a[1] + (Integer) a[2]));
		return r;
	}

	// ---------------------------------------------------------------- leave, repair, watch
	public synchronized JSONObject askLeave(String teacherCode, String classCode, String studentCode, String content, String askLen, String startTime)
			throws JSONException {
		JSONObject s = find(students, "UserCode", studentCode);
		if (teacher(teacherCode) == null || s == null || !s.optString("ClassCode").equals(classCode) || content.isEmpty())
			return res(0, s == null ? "学生不存在" : "请假信息不完整");
		leaves.add(new JSONObject().put("id", nextId++).put("TeacherCode", teacherCode).put("StudentName", s.opt("UserName"))
				.put("ClassName", classOf(classCode).opt("ClassName")).put("Content", content).put("AskTime", now()).put("AskLen", askLen).put("StartTime", startTime).put("Flag", 0));
		return res(1, "提交成功");
	}

	public synchronized JSONObject repair(String teacherCode, String content) throws JSONException {
		if (teacher(teacherCode) == null || content.isEmpty())
			return res(0, "报修内容不能为空");
		repairs.add(new JSONObject().put("id", nextId++).put("TeacherCode", teacherCode).put("Content", content).put("AddTime", now()).put("Flag", 0));
		return res(1, "提交成功");
	}

	/** Leave (or repair) requests a teacher made, newest first; flag "" = all. */
	public synchronized JSONArray requests(boolean leave, String teacherCode, String flag) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject o : page(filter(leave ? leaves : repairs, o -> o.optString("TeacherCode").equals(teacherCode)
				&& (flag.isEmpty() || flag.equals(o.optString("Flag")))), leave ? "AskTime" : "AddTime", 0, Integer.MAX_VALUE - 1))
			a.put(leave ? copy(o, "id", "StudentName", "ClassName", "Content", "AskTime", "AskLen", "Flag") : copy(o, "id", "Content", "AddTime", "Flag"));
		return a;
	}

	/** A message to a student's watch (DataType 1 text, 2 voice file, 3 position request), kept in watchMessages. */
	public synchronized JSONObject watchSend(Map<String, String> p) throws JSONException {
		String user = watchTokens.get(SchoolServer.v(p, "token"));
		JSONObject s = find(students, "UserCode", SchoolServer.v(p, "recvcode"));
		if (user == null || s == null || s.optString("WatchSN").isEmpty() || !s.optString("WatchSN").equals(SchoolServer.v(p, "recvsn")))
			return new JSONObject().put("Result", false).put("Message", user == null ? "Token无效" : "手表不存在");
		JSONObject m = new JSONObject().put("id", nextId++).put("SendCode", user).put("RecvCode", s.opt("UserCode")).put("RecvSN", s.opt("WatchSN"))
				.put("DataType", SchoolServer.v(p, "datatype")).put("MsgContent", SchoolServer.v(p, "msgcontent"))
				.put("FileUrl", SchoolServer.v(p, "fileurl")).put("Time", now());
		watchMessages.add(m);
		return new JSONObject().put("Result", true).put("Message", "发送成功").put("SendMsgId", m.opt("id"));
	}

	// ---------------------------------------------------------------- the chat server's side (SchoolData)
	@Override
	public synchronized String passwordMd5(String userID) {
		JSONObject u = chatUser(userID);
		return u == null ? null : md5(u.optString("Password"));
	}

	@Override
	public synchronized List<String> groupMembers(String groupID) {
		List<String> l = new ArrayList<>();
		JSONObject g = find(groups, "GroupCode", groupID);
		for (JSONObject t : teachers)
			if (g != null ? has(g.optString("Members"), t.optString("UserCode"))
					: has(t.optString("TeachClass"), groupID) || has(t.optString("ManageClass"), groupID))
				l.add("MCT" + t.optString("UserCode"));
		return l;
	}

	/** Answers as the app reads them: 402 a plain number, 403 its own object, the others {"Rows": ...}; null for no query type. */
	@Override
	public synchronized byte[] query(String userID, int informationType, byte[] body) {
		try {
			String text = body == null ? "" : new String(body, "UTF-8");
			JSONObject req = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject(), u = chatUser(userID);
			JSONObject t = u != null && u.has("LoginID") ? u : null;
			Object rows = queryRows(t, informationType, req);
			return rows == null ? null
					: (informationType == 402 || informationType == 403 ? rows : new JSONObject().put("Rows", rows)).toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "{\"Rows\":-1}".getBytes();
		}
	}

	private Object queryRows(JSONObject t, int type, JSONObject req) throws JSONException {
		String classCode = req.optString("ClassCode"), gradeCode = req.optString("GradeCode"), me = t == null ? "" : t.optString("UserCode");
		JSONArray a = new JSONArray();
		switch (type) {
		case 310: // change password: 1 done, -1 wrong old password, -2 failed
			if (t == null || req.optString("NewPwd").isEmpty())
				return -2;
			if (!md5(t.optString("Password")).equals(req.optString("OldPwd")))
				return -1;
			t.put("Password", req.optString("NewPwd"));
			return 1;
		case 333: // the chat IDs a teacher or parent ({code, tel}) may be logged on under; the chat server keeps those on line
			JSONObject q = find(parents, "UserCode", req.optString("code"));
			q = q != null ? q : find(parents, "Telephone", req.optString("tel"));
			for (String id : teacher(req.optString("code")) != null ? new String[] { "MCT" + req.optString("code") }
					: q != null ? new String[] { "MMP" + q.optString("Telephone"), "PCT" + q.optString("UserCode") } : new String[0])
				a.put(new JSONObject().put("SendId", id));
			return a;
		case 402:
			return t == null ? 0 : t.optInt("Integral");
		case 403:
			return signIn(t);
		case 318: // contacts: the school's teachers
			for (JSONObject o : teachers)
				a.put(copy(o, "UserCode", "UserName", "Telephone", "ShortMobile", "ManageClass", "TeachClass", "GradeCode", "Signature", "Birthday")
						.put("UserType", 1).put("Sex", sex(o)).put("SchoolName", school.opt("SchoolName")).put("HeadImageUrl", head(o)));
			return a;
		case 321:
			return new JSONArray(grades);
		case 319:
			return new JSONArray(filter(classes, c -> gradeCode.isEmpty() || c.optString("GradeCode").equals(gradeCode)));
		case 317:
			return new JSONArray(filter(classes, c -> t != null && has(t.optString("TeachClass"), c.optString("ClassCode"))));
		case 320:
			for (JSONObject s : filter(students, s -> classCode.isEmpty() || s.optString("ClassCode").equals(classCode))) {
				JSONArray ps = new JSONArray();
				for (JSONObject p : filter(parents, p -> p.optString("ChildCode").equals(s.optString("UserCode"))))
					ps.put(copy(p, "UserCode", "UserName", "Telephone", "Relative").put("Sex", sex(p)).put("HeadImageUrl", head(p)));
				JSONObject r = copy(s, "ClassCode", "WatchSN", "WatchPhone", "CardID").put("StudentCode", s.opt("UserCode"))
						.put("StudentName", s.opt("UserName")).put("Sex", sex(s)).put("ClassName", classOf(s.optString("ClassCode")).opt("ClassName"))
						.put("HeadImageUrl", head(s)).put("Parents", ps);
				for (int i = 0; i < 3; i++)
					r.put("ParentPhone" + (i + 1), i < ps.length() ? ps.optJSONObject(i).opt("Telephone") : "");
				a.put(r.put("Telephone", r.opt("ParentPhone1")));
			}
			return a;
		case 322: // the groups the teacher is in
			for (JSONObject g : filter(groups, g -> has(g.optString("Members"), me)))
				a.put(copy(g, "GroupCode", "GroupName", "GroupType").put("GroupMembers", g.opt("Members")).put("MyName", t.opt("UserName")));
			return a;
		case 42:
		case 44:
		case 46:
		case 48:
			return t == null || req.optString("Content").isEmpty() ? -1 : sendSms(t, req);
		default:
			return null;
		}
	}

	/** A teacher's SMS to the phones its SendType selects (teachers, or each student's main parent); the number texted. */
	int sendSms(JSONObject user, JSONObject req) throws JSONException {
		List<String> grade = codes(req.optString("GradeStr")), cls = codes(req.optString("ClassStr") + "," + req.optString("TeacherClassStr"));
		int type = req.optInt("SendType", -1);
		Set<String> phones = new LinkedHashSet<>();
		for (JSONObject t : Arrays.asList(3, 4, 5, 6, 8, 9).contains(type) ? teachers : new ArrayList<JSONObject>()) {
			String code = t.optString("UserCode"), manage = t.optString("ManageClass");
			boolean to = type == 4 || type == 3 && codes(req.optString("TeacherCodeStr")).contains(code) || type == 5 && !manage.isEmpty()
					|| type == 6 && grade.contains(t.optString("GradeCode"))
					|| type == 8 && !manage.isEmpty() && grade.contains(classOf(codes(manage).get(0)).optString("GradeCode"));
			for (String g : codes(req.optString("GroupStr")))
				to |= type == 9 && find(groups, "GroupCode", g) != null && has(find(groups, "GroupCode", g).optString("Members"), code);
			if (to)
				phones.add(t.optString("Telephone"));
		}
		for (JSONObject s : Arrays.asList(0, 1, 2, 7, 10).contains(type) ? students : new ArrayList<JSONObject>()) {
			String c = s.optString("ClassCode");
			JSONObject p = find(parents, "ChildCode", s.optString("UserCode"));
			if (p != null && (type == 2 || type == 1 && codes(req.optString("StudentStr")).contains(s.optString("UserCode"))
					|| (type == 0 || type == 7) && cls.contains(c) || type == 10 && grade.contains(classOf(c).optString("GradeCode"))))
				phones.add(p.optString("Telephone"));
		}
		if (req.optInt("ToSelf") == 1)
			phones.add(user.optString("Telephone"));
		for (String phone : phones)
			sms(user.optString("UserCode"), phone, req.optString("Content") + "【" + user.optString("UserName") + "】");
		return phones.size();
	}
}
