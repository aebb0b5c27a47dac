/*
 * Keeps one process-wide DataMgr built from an Android Service and decides how a user session is
 * opened. autoLogin either restores the session from saved preferences or falls through to login.
 * login checks the network, calls loginService and hands a non-blank reply to parseLoginResult.
 * Both methods return a map whose "Result" starts at 6; login adds "ErrMsg" text on its own
 * failure paths.
 */
package com.zensaro.common;

import android.app.Service;
import android.content.SharedPreferences;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.net.MyNetHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.teachers.TeacherDataMgr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataMgr extends TeacherDataMgr {
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance.
     */
    protected static volatile DataMgr dataMgr = null;

    protected DataMgr(Service service) {
        this.service = service;
    }

    /**
     * Only the first service passed is kept; later calls return the same object whatever their
     * argument.
     */
    public static DataMgr getInstance(Service service) {
        if (dataMgr == null) {
            synchronized (DataMgr.class) {
                if (dataMgr == null) {
                    dataMgr = new DataMgr(service);
                }
            }
        }
        return dataMgr;
    }

    public Map<String, Object> autoLogin(Map<String, Object> paramMap) {
        Map<String, Object> localMap = new HashMap();
        localMap.put("Result", 6);

        // A connected chat engine, or no network at all, restores the session from saved
        // preferences instead of logging in again; "Result" becomes 0 only once the saved user
        // JSON has set up the paths and tables.
        if (((this.myChatMgr != null) && (this.myChatMgr.isEngineConnected()))
            || (!MyNetHelper.isNetworkAvailable(this.service))) {
            SharedPreferences userSharedPreference = MyUtils.getSharedPreference(this.service);
            try {
                APP_DATA.CHAT_LOGIN_ID = userSharedPreference.getString("LoginChatID", "");
                // A missing CurUserInfo yields "", which JSONObject rejects with JSONException, so
                // Result stays 6 although CHAT_LOGIN_ID was already overwritten.
                JSONObject localJSONObject = new JSONObject(
                    userSharedPreference.getString("CurUserInfo", ""));
                initAllPaths(localJSONObject.getString("UserCode"),
                    userSharedPreference.getString("SourceUrlPrefix", ""));
                initAllTables(false);
                // Assigned only after the tables are set up, so a parse failure leaves the
                // previous token in place.
                APP_DATA.WATCH_SERVICE_TOKEN = userSharedPreference.getString("WatchServiceToken",
                    "");
                localMap.put("Result", 0);
            } catch (JSONException localJSONException) {
                localJSONException.printStackTrace();
            }
        } else {
            // The network login path always runs with needInit false.
            localMap = login(paramMap, false);
        }
        return localMap;
    }

    public Map<String, Object> login(Map<String, Object> paramMap, boolean needInit) {
        Map<String, Object> resMap = new HashMap();
        resMap.put("Result", 6);

        if (MyNetHelper.isNetworkAvailable(this.service)) {
            // String concatenation turns a missing key into the text "null" instead of throwing.
            String loginID = "" + paramMap.get("LoginID");
            String password = "" + paramMap.get("Password");

            String loginResultJsonStr = loginService(paramMap);
            if (!MyUtils.isBlank(loginResultJsonStr)) {

                // The parsed map replaces resMap, so Result and ErrMsg then come only from
                // parseLoginResult.
                resMap = parseLoginResult(loginID, password, loginResultJsonStr, needInit);
            } else {
                // A blank reply and having no network each leave Result at 6, with a different
                // ErrMsg text.
                resMap.put("ErrMsg", "登录失败,请检查网络连接");
            }
        } else {
            resMap.put("ErrMsg", "无网络");
        }
        return resMap;
    }
}
