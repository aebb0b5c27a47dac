/*
 * Connects the app's screens to its school web services, its chat connection and a local database
 * of notices, groups, parents, discovery items and honors. Public methods take a parameter Map and
 * return a Map whose "Result" starts at a failure code (6, or 5 for list queries) and is set to 0
 * only on success, with "ErrMsg", "List" or other keys added. Most lists are read from local
 * tables after a server refresh has written rows through the add* helpers, and the parse* helpers
 * turn cursor rows back into model objects. Login state lives in SharedPreferences (CurUserInfo,
 * UserCode, ChildArray) and in APP_DATA/APP_DEFINE statics set by initAllPaths and initWatchToken,
 * so those must run after login and before the calls that read them. Errors are caught and logged,
 * and the failure code stays in place.
 */
package com.zensaro.common;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.app.APP_DEFINE;
import com.zalmerio.app.MyTestinCrashHelper;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.chat.ChatDataMgr;
import com.zalmerio.chat.models.ChatInfo;
import com.zalmerio.media.MyPictureHelper;
import com.zalmerio.net.MyHttpUtils;
import com.zalmerio.net.MyJSONHelper;
import com.zalmerio.net.MyNetHelper;
import com.zalmerio.utils.MyFileHelper;
import com.zalmerio.utils.MyTimeHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.FaXianInfo;
import com.zensaro.common.models.GroupInfo;
import com.zensaro.common.models.HonorRecord;
import com.zensaro.common.models.IntegralInfo;
import com.zensaro.common.models.ItemInfo;
import com.zensaro.common.models.NoticeInfo;
import com.zensaro.common.models.NoticeTypeInfo;
import com.zensaro.common.models.ParentInfo;
import com.zensaro.common.models.PictureInfo;
import com.zensaro.teachers.R;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({ "deprecation", "unchecked", "unused" })
public class SchoolDataMgr extends ChatDataMgr {
	// Passed as the first argument to MyLogger.d throughout this class; the watch-service response
	// logs pass true instead.
	private final static boolean DEBUG = false;
	private final static String TAG = ".SchoolDataMgr";

	// Makes a value fit inside a single-quoted SQL literal by doubling each quote, so O'Neil
	// becomes O''Neil. String.valueOf turns null into the text "null", so a missing map value is
	// stored or matched as that word. Every caller adds the surrounding quotes itself.
	private static String sqlLiteralText(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**************************************************************************
	 * 其他服务
	 *************************************************************************/

	public Map<String, Object> Suggestion(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Result stays 6 unless the server answers with the exact thank-you sentence below. Any
		// other text is handed back as ErrMsg, and a null reply leaves no ErrMsg at all.
		result.put("Result", 6);

		List<BasicNameValuePair> postParam = new ArrayList<BasicNameValuePair>();
		postParam.add(new BasicNameValuePair("content", "" + param.get("Content")));
		postParam.add(new BasicNameValuePair("contact", "" + param.get("Contact")));
		// The "" + prefix above turns a missing Content or Contact into the text "null" instead of
		// throwing; the base path comes from SERVICE_API_PATH, which initAllPaths sets from the
		// login reply.
		String strResult = MyHttpUtils.httpPost(APP_DEFINE.SERVICE_API_PATH + "Suggestions", postParam);

		try {
			if (strResult != null) {
				if (strResult.equals("谢谢您的建议，我们将尽快考虑您的建议！")) {
					result.put("Result", 0);
				} else {
					result.put("ErrMsg", strResult);
				}
				MyLogger.d(DEBUG, TAG, strResult);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	/**************************************************************************
	 * 登录服务
	 *************************************************************************/

	public Map<String, Object> GetValidateCode(Map<String, Object> param, int identify) {
		Map<String, Object> result = new HashMap<String, Object>();
		// identify is forwarded unchanged as identity, while validateType 0 and validatePlatform 1
		// are fixed for every request.
		result.put("Result", 6);

		try {
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("reqTarget", "GetValidateCode");
			request.put("validateAccount", "" + param.get("Telephone"));
			request.put("validateType", 0);
			request.put("validatePlatform", 1);
			request.put("identity", identify);

			String webCommand = makeWebCommand(APP_DEFINE.BACKPWD_API_PATH, "backpwd?", request, "");
			String response = MyJSONHelper.getResponse(webCommand);
			MyLogger.d(DEBUG, TAG, "getValidateCode, response=" + response);

			if (!MyUtils.isBlank(response)) {
				// Double quotes are stripped from the reply before the exact comparison. ErrMsg
				// always carries the stripped text, and Result becomes 0 only when it matches the
				// send-success message.
				String tempStr = response.replace("\"", "");
				result.put("ErrMsg", tempStr);
				if (tempStr.equals("验证码发送成功！")) {
					result.put("Result", 0);
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	public Map<String, Object> ResetPassword(Map<String, Object> param, int identify) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Uses the same backpwd endpoint as GetValidateCode, but reqTarget validateCode sends the
		// code and the new password in one request.
		result.put("Result", 6);

		try {
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("reqTarget", "validateCode");
			request.put("validateAccount", "" + param.get("Telephone"));
			request.put("validateCode", "" + param.get("ValidateCode"));
			request.put("newPwd", "" + param.get("NewPwd"));
			request.put("identity", identify);

			String webCommand = makeWebCommand(APP_DEFINE.BACKPWD_API_PATH, "backpwd?", request, "");
			String response = MyJSONHelper.getResponse(webCommand);
			MyLogger.d(DEBUG, TAG, "resetPassword, response=" + response);

			if (!MyUtils.isBlank(response)) {
				String tempStr = response.replace("\"", "");
				result.put("ErrMsg", tempStr);
				if (tempStr.equals("恭喜！修改密码成功！")) {
					// On success the saved Password preference is emptied, so a later automatic
					// login no longer finds the old password.
					MyUtils.getSharedPreference(service).edit().putString("Password", "").commit();
					result.put("Result", 0);
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	// Asks the update service for the newest build of the family chosen by userType: 2 maps to
	// platform_flag 4, 7 to 7, and any other value to 0. Result is 0 only when the server build is
	// newer than the installed one, and in that case VersionName, ForceUpgrade, Content and URL
	// are added.
	public Map<String, Object> CheckUpgrade(int userType) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);

		try {
			String webCommand;
			if (userType == 2) {
				webCommand = APP_DEFINE.UPDATE_API_PATH + "VersionUpdate?platform_flag=4";
			} else if (userType == 7) {
				webCommand = APP_DEFINE.UPDATE_API_PATH + "VersionUpdate?platform_flag=7";
			} else {
				webCommand = APP_DEFINE.UPDATE_API_PATH + "VersionUpdate?platform_flag=0";
			}

			String response = MyJSONHelper.getResponse(webCommand);
			MyLogger.d(DEBUG, TAG, "checkUpgrade, response=" + response);

			if (!MyUtils.isBlank(response)) {
				JSONObject rootObject = new JSONObject(response);
				int res = rootObject.getInt("Result");
				if (res == 1) {
					// A Result of 1 without any version_code text means Rows holds a message
					// instead of an object, so that message is returned as ErrMsg.
					if (!response.contains("version_code")) {
						result.put("Result", 6);
						result.put("ErrMsg", rootObject.getString("Rows"));
					} else {
						JSONObject jsonObject = rootObject.getJSONObject("Rows");

						String versionCode = addItemValue(result, "VersionCode", jsonObject, "version_code");
						int curVersionCode = service.getPackageManager().getPackageInfo("com.zensaro.teachers", 0).versionCode;
						// Only the part after the last dot counts as the build number: "2.1.35"
						// gives 35, which is compared with the installed versionCode. A code with
						// no dot is parsed whole, and a non-numeric tail throws and leaves Result
						// at 6.
						int versionNo = Integer.parseInt(versionCode.substring(versionCode.lastIndexOf(".") + 1));

						if (versionNo > curVersionCode) {
							result.put("Result", 0);
							addItemValue(result, "VersionName", jsonObject, "version_name");
							addIntValue(result, "ForceUpgrade", jsonObject, "is_forced_update", 0);
							addItemValue(result, "Content", jsonObject, "content");
							addItemValue(result, "URL", jsonObject, "url");
						} else {
							result.put("Result", 6);
						}
					}
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	// Stores the login identity after a successful login. initAllPaths runs first because the
	// Database preference below is built from APP_DATA.USER_DATA_PATH, which that call sets. A
	// missing key in userInfo throws at its getString, and the preferences written before that
	// point stay written.
	protected void saveUserData(String loginID, String password, JSONObject userInfo, boolean needInit) {
		try {
			initAllPaths(userInfo.getString("UserCode"), userInfo.getString("SourceUrlPrefix"));

			SharedPreferences preference = MyUtils.getSharedPreference(service);
			preference.edit().putString("LoginID", loginID).commit();
			preference.edit().putString("Password", password).commit();
			preference.edit().putString("UserCode", userInfo.getString("UserCode")).commit();
			preference.edit().putString("UserName", userInfo.getString("UserName")).commit();
			preference.edit().putString("UserMobile", userInfo.getString("Telephone")).commit();
			preference.edit().putInt("UserType", userInfo.getInt("UserType")).commit();
			preference.edit().putString("HeadImageUrl", userInfo.getString("HeadImageUrl")).commit();
			preference.edit().putString("SourceUrlPrefix", userInfo.getString("SourceUrlPrefix")).commit();
			preference.edit().putString("CurUserInfo", userInfo.toString()).commit();
			preference.edit().putString("Database", APP_DATA.USER_DATA_PATH + "/" + "Database.db").commit();

			// LoginChatID is only read here. It must already be in preferences, otherwise
			// CHAT_LOGIN_ID becomes empty.
			APP_DATA.CHAT_LOGIN_ID = preference.getString("LoginChatID", "");

			// needInit marks a fresh login: the head image is fetched into USER_DATA_HEAD and
			// AutoLogin is switched on, which QuitLogin checks later.
			if (needInit) {
				String headImgUrl = userInfo.getString("HeadImageUrl");
				if (!headImgUrl.startsWith("Local:")) {
					// lastIndexOf keeps the leading slash, so "x/y/b.jpg" gives "/b.jpg", which is
					// appended directly to the folder path.
					String picName = headImgUrl.substring(headImgUrl.lastIndexOf("/"));
					downloadFileAsync(headImgUrl, APP_DATA.USER_DATA_HEAD + picName);
				}

				preference.edit().putBoolean("AutoLogin", true).commit();
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	// Logs out only when AutoLogin is set; otherwise nothing changes and Result is 6. The chat
	// service is stopped and the database closed before the identity keys are blanked. LoginID and
	// Password stay in preferences, and UserType is overwritten with the caller's value instead of
	// being cleared.
	public Map<String, Object> QuitLogin(int userType) {
		Map<String, Object> result = new HashMap<String, Object>();

		SharedPreferences preference = MyUtils.getSharedPreference(service);
		if (preference.getBoolean("AutoLogin", false)) {
			quitChatService();
			closeDatabase();

			preference.edit().putBoolean("AutoLogin", false).commit();
			preference.edit().putString("UserCode", "").commit();
			preference.edit().putString("UserName", "").commit();
			preference.edit().putInt("UserType", userType).commit();
			preference.edit().putString("UserMobile", "").commit();
			preference.edit().putString("HeadImageUrl", "").commit();
			preference.edit().putString("SourceUrlPrefix", "").commit();
			preference.edit().putString("CurUserInfo", "").commit();

			result.put("Result", 0);
		} else {
			result.put("Result", 6);
		}
		return result;
	}

	// Points the service URLs at the user's servers and builds the per-user folder tree.
	// sourceUrlPrefex is a comma list whose first entry is the main service base and whose second
	// is the watch service base: "X/,Y/" gives SERVICE_API_PATH "X/api/" and WATCH_SERVICE_API
	// "Y/api/". A non-blank value without a comma throws at temp[1], and a blank value keeps the
	// previous URLs.
	protected void initAllPaths(String userCode, String sourceUrlPrefex) {
		if (!MyUtils.isBlank(sourceUrlPrefex)) {
			String[] temp = sourceUrlPrefex.split(",");
			APP_DEFINE.SERVICE_PATH = temp[0];
			APP_DEFINE.CHAT_UPLOAD_PATH = APP_DEFINE.SERVICE_PATH + "api/UploadCommunicateRes";
			APP_DEFINE.WATCH_SERVICE_API = temp[1] + "api/";
			APP_DEFINE.SERVICE_API_PATH = APP_DEFINE.SERVICE_PATH + "api/";
		}

		// 专属目录
		APP_DATA.USER_DATA_PATH = APP_DATA.APP_PATH + "/" + userCode;
		MyFileHelper.createDir(APP_DATA.USER_DATA_PATH);

		// Without an SD card the SD path falls back to the private app path, so both user paths
		// can be the same folder.
		if (MyFileHelper.isSDCardExist()) {
			APP_DATA.USER_DATA_PATH_SD = APP_DATA.APP_PATH_SD + "/" + userCode;
		} else {
			APP_DATA.USER_DATA_PATH_SD = APP_DATA.APP_PATH + "/" + userCode;
		}
		MyFileHelper.createDir(APP_DATA.USER_DATA_PATH_SD);

		// data目录
		APP_DATA.USER_DATA_ICON = APP_DATA.USER_DATA_PATH_SD + "/data/.icon";
		MyFileHelper.createDir(APP_DATA.USER_DATA_ICON);

		APP_DATA.USER_DATA_HEAD = APP_DATA.USER_DATA_PATH_SD + "/data/.head";
		MyFileHelper.createDir(APP_DATA.USER_DATA_HEAD);

		APP_DATA.USER_DATA_CHAT = APP_DATA.USER_DATA_PATH_SD + "/data/.chat";
		MyFileHelper.createDir(APP_DATA.USER_DATA_CHAT);

		APP_DATA.USER_DATA_NOTICE = APP_DATA.USER_DATA_PATH_SD + "/data/.notice";
		MyFileHelper.createDir(APP_DATA.USER_DATA_NOTICE);

		APP_DATA.USER_DATA_HONOR = APP_DATA.USER_DATA_PATH_SD + "/data/.honor";
		MyFileHelper.createDir(APP_DATA.USER_DATA_HONOR);

		// When the folder without the leading dot exists, the whole set of dot-less data folders
		// is deleted. The dotted folders created above are the ones the rest of the class writes
		// to.
		if (MyFileHelper.isFileExist(APP_DATA.USER_DATA_PATH_SD + "/data/icon")) {
			MyFileHelper.deleteFolderFile(APP_DATA.USER_DATA_PATH_SD + "/data/icon", true);
			MyFileHelper.deleteFolderFile(APP_DATA.USER_DATA_PATH_SD + "/data/head", true);
			MyFileHelper.deleteFolderFile(APP_DATA.USER_DATA_PATH_SD + "/data/chat", true);
			MyFileHelper.deleteFolderFile(APP_DATA.USER_DATA_PATH_SD + "/data/notice", true);
			MyFileHelper.deleteFolderFile(APP_DATA.USER_DATA_PATH_SD + "/data/honor", true);
		}

		// cache目录
		APP_DATA.USER_DATA_CACHE_CHAT = APP_DATA.USER_DATA_PATH_SD + "/cache/.chat";
		MyFileHelper.createDir(APP_DATA.USER_DATA_CACHE_CHAT);

		APP_DATA.USER_DATA_CACHE_NOTICE = APP_DATA.USER_DATA_PATH_SD + "/cache/.notice";
		MyFileHelper.createDir(APP_DATA.USER_DATA_CACHE_NOTICE);

		APP_DATA.USER_DATA_CACHE_HONOR = APP_DATA.USER_DATA_PATH_SD + "/cache/.honor";
		MyFileHelper.createDir(APP_DATA.USER_DATA_CACHE_HONOR);

		// Same clean-up for the cache folders, triggered by the presence of cache/chat.
		if (MyFileHelper.isFileExist(APP_DATA.USER_DATA_PATH_SD + "/cache/chat")) {
			MyFileHelper.deleteFolderFile(APP_DATA.USER_DATA_PATH_SD + "/cache/chat", true);
			MyFileHelper.deleteFolderFile(APP_DATA.USER_DATA_PATH_SD + "/cache/notice", true);
			MyFileHelper.deleteFolderFile(APP_DATA.USER_DATA_PATH_SD + "/cache/honor", true);
		}

		MyTestinCrashHelper.getInstance().setUserInfo(userCode);
	}

	// Does nothing unless needInit is true. The group, FaXian and honor-type tables are dropped
	// and recreated, so their cached rows are always lost on a fresh login. The chat and notice
	// tables are only created.
	protected void initCommonTables(boolean needInit) {
		if (needInit) {
			deleteGroupTable();
			createGroupTable();

			createChatTable(needInit);

			createNoticeTable(needInit);

			deleteFaXianTable();
			createFaXianTable();

			deleteHonorTypeTable();
			createHonorTypeTable();
		}
	}

	// Logs in to the watch service whose base URL initAllPaths set, and keeps the returned Token
	// both in APP_DATA and in preferences. chatSendMsg_Watch and StudentGetGPS put
	// APP_DATA.WATCH_SERVICE_TOKEN into every request, so this must succeed first for those
	// requests to carry a token from this session.
	protected void initWatchToken(String loginID, String password) {
		try {
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("UserCode", loginID);
			request.put("PassWord", password);

			String webCommand = makeWebCommand(APP_DEFINE.WATCH_SERVICE_API, "UserLogin?", request, "");
			String response = MyJSONHelper.getResponse(webCommand);
			if (!MyUtils.isBlank(response)) {
				MyLogger.d(DEBUG, TAG, "WatchServieLogin, response=" + response);
				JSONObject rootObject = new JSONObject(response);
				// Here Result is a JSON boolean, unlike the integer Result of the school service.
				// A non-boolean value throws and is only logged.
				if (rootObject.getBoolean("Result")) {
					APP_DATA.WATCH_SERVICE_TOKEN = rootObject.getString("Token");
					MyUtils.getSharedPreference(service).edit().putString("WatchServiceToken", APP_DATA.WATCH_SERVICE_TOKEN).commit();
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	/**
	 * 查询离线消息
	 */
	public void QueryOfflineInfo(boolean bParent) {
		// Refreshes every notice category plus the reminder category for each school the user
		// belongs to. A parent's schools come from the ChildArray preference, one per child, so
		// two children at one school refresh it twice; a teacher has the single SchoolCode in
		// CurUserInfo. A failure in one category is logged and the loop continues, but an
		// unparsable ChildArray stops the whole parent branch.
		if (bParent) {
			try {
				String childArrayStr = MyUtils.getSharedPreference(service).getString("ChildArray", "");
				JSONArray childArray = new JSONArray(childArrayStr);
				for (int i = 0; i < childArray.length(); i++) {
					String school = childArray.getJSONObject(i).getString("SchoolCode");
					// getNoticeBranchType returns the trunk-1 categories for the parent flag and
					// fetches them from the server when none are cached. Its cursor covers every
					// cached school, not just this one.
					Cursor cr = getNoticeBranchType(bParent, school, 1, "");
					if (cr != null && cr.getCount() > 0) {
						while (cr.moveToNext()) {
							try {
								NoticeTypeInfo item = parseNoticeTypeInfo(cr);
								getNewNotice(item.getCategoryID(), item.getCategoryName(), "", 10, bParent);
							} catch (Exception e) {
								MyExceptionHelper.printStackTrace(e);
							}
						}
					}
					if (cr != null) {
						cr.close();
					}

					// The reminder category is trunk type 0, branch 0: for school S01 it is
					// "1:S01:0:0" for a parent and "0:S01:0:0" for a teacher.
					getNewNotice(1 + ":" + school + ":0:0", "温馨提示", "", 10, bParent);
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		} else {
			try {
				String school = new JSONObject(MyUtils.getSharedPreference(service).getString("CurUserInfo", "")).getString("SchoolCode");
				Cursor cr = getNoticeBranchType(bParent, school, 1, "");
				if (cr != null && cr.getCount() > 0) {
					while (cr.moveToNext()) {
						try {
							NoticeTypeInfo item = parseNoticeTypeInfo(cr);
							getNewNotice(item.getCategoryID(), item.getCategoryName(), "", 10, bParent);
						} catch (Exception e) {
							MyExceptionHelper.printStackTrace(e);
						}
					}
				}
				if (cr != null) {
					cr.close();
				}

				getNewNotice(0 + ":" + school + ":0:0", "温馨提示", "", 10, bParent);
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
	}

	// Empties the chat and notice cache folders and drops the listed notice tables;
	// NoticeTypeTable4 and NoticeDetailTable5, which the rest of the class reads, are not among
	// them. The reply uses the lowercase key "result" with the string "true", unlike the other
	// methods.
	public Map<String, Object> ClearData(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();

		MyFileHelper.deleteFolderFile(APP_DATA.USER_DATA_CACHE_CHAT, false);
		MyFileHelper.deleteFolderFile(APP_DATA.USER_DATA_CACHE_NOTICE, false);

		deleteTable("NoticeTypeTable");
		deleteTable("NoticeDetailTable");
		deleteTable("NoticeTypeTable2");
		deleteTable("NoticeDetailTable2");
		deleteTable("NoticeTypeTable3");
		deleteTable("NoticeDetailTable3");
		deleteTable("NoticeDetailTable4");

		result.put("result", "true");
		return result;
	}

	public Map<String, Object> ChangePassword(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Sent over the chat connection as query 310. OldPwd is hashed with MyUtils.getMd5Value,
		// while NewPwd is sent as given. The reply's Rows value decides the outcome: 1 succeeds
		// and blanks the saved Password, -1 and -2 give their messages, and any other value leaves
		// Result 6 with no ErrMsg. A null reply is reported as a timeout.
		result.put("Result", 6);

		try {
			JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(service).getString("CurUserInfo", ""));
			JSONObject request = new JSONObject();
			// UserCode and UserType are copied from the CurUserInfo JSON saved at login. An empty
			// preference makes the JSONObject constructor throw, so nothing is sent.
			request.put("UserID", curUserInfo.get("UserCode"));
			request.put("SchoolType", 1);
			request.put("UserType", curUserInfo.get("UserType"));
			request.put("OldPwd", MyUtils.getMd5Value("" + param.get("OldPwd")));
			request.put("NewPwd", param.get("NewPwd"));

			MyLogger.d(DEBUG, TAG, "changePassword, request=" + request.toString());
			byte[] bResponse = myChatMgr.query(310, request.toString().getBytes());
			if (bResponse != null) {
				String response = new String(bResponse);
				if (!MyUtils.isBlank(response)) {
					MyLogger.d(DEBUG, TAG, "changePassword, response=" + response);
					int res = new JSONObject(response).getInt("Rows");
					if (res == 1) {
						result.put("Result", 0);
						result.put("ErrMsg", "修改成功,请重新登录");

						MyUtils.getSharedPreference(service).edit().putString("Password", "").commit();
					} else if (res == -1) {
						result.put("ErrMsg", "原始密码错误");
					} else if (res == -2) {
						result.put("ErrMsg", "修改失败");
					}
				}
			} else {
				result.put("ErrMsg", "连接服务器超时");
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	// Query 333 over the chat connection returns the Rows array listing where an account is
	// online, and chatSendMsg_Parent reads SendId from each entry. Returns null when there is no
	// reply, when Rows is missing, or on any other exception, and the caller treats null like an
	// empty array.
	protected JSONArray getFriendOnlineStatus(String userCode, String telephone, int identity) {
		try {
			JSONObject request = new JSONObject();
			request.put("code", userCode);
			request.put("tel", telephone);
			request.put("identity", identity);

			MyLogger.d(DEBUG, TAG, "getOnlineAccount, request=" + request.toString());
			byte[] bResponse = myChatMgr.query(333, request.toString().getBytes());
			if (bResponse != null) {
				MyLogger.d(DEBUG, TAG, "getOnlineAccount, response=" + new String(bResponse));
				return (new JSONObject(new String(bResponse))).getJSONArray("Rows");
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return null;
	}

	/**
	 * 发送群聊消息
	 */
	public boolean ChatSendMsg_Group(int informationType, JSONObject msgObject, String sendUserName, String chatUserCode) {
		// msgObject is changed in place: SendUserName and RecvUserID are added before serialising,
		// so the caller's object keeps them. Returns true once sendGroupMessage returns without
		// throwing; delivery is not checked here.
		boolean z = false;
		try {
			msgObject.put("SendUserName", sendUserName);
			msgObject.put("RecvUserID", chatUserCode);

			MyLogger.d(DEBUG, TAG, "sendChat, request=" + msgObject.toString());
			myChatMgr.sendGroupMessage(informationType, msgObject.toString().getBytes());

			z = true;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return z;
	}

	/**
	 * 发送消息给学生
	 */
	public boolean ChatSendMsg_Student(JSONObject msgObject, String chatUserCode, int msgType, JSONArray targetUserArray, boolean bParent) {
		// Splits the checked recipients into two routes. Each entry needs TargetUserID,
		// TargetUserType and Checked; a missing key or blank ID only skips that entry. Type 7 goes
		// to the watch service, and only for msgType 1 or 3, as
		// "SchoolCode:chatUserCode:TargetUserID"; type 2 is a parent phone number sent over chat
		// with information type 20. The returned true only reports that the loop finished, since
		// failures inside the two senders do not change it.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);

		try {
			List<String> studentList = new ArrayList<String>();
			List<String> parentPhoneList = new ArrayList<String>();

			for (int i = 0; i < targetUserArray.length(); i++) {
				try {
					JSONObject targetUserObject = targetUserArray.getJSONObject(i);
					String targetUserID = targetUserObject.getString("TargetUserID");
					int targetUserType = targetUserObject.getInt("TargetUserType");
					int isCheck = targetUserObject.getInt("Checked");
					if (!MyUtils.isBlank(targetUserID) && isCheck == 1) {
						if (targetUserType == 7) {
							if (msgType == 1 || msgType == 3) {
								JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(service).getString("CurUserInfo", ""));
								// CurUserInfo is parsed again for every watch recipient. Example:
								// school S01, chat user T9 and watch W7 give "S01:T9:W7", which
								// chatSendMsg_Watch splits back on the colons.
								studentList.add(curUserInfo.getString("SchoolCode") + ":" + chatUserCode + ":" + targetUserID);
							}
						} else if (targetUserType == 2) {
							parentPhoneList.add(targetUserID);
						}
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}

			if (studentList.size() > 0) {
				chatSendMsg_Watch(msgObject, studentList, bParent);
			}
			if (parentPhoneList.size() > 0) {
				chatSendMsg_Parent(20, msgObject, parentPhoneList);
			}

			return true;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return false;
		}
	}

	// Posts one form request per student entry to the watch send endpoint. Entries whose three
	// colon parts are not all non-blank are skipped. An entry with fewer than three parts throws,
	// which ends the loop, so later students get nothing and false is returned. SendUserType is 2
	// for a parent sender and 1 otherwise, and the reply is only logged.
	protected boolean chatSendMsg_Watch(JSONObject msgObject, List<String> studentList, boolean bParent) {
		try {
			for (int i = 0; i < studentList.size(); i++) {
				String[] tempStr = studentList.get(i).split(":");
				if (!MyUtils.isBlank(tempStr[0]) && !MyUtils.isBlank(tempStr[1]) && !MyUtils.isBlank(tempStr[2])) {
					String reqPara = "Token=" + APP_DATA.WATCH_SERVICE_TOKEN;
					reqPara += "&SchoolCode=" + tempStr[0];
					reqPara += "&SendCode=" + MyUtils.getSharedPreference(service).getString("UserCode", "");
					reqPara += "&RecvCode=" + tempStr[1];
					reqPara += "&RecvSN=" + tempStr[2];
					reqPara += "&RecvFlag=0";
					if (bParent) {
						reqPara += "&SendUserType=2";
					} else {
						reqPara += "&SendUserType=1";
					}
					reqPara += "&SendMsgId=";

					String strResult;
					// MsgType 3 sends a file: the path from "/Content" onward becomes FileUrl, so
					// "x/Content/a.amr" posts "/Content/a.amr" to MobileSend, and content without
					// "/Content" throws. Any other type sends MsgContent as URL-encoded UTF-8 text
					// to Send.
					if (msgObject.getInt("MsgType") == 3) {
						reqPara += "&DataType=2";
						String filePath = "" + msgObject.get("MsgContent");
						reqPara += "&FileUrl=" + filePath.substring(filePath.indexOf("/Content"));

						MyLogger.d(DEBUG, TAG, "ChatSendMsg_Watch, request=" + reqPara);
						strResult = MyHttpUtils.sendPost(APP_DEFINE.WATCH_SEND_PATH + "MobileSend", reqPara);
					} else {
						reqPara += "&DataType=1";
						reqPara += "&MsgContent=" + URLEncoder.encode("" + msgObject.get("MsgContent"), "UTF-8");

						MyLogger.d(DEBUG, TAG, "ChatSendMsg_Watch, request=" + reqPara);
						strResult = MyHttpUtils.sendPost(APP_DEFINE.WATCH_SEND_PATH + "Send", reqPara);
					}

					MyLogger.d(true, TAG, "ChatSendMsg_Watch, response=" + strResult);
				}
			}
			return true;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return false;
		}
	}

	// For each phone number, looks up the parent's UserCode in ParentTable (column 0); the last
	// matching row wins, and with no row the code stays empty. One chat message then goes to every
	// online endpoint reported by getFriendOnlineStatus, or, when none is reported, to "MMP" plus
	// the phone number. RecvUserID is overwritten before each send, so the caller's msgObject ends
	// up naming the last recipient.
	protected boolean chatSendMsg_Parent(int informationType, JSONObject msgObject, List<String> parentPhoneList) {
		try {
			for (int i = 0; i < parentPhoneList.size(); i++) {
				String telephone = parentPhoneList.get(i);
				String userCode = "";
				Cursor cr = queryData("ParentTable", "Telephone='" + sqlLiteralText(telephone) + "'", "", "");
				if (cr != null && cr.getCount() > 0) {
					while (cr.moveToNext()) {
						userCode = cr.getString(0);
					}
				}

				JSONArray targetArray = getFriendOnlineStatus(userCode, telephone, 2);
				if (targetArray != null && targetArray.length() > 0) {
					for (int j = 0; j < targetArray.length(); j++) {
						String recvUserID = targetArray.getJSONObject(j).getString("SendId");
						msgObject.put("RecvUserID", recvUserID);
						myChatMgr.sendChatMessage(informationType, recvUserID, msgObject.toString().getBytes());
					}
				} else {
					String recvUserID = "MMP" + telephone;
					msgObject.put("RecvUserID", recvUserID);
					myChatMgr.sendChatMessage(informationType, recvUserID, msgObject.toString().getBytes());
				}
				if (cr != null) {
					cr.close();
				}
			}
			return true;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return false;
		}
	}

	/**
	 * 发送单人消息
	 */
	public boolean ChatSendMsg_Person(int informationType, JSONObject msgObject, List<String> targetList) {
		// Each target ID is written into msgObject before serialising, so every message names its
		// own recipient and the object keeps the last one. An exception stops the remaining sends
		// and returns false.
		try {
			for (int i = 0; i < targetList.size(); i++) {
				String targetUserID = targetList.get(i);
				msgObject.put("RecvUserID", targetUserID);
				myChatMgr.sendChatMessage(informationType, targetUserID, msgObject.toString().getBytes());
			}

			return true;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return false;
		}
	}

	public Map<String, Object> ChatGetList(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Result 5 is kept when getChatList adds nothing; otherwise List holds the ChatInfo rows
		// and Result becomes 0.
		result.put("Result", 5);

		List<ChatInfo> list = new ArrayList<ChatInfo>();
		getChatList(list, "");
		if (list.size() > 0) {
			result.put("List", list);
			result.put("Result", 0);
		}

		return result;
	}

	public Map<String, Object> StudentGetGPS(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Asks a watch for its position by posting DataType 3 with empty content, using the same
		// form fields as chatSendMsg_Watch. Without WatchSN nothing is sent and Result stays 6.
		// Once the post returns, Result is 0 and Data holds the raw reply text, so callers must
		// inspect Data themselves.
		result.put("Result", 6);

		try {
			if (param.get("WatchSN") != null) {
				String reqPara = "Token=" + APP_DATA.WATCH_SERVICE_TOKEN;
				reqPara += "&SchoolCode=" + param.get("SchoolCode");
				reqPara += "&SendCode=" + MyUtils.getSharedPreference(service).getString("UserCode", "");
				reqPara += "&RecvCode=" + param.get("StudentCode");
				reqPara += "&RecvSN=" + param.get("WatchSN");
				reqPara += "&RecvFlag=0";
				reqPara += "&SendUserType=1";
				reqPara += "&SendMsgId=";
				reqPara += "&DataType=3";
				reqPara += "&MsgContent=";

				MyLogger.d(DEBUG, TAG, "GetWatchGPS, request=" + reqPara);
				String strResult = MyHttpUtils.sendPost(APP_DEFINE.WATCH_SEND_PATH + "Send", reqPara);
				MyLogger.d(true, TAG, "GetWatchGPS, response=" + strResult);

				result.put("Result", 0);
				result.put("Data", strResult);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**************************************************************************
	 * Parent表相关函数
	 */

	protected void createParentTable() {
		// Column order is what parseParentInfo and chatSendMsg_Parent index by: 0 is UserCode, 5
		// is Telephone and 8 is ChildCode. UserCode is the primary key, so the table holds at most
		// one row per parent code.
		createTable("ParentTable", "UserCode VARCHAR(1) PRIMARY KEY,"
				+ "UserName NVARCHAR(2),"
				+ "SortLetter VARCHAR(1),"
				+ "Sex NVARCHAR(2),"
				+ "HeadImageUrl VARCHAR(1),"
				+ "Telephone VARCHAR(1),"
				+ "Signature NVARCHAR(1),"
				+ "Birthday VARCHAR(1),"
				+ "ChildCode VARCHAR(1),"
				+ "ChildName VARCHAR(1),"
				+ "Relative NVARCHAR(2),"
				+ "Remark NVARCHAR(2)");
	}

	protected void addParentInfo(String userCode, String userName, String sex, String headImgUrl, String telephone, String signature, String birthday, String childCode, String childName,
			String relative, String remark) {
		// Rows without a code or a name are dropped without any message.
		if (MyUtils.isBlank(userCode) || MyUtils.isBlank(userName)) {
			return;
		}

		// Sex arrives as "0" or "1" and is stored as 男 (male) or 女 (female); any other text is
		// stored unchanged, and a null sex throws here.
		if (sex.equals("0")) {
			sex = "男";
		} else if (sex.equals("1")) {
			sex = "女";
		}

		// With no image URL, a built-in avatar marker is stored: "Local:man" for 男 and
		// "Local:woman" for anything else. A remote URL is kept as is, and its file is fetched in
		// the background into USER_DATA_HEAD under the same file name.
		if (MyUtils.isBlank(headImgUrl)) {
			if (sex.equals("男")) {
				headImgUrl = "Local:man";
			} else {
				headImgUrl = "Local:woman";
			}
		} else {
			if (!headImgUrl.startsWith("Local:")) {
				String picName = headImgUrl.substring(headImgUrl.lastIndexOf("/"));
				downloadFileAsync(headImgUrl, APP_DATA.USER_DATA_HEAD + picName);
			}
		}

		// signature gets the same quote doubling as sqlLiteralText, but here a null signature
		// throws, while null in the other fields becomes the text "null".
		String finalSignature = signature.replace("'", "''");
		// Values follow createParentTable's column order exactly; SortLetter is computed from the
		// name by the inherited getSortLetter.
		String value = "'" + sqlLiteralText(userCode) + "','"
				+ sqlLiteralText(userName) + "','"
				+ sqlLiteralText(getSortLetter(userName)) + "','"
				+ sqlLiteralText(sex) + "','"
				+ sqlLiteralText(headImgUrl) + "','"
				+ sqlLiteralText(telephone) + "','"
				+ finalSignature + "','"
				+ sqlLiteralText(birthday) + "','"
				+ sqlLiteralText(childCode) + "','"
				+ sqlLiteralText(childName) + "','"
				+ sqlLiteralText(relative) + "','"
				+ sqlLiteralText(remark) + "'";
		insertSingleData("ParentTable", value, true);
	}

	// Reads columns 0 to 10 by position, so it depends on createParentTable's order; Remark in
	// column 11 is not read. A cursor error gives null instead of an exception, and parentGetList
	// adds that null to its list.
	protected ParentInfo parseParentInfo(Cursor cr) {
		ParentInfo info;
		try {
			info = new ParentInfo();
			info.setID(cr.getString(0));
			info.setName(cr.getString(1));
			info.setSortLetter(cr.getString(2));
			info.setSex(cr.getString(3));
			info.setHeadImgUrl(cr.getString(4));
			info.setUserMobile(cr.getString(5));
			info.setSignature(cr.getString(6));
			info.setBirthday(cr.getString(7));
			info.setChildCode(cr.getString(8));
			info.setChildName(cr.getString(9));
			info.setRelative(cr.getString(10));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			info = null;
		}
		return info;
	}

	// ParentGetList，获取指定孩子的家长列表
	protected List<ParentInfo> parentGetList(String childCode) {
		// Returns every ParentTable row whose ChildCode matches exactly. An unknown code gives an
		// empty list, never null.
		List<ParentInfo> list = new ArrayList<ParentInfo>();

		Cursor cr = queryData("ParentTable", "ChildCode='" + sqlLiteralText(childCode) + "'", "", "");
		if (cr != null && cr.getCount() > 0) {
			while (cr.moveToNext()) {
				try {
					ParentInfo parentInfo = parseParentInfo(cr);
					list.add(parentInfo);
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}

		if (cr != null) {
			cr.close();
		}

		return list;
	}

	// Maps relation codes 0 to 5 to 爸爸, 妈妈, 爷爷, 奶奶, 外公 and 外婆 (father, mother, paternal
	// grandfather and grandmother, maternal grandfather and grandmother). Any other code,
	// including negatives, gives the generic 家长 (parent).
	protected String parseParentRelative(int relativeType) {
		String relative = "家长";
		switch (relativeType) {
		case 0:
			relative = "爸爸";
			break;

		case 1:
			relative = "妈妈";
			break;

		case 2:
			relative = "爷爷";
			break;

		case 3:
			relative = "奶奶";
			break;

		case 4:
			relative = "外公";
			break;

		case 5:
			relative = "外婆";
			break;
		}
		return relative;
	}

	/**************************************************************************
	 * Group表相关函数
	 */

	protected void createGroupTable() {
		// parseGroupInfo reads these columns back by position. GroupType and Flag are integers;
		// the rest are text.
		createTable("GroupTable", "GroupCode VARCHAR(1) PRIMARY KEY,"
				+ "GroupName NVARCHAR(2),"
				+ "SortLetter VARCHAR(1),"
				+ "GroupType INTEGER,"
				+ "GroupMembers VARCHAR(1),"
				+ "Flag INTEGER,"
				+ "MyName NVARCHAR(1),"
				+ "Remark NVARCHAR(2)");
	}

	protected void deleteGroupTable() {
		deleteTable("GroupTable");
	}

	// groupType and flag are written unquoted as numbers; everything else is quoted through
	// sqlLiteralText, in createGroupTable's column order.
	protected void addGroupInfo(String groupCode, String groupName, int groupType, String groupMembers, int flag, String myName, String remark) {
		String value = "'" + sqlLiteralText(groupCode) + "','"
				+ sqlLiteralText(groupName) + "','"
				+ sqlLiteralText(getSortLetter(groupName)) + "',"
				+ groupType + ",'"
				+ sqlLiteralText(groupMembers) + "',"
				+ flag + ",'"
				+ sqlLiteralText(myName) + "','"
				+ sqlLiteralText(remark) + "'";
		insertSingleData("GroupTable", value, true);
	}

	// A blank MyName column falls back to the UserName preference saved at login. Any cursor error
	// gives null.
	protected GroupInfo parseGroupInfo(Cursor cr) {
		GroupInfo info;
		try {
			info = new GroupInfo();
			info.setID(cr.getString(0));
			info.setName(cr.getString(1));
			info.setSortLetter(cr.getString(2));
			info.setGroupType(cr.getInt(3));
			info.setGroupMembers(cr.getString(4));
			info.setFlag(cr.getInt(5));

			String myName = cr.getString(6);
			if (MyUtils.isBlank(myName)) {
				myName = MyUtils.getSharedPreference(service).getString("UserName", "");
			}
			info.setMyName(myName);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			info = null;
		}
		return info;
	}

	// Returns the group for an exact GroupCode, or null when there is no match or the cursor is
	// null.
	protected GroupInfo getGroupInfo(String groupCode) {
		Cursor cr = queryData("GroupTable", "GroupCode='" + sqlLiteralText(groupCode) + "'", "", "");
		if (cr != null && cr.getCount() > 0) {
			while (cr.moveToNext()) {
				try {
					return parseGroupInfo(cr);
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}

		if (cr != null) {
			cr.close();
		}

		return null;
	}

	/**************************************************************************
	 * Notice表相关函数
	 */

	protected void initNoticeList(String schoolCode, boolean bParent) {
		// Drops this school's trunk-1 category rows, then lists categories through
		// getNoticeBranchType and refreshes the newest page of each. getNoticeBranchType refetches
		// only when no trunk-1 row exists for the parent flag at any school, so rows still cached
		// for other schools prevent a refetch.
		deleteData("NoticeTypeTable4", "SchoolCode='" + sqlLiteralText(schoolCode) + "' AND TrunkType=1");

		Cursor cr = getNoticeBranchType(bParent, schoolCode, 1, "");
		if (cr != null && cr.getCount() > 0) {
			while (cr.moveToNext()) {
				try {
					NoticeTypeInfo item = parseNoticeTypeInfo(cr);
					getNewNotice(item.getCategoryID(), item.getCategoryName(), "", 10, bParent);
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}
		if (cr != null) {
			cr.close();
		}
	}

	protected void initAlertList(String schoolCode, boolean bParent) {
		// Drops this school's reminder rows (TrunkType 0) and lets getNewNotice rebuild the single
		// reminder category, for example "0:S01:0:0" for a teacher.
		deleteData("NoticeTypeTable4", "SchoolCode='" + sqlLiteralText(schoolCode) + "' AND TrunkType=0");

		getNewNotice((bParent ? 1 + ":" : 0 + ":") + schoolCode + ":" + 0 + ":0", "温馨提示", "", 10, bParent);
	}

	// Creates both the category table and the detail table, which share the NoticeCategoryID key
	// format.
	protected void createNoticeTable(boolean bInit) {
		createNoticeTypeTable();
		createNoticeDetailTable();
	}

	// One row per category: NewMsgCnt is the unread count, and LastNoticeInfo and LastNoticeTime
	// describe the newest notice. getNewNotice, getOldNotice and saveNoticeInfo keep these fields
	// up to date.
	private void createNoticeTypeTable() {
		// 字段 NoticeCategoryID 由 ParentFlag:SchoolCode:TrunkType:BranchType 组成
		// 家长通知也使用此表
		createTable("NoticeTypeTable4", "NoticeCategoryID VARCHAR(1) PRIMARY KEY,"
				+ "NoticeCategoryName NVARCHAR(2),"
				+ "NewMsgCnt INTEGER,"
				+ "LastNoticeInfo NVARCHAR(2),"
				+ "LastNoticeTime DATETIME,"
				+ "SchoolCode VARCHAR(1),"
				+ "TrunkType INTEGER,"
				+ "BranchType VARCHAR(1),"
				+ "Remark NVARCHAR(2)");
	}

	// Builds the category key from its parts: a teacher, school S01, trunk 1 and branch 5 give
	// "0:S01:1:5". Because that key is the primary key, a later call for the same category writes
	// the same row key with the new count and last-notice text.
	protected void addNoticeTypeInfo(String categoryName, int newMsgCnt, String lastNoticeInfo, String lastNoticeTime, String schoolCode, int trunkType, String branchType, boolean bParent) {
		// 字段 NoticeCategoryID 由 ParentFlag:SchoolCode:TrunkType:BranchType 组成
		// 家长通知也使用此表
		String noticeCategoryID = (bParent ? "1" : "0") + ":" + schoolCode + ":" + trunkType + ":" + branchType;

		// lastNoticeInfo is escaped directly here, so a null value throws, unlike the fields
		// passed through sqlLiteralText.
		String content = lastNoticeInfo.replace("'", "''");
		String value = "'" + sqlLiteralText(noticeCategoryID) + "','"
				+ sqlLiteralText(categoryName) + "'," + newMsgCnt + ",'"
				+ content + "','"
				+ sqlLiteralText(lastNoticeTime) + "','"
				+ sqlLiteralText(schoolCode) + "',"
				+ trunkType + ",'"
				+ sqlLiteralText(branchType) + "','"
				+ "" + "'";
		insertSingleData("NoticeTypeTable4", value, true);
	}

	// Reads only the first five columns. School, trunk and branch are recovered later by splitting
	// the category ID.
	protected NoticeTypeInfo parseNoticeTypeInfo(Cursor cr) {
		NoticeTypeInfo item = new NoticeTypeInfo();
		item.setCategoryID(cr.getString(0));
		item.setCategoryName(cr.getString(1));
		item.setNewMsgCnt(cr.getInt(2));
		item.setLastNoticeInfo(cr.getString(3));
		item.setLastNoticeTime(cr.getString(4));

		return item;
	}

	public Map<String, Object> NoticeGetType(Map<String, Object> param, boolean bParent) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Passing "0" as the school makes getNoticeBranchType cover all of the user's schools when
		// it has to fetch, and rows come back with the newest LastNoticeTime first.
		// NoticeTrunkType must be an integer string, otherwise parseInt throws out of this method.
		result.put("Result", 5);

		int noticeTrunkType = Integer.parseInt("" + param.get("NoticeTrunkType"));
		List<NoticeTypeInfo> list = new ArrayList<NoticeTypeInfo>();
		Cursor cr = getNoticeBranchType(bParent, 0 + "", noticeTrunkType, "LastNoticeTime DESC");
		if (cr != null && cr.getCount() > 0) {
			while (cr.moveToNext()) {
				try {
					NoticeTypeInfo item = parseNoticeTypeInfo(cr);
					if (item != null) {
						list.add(item);
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}
		if (cr != null) {
			cr.close();
		}

		if (list.size() > 0) {
			result.put("Result", 0);
			result.put("List", list);
		}

		return result;
	}

	// Returns a cursor over the cached categories for the parent flag and trunk type, across all
	// schools. Only when none are cached does it fetch the school's notice types from the server,
	// store each one as trunk type 1 with a zero count, and query again. The caller closes the
	// cursor, which may still be empty or null.
	protected Cursor getNoticeBranchType(boolean bParent, String schoolCode, int noticeTrunkType, String orderBy) {
		// The LIKE prefix "1:%" or "0:%" selects parent or teacher categories; schoolCode is not
		// part of this filter.
		String condition = "NoticeCategoryID like '" + (bParent ? "1:%" : "0:%") + "' AND TrunkType=" + noticeTrunkType;
		Cursor cr = queryData("NoticeTypeTable4", condition, orderBy, "");
		if (cr == null || cr.getCount() == 0) {
			if (cr != null) {
				cr.close();
			}
			try {
				String commandStr = "Notice?";
				Map<String, Object> request = new HashMap<String, Object>();
				if (bParent) {
					request.put("reqTarget", "GetNoticeTypeParent");
				} else {
					request.put("reqTarget", "GetNoticeType");
				}

				// School "0" means every school: a parent makes one request per entry in
				// ChildArray, and a teacher makes one request for the CurUserInfo school. Any
				// other code fetches just that school.
				if (!schoolCode.equals(0 + "")) {
					request.put("schoolCode", schoolCode);
					String webCommand = makeWebCommand(commandStr, request, "");
					MyLogger.d(DEBUG, TAG, "Request=" + webCommand);

					if (!MyUtils.isBlank(webCommand)) {
						String response = MyJSONHelper.getResponse(webCommand);
						if (!MyUtils.isBlank(response)) {
							MyLogger.d(DEBUG, TAG, "Response=" + response);

							JSONObject rootObject = new JSONObject(response);
							int res = rootObject.getInt("Result");
							if (res == 1) {
								JSONArray jsonArray = rootObject.getJSONArray("Rows");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray.getJSONObject(i);

									String noticeCategoryName = "" + jsonObject.get("NoticeTypeName");
									// Every fetched type becomes a trunk-1 category whose branch
									// is the server's NoticeTypeId, with empty last-notice fields
									// until a refresh fills them.
									int trunkType = 1;
									String branchType = "" + jsonObject.get("NoticeTypeId");
									addNoticeTypeInfo(noticeCategoryName, 0, "", "", schoolCode, trunkType, branchType, bParent);
								}
							}
						}
					}
				} else {
					if (bParent) {
						JSONArray childArray = new JSONArray(MyUtils.getSharedPreference(service).getString("ChildArray", ""));
						for (int index = 0; index < childArray.length(); index++) {
							String string = childArray.getJSONObject(index).getString("SchoolCode");
							request.put("schoolCode", string);
							String webCommand = makeWebCommand(commandStr, request, "");
							MyLogger.d(DEBUG, TAG, "Request=" + webCommand);

							if (!MyUtils.isBlank(webCommand)) {
								String response = MyJSONHelper.getResponse(webCommand);
								if (!MyUtils.isBlank(response)) {
									MyLogger.d(DEBUG, TAG, "Response=" + response);

									JSONObject rootObject = new JSONObject(response);
									int res = rootObject.getInt("Result");
									if (res == 1) {
										JSONArray jsonArray = rootObject.getJSONArray("Rows");
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject jsonObject = jsonArray.getJSONObject(i);

											String noticeCategoryName = "" + jsonObject.get("NoticeTypeName");
											int trunkType = 1;
											String branchType = "" + jsonObject.get("NoticeTypeId");
											addNoticeTypeInfo(noticeCategoryName, 0, "", "", string, trunkType, branchType, bParent);
										}
									}
								}
							}
						}
					} else {
						String string = new JSONObject(MyUtils.getSharedPreference(service).getString("CurUserInfo", "")).getString("SchoolCode");
						request.put("schoolCode", string);
						String webCommand = makeWebCommand(commandStr, request, "");
						MyLogger.d(DEBUG, TAG, "Request=" + webCommand);

						if (!MyUtils.isBlank(webCommand)) {
							String response = MyJSONHelper.getResponse(webCommand);
							if (!MyUtils.isBlank(response)) {
								MyLogger.d(DEBUG, TAG, "Response=" + response);

								JSONObject rootObject = new JSONObject(response);
								int res = rootObject.getInt("Result");
								if (res == 1) {
									JSONArray jsonArray = rootObject.getJSONArray("Rows");
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonObject = jsonArray.getJSONObject(i);

										String noticeCategoryName = "" + jsonObject.get("NoticeTypeName");
										int trunkType = 1;
										String branchType = "" + jsonObject.get("NoticeTypeId");
										addNoticeTypeInfo(noticeCategoryName, 0, "", "", string, trunkType, branchType, bParent);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}

			// Queries again after the fetch. If the server returned nothing, this cursor is empty
			// again and no retry follows.
			cr = queryData("NoticeTypeTable4", condition, orderBy, "");
		}

		return cr;
	}

	public Map<String, Object> NoticeTypeUpdateStatus(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);

		// Recounts the unread detail rows for the category, with the wildcards of
		// makeQueryCondition applied, and stores the figure in NewMsgCnt as well as returning it.
		String noticeCategoryID = "" + param.get("NoticeCategoryID");

		int newMsgCnt = queryNewNoticeCnt(noticeCategoryID);
		updateData("NoticeTypeTable4", "NewMsgCnt=" + newMsgCnt, "NoticeCategoryID='" + sqlLiteralText(noticeCategoryID) + "'");
		result.put("Result", 0);
		result.put("NewMsgCnt", newMsgCnt);

		return result;
	}

	// Counts detail rows whose NoticeStatus text contains "HasRead":0. The LIKE relies on the
	// compact form that JSONObject.toString writes, with no space after the colon. A null cursor
	// counts as 0.
	private int queryNewNoticeCnt(String noticeCategoryID) {
		Cursor cr_detail = queryData("NoticeDetailTable5", makeQueryCondition(noticeCategoryID, "AND NoticeStatus like '%\"HasRead\":0%'"), "", "");
		int count = 0;
		if (cr_detail != null) {
			count = cr_detail.getCount();
		}

		if (cr_detail != null) {
			cr_detail.close();
		}

		return count;
	}

	// Turns a four-part category ID into a WHERE clause, treating a blank or "0" school or branch
	// as a wildcard. "1:0:1:0" becomes NoticeCategoryID like '1:%:1:%' (all schools, all
	// branches), while "0:S01:1:5" becomes an exact match. The flag and trunk parts are always
	// literal. condition2 must begin with its own AND, and an ID with fewer than four parts
	// throws.
	private String makeQueryCondition(String noticeCategoryID, String condition2) {
		String[] ids = noticeCategoryID.split(":");

		String tempStr = ids[0] + ":";
		tempStr = tempStr + ((MyUtils.isBlank(ids[1]) || ids[1].equals(0 + "")) ? "%:" : (ids[1] + ":"));
		tempStr = tempStr + ids[2] + ":";
		tempStr = tempStr + ((MyUtils.isBlank(ids[3]) || ids[3].equals(0 + "")) ? "%" : ids[3]);

		String condition;
		if (tempStr.contains("%")) {
			condition = "NoticeCategoryID like '" + sqlLiteralText(tempStr) + "'";
		} else {
			condition = "NoticeCategoryID='" + sqlLiteralText(tempStr) + "'";
		}
		if (!MyUtils.isBlank(condition2)) {
			condition = condition + " " + condition2;
		}

		return condition;
	}

	// The ID column joins the category ID and the server notice ID, so the same notice filed under
	// two categories gives two rows. NoticeStatus holds the JSON flags built from
	// parseNoticeStatus.
	private void createNoticeDetailTable() {
		// 字段 NoticeCategoryID 由 ParentFlag:SchoolCode:TrunkType:BranchType 组成
		createTable("NoticeDetailTable5", "ID VARCHAR(1) PRIMARY KEY,"
				+ "NoticeID VARCHAR(1),"
				+ "SendUserCode VARCHAR(1),"
				+ "SendUserName VARCHAR(1),"
				+ "NoticeType INTEGER,"
				+ "NoticeTitle NVARCHAR(2),"
				+ "NoticeDescription NVARCHAR(2),"
				+ "NoticeContent NVARCHAR(2),"
				+ "NoticeTime DATETIME,"
				+ "NoticeStatus VARCHAR(1),"
				+ "NoticeCategoryID VARCHAR(1),"
				+ "Remark NVARCHAR(2)");
	}

	// noticeFormat is written unquoted. Title and description are escaped directly and throw if
	// null; the other fields go through sqlLiteralText. Example: category "0:S01:1:5" and notice
	// 123 give the ID "0:S01:1:5:123".
	protected void addNoticeInfo(String noticeID, String sendUserCode, String sendUserName, int noticeFormat, String noticeTitle, String noticeDescription, String noticeContent, String noticeTime,
			String noticeStatus, String noticeCategoryID) {
		String title = noticeTitle.replace("'", "''");
		String description = noticeDescription.replace("'", "''");
		String value = "'" + sqlLiteralText(noticeCategoryID + ":" + noticeID) + "','"
				+ sqlLiteralText(noticeID) + "','"
				+ sqlLiteralText(sendUserCode) + "','"
				+ sqlLiteralText(sendUserName) + "',"
				+ noticeFormat + ",'"
				+ title + "','"
				+ description + "','"
				+ sqlLiteralText(noticeContent) + "','"
				+ sqlLiteralText(noticeTime) + "','"
				+ sqlLiteralText(noticeStatus) + "','"
				+ sqlLiteralText(noticeCategoryID) + "','"
				+ "" + "'";
		insertSingleData("NoticeDetailTable5", value, true);
	}

	// Skips column 1 (the bare NoticeID) and the category column, so getID returns the full
	// composite ID, which NoticeReplying cuts back to the part after the last colon.
	protected NoticeInfo parseNoticeInfo(Cursor cr) {
		NoticeInfo item = new NoticeInfo();
		item.setID(cr.getString(0));
		item.setSendUserCode(cr.getString(2));
		item.setSendUserName(cr.getString(3));
		item.setType(cr.getInt(4));
		item.setTitle(cr.getString(5));
		item.setDescription(cr.getString(6));
		item.setContent(cr.getString(7));
		item.setTime(cr.getString(8));
		item.setNoticeStatus(cr.getString(9));

		return item;
	}

	public Map<String, Object> NoticeUpdateStatus(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);

		// Overwrites the stored status JSON of one detail row, matched by its composite ID.
		updateData("NoticeDetailTable5", "NoticeStatus='" + sqlLiteralText(param.get("NoticeStatus")) + "'", "ID='" + sqlLiteralText(param.get("NoticeID")) + "'");
		return result;
	}

	// Files one pushed notice: stores its detail row as unread, raises the category's NewMsgCnt by
	// one, makes it the category's latest notice, and returns both model objects for display.
	// MsgType is the trunk type, so a reminder (0) gets a title of the form 【ModulName】 Title. The
	// category name written is ModulName for every trunk. A missing field throws; the exception is
	// logged and nothing after that point is written.
	@SuppressWarnings("null")
	protected Map<String, Object> saveNoticeInfo(JSONObject jsonObject, String schoolCode, boolean bParent) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);

		try {
			int trunkType = Integer.parseInt("" + jsonObject.get("MsgType"));
			String noticeID = "" + jsonObject.get("id");
			String senderCode = "" + jsonObject.get("SendCode");
			String senderName = "" + jsonObject.get("SendName");
			if (MyUtils.isBlank(senderName)) {
				senderName = "佚名";
			}

			String noticeTitle = "" + jsonObject.get("Title");
			if (trunkType == 0) {
				noticeTitle = "【" + jsonObject.get("ModulName") + "】" + " " + jsonObject.get("Title");
			}
			String noticeTime = MyTimeHelper.formatTimeStr("" + jsonObject.get("AddTime"));
			String noticeDescription = "" + jsonObject.get("Description");

			String noticeContent = "" + jsonObject.get("JsonPushMsgCenterDetailUrl");
			int noticeFormat = parseNoticeFormat(noticeContent);
			String noticeStatusStr = "";

			// An empty status string gives the default flags, and HasRead is then forced to 0 so
			// that queryNewNoticeCnt counts the new notice as unread.
			JSONObject noticeStatus = parseNoticeStatus(noticeStatusStr);
			noticeStatus.put("HasRead", 0);

			String branchType = "" + jsonObject.get("NoticeType");
			String noticeCategoryID = (bParent ? 1 : 0) + ":" + schoolCode + ":" + trunkType + ":" + branchType;
			addNoticeInfo(noticeID, senderCode, senderName, noticeFormat, noticeTitle, noticeDescription, noticeContent, noticeTime, noticeStatus.toString(), noticeCategoryID);

			String noticeCategoryName = "" + jsonObject.get("ModulName");
			int newMsgCnt = 0;
			String condition = "NoticeCategoryID='" + sqlLiteralText(noticeCategoryID) + "'";
			Cursor cr = queryData("NoticeTypeTable4", condition, "", "");
			// Reads the stored count before adding one, so a category not yet cached starts from 0
			// and its first pushed notice gives a count of 1.
			if (cr != null && cr.getCount() > 0) {
				while (cr.moveToNext()) {
					try {
						NoticeTypeInfo noticeTypeInfo = parseNoticeTypeInfo(cr);
						newMsgCnt = noticeTypeInfo.getNewMsgCnt();
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
					}
				}
			}

			if (cr != null) {
				cr.close();
			}
			newMsgCnt++;
			addNoticeTypeInfo(noticeCategoryName, newMsgCnt, noticeTitle, noticeTime, schoolCode, trunkType, branchType, bParent);

			NoticeInfo noticeInfo = new NoticeInfo();
			noticeInfo.setID(noticeCategoryID + ":" + noticeID);
			noticeInfo.setSendUserCode(senderCode);
			noticeInfo.setSendUserName(senderName);
			noticeInfo.setType(noticeFormat);
			noticeInfo.setTitle(noticeTitle);
			noticeInfo.setDescription(noticeDescription);
			noticeInfo.setContent(noticeContent);
			noticeInfo.setTime(noticeTime);
			noticeInfo.setNoticeStatus(noticeStatus.toString());
			noticeInfo.setNoticeCategoryID(noticeCategoryID);

			NoticeTypeInfo noticeTypeInfo = new NoticeTypeInfo();
			noticeTypeInfo.setCategoryID(noticeCategoryID);
			noticeTypeInfo.setCategoryName(noticeCategoryName);
			noticeTypeInfo.setNewMsgCnt(newMsgCnt);
			noticeTypeInfo.setLastNoticeInfo(noticeTitle);
			noticeTypeInfo.setLastNoticeTime(noticeTime);

			result.put("NoticeInfo", noticeInfo);
			result.put("NoticeTypeInfo", noticeTypeInfo);
			result.put("Result", 0);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	public Map<String, Object> NoticeGetList(Map<String, Object> param, boolean bParent) {
		Map<String, Object> result = new HashMap<String, Object>();
		// StartIndex selects the mode. 0 refreshes the newest page from the server and then reads
		// ten rows from the cache. 1 reads those ten rows from the cache only. Any higher value
		// reads ten rows older than LastNotice's time and fetches that server page only when the
		// cache has none. With school "0" each school is fetched separately, but the rows are read
		// back through the wildcard condition.
		result.put("Result", 5);

		try {
			// StartIndex must be an Integer. A missing value throws on unboxing, and the method
			// returns Result 5.
			int startIndex = (Integer) param.get("StartIndex");
			result.put("StartIndex", startIndex);

			String noticeCategoryID = "" + param.get("NoticeCategoryID");
			String[] tempStr = noticeCategoryID.split(":");
			String schoolCode = tempStr[1];
			int trunkType = Integer.parseInt(tempStr[2]);
			String branchType = tempStr[3];
			String noticeCategoryName = "" + param.get("NoticeCategoryName");

			List<NoticeInfo> list = new ArrayList<NoticeInfo>();
			if (startIndex == 0) {
				try {
					if (!schoolCode.equals(0 + "")) {
						getNewNotice(noticeCategoryID, noticeCategoryName, "", 10, bParent);
					} else {
						if (schoolCode.equals(0 + "")) {
							if (bParent) {
								JSONArray childArray = new JSONArray(MyUtils.getSharedPreference(service).getString("ChildArray", ""));
								for (int i = 0; i < childArray.length(); i++) {
									getNewNotice(1 + ":" + childArray.getJSONObject(i).getString("SchoolCode") + ":" + trunkType + ":" + branchType, noticeCategoryName, "", 10, bParent);
								}
							} else {
								JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(service).getString("CurUserInfo", ""));
								// A teacher's all-school refresh always asks for branch 0 of the
								// CurUserInfo school, whatever branch the given ID carries.
								getNewNotice(0 + ":" + curUserInfo.getString("SchoolCode") + ":" + trunkType + ":0", noticeCategoryName, "", 10, bParent);
							}
						}
					}

					Cursor cr_detail = queryData("NoticeDetailTable5", makeQueryCondition(noticeCategoryID, ""), "NoticeTime DESC", "0,10");
					if (cr_detail != null && cr_detail.getCount() > 0) {
						while (cr_detail.moveToNext()) {
							try {
								NoticeInfo noticeInfo = parseNoticeInfo(cr_detail);
								if (noticeInfo != null) {
									list.add(noticeInfo);
								}
							} catch (Exception e) {
								MyExceptionHelper.printStackTrace(e);
							}
						}
					}
					if (cr_detail != null) {
						cr_detail.close();
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			} else if (startIndex == 1) {
				Cursor cr_detail = queryData("NoticeDetailTable5", makeQueryCondition(noticeCategoryID, ""), "NoticeTime DESC", "0,10");
				if (cr_detail != null && cr_detail.getCount() > 0) {
					while (cr_detail.moveToNext()) {
						try {
							NoticeInfo item = parseNoticeInfo(cr_detail);
							if (item != null) {
								list.add(item);
							}

						} catch (Exception e) {
							MyExceptionHelper.printStackTrace(e);
						}
					}
				}
				if (cr_detail != null) {
					cr_detail.close();
				}
			} else {
				// LastNotice must be the oldest NoticeInfo shown so far. Its time is compared as
				// text with NoticeTime, so both must use the formatted form the fetch stores.
				NoticeInfo lastNotice = (NoticeInfo) param.get("LastNotice");
				Cursor cr_detail = queryData("NoticeDetailTable5", makeQueryCondition(noticeCategoryID, "AND NoticeTime<'" + sqlLiteralText(lastNotice.getTime()) + "'"), "NoticeTime DESC", "0,10");
				if (cr_detail == null || cr_detail.getCount() <= 0) {
					if (cr_detail != null) {
						cr_detail.close();
					}

					if (!schoolCode.equals(0 + "")) {
						getOldNotice(noticeCategoryID, startIndex, 10, bParent);
					} else {
						if (schoolCode.equals(0 + "")) {
							if (bParent) {
								JSONArray childArray = new JSONArray(MyUtils.getSharedPreference(service).getString("ChildArray", ""));
								for (int i = 0; i < childArray.length(); i++) {
									// The server offset is shared among a parent's children:
									// StartIndex 20 with two children asks each school from offset
									// 10, using integer division.
									getOldNotice(1 + ":" + childArray.getJSONObject(i).getString("SchoolCode") + ":" + trunkType + ":" + branchType, startIndex / childArray.length(), 10, bParent);
								}
							} else {
								JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(service).getString("CurUserInfo", ""));
								getOldNotice(0 + ":" + curUserInfo.getString("SchoolCode") + ":" + trunkType + ":0", startIndex, 10, bParent);
							}
						}
					}
					cr_detail = queryData("NoticeDetailTable5", makeQueryCondition(noticeCategoryID, "AND NoticeTime<'" + sqlLiteralText(lastNotice.getTime()) + "'"), "NoticeTime DESC", "0,10");
				}
				if (cr_detail != null && cr_detail.getCount() > 0) {
					while (cr_detail.moveToNext()) {
						try {
							NoticeInfo item = parseNoticeInfo(cr_detail);
							if (item != null) {
								list.add(item);
							}
						} catch (Exception e) {
							MyExceptionHelper.printStackTrace(e);
						}
					}
				}
				if (cr_detail != null) {
					cr_detail.close();
				}
			}
			if (list.size() > 0) {
				result.put("Result", 0);
				result.put("List", list);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	private boolean getNewNotice(String noticeCategoryID, String noticeCategoryName, String lastNoticeTime, int pageSize, boolean bParent) {
		boolean bResult = false;
		String[] tempStr = noticeCategoryID.split(":");
		String schoolCode = tempStr[1];
		int trunkType = Integer.parseInt(tempStr[2]);
		String branchType = tempStr[3];

		int startIndex = 0;
		JSONArray jsonArray = queryNoticeList(schoolCode, trunkType, branchType, startIndex, pageSize, bParent);
		if (jsonArray != null) {
			// The cached rows for the category, with wildcards applied, are deleted only when the
			// server answered. A failed fetch returns null and keeps the old rows, while an empty
			// answer clears them.
			deleteData("NoticeDetailTable5", makeQueryCondition(noticeCategoryID, ""));
		}

		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String noticeTime = MyTimeHelper.formatTimeStr("" + jsonObject.get("AddTime"));
					if (!MyUtils.isBlank(lastNoticeTime) && MyTimeHelper.DateTimeCompare(noticeTime, lastNoticeTime) <= 0)
						break;

					String noticeID;
					// Reminders (trunk 0) carry their ID in "id" and get the 【ModulName】 title
					// prefix; other notices use "NoticeId". A non-blank lastNoticeTime above ends
					// the copy at the first notice that is not newer than it.
					if (trunkType == 0) {
						noticeID = "" + jsonObject.get("id");
					} else {
						noticeID = "" + jsonObject.get("NoticeId");
					}

					String senderName = "" + jsonObject.get("SendName");
					if (MyUtils.isBlank(senderName)) {
						senderName = "佚名";
					}
					String senderCode = "" + jsonObject.get("SendCode");

					String noticeTitle = "" + jsonObject.get("Title");
					if (trunkType == 0) {
						noticeTitle = "【" + jsonObject.get("ModulName") + "】" + " " + jsonObject.get("Title");
					}
					String noticeDescription = "" + jsonObject.get("Description");

					String noticeContent = "" + jsonObject.get("JsonPushMsgCenterDetailUrl");
					int noticeFormat = parseNoticeFormat(noticeContent);

					String noticeStatusStr = "";
					JSONObject noticeStatus = parseNoticeStatus(noticeStatusStr);
					// Trunk-1 notices take their flags from the server. RecvFlag 0 means unread, 2
					// means replied (and therefore read), and any other non-zero value means read
					// without a reply; a non-zero RecvType means a reply is wanted. Reminders keep
					// the defaults of parseNoticeStatus, which mark them read.
					if (trunkType != 0) {
						noticeStatus.put("HasRead", jsonObject.getInt("RecvFlag") == 0 ? 0 : 1);
						noticeStatus.put("NeedReply", jsonObject.getInt("RecvType") == 0 ? 0 : 1);
						noticeStatus.put("HasReply", jsonObject.getInt("RecvFlag") == 2 ? 1 : 0);
						noticeStatus.put("HasAttach", 0);
					}

					addNoticeInfo(noticeID, senderCode, senderName, noticeFormat, noticeTitle, noticeDescription, noticeContent, noticeTime, noticeStatus.toString(), noticeCategoryID);
					bResult = true;
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}

		// After the copy, the category row is rewritten with the unread count and the title and
		// time of the newest cached notice. When nothing is cached it gets zero and the <暂无内容>
		// placeholder instead.
		int newMsgCnt = queryNewNoticeCnt(noticeCategoryID);
		Cursor cr_top = queryData("NoticeDetailTable5", makeQueryCondition(noticeCategoryID, ""), "NoticeTime DESC", "0,1");
		if (cr_top != null && cr_top.getCount() > 0) {
			while (cr_top.moveToNext()) {
				try {
					NoticeInfo latestItem = parseNoticeInfo(cr_top);
					addNoticeTypeInfo(noticeCategoryName, newMsgCnt, latestItem.getTitle(), latestItem.getTime(), schoolCode, trunkType, branchType, bParent);
					break;
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		} else {
			addNoticeTypeInfo(noticeCategoryName, 0, "<暂无内容>", "", schoolCode, trunkType, branchType, bParent);
		}

		if (cr_top != null) {
			cr_top.close();
		}

		return bResult;
	}

	// Fetches the page starting at startIndex and adds its rows to the cache without deleting
	// anything, then refreshes only NewMsgCnt, leaving the category's last-notice text unchanged.
	// Returns true if at least one row was stored.
	private boolean getOldNotice(String noticeCategoryID, int startIndex, int pageSize, boolean bParent) {
		boolean bResult = false;
		String[] tempStr = noticeCategoryID.split(":");
		String schoolCode = tempStr[1];
		int trunkType = Integer.parseInt(tempStr[2]);
		String branchType = tempStr[3];

		JSONArray jsonArray = queryNoticeList(schoolCode, trunkType, branchType, startIndex, pageSize, bParent);
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					String noticeID = "" + jsonObject.get(trunkType == 0 ? "id" : "NoticeId");
					String senderCode = "" + jsonObject.get("SendCode");
					String senderName = "" + jsonObject.get("SendName");
					if (MyUtils.isBlank(senderName)) {
						senderName = "佚名";
					}

					String noticeTitle = "" + jsonObject.get("Title");
					if (trunkType == 0) {
						noticeTitle = "【" + jsonObject.get("ModulName") + "】" + " " + jsonObject.get("Title");
					}
					String noticeTime = MyTimeHelper.formatTimeStr("" + jsonObject.get("AddTime"));
					String noticeDescription = "" + jsonObject.get("Description");
					String noticeContent = "" + jsonObject.get("JsonPushMsgCenterDetailUrl");
					int noticeFormat = parseNoticeFormat(noticeContent);

					String noticeStatusStr = "";
					JSONObject noticeStatus = parseNoticeStatus(noticeStatusStr);
					if (trunkType != 0) {
						noticeStatus.put("HasRead", jsonObject.getInt("RecvFlag") == 0 ? 0 : 1);
						noticeStatus.put("NeedReply", jsonObject.getInt("RecvType") == 0 ? 0 : 1);
						noticeStatus.put("HasReply", jsonObject.getInt("RecvFlag") == 2 ? 1 : 0);
						noticeStatus.put("HasAttach", 0);
					}

					addNoticeInfo(noticeID, senderCode, senderName, noticeFormat, noticeTitle, noticeDescription, noticeContent, noticeTime, noticeStatus.toString(), noticeCategoryID);
					bResult = true;
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}

		int newMsgCnt = queryNewNoticeCnt(noticeCategoryID);
		updateData("NoticeTypeTable4", "NewMsgCnt=" + newMsgCnt, "NoticeCategoryID='" + sqlLiteralText(noticeCategoryID) + "'");

		return bResult;
	}

	// Normalises a status JSON to the four flags HasRead, NeedReply, HasReply and HasAttach. A
	// blank string gives 1, 0, 1, 0: read, with nothing pending. For non-blank text each key is
	// copied, so a missing key throws, and the partly filled object is returned after logging.
	protected JSONObject parseNoticeStatus(String noticeStatusStr) {
		JSONObject noticeStatus = new JSONObject();
		try {
			if (MyUtils.isBlank(noticeStatusStr)) {
				noticeStatus.put("HasRead", 1);
				noticeStatus.put("NeedReply", 0);
				noticeStatus.put("HasReply", 1);
				noticeStatus.put("HasAttach", 0);
			} else {
				JSONObject tempSendStatus = new JSONObject(noticeStatusStr);
				noticeStatus.put("HasRead", tempSendStatus.get("HasRead"));
				noticeStatus.put("NeedReply", tempSendStatus.get("NeedReply"));
				noticeStatus.put("HasReply", tempSendStatus.get("HasReply"));
				noticeStatus.put("HasAttach", tempSendStatus.get("HasAttach"));
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return noticeStatus;
	}

	// Requests one page of notices from the Notice endpoint, with an inclusive endIndex:
	// startIndex 0 and pageSize 10 ask for 0 to 9. Trunk 0 asks for reminders with type 0, and
	// trunk 1 for the given branch; parent and teacher accounts use different parameter names. Any
	// other trunk type, a blank reply, a Result other than 1 or an exception gives null, which
	// getNewNotice treats as a failed fetch.
	private JSONArray queryNoticeList(String schoolCode, int trunkType, String branchType, int startIndex, int pageSize, boolean bParent) {
		try {
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("schoolcode", schoolCode);
			request.put("startIndex", startIndex);
			request.put("endIndex", startIndex + pageSize - 1);

			String commandStr = "";
			if (trunkType == 0) {
				commandStr = "Notice?";

				if (bParent) {
					request.put("reqTarget", "GetReminderParentList");
					request.put("recvParentCode", MyUtils.getSharedPreference(service).getString("UserCode", ""));
					request.put("noticeTypeParentId", 0);
				} else {
					request.put("reqTarget", "GetReminderList");
					request.put("RecvTeachCode", MyUtils.getSharedPreference(service).getString("UserCode", ""));
					request.put("NoticeTypeID", 0);
				}
			} else if (trunkType == 1) {
				commandStr = "Notice?";

				if (bParent) {
					request.put("reqTarget", "GetNoticeParentList");
					request.put("recvParentCode", MyUtils.getSharedPreference(service).getString("UserCode", ""));
					request.put("noticeTypeParentId", branchType);
				} else {
					request.put("reqTarget", "GetNoticeList");
					request.put("RecvTeachCode", MyUtils.getSharedPreference(service).getString("UserCode", ""));
					request.put("NoticeTypeID", branchType);
				}
			}

			if (!MyUtils.isBlank(commandStr)) {
				String webCommand = makeWebCommand(commandStr, request, "");
				MyLogger.d(DEBUG, TAG, "Request=" + webCommand);
				if (!MyUtils.isBlank(webCommand)) {
					String response = MyJSONHelper.getResponse(webCommand);
					if (!MyUtils.isBlank(response)) {
						JSONObject rootObject = new JSONObject(response);
						int res = rootObject.getInt("Result");
						if (res == 1) {
							return rootObject.getJSONArray("Rows");
						}
					}
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return null;
	}

	// Classifies a notice by its JSON content array. Blank, unparsable or empty content gives 1. A
	// single element gives 1 with neither ImgUrl nor MsgUrl, 2 with only MsgUrl, and 5 with
	// ImgUrl; two or more elements give 6. In the image case the picture is also downloaded in the
	// background into USER_DATA_NOTICE. A missing ImgUrl or MsgUrl key throws and leaves the value
	// at 1.
	protected int parseNoticeFormat(String noticeContent) {
		int noticeFormat = 1;
		try {
			if (!MyUtils.isBlank(noticeContent)) {
				JSONArray contentArray = new JSONArray(noticeContent);
				int noticeCnt = contentArray.length();
				if (noticeCnt == 0) {
					noticeFormat = 1;
				} else if (noticeCnt == 1) {
					JSONObject noticeObject = contentArray.getJSONObject(0);

					String imageUrl = noticeObject.getString("ImgUrl");
					if (MyUtils.isBlank(imageUrl)) {
						if (MyUtils.isBlank(noticeObject.getString("MsgUrl"))) {
							noticeFormat = 1;
						} else {
							noticeFormat = 2;
						}
					} else {
						String picName = imageUrl.substring(imageUrl.lastIndexOf("/"));
						downloadFileAsync(imageUrl, APP_DATA.USER_DATA_NOTICE + picName);

						noticeFormat = 5;
					}
				} else {
					noticeFormat = 6;
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return noticeFormat;
	}

	public Map<String, Object> NoticeReply(Map<String, Object> param, boolean bParent) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Only queues the reply. When CurUserInfo has a school and a user code, param becomes
		// ServiceTask 84 and Result is 0 at once; ImageList is replaced by a fresh list copying
		// the caller's pictures, so the caller's map changes too. A missing school or user code
		// leaves Result 6 with no message.
		result.put("Result", 6);

		try {
			JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(service).getString("CurUserInfo", ""));
			String schoolCode = curUserInfo.getString("SchoolCode");
			String sendCode = curUserInfo.getString("UserCode");
			if (!MyUtils.isBlank(schoolCode) && !MyUtils.isBlank(sendCode)) {
				List<PictureInfo> imageList = new ArrayList<PictureInfo>();
				if (param.get("ImageList") != null) {
					imageList.addAll((List<PictureInfo>) param.get("ImageList"));
				}

				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				param.put("ImageList", imageList);
				taskList.add(new ServiceTask(84, param));
				TaskService.AddToTaskQuene(false, taskList);

				result.put("Result", 0);
				result.put("ErrMsg", "请求已提交,后台发送中...");
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	public Map<String, Object> NoticeReplying(Map<String, Object> param, boolean bParent) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Sends a reply under a progress notification: pictures are uploaded first, then the reply
		// is posted to NoticeReplay. The notification is hidden at the end on every path, failures
		// included.
		result.put("Result", 6);

		String noticeTitle = "" + param.get("NoticeTitle");
		try {
			showActionNotification(R.drawable.ic_launcher, "回复通知:" + noticeTitle, service.getString(R.string.app_name), 0 + "%", null, 0);

			JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(service).getString("CurUserInfo", ""));
			String schoolCode = curUserInfo.getString("SchoolCode");
			String sendCode = curUserInfo.getString("UserCode");
			if (!MyUtils.isBlank(schoolCode) && !MyUtils.isBlank(sendCode)) {
				// 上传图片
				boolean postPicSuccess = true;
				String picUrl = "";
				try {
					if (param.get("ImageList") != null) {
						List<PictureInfo> imageList = (List<PictureInfo>) param.get("ImageList");
						picUrl = uploadNoticePicture(noticeTitle, imageList);

						// uploadNoticePicture returns a comma list of URLs on success or the
						// server's text on failure. Only text starting with "http:" counts as
						// success, and an empty string (no pictures) lets the reply go on without
						// pictures.
						if (!MyUtils.isBlank(picUrl) && !picUrl.startsWith("http:")) {
							postPicSuccess = false;
							result.put("ErrMsg", picUrl);
						}
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
					postPicSuccess = false;

					// On an upload exception, the NoticeSendTable row matched by NoticeTime gets
					// Flag -1.
					updateData("NoticeSendTable", "Flag=-1", "NoticeTime='" + sqlLiteralText(param.get("NoticeTime")) + "'");

					result.put("ErrMsg", "上传图片出错");
				}

				if (postPicSuccess) {
					try {
						updateActionPercent(R.drawable.ic_launcher, "回复通知:" + noticeTitle, 90, "正在提交回复...", null, 0);
						List<BasicNameValuePair> postParam = new ArrayList<BasicNameValuePair>();
						postParam.add(new BasicNameValuePair("restype", bParent ? "1" : "0"));

						String noticeID = "" + param.get("NoticeID");
						// Only the server's own notice ID is sent: "0:S01:1:5:123" yields "123".
						postParam.add(new BasicNameValuePair("noticeid", noticeID.substring(noticeID.lastIndexOf(":") + 1)));
						postParam.add(new BasicNameValuePair("picurl", picUrl));
						postParam.add(new BasicNameValuePair("description", "" + param.get("ReplyContent")));
						postParam.add(new BasicNameValuePair("recvcode", MyUtils.getSharedPreference(service).getString("UserCode", "")));
						String strResult = MyHttpUtils.httpPost(APP_DEFINE.SERVICE_API_PATH + "NoticeReplay", postParam);

						if (!MyUtils.isBlank(strResult)) {
							MyLogger.d(DEBUG, TAG, "NoticeReplay, result=" + strResult);

							// The reply is a JSON object wrapped as a quoted string, so the outer
							// quotes are cut and the escaped quotes restored: "{\"Result\":1}"
							// becomes {"Result":1}. A Result above 0 is success; otherwise Message
							// is passed back as ErrMsg.
							String tempStr = strResult.substring(1, strResult.length() - 1).replace("\\\"", "\"");
							MyLogger.d(DEBUG, TAG, "NoticeReplay, result=" + tempStr);

							JSONObject jsonObject = new JSONObject(tempStr);
							int res = jsonObject.getInt("Result");
							if (res > 0) {
								result.put("Result", 0);
								result.put("ErrMsg", param.get("NoticeTitle") + " 发送成功");
							} else {
								result.put("ErrMsg", "" + jsonObject.get("Message"));
							}
						}
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
						result.put("ErrMsg", "提交回复出错");
					}
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		hideActionNotification();
		return result;
	}

	// Uploads the pictures in order and joins the returned URLs with commas, so two uploads give
	// "U1,U2". A blank location or name ends the loop early with what was already collected. The
	// first reply that does not start with "http:" replaces the whole result and stops the loop,
	// so callers see only that text. An exception for one picture, such as a null upload reply, is
	// logged and the next picture is tried.
	protected String uploadNoticePicture(String noticeTitle, List<PictureInfo> imageList) {
		String picUrl = "";
		for (int i = 0; i < imageList.size(); i++) {
			try {
				PictureInfo picItem = imageList.get(i);
				String srcFile = "" + picItem.getLocation();
				String desFileName = "" + picItem.getName();

				MyLogger.d(DEBUG, TAG, "uploadNoticePicture, image" + i);
				MyLogger.d(DEBUG, TAG, "uploadNoticePicture, srcFile=" + srcFile);
				MyLogger.d(DEBUG, TAG, "uploadNoticePicture, desFileName=" + desFileName);

				if (MyUtils.isBlank(srcFile) || MyUtils.isBlank(desFileName)) {
					break;
				}
				// Progress shows 0, 30 and 60 percent for the first three pictures; NoticeReplying
				// then sets 90 for the post.
				updateActionPercent(R.drawable.ic_launcher, "回复通知:" + noticeTitle, 0 + i * 30, "正在上传图片" + (i + 1) + "...", null, 0);

				String cacheFilePath = APP_DATA.USER_DATA_CACHE_NOTICE + "/" + desFileName;
				// A file already in the notice cache is uploaded as it is. Any other file first
				// gets chmod 777 and is re-encoded into the cache as JPEG at quality 100, passing
				// 1080 by 1080 to getPicFromLocal.
				if (!srcFile.equals(cacheFilePath)) {
					// 添加缓存图片
					String[] command = {"chmod", "777", srcFile};
					ProcessBuilder builder = new ProcessBuilder(command);
					builder.start();
					// 从本地获取缩放图片
					MyPictureHelper.saveBitmap(cacheFilePath, MyPictureHelper.getPicFromLocal(srcFile, 1080, 1080), Bitmap.CompressFormat.JPEG, 100);
				}

				Map<String, Object> request = new HashMap<String, Object>();
				request.put("fileName", desFileName);
				// resType 0 is sent for notice pictures; uploadHonorPicture sends 4 to the same
				// endpoint.
				request.put("resType", 0);
				String response = uploadFile(APP_DEFINE.SERVICE_PATH + "api/MidSchoolUploadApi", cacheFilePath, "image/pjpeg", desFileName, request);
				response = response.replace("\"", "");
				if (!MyUtils.isBlank(response) && response.startsWith("http:")) {
					if (!MyUtils.isBlank(picUrl)) {
						picUrl = picUrl + ",";
					}

					picUrl = picUrl + response;
				} else {
					picUrl = "" + response;
					break;
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}

		return picUrl;
	}

	/**************************************************************************
	 * FaXian表相关函数
	 */

	protected void createFaXianTable() {
		// ID and ParentID are composite "school:id:user" keys built by addFaXianInfo, so each
		// school and user keeps its own menu tree. ItemGroup values are written quoted, so sorting
		// by that column compares text.
		createTable("FaXianTable1", "ID VARCHAR(1) PRIMARY KEY,"
				+ "Name NVARCHAR(2),"
				+ "ItemIcon  VARCHAR(1),"
				+ "DisplayMode INTEGER,"
				+ "TargetUrl  VARCHAR(1),"
				+ "ModelParam  VARCHAR(1),"
				+ "IsDisplay INTEGER,"
				+ "ItemGroup  VARCHAR(1),"
				+ "ParentID  VARCHAR(1),"
				+ "Remark NVARCHAR(2)");
	}

	// Drops both FaXianTable1 and the unnumbered FaXianTable name.
	protected void deleteFaXianTable() {
		deleteTable("FaXianTable");
		deleteTable("FaXianTable1");
	}

	// Example: school S01, item 12, parent 0 and user U5 give ID "S01:12:U5" and ParentID
	// "S01:0:U5". FaXianGetList finds top-level items through that ":0:" part. itemGroup is
	// written inside quotes even though it is an int.
	protected void addFaXianInfo(String id, String name, String itemIcon, int displayMode, String targetUrl, String modelParam, int isDisplay, int itemGroup, String parentId, String schoolCode,
			String userCode) {
		String value = "'" + sqlLiteralText(schoolCode + ":" + id + ":" + userCode) + "','"
				+ sqlLiteralText(name) + "','"
				+ sqlLiteralText(itemIcon) + "',"
				+ displayMode + ",'"
				+ sqlLiteralText(targetUrl) + "','"
				+ sqlLiteralText(modelParam) + "',"
				+ isDisplay + ",'"
				+ itemGroup + "','"
				+ sqlLiteralText(schoolCode + ":" + parentId + ":" + userCode) + "','"
				+ "" + "'";
		insertSingleData("FaXianTable1", value, true);
	}

	// Returns the composite ID and ParentID unchanged; GroupID is read from the ItemGroup column
	// with getInt.
	protected FaXianInfo parseFaXianInfo(Cursor cr) {
		FaXianInfo item = new FaXianInfo();
		item.setID(cr.getString(0));
		item.setName(cr.getString(1));
		item.setIconUrl(cr.getString(2));
		item.setDisplayMode(cr.getInt(3));
		item.setTargetUrl(cr.getString(4));
		item.setModelParams(cr.getString(5));
		item.setIsDisplay(cr.getInt(6));
		item.setGroupID(cr.getInt(7));
		item.setParentID(cr.getString(8));

		return item;
	}

	// Downloads the user's discovery menu and stores one row per item. identify is sent as text,
	// and identify 3 also sends studentCode and keys the rows by it instead of userCode. Each icon
	// is downloaded synchronously before its row is written. Items matched by display text (报修报损,
	// 请假, 教视风采, 新建通知) or by targetUrl prefix get displayMode 1 and a "Local:" target, and two of
	// them carry childInfo as modelParam. Any exception abandons the remaining items.
	protected void faxianInit(int identify, String schoolCode, String userCode, String studentCode, JSONObject childInfo) {
		try {
			String commandStr = "IndividuationModul?";
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("reqTarget", "GetModulList");
			request.put("schoolCode", schoolCode);
			request.put("userCode", userCode);
			if (identify == 3) {
				request.put("studentCode", studentCode);
			}
			request.put("identify", identify + "");

			String webCommand = makeWebCommand(commandStr, request, "");
			MyLogger.d(DEBUG, TAG, "Request=" + webCommand);

			if (!MyUtils.isBlank(webCommand)) {
				String response = MyJSONHelper.getResponse(webCommand);

				MyLogger.d(DEBUG, TAG, "Response=" + response);
				if (!MyUtils.isBlank(response)) {
					JSONObject rootObject = new JSONObject(response);
					int res = rootObject.getInt("Result");
					if (res == 1) {
						JSONArray jsonArray = rootObject.getJSONArray("Rows");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							String iconUrl = jsonObject.getString("itemIcon");
							String picName = iconUrl.substring(iconUrl.lastIndexOf("/"));
							downloadFile(jsonObject.getString("itemIcon"), APP_DATA.USER_DATA_ICON + picName);

							String tempStr = jsonObject.getString("displayText");
							String itemName = tempStr;
							int displayMode = jsonObject.getInt("displayMode");
							String targetUrl = jsonObject.getString("targetUrl");
							String modelParam = "";
							if (tempStr.equals("报修报损")) {
								displayMode = 1;
								targetUrl = "Local:Repair";
							} else if (tempStr.equals("请假")) {
								displayMode = 1;
								targetUrl = "Local:AskLeave";
							} else if (tempStr.equals("教视风采")) {
								displayMode = 1;
								targetUrl = "Local:BabyOnline";
								if (childInfo != null) {
									modelParam = childInfo.toString();
								}
							} else if (tempStr.equals("新建通知")) {
								displayMode = 1;
								targetUrl = "Local:SendNotice";
							} else if (targetUrl.startsWith("SendNoticeHistory")) {
								displayMode = 1;
								targetUrl = "Local:SendNoticeHistory";
							} else if (targetUrl.startsWith("SendHonorHistory")) {
								displayMode = 1;
								targetUrl = "Local:SendHonorHistory";
							} else if (targetUrl.startsWith("SendChlidHonor")) {
								displayMode = 1;
								targetUrl = "Local:SendChildHonor";
								if (childInfo != null) {
									modelParam = childInfo.toString();
								}
							}

							if (identify == 3) {
								addFaXianInfo("" + jsonObject.get("id"), itemName, iconUrl, displayMode, targetUrl, modelParam, jsonObject.getInt("isDisplay"), jsonObject.getInt("itemGroup"),
										jsonObject.get("parentId") + "", schoolCode, studentCode);
							} else {
								addFaXianInfo("" + jsonObject.get("id"), itemName, iconUrl, displayMode, targetUrl, modelParam, jsonObject.getInt("isDisplay"), jsonObject.getInt("itemGroup"),
										jsonObject.get("parentId") + "", schoolCode, userCode);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	public Map<String, Object> FaXianGetList(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// A ParentID whose first colon part is "0" asks for top-level items: LIKE '%:0:%' matches
		// every row whose parent part is 0, for all schools and users in the table. Any other
		// ParentID, normally a row ID returned earlier such as "S01:12:U5", lists that item's
		// children. Rows whose IsDisplay is not 1 are left out, and Result stays 5 when nothing
		// remains.
		result.put("Result", 5);

		List<FaXianInfo> list = new ArrayList<FaXianInfo>();
		try {
			String parentID = "" + param.get("ParentID");
			String condition;
			if (parentID.split(":")[0].equals("0")) {
				condition = "ParentID like '%:0:%'";
			} else {
				condition = "ParentID='" + sqlLiteralText(parentID) + "'";
			}

			Cursor cr = queryData("FaXianTable1", condition, "ItemGroup,ID ASC", "");
			if (cr != null && cr.getCount() > 0) {
				while (cr.moveToNext()) {
					try {
						FaXianInfo item = parseFaXianInfo(cr);
						if (item.getIsDisplay() == 1) {
							list.add(item);
						}
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
					}
				}
			}
			if (cr != null) {
				cr.close();
			}

		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		if (list.size() > 0) {
			result.put("Result", 0);
			result.put("List", list);
		}
		return result;
	}

	/**************************************************************************
	 * Integral表相关函数
	 */

	public Map<String, Object> IntegralSend() {
		Map<String, Object> result = new HashMap<String, Object>();
		// Daily sign-in over the inherited query command 403 with an empty body. Above 0, the
		// reply's Result is stored as Integral in CurUserInfo and returned as the total, while the
		// reply's Integral is the points just added. 0 means already signed in today and -1 means
		// failure; a null reply leaves Result 6 with no message.
		result.put("Result", 6);

		byte[] bResponse = query(403, "".getBytes());
		try {
			if (bResponse != null) {
				String response = new String(bResponse, "UTF-8");

				MyLogger.d(DEBUG, TAG, "SendIntegral, response=" + response);

				JSONObject rootObject = new JSONObject(response);
				int res = rootObject.getInt("Result");
				if (res > 0) {
					result.put("Result", 0);
					int integral = rootObject.getInt("Integral");
					result.put("ErrMsg", "签到成功    积分 +" + integral);

					SharedPreferences preference = MyUtils.getSharedPreference(service);
					String tempStr = preference.getString("CurUserInfo", "");
					JSONObject curUserInfo = new JSONObject(tempStr);
					curUserInfo.put("Integral", res);
					preference.edit().putString("CurUserInfo", curUserInfo.toString()).commit();

					result.put("Integral", res + "");
					result.put("AddIntegral", integral + "");
				} else if (res == 0) {
					result.put("ErrMsg", "今日已签到");
				} else if (res == -1) {
					result.put("ErrMsg", "签到失败");
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	public Map<String, Object> IntegralQuery() {
		Map<String, Object> result = new HashMap<String, Object>();
		// Query 402 returns the total as plain number text, for example "120", which is parsed and
		// saved into CurUserInfo. A non-numeric reply or a missing CurUserInfo throws and leaves
		// Result 6, because the text is returned as Integral only after the save.
		result.put("Result", 6);

		byte[] bResponse = query(402, "".getBytes());
		if (bResponse != null) {
			try {
				String response = new String(bResponse, "UTF-8");

				MyLogger.d(DEBUG, TAG, "QueryIntegral, response=" + response);

				SharedPreferences preference = MyUtils.getSharedPreference(service);
				String tempStr = preference.getString("CurUserInfo", "");
				JSONObject curUserInfo = new JSONObject(tempStr);
				curUserInfo.put("Integral", Integer.parseInt(response));
				preference.edit().putString("CurUserInfo", curUserInfo.toString()).commit();

				result.put("Result", 0);
				result.put("Integral", response);
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}

		return result;
	}

	public Map<String, Object> IntegralGetList(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Fetches ten history rows starting at startIndex, with an inclusive endIndex, so 0 asks
		// for 0 to 9. The reply is a bare JSON array, not the Result/Rows wrapper used elsewhere.
		// An empty array gives "无数据" on the first page and "没有更多数据" later, with Result 5. One
		// malformed row throws and discards the whole page.
		result.put("Result", 5);

		int startIndex = (Integer) param.get("StartIndex");
		result.put("StartIndex", startIndex);

		try {
			String commandStr = "TeacherApi?";
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("reqTarget", "getIntegralDetail");
			request.put("teacherCode", MyUtils.getSharedPreference(service).getString("UserCode", ""));
			request.put("startIndex", startIndex);
			request.put("endIndex", startIndex + 10 - 1);

			String webCommand = makeWebCommand(commandStr, request, "");
			MyLogger.d(DEBUG, TAG, "Request=" + webCommand);

			if (!MyUtils.isBlank(webCommand)) {
				String response = MyJSONHelper.getResponse(webCommand);
				if (!MyUtils.isBlank(response)) {
					MyLogger.d(DEBUG, TAG, "IntegralGetList, response=" + response);

					List<IntegralInfo> list = new ArrayList<IntegralInfo>();
					JSONArray jsonArray = new JSONArray(response);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);

						IntegralInfo info = new IntegralInfo();
						info.setID("" + jsonObject.get("Id"));
						info.setDescription("" + jsonObject.get("Description"));
						info.setTime(MyTimeHelper.formatTimeStr("" + jsonObject.get("CreateDate")));
						info.setType(jsonObject.getInt("InType"));
						info.setIntegral(jsonObject.getInt("Integral"));
						list.add(info);
					}
					if (list.size() > 0) {
						result.put("Result", 0);
						result.put("ErrMsg", "");
						result.put("List", list);
					} else if (startIndex == 0) {
						result.put("ErrMsg", "无数据");
					} else {
						result.put("ErrMsg", "没有更多数据");
					}
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**************************************************************************
	 * Expert表相关函数
	 */

	public Map<String, Object> ExpertGetList(Map<String, Object> param) {
		// Appends expert maps to the List that the caller passes in param; the returned map
		// carries only Result. With no network, Result is 9 and the list is untouched. Otherwise
		// Result is 0 whenever that list is non-empty afterwards, including rows it already held,
		// and a null List throws out of this method.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);

		List<Map<String, Object>> list = (List<Map<String, Object>>) param.get("List");
		if (!MyNetHelper.isNetworkAvailable(service)) {
			result.put("Result", 9);
		} else {
			try {
				Map<String, Object> request = new HashMap<String, Object>();
				request.put("methodOrder", 1);
				String webCommand = makeWebCommand("User?", request, "");
				String response = MyJSONHelper.getResponse(webCommand);

				if (!MyUtils.isBlank(response)) {
					MyLogger.d(DEBUG, TAG, "ExpertGetList, response=" + response);

					JSONObject rootObject = new JSONObject(response);
					int res = rootObject.getInt("Result");
					if (res == 1) {
						JSONArray rootArray = rootObject.getJSONArray("Rows");
						for (int i = 0; i < rootArray.length(); i++) {
							Map<String, Object> item = (Map<String, Object>) new HashMap<String, Object>();
							JSONObject jsonObject = rootArray.getJSONObject(i);

							addItemValue(item, "ID", jsonObject, "ExpertsID");
							addIntValue(item, "UserType", jsonObject, "UserType", 3);
							addItemValue(item, "UserCode", jsonObject, "ExpertsCode");
							addItemValue(item, "UserName", jsonObject, "ExpertsName");
							addItemValue(item, "HeadImageUrl", jsonObject, "HeadImageUrl");
							addItemValue(item, "Sex", jsonObject, "Sex");
							addItemValue(item, "Birthday", jsonObject, "Birthday");
							addItemValue(item, "Telephone", jsonObject, "TelePhone");
							addItemValue(item, "Email", jsonObject, "Email");
							addItemValue(item, "Signature", jsonObject, "Signature");

							item.put("TypeInfo", "育儿专家");

							addItemValue(item, "TouXianInfo", jsonObject, "ExpertsTypeName");
							addItemValue(item, "Introduction", jsonObject, "Introduction");
							addIntValue(item, "Integral", jsonObject, "Integral", 0);
							addIntValue(item, "Experience", jsonObject, "Experience", 0);

							list.add(item);
						}
					}
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}

		if (list.size() > 0) {
			result.put("Result", 0);
		}

		return result;
	}

	/**************************************************************************
	 * Honor表相关函数
	 */

	protected void createHonorTypeTable() {
		// HonorTypeID, ParentID and GroupID all carry the school code as a prefix, so several
		// schools share the table; top-level types have ParentID "school:0".
		createTable("HonorTypeTable1", "HonorTypeID VARCHAR(1) PRIMARY KEY,"
				+ "HonorTypeName NVARCHAR(2),"
				+ "ParentID VARCHAR(1),"
				+ "GroupID VARCHAR(1),"
				+ "Remark NVARCHAR(2)");
	}

	protected void deleteHonorTypeTable() {
		deleteTable("HonorTypeTable");
		deleteTable("HonorTypeTable1");
	}

	// Example: school S01 and type 8 under parent 0 in group 2 give ID "S01:8", ParentID "S01:0"
	// and GroupID "S01:2".
	protected void addHonorTypeInfo(String honorTypeID, String honorTypeName, String parentID, String groupID, String schoolCode) {
		String value = "'" + sqlLiteralText(schoolCode + ":" + honorTypeID) + "','"
				+ sqlLiteralText(honorTypeName) + "','"
				+ sqlLiteralText(schoolCode + ":" + parentID) + "','"
				+ sqlLiteralText(schoolCode + ":" + groupID) + "','"
				+ "" + "'";
		insertSingleData("HonorTypeTable1", value, true);
	}

	// Reads only the ID and name. The ID keeps its school prefix, which HonorSendStar and
	// HonorSending later split off.
	protected ItemInfo parseHonorTypeInfo(Cursor cr) {
		ItemInfo itemInfo = new ItemInfo();
		itemInfo.setID(cr.getString(0));
		itemInfo.setName(cr.getString(1));
		return itemInfo;
	}

	// Loads the honor types of one group (typeid) for a school from RY?getType, which answers with
	// a bare JSON array, and stores typeid as each entry's group. A reply that is not an array
	// throws, and nothing is stored.
	protected void honorTypeInit(String schoolCode, int typeid) {
		try {
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("reqTarget", "getType");
			request.put("schoolcode", schoolCode);
			request.put("typeid", typeid);

			String webCommand = makeWebCommand("RY?", request, "");
			String response = MyJSONHelper.getResponse(webCommand);

			if (!MyUtils.isBlank(response)) {
				MyLogger.d(DEBUG, TAG, "honorTypeInit, response=" + response);
				JSONArray rootArray = new JSONArray(response);
				for (int i = 0; i < rootArray.length(); i++) {
					JSONObject jsonObject = rootArray.getJSONObject(i);

					addHonorTypeInfo("" + jsonObject.get("id"), "" + jsonObject.get("Name"), jsonObject.get("Parent_ID") + "", typeid + "", schoolCode);
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	public Map<String, Object> HonorGetTrunkType(Map<String, Object> param, int typeid) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Lists the top-level types of one group from the cache only, with no server call. The
		// group is HonorGroupID when given, otherwise typeid: school S01 and typeid 2 query
		// GroupID 'S01:2' and ParentID 'S01:0'.
		result.put("Result", 5);

		String schoolCode = "" + param.get("SchoolCode");
		String honorFrom = typeid + "";
		if (param.get("HonorGroupID") != null) {
			honorFrom = "" + param.get("HonorGroupID");
		}

		List<ItemInfo> list = new ArrayList<ItemInfo>();
		Cursor cr = queryData("HonorTypeTable1", "GroupID='" + sqlLiteralText(schoolCode + ":" + honorFrom) + "'" + " AND " + "ParentID='" + sqlLiteralText(schoolCode + ":0") + "'", "", "");
		if (cr != null && cr.getCount() > 0) {
			while (cr.moveToNext()) {
				try {
					ItemInfo item = parseHonorTypeInfo(cr);
					if (item != null) {
						list.add(item);
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}
		if (cr != null) {
			cr.close();
		}

		if (list.size() > 0) {
			result.put("Result", 0);
			result.put("List", list);
		}

		return result;
	}

	public Map<String, Object> HonorGetBranchType(Map<String, Object> param, int typeid) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Lists the children of one type. ParentID is matched as given, so it must already carry
		// the school prefix, like an ID from HonorGetTrunkType.
		result.put("Result", 5);

		String schoolCode = "" + param.get("SchoolCode");
		String parentID = "" + param.get("ParentID");
		String honorFrom = typeid + "";
		if (param.get("HonorGroupID") != null) {
			honorFrom = "" + param.get("HonorGroupID");
		}

		List<ItemInfo> list = new ArrayList<ItemInfo>();
		Cursor cr = queryData("HonorTypeTable1", "GroupID='" + sqlLiteralText(schoolCode + ":" + honorFrom) + "'" + " AND " + "ParentID='" + sqlLiteralText(parentID) + "'", "", "");
		if (cr != null && cr.getCount() > 0) {
			while (cr.moveToNext()) {
				try {
					ItemInfo item = parseHonorTypeInfo(cr);
					if (item != null) {
						list.add(item);
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}
		if (cr != null) {
			cr.close();
		}

		if (list.size() > 0) {
			result.put("Result", 0);
			result.put("List", list);
		}

		return result;
	}

	// parseHonorInfo reads these columns by position. ClassCode is not read back, but HonorGetList
	// filters on it.
	protected void createHonorTable() {
		createTable("HonorTable", "ID VARCHAR(1) PRIMARY KEY,"
				+ "SendCode VARCHAR(1),"
				+ "SendName NVARCHAR(1),"
				+ "SendUserType INTEGER,"
				+ "RecvCode VARCHAR(1),"
				+ "RecvName NVARCHAR(1),"
				+ "ShowType INTEGER,"
				+ "ShowCount INTEGER,"
				+ "Content VARCHAR(1),"
				+ "ImageUrls VARCHAR(1),"
				+ "Time DATETIME,"
				+ "HonorTypeID VARCHAR(1),"
				+ "HonorTypeName NVARCHAR(1),"
				+ "ClassCode VARCHAR(1),"
				+ "Remark NVARCHAR(1)");
	}

	protected void deleteHonorTable() {
		deleteTable("HonorTable");
	}

	// Example: school S01, type 3, record 77 and class C2 give ID "S01:3:77", HonorTypeID "S01:3"
	// and ClassCode "S01:C2". description is escaped directly, so a null value throws here.
	protected void addHonorInfo(String id, String sendCode, String sendName, int sendUserType, String recvCode, String recvName, int showType, int showCount, String description,
			String imageUrls, String time, String honorTypeID, String honorTypeName, String schoolCode, String classCode) {
		String content = description.replace("'", "''");
		String value = "'" + sqlLiteralText(schoolCode + ":" + honorTypeID + ":" + id) + "','"
				+ sqlLiteralText(sendCode) + "','"
				+ sqlLiteralText(sendName) + "',"
				+ sendUserType + ",'"
				+ sqlLiteralText(recvCode) + "','"
				+ sqlLiteralText(recvName) + "',"
				+ showType + ","
				+ showCount + ",'"
				+ content + "','"
				+ sqlLiteralText(imageUrls) + "','"
				+ sqlLiteralText(time) + "','"
				+ sqlLiteralText(schoolCode + ":" + honorTypeID) + "','"
				+ sqlLiteralText(honorTypeName) + "','"
				+ sqlLiteralText(schoolCode + ":" + classCode) + "','"
				+ "" + "'";
		insertSingleData("HonorTable", value, true);
	}

	// TypeID comes back with its school prefix, as stored by addHonorInfo.
	protected HonorRecord parseHonorInfo(Cursor cr) {
		HonorRecord info = new HonorRecord();
		info.setID(cr.getString(0));
		info.setSendCode(cr.getString(1));
		info.setSendName(cr.getString(2));
		info.setSendUserType(cr.getInt(3));
		info.setRecvCode(cr.getString(4));
		info.setRecvName(cr.getString(5));
		info.setShowType(cr.getInt(6));
		info.setShowCount(cr.getInt(7));
		info.setContent(cr.getString(8));
		info.setImageUrls(cr.getString(9));
		info.setTime(cr.getString(10));
		info.setTypeID(cr.getString(11));
		info.setTypeName(cr.getString(12));

		return info;
	}

	public Map<String, Object> HonorGetList(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// SearchBy "Student" filters by RecvCode and "Class" by the school-prefixed class code;
		// any other value leaves the condition empty. StartIndex 0 refreshes the first server page
		// and then reads ten cached rows, newest Time first. 1 reads the cache and refreshes page
		// 0 only when it is empty. Higher values read ten rows older than LastHonorRecord and
		// fetch the page at StartIndex only when none are cached.
		result.put("Result", 5);

		try {
			int startIndex = (Integer) param.get("StartIndex");
			result.put("StartIndex", startIndex);

			String studentCode = "" + param.get("StudentCode");
			String classCode = "" + param.get("ClassCode");
			String schoolCode = "" + param.get("SchoolCode");
			String searchBy = "" + param.get("SearchBy");

			String condition = "";
			if (searchBy.equals("Student")) {
				condition = "RecvCode='" + sqlLiteralText(studentCode) + "'";
			} else if (searchBy.equals("Class")) {
				// School S01 and class C2 match ClassCode 'S01:C2', the form that addHonorInfo
				// writes.
				condition = "ClassCode='" + sqlLiteralText(schoolCode + ":" + classCode) + "'";
			}

			List<HonorRecord> list = new ArrayList<HonorRecord>();
			if (startIndex == 0) {
				try {
					if (searchBy.equals("Student")) {
						getHonorList_Student(studentCode, classCode, 0);
					} else if (searchBy.equals("Class")) {
						getHonorList_Class(classCode, 0);
					}

					Cursor cr_detail = queryData("HonorTable", condition, "Time DESC", "0,10");
					if (cr_detail != null && cr_detail.getCount() > 0) {
						while (cr_detail.moveToNext()) {
							try {
								HonorRecord info = parseHonorInfo(cr_detail);
								if (info != null) {
									list.add(info);
								}
							} catch (Exception e) {
								MyExceptionHelper.printStackTrace(e);
							}
						}
					}
					if (cr_detail != null) {
						cr_detail.close();
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			} else if (startIndex == 1) {
				Cursor cr_detail = queryData("HonorTable", condition, "Time DESC", "0,10");
				if (cr_detail != null && cr_detail.getCount() > 0) {
					while (cr_detail.moveToNext()) {
						try {
							HonorRecord info = parseHonorInfo(cr_detail);
							if (info != null) {
								list.add(info);
							}
						} catch (Exception e) {
							MyExceptionHelper.printStackTrace(e);
						}
					}
					if (cr_detail != null) {
						cr_detail.close();
					}
				} else {
					if (cr_detail != null) {
						cr_detail.close();
					}
					try {
						if (searchBy.equals("Student")) {
							getHonorList_Student(studentCode, classCode, 0);
						} else if (searchBy.equals("Class")) {
							getHonorList_Class(classCode, 0);
						}
						cr_detail = queryData("HonorTable", condition, "Time DESC", "0,10");
						if (cr_detail != null && cr_detail.getCount() > 0) {
							while (cr_detail.moveToNext()) {
								try {
									HonorRecord info = parseHonorInfo(cr_detail);
									if (info != null) {
										list.add(info);
									}
								} catch (Exception e) {
									MyExceptionHelper.printStackTrace(e);
								}
							}
						}
						if (cr_detail != null) {
							cr_detail.close();
						}
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
					}
				}
			} else {
				HonorRecord lastRecord = (HonorRecord) param.get("LastHonorRecord");
				// LastHonorRecord is the oldest record on screen. Its Time text is compared with
				// the stored Time, so both must be in the formatted form the fetch writes.
				Cursor cr_detail = queryData("HonorTable", condition + " AND " + "Time" + "<'" + sqlLiteralText(lastRecord.getTime()) + "'", "Time DESC", "0,10");
				if (cr_detail == null || cr_detail.getCount() <= 0) {
					if (cr_detail != null) {
						cr_detail.close();
					}
					if (searchBy.equals("Student")) {
						getHonorList_Student(studentCode, classCode, startIndex);
					} else if (searchBy.equals("Class")) {
						getHonorList_Class(classCode, startIndex);
					}
					cr_detail = queryData("HonorTable", condition + " AND " + "Time" + "<'" + sqlLiteralText(lastRecord.getTime()) + "'", "Time DESC", "0,10");
				}
				if (cr_detail != null && cr_detail.getCount() > 0) {
					while (cr_detail.moveToNext()) {
						try {
							HonorRecord info = parseHonorInfo(cr_detail);
							if (info != null) {
								list.add(info);
							}
						} catch (Exception e) {
							MyExceptionHelper.printStackTrace(e);
						}
					}
				}
				if (cr_detail != null) {
					cr_detail.close();
				}
			}
			if (list.size() > 0) {
				result.put("Result", 0);
				result.put("List", list);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	// Fetches ten honor records of a student from offset startIndex and caches them. The reply
	// carries its array as JSON text inside Message, which is parsed a second time. Sender types
	// map 1 to 1, 2 to 2 and 3 to 7, and any other value stays 1. classCode is the caller's value,
	// so the stored ClassCode matches the Class filter in HonorGetList. One malformed record
	// throws and drops the rest of the page.
	protected void getHonorList_Student(String studentCode, String classCode, int startIndex) {
		try {
			String commandStr = "student?";
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("reqTarget", "getStudentRy");
			request.put("studentcode", studentCode);
			request.put("startIndex", startIndex);
			request.put("endIndex", startIndex + 10 - 1);

			if (!MyUtils.isBlank(commandStr)) {
				String webCommand = makeWebCommand(commandStr, request, "");
				MyLogger.d(DEBUG, TAG, "Request=" + webCommand);
				if (!MyUtils.isBlank(webCommand)) {
					String response = MyJSONHelper.getResponse(webCommand);
					if (!MyUtils.isBlank(response)) {
						MyLogger.d(DEBUG, TAG, "Response=" + response);

						JSONObject rootObject = new JSONObject(response);
						int res = rootObject.getInt("Result");
						if (res > 0) {
							String tempStr = rootObject.getString("Message");
							JSONArray jsonArray = new JSONArray(tempStr);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);

								String id = "" + jsonObject.get("id");
								String sendCode = "" + jsonObject.get("User_Code");
								String sendName = "" + jsonObject.get("User_Name");
								int sendUserType = 1;
								int userType = jsonObject.getInt("User_Type");
								if (userType == 1) {
									sendUserType = 1;
								} else if (userType == 2) {
									sendUserType = 2;
								} else if (userType == 3) {
									sendUserType = 7;
								}
								String recvCode = "" + jsonObject.get("Student_Code");
								String recvName = "" + jsonObject.get("Student_Name");
								int showType = jsonObject.getInt("Result_Type");
								int showCount = jsonObject.getInt("Result_Number");
								String content = "" + jsonObject.get("Type_Info");

								String imageArray = "" + jsonObject.get("ImgList");
								String imageUrls = "";
								// ImgList text is turned into a comma list:
								// ["p\/a.jpg","p\/b.jpg"] loses its outer [" and "], has each ","
								// joined to a comma and \/ unescaped, giving p/a.jpg,p/b.jpg. Each
								// file is then fetched in the background into USER_DATA_HONOR.
								if (!imageArray.equals("[]")) {
									imageUrls = imageArray.substring(2, imageArray.length() - 2).replace("\",\"", ",").replace("\\/", "/");
									String[] imageUrlArray = imageUrls.split(",");
									for (int j = 0; j < imageUrlArray.length; j++) {
										String imageUrl = imageUrlArray[j];
										String picName = imageUrl.substring(imageUrl.lastIndexOf("/"));
										downloadFileAsync(imageUrl, APP_DATA.USER_DATA_HONOR + picName);
									}
								}

								// The formatted AddTime stored here is the value that HonorGetList
								// sorts by and compares with LastHonorRecord.
								String addTime = MyTimeHelper.formatTimeStr(MyTimeHelper.formatTimeStr("" + jsonObject.get("AddTime")));
								String typeID = "" + jsonObject.get("Type_ID");
								String typeName = "" + jsonObject.get("Type_Name");
								String schoolCode = "" + jsonObject.get("School_Code");

								addHonorInfo(id, sendCode, sendName, sendUserType, recvCode, recvName, showType, showCount, content, imageUrls, addTime, typeID, typeName, schoolCode, classCode);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	// Same parsing and caching as getHonorList_Student, but the request asks for all records of a
	// class (getStudentClassRy) from offset startIndex.
	protected void getHonorList_Class(String classCode, int startIndex) {
		try {
			String commandStr = "student?";
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("reqTarget", "getStudentClassRy");
			request.put("classcode", classCode);
			request.put("startIndex", startIndex);
			request.put("endIndex", startIndex + 10 - 1);

			if (!MyUtils.isBlank(commandStr)) {
				String webCommand = makeWebCommand(commandStr, request, "");
				MyLogger.d(DEBUG, TAG, "Request=" + webCommand);
				if (!MyUtils.isBlank(webCommand)) {
					String response = MyJSONHelper.getResponse(webCommand);
					if (!MyUtils.isBlank(response)) {
						MyLogger.d(DEBUG, TAG, "Response=" + response);

						JSONObject rootObject = new JSONObject(response);
						int res = rootObject.getInt("Result");
						if (res > 0) {
							String tempStr = rootObject.getString("Message");
							JSONArray jsonArray = new JSONArray(tempStr);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);

								String id = "" + jsonObject.get("id");
								String sendCode = "" + jsonObject.get("User_Code");
								String sendName = "" + jsonObject.get("User_Name");
								int sendUserType = 1;
								int userType = jsonObject.getInt("User_Type");
								if (userType == 1) {
									sendUserType = 1;
								} else if (userType == 2) {
									sendUserType = 2;
								} else if (userType == 3) {
									sendUserType = 7;
								}
								String recvCode = "" + jsonObject.get("Student_Code");
								String recvName = "" + jsonObject.get("Student_Name");
								int showType = jsonObject.getInt("Result_Type");
								int showCount = jsonObject.getInt("Result_Number");
								String content = "" + jsonObject.get("Type_Info");

								String imageArray = "" + jsonObject.get("ImgList");
								String imageUrls = "";
								if (!imageArray.equals("[]")) {
									imageUrls = imageArray.substring(2, imageArray.length() - 2).replace("\",\"", ",").replace("\\/", "/");
									String[] imageUrlArray = imageUrls.split(",");
									for (int j = 0; j < imageUrlArray.length; j++) {
										String imageUrl = imageUrlArray[j];
										String picName = imageUrl.substring(imageUrl.lastIndexOf("/"));
										downloadFileAsync(imageUrl, APP_DATA.USER_DATA_HONOR + picName);
									}
								}

								String addTime = MyTimeHelper.formatTimeStr(MyTimeHelper.formatTimeStr("" + jsonObject.get("AddTime")));
								String typeID = "" + jsonObject.get("Type_ID");
								String typeName = "" + jsonObject.get("Type_Name");
								String schoolCode = "" + jsonObject.get("School_Code");

								addHonorInfo(id, sendCode, sendName, sendUserType, recvCode, recvName, showType, showCount, content, imageUrls, addTime, typeID, typeName, schoolCode, classCode);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	public Map<String, Object> HonorSendStar(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Posts a star award straight away. TypeID is the school-prefixed ID from the honor type
		// table, and only the part after the colon is sent, so "S01:3" sends 3; an ID without a
		// colon throws. Level is sent as number. The reply is unwrapped as in NoticeReplying:
		// outer quotes removed and escaped quotes restored before Result is read.
		result.put("Result", 6);

		try {
			JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(service).getString("CurUserInfo", ""));

			List<BasicNameValuePair> postParam = new ArrayList<BasicNameValuePair>();
			postParam.add(new BasicNameValuePair("reqTarget", "sendTeacherClass"));
			postParam.add(new BasicNameValuePair("typeid", ("" + param.get("TypeID")).split(":")[1]));
			postParam.add(new BasicNameValuePair("number", "" + param.get("Level")));
			postParam.add(new BasicNameValuePair("usercode", curUserInfo.getString("UserCode")));
			postParam.add(new BasicNameValuePair("studentcode", "" + param.get("StudentCode")));
			postParam.add(new BasicNameValuePair("schoolcode", "" + param.get("SchoolCode")));

			String strResult = MyHttpUtils.httpPost(APP_DEFINE.SERVICE_API_PATH + "RY", postParam);

			if (!MyUtils.isBlank(strResult)) {
				MyLogger.d(DEBUG, TAG, "HonorSend, result=" + strResult);

				String tempStr = strResult.substring(1, strResult.length() - 1).replace("\\\"", "\"");
				MyLogger.d(DEBUG, TAG, "HonorSend, result=" + tempStr);

				JSONObject jsonObject = new JSONObject(tempStr);
				int res = jsonObject.getInt("Result");
				if (res > 0) {
					result.put("Result", 0);
					result.put("ErrMsg", "发送成功");

				} else {
					result.put("ErrMsg", "" + jsonObject.get("Message"));
				}

			} else {
				MyLogger.d(DEBUG, TAG, "HonorSend, result=" + null);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	public Map<String, Object> HonorSendFlower(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Queues the award as ServiceTask 92 after putting a fresh copy of the picture list back
		// into param, and reports Result 0 at once.
		result.put("Result", 6);

		try {
			List<PictureInfo> imageList = new ArrayList<PictureInfo>();
			if (param.get("ImageList") != null) {
				imageList.addAll((List<PictureInfo>) param.get("ImageList"));
			}

			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			param.put("ImageList", imageList);
			taskList.add(new ServiceTask(92, param));
			TaskService.AddToTaskQuene(false, taskList);

			result.put("Result", 0);
			result.put("ErrMsg", "请求已提交,后台处理中...");
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	public Map<String, Object> HonorSending(Map<String, Object> param, int userType) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Uploads the award pictures and posts the award under a progress notification; nothing
		// happens without a UserCode preference. userType 2 posts sendParent with usertype 2 for
		// param's StudentCode. 7 posts sendStudent with usertype 3 and the user's own code as the
		// student. 1 posts sendStudent with usertype 1 for StudentCode. Any other type sends no
		// reqTarget.
		result.put("Result", 6);

		String notificationTitle = "提交奖励记录";
		try {
			String userCode = MyUtils.getSharedPreference(service).getString("UserCode", "");
			if (!MyUtils.isBlank(userCode)) {
				showActionNotification(R.drawable.ic_launcher, notificationTitle, service.getString(R.string.app_name), 0 + "%", null, 0);

				// 上传图片
				boolean postPicSuccess = true;
				String picUrl = "";
				try {
					if (param.get("ImageList") != null) {
						List<PictureInfo> imageList = (List<PictureInfo>) param.get("ImageList");
						picUrl = uploadHonorPicture(notificationTitle, imageList);

						// Same success rule as in NoticeReplying: only a result starting with
						// "http:" or an empty result lets the post go ahead.
						if (!MyUtils.isBlank(picUrl) && !picUrl.startsWith("http:")) {
							postPicSuccess = false;
							result.put("ErrMsg", picUrl);
						}
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
					postPicSuccess = false;

					result.put("ErrMsg", "上传图片出错");
				}

				if (postPicSuccess) {
					try {
						updateActionPercent(R.drawable.ic_launcher, notificationTitle, 90, "正在提交...", null, 0);
						List<BasicNameValuePair> postParam = new ArrayList<BasicNameValuePair>();
						if (userType == 2) {
							postParam.add(new BasicNameValuePair("reqTarget", "sendParent"));
							postParam.add(new BasicNameValuePair("usertype", "2"));
							postParam.add(new BasicNameValuePair("studentcode", "" + param.get("StudentCode")));
						} else if (userType == 7) {
							postParam.add(new BasicNameValuePair("reqTarget", "sendStudent"));
							postParam.add(new BasicNameValuePair("usertype", "3"));
							postParam.add(new BasicNameValuePair("studentcode", userCode));
						} else if (userType == 1) {
							postParam.add(new BasicNameValuePair("reqTarget", "sendStudent"));
							postParam.add(new BasicNameValuePair("usertype", "1"));
							postParam.add(new BasicNameValuePair("studentcode", "" + param.get("StudentCode")));
						}

						postParam.add(new BasicNameValuePair("typeid", ("" + param.get("TypeID")).split(":")[1]));
						postParam.add(new BasicNameValuePair("usercode", userCode));
						postParam.add(new BasicNameValuePair("schoolcode", "" + param.get("SchoolCode")));
						postParam.add(new BasicNameValuePair("picurl", picUrl));
						postParam.add(new BasicNameValuePair("typeinfo", "" + param.get("Content")));

						String strResult = MyHttpUtils.httpPost(APP_DEFINE.SERVICE_API_PATH + "RY", postParam);
						if (!MyUtils.isBlank(strResult)) {
							MyLogger.d(DEBUG, TAG, "HonorSending, result=" + strResult);

							String tempStr = strResult.substring(1, strResult.length() - 1).replace("\\\"", "\"");
							MyLogger.d(DEBUG, TAG, "HonorSending, result=" + tempStr);

							JSONObject jsonObject = new JSONObject(tempStr);
							int res = jsonObject.getInt("Result");
							if (res > 0) {
								result.put("Result", 0);
								result.put("ErrMsg", notificationTitle + " 提交成功");

								// On success the progress notification is replaced by a completion
								// notice; failures leave it at 99 with the failure text.
								hideActionNotification();
								showActionNotification(R.drawable.ic_launcher, notificationTitle + " 提交成功", notificationTitle, "提交成功", null, 0);
							} else {
								result.put("ErrMsg", "" + jsonObject.get("Message"));
								updateActionPercent(R.drawable.ic_launcher, notificationTitle, 99, "提交失败", null, 0);
							}
						} else {
							MyLogger.d(DEBUG, TAG, "HonorSending, result=" + null);
						}
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
						MyLogger.d(DEBUG, TAG, "HonorSending, result=" + "奖励提交失败");
						result.put("ErrMsg", "奖励提交失败");
						updateActionPercent(R.drawable.ic_launcher, notificationTitle, 99, "提交失败", null, 0);
					}
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			updateActionPercent(R.drawable.ic_launcher, notificationTitle, 99, "提交失败", null, 0);
		}

		return result;
	}

	// Same loop as uploadNoticePicture, including the notice cache folder for the re-encoded copy,
	// but uploads with resType 4 and shows progress under the given title.
	protected String uploadHonorPicture(String noticeTitle, List<PictureInfo> imageList) {
		String picUrl = "";
		for (int i = 0; i < imageList.size(); i++) {
			try {
				PictureInfo picItem = imageList.get(i);
				String srcFile = "" + picItem.getLocation();
				String desFileName = "" + picItem.getName();

				MyLogger.d(DEBUG, TAG, "HonorSending, image" + i);
				MyLogger.d(DEBUG, TAG, "HonorSending, srcFile=" + srcFile);
				MyLogger.d(DEBUG, TAG, "HonorSending, desFileName=" + desFileName);

				if (MyUtils.isBlank(srcFile) || MyUtils.isBlank(desFileName)) {
					break;
				}
				updateActionPercent(R.drawable.ic_launcher, noticeTitle, 0 + i * 30, "正在上传图片" + (i + 1) + "...", null, 0);

				String cacheFilePath = APP_DATA.USER_DATA_CACHE_NOTICE + "/" + desFileName;
				if (!srcFile.equals(cacheFilePath)) {
					// 添加缓存图片
					String[] command = {"chmod", "777", srcFile};
					ProcessBuilder builder = new ProcessBuilder(command);
					builder.start();
					MyPictureHelper.saveBitmap(cacheFilePath, MyPictureHelper.getPicFromLocal(srcFile, 1080, 1080), Bitmap.CompressFormat.JPEG, 100);
				}

				Map<String, Object> request = new HashMap<String, Object>();
				request.put("fileName", desFileName);
				request.put("resType", 4);
				String response = uploadFile(APP_DEFINE.SERVICE_PATH + "api/MidSchoolUploadApi", cacheFilePath, "image/pjpeg", desFileName, request);
				response = response.replace("\"", "");
				if (!MyUtils.isBlank(response) && response.startsWith("http:")) {
					if (!MyUtils.isBlank(picUrl)) {
						picUrl = picUrl + ",";
					}

					picUrl = picUrl + response;
				} else {
					picUrl = "" + response;
					break;
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}

		return picUrl;
	}

	protected Map<String, Object> getHonorStudentInfo(String studentCode) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Fetches a student's totals from RY?getStudentTotalRecord: MeiGuiCount becomes
		// FlowerCount and StarCount is passed through. The reply is a plain object without a
		// Result field, and a missing count throws and leaves Result 6.
		result.put("Result", 6);

		try {
			String commandStr = "RY?";
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("reqTarget", "getStudentTotalRecord");
			request.put("studentcode", studentCode);

			if (!MyUtils.isBlank(commandStr)) {
				String webCommand = makeWebCommand(commandStr, request, "");
				MyLogger.d(DEBUG, TAG, "Request=" + webCommand);
				if (!MyUtils.isBlank(webCommand)) {
					String response = MyJSONHelper.getResponse(webCommand);
					if (!MyUtils.isBlank(response)) {
						MyLogger.d(DEBUG, TAG, "Response=" + response);

						int flowerCount, starCount;
						JSONObject rootObject = new JSONObject(response);
						flowerCount = rootObject.getInt("MeiGuiCount");
						starCount = rootObject.getInt("StarCount");

						result.put("FlowerCount", flowerCount);
						result.put("StarCount", starCount);
						result.put("Result", 0);
					}
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}
}
