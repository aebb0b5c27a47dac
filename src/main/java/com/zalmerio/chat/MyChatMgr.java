/*
 * Keeps one process-wide chat connection built on RapidPassiveEngine. initEngine logs on with a
 * fresh engine and swaps it in only when the logon result is 0; registerListeners then routes
 * connection, relogon, kick-out, group and friend events to TaskService tasks or to
 * ChatInformationListener listeners. The send and query methods go through the current engine and
 * catch every failure, so with no engine they do nothing or return null. As the file handler and
 * transfer listener, the class stores incoming file requests per sender in fileMap and forwards
 * transfer events as status bytes to the listeners under key 504. The bKickOut flag, shared by
 * login, quit and the engine callbacks, decides whether a dropped connection queues a task.
 */
package com.zalmerio.chat;

import android.app.Service;

import com.zalmerio.app.APP_DEFINE;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.chat.models.FileInfo;
import com.mivetec.es.communicate.framework.EventListener;
import com.mivetec.es.communicate.framework.ICustomizeOutter;
import com.mivetec.es.communicate.framework.IFileHandler;
import com.mivetec.es.communicate.framework.IFileOutter;
import com.mivetec.es.communicate.framework.IFileTransferingListener;
import com.mivetec.es.communicate.framework.TransferingProjectManager;
import com.mivetec.es.communicate.framework.impl.BasicOutter;
import com.mivetec.es.communicate.framework.impl.FriendsOutter;
import com.mivetec.es.communicate.framework.impl.GroupOutter;
import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;
import com.mivetec.es.communicate.framework.model.SendingFileParas;
import com.mivetec.es.communicate.framework.model.TransferingProject;
import com.mivetec.es.communicate.proto.GroupMessage;
import com.mivetec.es.communicate.proto.RespLogon;
import com.mivetec.es.communicate.proto.ResponseTimeoutException;
import com.mivetec.es.communicate.utils.GlobalUtil;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * Description:聊天SDK
 * </p>
 * 
 */
public class MyChatMgr implements IFileHandler, IFileTransferingListener{
	private static final String	TAG					= ".MyChatMgr";
	private static final boolean DEBUG = false;

	/**
	 * Status words sent as bytes to the file listeners; progress and disrupt append a colon plus
	 * the percentage or the cause, as in "processing:45".
	 */
	public static final String	FILE_TRANSFER_START		= "start";
	public static final String	FILE_TRANSFER_RESUME	= "resume";
	public static final String	FILE_TRANSFER_PROCESS	= "processing";
	public static final String	FILE_TRANSFER_COMPLETE	= "complete";
	public static final String	FILE_TRANSFER_DISRUPT	= "disrupt";
	
	public static final String	FROM_MINE = "0";
	public static final String	FROM_PERSON = "1";
	public static final String	FROM_GROUP = "2";
	public static final String	FROM_CLASS = "3";
	public static final String	TIME_MASK = "-1";
	
	/**
	 * Starts true and becomes false only after a successful logon; quit and the pushed-out
	 * callback set it back, which stops the connection-interrupted callback from queuing its task.
	 */
	private boolean				bKickOut			= true;
	private static volatile MyChatMgr	myChatMgr	= null;
	private RapidPassiveEngine			engine;
	/**
	 * Sender ID to the file requests received from that sender, in arrival order; filled by
	 * insertFileInfo.
	 */
	private Map<String, List<FileInfo>> fileMap = new ConcurrentHashMap<String, List<FileInfo>>();

	/**
	 * 获取本类单例对象
	 * 
	 * @return 本类对象
	 */
	public static MyChatMgr getInstance() {
		// Double-checked locking: the volatile field lets the unsynchronized first check see a
		// fully built instance, and the second check inside the lock stops two threads from each
		// creating one.
		if (myChatMgr == null) {
			synchronized (MyChatMgr.class) {
				if (myChatMgr == null) {
					myChatMgr = new MyChatMgr();
				}
			}
		}
		return myChatMgr;
	}

	/**
	 * 下线
	 */
	public void quit() {
		this.bKickOut = true;
		closeEngine();
	}

	/**
	 * 建立与服务器的连接
	 */
	public void reconnectServer() {
		try {
			// Does nothing when no engine has logged on yet or the engine is still connected, so
			// repeated calls are harmless.
			if (engine != null && !engine.connected()) {
				MyLogger.e(DEBUG, TAG, "reconnectServer start");
				engine.connectionRebuildStart();
				MyLogger.e(DEBUG, TAG, "reconnectServer end");
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	/**
	 * 断开与服务器的连接
	 */
	public void closeEngine() {
		try {
			// The engine is closed whether or not it is connected, and the reference is cleared,
			// so later sends fail until initEngine succeeds again.
			if (engine != null) {
				engine.Close();
			}
			engine = null;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	/**
	 * 获取与服务器的连接
	 * 
	 * @return
	 */
	public RapidPassiveEngine getEngine() {
		return this.engine;
	}

	/**
	 * 是否与服务器连接成功
	 * 
	 * @return true表示连接成功，false表示与服务器没有连接上
	 */
	public boolean isEngineConnected() {
		// Any exception from the engine is logged and reported as not connected rather than
		// thrown.
		boolean connected =  false;
		try {
			if(engine != null && engine.connected())
			{
				connected =  true;
			}
		} catch (Exception e){
			MyExceptionHelper.printStackTrace(e);
		}
		return connected;
	}

	/**
	 * 登录聊天服务器
	 * 
	 * @param service  服务类
	 * @param loginID  登陆ID，不能为空
	 * @param password  登陆密码
	 * @return 登录回复中的失败原因，未收到回复时为空字符串
	 */
	public String initEngine(Service service, String loginID, String password) {
		String initResult = "";
		// These global limits are set before the new engine is built, on every call, so they also
		// hold for engines created by later calls.
		GlobalUtil.setMaxLengthOfUserID((byte) 20);
		GlobalUtil.setTimeOutSecond(25);
		
		// The current engine stays in use while this one tries to log on, so a failed logon leaves
		// the existing connection untouched.
		RapidPassiveEngine engine1 = new RapidPassiveEngine(); // 新建引擎，登录成功后才替换原引擎

		engine1.setHeartBeatSpanInSecs(300);
		engine1.setInterval(15000);
		engine1.setWaitResponseTimeoutInSecs(30);

		CustomizeHandlerImpl customizeHandlerImpl = new CustomizeHandlerImpl();
		engine1.setFileHandler(customizeHandlerImpl);
		engine1.setFileTransferingEvents(customizeHandlerImpl);

		try {
			// The handler passed here is a separate CustomizeHandlerImpl instance from the one set
			// as file handler and transfer listener above.
			RespLogon resp = engine1.initialize(loginID, password, APP_DEFINE.CHAT_SERVER_ADDRESS,
					APP_DEFINE.CHAT_SERVER_PORT, new CustomizeHandlerImpl(), service.getApplicationContext());
			MyLogger.e(true, TAG,
					"initialize engine " + (engine1.connected() ? "success" : "fail"));
			MyLogger.d(DEBUG, TAG, "loginChatID=" + loginID);
			if (resp != null) {
				MyLogger.d(DEBUG, TAG, "initial engine1, result=" + resp.getFailureCause());
				MyLogger.d(DEBUG, TAG, "initial engine2, result=" + resp.getLogonResult());
				// Only a result of 0 swaps engines; example: on result 0 the old engine is closed,
				// the login flag is set again and the listeners are registered on the new engine,
				// while any other result closes the new engine and keeps the old one.
				if (resp.getLogonResult() == 0)// 登录成功
				{
					bKickOut = false;
					closeEngine();
					// The logged-in flag is shared by all engines, and closing the old one cleared it.
					RapidPassiveEngine.setLogin(true);
					this.engine = engine1;
					registerListeners(engine1);
				} else {
					engine1.Close();
				}
				// The returned text is the response's failure cause whether or not the logon
				// succeeded; it stays the empty string when no response arrives or an exception is
				// thrown.
				initResult =  resp.getFailureCause();
			}
		} catch (ResponseTimeoutException ex) {
			// On a response timeout the new engine is not assigned to the field, so later sends
			// still use the previous engine.
			MyExceptionHelper.printStackTrace(ex);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			try {
				engine1.Close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return initResult;
	}

	/**
	 * Called only for an engine whose logon succeeded, so each successful initEngine adds a fresh
	 * set of callbacks to its own engine.
	 */
	private void registerListeners(final RapidPassiveEngine engine1) {
		// 连接断开时的处理
		engine1.addConnectionInterruptedListener(new EventListener() {
			public void onEvent(Object s) {
				MyLogger.e(true, TAG,  "服务器连接断开");
				// A drop after quit or after being pushed out queues nothing; otherwise task 16 is
				// queued.
				if(!bKickOut){
					 List<ServiceTask> tasks = new ArrayList<ServiceTask>();
					 tasks.add(new ServiceTask(16, null));
					 TaskService.AddToTaskQuene(false, tasks);
				}
			}
		});
		
		// 通知引擎重新连接
		engine1.addConnectionRebuildStartListener(new EventListener() {
			public void onEvent(Object s) {
				MyLogger.e(DEBUG, TAG, "开始重新连接服务器");
			}
		});
		
		// 通知开始重新登陆
		 engine1.addRelogonBeginListener(new EventListener() {
 			@Override
 			public void onEvent(Object s) {
 				MyLogger.e(DEBUG, TAG, "开始重新登陆");
 			}
 		});
		
		// 通知完成重新登陆
		 engine1.addRelogonCompletedListener(new EventListener() {
				@Override
				public void onEvent(Object respond) {
					// The event object is cast to RespLogon, so this callback assumes the engine
					// always passes the relogon response.
					int res = ((RespLogon)respond).getLogonResult();
					MyLogger.e(DEBUG, TAG, (res== 0  ? "重新登录成功" : "重新登录失败，失败原因" + res));
					// On success tasks 30 and 20 are queued together, in that order.
					if(res == 0){
						 List<ServiceTask> tasks = new ArrayList<ServiceTask>();
						 tasks.add(new ServiceTask(30, null));
						 tasks.add(new ServiceTask(20, null));
						 TaskService.AddToTaskQuene(false, tasks);
					}
				}
			});

		// 基本消息处理
		BasicOutter basicOutter = (BasicOutter) engine1.getBasicOutter();
		basicOutter.addKickedOutListener(new EventListener() {

			@Override
			public void onEvent(Object s) {
				MyLogger.e(DEBUG, TAG, "被其他用户踢出，下线");
			}
		});
		basicOutter.addPushedOutListener(new EventListener() {

			@Override
			public void onEvent(Object s) {
				// Set before the task is queued so the connection drop that follows does not also
				// queue the interrupted task.
				bKickOut = true;
				MyLogger.e(DEBUG, TAG, "账号在其他地方登录，你被踢下线啦");
				List<ServiceTask> tasks = new ArrayList<ServiceTask>();
				tasks.add(new ServiceTask(14, null));
				// This is the only queue call here that passes true as the first argument; the
				// other callbacks pass false.
				TaskService.AddToTaskQuene(true, tasks);
			}
		});

		// 群组消息基本处理
		final GroupOutter groupOutter = (GroupOutter) engine1.getGroupOutter();
		// 群组消息广播到达处理
		groupOutter.addBroadcastReceived(new EventListener() {
			public void onEvent(Object s) {
				try {
					GroupMessage gm = (GroupMessage) s;
					MyLogger.d(DEBUG, TAG, "GroupMessageReceiver");
					MyLogger.d(DEBUG, TAG, "groupID=" + gm.getGroupID());
					MyLogger.d(DEBUG, TAG, "message=" + new String(gm.getContent()));

				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		});
		groupOutter.addGroupmateConnectedListener(new EventListener() {
			public void onEvent(Object s) {
				// The event object is cast to String and passed unchanged as the first argument,
				// with the word "online", to each listener registered under key 503.
				String type = (String) s;
				List<ChatInformationListener.InformationListener>  groupListenerList = ChatInformationListener.getChartListenerListMap(503);
				if(groupListenerList == null || groupListenerList.size() == 0)return;

				for(final ChatInformationListener.InformationListener listener : groupListenerList){
					listener.execute (type, "online");
				}
			}
		});
		groupOutter.addGroupmateOfflineListener(new EventListener() {
			public void onEvent(Object s) {
				// Same as the connected case, but the listeners under key 503 receive "offline".
				String type = (String) s;
				List<ChatInformationListener.InformationListener>  groupListenerList = ChatInformationListener.getChartListenerListMap(503);
				if(groupListenerList == null || groupListenerList.size() == 0)return;

				for(final ChatInformationListener.InformationListener listener : groupListenerList){
					listener.execute (type, "offline");
				}
			}
		});

		// 好友上线处理
		((FriendsOutter) engine1.getFriendsOutter()).addFriendConnectedListener(new EventListener() {
			public void onEvent(Object s) {
				String friendID = (String) s;
				MyLogger.e(DEBUG, TAG, friendID + "is online");
				
				// A leading three-letter prefix from this set is stripped before queuing; example:
				// "PCT1001" becomes "1001", while an ID with no listed prefix passes through as
				// is.
				if(friendID.startsWith("MCT") || friendID.startsWith("PCT") || friendID.startsWith("MMP")){
					friendID = friendID.substring(3);
				}
				 List<ServiceTask> tasks = new ArrayList<ServiceTask>();
				 Map<String, Object> param = new HashMap<String, Object>();
				 param.put("FriendID", friendID);
				 // The stripped ID goes to task 18 under the key "FriendID"; the offline callback
				 // below queues task 19 with the same parameter.
				 tasks.add(new ServiceTask(18, param));
				 TaskService.AddToTaskQuene(false, tasks);
			}
		});
		// 好友下线处理
		((FriendsOutter) engine1.getFriendsOutter()).addFriendOfflineListener(new EventListener() {
			public void onEvent(Object s) {
				String friendID = (String) s;
				MyLogger.e(DEBUG, TAG, friendID + "is offline");
				if(friendID.startsWith("MCT") || friendID.startsWith("PCT") || friendID.startsWith("MMP")){
					friendID = friendID.substring(3);
				}
				 List<ServiceTask> tasks = new ArrayList<ServiceTask>();
				 Map<String, Object> param = new HashMap<String, Object>();
				 param.put("FriendID", friendID);
				 tasks.add(new ServiceTask(19, param));
				 TaskService.AddToTaskQuene(false, tasks);
			}
		});

	}
	
	/**
	 * 发送自定义命令
	 * 
	 * @param informationType
	 * @param info
	 */
	public void sendCustomizeCommand(int informationType, byte[] info) {
		try {
			// With no engine this line throws a NullPointerException, which the catch below logs,
			// so the command is silently dropped.
			ICustomizeOutter customizeOutter = engine.getCustomizeOutter();
			if (customizeOutter != null) {
				customizeOutter.send(informationType, info);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
	
	/**
	 * 发送聊天消息
	 * 
	 * @param informationType
	 * @param targetUserID
	 * @param info
	 */
	public void sendChatMessage(int informationType, String targetUserID, byte[] info) {
		// The payload is decoded with the platform default charset for the log line, before the
		// engine is checked.
		MyLogger.d(DEBUG, TAG, "sendChatMessage, message="+new String(info));
		try {
			ICustomizeOutter customizeOutter = engine.getCustomizeOutter();
			if (customizeOutter != null) {
				// The only send method here that names a target user; the two-argument send is
				// used by both sendCustomizeCommand and sendGroupMessage.
				customizeOutter.send(targetUserID, informationType, info);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	/**
	 * 发送群组信息
	 * 
	 * @param informationType
	 * @param info
	 */
	public void sendGroupMessage(int informationType, byte[] info) {
		try {
			ICustomizeOutter customizeOutter = engine.getCustomizeOutter();
			if (customizeOutter != null) {
				// Same call as sendCustomizeCommand, so the two methods behave identically.
				customizeOutter.send(informationType, info);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
	/**
	 * 查询自定义信息
	 * 
	 * @param informationType
	 * @param info
	 * @return
	 */
	public byte[] query(int informationType, byte[] info) {
		try {
			ICustomizeOutter customizeOutter = engine.getCustomizeOutter();
			if (customizeOutter != null) {
				// Returns the engine's reply; null comes back if there is no engine, no customize
				// outter, or the query throws.
				return customizeOutter.query(informationType, info);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return null;
	}
	
	/**
	 * 发送文件
	 * @param friendID
	 * @param filePath
	 * @param command
	 * @return
	 */
	public String sendFile(String friendID, String filePath, String command) {
		MyLogger.d(DEBUG, TAG, "sendFile, filePath="+filePath);
		try {
			// With no engine (disconnected) the NullPointerException is caught and logged, and
			// null is returned as a failed send.
			IFileOutter fileOutter = myChatMgr.getEngine().getFileOutter();
			int bufferSize = 2048;
			int delaySliceCount = 0;
			SendingFileParas sendingFileParas = new SendingFileParas(bufferSize, delaySliceCount);
			// The returned project ID lets callers match this transfer against the IDs passed to
			// the transfer callbacks.
			String projectID = fileOutter.beginSendFile(friendID, filePath, sendingFileParas, command);
			MyLogger.d(DEBUG, TAG, "sendFile, projectID="+projectID);
			return projectID;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return null;
	}
	/**
	 * Creates the sender's list on first use and appends without checking for duplicates, so a
	 * repeated request for the same project is stored twice.
	 */
	public void insertFileInfo(String targetUserID, FileInfo fileInfo){
		List<FileInfo> fileInfoList = fileMap.get(targetUserID);
		if(fileInfoList == null){
			fileInfoList = new ArrayList<FileInfo>();
			fileMap.put(targetUserID, fileInfoList);
		}
		fileInfoList.add(fileInfo);
	}

	@Override
	public void fileRequestReceived(String projectID, String senderID,
			String fileName, long totalSize, TransferingProject resumedFileItem,
			String comment) {
		// Each request is recorded in fileMap before any listener is told, so listeners can look
		// it up by sender.
		MyLogger.d(DEBUG, TAG, "收到来自 " + senderID + " 的文件请求，文件名为：" + fileName);
		FileInfo fileInfo = new FileInfo();
		fileInfo.setComment(comment);
		fileInfo.setFileName(fileName);
		fileInfo.setProjectID(projectID);
		fileInfo.setResumedFileItem(resumedFileItem);
		fileInfo.setSenderID(senderID);
		fileInfo.setTotalSize(totalSize);
		insertFileInfo(senderID, fileInfo);
		
		List<ChatInformationListener.InformationListener>  f2FListenerList = ChatInformationListener.getChartListenerListMap(504);
		// Unlike the other callbacks, this one passes the sender ID and the FileInfo object
		// itself, not a project ID with status bytes; an empty listener list just skips the loop.
		if(f2FListenerList == null)return;
		
		for(ChatInformationListener.InformationListener listener : f2FListenerList){
			listener.execute (senderID, fileInfo);
		}
	}

	@Override
	public void fileResponseReceived(boolean accept) {
		// Only logs the answer; nothing is stored or forwarded.
		MyLogger.d(DEBUG, TAG, "文件请求回复" + accept);
	}

	@Override
	public void FileTransStarted(TransferingProject transferingProject) {
		String fileName = transferingProject.getFileName();
		MyLogger.w(DEBUG, TAG, fileName + "::FileTransStarted");
		List<ChatInformationListener.InformationListener>  f2FListenerList = ChatInformationListener.getChartListenerListMap(504);
		if(f2FListenerList == null ||f2FListenerList.size() == 0)return;
		
		for(ChatInformationListener.InformationListener listener : f2FListenerList){
			String  status = MyChatMgr.FILE_TRANSFER_START;
			// Listeners get the project ID and the bytes of "start"; a missing or empty listener
			// list ends the call early.
			listener.execute (transferingProject.getProjectID(), status.getBytes());
		}
	}

	@Override
	public void fileResumedTransStarted(TransferingProject transferingProject) {
		String fileName = transferingProject.getFileName();
		MyLogger.w(DEBUG, TAG, fileName + "::fileResumedTransStarted");
		List<ChatInformationListener.InformationListener>  f2FListenerList = ChatInformationListener.getChartListenerListMap(504);
		if(f2FListenerList == null ||f2FListenerList.size() == 0)return;
		
		for(ChatInformationListener.InformationListener listener : f2FListenerList){
			
			String  status = MyChatMgr.FILE_TRANSFER_RESUME;
			// Same as a fresh start, but the status sent is "resume".
			listener.execute (transferingProject.getProjectID(), status.getBytes());
		}
	}

	@Override
	public void fileSendedProgress(String fileTransID, long totalSize,
			long transfedSize) {
		// The float multiply keeps the fraction until the cast truncates it; example: 1 of 3 bytes
		// gives 33.33, sent as "processing:33".
		int currentTransfered = (int) (transfedSize * 100f / totalSize);
		MyLogger.i(DEBUG, TAG, fileTransID + ":" + "fileSendedProgress="
				+ currentTransfered);
		List<ChatInformationListener.InformationListener>  f2FListenerList = ChatInformationListener.getChartListenerListMap(504);
		if(f2FListenerList == null ||f2FListenerList.size() == 0)return;
		
		for(ChatInformationListener.InformationListener listener : f2FListenerList){
			String  status = MyChatMgr.FILE_TRANSFER_PROCESS + ":" + currentTransfered;
			listener.execute (fileTransID, status.getBytes());
		}
	}

	@Override
	public void fileTransCompleted(String fileTransID) {
		// The project is looked up by transfer ID in the shared TransferingProjectManager, and
		// only its file name is used, for the log line.
		TransferingProject project = TransferingProjectManager.getInstance().get(fileTransID);
		String fileName = project.getFileName();
		MyLogger.w(DEBUG, TAG, fileTransID + ":" + fileName + "::fileTransCompleted");
		List<ChatInformationListener.InformationListener>  f2FListenerList = ChatInformationListener.getChartListenerListMap(504);
		if(f2FListenerList == null ||f2FListenerList.size() == 0)return;
		
		for(ChatInformationListener.InformationListener listener : f2FListenerList){
			String  status = MyChatMgr.FILE_TRANSFER_COMPLETE;
			listener.execute (fileTransID, status.getBytes());
		}
	}

	@Override
	public void fileTransDisruptted(String fileTransID,
			FileTransDisrupttedType disrupttedType, String disrupttedCause) {
		TransferingProject project = TransferingProjectManager.getInstance().get(fileTransID);
		String fileName = project.getFileName();
		MyLogger.w(DEBUG, TAG, fileTransID + ":" + fileName + "::fileTransDisruptted, cause=" + disrupttedCause);
		List<ChatInformationListener.InformationListener>  f2FListenerList = ChatInformationListener.getChartListenerListMap(504);
		if(f2FListenerList == null ||f2FListenerList.size() == 0)return;
		
		for(ChatInformationListener.InformationListener listener : f2FListenerList){
			// The disrupt cause is appended to the status, as in "disrupt:" plus the cause text;
			// the disrupted type is logged nowhere and not forwarded.
			String  status = MyChatMgr.FILE_TRANSFER_DISRUPT + ":" + disrupttedCause;
			listener.execute (fileTransID, status.getBytes());
		}
	}
}
