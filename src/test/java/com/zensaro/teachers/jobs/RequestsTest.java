/*
 * Checks the leave and repair modules: a web leave module whose pages come from the test server, a
 * native leave form where a class and then a student are chosen, and a repair form, each followed
 * by its own list screen. Helpers open a home module and wait until its fragment is current and
 * resumed, read the WebView's last loaded URL, and post a form straight to a server page. Tests
 * drive the UI, then compare the store's leaves or repairs with what the screens show.
 */
package com.zensaro.teachers.jobs;

import static com.zensaro.teachers.jobs.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalmerio.app.APP_DEFINE;
import com.zensaro.contacts.ContactsSortModel;
import com.zensaro.teachers.AppTestBase;
import com.zensaro.teachers.BaoXiuFragment;
import com.zensaro.teachers.BaoXiuListFragment;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.QingJiaFragment;
import com.zensaro.teachers.QingJiaFragment_S2;
import com.zensaro.teachers.QingJiaListFragment;
import com.zensaro.teachers.R;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 13: leave requests (web and native) and repair requests, each with its list. */
public class RequestsTest extends AppTestBase {

	/** Taps the home module and waits for its screen. */
	private void openFromHome(MainActivity main, String module, Class<? extends Fragment> screen) {
		// Waiting for isResumed as well as the fragment type means the new screen's views are in
		// place before the test touches them.
		DiscoverTest.open((GridView) main.findViewById(R.id.gridView), module);
		idleUntil(screen.getSimpleName(), () -> screen.isInstance(currentFragment(main)) && currentFragment(main).isResumed());
	}

	private static String lastUrl(MainActivity main) {
		return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	static String post(String url, String form) throws Exception {
		// NO_PROXY connects directly to the URL the page gave, ignoring any proxy configured for
		// the JVM.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		// setDoOutput turns the request into a POST, and the form is sent as its UTF-8 body.
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		// Reads the whole response body as UTF-8; an HTTP error status makes getInputStream throw,
		// failing the test.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	@Config(shadows = HonorTest.TitledWebView.class)
	public void leaveModuleOpensTheSchoolsLeavePages() throws Exception {
		// Seeds one leave so the school's list page has a row to show.
		server.store.askLeave("1001", "C701", "S70102", "发烧就医", "1", "2026-12-15");
		MainActivity main = login();
		DiscoverTest.open((GridView) main.findViewById(R.id.gridView), "请假");
		idleUntil("leave pages", () -> currentFragment(main) instanceof QingJiaFragment_S2);
		// The list page URL carries the school code and the logged-in user's code.
		assertEquals(APP_DEFINE.LEAVE_PAGE_PATH + "askforleave_student?school_code=S001&user_code=1001", lastUrl(main));
		assertTrue(HonorTest.page(lastUrl(main)).contains("七年级(1)班 陈静 1 发烧就医"));
		main.findViewById(R.id.btnNew).performClick();
		assertEquals(APP_DEFINE.LEAVE_PAGE_PATH + "askforleave_student_add?school_code=S001&user_code=1001", lastUrl(main));
		// a form for her classes' students; the page it posts to answers the handler's message over the list
		String form = HonorTest.page(lastUrl(main));
		// The first action attribute on the form page is the URL the form submits to.
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(form);
		assertTrue(form, action.find() && form.contains("<option value=\"S70201\">赵磊</option>"));
		// content is left empty, so the first post gets the incomplete-data message. The second
		// adds URL-encoded text and must get the list page with both the new leave and the seeded
		// one.
		String request = "classCode=C702&studentCode=S70201&startTime=2026-12-16&askLen=2&content=";
		assertTrue(post(action.group(1), request).contains("<p>请假信息不完整</p>"));
		String answer = post(action.group(1), request + URLEncoder.encode("看牙", "UTF-8"));
		assertTrue(answer, answer.contains("<title>请假记录</title>") && answer.contains("<p>提交成功</p>")
				&& answer.contains("七年级(2)班 赵磊 2 看牙") && answer.contains("七年级(1)班 陈静 1 发烧就医"));
		// While the form page is showing, the new-leave button is hidden.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnNew).getVisibility());
		// leaving the form (titled 学生请假) for the list shows 新建 again
		WebView web = main.findViewById(R.id.webView);
		// The shadow WebView only knows the history it is given, so the list page and then the
		// current form are pushed, giving back one page to return to. The back tap must call
		// goBack exactly once.
		shadowOf(web).pushEntryToHistory(APP_DEFINE.LEAVE_PAGE_PATH + "askforleave_student?school_code=S001&user_code=1001");
		shadowOf(web).pushEntryToHistory(lastUrl(main));
		main.findViewById(R.id.btn_back).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnNew).getVisibility());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		main.findViewById(R.id.btn_close).performClick();
		idleUntil("home", () -> currentFragment(main) instanceof MainFragment_S2);
	}

	@Test
	public void nativeLeaveRequestForAStudentIsSentAndListed() throws Exception {
		MainActivity main = login();
		openFromHome(main, "请假登记", QingJiaFragment.class);
		main.findViewById(R.id.btn_send).performClick();
		// With no student picked, sending is refused before any request is made.
		assertEquals("请假人不能为空", ShadowToast.getTextOfLatestToast());

		// class, then student from the class's list
		ListView students = main.findViewById(R.id.sortlist);
		// The first class loads with two students.
		idleUntil("students of the first class", () -> students.getCount() == 2);
		((Spinner) main.findViewById(R.id.spinner_class)).setSelection(2);
		// Both classes have two students, so the count alone cannot show the reload. Checking the
		// name at position 1 proves the list now belongs to the class at spinner index 2.
		idleUntil("students of 八年级(1)班", () -> students.getCount() == 2
				&& ((ContactsSortModel) students.getItemAtPosition(1)).getName().equals("周杰"));
		long t = SystemClock.uptimeMillis();
		// The name field opens the student picker on a touch down, not a click, so a raw
		// ACTION_DOWN event is sent.
		main.findViewById(R.id.qingjia_name).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.field_select).getVisibility());
		// A null view is enough for performItemClick; position 0 fills the name field and hides
		// the picker.
		students.performItemClick(null, 0, 0);
		assertEquals("吴芳", text(main, R.id.qingjia_name));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.field_select).getVisibility());
		// start date
		main.findViewById(R.id.qingjia_starttime).performClick();
		((DatePicker) main.findViewById(R.id.datePicker1)).updateDate(2026, 11, 21);
		// DatePicker months are zero-based, so 11 is the twelfth month; btn_ok confirms the date
		// into the form.
		main.findViewById(R.id.btn_ok).performClick();
		((EditText) main.findViewById(R.id.content)).setText("生病");
		// the school refuses while the student is in another class
		JSONObject student = server.store.students.get(5);
		// Moving the student to another class in the store makes the server refuse the request,
		// and no leave is stored. The next step moves her back.
		student.put("ClassCode", "C701");
		main.findViewById(R.id.btn_send).performClick();
		idleUntil("refused", () -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, server.store.leaves.size());
		student.put("ClassCode", "C801");
		// another class chosen: her name is cleared and nothing is sent until a student is picked again
		((Spinner) main.findViewById(R.id.spinner_class)).setSelection(0);
		// Choosing another class must clear the picked name. The wait checks that position 0 no
		// longer holds the picked student, so the list has reloaded.
		idleUntil("students of the first class", () -> students.getCount() == 2
				&& !((ContactsSortModel) students.getItemAtPosition(0)).getName().equals("吴芳"));
		main.findViewById(R.id.btn_send).performClick();
		assertEquals("请假人不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(main, R.id.qingjia_name));
		((Spinner) main.findViewById(R.id.spinner_class)).setSelection(2);
		idleUntil("students of 八年级(1)班", () -> students.getCount() == 2
				&& ((ContactsSortModel) students.getItemAtPosition(1)).getName().equals("周杰"));
		students.performItemClick(null, 0, 0);
		assertEquals("吴芳", text(main, R.id.qingjia_name));
		main.findViewById(R.id.btn_send).performClick();
		// The class is chosen again and the student picked again, and only then is exactly one
		// leave stored.
		idleUntil("sent", () -> server.store.leaves.size() == 1);
		JSONObject leave = server.store.leaves.get(0);
		// The length is never entered here, so the value of 2 lessons comes from the form itself.
		assertEquals("吴芳 八年级(1)班 生病 2节课 2026-12-21", leave.get("StudentName") + " " + leave.get("ClassName") + " "
				+ leave.get("Content") + " " + leave.get("AskLen") + " " + leave.get("StartTime"));
		idleUntil("done", () -> "操作完成".equals(ShadowToast.getTextOfLatestToast()));

		// The right title button opens the list. One laid-out child means the single stored leave
		// is shown, still unhandled.
		main.findViewById(R.id.btn_titleRight).performClick();
		idleUntil("leave list", () -> currentFragment(main) instanceof QingJiaListFragment
				&& ((ListView) main.findViewById(R.id.list1)).getChildCount() == 1);
		assertEquals("吴芳", text(main, R.id.name));
		assertEquals("未处理", text(main, R.id.status));
		main.findViewById(R.id.btn_titleLeft).performClick();
		idleUntil("back to the form", () -> currentFragment(main) instanceof QingJiaFragment);
	}

	@Test
	public void repairRequestIsSentAndListed() {
		MainActivity main = login();
		openFromHome(main, "报修报损", BaoXiuFragment.class);
		main.findViewById(R.id.btn_send).performClick();
		// Empty content is refused with a toast before anything is sent.
		assertEquals("没有内容", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.content)).setText("灯损坏，地点：三楼办公室");
		main.findViewById(R.id.btn_send).performClick();
		idleUntil("done", () -> "操作完成".equals(ShadowToast.getTextOfLatestToast()));
		// The store keeps the text exactly as typed, punctuation included.
		assertEquals("灯损坏，地点：三楼办公室", server.store.repairs.get(0).optString("Content"));

		main.findViewById(R.id.btn_titleRight).performClick();
		// The list must show one row whose content and status match what was sent.
		idleUntil("repair list", () -> currentFragment(main) instanceof BaoXiuListFragment
				&& ((ListView) main.findViewById(R.id.list1)).getChildCount() == 1);
		assertEquals("灯损坏，地点：三楼办公室", text(main, R.id.content));
		assertEquals("未处理", text(main, R.id.status));
		main.findViewById(R.id.btn_titleLeft).performClick();
		idleUntil("back to the form", () -> currentFragment(main) instanceof BaoXiuFragment);
	}
}
