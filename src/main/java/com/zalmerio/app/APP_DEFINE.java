/*
 * Static server settings: base URLs, paths derived from the main server, chat server address and
 * port, and the keys used for crash reports.
 */
package com.zalmerio.app;

/**
 * Server addresses. Each is a setting: runs and tests point them at a local server.
 */
public class APP_DEFINE {
	// main server; replaced by the login result's SourceUrlPrefix
	public static String SERVICE_PATH = "http://api-test.example/";
	/**
	 * These two are computed once, when the class is initialised. A later assignment to
	 * SERVICE_PATH does not change SERVICE_API_PATH or CHAT_UPLOAD_PATH, so whoever replaces
	 * SERVICE_PATH must set both again.
	 */
	public static String SERVICE_API_PATH = SERVICE_PATH + "api/";
	public static String CHAT_UPLOAD_PATH = SERVICE_PATH + "api/UploadCommunicateRes";
	public static String WATCH_SERVICE_API = "";
	// chat server; "" / 0 until known
	public static String CHAT_SERVER_ADDRESS = "";
	public static int CHAT_SERVER_PORT = 0;
	// chat server address lookup
	public static String CHAT_TOKEN_URL = "http://chat.example/api/ServerToken?reqTarget=GetTokenIp";
	// SMS code and password reset
	public static String BACKPWD_API_PATH = "http://api-test.example/api/";
	// update check: + "VersionUpdate?platform_flag=n"
	public static String UPDATE_API_PATH = "http://update.example/api/";
	// watch messages: + "MobileSend" / "Send"
	public static String WATCH_SEND_PATH = "http://203.0.113.84:88/api/";
	// web pages
	public static String INTEGRAL_RULE_URL = "http://midsch.school-service.example/Home/TeacherIntegralRule";
	/**
	 * This value and SMS_PORTAL_URL end with a query key and no value, so callers append the value
	 * directly.
	 */
	public static String SERVICE_PAGE_URL = "http://www.school-service.example/service/index_teacher?teacher_code=";
	public static String SMS_PORTAL_URL = "http://www.sms-portal.example/index/login?LoginID=";
	public static String LEAVE_PAGE_PATH = "http://www.school-portal.example/teacher_mobile/";
	// crash reports (MyTestinCrashHelper): the app's key and channel at the crash-report service
	public static String TESTIN_APP_KEY = "";
	public static String TESTIN_CHANNEL = "";
	// connectivity probe of MyNetHelper
	public static String PING_HOST = "www.baidu.com";
}
