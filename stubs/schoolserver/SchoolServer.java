/*
 * Stand-in (not the school's real server): plays the school's servers on this machine, on 127.0.0.1 — the
 * HTTP JSON API, the uploads and downloads, the SOAP service and (ChatServer) the chat server, all over one
 * SchoolStore. Every fixed host of the app (update, chat address, password reset, watch, SOAP) is pointed here.
 * Start: java -cp <classes>:<main classpath> schoolserver.SchoolServer [httpPort [chatPort]] (defaults 8088, 8089).
 * Seeded teacher login: 13800000001 / 123456 (UserCode 1001, chat ID MCT1001).
 */
package schoolserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves one SchoolStore over HTTP and through a ChatServer, both on 127.0.0.1. start must run
 * first: it sets the store's base URL, picks free ports when 0 is given, and sets the store's
 * pusher, which sends server messages through the chat server. Each HTTP exchange goes through
 * handle: a path ending in /ws gets a SOAP answer, a multipart body is stored as an upload, /api/
 * and /watch/api/ paths go to api, and any other path goes to get for files, icons, a zipped
 * release and HTML pages. A null answer becomes a 404 and an exception a 500 carrying its text.
 */
public class SchoolServer {
	public final SchoolStore store;
	public int httpPort, chatPort;
	private HttpServer http;
	private ExecutorService pool;
	private ChatServer chat;
	private File uploadDir;

	public SchoolServer() throws JSONException {
		this(new SchoolStore());
	}

	public SchoolServer(SchoolStore store) {
		this.store = store;
	}

	/** Starts HTTP and the chat server on 127.0.0.1; port 0 picks a free port (see httpPort, chatPort). */
	public synchronized void start(int httpPort, int chatPort) throws IOException {
		uploadDir = Files.createTempDirectory("schoolserver").toFile();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool = Executors.newCachedThreadPool());
		http.start();
		this.httpPort = http.getAddress().getPort();
		store.base = "http://127.0.0.1:" + this.httpPort + "/";
		if (chatPort == 0)
			try (ServerSocket s = new ServerSocket(0)) {
				chatPort = s.getLocalPort();
			}
		this.chatPort = chatPort;
		chat = new ChatServer(chatPort, store);
		chat.start();
		final ChatServer c = chat;
		store.pusher = (to, type, body) -> {
			try {
				c.push(to, com.mivetec.es.communicate.common.Consts.SYSTEM_ID, type, body);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	}

	public synchronized void stop() {
		if (chat != null)
			chat.stop();
		if (http != null)
			http.stop(0);
		if (pool != null)
			pool.shutdownNow();
		for (File f : uploadDir == null ? new File[0] : uploadDir.listFiles())
			f.delete();
		if (uploadDir != null)
			uploadDir.delete();
		uploadDir = null;
		chat = null;
		http = null;
	}

	public String baseUrl() {
		return store.base;
	}

	public static void main(String[] args) throws Exception {
		SchoolServer s = new SchoolServer();
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8088, args.length > 1 ? Integer.parseInt(args[1]) : 8089);
		System.out.println("school server stand-in: http " + s.baseUrl() + " , chat 127.0.0.1:" + s.chatPort + " , login "
				+ s.store.teachers.get(0).optString("LoginID") + " / " + s.store.teachers.get(0).optString("Password"));
	}

	// ---------------------------------------------------------------- HTTP plumbing
	private void handle(HttpExchange ex) throws IOException {
		String type = "application/json; charset=utf-8";
		byte[] out;
		int status = 200;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String path = ex.getRequestURI().getPath(), lower = path.toLowerCase();
			Object r;
			if (lower.endsWith("/ws")) {
				r = soap(body);
				type = "text/xml; charset=utf-8";
				status = r.toString().contains("<soap:Fault>") ? 500 : 200;
			} else if (ct.startsWith("multipart/"))
				r = upload(ct, body, p);
			else {
				form(new String(body, StandardCharsets.UTF_8), p);
				r = lower.startsWith("/api/") || lower.startsWith("/watch/api/") ? api(lower, p) : get(path, p);
				if (r instanceof String && ((String) r).startsWith("<"))
					type = "text/html; charset=utf-8";
				else if (r instanceof byte[])
					type = lower.endsWith(".png") ? "image/png" : "application/octet-stream";
			}
			if (r == null) {
				status = 404;
				r = "not found";
			}
			out = r instanceof byte[] ? (byte[]) r : r.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Adds k=v&... (URL-encoded, or raw as MyHttpUtils.sendPost sends it) with lower-case keys; the first value wins. */
	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				// raw value, kept as sent
			}
			p.putIfAbsent(k.toLowerCase(), v);
		}
	}

	/** Multipart upload: the text parts join the parameters, the file part is stored; answers its URL, quoted. */
	private String upload(String ct, byte[] body, Map<String, String> p) throws IOException {
		byte[] sep = ("--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		String url = null;
		for (int at = indexOf(body, sep, 0); at >= 0;) {
			int next = indexOf(body, sep, at + sep.length);
			if (next < 0)
				break;
			int start = at + sep.length + 2, headEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
			if (headEnd < 0 || headEnd > next)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=\"")) {
				String file = new File(head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")).getName().replaceAll("[^\\w.\\-]", "_");
				File f = new File(uploadDir, System.nanoTime() + "_" + (file.isEmpty() ? "file" : file));
				Files.write(f.toPath(), data);
				url = store.url("/Content/Upload/" + f.getName());
			} else
				p.putIfAbsent(name.toLowerCase(), new String(data, StandardCharsets.UTF_8));
			at = next;
		}
		return "\"" + (url == null ? "上传失败" : url) + "\""; // as .NET quotes it: "/" not escaped
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** The answer as a JSON string literal wrapping JSON, as NoticeReplay and RY answer. */
	static String dq(JSONObject o) throws JSONException {
		return JSONObject.quote(o.toString());
	}

	static JSONObject rows(Object rows) throws JSONException {
		return new JSONObject().put("Result", 1).put("Rows", rows);
	}

	static String v(Map<String, String> p, String k) {
		return p.getOrDefault(k, "");
	}

	static int num(Map<String, String> p, String k) {
		try {
			return Integer.parseInt(v(p, k).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- the JSON API
	private Object api(String path, Map<String, String> p) throws JSONException {
		String t = v(p, "reqtarget").toLowerCase(), user = v(p, "usercode");
		boolean mySchool = p.getOrDefault("schoolcode", store.school.optString("SchoolCode")).equals(store.school.optString("SchoolCode"));
		int start = num(p, "startindex"), end = num(p, "endindex");
		switch (path) {
		case "/api/userlogin":
			return store.login(v(p, "username"), v(p, "password"));
		case "/watch/api/userlogin":
			return store.watchLogin(user, v(p, "password"));
		case "/api/backpwd":
			return JSONObject.quote(t.equals("getvalidatecode") ? store.sendValidateCode(v(p, "validateaccount"))
					: store.resetPassword(v(p, "validateaccount"), v(p, "validatecode"), v(p, "newpwd")));
		case "/api/versionupdate":
			return rows(new JSONObject(store.release.toString()).put("url", store.url("/download/Teacher.apk")));
		case "/api/servertoken":
			return rows(new JSONObject().put("ServerIp", "127.0.0.1").put("ServerPort", chatPort));
		case "/api/noticereplay":
			return dq(store.reply(v(p, "noticeid"), v(p, "recvcode"), v(p, "description"), v(p, "picurl")));
		case "/api/send":
		case "/api/mobilesend":
			return store.watchSend(p);
		case "/api/individuationmodul": {
			JSONArray a = new JSONArray();
			synchronized (store) {
				for (JSONObject m : store.modules)
					if (mySchool && num(p, "identify") == 1)
						a.put(new JSONObject(m.toString()).put("itemIcon", store.url("/icons/m" + m.opt("id") + ".png"))
								.put("targetUrl", store.url(m.optString("targetUrl"))));
			}
			return rows(a);
		}
		case "/api/notice":
			switch (t) {
			case "getnoticetype":
			case "getnoticetypeparent": {
				JSONArray a = new JSONArray();
				synchronized (store) {
					for (JSONObject n : store.noticeTypes)
						if (mySchool && n.optInt("IsParent") == (t.endsWith("parent") ? 1 : 0))
							a.put(new JSONObject().put("NoticeTypeId", n.opt("NoticeTypeId")).put("NoticeTypeName", n.opt("NoticeTypeName")));
				}
				return rows(a);
			}
			case "getnoticelist":
			case "getreminderlist":
				return rows(store.noticeList(v(p, "recvteachcode"), t.startsWith("getreminder"), num(p, "noticetypeid"), start, end));
			case "getsendnoticelist":
				return rows(store.sentNoticeList(v(p, "sendteachcode"), num(p, "isparent"), start, end));
			case "sendnotice": {
				int id = mySchool ? store.addNotice(v(p, "sendcode"), num(p, "noticetype"), num(p, "isparent"), num(p, "recvtype"), v(p, "recvcode"),
						1, v(p, "title"), v(p, "content"), v(p, "picurl"), null, null) : 0;
				return dq(SchoolStore.res(id, id > 0 ? "发送成功" : "发送失败,接收人为空"));
			}
			}
			return null;
		case "/api/teacherapi": {
			String teacher = v(p, "teachercode");
			switch (t) {
			case "getintegraldetail":
				return store.integralDetail(teacher, start, end);
			case "getaskleavelist":
			case "getrepairlist":
				return rows(store.requests(t.equals("getaskleavelist"), teacher, v(p, "flag")));
			case "askleave":
				return dq(store.askLeave(teacher, v(p, "classcode"), v(p, "studentcode"), v(p, "content"), v(p, "asklen"), v(p, "starttime")));
			case "repair":
				return dq(store.repair(teacher, v(p, "content")));
			}
			return null;
		}
		case "/api/ry":
			switch (t) {
			case "gettype": {
				JSONArray a = new JSONArray();
				synchronized (store) {
					for (JSONObject h : store.honorTypes)
						if (mySchool && h.optInt("Group_ID", 1) == num(p, "typeid"))
							a.put(h);
				}
				return a;
			}
			case "getmodellist": {
				JSONArray a = new JSONArray();
				synchronized (store) {
					for (JSONObject m : store.honorModules)
						if (mySchool) {
							JSONObject r = new JSONObject(m.toString()).put("Icon", store.url("/icons/h" + m.opt("id") + ".png")).put("Url", store.url(m.optString("Url")));
							if (m.optString("Target").equals("HonorList_Personal"))
								store.putTopStudent(user, r);
							a.put(r);
						}
				}
				return a;
			}
			case "getstudenttotalrecord":
				return store.honorTotal(v(p, "studentcode"));
			case "sendteacherclass":
			case "sendstudent":
			case "sendparent":
				return dq(store.sendHonor(user, t.equals("sendteacherclass") ? 1 : Math.max(num(p, "usertype"), 1), v(p, "studentcode"),
						t.equals("sendteacherclass"), t.equals("sendteacherclass") ? num(p, "number") : 1, v(p, "typeid"),
						v(p, "typeinfo"), v(p, "picurl")));
			}
			return null;
		case "/api/student":
			if (t.equals("getstudentry") || t.equals("getstudentclassry"))
				return new JSONObject().put("Result", 1).put("Message", store.honorList(t.equals("getstudentry") ? v(p, "studentcode") : null,
						v(p, "classcode"), start, end).toString());
			return null;
		}
		return null;
	}

	// ---------------------------------------------------------------- files and web pages
	private Object get(String path, Map<String, String> p) throws Exception {
		if (path.startsWith("/Content/Upload/")) {
			File f = new File(uploadDir, new File(path).getName());
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		}
		if (path.startsWith("/icons/") || path.startsWith("/Content/seed/"))
			return png(path);
		if (path.equals("/download/Teacher.apk")) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(b)) {
				z.putNextEntry(new ZipEntry("release.json"));
				z.write(store.release.toString().getBytes(StandardCharsets.UTF_8));
			}
			return b.toByteArray();
		}
		StringBuilder h = new StringBuilder();
		String cls = v(p, "class_code");
		synchronized (store) {
			JSONObject n = path.equals("/web/notice") ? store.openNotice(v(p, "id"), v(p, "recvcode")) : null;
			if (path.equals("/web/school")) {
				h.append("<h3>").append(store.school.opt("SchoolName")).append("</h3><p>年级 ").append(store.grades.size()).append(" 个，班级 ")
						.append(store.classes.size()).append(" 个，教师 ").append(store.teachers.size()).append(" 名，学生 ").append(store.students.size())
						.append(" 名。</p>");
			} else if (n != null) {
				h.append("<h3>").append(n.opt("Title")).append("</h3><p>").append(n.opt("SendName")).append(" ").append(n.opt("AddTime"))
						.append("</p><p>").append(n.opt("Description")).append("</p>");
				JSONArray pics = new JSONArray(n.optString("Pics"));
				for (int i = 0; i < pics.length(); i++)
					h.append("<img src=\"").append(store.url(pics.optJSONObject(i).optString("ImgUrl"))).append("\">");
			} else if (path.equals("/web/honor/rank")) {
				h.append("<h3>班级排行</h3><table><tr><th>名次</th><th>姓名</th><th>星星</th><th>红花</th></tr>");
				int i = 1;
				for (Object[] r : store.ranking(cls))
					h.append("<tr><td>").append(i++).append("</td><td>").append(r[0]).append("</td><td>").append(r[1]).append("</td><td>").append(r[2])
							.append("</td></tr>");
				h.append("</table>");
			} else if (path.equals("/web/honor/exchange")) {
				h.append("<h3>兑换记录</h3><ul>");
				for (JSONObject e : store.exchanges) {
					JSONObject s = SchoolStore.find(store.students, "UserCode", e.opt("Student_Code"));
					if (s != null && s.optString("ClassCode").equals(cls))
						h.append("<li>").append(e.opt("AddTime")).append(" ").append(s.opt("UserName")).append(" 用").append(e.opt("Cost")).append("兑换")
								.append(e.opt("Prize")).append("</li>");
				}
				h.append("</ul>");
			} else if (path.equals("/Home/TeacherIntegralRule")) {
				h.append("<h3>积分规则</h3><ul><li>每日签到：每天第一次签到加 ").append(SchoolStore.SIGN_IN_POINTS).append(" 分</li></ul>");
			} else if (path.equals("/service/index_teacher")) {
				h.append("<h3>教师服务</h3><ul>");
				JSONObject hub = SchoolStore.find(store.modules, "displayText", "校园服务");
				for (JSONObject m : store.modules)
					if (hub != null && m.optString("parentId").equals(hub.optString("id")) && m.optInt("isDisplay") == 1)
						h.append("<li>").append(m.opt("displayText")).append("</li>");
				h.append("</ul>");
			} else if (path.equals("/index/login")) {
				JSONObject t = store.teacher(v(p, "loginid"));
				if (t == null || !t.optString("Password").equals(v(p, "password")))
					return page(h.append("<h3>登录失败</h3>"));
				h.append("<h3>短信发送</h3><p>").append(t.opt("UserName")).append(" 发送的短信</p><ul>");
				for (JSONObject m : store.smsOutbox)
					if (m.optString("SendCode").equals(t.optString("UserCode")))
						h.append("<li>").append(m.opt("Time")).append(" ").append(m.opt("Phone")).append(" ").append(m.opt("Content")).append("</li>");
				h.append("</ul>");
			} else if (path.equals("/teacher_mobile/askforleave_student")) {
				// the leave form posts here: the request is stored, the answer is the handler's message over the list
				h.append("<h3>请假记录</h3>");
				if (p.containsKey("content"))
					h.append("<p>").append(store.askLeave(v(p, "user_code"), v(p, "classcode"), v(p, "studentcode"), v(p, "content"), v(p, "asklen"),
							v(p, "starttime")).opt("Message")).append("</p>");
				h.append("<ul>");
				JSONArray a = store.requests(true, v(p, "user_code"), "");
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.optJSONObject(i);
					h.append("<li>").append(o.opt("AskTime")).append(" ").append(o.opt("ClassName")).append(" ").append(o.opt("StudentName"))
							.append(" ").append(o.opt("AskLen")).append(" ").append(o.opt("Content")).append("</li>");
				}
				h.append("</ul>");
			} else if (path.equals("/teacher_mobile/askforleave_student_add") && store.teacher(v(p, "user_code")) != null) {
				// posts to the leave list page
				JSONObject t = store.teacher(v(p, "user_code"));
				List<String> classes = SchoolStore.codes(t.optString("ManageClass") + "," + t.optString("TeachClass"));
				h.append("<h3>学生请假</h3><form method=\"post\" action=\"").append(store.url("/teacher_mobile/askforleave_student?user_code="))
						.append(t.opt("UserCode")).append("\"><p>班级 <select name=\"classCode\">");
				for (JSONObject c : store.classes)
					if (classes.contains(c.optString("ClassCode")))
						h.append("<option value=\"").append(c.opt("ClassCode")).append("\">").append(c.opt("ClassName")).append("</option>");
				h.append("</select></p><p>学生 <select name=\"studentCode\">");
				for (JSONObject st : store.students)
					if (classes.contains(st.optString("ClassCode")))
						h.append("<option value=\"").append(st.opt("UserCode")).append("\">").append(st.opt("UserName")).append("</option>");
				h.append("</select></p><p>开始时间 <input name=\"startTime\"></p><p>天数 <input name=\"askLen\"></p><p>事由 <textarea name=\"content\">")
						.append("</textarea></p><input type=\"submit\" value=\"提交\"></form>");
			} else
				return null;
		}
		return page(h);
	}

	/** An HTML page whose title is its heading. */
	static String page(StringBuilder body) {
		Matcher m = Pattern.compile("<h3>(.*?)</h3>").matcher(body);
		return "<html><head><meta charset=\"utf-8\"><title>" + (m.find() ? m.group(1) : "") + "</title></head><body>" + body + "</body></html>";
	}

	/** A plain square picture, its colour from the name (module icons, seeded pictures). */
	static byte[] png(String name) throws IOException {
		BufferedImage img = new BufferedImage(72, 72, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.55f, 0.9f));
		g.fillRect(0, 0, 72, 72);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- SOAP
	/** SOAP 1.1: getTeacherRecordList(userCode, schoolCode, startIndex, endIndex), the honours a teacher gave. */
	private String soap(byte[] body) {
		String req = new String(body, StandardCharsets.UTF_8), ns = req.replaceAll("(?s).*<(\\w+:)?getTeacherRecordList[^>]*xmlns(:\\w+)?=\"([^\"]*)\".*", "$3");
		Map<String, String> args = new HashMap<>();
		for (Matcher m = Pattern.compile("<(?:\\w+:)?(\\w+)[^>]*>([^<]*)</").matcher(req); m.find();)
			args.put(m.group(1), m.group(2).trim());
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		if (ns.equals(req))
			x.append("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>unknown operation</faultstring></soap:Fault>");
		else {
			x.append("<ns:getTeacherRecordListResponse xmlns:ns=\"").append(xml(ns)).append("\"><return>");
			if (v(args, "schoolCode").equals(store.school.optString("SchoolCode")))
				for (Map<String, Object> r : store.honorsSent(v(args, "userCode"), num(args, "startIndex"), num(args, "endIndex"))) {
					x.append("<item>");
					for (Map.Entry<String, Object> e : r.entrySet())
						x.append('<').append(e.getKey()).append('>').append(xml(e.getValue())).append("</").append(e.getKey()).append('>');
					x.append("</item>");
				}
			x.append("</return></ns:getTeacherRecordListResponse>");
		}
		return x.append("</soap:Body></soap:Envelope>").toString();
	}

	static String xml(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
