package com.zensaro.teachers.jobs;

import static com.zensaro.teachers.jobs.StartLoginTest.shown;
import static com.zensaro.teachers.jobs.StartLoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.ui.AboutFragment;
import com.zensaro.common.ui.PasswordChangeFragment;
import com.zensaro.common.ui.SettingFragment;
import com.zensaro.teachers.AppTestBase;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.R;
import com.zensaro.teachers.WelcomeActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolStore;

/** Job 18: settings (clear cache, update, about, log out) and changing the password. */
@Config(shadows = ShadowLegacyServiceIntents.class)
public class SettingsTest extends AppTestBase {

	void tapForToast(MainActivity main, int id, String toast) {
		ShadowToast.reset();
		main.findViewById(id).performClick();
		idleUntil(toast, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** After the app logged out: Android stops the services it named, and the launcher it restarted runs. */
	MainActivity relaunch(MainActivity main) {
		idleUntil("MainActivity closed", main::isFinishing);
		Intent stop;
		while ((stop = shadowOf(app).getNextStoppedService()) != null) {
			Service service = services.remove(stop.getAction());
			if (service != null)
				service.onDestroy();
		}
		WelcomeActivity welcome = nextActivity(main, WelcomeActivity.class);
		idleUntil("splash", welcome::isFinishing);
		MainActivity next = nextActivity(welcome, MainActivity.class);
		idle();
		assertTrue(shown(next, R.id.panel_login));
		return next;
	}

	@Test
	public void clearCacheCheckUpdateAboutAndLogOut() throws Exception {
		MainActivity main = login();
		main.findViewById(R.id.btnSetting).performClick();
		idleUntil("settings", () -> currentFragment(main) instanceof SettingFragment);

		File cached = new File(APP_DATA.USER_DATA_CACHE_CHAT, "voice.amr");
		assertTrue(cached.createNewFile());
		main.findViewById(R.id.btn_clear).performClick();
		ShadowToast.reset();
		confirm();
		idleUntil("cache cleared", () -> main.getString(R.string.msg_action_finish).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists());

		tapForToast(main, R.id.btn_upgrade, main.getString(R.string.errmsg_no_update));
		server.store.release.put("version_code", "1.0.2");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.btn_upgrade).performClick();
		idleUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("版本1.0.2："));
		confirm();
		idleUntil("APK downloaded", () -> APP_DATA.APK_SAVE.equals(MyUtils.getSharedPreference(app).getString("APKSave", "")));
		assertTrue(new File(APP_DATA.APK_SAVE).length() > 0);

		main.findViewById(R.id.btn_about).performClick();
		idleUntil("about", () -> currentFragment(main) instanceof AboutFragment);
		main.findViewById(R.id.btn_titleLeft).performClick();
		idleUntil("back to settings", () -> currentFragment(main) instanceof SettingFragment);

		main.findViewById(R.id.btn_quit).performClick();
		confirm();
		MainActivity next = relaunch(main);
		SharedPreferences pref = MyUtils.getSharedPreference(app);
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
		tapForToast(main, R.id.btn_ok, "原始密码错误");
		assertFalse(MyUIHelper.isProgressViewVisible(main));
		assertEquals(SchoolStore.md5(PASSWORD), server.store.passwordMd5("MCT1001"));

		type(main, R.id.password_old, PASSWORD);
		tapForToast(main, R.id.btn_ok, "修改成功,请重新登录");
		MainActivity next = relaunch(main);
		assertEquals(SchoolStore.md5("abc123"), server.store.passwordMd5("MCT1001"));
		type(next, R.id.entry_password, "abc123");
		next.findViewById(R.id.btn_login).performClick();
		idleUntil("home with the new password", () -> currentFragment(next) instanceof MainFragment_S2);
	}
}
