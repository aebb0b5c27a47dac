package com.zalmerio.net;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;

public class MyJSONHelper {
	private static final boolean DEBUG = true;
	private static final String TAG = ".MyJSONHelper";

	/**
	 * HTTP GET of url; the response body, or null on any failure or a status other than 200.
	 */
	public static String getResponse(String url) {
		try {
			MyLogger.d(DEBUG, TAG, "getResponse, url=" + url);
			return MyHttpUtils.httpGet(url);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return null;
		}
	}
}
