/*
 * Exercises DataMgr's server calls against a SchoolServer started on loopback for each test. setUp
 * points every app-wide URL at that server and keeps app files in the Robolectric files directory.
 * It also clears the DataMgr singleton by reflection and rebuilds it around a TaskService, so no
 * state carries over from one test to the next. tearDown logs out and stops the server. Each test
 * logs in first, then checks the Result codes and the parsed data that the calls return.
 */
package com.zensaro.teachers.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.app.APP_DEFINE;
import com.zalmerio.chat.MyChatMgr;
import com.zalmerio.utils.Configs;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.DataMgr;
import com.zensaro.common.models.NoticeInfo;
import com.zensaro.common.models.ParentInfo;
import com.zensaro.contacts.ContactsSortModel;
import com.zensaro.teachers.RecordTeacher;
import com.zensaro.teachers.models.StudentInfo;
import com.zensaro.teachers.service.TaskService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import schoolserver.SchoolServer;

/** TeacherDataMgr through DataMgr against the stand-in school server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class TeacherDataMgrTest {
	private SchoolServer server;
	private DataMgr dataMgr;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = new SchoolServer();
		// Actual addresses are read back through baseUrl() and chatPort, so no test hard-codes a
		// port.
		server.start(0, 0);
		String base = server.baseUrl();
		// These static fields are shared by the whole app; they are set before DataMgr is used, so
		// every request it makes reaches this server.
		APP_DEFINE.SERVICE_PATH = base;
		APP_DEFINE.SERVICE_API_PATH = base + "api/";
		APP_DEFINE.CHAT_UPLOAD_PATH = base + "api/UploadCommunicateRes";
		APP_DEFINE.CHAT_TOKEN_URL = base + "api/ServerToken?reqTarget=GetTokenIp";
		Configs.WEBSERVICE_URL = base + "ws";
		APP_DATA.EMULATER = true;
		context = RuntimeEnvironment.getApplication();
		// Both the normal and the SD path go to the app's files directory, so any files the code
		// writes stay inside the test sandbox.
		APP_DATA.APP_PATH = context.getFilesDir().getPath();
		APP_DATA.APP_PATH_SD = APP_DATA.APP_PATH;
		// DataMgr holds its instance in the static field dataMgr; nulling it makes getInstance
		// build a new one around this test's TaskService instead of returning the previous test's
		// instance.
		Field field = DataMgr.class.getDeclaredField("dataMgr");
		field.setAccessible(true);
		field.set(null, null);
		dataMgr = DataMgr.getInstance(Robolectric.setupService(TaskService.class));
		// The chat server's address is stored under the preference keys the app reads, which lets
		// login's chat connection reach this server's chat port.
		MyUtils.getSharedPreference(context).edit().putString("ChatSeverIp", "127.0.0.1").putInt("ChatSeverPort", server.chatPort).commit();
	}

	@After
	public void tearDown() {
		// Logs out before stopping the server, so the next test does not start with a logged-in
		// user.
		dataMgr.QuitLogin(1);
		server.stop();
	}

	/**
	 * Always logs in with the same LoginID; only the password varies between tests.
	 */
	private Map<String, Object> login(String password) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("LoginID", "13800000001");
		param.put("Password", password);
		return dataMgr.login(param, true);
	}

	@Test
	public void loginStoresUserOpensDatabaseAndChat() throws Exception {
		// A single successful login (Result 0) stores CurUserInfo, creates the per-user database
		// and records its path, and connects the chat engine.
		assertEquals(0, login("123456").get("Result"));
		JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(context).getString("CurUserInfo", ""));
		assertEquals("1001", curUserInfo.getString("UserCode"));
		assertTrue(new File(APP_DATA.USER_DATA_PATH + "/Database.db").exists());
		assertEquals(APP_DATA.USER_DATA_PATH + "/Database.db", MyUtils.getSharedPreference(context).getString("Database", ""));
		assertTrue(MyChatMgr.getInstance().isEngineConnected());
	}

	@Test
	public void wrongPasswordGivesServerMessage() {
		Map<String, Object> result = login("bad");
		// A wrong password gives Result 6 with the server's own message rather than the generic
		// failure text, and no current user is stored.
		assertEquals(6, result.get("Result"));
		assertNotEquals("登录失败", result.get("ErrMsg"));
		assertEquals("", MyUtils.getSharedPreference(context).getString("CurUserInfo", ""));
	}

	@Test
	public void dataInitFillsContacts() {
		login("123456");
		// DataInit must succeed here, because the contact calls that follow read what it loaded.
		assertEquals(0, dataMgr.DataInit().get("Result"));

		List<ContactsSortModel> teachers = new ArrayList<ContactsSortModel>();
		Map<String, Object> param = new HashMap<String, Object>();
		// The caller's list is passed in and filled in place rather than returned.
		param.put("SortList", teachers);
		param.put("UserType", 1);
		assertEquals(0, dataMgr.ContactsGetSortList(param).get("Result"));
		// The list is filled by work posted to the main looper, so the looper is idled before
		// counting; 4 is the number of teachers in the server's data.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, teachers.size());

		param = new HashMap<String, Object>();
		param.put("UserCode", "S70101");
		Map<String, Object> result = dataMgr.StudentGetInfo(param);
		assertEquals("刘洋", ((StudentInfo) result.get("Data")).getName());
		// The parent list comes back beside Data in the same result map.
		ParentInfo parent = ((List<ParentInfo>) result.get("ParentList")).get(0);
		assertEquals("13900070101", parent.getUserMobile());
		assertEquals("爸爸", parent.getRelative());
	}

	@Test
	public void sentNoticeIsListed() throws Exception {
		login("123456");
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("IsParentNotice", 0);
		param.put("RecvType", 10);
		param.put("RecvCode", "1002");
		param.put("NoticeTitle", "测试通知");
		param.put("NoticeType", "2");
		param.put("NoticeTypeName", "教务通知");
		param.put("NoticeContent", "内容");
		assertEquals(0, dataMgr.NoticeSend(param).get("Result"));

		// NoticeSend queues task 81, which sends in the background
		boolean listed = false;
		// Polls up to 100 times at 100 ms, roughly ten seconds. A notice counts as listed only
		// once it heads the sent list with flag 1; a nonzero Result just means the poll tries
		// again.
		for (int i = 0; i < 100 && !listed; i++) {
			Thread.sleep(100);
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("IsParent", 0);
			request.put("StartIndex", 0);
			Map<String, Object> result = dataMgr.NoticeGetSendList(request);
			if ((Integer) result.get("Result") == 0) {
				NoticeInfo first = ((List<NoticeInfo>) result.get("List")).get(0);
				listed = first.getTitle().equals("测试通知") && first.getFlag() == 1;
			}
		}
		assertTrue(listed);
	}

	@Test
	public void honorSendListParsesSoapRows() {
		login("123456");
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("StartIndex", 1);
		Map<String, Object> result = dataMgr.HonorGetSendList(param);
		assertEquals(0, result.get("Result"));
		// Each row from the server's SOAP answer is parsed into a RecordTeacher.
		RecordTeacher record = ((List<RecordTeacher>) result.get("List")).get(0);
		assertEquals("刘洋", record.getStudentName());
		assertEquals(3, record.getResultNumber());
		assertEquals("进步之星", record.getTypeName());
	}

	@Test
	public void failingServerGives6AndNoNetwork9() {
		login("123456");
		// With the server stopped, a request fails with Result 6 and a non-blank ErrMsg.
		server.stop();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("MsgContent", "门坏了");
		Map<String, Object> result = dataMgr.BaoXiuSendRequest(param);
		assertEquals(6, result.get("Result"));
		assertFalse(MyUtils.isBlank("" + result.get("ErrMsg")));

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the call yields 9, not the 6 that a failed request gives.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(9, dataMgr.BaoXiuGetList(param).get("Result"));
	}
}
