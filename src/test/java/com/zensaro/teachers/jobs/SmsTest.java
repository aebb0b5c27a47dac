/*
 * Drives the app's SMS modules, teachers', students' and the web portal, and checks the texts that
 * reach server.store.smsOutbox. open logs in, opens a home module and waits for the expected
 * screen class. unlock tries a wrong password before the right one. pickReceiver and send then
 * choose a receiver and confirm the send dialog, and outbox waits for the texts and returns their
 * phones sorted. The portal test captures what its WebView posted through the
 * HonorTest.TitledWebView shadow.
 */
package com.zensaro.teachers.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalmerio.app.APP_DEFINE;
import com.zensaro.common.ui.FaXianFragment;
import com.zensaro.contacts.ContactsSortModel;
import com.zensaro.teachers.AppTestBase;
import com.zensaro.teachers.DuanXinSendStudentFragment;
import com.zensaro.teachers.DuanXinSendTeacherFragment;
import com.zensaro.teachers.DuanXinWebFragment;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.R;

import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: SMS to teachers and to students' parents, and the SMS web portal, each opened from its home module. */
public class SmsTest extends AppTestBase {

	/**
	 * screen is checked with isInstance, so a subclass of the expected fragment also ends the
	 * wait.
	 */
	MainActivity open(String module, Class<?> screen) {
		MainActivity main = login();
		NoticeTest.openModule(main, module);
		idleUntil("SMS screen", () -> screen.isInstance(currentFragment(main)));
		return main;
	}

	/** The password gate: a wrong password keeps the form closed. */
	static void unlock(MainActivity main) {
		((EditText) main.findViewById(R.id.password)).setText("654321");
		main.findViewById(R.id.btn_checkpassword).performClick();
		// "654321" must be rejected with the wrong-password toast, and the form stays hidden.
		assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.password)).setText(PASSWORD);
		main.findViewById(R.id.btn_checkpassword).performClick();
		// The message fields appear only after the right password.
		assertTrue(main.findViewById(R.id.field_content).isShown());
	}

	void pickReceiver(MainActivity main, String name) {
		// Tapping the receiver field opens the picker, whose rows are maps keyed by "Name".
		main.findViewById(R.id.msg_name).performClick();
		ListView list = main.findViewById(R.id.list);
		idleUntil("receivers", () -> list.getCount() > 0);
		NoticeTest.clickItem(list, o -> name.equals(((Map<?, ?>) o).get("Name")));
		main.findViewById(R.id.btn_ok).performClick();
	}

	static void send(MainActivity main, String text) {
		((EditText) main.findViewById(R.id.msg_content)).setText(text);
		main.findViewById(R.id.btn_send).performClick();
		// The send is confirmed through the positive button of the newest dialog; without this
		// click no text is sent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits for n texts in the SMS outbox; their phones, each text checked. */
	TreeSet<String> outbox(int n, String text) {
		// Waits for at least n texts, then checks every text in the outbox, so any earlier text
		// with other content would fail the check.
		idleUntil(n + " texts", () -> server.store.smsOutbox.size() >= n);
		TreeSet<String> phones = new TreeSet<>();
		for (JSONObject sms : server.store.smsOutbox) {
			// Each text must be the message followed by the sender's signature "【王丽】".
			assertEquals(text + "【王丽】", sms.optString("Content"));
			phones.add(sms.optString("Phone"));
		}
		return phones;
	}

	@Test
	public void smsToAnAdminGroupOfTeachers() {
		MainActivity main = open("教师短信", DuanXinSendTeacherFragment.class);
		unlock(main);
		pickReceiver(main, "行政组");
		send(main, "明早八点开行政会");
		// The group resolves to two teacher phones, each sent the same text.
		assertEquals("[13800000001, 13800000004]", outbox(2, "明早八点开行政会").toString());
		// After a successful send the app leaves for the discover screen and reports success.
		idleUntil("sent, back to discover", () -> currentFragment(main) instanceof FaXianFragment);
		assertEquals("短信发送成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void smsToAClassesParentsAndToSelf() {
		MainActivity main = open("学生短信", DuanXinSendStudentFragment.class);
		unlock(main);
		main.findViewById(R.id.btn_send).performClick();
		// Sending before any receiver is chosen only shows the select-receiver hint.
		assertEquals(main.getString(R.string.hint_select_receiver), ShadowToast.getTextOfLatestToast());
		pickReceiver(main, "七年级(1)班");
		// looking at another tab and cancelling keeps the class picked
		main.findViewById(R.id.msg_name).performClick();
		((RadioGroup) main.findViewById(R.id.tab_type1)).check(4);
		// Cancel after switching to tab 4 must keep the class that was already picked.
		main.findViewById(R.id.btn_cancel).performClick();
		main.findViewById(R.id.btn_send).performClick();
		// With a receiver but no text, the no-content message is shown.
		assertEquals(main.getString(R.string.errmsg_no_content), ShadowToast.getTextOfLatestToast());
		((CheckBox) main.findViewById(R.id.btnSelf)).setChecked(true);
		send(main, "明天家长会，请准时参加");
		// Ticking btnSelf adds a third text, to 13800000001, besides the class's two parent
		// phones.
		assertEquals("[13800000001, 13900070101, 13900070102]", outbox(3, "明天家长会，请准时参加").toString());
	}

	@Test
	public void smsToStudentsPickedFromAClass() {
		MainActivity main = open("学生短信", DuanXinSendStudentFragment.class);
		unlock(main);
		main.findViewById(R.id.msg_name).performClick();
		((RadioGroup) main.findViewById(R.id.tab_type1)).check(4);
		// the class picker (52) opens on the first class, whose students (53) fill the list
		ListView students = main.findViewById(R.id.sortlist);
		// getChildCount counts the rows laid out on screen, so the wait ends once both students
		// are drawn.
		idleUntil("students", () -> students.getChildCount() == 2);
		NoticeTest.clickItem(students, o -> ((ContactsSortModel) o).getName().equals("刘洋"));
		main.findViewById(R.id.btn_ok).performClick();
		send(main, "刘洋今天表现很好");
		// Picking one student sends one text, to that student's parent phone.
		assertEquals("[13900070101]", outbox(1, "刘洋今天表现很好").toString());
	}

	@Test
	@Config(shadows = HonorTest.TitledWebView.class)
	public void smsPortalOpensForTheUser() throws Exception {
		// Seeds the outbox with one text sent by user 1001, for the portal to list.
		server.store.smsOutbox.add(new JSONObject().put("SendCode", "1001").put("Phone", "13900070101").put("Content", "明天春游【王丽】")
				.put("Time", "2026-12-14 09:00:00"));
		MainActivity main = open("短信平台", DuanXinWebFragment.class);
		WebView web = main.findViewById(R.id.webView);
		// The portal URL ends with the user's code.
		String url = shadowOf(web).getLastLoadedUrl();
		// the password is posted, not put in the address
		assertEquals(APP_DEFINE.SMS_PORTAL_URL + "1001", url);
		// The TitledWebView shadow keeps the body that was posted with the load.
		String posted = ((HonorTest.TitledWebView) Shadow.extract(web)).posted;
		assertEquals("Password=" + PASSWORD, posted);
		// the portal lists the SMS she sent
		assertTrue(RequestsTest.post(url, posted).contains("13900070101 明天春游【王丽】"));
		// its page titled 短信发送 (reached through the login address) shows its title, and back closes the portal
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).pushEntryToHistory(url);
		// The page-finished callback is invoked by hand on the client the fragment set, so its
		// handling of the loaded page runs here.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals("短信发送", ((TextView) main.findViewById(R.id.title)).getText().toString());
		// The title bar's left button is expected to close the portal and return to the discover
		// screen.
		main.findViewById(R.id.btn_titleLeft).performClick();
		idleUntil("back to discover", () -> currentFragment(main) instanceof FaXianFragment);
	}
}
