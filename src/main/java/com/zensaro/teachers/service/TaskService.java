/*
 * Runs the app's background work as a started Android service and sends each result to whichever
 * registered screen should show it. Screens register themselves in the static allActivity set and
 * are looked up by simple class name. AddToTaskQuene runs each ServiceTask on a worker pool and
 * calls the DataMgr method chosen by the task id. The result is then posted, with the id kept as
 * msg.what, to resultHandler, which picks the target screen and calls init or refresh on it.
 * onCreate must run first, because it fills the static dataMgr that every task uses; it also
 * starts connectivity tracking and sends message 0 to start the first screen's setup.
 */
package com.zensaro.teachers.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.media.video.MyVideoActivity;
import com.zalmerio.net.MyNetHelper;
import com.zalmerio.ui.activity.IActivity;
import com.zalmerio.utils.MyUtils;
import com.zalmerio.utils.Utils;
import com.zensaro.common.DataMgr;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.NFCActivity;
import com.zensaro.teachers.R;
import com.zensaro.teachers.WelcomeActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskService extends Service {

	private static boolean			DEBUG			= false;
	private static String			TAG				= ".TaskService";
	/**
	 * Registry shared by the static helpers, the handler and any caller; putToActivityList keeps
	 * at most one entry per simple class name.
	 */
	public static Set<IActivity>	allActivity		= new HashSet<IActivity>();
    /**
     * Set only in onCreate; until then each task's DataMgr call throws inside its try, so that
     * task posts no result.
     */
    private static DataMgr dataMgr = null;	
	
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first initialises
     * this class, and every handleMessage call runs there. Worker threads only enqueue messages
     * onto that Looper.
     */
    static Handler resultHandler =  new Handler()
    {
    	// Shared across messages; each case assigns it before use, so a value left over from an
    	// earlier message is never read.
    	IActivity activity = null;
		@Override
		public void handleMessage(Message msg) 
		{
			try
			{
				switch(msg.what)
				{
					case 5:		//播放媒体
						// Only FileType 1 and 2 reach a screen; any other value, or a missing key,
						// sends the message nowhere or ends in the catch below.
						int fileType = (Integer)(((Map<?, ?>)msg.obj).get("FileType"));
						if(fileType == 2)	//语音
						{
							activity = TaskService.getActivityByName(MainActivity.class.getSimpleName());
							activity.refresh(msg.what, msg.obj);
						}
						else if(fileType == 1)	//视频
						{
							activity = TaskService.getActivityByName(MyVideoActivity.class.getSimpleName());				
							activity.refresh(msg.what, msg.obj);							
						}				
						break;
					case 6:		//结束播放	
						fileType = (Integer)(((Map<?, ?>)msg.obj).get("FileType"));
						if(fileType == 2)	//语音
						{
							activity = TaskService.getActivityByName(MainActivity.class.getSimpleName());
							activity.refresh(msg.what, msg.obj);
						}
						else if(fileType == 1)	//视频
						{
							activity = TaskService.getActivityByName(MyVideoActivity.class.getSimpleName());				
							activity.refresh(msg.what, msg.obj);							
						}				
						break;	

					case 0:		//获取配置数据
						// Tries NFCActivity, then WelcomeActivity, then MainActivity, and
						// initialises the first one registered; if none is registered the message
						// is dropped.
						activity = TaskService.getActivityByName(NFCActivity.class.getSimpleName());
						if(activity == null)
						{
							activity = TaskService.getActivityByName(WelcomeActivity.class.getSimpleName());
						}
						if(activity == null)
						{
							activity = TaskService.getActivityByName(MainActivity.class.getSimpleName());
						}							
						if(activity != null)
						{	
							activity.init(msg.what, msg.obj);						
						}
						break;						
					case 7:		//检测升级	
						// Same fallback pattern as case 0, but only WelcomeActivity and then
						// MainActivity are tried.
						activity = TaskService.getActivityByName(WelcomeActivity.class.getSimpleName());
						if(activity == null)
						{
							activity = TaskService.getActivityByName(MainActivity.class.getSimpleName());
						}
						if(activity != null)
						{	
							activity.init(msg.what, msg.obj);
						}
						break;
						
					// These ids all go to MainActivity's init, not refresh; 13 and 14 share one
					// DataMgr call in AddToTaskQuene.
					case 16:	//网络状态变更
					case 17:	//获取验证码
					case 11:	//登录
					case 10:	//重置密码
					case 14:	//退出登录
					case 15:	//数据初始化
					case 13:	//退出登录
						activity = TaskService.getActivityByName(MainActivity.class.getSimpleName());	
						MyLogger.d(DEBUG, TAG, "MainActivity=" + activity);
						if(activity != null)
						{	
							activity.init(msg.what, msg.obj);						
						}
						break;	
					case 12:	//自动登录	
						// Auto-login results go only to WelcomeActivity, with no fallback.
						activity = TaskService.getActivityByName(WelcomeActivity.class.getSimpleName());	
						if(activity != null)
						{	
							activity.init(msg.what, msg.obj);						
						}
						break;												
					default:
						// Every id not listed above is treated as a data refresh for MainActivity,
						// for example 45 (contacts) or 100.
						activity = TaskService.getActivityByName(MainActivity.class.getSimpleName());	
						if(activity != null)
						{	
							activity.refresh(msg.what, msg.obj);						
						}
						break;						
				}
			}
			catch(Exception e)
			{
				// Catches a ClassCastException from an unexpected msg.obj, or an exception thrown
				// from a screen's own init or refresh, so one bad message does not stop the
				// handler's thread.
				MyExceptionHelper.printStackTrace(e);
			}
		}
    };
	
    
    private MyNetHelper myNetHelper = null;

	/**
	 * Stays false until the first MOBILE or WIFI report arrives, so that first report does not
	 * trigger a reconnect.
	 */
	private boolean bEnable = false;	
	
	/**
	 * Linear scan comparing simple class names; it returns true at the first match and false for
	 * an empty set.
	 */
	public static boolean isExitsActivity(String name)
	{
		boolean bRet = false;
		for(IActivity activity : allActivity)
		{
			if(activity.getClass().getSimpleName().equals(name))
			{
				bRet = true;
				break;
			}
		}
		return bRet;
	}	
	
    public static void removeActivityByName(String name)
    {
		// An explicit Iterator is used so entries can be removed while the set is being walked;
		// every entry whose name matches is removed, not just the first.
		Iterator<IActivity> iterator = allActivity.iterator();
		while(iterator.hasNext())
		{
			IActivity activity = iterator.next();
			if(activity.getClass().getSimpleName().equals(name))
			{
				iterator.remove();
			}
		}
    }
    
    /**
     * Registers a screen. Any instance already registered with the same name is removed first.
     */
    public static void putToActivityList(IActivity activity)
    {
    	// Lookups go by simple name, so an older instance of the same screen class is dropped
    	// first; after this the newest instance is the one getActivityByName returns.
    	if(isExitsActivity(activity.getClass().getSimpleName()))
    	{
    		removeActivityByName(activity.getClass().getSimpleName());
    	}
    	allActivity.add(activity);
    }
    
    /**
     * Returns the first entry whose simple class name equals aName, or null.
     */
    public static IActivity getActivityByName(String aName)
    {
    	IActivity activity = null;
    	
		Iterator<IActivity> iterator = allActivity.iterator();
		while(iterator.hasNext())
		{
			activity = iterator.next();
			if(activity.getClass().getSimpleName().equals(aName))
			{
				break;
			}
			else
			{
				// Reset on each mismatch so that, when the loop runs out without a match, null is
				// returned rather than the last entry seen.
				activity = null;
			}
		}
		
		return activity;
    }      
    
	public static void clear()
	{
		allActivity.clear();
	}   
    
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any task runs, because AddToTaskQuene's workers read this static
		// field.
		dataMgr = DataMgr.getInstance(TaskService.this);

		myNetHelper = MyNetHelper.getInstance(new Handler()
        {
			@Override
			public void handleMessage(Message msg) 
			{
				int flag = msg.what;
				// Example: the first WIFI report only sets bEnable. A later report after a network
				// change queues task 16, which calls reconnectChatServer; its result comes back as
				// message 16 to MainActivity's init.
				if(flag==MyNetHelper.NETWORK_TYPE_MOBILE||flag==MyNetHelper.NETWORK_TYPE_WIFI)
				{
					if(bEnable)
					{
						List<ServiceTask> taskList = new ArrayList<ServiceTask>();
						taskList.add(new ServiceTask(16, null));
						
						// false gives the unordered cached pool; a single task makes the order
						// irrelevant.
						TaskService.AddToTaskQuene(false, taskList);		
					}
					else
					{
						bEnable = true;
					}
				}
				else if(flag == MyNetHelper.NETWORK_TYPE_NONE)
				{
					// Only the loss of the network is recorded in this flag here; the MOBILE and
					// WIFI branches leave it as it is.
					APP_DATA.NETWORK_ENABLE = false;
				}
			}			
        });		
		

        IntentFilter filter = new IntentFilter(); 
        // The helper itself is the BroadcastReceiver, so connectivity broadcasts reach it and it
        // reports back through the handler above.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        myNetHelper.startDetect();
        registerReceiver(myNetHelper, filter);   	
		
		// msg.obj is null, so the chosen screen gets init(0, null).
		resultHandler.sendEmptyMessage(0);
	}
	
    @Override  
    public void onDestroy()  
    {  
        super.onDestroy();
        
		// Asks the system to start PushService whenever this service is destroyed.
		this.startService(new Intent(this, PushService.class));
    } 	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		// Service's default onStartCommand ignores the flags it is given and returns START_STICKY
		// (or its compatibility variant for old targets), so this value decides nothing.
		int flag = Service.START_STICKY;
		// The value stored under "CurUserInfo" in the private "data" preferences, or "" when none
		// is stored.
		String str = getApplicationContext().getSharedPreferences("data", Context.MODE_PRIVATE).getString("CurUserInfo", "");
		// All three branches call startFore(1), so the stored user info and RUN_IN_BACKGROUND do
		// not change the outcome. The id is the notification's, which must not be 0.
		if(MyUtils.isBlank(str))
		{
			startFore(1);
		}
		else
		{
			if(APP_DATA.RUN_IN_BACKGROUND)
			{
				startFore(1);
			}
			else
			{	
				startFore(1);				
			}
		}
		
		//启动push service
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(50);
					
					boolean bEnable = Utils.isServiceRunning(TaskService.this, "com.zensaro.teachers.service.PushService");
					if(!bEnable)
					{
						Intent intent = new Intent(TaskService.this, PushService.class);
						TaskService.this.startService(intent);
					}
				}
				catch(Exception e)
				{
					MyExceptionHelper.printStackTrace(e);
				}
			}			
		}).start();	
		
		return super.onStartCommand(intent, flag, startId);
	}	
	
	
	@SuppressLint("NewApi")
	void startFore(int bForeground) 
	{
	    // Below API 11 Notification.Builder does not exist, so the legacy constructor and
	    // setLatestEventInfo are used.
	    if (Build.VERSION.SDK_INT < 11) 
	    {
	        Notification notification = new Notification(R.drawable.ic_launcher, getString(R.string.app_name), System.currentTimeMillis());
	        PendingIntent pendingIntent = null;
	        Intent notificationIntent = new Intent(this, MainActivity.class);
	        
			SharedPreferences pref = MyUtils.getSharedPreference(TaskService.this);
			// Style defaults to 2 when unset, so with no stored style the intent carries
			// TargetFragID 59; only Style 1 gives 0.
			int styleID = pref.getInt("Style", 2);
			if(styleID == 1)
			{
				notificationIntent.putExtra("TargetFragID", 0);
			}
			else
			{
				notificationIntent.putExtra("TargetFragID", 59);
			}
	        
	        // Needed to start an activity from a Service context, which has no task of its own.
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
	        // extras, so a changed Style takes effect on the next call.
	        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        notification.setLatestEventInfo(this, getString(R.string.app_name), "晨曦教务", pendingIntent);
	        
	        startForeground(bForeground, notification);
	    }
	    else
	    {
	    	PendingIntent pendingIntent = null;
	    	
	        Notification.Builder builder = new Notification.Builder(this);
	        Intent notificationIntent = new Intent(this, MainActivity.class);
	        
			SharedPreferences pref = MyUtils.getSharedPreference(TaskService.this);
			int styleID = pref.getInt("Style", 2);
			if(styleID == 1)
			{
				notificationIntent.putExtra("TargetFragID", 0);
			}
			else
			{
				notificationIntent.putExtra("TargetFragID", 59);
			}
	        
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
            .setTicker(getString(R.string.app_name))
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("晨曦教务");
	
	        // getNotification is the builder's pre-API-16 name for build().
	        Notification notification = builder.getNotification();
	        startForeground(bForeground, notification);
	    }
	}    
    
    @Override
    public IBinder onBind(Intent intent) 
    {
        // Binding is not supported; the service is only started.
        return null;
    }   	

	/**
	 * isOrder true gives a single-thread executor, so tasks run one at a time in list order; false
	 * gives a cached pool, where tasks run concurrently and results can arrive in any order. Each
	 * call creates its own pool.
	 */
	public static void AddToTaskQuene(boolean isOrder, final List<ServiceTask> taskList)
	{
		ExecutorService pool = null;
		if(isOrder)
		{
			pool = Executors.newSingleThreadExecutor();
		}
		else
		{
			pool = Executors.newCachedThreadPool();
		}
		
		// A copy is walked: finished tasks remove themselves from taskList while this loop runs.
		for(final ServiceTask task : new ArrayList<ServiceTask>(taskList))
		{
			{
				// The Thread object is only used as a Runnable; the executor calls its run() on a
				// pool thread and never starts it as a separate thread.
				pool.execute(new Thread(new Runnable()
				{			
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(10);
							
							Message msg = new Message();
							// Keeping the task id as msg.what is what lets resultHandler route the
							// result to the right screen.
							msg.what = task.getId();
							try
							{							
								// Each id maps to one DataMgr call whose return value becomes the
								// posted result. Some ids reuse a call with a fixed first
								// argument; for example, 55 calls DuanXinSend(4, params) and 63
								// calls DuanXinSend(0, params).
								switch(task.getId())
								{
									case 16:
										msg.obj = dataMgr.reconnectChatServer();
										break;
									case 7:
										msg.obj = dataMgr.CheckUpgrade(1);
										break;			
									case 11:
										msg.obj = dataMgr.login(task.getParams(), true);
										break;
									case 15:
										msg.obj = dataMgr.DataInit();
										break;
									case 13:
									case 14:
										msg.obj = dataMgr.QuitLogin(1);
										break;
									case 12:
										msg.obj = dataMgr.autoLogin(task.getParams());
										break;
									case 17:
										msg.obj = dataMgr.GetValidateCode(task.getParams(), 0);
										break;
									case 10:			//重置管理
										msg.obj = dataMgr.ResetPassword(task.getParams(), 0);
										break;
									case 9:		//修改密码
										msg.obj = dataMgr.ChangePassword(task.getParams());
										break;	
									case 8:		//清除数据
										msg.obj = dataMgr.ClearData(task.getParams());
										break;	
									case 5:		//播放媒体
										msg.obj = dataMgr.PlayMedia(task.getParams());
										break;	
									case 6:		//取消视频播放
										msg.obj = dataMgr.StopMedia(task.getParams());
										break;											
									case 18:
										// Ids 18 and 19 do no work here; the task's params are
										// passed straight back as the result.
										msg.obj = task.getParams();
										break;
									case 19:
										msg.obj = task.getParams();
										break;
									case 21:
										msg.obj = dataMgr.StudentGetGPS(task.getParams());
										break;										
									case 20:
										// Ids 20 and 30 leave msg.obj null, so nothing is posted
										// for them.
										dataMgr.QueryOfflineInfo(false);
										break;
									case 36:
										// These message ids expect the raw payload as a byte[]
										// under "Data"; any other type fails the cast and is
										// logged by the catch below.
										msg.obj = dataMgr.PushMsgGet((byte[])task.getParams().get("Data"));
										break;										
									case 23:
										msg.obj = dataMgr.ChatMsgGet((byte[])task.getParams().get("Data"));
										break;
									case 24:
										msg.obj = dataMgr.WatchMsgGet((byte[])task.getParams().get("Data"));
										break;
									case 25:
										msg.obj = dataMgr.GroupMsgGet((byte[])task.getParams().get("Data"));
										break;
									case 35:
										msg.obj = dataMgr.ChatMsgSending(task.getParams());
										break;
									case 26:
										msg.obj = dataMgr.ChatGetList(task.getParams()); 
										break;											
									case 31:
										msg.obj = dataMgr.ChatSendMsg(task.getParams());
										break;	
									case 28:
										msg.obj = dataMgr.ChatGetDetail(task.getParams());
										break;	
									case 29:
										msg.obj = dataMgr.ChatGetTargetStatus(task.getParams());
										break;	
									case 30:
										dataMgr.QueryOfflineMsg(false);
										break;	
									case 27:
										msg.obj = dataMgr.ChatDelete(task.getParams());
										break;	
									case 37:
										msg.obj = dataMgr.NoticeGetType(task.getParams(), false);
										break;	
									case 38:
										msg.obj = dataMgr.NoticeTypeUpdateStatus(task.getParams());
										break;		
									case 39:
										msg.obj = dataMgr.NoticeGetList(task.getParams(), false);
										break;	
									case 40:
										msg.obj = dataMgr.NoticeUpdateStatus(task.getParams());
										break;	
									case 77:
										msg.obj = dataMgr.NoticeGetAllowArray();
										break;											
									case 78:
										msg.obj = dataMgr.NoticeGetAllowSub(task.getParams());
										break;										
									case 79:
										msg.obj = dataMgr.NoticeGetAllowType();
										break;										
									case 80:
										msg.obj = dataMgr.NoticeSend(task.getParams());
										break;
									case 81:
										msg.obj = dataMgr.NoticeSending(task.getParams());
										break;	
									case 66:
										msg.obj = dataMgr.NoticeSend_LED(task.getParams());
										break;	
									case 82:
										msg.obj = dataMgr.NoticeGetSendList(task.getParams());
										break;		
									case 83:
										msg.obj = dataMgr.NoticeReply(task.getParams(), false);
										break;	
									case 84:
										msg.obj = dataMgr.NoticeReplying(task.getParams(), false);
										break;		
									case 43:
										msg.obj = dataMgr.FaXianGetList(task.getParams());
										break;	
									case 44:
										msg.obj = dataMgr.ContactsRefresh();
										break;			
									case 45:
										// A "SortList" key with any non-null value selects the
										// sorted query; the value itself is not read here.
										if(task.getParams().get("SortList") != null)
										{											
											msg.obj = dataMgr.ContactsGetSortList(task.getParams()); 									
										}
										else
										{
											msg.obj = dataMgr.ContactsGetList(task.getParams()); 									
										}
										break;
									case 46:
										msg.obj = dataMgr.GroupGetList(task.getParams());
										break;	
									case 47:
										msg.obj = dataMgr.GroupGetMemberSortList(task.getParams());
										break;										
									case 48:
										msg.obj = dataMgr.ContactsGetInfo(task.getParams());
										break;	
									case 49:
										msg.obj = dataMgr.ExpertGetList(task.getParams()); 
										break;											
									case 53:
										{
											Map<String, Object> param = task.getParams();
											
											if(param.get("SortList") != null)
											{
												// "Flag" must be an Integer; 1 selects the Teach
												// variants and any other value the plain student
												// queries. A missing Flag fails on unboxing and is
												// caught below.
												if((Integer)(param.get("Flag")) == 1)
												{
													msg.obj = dataMgr.TeachStudentGetSortList(task.getParams()); 								
												}
												else
												{
													msg.obj = dataMgr.StudentGetSortList(task.getParams());	
												}									
											}
											else
											{
												if((Integer)(param.get("Flag")) == 1)
												{
													msg.obj = dataMgr.TeachStudentGetList(task.getParams()); 		
												}
												else
												{
													msg.obj = dataMgr.StudentGetList(task.getParams()); 								
												}
											}
										}
										break;		
									case 51:
										msg.obj = dataMgr.GradeGetList(task.getParams()); 
										break;
									case 52:
										msg.obj = dataMgr.ClassGetList(task.getParams()); 
										break;										
									case 54:
										if((Integer)(task.getParams().get("Flag")) == 1)
										{
											msg.obj = dataMgr.TeachStudentGetInfo(task.getParams()); 
										}
										else
										{
											msg.obj = dataMgr.StudentGetInfo(task.getParams()); 
										}
										break;								
										
									case 100:
										msg.obj = dataMgr.MainGetList();
										break;	
									case 55:
										msg.obj = dataMgr.DuanXinSend(4, task.getParams());
										break;		
									case 56:
										msg.obj = dataMgr.DuanXinSend(6, task.getParams());
										break;	
									case 57:
										msg.obj = dataMgr.DuanXinSend(5, task.getParams());
										break;										
									case 58:
										msg.obj = dataMgr.DuanXinSend(8, task.getParams());
										break;										
									case 59:
										msg.obj = dataMgr.DuanXinSendTeacherByGroup(task.getParams());
										break;							
									case 60:
										msg.obj = dataMgr.DuanXinSend(3, task.getParams());
										break;							
									case 61:
										msg.obj = dataMgr.DuanXinSend(2, task.getParams());
										break;
									case 62:
										msg.obj = dataMgr.DuanXinSendStudentByGrade(task.getParams());
										break;										
									case 63:
										msg.obj = dataMgr.DuanXinSend(0, task.getParams());
										break;										
									case 64:
										msg.obj = dataMgr.DuanXinSend(7, task.getParams());
										break;											
									case 65:
										msg.obj = dataMgr.DuanXinSend(1, task.getParams());
										break;											
									case 67:
										msg.obj = dataMgr.QingJiaGetList(task.getParams());
										break;	
									case 68:
										msg.obj = dataMgr.QingJiaSendRequest(task.getParams());
										break;										
									case 69:
										msg.obj = dataMgr.BaoXiuGetList(task.getParams());
										break;	
									case 70:
										msg.obj = dataMgr.BaoXiuSendRequest(task.getParams());
										break;		
									case 71:
										msg.obj = dataMgr.KaoQinGetList_Day(task.getParams());
										break;	
									case 72:
										msg.obj = dataMgr.KaoQinGetList_Month(task.getParams());
										break;									
									case 73:
										msg.obj = dataMgr.KaoQinCheckFlag(task.getParams());
										break;									
									case 74:
										msg.obj = dataMgr.KaoQinCancelFlag(task.getParams());
										break;										
									case 75:
										msg.obj = dataMgr.KaoQinSendTiXing(task.getParams());
										break;										
									case 85:
										msg.obj = dataMgr.HonorGetClassList();
										break;											
									case 86:
										msg.obj = dataMgr.HonorGetModelList();
										break;								
									case 101:
										msg.obj = dataMgr.HonorGetStudentList(task.getParams());
										break;								
									case 87:
										msg.obj = dataMgr.HonorGetStudent(task.getParams()); 
										break;									
									case 88:
										msg.obj = dataMgr.HonorGetTrunkType(task.getParams(), 1);
										break;									
									case 89:
										msg.obj = dataMgr.HonorGetBranchType(task.getParams(), 1);
										break;										
									case 90:
										msg.obj = dataMgr.HonorSendStar(task.getParams()); 
										break;	
									case 91:
										msg.obj = dataMgr.HonorSendFlower(task.getParams()); 
										break;											
									case 92:
										msg.obj = dataMgr.HonorSending(task.getParams(), 1);
										break;															
									case 94:
										msg.obj = dataMgr.HonorGetSendList(task.getParams());
										break;		
									case 95:
										msg.obj = dataMgr.HonorGetStudentInfo(task.getParams());
										break;
									case 93:
										msg.obj = dataMgr.HonorGetList(task.getParams());
										break;									
									case 98:
										msg.obj = dataMgr.IntegralGetList(task.getParams()); 
										break;	
									case 96:
										msg.obj = dataMgr.IntegralSend(); 
										break;											
									case 97:
										msg.obj = dataMgr.IntegralQuery();
										break;
										
									// Unknown ids leave msg.obj null, so the task is removed from
									// the list without any result being posted.
									default:
										break;
								}
							}
							catch(Exception e)
							{
								// A failed DataMgr call is only logged; msg.obj keeps whatever was
								// assigned before the failure, usually null, so normally nothing
								// is posted.
								MyExceptionHelper.printStackTrace(e);
							}
							
							// Each finished task, successful or not, is removed from the caller's
							// list from a pool thread; this is why the loop above walks a copy.
							taskList.remove(task);							
							if(msg.obj != null)
							{
								resultHandler.sendMessage(msg);
							}
						}
						catch(InterruptedException e)
						{
							MyExceptionHelper.printStackTrace(e);
						}
					}				
				}));
			}			
		}
		
		// shutdown accepts no new work but lets the submitted tasks finish, after which the pool's
		// threads end.
		pool.shutdown();
	}     
}
