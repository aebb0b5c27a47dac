/*
 * Splash activity that checks for a new version and then either logs in automatically or sends the
 * user on to the main or guide screen. It starts TaskService if needed and otherwise queues the
 * version check (task 7). Service replies arrive in init by task id: 0 queues the check, 7 handles
 * the version result, and 12 handles the login result. Flags and credentials are shared through
 * the app's SharedPreferences, which startAutoLogin reads to choose the next screen. The progress
 * view opened for each step is hidden on the path that leaves this activity.
 */
package com.zensaro.teachers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.activity.IActivity;
import com.zalmerio.utils.MyFileHelper;
import com.zalmerio.utils.MyUtils;
import com.zalmerio.utils.Utils;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;
import com.zensaro.teachers.service.UpdateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 启动界面
 */
public class WelcomeActivity extends Activity implements IActivity {
	private static boolean DEBUG=false;
	private static String TAG=".WelcomeActivity";
    /**
     * Set in startAutoLogin from the stored preference and sent with task 12.
     */
    private String LoginID="";
	
	@SuppressLint("InflateParams") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity in TaskService's list. onDestroy removes it again by the name
		// "WelcomeActivity".
		TaskService.putToActivityList(this);
		MyLogger.d(DEBUG,TAG,"onCreate");
		getLayoutInflater().inflate(R.layout.welcome_activity, null);
		
	    // The stored Style defaults to 2. Only the value 1 selects welcome_activity, and every
	    // other value uses welcome_activity_s2.
	    int style=MyUtils.getSharedPreference(this).getInt("Style", 2);
	    View view;
	    if(style == 1) {
		   	view=getLayoutInflater().inflate(R.layout.welcome_activity, null); 
	    } else {
	    	view=getLayoutInflater().inflate(R.layout.welcome_activity_s2, null);
	    }
	    setContentView(view);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyLogger.d(DEBUG,TAG,"onResume");
  
        //启动服务
		if(!Utils.isServiceRunning(this,"com.zensaro.teachers.service.TaskService")){
			// When the service has to be started, no check is queued here. The same check is
			// queued in init when taskId is 0.
			Intent intent = new Intent();  
	        intent.setClass(this, TaskService.class); 
	        startService(intent);   
		}else{	
	        //02.启动检查是否需要更新
			List<ServiceTask> taskList=new ArrayList<ServiceTask>();
			taskList.add(new ServiceTask(7,null));
			TaskService.AddToTaskQuene(true,taskList);
			MyUIHelper.showProgressView(this, "检查新版本...", getResources().getColor(android.R.color.white)); 
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyLogger.d(DEBUG,TAG,"onDestroy");
		TaskService.removeActivityByName("WelcomeActivity");
	}
	
	/**
	 * 检查更新
	 * @param upgradeContent
	 * @param bForceUpdate
	 */
	protected void showUpgradeDialog(final String upgradeContent,final boolean bForceUpdate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.app_name));
		// For a forced update, the label_update2 text is added after a blank line.
		builder.setMessage(upgradeContent+(bForceUpdate?("\n\n"+getString(R.string.label_update2)):""));// 设置内容
		// 设置确定按钮
		builder.setPositiveButton(getString(R.string.btn_upgrade), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 升级
				startUpdateService(APP_DATA.APK_URL,APP_DATA.APK_SAVE);
				// A forced update stops both services and finishes without logging in. Otherwise
				// auto login proceeds while the update service runs.
				if(bForceUpdate){
					//关闭服务
					stopService(new Intent("com.zensaro.teachers.service.TaskService"));
					stopService(new Intent("com.zensaro.teachers.service.PushService"));
					finish();
				}else{
					//自动登录
					startAutoLogin();
				}
			}
		});
		// 关闭按钮
		builder.setNegativeButton(bForceUpdate?getString(R.string.btn_quit):getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(bForceUpdate){
					//关闭服务
					stopService(new Intent("com.zensaro.teachers.service.TaskService"));
					stopService(new Intent("com.zensaro.teachers.service.PushService"));
					finish();
				}else{
					//自动登录
					startAutoLogin();
				}
			}
		});
		// 创建对话框
		AlertDialog confirmDialog = builder.create();
		// 显示对话框
		confirmDialog.show();
	}
	
	/**
	 * 通知升级
	 */
	private void startUpdateService(String apkURL, String apkSave){
		Intent intent = new Intent();  
        intent.setClass(this, UpdateService.class); 
        // UpdateService receives the download address and save path under the extras keys "apkURL"
        // and "apkSave".
        intent.putExtra("apkURL", apkURL);
        intent.putExtra("apkSave", apkSave);
        startService(intent);   
	}
	
	/**
	 * 初始化界面数据
	 */
	@Override
	public void init(int taskId,Object args) {
		MyLogger.d(DEBUG,TAG,"receive init, task="+taskId);
		if(taskId == 0){
			//01.启动检查是否需要更新
			List<ServiceTask> taskList=new ArrayList<ServiceTask>();
			taskList.add(new ServiceTask(7,null));
			TaskService.AddToTaskQuene(true,taskList);
			MyUIHelper.showProgressView(this, "检查新版本...", getResources().getColor(android.R.color.white)); 
		} else if(taskId == 7){//检查更新
			Map<String ,Object> param=(Map<String ,Object>)args;
			// A Result of 0 is treated as a new version being available. Any other value takes the
			// no-update branch.
			int res=(Integer)param.get("Result");
			String versionCode = ""+param.get("VersionCode");
			if(res == 0){
				MyUIHelper.showProgressView(this, "发现新版本", getResources().getColor(android.R.color.white));
				try {
					String msgContent ="版本"+versionCode+"：";
					// Content is split on '|', blank pieces are dropped, and each remaining piece
					// goes on its own line. With VersionCode 3 and Content "A||B", the message
					// becomes "版本3：\nA\nB".
					String[] content = (""+param.get("Content")).split("\\|");
					for(String tempStr : content){
						if(!MyUtils.isBlank(tempStr)){
							msgContent += "\n"+tempStr;
						}
					}
					APP_DATA.APK_URL = ""+param.get("URL");
					// ForceUpgrade must be an Integer. A missing value or a wrong type lands in
					// the catch, which logs in automatically without a dialog.
					int forceUpgrade =(Integer)param.get("ForceUpgrade");
					if(forceUpgrade == 1){
						showUpgradeDialog(msgContent,true);
					}else{
						showUpgradeDialog(msgContent,false);
					}
				} catch (Exception e) {
					startAutoLogin();//自动登录
					MyExceptionHelper.printStackTrace(e);
				}
			}else{
				try {
					SharedPreferences preference = MyUtils.getSharedPreference(this);
					// A stored value of 0 or one that differs from the installed versionCode sets
					// NeedRelogon. That makes startAutoLogin clear the credentials and open the
					// guide page.
					int lastVersionNo = preference.getInt("CurVersionCode", 0);
					int curVersionCode = getPackageManager().getPackageInfo("com.zensaro.teachers",0).versionCode;
					if(lastVersionNo == 0 || lastVersionNo != curVersionCode){
						//如果版本有更新则设置为重新登录
						preference.edit().putBoolean("NeedRelogon", true).commit();
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
				// Auto login runs even if the version lookup above failed.
				startAutoLogin();//自动登录
			}
		} else if(taskId==12){
			MyUIHelper.hideProgressView(WelcomeActivity.this); 
			Map<String, Object> param = (Map<String, Object>)args;
			// Unboxing for the comparison throws if "Result" is missing. Any nonzero value clears
			// the stored password, user code and user info and opens MainActivity for a manual
			// login.
			Integer res=(Integer)param.get("Result");
			if(res != 0){
				SharedPreferences preference = MyUtils.getSharedPreference(WelcomeActivity.this);
				preference.edit().putString("Password","").commit();
				preference.edit().putString("UserCode","").commit();
				preference.edit().putString("CurUserInfo","").commit();
				MyUIHelper.showShortToast(getApplicationContext(), "自动登录失败,请重新登录");
				startActivity(new Intent(this, MainActivity.class));
				finish();
			}else{
				//发送请求
				List<ServiceTask> taskList=new ArrayList<ServiceTask>();
				// After a successful login, task 20 is queued without a progress dialog and the
				// main screen is opened.
				taskList.add(new ServiceTask(20,null));
				TaskService.AddToTaskQuene(false, taskList);
				startActivity(new Intent(this, MainActivity.class));
				// The activity leaves TaskService's list before finishing, and onDestroy removes
				// it by the same name again.
				TaskService.removeActivityByName("WelcomeActivity");
				finish();// 关闭
			}	
		}

	}

	@Override
	public void refresh(int taskId, Object args) {
		
	}

	/**
	 * 自动登录
	 */
	private void startAutoLogin() {
		// 是否需要重新登录
		SharedPreferences reference = MyUtils.getSharedPreference(this);
		boolean NeedRelogon = reference.getBoolean("NeedRelogon", false);
		if (NeedRelogon) {// 需要重新登录
			MyUIHelper.hideProgressView(WelcomeActivity.this); 
			// The flag is cleared first, so the guide path runs only once each time NeedRelogon is
			// set.
			reference.edit().putBoolean("NeedRelogon", false).commit();
			reference.edit().putString("Password", "").commit();
			reference.edit().putString("UserCode", "").commit();
			reference.edit().putString("CurUserInfo", "").commit();
			// A non-blank saved APK path is deleted, then the stored path is cleared.
			String apkSave = reference.getString("APKSave", "");
			if (!MyUtils.isBlank(apkSave)) {
					MyFileHelper.deleteFile(apkSave);
			}
			reference.edit().putString("APKSave", "").commit();
			startActivity(new Intent(WelcomeActivity.this, GuidePageActivity.class));// 首次运行或新版本: 先看引导页, 末页进入主界面
			finish();// 关闭
		} else {// 无需重新登录

			LoginID = reference.getString("LoginID", "");
			String Password = reference.getString("Password", "");
			boolean autoLogin = reference.getBoolean("AutoLogin", false);

			// A blank LoginID, a blank Password or AutoLogin being off each skip login and go
			// straight to MainActivity.
			if (MyUtils.isBlank(LoginID) || MyUtils.isBlank(Password) || !autoLogin) {// 未登录
				MyUIHelper.hideProgressView(WelcomeActivity.this); 
				startActivity(new Intent(this, MainActivity.class));
				finish();// 关闭
			} else {
				//自动登录
				MyUIHelper.showProgressView(this, "自动登录中...", getResources().getColor(android.R.color.white)); 
				String UserCode=reference.getString("UserCode", "");
				List<ServiceTask> taskList=new ArrayList<ServiceTask>();
				Map<String ,Object> params=new HashMap<String ,Object>();
				params.put("LoginID", LoginID);
				params.put("Password", Password);	
				params.put("UserCode", UserCode);
				taskList.add(new ServiceTask(12,params));
				// The reply to task 12 comes back to init, which hides this progress view.
				TaskService.AddToTaskQuene(true,taskList);
			}
		}
	}

}
