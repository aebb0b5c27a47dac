/*
 * Fills the shared APP_DATA paths when the process starts. It uses the internal files directory,
 * an SD folder named by app_simple_name when a card exists, and an update APK path under that
 * folder. If the inherited crashHandler is set, it picks a log directory, saves it in preferences
 * and initialises the handler with it.
 */
package com.zensaro.teachers;

import android.os.Environment;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.chat.ChatApplication;
import com.zalmerio.utils.MyFileHelper;
import com.zalmerio.utils.MyUtils;

public class JXTApplication extends ChatApplication {
	
	public void onCreate() {
		super.onCreate();

		APP_DATA.APP_PATH = getApplicationContext().getFilesDir()
				.getAbsolutePath();
		if (MyFileHelper.isSDCardExist()) {
			APP_DATA.APP_PATH_SD = Environment.getExternalStorageDirectory()
					.getPath() + "/" + getString(R.string.app_simple_name);
		} else {
			APP_DATA.APP_PATH_SD = getApplicationContext().getFilesDir()
					.getAbsolutePath();
		}
		APP_DATA.APK_SAVE = APP_DATA.APP_PATH_SD + "/Update.apk";

		if (crashHandler != null) {
			APP_DATA.APP_LOG_PATH = getApplicationContext().getFilesDir() .getAbsolutePath() + "/log/";
			// The log path starts internal and moves to the SD folder only when external storage
			// is reported mounted.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				APP_DATA.APP_LOG_PATH = APP_DATA.APP_PATH_SD + "/log/";
			}
			// commit writes synchronously, so "CrashPath" is stored before the crash handler is
			// initialised.
			MyUtils.getSharedPreference(this).edit().putString("CrashPath", APP_DATA.APP_LOG_PATH).commit();
			crashHandler.init(getApplicationContext(), APP_DATA.APP_LOG_PATH);
		}
	}
}
