/*
 * Base data-manager layer over MySQLiteHelper. It gathers log entries, downloads and uploads
 * files, starts and stops media players, builds URL-encoded web-service request strings, copies
 * JSON and SOAP fields into maps, and searches the local contact and student tables. Its public
 * map-in/map-out methods report status in a "Result" entry, with 0 for success and another code
 * otherwise. The notification helpers share one NotificationManager, Notification and RemoteViews
 * through fields, and they need the service field set first. Most errors are caught and logged,
 * and the method returns an empty string, null or a default value instead.
 */
package com.zalmerio.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.RemoteViews;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.database.MySQLiteHelper;
import com.zalmerio.media.audio.MyAudioPlayer;
import com.zalmerio.media.video.IVideoPlayer;
import com.zalmerio.media.video.MyVideoPlayer;
import com.zalmerio.net.MyHttpUtils;
import com.zalmerio.net.MyJSONHelper;
import com.zalmerio.utils.CharacterParser;
import com.zalmerio.utils.MyFileHelper;
import com.zalmerio.utils.MyTimeHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.teachers.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * 数据管理基类
 */
public class DataMgrBase extends MySQLiteHelper{
	private static final boolean DEBUG = false;
	private static final String TAG = ".DataMgrBase";
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	protected Service service;
	
	/**
	 * Shared instance from CharacterParser.getInstance(); only getSortLetter uses it.
	 */
	private CharacterParser characterParser = CharacterParser.getInstance();

	// //////////////////////////////////////////////////
	// 日志
	// //////////////////////////////////////////////////
	protected List<String> getLogContentList() {
		// Collects entries from every file MyLogFileHelper finds, in the order the files are
		// listed; an exception stops the loop and returns whatever was gathered so far.
		List<String> list = new ArrayList<String>();
		try {
			List<String> fileList = MyLogFileHelper.getLogFileList();
			for (int i = 0; i < fileList.size(); i++) {
				List<String> contentList = MyLogFileHelper
						.getLogContent(fileList.get(i));
				list.addAll(contentList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	protected void downloadFileAsync(final String url, final String saveName) {
		// Runs downloadFile on a new plain thread and discards its boolean, so callers get no
		// success signal and cannot wait for completion.
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadFile(url, saveName);
			}
		}).start();
	}

	protected boolean downloadFile(String url, String saveName) {
		MyLogger.d(DEBUG, TAG, "downloadFile, url=" + url);
		MyLogger.d(DEBUG, TAG, "downloadFile, saveName=" + saveName);
		boolean result = true;
		// An existing file at saveName counts as success and no request is made; only a missing
		// file triggers MyFileHelper.downloadFile, whose result is returned.
		if (!MyFileHelper.isFileExist(saveName)) {
			MyLogger.d(DEBUG, TAG, "downloadFile, start download");
			result = MyFileHelper.downloadFile(url, saveName);
			MyLogger.d(DEBUG, TAG, "downloadFile, download finish, result="
					+ result);
		} else {
			MyLogger.d(DEBUG, TAG, "downloadFile, download finish");
		}
		return result;
	}

	protected String uploadFile(String apiFullPath, String srcFile,
			String mimeType, String desFileName, Map<String, Object> param) {
		// Returns MyHttpUtils' response text unchanged, which may be null; a null result only
		// skips the log line.
		String strResult = MyHttpUtils.httpUploadMimeWithParam(apiFullPath,
				srcFile, mimeType, desFileName, param);
		if (strResult != null) {
			MyLogger.d(DEBUG, TAG, "uploadFile, result=" + strResult);
		}
		return strResult;
	}

	// //////////////////////////////////////////////////
	// 播放对象+视频/音频文件
	// //////////////////////////////////////////////////
	public Map<String, Object> PlayMedia(Map<String, Object> param) {
		// Result starts at 6 and becomes 0 only when a player is created; FileType must be an
		// Integer in param, because a missing one fails the unboxing with NullPointerException,
		// and values other than 1 and 2 leave Result at 6.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		// Concatenating with "" turns a missing URL or Location into the text "null" rather than
		// null.
		String url = param.get("URL") + "";
		String cacheFile = param.get("Location") + "";
		int fileType = (Integer) param.get("FileType");
		result.put("FileType", fileType);
		if (fileType == 2) // 音频
		{
			MediaPlayer player = MyAudioPlayer
					.startPlay(
							url,
							cacheFile,
							(MediaPlayer.OnErrorListener) param
									.get("ErrorListener"),
							(MediaPlayer.OnInfoListener) param
									.get("InfoListener"),
							(MediaPlayer.OnCompletionListener) param
									.get("CompleteListener"));
			if (player != null) {
				result.put("MediaPlayer", player);
				result.put("Result", 0);
			}
		} else if (fileType == 1) // 视频
		{
			// The video path needs a SurfaceHolder and an IVideoPlayer from param, and it starts
			// playback in a separate MyVideoPlayer.startPlay call after initPlayer; the audio path
			// uses a single startPlay call.
			MediaPlayer player = MyVideoPlayer
					.initPlayer(
							url,
							cacheFile,
							(SurfaceHolder) param.get("SurfaceHolder"),
							(MediaPlayer.OnCompletionListener) param
									.get("CompleteListener"),
							(MediaPlayer.OnVideoSizeChangedListener) param
									.get("VideoSizeChangedListener"),
							(IVideoPlayer) param.get("IVideoPlayer"));
			if (player != null) {
				MyVideoPlayer.startPlay(player);
				result.put("MediaPlayer", player);
				result.put("Result", 0);
			}
		}
		return result;
	}

	public Map<String, Object> StopMedia(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Same status scheme as PlayMedia: both known file types report 0 whatever the stop call
		// did, and any other type reports 6.
		result.put("Result", 6);
		int fileType = (Integer) param.get("FileType");
		result.put("FileType", fileType);
		if (fileType == 2) // 音频
		{
			MediaPlayer player = (MediaPlayer) param.get("MediaPlayer");
			MyAudioPlayer.stopPlay(player);
			result.put("Result", 0);
		} else if (fileType == 1) // 视频
		{
			MediaPlayer player = (MediaPlayer) param.get("MediaPlayer");
			MyVideoPlayer.stopPlay(player);
			result.put("Result", 0);
		}
		return result;
	}

	// //////////////////////////////////////////////////
	// web
	// //////////////////////////////////////////////////
	protected String loginWebService(Map<String, Object> param) {
		String response = null;
		try {
			// Produces SERVICE_API_PATH + "UserLogin?userName=...&password=..." with URL-encoded
			// values, and the pair order follows HashMap iteration; returns the response from
			// MyJSONHelper, or null if building or the request throws.
			String command = "UserLogin?";

			Map<String, Object> request = new HashMap<String, Object>();
			request.put("userName", param.get("LoginID"));
			request.put("password", param.get("Password"));

			String webServiceCommand = makeWebCommand(command, request, "");
			response = MyJSONHelper.getResponse(webServiceCommand);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			response = null;
		}
		return response;
	}

	protected String addItemValue(Map<String, Object> item, String keySave,
			JSONObject jsonObject, String keyGet) {
		String value = "";
		// In org.json, JSONObject.NULL.equals(null) is true, so a JSON null becomes "" here; a
		// missing key makes get throw, so item is left untouched and "" is returned.
		try {
			Object valueObject = jsonObject.get(keyGet);
			value = value + (valueObject.equals(null) ? "" : valueObject);
			if (null != item)
				item.put(keySave, value);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return value;
	}

	protected int addIntValue(Map<String, Object> item, String keySave,
			JSONObject jsonObject, String keyGet, int defaultVal) {
		int value = defaultVal;
		try {
			// JSON null yields defaultVal, and anything else is parsed from its text, so "12" or
			// 12 both give 12; a missing key or unparsable text is caught before item.put, so item
			// stays unchanged and defaultVal is returned.
			Object valueObject = jsonObject.get(keyGet);
			value = valueObject.equals(null) ? defaultVal : Integer
					.parseInt(valueObject + "");
			if (null != item)
				item.put(keySave, value);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return value;
	}

	protected int addBooleanValue(Map<String, Object> item, String keySave,
			JSONObject jsonObject, String keyGet, int defaultVal) {
		int value = 0;
		try {
			// Only a Boolean true gives 1; the string "true", numbers and a missing key all give
			// 0.
			Object valueObject = jsonObject.get(keyGet);
			value = valueObject.equals(true) ? 1 : 0;

			if (null != item)
				item.put(keySave, value);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return value;
	}

	protected String addDateValue(Map<String, Object> item, String keySave,
			JSONObject jsonObject, String keyGet) {
		String value = "";
		try {
			Object valueObject = jsonObject.get(keyGet);
			// Keeps only the text before the first space, which drops the time part of a date-time
			// value, then formats it with MyTimeHelper.formatTimeStr; null or blank stores "".
			String time = valueObject.equals(null) ? "" : ("" + valueObject
					.toString()).split(" ")[0];
			String desTime = "";
			if (!MyUtils.isBlank(time)) {
				desTime = MyTimeHelper.formatTimeStr(time);
			}
			if (null != item)
				item.put(keySave, desTime);
			value = value + desTime;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return value;
	}

	protected String addTimeValue(Map<String, Object> item, String keySave,
			JSONObject jsonObject, String keyGet) {
		String value = "";
		try {
			Object valueObject = jsonObject.get(keyGet);
			// Unlike addDateValue, the whole string, time included, goes to formatTimeStr.
			String time = valueObject.equals(null) ? "" : ("" + valueObject
					.toString());
			String desTime = "";
			if (!MyUtils.isBlank(time)) {
				desTime = MyTimeHelper.formatTimeStr(time);
			}
			if (null != item)
				item.put(keySave, desTime);
			value = value + desTime;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return value;
	}

	protected String addResValue(Map<String, Object> item, String keySave,
			JSONObject jsonObject, String keyGet) {
		String value = "";
		try {
			Object valueObject = jsonObject.get(keyGet);
			// Stores the raw text without formatting, with JSON null mapped to "".
			String time = valueObject.equals(null) ? "" : ("" + valueObject);
			if (null != item)
				item.put(keySave, time);
			value = value + time;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return value;
	}

	// //////////////////////////////////////////////////
	// Sort
	// //////////////////////////////////////////////////
	protected String getSortLetter(String str) {
		// Blank input, or text whose converted first character is not A-Z, falls in the "#" group.
		String outLetter = "#";
		if (MyUtils.isBlank(str)) {
			return outLetter;
		}

		String pinyin = characterParser.getSellingFirst(str);
		// Only the first character is tested, but on a match the whole converted string is
		// returned upper-cased, not a single letter.
		String sortString = pinyin.substring(0, 1).toUpperCase();

		if (sortString.matches("[A-Z]")) // 正则表达式，判断首字母是否是英文字母
		{
			outLetter = pinyin.toUpperCase();
		}
		return outLetter;
	}

	// //////////////////////////////////////////////////
	// web
	// //////////////////////////////////////////////////
	protected String makeWebCommand(String command,
			Map<String, Object> param, String endStr) {
		// Keys are appended raw and values URL-encoded as UTF-8, joined by & in HashMap iteration
		// order, with endStr after the last pair; for {a="x y"} and an empty endStr the result is
		// path + command + "a=x+y". A null param returns path + command without endStr, and an
		// exception returns "".
		String webCommand = APP_DEFINE.SERVICE_API_PATH + command;
		try {
			if (param != null) {
				String paramStr = "";

				Set<String> keySet = param.keySet();
				for (String key : keySet) {
					// The separator is added only once paramStr has content, so the first pair
					// gets none.
					if (!MyUtils.isBlank(paramStr))
						paramStr += "&";

					Object value = param.get(key);

					paramStr += key + "=" + encodeParamValue(value);
				}

				webCommand += paramStr + endStr;
				MyLogger.d(DEBUG, TAG, "makeWebCommand, request="
						+ webCommand);
				return webCommand;
			} else {
				return webCommand;
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return "";
	}
	
	private static String encodeParamValue(Object value) {
		// String.valueOf turns a null value into the text "null", which is then sent; if UTF-8
		// were unavailable, the value goes out unencoded.
		String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
	
	protected String makeWebCommand(String servicePath, String command, Map<String, Object> param, String endStr){
		// Follows the same building rules as the other makeWebCommand, but uses the caller's
		// servicePath in place of APP_DEFINE.SERVICE_API_PATH.
		String webCommand = servicePath + command;
		try{
			if(null != param){
				String paramStr = "";
				
				Set<String> keySet = param.keySet();
				for(String key : keySet){
					if(!MyUtils.isBlank(paramStr))
						paramStr += "&";
					
					Object value = param.get(key);
					
					paramStr += key +"=" + encodeParamValue(value);
				}
				
				webCommand += paramStr + endStr;
				MyLogger.d(DEBUG, TAG, "makeWebCommand, request=" + webCommand);
				return webCommand;
			}
			else
				return webCommand;
		}
		catch(Exception e){
			MyExceptionHelper.printStackTrace(e);
		}
		return "";
	}

	
	// //////////////////////////////////////////////////
	// 通知栏
	// //////////////////////////////////////////////////
	protected NotificationManager actionNotificationMgr = null;
	/**
	 * The notification fields are shared by showActionNotification, updateActionPercent and
	 * hideActionNotification; all three post or cancel under ID 2, so only one such notification
	 * is visible at a time.
	 */
	protected Notification actionNotification = null;
	protected RemoteViews actionPercentView = null;
	
	@SuppressWarnings("deprecation")
	protected void showActionNotification(int iconID, String tickerInfo,
			String title, String info, Class<?> targetClass, int targetFragID) {
		// Always creates a new manager and Notification, replacing any that updateActionPercent
		// built; service must already be set, or this throws NullPointerException.
		actionNotificationMgr = (NotificationManager) service
				.getSystemService(Context.NOTIFICATION_SERVICE);
		actionNotification = new Notification();

		Intent targetIntent = new Intent();
		PendingIntent contentIntent;
		// With a target class, a tap opens it in a new task with TargetFragID as an extra, and the
		// notification plays the default sound and light and clears itself on tap;
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request code
		// 0. Without a target class, an empty intent is used and none of these defaults are set.
		if (targetClass != null) {
			targetIntent.setClass(service, targetClass);
			targetIntent.putExtra("TargetFragID", targetFragID);
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			contentIntent = PendingIntent.getActivity(service, 0, targetIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			actionNotification.when = System.currentTimeMillis();
			actionNotification.defaults |= Notification.DEFAULT_SOUND;
			actionNotification.defaults |= Notification.DEFAULT_LIGHTS;
			actionNotification.flags = Notification.FLAG_AUTO_CANCEL;
		} else {
			contentIntent = PendingIntent.getActivity(service, 0, targetIntent,
					0);
		}
		actionNotification.icon = iconID;
		actionNotification.tickerText = tickerInfo;
		actionNotification.setLatestEventInfo(
				service,
				title, info, contentIntent);
		actionNotificationMgr.notify(2, actionNotification);
	}

	protected void updateActionPercent(int iconID, String tickerInfo,
			int percent, String info, Class<?> targetClass, int targetFragID) {
		// Each piece is created once and then reused, so after showActionNotification this edits
		// that same Notification, keeping its defaults and flags, and posting it again under ID 2
		// replaces the shown one.
		if (actionNotificationMgr == null)
			actionNotificationMgr = (NotificationManager) service
					.getSystemService(Context.NOTIFICATION_SERVICE);

		if (actionNotification == null)
			actionNotification = new Notification();

		if (actionPercentView == null)
			actionPercentView = new RemoteViews(service.getPackageName(),
					R.layout.notification_progress);

		actionPercentView.setImageViewResource(R.id.icon, iconID);
		actionPercentView.setTextViewText(R.id.title, tickerInfo);
		// The maximum is fixed at 100, so percent is expected in 0..100; for 40 the bar shows 40
		// of 100 and the text reads "40%".
		actionPercentView.setProgressBar(R.id.progress, 100, percent, false);
		actionPercentView.setTextViewText(R.id.percent, percent + "%");
		actionPercentView.setTextViewText(R.id.description, info);

		actionNotification.contentView = actionPercentView;
		Intent targetIntent = new Intent();
		PendingIntent contentIntent;
		if (targetClass != null) {
			targetIntent.setClass(service, targetClass);
			targetIntent.putExtra("TargetFragID", targetFragID);
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			contentIntent = PendingIntent.getActivity(service, 0, targetIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			contentIntent = PendingIntent.getActivity(service, 0, targetIntent,
					0);
		}
		actionNotification.contentIntent = contentIntent;
		actionNotificationMgr.notify(2, actionNotification);
	}

	protected void hideActionNotification() {
		if (actionNotificationMgr == null)
			actionNotificationMgr = (NotificationManager) service
					.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels ID 2 whichever helper posted it; only the manager is created lazily here.
		actionNotificationMgr.cancel(2);
	}
	
	public Map<String, Object> PersonGetSearch(Map<String, Object> param){
		Map<String, Object> result = new HashMap<String, Object>();
		// Result starts at 5 and becomes 0 when the caller-supplied List is non-empty after both
		// queries; rows are appended to that list, so entries it already held also count.
		result.put("Result", 5);
		
		List<Map<String, Object>> list = (List<Map<String, Object>>)param.get("List");
		
		// 转义单引号，防止SQL注入
		String searchKey = ("" + param.get("SearchKey")).replace("'", "''");
		int selectMode = (Integer) param.get("SelectMode");
		// A name matches anywhere in UserName, but a phone number matches only as a prefix of
		// Telephone; SelectMode 1 also excludes rows with UserType 5.
		String tempStr = "UserName like '%" + searchKey +  "%' OR Telephone like '" + searchKey + "%'";
		String condition;
		if(selectMode == 1)
			condition = "(" + tempStr + ") AND UserType <> 5";
		else
			condition = tempStr;
		
		// Contacts are read first and students second, both ordered by UserCode; the image URL is
		// in column 11 for contacts and column 6 for students, so these indexes must follow the
		// table layouts.
		Cursor cr_contacts = queryData("ContactTable", condition, "UserCode ASC", "");
		if(cr_contacts != null && cr_contacts.getCount() > 0){
			while(cr_contacts.moveToNext()) {
				// A failing row is logged and skipped without stopping the loop.
				try{
					Map<String, Object> userInfo = new HashMap<String, Object>();
					userInfo.put("ID", cr_contacts.getString(0));
					userInfo.put("Name", cr_contacts.getString(1));
					userInfo.put("HeadImageUrl", cr_contacts.getString(11));
					userInfo.put("Checked", 0);
					
					list.add(userInfo);
				}
				catch(Exception e){
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}
		if(cr_contacts != null)
			cr_contacts.close();
		
		Cursor cr_students = queryData("StudentTable", condition, "UserCode ASC", "");
		if(cr_students != null && cr_students.getCount() > 0){
			while(cr_students.moveToNext()) {
				try{
					Map<String, Object> userInfo = new HashMap<String, Object>();
					userInfo.put("ID", cr_students.getString(0));
					userInfo.put("Name", cr_students.getString(1));
					userInfo.put("HeadImageUrl", cr_students.getString(6));
					userInfo.put("Checked", 0);
					
					list.add(userInfo);
				}
				catch(Exception e){
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}
		if(cr_students != null)
			cr_students.close();
		
		if(list.size() > 0)
			result.put("Result", 0);
			
		return result;
	}
	
	//////////////////////////////////////////////////
	// 解析SOAP数据
	//////////////////////////////////////////////////
	protected SoapObject getXMLObject(Object result) {
		// Casts result to SoapObject and returns its first property as the payload; null in gives
		// null, and a result or first property that is not a SoapObject throws ClassCastException.
		SoapObject object = null;
		if (result != null) {
			SoapObject detail = (SoapObject) result;
			object = (SoapObject) detail.getProperty(0);
		}
		return object;
	}

	protected String getProperty(SoapObject object, String propertyName) {
		String info = "";
		try {
			Object temp = object.getProperty(propertyName);
			if (temp != null) {
				info = object.getProperty(propertyName).toString();
				// Present but empty values, including the "anyType{}" text ksoap2 gives an empty
				// element, become a single space, while a missing property or any exception gives
				// "", so callers can tell the two apart.
				if (TextUtils.isEmpty(info) || (info.equals("anyType{}")))
					info = " ";
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			info = "";
		}
		return info;
	}
}
