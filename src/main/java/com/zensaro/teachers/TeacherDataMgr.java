/*
 * Serves the teacher side of the school app. Each public method takes a parameter map and returns
 * a result map whose "Result" is 0 on success, 5 when no rows are found, and 6 or 9 on failure,
 * with 9 used when the network is down. Data comes from three places: queries to the chat server
 * (queryJSON, queryRows), GET and POST calls to the web API (getWebRows, postWebForm), and a
 * per-user SQLite database whose contact, student and sent-notice tables are created in
 * initAllTables. Login has to come first, because most methods read the current user from the
 * "CurUserInfo" and "UserCode" preferences. Chat messages and notices are first stored locally as
 * pending rows and queued on TaskService; ChatMsgSending and NoticeSending later read the fields
 * those calls put into the parameter map, do the sending and record the outcome.
 */
package com.zensaro.teachers;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.app.APP_DEFINE;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.chat.models.ChatDetailInfo;
import com.zalmerio.chat.models.ChatInfo;
import com.zalmerio.net.MyHttpUtils;
import com.zalmerio.net.MyJSONHelper;
import com.zalmerio.net.MyNetHelper;
import com.zalmerio.net.MyWebServerMgr;
import com.zalmerio.utils.Configs;
import com.zalmerio.utils.MyTimeHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.SchoolDataMgr;
import com.zensaro.common.models.ClassInfo;
import com.zensaro.common.models.FaXianInfo;
import com.zensaro.common.models.GroupInfo;
import com.zensaro.common.models.ItemInfo;
import com.zensaro.common.models.NoticeInfo;
import com.zensaro.common.models.PictureInfo;
import com.zensaro.contacts.ContactsSortModel;
import com.zensaro.teachers.models.ContactInfo;
import com.zensaro.teachers.models.StudentInfo;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 教师端数据管理: 通讯录、短信、通知发送、请假报修、光荣榜等
 */
@SuppressWarnings("unchecked")
public class TeacherDataMgr extends SchoolDataMgr {
	private static final boolean DEBUG = false;
	private static final String TAG = ".TeacherDataMgr";

	/**************************************************************************
	 * 登录、初始化
	 *************************************************************************/

	protected String loginService(Map<String, Object> param) {
		return loginWebService(param);
	}

	/**
	 * Turns the login reply into a result map. The map starts at Result 6 with a generic failure
	 * text, and when the server's Result is not 1 it is returned with the server's Rows value as
	 * the message. On success the steps run in this order: save the user, remember the last login,
	 * make sure a chat server address is known, log into chat, then open the tables. Any exception
	 * leaves Result at 6, even though steps that already ran, such as saveUserData, keep their
	 * effect.
	 */
	protected Map<String, Object> parseLoginResult(String loginID, String password, String json, boolean needInit) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		result.put("ErrMsg", "登录失败");
		try {
			JSONObject rootObject = new JSONObject(json);
			if (rootObject.getInt("Result") != 1) {
				result.put("ErrMsg", "" + rootObject.get("Rows"));
				return result;
			}
			JSONObject userInfo = rootObject.getJSONObject("Rows");
			saveUserData(loginID, password, userInfo, needInit);

			SharedPreferences preference = MyUtils.getSharedPreference(service);
			JSONObject lastLogin = new JSONObject();
			lastLogin.put("LoginID", loginID);
			lastLogin.put("Password", password);
			// commit() writes synchronously, so the last login is on disk before the slower chat
			// steps below start.
			preference.edit().putString("LastLoginInfo", lastLogin.toString()).commit();

			// 先读取保存的聊天服务器地址,没有时再向服务器获取;
			APP_DEFINE.CHAT_SERVER_ADDRESS = preference.getString("ChatSeverIp", "");
			APP_DEFINE.CHAT_SERVER_PORT = preference.getInt("ChatSeverPort", 0);
			// A blank address or a port of 0 each counts as missing, and either one triggers a
			// fresh fetch of the address from the server.
			if (MyUtils.isBlank(APP_DEFINE.CHAT_SERVER_ADDRESS) || APP_DEFINE.CHAT_SERVER_PORT == 0) {
				getServiceAddress();
			}
			// The chat login uses the user code prefixed with "MCT" and the MD5 of the password.
			// ChatMsgSending addresses a single teacher with the same prefix.
			String chatResult = loginChatSevice("MCT" + userInfo.getString("UserCode"), MyUtils.getMd5Value(password));
			MyLogger.d(DEBUG, TAG, "loginChatSevice, result=" + chatResult);
			// The chat ID is read back from preferences after the chat login. The string that call
			// returns is only logged.
			APP_DATA.CHAT_LOGIN_ID = preference.getString("LoginChatID", "");

			initWatchToken(loginID, password);
			initAllTables(needInit);

			result.put("Result", 0);
			result.put("ErrMsg", "登录成功");
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	/**
	 * Opens the per-user database when it is not open and makes sure every table the teacher side
	 * reads exists. Only initCommonTables receives needInit; every other create call here gets
	 * fixed arguments.
	 */
	protected void initAllTables(boolean needInit) {
		// The database file sits under the user's data path, so each logged-in user keeps separate
		// tables.
		if (!isDatabaseOpen()) {
			openDatabase(service, APP_DATA.USER_DATA_PATH + "/Database.db");
		}
		initCommonTables(needInit);
		createChatTable(false);
		createNoticeTable(false);
		createGroupTable();
		createFaXianTable();
		createHonorTypeTable();
		createParentTable();
		createHonorTable();
		// 列顺序即读取时的下标
		createTable("ContactTable", "UserCode VARCHAR(1) PRIMARY KEY,UserName NVARCHAR(2),SortLetter VARCHAR(1),UserType INTEGER,Sex NVARCHAR(2),"
				+ "Telephone VARCHAR(1),ShortMobile VARCHAR(1),ManageClass NVARCHAR(2),TeachClass NVARCHAR(2),GradeCode VARCHAR(1),SchoolName NVARCHAR(2),"
				+ "HeadImageUrl VARCHAR(1),Signature NVARCHAR(2),Birthday VARCHAR(1),Remark NVARCHAR(2)");
		// StudentTable has its own column order. HeadImageUrl is index 6, ClassCode 7, ClassName
		// 8, WatchSN 9, ParentPhone1 to 3 are 11 to 13, CardID 14 and Flag 15. parseStudentInfo,
		// studentList and chatSendMsg_Class read these columns by number.
		createTable("StudentTable", "UserCode VARCHAR(1) PRIMARY KEY,UserName NVARCHAR(2),SortLetter VARCHAR(1),UserType INTEGER,Sex NVARCHAR(2),"
				+ "Telephone VARCHAR(1),HeadImageUrl VARCHAR(1),ClassCode VARCHAR(1),ClassName NVARCHAR(2),WatchSN VARCHAR(1),WatchPhone VARCHAR(1),"
				+ "ParentPhone1 VARCHAR(1),ParentPhone2 VARCHAR(1),ParentPhone3 VARCHAR(1),CardID VARCHAR(1),Flag INTEGER,Remark NVARCHAR(2)");
		// NoticeSendTable holds both server copies of sent notices (Flag 1) and locally queued
		// ones (Flag 0 while pending, -1 after a failed send). Local rows use "L:"+time as ID;
		// server rows use isParent+":"+NoticeId.
		createTable("NoticeSendTable", "ID VARCHAR(1) PRIMARY KEY,NoticeID VARCHAR(1),IsParentNotice INTEGER,SendUserCode VARCHAR(1),SendUserName NVARCHAR(2),"
				+ "NoticeType INTEGER,NoticeTitle NVARCHAR(2),NoticeDescription NVARCHAR(2),NoticeContent NVARCHAR(2),CoverImgUrl VARCHAR(1),"
				+ "NoticeTime DATETIME,NoticeStatus VARCHAR(1),NoticeSendStatus VARCHAR(1),Flag INTEGER,Remark NVARCHAR(2)");
	}

	/**
	 * Full reload run after login. It rebuilds tables with needInit true, then reloads contacts,
	 * discovery items, both honor type lists, notices and alerts before renewing the watch token.
	 * It fails with Result 6 when CurUserInfo is missing or unparsable, or when a step throws. A
	 * step that only returns false, such as contactsInit, does not stop the rest.
	 */
	public Map<String, Object> DataInit() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		try {
			JSONObject curUserInfo = curUserInfo();
			String schoolCode = curUserInfo.getString("SchoolCode");
			initAllTables(true);
			contactsInit();
			faxianInit(1, schoolCode, curUserInfo.getString("UserCode"), "", null);
			honorTypeInit(schoolCode, 1);
			honorTypeInit(schoolCode, 2);
			initNoticeList(schoolCode, false);
			initAlertList(schoolCode, false);
			SharedPreferences preference = MyUtils.getSharedPreference(service);
			initWatchToken(preference.getString("LoginID", ""), preference.getString("Password", ""));
			result.put("Result", 0);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	/**************************************************************************
	 * 公共函数
	 *************************************************************************/

	private JSONObject curUserInfo() throws Exception {
		// Parses the stored user on every call, so preference changes are seen at once. An empty
		// or missing value makes JSONObject throw, and callers treat that as failure.
		return new JSONObject(MyUtils.getSharedPreference(service).getString("CurUserInfo", ""));
	}

	/**
	 * Never throws. A missing user, a missing key or a parse error all yield "", so callers build
	 * requests with blank codes instead of failing.
	 */
	private String curUser(String key) {
		try {
			return curUserInfo().getString(key);
		} catch (Exception e) {
			return "";
		}
	}

	// 失败码: 有网络为6, 无网络为9
	private int failCode() {
		return MyNetHelper.isNetworkAvailable(service) ? 6 : 9;
	}

	// 逗号分隔的编码列表中是否含有code
	private static boolean inList(String list, String code) {
		// Padding both sides with commas keeps partial codes from matching. With list "C12" and
		// code "C1", the test is whether ",C12," contains ",C1,", which is false, although "C12"
		// starts with "C1". An empty list matches only an empty code.
		return ("," + list + ",").contains("," + code + ",");
	}

	// 聊天服务器自定义查询, 返回应答JSON
	protected JSONObject queryJSON(int informationType, JSONObject request) {
		// Every query carries the current UserID and SchoolCode, and these overwrite any keys of
		// those names the caller set. The request is sent as UTF-8 bytes and the reply is decoded
		// the same way. A null reply, an encoding error and unparsable JSON all give null, so
		// callers cannot tell a timeout from a bad answer.
		try {
			request.put("UserID", MyUtils.getSharedPreference(service).getString("UserCode", ""));
			request.put("SchoolCode", curUser("SchoolCode"));
			MyLogger.d(DEBUG, TAG, "query " + informationType + ", request=" + request);
			byte[] bResponse = query(informationType, request.toString().getBytes("UTF-8"));
			if (bResponse != null) {
				String response = new String(bResponse, "UTF-8");
				MyLogger.d(DEBUG, TAG, "query " + informationType + ", response=" + response);
				return new JSONObject(response);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return null;
	}

	/**
	 * A null key sends a request with only the user and school fields. Returns null both when the
	 * query fails and when the reply has no "Rows" array, because optJSONArray yields null for a
	 * missing or non-array value.
	 */
	private JSONArray queryRows(int informationType, String key, String value) {
		try {
			JSONObject request = new JSONObject();
			if (key != null) {
				request.put(key, value);
			}
			JSONObject response = queryJSON(informationType, request);
			if (response != null) {
				return response.optJSONArray("Rows");
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return null;
	}

	// HTTP GET, 返回 {"Result":1,"Rows":[...]} 中的Rows
	private JSONArray getWebRows(String command, Map<String, Object> request) {
		// Rows come back only when the reply parses and its Result is exactly 1. A blank reply,
		// any other Result or a parse error all give null.
		try {
			String response = MyJSONHelper.getResponse(makeWebCommand(command, request, ""));
			MyLogger.d(DEBUG, TAG, command + " response=" + response);
			if (!MyUtils.isBlank(response)) {
				JSONObject rootObject = new JSONObject(response);
				if (rootObject.getInt("Result") == 1) {
					return rootObject.getJSONArray("Rows");
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return null;
	}

	// HTTP POST, 结果为转义的 {"Result":n,"Message":s}
	private Map<String, Object> postWebForm(String command, List<BasicNameValuePair> postParam, String okMsg) {
		// The reply arrives as a quoted, escaped string. Its first and last characters are dropped
		// and each \" becomes ", so "{\"Result\":12}" becomes {"Result":12}. A positive Result
		// counts as success and is returned as ID (12 here) with Result 0; zero or below maps to 6
		// with the server's Message. A blank reply keeps failCode with a connection error text,
		// and any exception, including a malformed reply, gives 6.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", failCode());
		try {
			String strResult = MyHttpUtils.httpPost(APP_DEFINE.SERVICE_API_PATH + command, postParam);
			MyLogger.d(DEBUG, TAG, command + " result=" + strResult);
			if (!MyUtils.isBlank(strResult)) {
				JSONObject jsonObject = new JSONObject(strResult.substring(1, strResult.length() - 1).replace("\\\"", "\""));
				int res = jsonObject.getInt("Result");
				if (res > 0) {
					result.put("Result", 0);
					result.put("ID", res);
					result.put("ErrMsg", okMsg);
				} else {
					result.put("Result", 6);
					result.put("ErrMsg", "" + jsonObject.get("Message"));
				}
			} else {
				result.put("ErrMsg", "连接服务器失败");
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			result.put("Result", 6);
			result.put("ErrMsg", "提交失败");
		}
		return result;
	}

	// 性别 0/1 转为 男/女
	private static String sexText(String sex) {
		// Any other value, including null, is passed through unchanged.
		return "0".equals(sex) ? "男" : "1".equals(sex) ? "女" : sex;
	}

	/**
	 * A blank URL becomes a built-in placeholder chosen by sex: "Local:woman" for 女 and
	 * "Local:man" for everything else, including unknown sex. A remote URL is returned unchanged,
	 * and its file is fetched in the background into the head-image folder under its last path
	 * part, so "a/b/c.jpg" is saved as USER_DATA_HEAD + "/c.jpg". URLs starting with "Local:" are
	 * never downloaded.
	 */
	private String headImage(String url, String sex) {
		if (MyUtils.isBlank(url)) {
			return "女".equals(sexText(sex)) ? "Local:woman" : "Local:man";
		}
		if (!url.startsWith("Local:")) {
			downloadFileAsync(url, APP_DATA.USER_DATA_HEAD + url.substring(url.lastIndexOf("/")));
		}
		return url;
	}

	/**
	 * Builds the map row that list screens read. Checked always starts at 0, and each caller sets
	 * the three CanChat flags, for example 1,0,0 for teachers and groups and 1,1,1 for classes.
	 */
	private Map<String, Object> listRow(String id, String name, int canChatTeacher, int canChatParent, int canChatStudent) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("ID", id);
		item.put("Name", name);
		item.put("Checked", 0);
		item.put("CanChatTeacher", canChatTeacher);
		item.put("CanChatParent", canChatParent);
		item.put("CanChatStudent", canChatStudent);
		return item;
	}

	/**
	 * Relies on ContactTable and StudentTable both holding UserCode, UserName and SortLetter at
	 * indexes 0 to 2. Only the head image column differs (11 in ContactTable, 6 in StudentTable),
	 * so callers pass that index.
	 */
	private ContactsSortModel sortModel(Cursor cr, int headIndex) {
		ContactsSortModel model = new ContactsSortModel();
		model.setID(cr.getString(0));
		model.setName(cr.getString(1));
		model.setSortLetters(cr.getString(2));
		model.setHeadImageUrl(cr.getString(headIndex));
		return model;
	}

	/**
	 * Accepts null, so every read path can close a cursor that a failed query never opened.
	 */
	private static void close(Cursor cr) {
		if (cr != null) {
			cr.close();
		}
	}

	/**************************************************************************
	 * 通讯录: 老师、学生、家长、群组
	 *************************************************************************/

	protected boolean contactsInit() {
		// The teacher query decides the outcome. If it fails, nothing is deleted and false is
		// returned, so the old contacts stay. Otherwise ContactTable is emptied and refilled.
		// Groups and students are then each replaced only when their own query succeeds, and true
		// is returned even if both of those fail.
		JSONArray teachers = queryRows(MyInformationTypes.GetFriends, null, null);
		if (teachers == null) {
			return false;
		}
		deleteAllData("ContactTable");
		// Each teacher is written inside its own try, so one malformed row is skipped while the
		// rest still load. UserType defaults to 1 and Remark is left empty.
		for (int i = 0; i < teachers.length(); i++) {
			try {
				JSONObject o = teachers.getJSONObject(i);
				String name = o.getString("UserName");
				// Values follow ContactTable's column order exactly. sexText stores 男 or 女, and
				// headImage both picks a placeholder and starts the avatar download.
				execArgs("INSERT OR REPLACE INTO ContactTable VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", o.getString("UserCode"), name, getSortLetter(name),
						o.optInt("UserType", 1), sexText(o.optString("Sex")), o.optString("Telephone"), o.optString("ShortMobile"), o.optString("ManageClass"),
						o.optString("TeachClass"), o.optString("GradeCode"), o.optString("SchoolName"), headImage(o.optString("HeadImageUrl"), o.optString("Sex")),
						o.optString("Signature"), o.optString("Birthday"), "");
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}

		// GroupTable is cleared only after the group query succeeds, so a failed query keeps the
		// groups already stored.
		JSONArray groups = queryRows(MyInformationTypes.GetGroups, null, null);
		if (groups != null) {
			deleteAllData("GroupTable");
			for (int i = 0; i < groups.length(); i++) {
				try {
					JSONObject o = groups.getJSONObject(i);
					addGroupInfo(o.getString("GroupCode"), o.getString("GroupName"), o.getInt("GroupType"), o.optString("GroupMembers"), 0, o.optString("MyName"), "");
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}

		// This query sends an empty ClassCode, whereas studentCursor sends one class. On success
		// the student and parent tables are cleared together, because saveStudents re-adds parents
		// only through their students.
		JSONArray students = queryRows(MyInformationTypes.GetStudent, "ClassCode", "");
		if (students != null) {
			deleteAllData("StudentTable");
			deleteAllData("ParentTable");
			saveStudents(students);
		}
		return true;
	}

	/**
	 * Writes each student with UserType 7, and with Flag 1 when the class is in the teacher's
	 * TeachClass list, otherwise 0; TeachClass "C1,C3" marks a student of C3 with 1. The student's
	 * Parents array is stored through addParentInfo with the student's code and name, and a
	 * missing Relative reaches parseParentRelative as -1. Rows replace earlier ones with the same
	 * UserCode. A student whose JSON throws stops at that point, and whatever was already written
	 * for it stays.
	 */
	private void saveStudents(JSONArray students) {
		// Read once before the loop, because it is the same for every student.
		String teachClass = curUser("TeachClass");
		for (int i = 0; i < students.length(); i++) {
			try {
				JSONObject o = students.getJSONObject(i);
				String code = o.getString("StudentCode");
				String name = o.getString("StudentName");
				String classCode = o.optString("ClassCode");
				execArgs("INSERT OR REPLACE INTO StudentTable VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", code, name, getSortLetter(name), 7, sexText(o.optString("Sex")),
						o.optString("Telephone"), headImage(o.optString("HeadImageUrl"), o.optString("Sex")), classCode, o.optString("ClassName"),
						o.optString("WatchSN"), o.optString("WatchPhone"), o.optString("ParentPhone1"), o.optString("ParentPhone2"), o.optString("ParentPhone3"),
						o.optString("CardID"), inList(teachClass, classCode) ? 1 : 0, "");

				JSONArray parents = o.optJSONArray("Parents");
				for (int j = 0; parents != null && j < parents.length(); j++) {
					JSONObject p = parents.getJSONObject(j);
					addParentInfo(p.optString("UserCode"), p.optString("UserName"), p.optString("Sex"), p.optString("HeadImageUrl"), p.optString("Telephone"), "", "",
							code, name, parseParentRelative(p.optInt("Relative", -1)), "");
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
	}

	// 班级学生: 本地没有时向服务器获取
	private Cursor studentCursor(String classCode) {
		// A class counts as missing when the cursor is null or empty. After fetching, the same
		// query runs again, so a failed fetch simply leaves no rows for the caller. A class that
		// really has no students is fetched again on every call.
		String sql = "SELECT * FROM StudentTable WHERE ClassCode=? ORDER BY SortLetter,UserName";
		Cursor cr = queryArgs(sql, classCode);
		if (cr == null || cr.getCount() == 0) {
			// Closed before the re-query, so the first cursor is not left open when it is
			// replaced.
			close(cr);
			JSONArray students = queryRows(MyInformationTypes.GetStudent, "ClassCode", classCode);
			if (students != null) {
				saveStudents(students);
			}
			cr = queryArgs(sql, classCode);
		}
		return cr;
	}

	/**
	 * Result is 0 only when the teacher list loaded. On failure it is 6 or 9 from failCode, and
	 * the stored contacts stay as they were.
	 */
	public Map<String, Object> ContactsRefresh() {
		Map<String, Object> result = new HashMap<String, Object>();
		if (contactsInit()) {
			result.put("Result", 0);
			result.put("ErrMsg", "通讯录已更新");
		} else {
			result.put("Result", failCode());
			result.put("ErrMsg", "通讯录更新失败");
		}
		return result;
	}

	/**
	 * Reads all contacts ordered by letter, then name, and passes them to toScreen with replace
	 * set. The caller's SortList is therefore cleared and refilled on the main thread after this
	 * method returns. Result reflects the rows read, not the list, which may still be unchanged
	 * when the caller looks at it.
	 */
	public Map<String, Object> ContactsGetSortList(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		List<ContactsSortModel> list = (List<ContactsSortModel>) param.get("SortList");
		List<ContactsSortModel> contacts = new ArrayList<ContactsSortModel>();
		Cursor cr = queryArgs("SELECT * FROM ContactTable ORDER BY SortLetter,UserName");
		while (cr != null && cr.moveToNext()) {
			contacts.add(sortModel(cr, 11));
		}
		close(cr);
		toScreen(list, contacts, true);
		result.put("Result", contacts.size() > 0 ? 0 : 5);
		return result;
	}

	/**
	 * Unlike the sort list, rows are added straight into the caller's List on the calling thread,
	 * and nothing is cleared first. Result therefore also counts entries the list already held.
	 * Each row allows teacher chat only (1,0,0).
	 */
	public Map<String, Object> ContactsGetList(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String, Object>> list = (List<Map<String, Object>>) param.get("List");
		Cursor cr = queryArgs("SELECT * FROM ContactTable ORDER BY SortLetter,UserName");
		while (cr != null && cr.moveToNext()) {
			Map<String, Object> item = listRow(cr.getString(0), cr.getString(1), 1, 0, 0);
			item.put("HeadImageUrl", cr.getString(11));
			list.add(item);
		}
		close(cr);
		result.put("Result", list.size() > 0 ? 0 : 5);
		return result;
	}

	/**
	 * Reads one contact by code and maps ContactTable columns 0 to 13 onto ContactInfo; Remark
	 * (14) is not read. An unknown code leaves Result 5 and no Data. A null UserCode becomes the
	 * text "null" through "" + and is looked up as such.
	 */
	public Map<String, Object> ContactsGetInfo(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);
		Cursor cr = queryArgs("SELECT * FROM ContactTable WHERE UserCode=?", "" + param.get("UserCode"));
		if (cr != null && cr.moveToNext()) {
			ContactInfo info = new ContactInfo();
			info.setID(cr.getString(0));
			info.setName(cr.getString(1));
			info.setSortLetter(cr.getString(2));
			info.setUserType(cr.getInt(3));
			info.setSex(cr.getString(4));
			info.setUserMobile(cr.getString(5));
			info.setShortMobile(cr.getString(6));
			info.setManageClass(cr.getString(7));
			info.setTeachClass(cr.getString(8));
			info.setGradeCode(cr.getString(9));
			info.setSchoolName(cr.getString(10));
			info.setHeadImgUrl(cr.getString(11));
			info.setSignature(cr.getString(12));
			info.setBirthday(cr.getString(13));
			result.put("Data", info);
			result.put("Result", 0);
		}
		close(cr);
		return result;
	}

	/**
	 * GroupType 0 lists every group; any other value lists only groups of that type. GroupType is
	 * unboxed, so it must be present. Groups are appended to the screen list without clearing it.
	 */
	public Map<String, Object> GroupGetList(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String, Object>> list = (List<Map<String, Object>>) param.get("List");
		int groupType = (Integer) param.get("GroupType");
		result.put("GroupType", groupType);
		List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		Cursor cr = groupType == 0 ? queryArgs("SELECT * FROM GroupTable ORDER BY SortLetter") : queryArgs("SELECT * FROM GroupTable WHERE GroupType=? ORDER BY SortLetter", groupType);
		while (cr != null && cr.moveToNext()) {
			groups.add(listRow(cr.getString(0), cr.getString(1), 1, 0, 0));
		}
		close(cr);
		toScreen(list, groups, false);
		result.put("Result", groups.size() > 0 ? 0 : 5);
		return result;
	}

	/**
	 * Looks up the group's comma-separated member codes and keeps the contacts whose code is one
	 * of them. The SQL pads both sides with commas as inList does, so members "T1,T12" match T1
	 * and T12 but not T2. An unknown group gives an empty list and Result 5.
	 */
	public Map<String, Object> GroupGetMemberSortList(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		List<ContactsSortModel> list = (List<ContactsSortModel>) param.get("SortList");
		List<ContactsSortModel> members = new ArrayList<ContactsSortModel>();
		GroupInfo group = getGroupInfo("" + param.get("GroupCode"));
		if (group != null) {
			Cursor cr = queryArgs("SELECT * FROM ContactTable WHERE ','||?||',' LIKE '%,'||UserCode||',%' ORDER BY SortLetter,UserName", group.getGroupMembers());
			while (cr != null && cr.moveToNext()) {
				members.add(sortModel(cr, 11));
			}
			close(cr);
		}
		toScreen(list, members, false);
		result.put("Result", members.size() > 0 ? 0 : 5);
		return result;
	}

	/**
	 * 年级列表; Flag=2 只取管理的年级
	 */
	public Map<String, Object> GradeGetList(Map<String, Object> param) {
		// Grades are fetched from the server on every call, and a failed query returns failCode
		// without touching the list. Flag 2 limits a non-manager to the grades in ManageGrade;
		// managers, and any other Flag, get every grade.
		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String, Object>> list = (List<Map<String, Object>>) param.get("List");
		JSONArray rows = queryRows(MyInformationTypes.GetGrade, null, null);
		if (rows == null) {
			result.put("Result", failCode());
			return result;
		}
		boolean onlyManaged = param.get("Flag") != null && (Integer) param.get("Flag") == 2 && !isManager();
		String manageGrade = curUser("ManageGrade");
		List<Map<String, Object>> grades = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject o = rows.optJSONObject(i);
			if (o != null && (!onlyManaged || inList(manageGrade, o.optString("GradeCode")))) {
				grades.add(listRow(o.optString("GradeCode"), o.optString("GradeName"), 0, 0, 0));
			}
		}
		toScreen(list, grades, false);
		result.put("Result", grades.size() > 0 ? 0 : 5);
		return result;
	}

	/**
	 * A user is a manager when UserType is 0 or IsManager is 1. Missing or unreadable user data
	 * counts as not a manager.
	 */
	private boolean isManager() {
		try {
			JSONObject curUserInfo = curUserInfo();
			return curUserInfo.getInt("UserType") == 0 || curUserInfo.optInt("IsManager") == 1;
		} catch (Exception e) {
			return false;
		}
	}

	// 管理的班级 (flag 0) 和/或 任教的班级 (flag 1)
	private boolean addClassRows(List<Map<String, Object>> list, String gradeCode, boolean managed, boolean taught) {
		// For managed classes, or when a grade is given, classes come from the server. With a
		// grade, every class in it is kept. With no grade, a manager keeps all classes and others
		// keep those whose grade is in ManageGrade or whose code is in ManageClass; these rows get
		// Flag 0. For taught classes, the ones not already listed follow with Flag 1. Example:
		// ManageClass "C1" and taught classes C1 and C2 give C1 (Flag 0), then C2 (Flag 1). If
		// either query fails, false is returned and rows already added stay in the list.
		List<String> added = new ArrayList<String>();
		if (managed || gradeCode != null) {
			// With no grade the request sends an empty GradeCode, and the filter below decides
			// which classes stay.
			JSONArray rows = queryRows(MyInformationTypes.GetClass, "GradeCode", gradeCode == null ? "" : gradeCode);
			if (rows == null) {
				return false;
			}
			boolean all = gradeCode != null || isManager();
			String manageGrade = curUser("ManageGrade"), manageClass = curUser("ManageClass");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject o = rows.optJSONObject(i);
				if (o != null && (all || inList(manageGrade, o.optString("GradeCode")) || inList(manageClass, o.optString("ClassCode")))) {
					Map<String, Object> item = listRow(o.optString("ClassCode"), o.optString("ClassName"), 1, 1, 1);
					item.put("Flag", 0);
					list.add(item);
					added.add(o.optString("ClassCode"));
				}
			}
		}
		if (taught) {
			JSONArray rows = queryRows(MyInformationTypes.GetTeachClassList, null, null);
			if (rows == null) {
				return false;
			}
			for (int i = 0; i < rows.length(); i++) {
				JSONObject o = rows.optJSONObject(i);
				if (o != null && !added.contains(o.optString("ClassCode"))) {
					Map<String, Object> item = listRow(o.optString("ClassCode"), o.optString("ClassName"), 1, 1, 1);
					item.put("Flag", 1);
					list.add(item);
				}
			}
		}
		return true;
	}

	/**
	 * 班级列表; GradeCode: 年级下的班级; Flag 1 任教, 2 管理, 3 全部
	 */
	public Map<String, Object> ClassGetList(Map<String, Object> param) {
		// Flag picks the sources: 1 for taught only, 2 for managed only, 3 for both. An absent
		// Flag or 0 picks neither, which without a GradeCode returns an empty list and Result 5. A
		// given GradeCode lists that grade's classes whatever the Flag. Rows are collected in
		// tempList first, so a failed query puts nothing partial on screen.
		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String, Object>> list = (List<Map<String, Object>>) param.get("List");
		int flag = param.get("Flag") == null ? 0 : (Integer) param.get("Flag");
		result.put("Flag", flag);
		List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
		if (!addClassRows(tempList, param.get("GradeCode") == null ? null : "" + param.get("GradeCode"), flag == 2 || flag == 3, flag == 1 || flag == 3)) {
			result.put("Result", failCode());
			return result;
		}
		toScreen(list, tempList, false);
		result.put("Result", tempList.size() > 0 ? 0 : 5);
		return result;
	}

	private Map<String, Object> studentSortList(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		List<ContactsSortModel> list = (List<ContactsSortModel>) param.get("SortList");
		List<ContactsSortModel> students = new ArrayList<ContactsSortModel>();
		// Shared by StudentGetSortList and TeachStudentGetSortList. It reads one class through
		// studentCursor, which fetches the class first if it is not stored, and takes the head
		// image from StudentTable column 6.
		Cursor cr = studentCursor("" + param.get("ClassCode"));
		while (cr != null && cr.moveToNext()) {
			students.add(sortModel(cr, 6));
		}
		close(cr);
		// 整体替换: 同一列表的重复请求(如班级下拉框连续选中)不叠加
		toScreen(list, students, true);
		result.put("Result", students.size() > 0 ? 0 : 5);
		return result;
	}

	/**
	 * Each student allows parent chat, and allows student chat only when a watch serial (column 9)
	 * is stored; teacher chat is always 0. Rows are appended to the screen list without clearing
	 * it.
	 */
	private Map<String, Object> studentList(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String, Object>> list = (List<Map<String, Object>>) param.get("List");
		List<Map<String, Object>> students = new ArrayList<Map<String, Object>>();
		Cursor cr = studentCursor("" + param.get("ClassCode"));
		while (cr != null && cr.moveToNext()) {
			Map<String, Object> item = listRow(cr.getString(0), cr.getString(1), 0, 1, MyUtils.isBlank(cr.getString(9)) ? 0 : 1);
			item.put("HeadImageUrl", cr.getString(6));
			students.add(item);
		}
		close(cr);
		toScreen(list, students, false);
		result.put("Result", students.size() > 0 ? 0 : 5);
		return result;
	}

	/** A screen's list is its adapter's: it changes on the main thread, just ahead of the result that redraws it. */
	private static <T> void toScreen(final List<T> list, final List<T> rows, final boolean replace) {
		// Both lists are captured as given, and the change runs after this method returns. The
		// caller must not reuse rows afterwards, and its result map is built from rows, not from
		// list.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (replace)
					list.clear();
				list.addAll(rows);
			}
		});
	}

	public Map<String, Object> StudentGetSortList(Map<String, Object> param) {
		return studentSortList(param);
	}

	public Map<String, Object> TeachStudentGetSortList(Map<String, Object> param) {
		return studentSortList(param);
	}

	public Map<String, Object> StudentGetList(Map<String, Object> param) {
		return studentList(param);
	}

	public Map<String, Object> TeachStudentGetList(Map<String, Object> param) {
		return studentList(param);
	}

	/**
	 * Maps the StudentTable columns a detail view needs. UserType (3), ClassCode (7), CardID (14)
	 * and Flag (15) are not copied.
	 */
	private StudentInfo parseStudentInfo(Cursor cr) {
		StudentInfo info = new StudentInfo();
		info.setID(cr.getString(0));
		info.setName(cr.getString(1));
		info.setSortLetter(cr.getString(2));
		info.setSex(cr.getString(4));
		info.setUserMobile(cr.getString(5));
		info.setHeadImgUrl(cr.getString(6));
		info.setClassName(cr.getString(8));
		info.setWatchSN(cr.getString(9));
		info.setWatchPhone(cr.getString(10));
		info.setParentPhone1(cr.getString(11));
		info.setParentPhone2(cr.getString(12));
		info.setParentPhone3(cr.getString(13));
		return info;
	}

	/**
	 * Returns the stored student together with its parents from parentGetList. An unknown code
	 * leaves Result 5, with neither Data nor ParentList. Only the local table is read, so a
	 * student of a class that was never loaded is not found.
	 */
	public Map<String, Object> StudentGetInfo(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);
		String userCode = "" + param.get("UserCode");
		Cursor cr = queryArgs("SELECT * FROM StudentTable WHERE UserCode=?", userCode);
		if (cr != null && cr.moveToNext()) {
			result.put("Data", parseStudentInfo(cr));
			result.put("ParentList", parentGetList(userCode));
			result.put("Result", 0);
		}
		close(cr);
		return result;
	}

	public Map<String, Object> TeachStudentGetInfo(Map<String, Object> param) {
		return StudentGetInfo(param);
	}

	/**************************************************************************
	 * 首页
	 *************************************************************************/

	private int noticeNewMsgCnt(int trunkType) {
		// Sums unread counts over notice categories whose ID starts with "0:" for one trunk type.
		// MainGetList passes 1 for notices and 0 for alerts.
		int count = 0;
		Cursor cr = queryArgs("SELECT SUM(NewMsgCnt) FROM NoticeTypeTable4 WHERE NoticeCategoryID LIKE '0:%' AND TrunkType=?", trunkType);
		if (cr != null && cr.moveToNext()) {
			count = cr.getInt(0);
		}
		close(cr);
		return count;
	}

	/**
	 * Builds a home-screen chat entry of type 5 for the notice or alert stream. It carries the
	 * unread total and, when any matching category exists, the text and time (columns 3 and 4) of
	 * the one with the latest LastNoticeTime.
	 */
	private ChatInfo noticeChatInfo(String code, String name, int trunkType) {
		ChatInfo info = new ChatInfo();
		info.setChatUserCode(code);
		info.setChatUserName(name);
		info.setChatUserType(5);
		info.setNewMsgCnt(noticeNewMsgCnt(trunkType));
		Cursor cr = queryArgs("SELECT * FROM NoticeTypeTable4 WHERE NoticeCategoryID LIKE '0:%' AND TrunkType=? ORDER BY LastNoticeTime DESC LIMIT 1", trunkType);
		if (cr != null && cr.moveToNext()) {
			info.setLastChatInfo(cr.getString(3));
			info.setLastChatTime(cr.getString(4));
		}
		close(cr);
		return info;
	}

	/**
	 * Home item pointing at a built-in screen. ID and target both become "Local:"+target and the
	 * icon becomes "Local:"+resource number, so "Notice" yields "Local:Notice".
	 */
	private FaXianInfo mainItem(String name, String target, int iconID, int newMsgCnt) {
		FaXianInfo info = new FaXianInfo();
		info.setID("Local:" + target);
		info.setName(name);
		info.setIconUrl("Local:" + iconID);
		info.setDisplayMode(1);
		info.setTargetUrl("Local:" + target);
		info.setIsDisplay(1);
		info.setNewMsgCnt(newMsgCnt);
		return info;
	}

	/**
	 * Style 1: 通知、提醒、聊天列表 (ChatInfo); 其他: 通知、提醒、微聊、其余模块 (FaXianInfo)
	 */
	public Map<String, Object> MainGetList() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 0);
		// Style defaults to 2 when it was never stored, which gives the module layout. In style 1,
		// getChatList receives the list after the two notice entries have been placed first.
		if (MyUtils.getSharedPreference(service).getInt("Style", 2) == 1) {
			List<ChatInfo> list = new ArrayList<ChatInfo>();
			list.add(noticeChatInfo("Notice", "通知公告", 1));
			list.add(noticeChatInfo("Alert", "温馨提示", 0));
			getChatList(list, "");
			result.put("List", list);
		} else {
			List<FaXianInfo> list = new ArrayList<FaXianInfo>();
			list.add(mainItem("通知公告", "Notice", R.drawable.icon_tongzhi, noticeNewMsgCnt(1)));
			list.add(mainItem("温馨提示", "Alert", R.drawable.icon_message, noticeNewMsgCnt(0)));
			list.add(mainItem("微聊", "Chat", R.drawable.icon_jishitongxin, getTotalNewMsgCnt()));
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("ParentID", "0");
			// The top-level discovery modules (ParentID "0") follow the three fixed items.
			Map<String, Object> modules = FaXianGetList(param);
			if (modules.get("List") != null) {
				// 首页不能进入子目录 (发现页可以), 只列有目标的模块
				for (FaXianInfo item : (List<FaXianInfo>) modules.get("List")) {
					if (!MyUtils.isBlank(item.getTargetUrl())) {
						list.add(item);
					}
				}
			}
			result.put("List", list);
		}
		return result;
	}

	/**************************************************************************
	 * 聊天
	 *************************************************************************/

	private Map<String, Object> chatMsgResult(Map<String, Object> result) {
		// Adds the unread total across all conversations to a save result, so the caller gets the
		// save outcome and the new total together.
		result.put("TotalNewMsgCnt", getTotalNewMsgCnt());
		return result;
	}

	public Map<String, Object> ChatMsgGet(byte[] data) {
		// A message from a person. The sender is a teacher (type 1) keyed by SendUserID, unless it
		// matches a stored parent by code or phone; then the type becomes 2 and the parent row's
		// column 5 becomes the conversation key. The message is saved with flag 1, the same value
		// a successful send ends with, under the current user's name.
		JSONObject msgObject = parseChatMsg(data);
		String chatUserCode = msgObject.optString("SendUserID");
		int chatUserType = 1;
		// 家长以手机号作为会话编码
		Cursor cr = queryArgs("SELECT * FROM ParentTable WHERE UserCode=? OR Telephone=?", chatUserCode, chatUserCode);
		if (cr != null && cr.moveToNext()) {
			chatUserType = 2;
			chatUserCode = cr.getString(5);
		}
		close(cr);
		return chatMsgResult(saveChatInfo(chatUserCode, msgObject.optString("SendUserName"), chatUserType, msgObject.optString("SendUserHeadImageUrl"), msgObject, 1, "", MyUtils.getSharedPreference(service).getString("UserName", "")));
	}

	public Map<String, Object> WatchMsgGet(byte[] data) {
		// A message from a student's watch. The conversation is keyed by the student code with
		// type 7. When the student is stored, the name comes from StudentTable, and one checked
		// target holding the watch serial (column 9) is saved with the chat, in the same shape
		// chatSendMsg_Class builds. An unknown student keeps the sender's name and an empty target
		// array.
		JSONObject msgObject = parseChatMsg(data);
		String studentCode = msgObject.optString("SendUserID");
		String name = msgObject.optString("SendUserName");
		JSONArray targetUserArray = new JSONArray();
		Cursor cr = queryArgs("SELECT * FROM StudentTable WHERE UserCode=?", studentCode);
		try {
			if (cr != null && cr.moveToNext()) {
				name = cr.getString(1);
				JSONObject targetUser = new JSONObject();
				targetUser.put("TargetUserID", cr.getString(9));
				targetUser.put("TargetUserName", name);
				targetUser.put("HeadImgUrl", cr.getString(6));
				targetUser.put("TargetUserType", 7);
				targetUser.put("Checked", 1);
				targetUserArray.put(targetUser);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		close(cr);
		return chatMsgResult(saveChatInfo(studentCode, name, 7, msgObject.optString("SendUserHeadImageUrl"), msgObject, 1, targetUserArray.toString(), MyUtils.getSharedPreference(service).getString("UserName", "")));
	}

	public Map<String, Object> GroupMsgGet(byte[] data) {
		// Group messages are keyed by RecvUserID, the group or class code. A stored group is saved
		// as type 10 under the user's own name in that group. Anything else is treated as a class
		// chat of type 11, named after the ClassName of any stored student in that class, or after
		// its code when none is stored.
		JSONObject msgObject = parseChatMsg(data);
		String chatUserCode = msgObject.optString("RecvUserID");
		GroupInfo group = getGroupInfo(chatUserCode);
		if (group != null) {
			return chatMsgResult(saveChatInfo(chatUserCode, group.getName(), 10, "", msgObject, 1, "", group.getMyName()));
		}
		// 班级群
		String name = chatUserCode;
		Cursor cr = queryArgs("SELECT ClassName FROM StudentTable WHERE ClassCode=? LIMIT 1", chatUserCode);
		if (cr != null && cr.moveToNext()) {
			name = cr.getString(0);
		}
		close(cr);
		return chatMsgResult(saveChatInfo(chatUserCode, name, 11, "", msgObject, 1, "", MyUtils.getSharedPreference(service).getString("UserName", "")));
	}

	public Map<String, Object> PushMsgGet(byte[] data) {
		// Push messages are handed to saveNoticeInfo with the current school code. Unlike chat
		// messages, no unread total is added to the result.
		return saveNoticeInfo(parseChatMsg(data), curUser("SchoolCode"), false);
	}

	public Map<String, Object> ChatGetTargetStatus(Map<String, Object> param) {
		// Only teacher (1) and parent (2) conversations are checked; any other type keeps Result
		// 6. For a teacher the phone comes from ContactTable. For a parent the conversation code
		// is the phone, and the user code is looked up by it. Either lookup may leave an empty
		// string. Online means the status query returned at least one row.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		String chatUserCode = "" + param.get("ChatUserCode");
		int chatUserType = (Integer) param.get("ChatUserType");
		JSONArray rows = null;
		if (chatUserType == 1) {
			String telephone = "";
			Cursor cr = queryArgs("SELECT Telephone FROM ContactTable WHERE UserCode=?", chatUserCode);
			if (cr != null && cr.moveToNext()) {
				telephone = cr.getString(0);
			}
			close(cr);
			rows = getFriendOnlineStatus(chatUserCode, telephone, 1);
		} else if (chatUserType == 2) {
			String userCode = "";
			Cursor cr = queryArgs("SELECT UserCode FROM ParentTable WHERE Telephone=?", chatUserCode);
			if (cr != null && cr.moveToNext()) {
				userCode = cr.getString(0);
			}
			close(cr);
			rows = getFriendOnlineStatus(userCode, chatUserCode, 2);
		}
		if (rows != null) {
			result.put("Result", 0);
			result.put("IsOnline", rows.length() > 0 ? 1 : 0);
		}
		return result;
	}

	private JSONObject makeChatMsg(Map<String, Object> param, Object content) throws Exception {
		// Builds the common message envelope: sender code and head image come from preferences and
		// the sender name from the caller. The time is taken when it is built, and ChatMsgSending
		// builds its own envelope, so a sent message carries the time of the actual send, not that
		// of ChatSendMsg.
		SharedPreferences preference = MyUtils.getSharedPreference(service);
		JSONObject msgObject = new JSONObject();
		msgObject.put("SendUserID", preference.getString("UserCode", ""));
		msgObject.put("SendUserName", "" + param.get("SendUserName"));
		msgObject.put("SendUserHeadImageUrl", preference.getString("HeadImageUrl", ""));
		msgObject.put("RecvUserID", "" + param.get("ChatUserCode"));
		msgObject.put("MsgType", (Integer) param.get("MsgType"));
		msgObject.put("MsgContent", content);
		msgObject.put("MsgTimeStr", MyTimeHelper.getCurTime());
		return msgObject;
	}

	private static String targetUserArrayStr(Map<String, Object> param) {
		// Accepts a JSON string or any object whose toString is JSON. A missing entry gives "",
		// which ChatMsgSending treats as no targets.
		Object target = param.get("TargetUserArray");
		return target == null ? "" : target.toString();
	}

	/**
	 * 先存入本地(发送中), 再由35号任务后台发送
	 */
	public Map<String, Object> ChatSendMsg(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// MsgType -1 is stored already finished (flag 1) and never queued. Every other type is
		// stored pending (0) with placeholder content from makeTempMsgContent. Only when that save
		// returns 0 is the task queued, with ChatMsgID and ChatDetail copied into the same param
		// map for ChatMsgSending to use.
		result.put("Result", 6);
		try {
			int msgType = (Integer) param.get("MsgType");
			JSONObject msgObject = makeChatMsg(param, makeTempMsgContent(msgType, param));
			result = saveChatInfo("" + param.get("ChatUserCode"), "" + param.get("ChatUserName"), (Integer) param.get("ChatUserType"),
					"" + param.get("ChatUserHeadImageUrl"), msgObject, msgType == -1 ? 1 : 0, targetUserArrayStr(param), "" + param.get("SendUserName"));
			if (msgType != -1 && (Integer) result.get("Result") == 0) {
				param.put("ChatMsgID", result.get("ChatMsgID"));
				param.put("ChatDetail", result.get("ChatDetail"));
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				taskList.add(new ServiceTask(35, param));
				TaskService.AddToTaskQuene(true, taskList);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	public Map<String, Object> ChatMsgSending(Map<String, Object> param) {
		// Nothing is sent unless the real content is non-blank and the chat engine is connected;
		// otherwise bSuccess stays false. ChatUserType picks the route. Type 2 goes to the checked
		// parent phones, or to the conversation code when none is checked. Type 7 goes to the
		// student's watch targets. Type 11 with ChatStudent or ChatParent set goes to each student
		// through chatSendMsg_Class. Types 10 and other 11 go as group chat. Any other type goes
		// to one person addressed as "MCT"+code.
		String chatUserCode = "" + param.get("ChatUserCode");
		int chatMsgID = (Integer) param.get("ChatMsgID");
		int msgType = (Integer) param.get("MsgType");
		Object content = makeMsgContent(msgType, param);
		boolean bSuccess = false;
		try {
			if (content != null && !MyUtils.isBlank(content.toString()) && myChatMgr != null && myChatMgr.isEngineConnected()) {
				JSONObject msgObject = makeChatMsg(param, content);
				String targetStr = targetUserArrayStr(param);
				// A target string that does not start with "[", including "", is treated as an
				// empty array and not parsed.
				JSONArray targetUserArray = targetStr.startsWith("[") ? new JSONArray(targetStr) : new JSONArray();
				int chatUserType = (Integer) param.get("ChatUserType");
				if (chatUserType == 2) {
					List<String> phoneList = new ArrayList<String>();
					for (int i = 0; i < targetUserArray.length(); i++) {
						JSONObject target = targetUserArray.getJSONObject(i);
						if (target.optInt("Checked") == 1) {
							phoneList.add(target.getString("TargetUserID"));
						}
					}
					if (phoneList.isEmpty()) {
						phoneList.add(chatUserCode);
					}
					bSuccess = chatSendMsg_Parent(MyInformationTypes.Chat, msgObject, phoneList);
				} else if (chatUserType == 7) {
					bSuccess = ChatSendMsg_Student(msgObject, chatUserCode, msgType, targetUserArray, false);
				} else if (chatUserType == 11 && (Integer) param.get("ChatStudent") + (Integer) param.get("ChatParent") > 0) {
					bSuccess = chatSendMsg_Class(msgObject, chatUserCode, msgType, (Integer) param.get("ChatStudent") == 1, (Integer) param.get("ChatParent") == 1);
				} else if (chatUserType == 10 || chatUserType == 11) {
					bSuccess = ChatSendMsg_Group(MyInformationTypes.SendGroupChat, msgObject, "" + param.get("SendUserName"), chatUserCode);
				} else {
					List<String> targetList = new ArrayList<String>();
					targetList.add("MCT" + chatUserCode);
					bSuccess = ChatSendMsg_Person(MyInformationTypes.Chat, msgObject, targetList);
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		// 失败时保留本地内容
		final Map<String, Object> result = updateChatInfo(chatUserCode, chatMsgID, "" + (bSuccess ? content : makeTempMsgContent(msgType, param)), bSuccess ? 1 : -1);
		// 屏幕上的这条消息(31号任务的结果)可能在本结果之后才加入列表: 先在主线程上标记它
		final ChatDetailInfo shown = (ChatDetailInfo) param.get("ChatDetail");
		if (shown != null && (Integer) result.get("Result") == 0) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					shown.setFlag((Integer) result.get("Flag"));
				}
			});
		}
		return result;
	}

	// 班级: 发给学生手表和/或家长
	private boolean chatSendMsg_Class(JSONObject msgObject, String classCode, int msgType, boolean toStudent, boolean toParent) throws Exception {
		// Watch messages go one student at a time, and the total stops counting as success if any
		// of them fails. All non-blank parent phones (columns 11 to 13) are gathered into one
		// parent send at the end. Because bSuccess starts true, a class with no watches and no
		// phones reports success without sending anything. The class is fetched first if it is not
		// stored.
		List<String> phoneList = new ArrayList<String>();
		boolean bSuccess = true;
		Cursor cr = studentCursor(classCode);
		while (cr != null && cr.moveToNext()) {
			if (toStudent && !MyUtils.isBlank(cr.getString(9))) {
				JSONObject target = new JSONObject();
				target.put("TargetUserID", cr.getString(9));
				target.put("TargetUserType", 7);
				target.put("Checked", 1);
				bSuccess &= ChatSendMsg_Student(msgObject, cr.getString(0), msgType, new JSONArray().put(target), false);
			}
			for (int i = 11; toParent && i <= 13; i++) {
				if (!MyUtils.isBlank(cr.getString(i))) {
					phoneList.add(cr.getString(i));
				}
			}
		}
		close(cr);
		if (phoneList.size() > 0) {
			bSuccess &= chatSendMsg_Parent(MyInformationTypes.Chat, msgObject, phoneList);
		}
		return bSuccess;
	}

	/**************************************************************************
	 * 短信
	 *************************************************************************/

	/**
	 * type: 0 班级学生, 1 选定学生, 2 全校学生, 3 选定老师, 4 全校老师, 5 全校班主任, 6 年级老师, 7 任教班学生, 8 年级班主任, 9 群组老师, 10 年级学生
	 */
	public Map<String, Object> DuanXinSend(int type, Map<String, Object> param) {
		// Only the optional range keys present in param are sent, each as text; ToSelf is passed
		// as given. The command follows type: 10 uses the grade-student command, 0 and 7 the
		// class-student one, 1 and 2 the student one, and every other type the teacher one. For
		// example, type 7 with ClassStr "C1,C2" goes as the class-student command.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", failCode());
		try {
			JSONObject request = new JSONObject();
			request.put("SendType", type);
			request.put("Content", "" + param.get("Content"));
			request.put("ToSelf", param.get("ToSelf"));
			for (String key : new String[] { "GradeStr", "ClassStr", "TeacherClassStr", "StudentStr", "TeacherCodeStr", "GroupStr" }) {
				if (param.get(key) != null) {
					request.put(key, "" + param.get(key));
				}
			}
			int informationType = MyInformationTypes.SendTeacherMsgXml;
			if (type == 10) {
				informationType = MyInformationTypes.SendStuMsgForGradeXml;
			} else if (type == 0 || type == 7) {
				informationType = MyInformationTypes.SendStuMsgForClassXml;
			} else if (type == 1 || type == 2) {
				informationType = MyInformationTypes.SendStudentMsgXml;
			}
			// Rows 为发送的人数
			JSONObject response = queryJSON(informationType, request);
			if (response == null) {
				result.put("ErrMsg", "连接服务器超时");
			} else if (response.optInt("Rows", -1) > 0) {
				result.put("Result", 0);
				result.put("ErrMsg", "短信发送成功");
			} else {
				result.put("Result", 6);
				result.put("ErrMsg", response.optInt("Rows", -1) == 0 ? "没有找到接收人" : "短信发送失败");
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	public Map<String, Object> DuanXinSendTeacherByGroup(Map<String, Object> param) {
		// Type 9 falls through to the teacher command in DuanXinSend.
		return DuanXinSend(9, param);
	}

	public Map<String, Object> DuanXinSendStudentByGrade(Map<String, Object> param) {
		// Type 10 is the only type sent with the grade-student command.
		return DuanXinSend(10, param);
	}

	/**************************************************************************
	 * 发送通知
	 *************************************************************************/

	private List<ItemInfo> itemList(JSONArray rows, String idKey, String nameKey, String codes) {
		// Builds checked items from server rows. With codes null every row is kept; otherwise only
		// rows whose idKey value is in the comma list, so codes "G1" keeps G1 and drops G10. A
		// null rows array gives an empty list.
		List<ItemInfo> list = new ArrayList<ItemInfo>();
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject o = rows.optJSONObject(i);
			if (o != null && (codes == null || inList(codes, o.optString(idKey)))) {
				ItemInfo item = new ItemInfo();
				item.setID(o.optString(idKey));
				item.setName(o.optString(nameKey));
				item.setCheck(true);
				list.add(item);
			}
		}
		return list;
	}

	private void putNotEmpty(Map<String, Object> result, String key, List<ItemInfo> list) {
		// Leaves the key out when the list is empty, so an empty range shows as a missing key
		// rather than an empty list.
		if (list.size() > 0) {
			result.put(key, list);
		}
	}

	/**
	 * 可发送的范围: 学校、年级、学部(行政组)、管理班级、任教班级
	 */
	public Map<String, Object> NoticeGetAllowArray() {
		Map<String, Object> result = new HashMap<String, Object>();
		// Only the grade query can end the method early: if it fails, the result is returned with
		// failCode. Failed class and teach-class queries just yield no list, because itemList
		// accepts null, and Result still becomes 0. Managers get every grade, the school, and the
		// local GroupType 1 groups; others get only their ManageGrade grades. All classes are
		// filtered down to ManageClass, while taught classes are listed unfiltered.
		result.put("Result", failCode());
		try {
			JSONObject curUserInfo = curUserInfo();
			boolean manager = isManager();
			String manageGrade = curUserInfo.optString("ManageGrade");
			if (manager || !MyUtils.isBlank(manageGrade)) {
				JSONArray grades = queryRows(MyInformationTypes.GetGrade, null, null);
				if (grades == null) {
					return result;
				}
				putNotEmpty(result, "GradeList", itemList(grades, "GradeCode", "GradeName", manager ? null : manageGrade));
			}
			if (manager) {
				ItemInfo school = new ItemInfo();
				school.setID(curUserInfo.getString("SchoolCode"));
				school.setName(curUserInfo.getString("SchoolName"));
				result.put("School", school);

				List<ItemInfo> groupList = new ArrayList<ItemInfo>();
				Cursor cr = queryArgs("SELECT * FROM GroupTable WHERE GroupType=1 ORDER BY SortLetter");
				while (cr != null && cr.moveToNext()) {
					ItemInfo item = new ItemInfo();
					item.setID(cr.getString(0));
					item.setName(cr.getString(1));
					groupList.add(item);
				}
				close(cr);
				putNotEmpty(result, "GroupList", groupList);
			}
			String manageClass = curUserInfo.optString("ManageClass");
			if (!MyUtils.isBlank(manageClass)) {
				putNotEmpty(result, "ClassList", itemList(queryRows(MyInformationTypes.GetClass, "GradeCode", ""), "ClassCode", "ClassName", manageClass));
			}
			if (!MyUtils.isBlank(curUserInfo.optString("TeachClass"))) {
				putNotEmpty(result, "TeachClassList", itemList(queryRows(MyInformationTypes.GetTeachClassList, null, null), "ClassCode", "ClassName", null));
			}
			result.put("Result", 0);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	/**
	 * ArrayIndex: 0 学校->年级, 1 年级->老师(IsParent 0)/班级(IsParent 1), 2 学部->老师, 3/4 班级->学生
	 */
	public Map<String, Object> NoticeGetAllowSub(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Server-backed branches fill list directly and leave it null on failure; local branches
		// set a cursor instead. ArrayIndex 1 needs IsParent present, because it is unboxed. Any
		// index other than 0, 1 and 2 is read as a class code and loads its students. When list is
		// still null, the cursor is read, even if it is null after a failed fetch, so every
		// failure ends as an empty list with Result 5.
		result.put("Result", 5);
		String arrayIndex = "" + param.get("ArrayIndex");
		String queryCode = "" + param.get("QueryCode");
		List<ItemInfo> list = null;
		Cursor cr = null;
		if (arrayIndex.equals("0")) {
			JSONArray rows = queryRows(MyInformationTypes.GetGrade, null, null);
			list = rows == null ? null : itemList(rows, "GradeCode", "GradeName", null);
		} else if (arrayIndex.equals("1") && (Integer) param.get("IsParent") == 1) {
			JSONArray rows = queryRows(MyInformationTypes.GetClass, "GradeCode", queryCode);
			list = rows == null ? null : itemList(rows, "ClassCode", "ClassName", null);
		} else if (arrayIndex.equals("1")) {
			cr = queryArgs("SELECT * FROM ContactTable WHERE GradeCode=? ORDER BY SortLetter,UserName", queryCode);
		} else if (arrayIndex.equals("2")) {
			GroupInfo group = getGroupInfo(queryCode);
			cr = queryArgs("SELECT * FROM ContactTable WHERE ','||?||',' LIKE '%,'||UserCode||',%' ORDER BY SortLetter,UserName", group == null ? "" : group.getGroupMembers());
		} else {
			cr = studentCursor(queryCode);
		}
		if (list == null) {
			list = new ArrayList<ItemInfo>();
			while (cr != null && cr.moveToNext()) {
				ItemInfo item = new ItemInfo();
				item.setID(cr.getString(0));
				item.setName(cr.getString(1));
				item.setCheck(true);
				list.add(item);
			}
			close(cr);
		}
		if (list.size() > 0) {
			result.put("Result", 0);
			result.put("List", list);
		}
		return result;
	}

	private List<ItemInfo> getNoticeTypes(String reqTarget) {
		// Fetches one notice type list from the web API. Null marks a failed request, while an
		// empty list means the server returned no types.
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("reqTarget", reqTarget);
		request.put("schoolCode", curUser("SchoolCode"));
		JSONArray rows = getWebRows("Notice?", request);
		return rows == null ? null : itemList(rows, "NoticeTypeId", "NoticeTypeName", null);
	}

	public Map<String, Object> NoticeGetAllowType() {
		// Succeeds only when both the teacher and the parent types load; otherwise neither list is
		// returned.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", failCode());
		List<ItemInfo> teacherType = getNoticeTypes("GetNoticeType");
		List<ItemInfo> parentType = getNoticeTypes("GetNoticeTypeParent");
		if (teacherType != null && parentType != null) {
			result.put("Result", 0);
			result.put("TeacherNoticeType", teacherType);
			result.put("ParentNoticeType", parentType);
		}
		return result;
	}

	/**
	 * 先存入发送记录(发送中), 再由81号任务后台上传图片并发送
	 */
	public Map<String, Object> NoticeSend(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// The image list is copied into a fresh list stored back in param, so the queued task
		// keeps its own list even if the caller clears the original. The row is written before
		// queueing, with Flag 0, NoticeType 1, the content in the description column and "[]" as
		// content. Its NoticeTime is the key NoticeSending later uses to record the outcome.
		// Result 0 only means the send was queued.
		result.put("Result", 6);
		try {
			List<PictureInfo> imageList = new ArrayList<PictureInfo>();
			if (param.get("ImageList") != null) {
				imageList.addAll((List<PictureInfo>) param.get("ImageList"));
			}
			param.put("ImageList", imageList);
			String noticeTime = MyTimeHelper.getCurTime();
			param.put("NoticeTime", noticeTime);

			JSONObject noticeStatus = parseNoticeStatus("");
			noticeStatus.put("HasReply", 0);
			JSONObject sendStatus = new JSONObject();
			sendStatus.put("ItemCount", 0);
			sendStatus.put("ViewCount", 0);
			sendStatus.put("ReplyCount", 0);
			SharedPreferences preference = MyUtils.getSharedPreference(service);
			execArgs("INSERT OR REPLACE INTO NoticeSendTable VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", "L:" + noticeTime, "", param.get("IsParentNotice"),
					preference.getString("UserCode", ""), preference.getString("UserName", ""), 1, "" + param.get("NoticeTitle"), "" + param.get("NoticeContent"), "[]", "",
					noticeTime, noticeStatus.toString(), sendStatus.toString(), 0, "");

			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			taskList.add(new ServiceTask(81, param));
			TaskService.AddToTaskQuene(false, taskList);

			result.put("Result", 0);
			result.put("ErrMsg", "请求已提交,后台发送中...");
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	public Map<String, Object> NoticeSending(Map<String, Object> param) {
		// Shows a progress notification, uploads the pictures, then posts the notice form. A
		// non-blank picUrl that does not start with "http:" counts as an upload error, and the
		// post is skipped. Flag starts at -1 and becomes 1 only when the post returns 0. It is
		// written only to the pending row with this NoticeTime, so a row that already finished
		// keeps its flag. In every case the notification is hidden and the newest page of sent
		// notices is returned as NewList.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		int isParentNotice = Integer.parseInt("" + param.get("IsParentNotice"));
		result.put("IsParentNotice", isParentNotice);
		String noticeTitle = "" + param.get("NoticeTitle");
		String noticeTime = "" + param.get("NoticeTime");
		int flag = -1;
		try {
			showActionNotification(R.drawable.ic_launcher, "发送通知:" + noticeTitle, service.getString(R.string.app_name), 0 + "%", null, 0);
			String picUrl = uploadNoticePicture(noticeTitle, (List<PictureInfo>) param.get("ImageList"));
			if (!MyUtils.isBlank(picUrl) && !picUrl.startsWith("http:")) {
				result.put("ErrMsg", "上传图片出错");
			} else {
				updateActionPercent(R.drawable.ic_launcher, "发送通知:" + noticeTitle, 90, "正在发送...", null, 0);
				List<BasicNameValuePair> postParam = new ArrayList<BasicNameValuePair>();
				postParam.add(new BasicNameValuePair("reqTarget", "SendNotice"));
				postParam.add(new BasicNameValuePair("schoolcode", curUser("SchoolCode")));
				postParam.add(new BasicNameValuePair("sendcode", MyUtils.getSharedPreference(service).getString("UserCode", "")));
				postParam.add(new BasicNameValuePair("isparent", "" + isParentNotice));
				postParam.add(new BasicNameValuePair("recvtype", "" + param.get("RecvType")));
				postParam.add(new BasicNameValuePair("recvcode", "" + param.get("RecvCode")));
				postParam.add(new BasicNameValuePair("title", noticeTitle));
				postParam.add(new BasicNameValuePair("noticetype", "" + param.get("NoticeType")));
				postParam.add(new BasicNameValuePair("content", "" + param.get("NoticeContent")));
				postParam.add(new BasicNameValuePair("picurl", picUrl));
				result.putAll(postWebForm("Notice", postParam, noticeTitle + " 发送成功"));
				flag = (Integer) result.get("Result") == 0 ? 1 : -1;
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		execArgs("UPDATE NoticeSendTable SET Flag=? WHERE NoticeTime=? AND Flag=0", flag, noticeTime);
		hideActionNotification();
		result.put("NewList", readSendList(isParentNotice, null));
		return result;
	}

	public Map<String, Object> NoticeSend_LED(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		return result;
	}

	private List<NoticeInfo> readSendList(int isParent, String beforeTime) {
		// Pages by time, ten rows at a time, newest first. A null beforeTime gives the newest
		// page; otherwise only rows strictly older than it are read. Local pending and failed rows
		// are ordered among server rows by NoticeTime. Columns 1, 2 and 14 are not read.
		List<NoticeInfo> list = new ArrayList<NoticeInfo>();
		Cursor cr = beforeTime == null ? queryArgs("SELECT * FROM NoticeSendTable WHERE IsParentNotice=? ORDER BY NoticeTime DESC LIMIT 10", isParent)
				: queryArgs("SELECT * FROM NoticeSendTable WHERE IsParentNotice=? AND NoticeTime<? ORDER BY NoticeTime DESC LIMIT 10", isParent, beforeTime);
		while (cr != null && cr.moveToNext()) {
			NoticeInfo item = new NoticeInfo();
			item.setID(cr.getString(0));
			item.setSendUserCode(cr.getString(3));
			item.setSendUserName(cr.getString(4));
			item.setType(cr.getInt(5));
			item.setTitle(cr.getString(6));
			item.setDescription(cr.getString(7));
			item.setContent(cr.getString(8));
			item.setCoverImgUrl(cr.getString(9));
			item.setTime(cr.getString(10));
			item.setNoticeStatus(cr.getString(11));
			item.setNoticeSendStatus(cr.getString(12));
			item.setFlag(cr.getInt(13));
			list.add(item);
		}
		close(cr);
		return list;
	}

	// 从服务器获取已发送的通知, 存入NoticeSendTable
	private boolean getSendNotice(int isParent, int startIndex) {
		// Asks the server for ten rows starting at startIndex, for example 10 to 19 for startIndex
		// 10. On the first page only rows with Flag 1 are deleted beforehand, so pending (0) and
		// failed (-1) local sends survive a refresh. Rows are keyed isParent+":"+NoticeId. The
		// notice type is read from the content, a reply is needed unless RecvType is 0, the three
		// counts go into the send status, and the type name goes into Remark.
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("reqTarget", "GetSendNoticeList");
		request.put("SendTeachCode", MyUtils.getSharedPreference(service).getString("UserCode", ""));
		request.put("schoolcode", curUser("SchoolCode"));
		request.put("isParent", isParent);
		request.put("startIndex", startIndex);
		request.put("endIndex", startIndex + 10 - 1);
		JSONArray rows = getWebRows("Notice?", request);
		if (rows == null) {
			return false;
		}
		if (startIndex == 0) {
			execArgs("DELETE FROM NoticeSendTable WHERE IsParentNotice=? AND Flag=1", isParent);
		}
		SharedPreferences preference = MyUtils.getSharedPreference(service);
		for (int i = 0; i < rows.length(); i++) {
			try {
				JSONObject o = rows.getJSONObject(i);
				String noticeContent = o.optString("JsonPushMsgCenterDetailUrl");
				JSONObject noticeStatus = parseNoticeStatus("");
				noticeStatus.put("NeedReply", o.optInt("RecvType") == 0 ? 0 : 1);
				noticeStatus.put("HasReply", 0);
				JSONObject sendStatus = new JSONObject();
				sendStatus.put("ItemCount", o.optInt("ItemCount"));
				sendStatus.put("ViewCount", o.optInt("ViewCount"));
				sendStatus.put("ReplyCount", o.optInt("ReplyCount"));
				execArgs("INSERT OR REPLACE INTO NoticeSendTable VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", isParent + ":" + o.get("NoticeId"), "" + o.get("NoticeId"), isParent,
						preference.getString("UserCode", ""), preference.getString("UserName", ""), parseNoticeFormat(noticeContent), o.optString("Title"),
						o.optString("Description"), noticeContent, "", MyTimeHelper.formatTimeStr(o.optString("AddTime")), noticeStatus.toString(), sendStatus.toString(), 1,
						o.optString("NoticeTypeName"));
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
		return true;
	}

	/**
	 * StartIndex: 0 刷新, 1 第一页, n 加载更多(LastNotice之前)
	 */
	public Map<String, Object> NoticeGetSendList(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// StartIndex 0 and 1 both reload the first server page and read the newest ten rows.
		// Larger values read the ten rows older than LastNotice from the table and ask the server
		// only when none are stored, starting at StartIndex-1; StartIndex 11 asks for rows 10 to
		// 19. A failed fetch sets failCode, but stored rows are still returned, and finding any
		// rows turns Result into 0.
		int startIndex = (Integer) param.get("StartIndex");
		int isParent = Integer.parseInt("" + param.get("IsParent"));
		result.put("StartIndex", startIndex);
		result.put("IsParentNotice", isParent);
		result.put("Result", 5);
		List<NoticeInfo> list;
		if (startIndex <= 1) {
			if (!getSendNotice(isParent, 0)) {
				result.put("Result", failCode());
			}
			list = readSendList(isParent, null);
		} else {
			String lastTime = ((NoticeInfo) param.get("LastNotice")).getTime();
			list = readSendList(isParent, lastTime);
			if (list.size() == 0) {
				if (!getSendNotice(isParent, startIndex - 1)) {
					result.put("Result", failCode());
				}
				list = readSendList(isParent, lastTime);
			}
		}
		if (list.size() > 0) {
			result.put("Result", 0);
			result.put("List", list);
		}
		return result;
	}

	/**************************************************************************
	 * 请假、报修、考勤
	 *************************************************************************/

	private Map<String, Object> getWebList(String reqTarget, String[] keys, String[] resKeys) {
		// Calls a TeacherApi list target and copies fields through two parallel arrays: keys[k] in
		// the server row becomes resKeys[k] in the item. A result key "Flag" is read as an int
		// from the server's Flag, defaulting to 0. Result keys ending in "Time" go through
		// addTimeValue, and all others through addItemValue. A row that is not an object still
		// adds an empty map. A failed request returns failCode and no List.
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("reqTarget", reqTarget);
		request.put("teacherCode", MyUtils.getSharedPreference(service).getString("UserCode", ""));
		request.put("schoolCode", curUser("SchoolCode"));
		request.put("flag", "");
		JSONArray rows = getWebRows("TeacherApi?", request);
		if (rows == null) {
			result.put("Result", failCode());
			return result;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject o = rows.optJSONObject(i);
			Map<String, Object> item = new HashMap<String, Object>();
			for (int k = 0; o != null && k < keys.length; k++) {
				if (resKeys[k].equals("Flag")) {
					addIntValue(item, "Flag", o, "Flag", 0);
				} else if (resKeys[k].endsWith("Time")) {
					addTimeValue(item, resKeys[k], o, keys[k]);
				} else {
					addItemValue(item, resKeys[k], o, keys[k]);
				}
			}
			list.add(item);
		}
		result.put("Result", list.size() > 0 ? 0 : 5);
		result.put("List", list);
		return result;
	}

	public Map<String, Object> QingJiaGetList(Map<String, Object> param) {
		// StudentName is renamed to Name; the other leave fields keep their server names.
		return getWebList("getAskLeaveList", new String[] { "StudentName", "ClassName", "Content", "AskTime", "AskLen", "Flag" },
				new String[] { "Name", "ClassName", "Content", "AskTime", "AskLen", "Flag" });
	}

	public Map<String, Object> QingJiaSendRequest(Map<String, Object> param) {
		// Posts a leave request for one student. On success, postWebForm returns the server's
		// positive Result as ID.
		List<BasicNameValuePair> postParam = new ArrayList<BasicNameValuePair>();
		postParam.add(new BasicNameValuePair("reqTarget", "askLeave"));
		postParam.add(new BasicNameValuePair("teachercode", MyUtils.getSharedPreference(service).getString("UserCode", "")));
		postParam.add(new BasicNameValuePair("schoolcode", curUser("SchoolCode")));
		postParam.add(new BasicNameValuePair("classcode", "" + param.get("ClassCode")));
		postParam.add(new BasicNameValuePair("classname", "" + param.get("ClassName")));
		postParam.add(new BasicNameValuePair("studentcode", "" + param.get("StudentCode")));
		postParam.add(new BasicNameValuePair("studentname", "" + param.get("StudentName")));
		postParam.add(new BasicNameValuePair("content", "" + param.get("MsgContent")));
		postParam.add(new BasicNameValuePair("asklen", "" + param.get("AskLen")));
		postParam.add(new BasicNameValuePair("starttime", "" + param.get("StartTime")));
		return postWebForm("TeacherApi", postParam, "请假申请已提交");
	}

	public Map<String, Object> BaoXiuGetList(Map<String, Object> param) {
		// AddTime is renamed Time, and that result name is what sends it through addTimeValue.
		return getWebList("getRepairList", new String[] { "Content", "AddTime", "Flag" }, new String[] { "Content", "Time", "Flag" });
	}

	public Map<String, Object> BaoXiuSendRequest(Map<String, Object> param) {
		List<BasicNameValuePair> postParam = new ArrayList<BasicNameValuePair>();
		postParam.add(new BasicNameValuePair("reqTarget", "repair"));
		postParam.add(new BasicNameValuePair("teachercode", MyUtils.getSharedPreference(service).getString("UserCode", "")));
		postParam.add(new BasicNameValuePair("schoolcode", curUser("SchoolCode")));
		postParam.add(new BasicNameValuePair("content", "" + param.get("MsgContent")));
		return postWebForm("TeacherApi", postParam, "报修已提交");
	}

	// 考勤: 没有界面调用, 服务端也未提供
	private Map<String, Object> kaoQinUnsupported() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		return result;
	}

	public Map<String, Object> KaoQinGetList_Day(Map<String, Object> param) {
		return kaoQinUnsupported();
	}

	public Map<String, Object> KaoQinGetList_Month(Map<String, Object> param) {
		return kaoQinUnsupported();
	}

	public Map<String, Object> KaoQinCheckFlag(Map<String, Object> param) {
		return kaoQinUnsupported();
	}

	public Map<String, Object> KaoQinCancelFlag(Map<String, Object> param) {
		return kaoQinUnsupported();
	}

	public Map<String, Object> KaoQinSendTiXing(Map<String, Object> param) {
		return kaoQinUnsupported();
	}

	/**************************************************************************
	 * 光荣榜
	 *************************************************************************/

	public Map<String, Object> HonorGetClassList() {
		// Lists managed and taught classes with no grade filter and turns each row into a
		// ClassInfo, keeping Flag 0 for managed classes and 1 for taught-only ones. A failed class
		// query returns failCode without a List.
		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (!addClassRows(rows, null, true, true)) {
			result.put("Result", failCode());
			return result;
		}
		List<ClassInfo> list = new ArrayList<ClassInfo>();
		for (Map<String, Object> row : rows) {
			ClassInfo info = new ClassInfo();
			info.setID("" + row.get("ID"));
			info.setName("" + row.get("Name"));
			info.setFlag((Integer) row.get("Flag"));
			list.add(info);
		}
		result.put("Result", list.size() > 0 ? 0 : 5);
		result.put("List", list);
		return result;
	}

	/**
	 * 光荣榜栏目: 排名、发送记录、发送、班级榜、个人榜、兑换记录
	 */
	public Map<String, Object> HonorGetModelList() {
		// The reply here is a bare JSON array, not the Result/Rows wrapper getWebRows expects, so
		// it is parsed directly. Each icon is downloaded synchronously before its item is built.
		// TargetUrl takes the form "Local:"+id+":Honor:"+Target, for example "Local:3:Honor:X".
		// ExChangeList items carry the raw Url as ModelParams; every other target carries JSON
		// holding the school, the group (default 1), url, title, student and class fields, and
		// zero flower and star counts. A blank reply keeps failCode.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", failCode());
		try {
			JSONObject curUserInfo = curUserInfo();
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("reqTarget", "getModelList");
			request.put("schoolcode", curUserInfo.getString("SchoolCode"));
			request.put("usercode", curUserInfo.getString("UserCode"));
			String response = MyJSONHelper.getResponse(makeWebCommand("RY?", request, ""));
			if (!MyUtils.isBlank(response)) {
				JSONArray rows = new JSONArray(response);
				List<FaXianInfo> list = new ArrayList<FaXianInfo>();
				for (int i = 0; i < rows.length(); i++) {
					JSONObject o = rows.getJSONObject(i);
					String iconUrl = o.optString("Icon");
					if (!MyUtils.isBlank(iconUrl)) {
						// Saved in the icon folder under the last path part of the URL, the same
						// naming headImage uses for avatars.
						downloadFile(iconUrl, APP_DATA.USER_DATA_ICON + iconUrl.substring(iconUrl.lastIndexOf("/")));
					}
					String target = o.getString("Target");
					JSONObject modelParams = new JSONObject();
					modelParams.put("SchoolCode", curUserInfo.getString("SchoolCode"));
					modelParams.put("SchoolName", curUserInfo.optString("SchoolName"));
					modelParams.put("HonorGroupID", o.optInt("Group_ID", 1));
					modelParams.put("TargetUrl", o.optString("Url"));
					modelParams.put("DisplayTitle", o.optString("Name"));
					// 个人荣誉墙等模块: 服务器给出的学生/班级, 没有时为空
					for (String key : new String[] { "ClassCode", "StudentCode", "StudentName", "ClassName", "HeadImageUrl" }) {
						modelParams.put(key, o.optString(key));
					}
					modelParams.put("FlowerCount", 0);
					modelParams.put("StarCount", 0);

					FaXianInfo info = new FaXianInfo();
					info.setID("" + o.get("id"));
					info.setName(o.optString("Name"));
					info.setIconUrl(iconUrl);
					info.setDisplayMode(1);
					info.setTargetUrl("Local:" + o.get("id") + ":Honor:" + target);
					info.setModelParams(target.equals("ExChangeList") ? o.optString("Url") : modelParams.toString());
					info.setIsDisplay(1);
					list.add(info);
				}
				result.put("Result", list.size() > 0 ? 0 : 5);
				result.put("List", list);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	public Map<String, Object> HonorGetStudentList(Map<String, Object> param) {
		// Returns full StudentInfo rows for one class, fetching the class first if none of its
		// students are stored.
		Map<String, Object> result = new HashMap<String, Object>();
		List<StudentInfo> list = new ArrayList<StudentInfo>();
		Cursor cr = studentCursor("" + param.get("ClassCode"));
		while (cr != null && cr.moveToNext()) {
			list.add(parseStudentInfo(cr));
		}
		close(cr);
		result.put("Result", list.size() > 0 ? 0 : 5);
		result.put("List", list);
		return result;
	}

	// 按卡号找学生
	public Map<String, Object> HonorGetStudent(Map<String, Object> param) {
		// Returns the first stored student whose CardID matches. Cards of students in classes that
		// were never loaded are not found.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);
		Cursor cr = queryArgs("SELECT UserCode,UserName FROM StudentTable WHERE CardID=?", "" + param.get("CardID"));
		if (cr != null && cr.moveToNext()) {
			result.put("Result", 0);
			result.put("StudentCode", cr.getString(0));
			result.put("StudentName", cr.getString(1));
		}
		close(cr);
		return result;
	}

	public Map<String, Object> HonorGetStudentInfo(Map<String, Object> param) {
		return getHonorStudentInfo("" + param.get("StudentCode"));
	}

	/**
	 * 我发出的荣誉 (WebService); 每次返回从头到 StartIndex 之后一页
	 */
	public Map<String, Object> HonorGetSendList(Map<String, Object> param) {
		// Always requests from index 0 up to StartIndex+8, so StartIndex 1 asks for 0 to 9 and
		// StartIndex 11 for 0 to 19, and the whole list so far comes back each time. Null entries
		// are removed in a loop until none remain. An empty list gives 5 while the network is up;
		// otherwise the failCode set at the start stays.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", failCode());
		int startIndex = (Integer) param.get("StartIndex");
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("userCode", MyUtils.getSharedPreference(service).getString("UserCode", ""));
		request.put("schoolCode", curUser("SchoolCode"));
		request.put("startIndex", 0);
		request.put("endIndex", startIndex + 10 - 2);
		List<RecordTeacher> list = new MyWebServerMgr<RecordTeacher>().getObjectList(Configs.WEBSERVICE_NAMESPACE, Configs.WEBSERVICE_URL, "getTeacherRecordList",
				request, RecordTeacher.class);
		while (list.remove(null)) {
		}
		if (list.size() > 0) {
			result.put("Result", 0);
			result.put("List", list);
		} else if (MyNetHelper.isNetworkAvailable(service)) {
			result.put("Result", 5);
		}
		return result;
	}
}
