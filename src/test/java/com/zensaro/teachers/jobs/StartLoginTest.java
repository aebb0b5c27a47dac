/*
 * Covers the app's start and login against the test server. start() clears the process state,
 * launches WelcomeActivity, waits for the splash to finish and returns the MainActivity it opened.
 * The auto-login test changes the network, the saved preferences and the server's password between
 * starts, putting each back before the next stage. The update tests set server.store.release and
 * answer the update dialog. The last test drives the login and forgot-password panels with type
 * and tapForToast.
 */
package com.zensaro.teachers.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.EditText;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.chat.MyChatMgr;
import com.zalmerio.utils.MyUtils;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.R;
import com.zensaro.teachers.WelcomeActivity;
import com.zensaro.teachers.service.TaskService;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the start (update offer, forced update, auto-login online and offline), logging in with a wrong password, and the SMS password reset. */
public class StartLoginTest extends SessionTestBase {

	/** The launcher is opened again after the app's process ended (its chat engine and services went with it). */
	MainActivity start() throws Exception {
		endProcess(); // else the launcher finds TaskService running and a new one started as well: two auto-logins
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The splash finishes once it has handed over, so the MainActivity it started can be
		// collected next.
		idleUntil("splash", welcome::isFinishing);
		return nextActivity(welcome, MainActivity.class);
	}

	@Test
	public void nextStartLogsInAutomaticallyUntilThePasswordChanged() throws Exception {
		// A first run logs in and is destroyed, leaving the saved session that the later starts
		// restore.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		login(first.get());
		first.pause().stop().destroy();

		MainActivity main = start();
		idleUntil("home without the login panel", () -> currentFragment(main) instanceof MainFragment_S2);
		assertFalse(shown(main, R.id.panel_login));
		// An online start logs on again and connects the chat engine.
		assertTrue(MyChatMgr.getInstance().isEngineConnected());

		// with no network the start restores the saved session without logging on
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be put back before the password-change stage.
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		TaskService.removeActivityByName("MainActivity"); // as its onDestroy does
		MainActivity offline = start();
		idleUntil("home offline", () -> currentFragment(offline) instanceof MainFragment_S2);
		// Offline, the restored home comes up without the chat engine connected.
		assertFalse(MyChatMgr.getInstance().isEngineConnected());
		// offline with the saved user lost the session can't be restored: the start asks for a login
		SharedPreferences pref = MyUtils.getSharedPreference(app);
		// The saved user is kept for restoring, then blanked so the offline start has nothing to
		// restore.
		String user = pref.getString("CurUserInfo", "");
		pref.edit().putString("CurUserInfo", "").commit();
		TaskService.removeActivityByName("MainActivity");
		ShadowToast.reset();
		MainActivity lost = start();
		// ShadowToast.reset above makes sure this toast comes from this start, not an earlier one.
		assertEquals("自动登录失败,请重新登录", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(lost, R.id.panel_login));
		// Password, UserCode and the user are all written back, so the next stage starts from a
		// full saved login again.
		pref.edit().putString("Password", PASSWORD).putString("UserCode", "1001").putString("CurUserInfo", user).commit();
		shadowOf(cm).setActiveNetworkInfo(net);

		// the password was changed elsewhere: auto-login fails, forgets the password and shows the login panel
		server.store.teacher("1001").put("Password", "654321");
		TaskService.removeActivityByName("MainActivity");
		ShadowToast.reset();
		MainActivity again = start();
		assertEquals("自动登录失败,请重新登录", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(again, R.id.panel_login));
		// The "?" default is returned only when the key is absent, so "" proves the password was
		// overwritten with an empty value rather than removed.
		assertEquals("", MyUtils.getSharedPreference(app).getString("Password", "?"));
		// The login panel keeps the user name filled in.
		assertEquals(LOGIN_ID, ((EditText) again.findViewById(R.id.entry_username)).getText().toString());
	}

	@Test
	public void startOffersTheServersNewVersionAndDownloadsIt() throws Exception {
		// Content items are split on '|', so "修复已知问题|新增请假" shows as two lines after the "版本1.0.2："
		// header.
		server.store.release.put("version_code", "1.0.2").put("content", "修复已知问题|新增请假");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idleUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本1.0.2：\n修复已知问题\n新增请假", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// not forced: the start goes on to the login panel while the APK downloads and goes to the installer
		assertTrue(welcome.isFinishing());
		// Accepting an update that is not forced still opens MainActivity first.
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
		File apk = new File(APP_DATA.APK_SAVE);
		// peek waits without taking the intent off the queue; the next line then takes it.
		idleUntil("APK handed to the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		// The downloaded file must be the served archive, which contains release.json.
		try (ZipFile zip = new ZipFile(apk)) {
			assertNotNull(zip.getEntry("release.json"));
		}
		// The saved APK path is stored under "APKSave".
		assertEquals(APP_DATA.APK_SAVE, MyUtils.getSharedPreference(app).getString("APKSave", ""));
	}

	@Test
	public void aForcedUpdateOnlyLetsTheUserUpdateOrQuit() throws Exception {
		server.store.release.put("version_code", "1.0.2").put("is_forced_update", 1);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idleUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A forced update adds the label_update2 text to the end of the message.
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith(welcome.getString(R.string.label_update2)));
		Button quit = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(welcome.getString(R.string.btn_quit), quit.getText().toString());
		// The negative button reads btn_quit, and tapping it ends the app.
		quit.performClick();
		idle();
		assertTrue(welcome.isFinishing());
		// Quitting starts no further activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("com.zensaro.teachers.service.TaskService", shadowOf(app).getNextStoppedService().getAction());
		// TaskService is stopped first, then PushService.
		assertEquals("com.zensaro.teachers.service.PushService", shadowOf(app).getNextStoppedService().getAction());
	}

	@Test
	public void wrongPasswordThenResetBySmsCode() {
		// A fresh MainActivity without a saved session shows the login panel.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		type(main, R.id.entry_username, LOGIN_ID);
		type(main, R.id.entry_password, "111111");
		tapForToast(main, R.id.btn_login, "用户名或密码错误");
		// After the rejected password, the button and the password field stay enabled for another
		// try.
		assertTrue(main.findViewById(R.id.btn_login).isEnabled() && main.findViewById(R.id.entry_password).isEnabled());
		assertTrue(shown(main, R.id.panel_login));

		main.findViewById(R.id.btn_forget_password).performClick();
		assertTrue(shown(main, R.id.panel_forget_password) && !shown(main, R.id.panel_login));
		type(main, R.id.forget_telephone, LOGIN_ID);
		tapForToast(main, R.id.forget_btnGet, "验证码发送成功！");
		// The get-code button turns disabled while its countdown runs.
		idleUntil("60 s countdown", () -> !main.findViewById(R.id.forget_btnGet).isEnabled());
		List<org.json.JSONObject> sms = server.store.smsOutbox;
		assertEquals(LOGIN_ID, sms.get(sms.size() - 1).optString("Phone"));
		// The code is the first run of six digits in the newest text sent to the login phone.
		Matcher m = Pattern.compile("\\d{6}").matcher(sms.get(sms.size() - 1).optString("Content"));
		assertTrue(m.find());
		String code = m.group();

		// The wrong code is chosen to differ from the real one: 000001 if the real code is 000000,
		// else 000000.
		type(main, R.id.forget_validate_code, code.equals("000000") ? "000001" : "000000");
		type(main, R.id.forget_newPass1, "654321");
		type(main, R.id.forget_newPass2, "654320");
		// The passwords are compared before the code, so the mismatch toast appears even with the
		// wrong code.
		tapForToast(main, R.id.forget_btnOK, "两次密码不一致");
		type(main, R.id.forget_newPass2, "654321");
		// With matching passwords the wrong code is rejected and the reset panel stays open.
		tapForToast(main, R.id.forget_btnOK, "验证码错误");
		assertTrue(shown(main, R.id.panel_forget_password));
		type(main, R.id.forget_validate_code, code);
		tapForToast(main, R.id.forget_btnOK, "恭喜！修改密码成功！");
		assertTrue(shown(main, R.id.panel_login) && !shown(main, R.id.panel_forget_password));
		// A successful reset switches back to login and clears the code field.
		assertEquals("", ((EditText) main.findViewById(R.id.forget_validate_code)).getText().toString());

		type(main, R.id.entry_password, "654321");
		main.findViewById(R.id.btn_login).performClick();
		// The new password logs in and reaches home.
		idleUntil("home with the new password", () -> currentFragment(main) instanceof MainFragment_S2);
	}
}
