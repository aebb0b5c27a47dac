/*
 * Acts as both the login screen and the host for the app's main fragments, and picks between them
 * from whether the "CurUserInfo" preference is blank. Work is never done here directly: requests
 * are queued on TaskService as numbered ServiceTask objects, and their results come back through
 * init(taskId, args). A login runs as task 11, which on success queues task 15, whose result calls
 * initUI again to reveal the main field. The "Style" preference (default 2) is read again and
 * again to pick layouts, buttons and fragments. targetFragID is written by onPause and onNewIntent
 * and read by initUI on the next resume.
 */
package com.zensaro.teachers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.activity.IActivity;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.ui.AlertFragment;
import com.zensaro.common.ui.ChatListFragment;
import com.zensaro.common.ui.MainActivityBase;
import com.zensaro.common.ui.NoticeFragment;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 系统主窗体
 */
public class MainActivity extends MainActivityBase implements IActivity, View.OnClickListener {
    /**
     * Passed as the first argument of every MyLogger call here, except the task 16 result log,
     * which passes true.
     */
    private boolean DEBUG=false;
    private String TAG = "." + MainActivity.class.getSimpleName();
    
    /**
     * Fragment that initUI should switch to on the next pass; onPause resets it to the style
     * default (0 or 59), and initUI never switches for 0 or 59 or when it equals curFragID.
     */
    private int targetFragID=59;
    
    /**
     * Filled from saved preferences in onResume and from the entry fields in onLoginClick; initUI
     * copies non-blank values back into the login fields.
     */
    private String LoginID ="";
    private String Password="";

    /**
     * Stays null until onResume assigns it, so initUI, which reads it, depends on onResume having
     * run first.
     */
    private SharedPreferences preference = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLogger.d(DEBUG, TAG, "onCreate");
        
        // Registers this activity with TaskService; onDestroy removes it again by the name
        // "MainActivity".
        TaskService.putToActivityList(this);
        
        // Only Style 1 selects activity_main with curFragID 0; any other value, including a
        // missing key (default 2), selects activity_main_s2 with curFragID 59.
        int styleID = MyUtils.getSharedPreference(this).getInt("Style", 2);
        if(styleID==1)
        {
            setContentView(R.layout.activity_main);
            curFragID=0;
        }
        else
        {
            setContentView(R.layout.activity_main_s2);
            curFragID=59;
        }
        
        // Writes to the preferences file named "data", not to the one returned by
        // MyUtils.getSharedPreference; commit() writes synchronously.
        getApplicationContext().getSharedPreferences("data", 0).edit().putBoolean("isFirstLoad", false).commit();
        removeAllFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLogger.d(DEBUG, TAG, "onDestroy");
        
        TaskService.removeActivityByName("MainActivity");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // A non-blank CardID forces fragment 54 and ignores the intent. Otherwise the intent's
        // TargetFragID extra overrides the style default. Example: style 2 with no extra gives 59,
        // so initUI does not switch. onResume follows onNewIntent, and that is where initUI uses
        // the value.
        String cardID=MyUtils.getSharedPreference(this).getString("CardID", "");
        if(MyUtils.isBlank(cardID))
        {
            int styleID = MyUtils.getSharedPreference(this).getInt("Style", 2);
            if(styleID==1)
                targetFragID=0;
            else
                targetFragID=59;
            targetFragID=intent.getIntExtra("TargetFragID", targetFragID);
        }
        else
            targetFragID=54;
        
        MyLogger.e(DEBUG, TAG, "onNewIntent, targetFragID="+targetFragID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLogger.e(DEBUG, TAG, "onResume");
        
        // Cleared before startService so the service start sees the foreground state; onPause sets
        // it back to true the same way.
        APP_DATA.RUN_IN_BACKGROUND = false;
        startService(new Intent(this, TaskService.class));
        try
        {
            // Assigned here because initUI, called below, reads CurUserInfo through this field.
            preference=MyUtils.getSharedPreference(this);
            LoginID = preference.getString("LoginID", "");
            Password = preference.getString("Password", "");
            boolean autoLogin = preference.getBoolean("AutoLogin", false);
            
            // Auto-login needs a saved LoginID, a saved Password and the AutoLogin flag. Task 16
            // is then queued only if UserCode is also non-blank, and CHAT_LOGIN_ID is set either
            // way, possibly to an empty string.
            if(!MyUtils.isBlank(LoginID) && !MyUtils.isBlank(Password) && autoLogin)
            {
                APP_DATA.CHAT_LOGIN_ID=preference.getString("LoginChatID", "");
                String userCode=preference.getString("UserCode", "");
                
                if(!MyUtils.isBlank(userCode))
                {
                    List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                    taskList.add(new ServiceTask(16, null));
                    TaskService.AddToTaskQuene(false, taskList);
                }
            }
        }
        catch(Exception e){MyExceptionHelper.printStackTrace(e);}
        // Runs even when the preference reads above threw, because the catch only prints the
        // exception.
        initUI();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // 下次进来的时候显示哪个界面
        int styleID = MyUtils.getSharedPreference(this).getInt("Style", 2);
        if(styleID==1)
            targetFragID=0;
        else
            targetFragID=59;
        
        // Set before startService, so this start reports the background state to the service.
        APP_DATA.RUN_IN_BACKGROUND = true;
        startService(new Intent(this, TaskService.class));
    }
    
    private void initUI()
    {
        // The branch depends only on whether CurUserInfo is blank: blank shows the login panel,
        // anything else is treated as logged in.
        View field_main=findViewById(R.id.field_main);
        String curUserinfoStr=preference.getString("CurUserInfo", "");
        
        if(MyUtils.isBlank(curUserinfoStr))
        {
            // The login controls are re-enabled here because onLoginClick disables them while a
            // request is pending.
            field_main.setVisibility(View.INVISIBLE);
            MyUIHelper.hideProgressView(this);
            
            View panel_login=findViewById(R.id.panel_login);
            panel_login.findViewById(R.id.entry_username).setEnabled(true);
            panel_login.findViewById(R.id.entry_password).setEnabled(true);
            panel_login.findViewById(R.id.btn_clean_username).setEnabled(true);
            panel_login.findViewById(R.id.btn_clean_password).setEnabled(true);
            panel_login.findViewById(R.id.btn_login).setEnabled(true);
            panel_login.findViewById(R.id.panel_login).setVisibility(View.VISIBLE);
            
            panel_login.findViewById(R.id.btn_clean_username).setOnClickListener(this);
            panel_login.findViewById(R.id.btn_clean_password).setOnClickListener(this);
            panel_login.findViewById(R.id.btn_login).setOnClickListener(this);
            panel_login.findViewById(R.id.btn_forget_password).setOnClickListener(this);
            
            // The close button is enabled and wired only in style 1.
            int styleID = MyUtils.getSharedPreference(this).getInt("Style", 2);
            if(styleID==1)
            {
                panel_login.findViewById(R.id.closeBtn).setEnabled(true);
                panel_login.findViewById(R.id.closeBtn).setOnClickListener(this);
            }
            
            if(!MyUtils.isBlank(LoginID))
                ((EditText)panel_login.findViewById(R.id.entry_username)).setText(LoginID);
            if(!MyUtils.isBlank(Password))
                ((EditText)panel_login.findViewById(R.id.entry_password)).setText(Password);
            
            ((EditText)panel_login.findViewById(R.id.entry_password)).setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    if (keyCode == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        onLoginClick();
                        ret = true;
                    }
                    return ret;
                }
            });
            
            // Each pass starts the forgot-password panel hidden and rewires its buttons.
            View panel_forget_password=findViewById(R.id.panel_forget_password);
            panel_forget_password.setVisibility(View.INVISIBLE);
            panel_forget_password.findViewById(R.id.forget_btnBack).setOnClickListener(this);
            panel_forget_password.findViewById(R.id.forget_btnGet).setOnClickListener(this);
            panel_forget_password.findViewById(R.id.forget_btnOK).setOnClickListener(this);
        }
        else
        {
            // When the main field is still hidden, this pass only reveals it through
            // updateLoginStatus and ignores targetFragID; a later resume handles the switch.
            if(field_main.getVisibility()==View.INVISIBLE)
                updateLoginStatus();
            else
            {
                // Example: curFragID 59 and targetFragID 40. The fragment for 59 is removed if
                // found, then a new NoticeFragment is shown.
                if(targetFragID!=0 && targetFragID!=59 && targetFragID!=curFragID)
                {
                    Fragment fragment=getFragmentByFragID(curFragID);
                    if(fragment!=null)
                        removeFragmentByID(curFragID);
                    
                    // An existing fragment for targetFragID is reused. For an ID not listed below,
                    // fragment stays null and changeFragment is skipped.
                    fragment=getFragmentByFragID(targetFragID);
                    if(fragment==null)
                    {
                        // For ID 5 the style picks the fragment class, and an instance found by
                        // name is reused before a new one is created.
                        if(targetFragID==5)
                        {
                            if(MyUtils.getSharedPreference(this).getInt("Style", 2)==1)
                            {
                                fragment=getFragmentByName(".MainFragment");
                                if(fragment==null)
                                    fragment=new MainFragment();
                            }
                            else
                            {
                                fragment=getFragmentByName(".ChatListFragment");
                                if(fragment==null)
                                    fragment=new ChatListFragment();
                            }
                        }
                        else if(targetFragID==40)
                        {
                        	fragment=new NoticeFragment();
                        }
                        else if(targetFragID==41)
                        	fragment=new AlertFragment();
                        else if(targetFragID==52)
                        {
                        	fragment=new NoticeSendListFragment();
                        }
                        else if(targetFragID==54)						// 老师发送
                        {
                        	// CurModelParams is stored before HonorSendFragment is created, with
                        	// SchoolCode taken from CurUserInfo and HonorGroupID 1. If parsing
                        	// fails, the exception is printed and the fragment is still created,
                        	// and CurModelParams keeps whatever it held before.
                        	try
                        	{
                        		JSONObject curUserInfo=new JSONObject(MyUtils.getSharedPreference(this).getString("CurUserInfo", ""));

                        		JSONObject curModelParams=new JSONObject();
                        		curModelParams.put("SchoolCode", curUserInfo.getString("SchoolCode"));
                        		curModelParams.put("HonorGroupID", 1);
                        		MyUtils.getSharedPreference(this).edit().putString("CurModelParams", curModelParams.toString()).commit();
                        	}
                        	catch(Exception e){MyExceptionHelper.printStackTrace(e);}
                        	
                        	fragment=new HonorSendFragment();
                        }
                    }
                    
                    if(fragment!=null)
                        MyUIHelper.changeFragment(this, fragment, 0);
                }
            }
        }
    }
    
    private void updateLoginStatus()
    {
        // Switches from the login state to the main state: hides both login panels, re-enables the
        // login controls for a later logout, and shows field_main.
        MyUIHelper.hideProgressView(this);
        findViewById(R.id.panel_login).setVisibility(View.INVISIBLE);
        findViewById(R.id.panel_forget_password).setVisibility(View.INVISIBLE);
        
        int styleID = MyUtils.getSharedPreference(this).getInt("Style", 2);
        if(styleID==1)
            findViewById(R.id.closeBtn).setEnabled(true);
        findViewById(R.id.entry_username).setEnabled(true);
        findViewById(R.id.entry_password).setEnabled(true);
        findViewById(R.id.btn_clean_username).setEnabled(true);
        findViewById(R.id.btn_clean_password).setEnabled(true);
        findViewById(R.id.btn_login).setEnabled(true);
        findViewById(R.id.field_main).setVisibility(View.VISIBLE);
        
        int style=MyUtils.getSharedPreference(this).getInt("Style", 2);
        // The main fragment is added to R.id.container only when none is found by name, so a
        // repeated call switches to the existing instance instead of adding a duplicate.
        if(style==1)
        {
            Fragment fragment=getFragmentByName(".MainFragment");
	        if(fragment==null)
	        	getSupportFragmentManager().beginTransaction().add(R.id.container, new MainFragment()).commit();
	        else
	        	MyUIHelper.changeFragment(this, fragment, 0);
        }
        else
        {
        	Fragment fragment=getFragmentByName(".MainFragment_S2");
	        if(fragment==null)
	        	getSupportFragmentManager().beginTransaction().add(R.id.container, new MainFragment_S2()).commit();
	        else
	        	MyUIHelper.changeFragment(this, fragment, 0);
        }
    }
    
    /**
     * Validates the entered credentials and queues the login. The controls stay disabled and the
     * progress view stays up until init handles task 11: a failure re-enables them, and a success
     * leads to task 15 and initUI.
     */
    private void onLoginClick()
    {
        MyLogger.d(DEBUG, TAG, "onLoginClick");
        TaskService.putToActivityList(this);
        MyUIHelper.hideKeyBoard(this);
        
        // Concatenating with "" turns the field's Editable into a String.
        LoginID=""+((EditText)findViewById(R.id.entry_username)).getText();
        Password=""+((EditText)findViewById(R.id.entry_password)).getText();
        
        // A blank username is reported first, so the password check runs only when a username is
        // present.
        if(MyUtils.isBlank(LoginID))
            MyUIHelper.showShortToast(this, getString(R.string.errmsg_no_username));
        else if(MyUtils.isBlank(Password))
            MyUIHelper.showShortToast(this, getString(R.string.errmsg_no_password));
        else
        {
            int style=MyUtils.getSharedPreference(this).getInt("Style", 2);
            if(style==1)
                findViewById(R.id.closeBtn).setEnabled(false);
            findViewById(R.id.entry_username).setEnabled(false);
            findViewById(R.id.entry_password).setEnabled(false);
            findViewById(R.id.btn_clean_username).setEnabled(false);
            findViewById(R.id.btn_clean_password).setEnabled(false);
            findViewById(R.id.btn_login).setEnabled(false);
            
            MyUIHelper.showProgressView(this, getString(R.string.msg_logining), getResources().getColor(android.R.color.black));
            
            // The task 11 request carries exactly the LoginID and Password keys.
            Map<String,Object> params=new HashMap<String,Object>();
            params.put("LoginID", LoginID);
            params.put("Password", Password);
            
            List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			taskList.add(new ServiceTask(11, params));
			TaskService.AddToTaskQuene(true, taskList);
        }
    }

    @SuppressLint("CutPasteId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.closeBtn:
        {
            stopService(new Intent("com.zensaro.teachers.service.TaskService"));
            stopService(new Intent("com.zensaro.teachers.service.PushService"));
            
            //退到后台，直观的看到设备没有被真正的关闭
            MyUIHelper.quitToBackground(this);
        }
            break;
        case R.id.btn_clean_username:
            ((EditText)findViewById(R.id.entry_username)).setText("");
            break;
        case R.id.btn_clean_password:
            ((EditText)findViewById(R.id.entry_password)).setText("");
            break;
        // Swaps the login panel for the forgot-password panel; forget_btnBack below reverses the
        // swap.
        case R.id.btn_forget_password:
        {
            findViewById(R.id.panel_login).setVisibility(View.INVISIBLE);
            findViewById(R.id.panel_forget_password).setVisibility(View.VISIBLE);
        }
            break;
        case R.id.btn_login: {
            onLoginClick();
        }
            break;
        case R.id.forget_btnBack:
        {
            findViewById(R.id.panel_forget_password).setVisibility(View.INVISIBLE);
            findViewById(R.id.panel_login).setVisibility(View.VISIBLE);
        }
            break;
        case R.id.forget_btnGet:
        {
            EditText telephone=(EditText)findViewById(R.id.forget_telephone);
            String phone=""+telephone.getText();
            
            // The phone number is checked only for blankness before task 17 is queued; the
            // countdown starts only when init gets a task 17 result of 0.
            if(MyUtils.isBlank(phone))
            {
                MyUIHelper.showShortToast(this, "请先输入手机号");
            }
            else
            {
                List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                Map<String,Object> param=new HashMap<String, Object>();
                param.put("Telephone", phone);
                taskList.add(new ServiceTask(17, param));
                TaskService.AddToTaskQuene(true, taskList);
            }
        }
            break;
        case R.id.forget_btnOK:
        {
            EditText telephoneEdit=(EditText)findViewById(R.id.forget_telephone);
            EditText validateCodeEdit=(EditText)findViewById(R.id.forget_validate_code);
            EditText newPass1Edit=(EditText)findViewById(R.id.forget_newPass1);
            EditText newPass2Edit=(EditText)findViewById(R.id.forget_newPass2);
            
            String telephone=""+telephoneEdit.getText();
            String validateCode=""+validateCodeEdit.getText();
            String newPass1=""+newPass1Edit.getText();
            String newPass2=""+newPass2Edit.getText();
            
            // The checks run in order and the first failure shows a toast and returns. Example: a
            // blank validation code is reported even when the two passwords also differ.
            if(MyUtils.isBlank(telephone))
            {
                MyUIHelper.showShortToast(this, "请先输入手机号");
                return;
            }
            
            if(MyUtils.isBlank(validateCode))
            {
                MyUIHelper.showShortToast(this, "请先输入验证码");
                return;
            }
            
            if(MyUtils.isBlank(newPass1) || MyUtils.isBlank(newPass2))
            {
                MyUIHelper.showShortToast(this, "新密码不能为空");
                return;
            }
            
            if(!newPass1.equals(newPass2))
            {
                MyUIHelper.showShortToast(this, "两次密码不一致");
                return;
            }
            
            // Task 10 sends Telephone, ValidateCode and NewPwd; the progress view shown below is
            // hidden when init receives the task 10 result.
            List<ServiceTask> taskList = new ArrayList<ServiceTask>();
            Map<String,Object> param=new HashMap<String, Object>();
            param.put("Telephone", telephone);
            param.put("ValidateCode", validateCode);
            param.put("NewPwd", newPass1);
            taskList.add(new ServiceTask(10, param));
            TaskService.AddToTaskQuene(true, taskList);
            MyUIHelper.showProgressView(this, getString(R.string.msg_processing), getResources().getColor(android.R.color.black));
        }
            break;
        default:
            break;
        }
    }
    
    /**
     * Created with the activity on the main thread, so handleMessage runs on the UI thread and the
     * countdown thread can update the button through it. msg.what carries the seconds left. 60
     * disables and greys the button, 0 restores the label, the colour and the enabled state, and
     * every other value only changes the text.
     */
    protected Handler tickCntHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int waitSecond = msg.what;
            
            Button btnGet=(Button)findViewById(R.id.forget_btnGet);
            btnGet.setText(waitSecond+"秒后重新获取");
            
            if(waitSecond==60)
            {
                btnGet.setEnabled(false);
                btnGet.setTextColor(getResources().getColor(R.color.gray_deepest));
            }
            else if(waitSecond==0)
            {
                btnGet.setText("获取验证码");
                btnGet.setEnabled(true);
                btnGet.setTextColor(getResources().getColor(android.R.color.white));
            }
        };
    };
    
    /**
     * Receives queued task results by task ID. For the tasks handled here, args is a Map with
     * "Result" and "ErrMsg", and a Result of 0 takes the success path.
     */
    @Override
    public void init(int taskId, Object args) {
        MyLogger.d(DEBUG, TAG, "receive init, task="+taskId);
        
        if(taskId==0)
        {
            
        }
        else if(taskId==10)
        {
            MyUIHelper.hideProgressView(this);
            
            Map<String,Object> result = (Map<String, Object>) args;
            Integer res = (Integer)result.get("Result");
            
            // On success the panels swap back to login and all forgot-password fields are cleared.
            // ErrMsg is shown as a toast for both success and failure.
            if(res==0)
            {
                findViewById(R.id.panel_forget_password).setVisibility(View.INVISIBLE);
                findViewById(R.id.panel_login).setVisibility(View.VISIBLE);
                
                ((EditText)findViewById(R.id.forget_telephone)).setText("");
                ((EditText)findViewById(R.id.forget_validate_code)).setText("");
                ((EditText)findViewById(R.id.forget_newPass1)).setText("");
                ((EditText)findViewById(R.id.forget_newPass2)).setText("");
            }
            
            MyUIHelper.showShortToast(this, ""+result.get("ErrMsg"));
        }
        else if(taskId==11)
        {
            Map<String,Object> result = (Map<String, Object>) args;
            Integer res = (Integer)result.get("Result");
            
            // On success the installed versionCode is saved, the service is started and task 15 is
            // queued behind a loading view. The view and the disabled controls are left as they
            // are until initUI runs again for task 15.
            if(res==0)
            {
                try{
                    int curVersionCode=getPackageManager().getPackageInfo("com.zensaro.teachers", 0).versionCode;
                    MyUtils.getSharedPreference(this).edit().putInt("CurVersionCode", curVersionCode).commit();
                }
                catch(Exception e){MyExceptionHelper.printStackTrace(e);}
                
            	// 开启TaskService后台服务
            	startService(new Intent(this, TaskService.class));
                
                List<ServiceTask> taskList = new ArrayList<ServiceTask>();
                taskList.add(new ServiceTask(15, null));
                TaskService.AddToTaskQuene(true, taskList);
                
                MyUIHelper.showProgressView(this, getString(R.string.msg_data_loading), getResources().getColor(android.R.color.black));
            }
            else
            {
                // On failure the progress view is hidden and exactly the controls onLoginClick
                // disabled are enabled again, including closeBtn only in style 1.
                MyUIHelper.showShortToast(this, ""+result.get("ErrMsg"));
                MyUIHelper.hideProgressView(this);
                
                int style=MyUtils.getSharedPreference(this).getInt("Style", 2);
                if(style==1)
                    findViewById(R.id.closeBtn).setEnabled(true);
                findViewById(R.id.entry_username).setEnabled(true);
                findViewById(R.id.entry_password).setEnabled(true);
                findViewById(R.id.btn_clean_username).setEnabled(true);
                findViewById(R.id.btn_clean_password).setEnabled(true);
                findViewById(R.id.btn_login).setEnabled(true);
            }
        }
        else if(taskId==16)
        {
            Map<String, Object> result = (Map<String, Object>) args;
            Integer res = (Integer)result.get("Result");
            
            // ErrMsg is logged only for Result 0, with the debug flag forced to true.
            if(res==0)
                MyLogger.e(true, TAG, ""+result.get("ErrMsg"));
        }
        else if(taskId==15)
        {
            // initUI moves to the main state here only if CurUserInfo is non-blank by then;
            // otherwise it shows the login panel again.
            initUI();
        }
        else if(taskId==17)
        {
            Map<String,Object> result = (Map<String, Object>) args;
            Integer res = (Integer)result.get("Result");
            
            if(res==0)
            {
                // Sends 61 messages, from 60 down to 0, each after a one-second sleep, so the
                // first arrives after one second and the button is enabled again after about 61.
                // If a sleep is interrupted, that tick's message is not sent.
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        for(int i=60; i >= 0; i--) {
                            try {
                                Thread.sleep(1000);
                                tickCntHandle.sendEmptyMessage(i);
                            } catch (InterruptedException e) {
                                MyExceptionHelper.printStackTrace(e);
                            }
                        }
                    }
                }).start();
            }
            
            MyUIHelper.showShortToast(this, ""+result.get("ErrMsg"));
        }
        else if(taskId==13 || taskId==14)
        {
            Map<String,Object> result = (Map<String, Object>) args;
            Integer res = (Integer)result.get("Result");
            
            if(res==0)
            {
                // Both tasks lead to the same shutdown; only task 14 adds the long toast first.
                if(taskId==14)
                    MyUIHelper.showLongToast(getApplicationContext(), "账号在其他地方登录，你被踢下线啦");
                
                // SettingFragment is refreshed only when curFragID is 1, and this happens before
                // TaskService is cleared.
                if(curFragID==1)
                {
                    IFragment fragment=(IFragment)getFragmentByName(".SettingFragment");
                    if(fragment!=null)
                        fragment.refresh(taskId, args);
                }
                // TaskService is cleared and both services stopped before finish(). The launch
                // intent with FLAG_ACTIVITY_CLEAR_TOP then restarts the app from its launcher
                // activity.
                TaskService.clear();
                stopService(new Intent("com.zensaro.teachers.service.TaskService"));
                stopService(new Intent("com.zensaro.teachers.service.PushService"));
                finish();
                
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        else 
            super.init(taskId, args);
    };
    
}
