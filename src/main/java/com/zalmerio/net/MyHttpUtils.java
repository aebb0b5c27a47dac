/*
 * HTTP helpers on HttpURLConnection. open makes a connection with both timeouts set; the POST
 * variants build a body and pass it to post; read turns a 200 response into a UTF-8 string.
 * Failures are logged and become null, except in httpGet, which passes its IOException to the
 * caller. getStreamFromURL instead hands the open body stream to the caller.
 */
package com.zalmerio.net;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;

import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * HTTP over HttpURLConnection: GET, form POST, raw POST, multipart upload, stream download.
 * The string methods return the body, or null on failure or a status other than 200.
 */
public class MyHttpUtils {
	private static final boolean DEBUG = true;
	private static final String TAG = ".MyHttpUtils";
	/**
	 * The 30000 ms limit applies separately to connecting and to each blocking read, so a slow but
	 * steady response can take longer in total.
	 */
	private static final int TIMEOUT = 30000;
	/**
	 * The boundary separates the parts and, followed by "--", closes the body; it must not occur
	 * inside any part.
	 */
	private static final String BOUNDARY = "----MyHttpUtilsBoundary7d9";

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException {
		try {
			int code = conn.getResponseCode();
			// Any status other than 200, even 201 or 204, returns null without reading the body.
			if (code != HttpURLConnection.HTTP_OK) {
				MyLogger.e(DEBUG, TAG, "http " + code + ", path=" + conn.getURL().getPath());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
			in.close();
			return out.toString("UTF-8");
		} finally {
			// The finally block disconnects on both the success and the error path, so every call
			// to read releases its connection.
			conn.disconnect();
		}
	}

	static String httpGet(String url) throws IOException {
		return read(open(url));
	}

	private static String post(String url, String contentType, byte[] body) {
		try {
			HttpURLConnection conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			// The body must be fully written and closed here, because getResponseCode in read is
			// what completes the request.
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			return read(conn);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return null;
		}
	}

	/** Form POST (urlencoded, UTF-8). */
	public static String httpPost(String url, List<BasicNameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (BasicNameValuePair p : params) {
				// Example: the pairs (a, "1 2") and (b, null) give "a=1+2&b=".
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			return post(url, "application/x-www-form-urlencoded; charset=UTF-8", sb.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return null;
		}
	}

	/** POST of a body the caller has already built ("a=1&b=2"), sent as it is. */
	public static String sendPost(String url, String body) {
		try {
			// Unlike httpPost, nothing is encoded here, so the caller must already have escaped
			// names and values.
			return post(url, "application/x-www-form-urlencoded; charset=UTF-8", body.getBytes("UTF-8"));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return null;
		}
	}

	/** multipart/form-data: each param as a field, then srcFile as part "file" named desFileName. */
	public static String httpUploadMimeWithParam(String url, String srcFile, String mimeType,
			String desFileName, Map<String, Object> params) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (params != null) {
				for (Map.Entry<String, Object> p : params.entrySet()) {
					// Each value is written through string concatenation, so a null value becomes
					// the text "null".
					body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + p.getKey()
							+ "\"\r\n\r\n" + p.getValue() + "\r\n").getBytes("UTF-8"));
				}
			}
			// The whole file is copied into memory before anything is sent, so the request body is
			// the file size plus the part headers.
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ desFileName + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(new File(srcFile));
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) body.write(buf, 0, len);
			in.close();
			// The closing boundary with its trailing "--" marks the last part.
			body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			return post(url, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return null;
		}
	}

	/** Open stream of the body of a GET, or null; the caller closes it. */
	public static InputStream getStreamFromURL(String url) {
		try {
			HttpURLConnection conn = open(url);
			// A response other than 200 is disconnected here. On 200 nothing is disconnected,
			// because the caller still reads the stream.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			return conn.getInputStream();
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return null;
		}
	}
}
