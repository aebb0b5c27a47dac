/*
 * Walks the settings screen and the password change against the test server: clearing the chat
 * cache, checking for an update with and without a newer release, opening about, logging out, and
 * changing the password. Both the logout and the password change end in relaunch. After that, the
 * test checks the saved session is gone, or logs in again with the new password.
 */
package com.zensaro.teachers.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.ui.AboutFragment;
import com.zensaro.common.ui.PasswordChangeFragment;
import com.zensaro.common.ui.SettingFragment;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolStore;

/** Job 18: settings (clear cache, update, about, log out) and changing the password. */
public class SettingsTest extends SessionTestBase {

	@Test
	public void clearCacheCheckUpdateAboutAndLogOut() throws Exception {
		MainActivity main = login();
		main.findViewById(R.id.btnSetting).performClick();
		idleUntil("settings", () -> currentFragment(main) instanceof SettingFragment);

		// A file placed in the chat cache gives clearing something to delete.
		File cached = new File(APP_DATA.USER_DATA_CACHE_CHAT, "voice.amr");
		assertTrue(cached.createNewFile());
		main.findViewById(R.id.btn_clear).performClick();
		// The toast is reset after the clear tap but before confirming, so only the toast that
		// follows the confirmation counts.
		ShadowToast.reset();
		confirm();
		idleUntil("cache cleared", () -> main.getString(R.string.msg_action_finish).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists());

		tapForToast(main, R.id.btn_upgrade, main.getString(R.string.errmsg_no_update));
		// Raising the release version makes the next check offer an update. before holds the last
		// dialog, so the wait ends only when a new one appears.
		server.store.release.put("version_code", "1.0.2");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.btn_upgrade).performClick();
		idleUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("版本1.0.2："));
		confirm();
		idleUntil("APK handed to the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
		// The installer is opened with the path where the APK was saved.
		assertEquals(APP_DATA.APK_SAVE, shadowOf(app).getNextStartedActivity().getData().getPath());
		server.store.release.put("version_code", "1.0.1"); // withdrawn, so the next start offers nothing

		main.findViewById(R.id.btn_about).performClick();
		idleUntil("about", () -> currentFragment(main) instanceof AboutFragment);
		main.findViewById(R.id.btn_titleLeft).performClick();
		idleUntil("back to settings", () -> currentFragment(main) instanceof SettingFragment);

		main.findViewById(R.id.btn_quit).performClick();
		confirm();
		MainActivity next = relaunch(main);
		SharedPreferences pref = MyUtils.getSharedPreference(app);
		// The "?" and true defaults make a missing key fail, so the logout must have written an
		// empty user and AutoLogin false. The login id stays filled in.
		assertEquals("", pref.getString("CurUserInfo", "?"));
		assertFalse(pref.getBoolean("AutoLogin", true));
		assertEquals(LOGIN_ID, ((android.widget.EditText) next.findViewById(R.id.entry_username)).getText().toString());
	}

	@Test
	public void changedPasswordIsTheOneTheServersAccept() throws Exception {
		MainActivity main = login();
		main.findViewById(R.id.btnChangePassword).performClick();
		idleUntil("password page", () -> currentFragment(main) instanceof PasswordChangeFragment);
		type(main, R.id.password_old, "111111");
		type(main, R.id.password_new, "abc123");
		type(main, R.id.password_new2, "abc123");
		// A wrong old password is refused, the progress view is gone, and the server still holds
		// the old password's hash.
		tapForToast(main, R.id.btn_ok, "原始密码错误");
		assertFalse(MyUIHelper.isProgressViewVisible(main));
		assertEquals(SchoolStore.md5(PASSWORD), server.store.passwordMd5("MCT1001"));

		type(main, R.id.password_old, PASSWORD);
		tapForToast(main, R.id.btn_ok, "修改成功,请重新登录");
		MainActivity next = relaunch(main);
		// After success the server holds the new password's hash, and logging in with it reaches
		// home.
		assertEquals(SchoolStore.md5("abc123"), server.store.passwordMd5("MCT1001"));
		type(next, R.id.entry_password, "abc123");
		next.findViewById(R.id.btn_login).performClick();
		idleUntil("home with the new password", () -> currentFragment(next) instanceof MainFragment_S2);
	}
}
