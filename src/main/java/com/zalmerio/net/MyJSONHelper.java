/*
 * Wraps MyHttpUtils.httpGet so that its IOException, or any other exception, is logged and turned
 * into null.
 */
package com.zalmerio.net;

import com.zalmerio.base.MyExceptionHelper;

public class MyJSONHelper {
	/**
	 * HTTP GET of url; the response body, or null on any failure or a status other than 200.
	 */
	public static String getResponse(String url) {
		try {
			return MyHttpUtils.httpGet(url);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return null;
		}
	}
}
