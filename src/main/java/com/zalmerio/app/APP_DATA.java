/*
 * Every field is a public static that is written and read from anywhere, with no locking. Strings
 * start empty, numbers at zero and flags at their literal values, so a reader that runs before
 * setup sees those defaults.
 */
package com.zalmerio.app;

/**
 * Paths and run state of the app, set at start and at login.
 */
public class APP_DATA {
	public static String APP_PATH = "";
	public static String APP_PATH_SD = "";
	public static String APK_SAVE = "";
	public static String APK_URL = "";
	/**
	 * Written by MyApplication.CrashHandler.init, and read when the crash log is saved.
	 */
	public static String APP_LOG_PATH = "";
	public static String USER_DATA_PATH = "";
	public static String USER_DATA_PATH_SD = "";
	public static String USER_DATA_ICON = "";
	public static String USER_DATA_HEAD = "";
	public static String USER_DATA_CHAT = "";
	public static String USER_DATA_NOTICE = "";
	public static String USER_DATA_HONOR = "";
	public static String USER_DATA_CACHE_CHAT = "";
	public static String USER_DATA_CACHE_NOTICE = "";
	public static String USER_DATA_CACHE_HONOR = "";
	public static String CHAT_LOGIN_ID = "";
	public static String WATCH_SERVICE_TOKEN = "";
	public static boolean RUN_IN_BACKGROUND = false;
	public static boolean NETWORK_ENABLE = true;
	// true skips the ping probe of MyNetHelper (emulators, stand-in runs)
	public static boolean EMULATER = false;
	public static boolean HAS_NEW_MESSAGE = false;
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;
}
