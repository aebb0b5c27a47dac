/*
 * Static helpers for strings, preference files, hashing, device info, media paths and starting the
 * call or message screens. None of them keeps state.
 */
package com.zalmerio.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.zalmerio.base.MyExceptionHelper;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class MyUtils {

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** The app's shared "data" preferences. */
	public static SharedPreferences getSharedPreference(Context context) {
		return context.getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPrivatePreference(Context context) {
		// A separate "private" preference file, so its keys never mix with those in "data".
		return context.getSharedPreferences("private", Context.MODE_PRIVATE);
	}

	/** MD5 of the UTF-8 text as 32 lower-case hex digits. */
	public static String getMd5Value(String str) {
		try {
			// A null string throws here and ends in the catch, returning "" like any other
			// failure.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Masking with 0xff keeps negative bytes from printing as sign-extended values, and
			// %02x keeps the leading zero.
			for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return "";
		}
	}

	/** Splits on the literal separator; blank parts are dropped. */
	public static List<String> spiltStringToList(String str, String separator) {
		List<String> list = new ArrayList<String>();
		if (str == null) return list;
		int start = 0;
		// Example: "a,,b," split on "," gives parts "a", "", "b" and "", and only "a" and "b" are
		// kept. The loop ends once start passes the length. Kept parts are not trimmed.
		while (start <= str.length()) {
			int end = str.indexOf(separator, start);
			// With no further separator, the last part runs to the end of the string.
			if (end < 0) end = str.length();
			String part = str.substring(start, end);
			if (!isBlank(part)) list.add(part);
			start = end + separator.length();
		}
		return list;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static String getSystemInfo() {
		return "MODEL=" + Build.MODEL + ", BRAND=" + Build.BRAND + ", RELEASE=" + Build.VERSION.RELEASE
				+ ", SDK=" + Build.VERSION.SDK_INT;
	}

	/** File name (no extension) from the user code, the digits of the time and an index. */
	public static String makeDesFileName(String time, int index, String userCode) {
		// Example: time "2015-03-05 08:01:02", index 2 and user code "u1" give
		// "u1_20150305080102_2". A null time becomes empty, since "null" has no digits.
		return userCode + "_" + ("" + time).replaceAll("\\D", "") + "_" + index;
	}

	/** Local file path of a file: or content: uri, or null. */
	public static String getRealPathByUri(Context context, Uri uri) {
		if (uri == null) return null;
		// Content uris are looked up in the media DATA column; any other scheme, such as file,
		// just gives the uri's path.
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			} finally {
				// Closing in finally releases the cursor whether a row was found, none was, or the
				// query threw.
				if (cursor != null) cursor.close();
			}
			return null;
		}
		return uri.getPath();
	}

	public static void copyTextToClipboard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	public static void makePhoneCall(Context context, String phone) {
		// ACTION_CALL dials at once without showing the dialer, and it needs the CALL_PHONE
		// permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		// The new-task flag lets a non-activity context start the screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void callSMSUI(Context context, String phone) {
		// SENDTO with an smsto uri opens a message composer addressed to the number; it does not
		// send anything itself.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
