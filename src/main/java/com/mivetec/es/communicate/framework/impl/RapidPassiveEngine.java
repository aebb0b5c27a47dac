/*
 * Logs a user on to the server, owns the connection and the request helpers built on it, and keeps
 * the session going on Android through alarm-driven broadcasts. initialize stores the credentials,
 * builds the connection and helpers, and logs on. Only when logon succeeds does it start file
 * support, register the reconnection, heartbeat and network receivers, and schedule two repeating
 * alarms. Connection callbacks update a static logged-in flag and notify listeners grouped by
 * event code. Close unregisters the receivers, cancels the alarms and closes the connection.
 */
package com.mivetec.es.communicate.framework.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mivetec.es.android.receive.HeartBeatReceive;
import com.mivetec.es.android.receive.NetworkReceive;
import com.mivetec.es.android.receive.ReconnectionReceiver;
import com.mivetec.es.communicate.core.ClientCnxn;
import com.mivetec.es.communicate.framework.ClientEventHandler;
import com.mivetec.es.communicate.framework.EventListener;
import com.mivetec.es.communicate.framework.IBasicOutter;
import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.ICustomizeOutter;
import com.mivetec.es.communicate.framework.IFileHandler;
import com.mivetec.es.communicate.framework.IFileTransferingListener;
import com.mivetec.es.communicate.framework.IFriendsOutter;
import com.mivetec.es.communicate.framework.IGroupOutter;
import com.mivetec.es.communicate.framework.IRapidPassiveEngine;
import com.mivetec.es.communicate.framework.model.AgileIPE;
import com.mivetec.es.communicate.proto.RespLogon;
import com.mivetec.es.communicate.proto.ResponseTimeoutException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class RapidPassiveEngine implements ClientEventHandler, IRapidPassiveEngine {
	/**
	 * Shared by every engine instance; getAndAdd returns the value before incrementing, so IDs run
	 * 1, 2, 3, and wrap to negative after Integer.MAX_VALUE.
	 */
	private static AtomicInteger blobIdCounter = new AtomicInteger(1);
	private static AtomicInteger messageIdCounter = new AtomicInteger(1);
	/**
	 * Event codes used as keys into listenersByEvent.
	 */
	private static int connectionInterruptedEvent = 1;
	private static int connectionRebuildStartEvent = 2;
	private static int relogonCompletedEvent = 3;
	private static int relogonBeginEvent = 4;
	/**
	 * Static, so one flag serves all instances; BasicOutter clears it on kick-out or push-out.
	 */
	private static boolean loggedIn = false;
	private IBasicOutter basicOutter;
	private ICustomizeOutter customizeOutter;
	private IGroupOutter groupOutter;
	private IFriendsOutter friendsOutter;
	private FileOutter fileOutter;
	private IFileHandler fileHandler;
	private ClientCnxn cnxn;
	private String currentUserId;
	private String password;
	private String serverIp;
	private int serverPort;
	private Map listenersByEvent = new HashMap(5);
	private ICustomizeHandler customizeHandler;
	/**
	 * Heartbeat period in seconds and reconnection period in milliseconds; both are read only when
	 * initialize schedules the alarms, so changing them later does not reschedule anything.
	 */
	private volatile int heartBeatSpanInSecs = 5;
	private volatile int interval = 5000;
	private String systemToken;
	private Context context;

	Logger logger = Logger.getLogger(RapidPassiveEngine.class);

	private ReconnectionReceiver reconnectionReceiver;
	private HeartBeatReceive heartBeatReceive;
	private NetworkReceive networkReceive;

	private PendingIntent reconnectionPendingIntent;
	private PendingIntent heartBeatPendingIntent;
	private AlarmManager alarmManager;

	private volatile int waitResponseTimeoutInSecs = 5;

	public RapidPassiveEngine() {
		// Created here, before initialize, so listeners can be attached through
		// setFileTransferingEvents in advance; its user ID is filled in later by init.
		fileOutter = new FileOutter(this);
	}

	private void addListener(int event, EventListener listener) {
		Set listeners = (Set) listenersByEvent.get(event);
		if (listeners == null) {
			listeners = new LinkedHashSet();
			listenersByEvent.put(event, listeners);
		}
		listeners.add(listener);
	}

	public static int getBlobID() {
		return blobIdCounter.getAndAdd(1);
	}

	public static int getMessageID() {
		return messageIdCounter.getAndAdd(1);
	}

	public static boolean isLogin() {
		return loggedIn;
	}

	public static void setLogin(boolean login) {
		RapidPassiveEngine.loggedIn = login;
	}

	@Override
	public void Close() {

		// Each receiver is unregistered once and its field cleared, so a second Close skips it;
		// the alarms are cancelled on every call.
		if (heartBeatReceive != null) {
			context.unregisterReceiver(heartBeatReceive);
			heartBeatReceive = null;
		}
		if (networkReceive != null) {
			context.unregisterReceiver(networkReceive);
			networkReceive = null;
		}
		if (reconnectionReceiver != null) {
			context.unregisterReceiver(reconnectionReceiver);
			reconnectionReceiver = null;
		}
		if (alarmManager != null) {
			alarmManager.cancel(heartBeatPendingIntent);
			alarmManager.cancel(reconnectionPendingIntent);
		}
		// Requires initialize to have created cnxn.
		cnxn.close();
	}

	public void addConnectionInterruptedListener(EventListener listener) {
		addListener(connectionInterruptedEvent, listener);
	}

	public void addConnectionRebuildStartListener(EventListener listener) {
		addListener(connectionRebuildStartEvent, listener);
	}

	public void addRelogonBeginListener(EventListener listener) {
		addListener(relogonBeginEvent, listener);
	}

	public void addRelogonCompletedListener(EventListener listener) {
		addListener(relogonCompletedEvent, listener);
	}

	@Override
	public boolean channelIsBusy() {
		return cnxn.channelIsBusy();
	}

	@Override
	public boolean connected() {
		// Reports the static login flag, not the socket state.
		return loggedIn;
	}

	@Override
	public void connectionInterrupted() {
		loggedIn = false;
		Set eventListeners = (Set) listenersByEvent.get(connectionInterruptedEvent);
		if (eventListeners != null) {
			for (Iterator it = eventListeners.iterator(); it.hasNext();) {
				((EventListener) it.next()).onEvent(null);
			}
		}
	}

	@Override
	public void connectionRebuildStart() {
		Set eventListeners = (Set) listenersByEvent.get(connectionRebuildStartEvent);
		if (eventListeners != null) {
			for (Iterator it = eventListeners.iterator(); it.hasNext();) {
				((EventListener) it.next()).onEvent(null);
			}
		}
	}

	@Override
	public void connectionStateChanges(boolean connected) {
		// A disconnect clears the flag and fires interruption listeners; a reconnect fires only
		// rebuild-start listeners and leaves the flag false until relogonCompleted sets it.
		if (!connected) {
			loggedIn = false;
			connectionInterrupted();
		} else {
			connectionRebuildStart();
		}

	}

	@Override
	public void dispatcherMessage() {
	}

	@Override
	public void exceptionCaught(Throwable e) {
		e.printStackTrace();

	}

	@Override
	public IBasicOutter getBasicOutter() {
		return basicOutter;
	}

	public ClientCnxn getCnxn() {
		return cnxn;
	}

	@Override
	public String getCurrentUserID() {
		return currentUserId;
	}

	@Override
	public ICustomizeHandler getCustomizeHandler() {
		return customizeHandler;
	}

	@Override
	public ICustomizeOutter getCustomizeOutter() {
		return customizeOutter;
	}

	public IFileHandler getFileHandler() {
		return fileHandler;
	}

	public FileOutter getFileOutter() {
		return fileOutter;
	}

	@Override
	public IFriendsOutter getFriendsOutter() {
		return friendsOutter;
	}

	@Override
	public IGroupOutter getGroupOutter() {
		return groupOutter;
	}

	@Override
	public int getHeartBeatSpanInSecs() {
		return heartBeatSpanInSecs;
	}

	public int getInterval() {
		return interval;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public AgileIPE getServerAddress() {
		AgileIPE ipe = new AgileIPE();
		ipe.setIp(serverIp);
		ipe.setPort(serverPort);
		return ipe;
	}

	@Override
	public String getSystemToken() {
		return systemToken;
	}

	@Override
	public int getWaitResponseTimeoutInSecs() {
		return waitResponseTimeoutInSecs;
	}

	/**
	 * @param userID
	 *            ：该引擎为谁服务？
	 * @param outter
	 *            ：&nbsp;自定制的业务处理类
	 */
	@Override
	public RespLogon initialize(String userID, String password, String serverIp, int serverPort,
			ICustomizeHandler outter, Context context) {
		// Stored before the helpers are built, because BasicOutter copies currentUserId in its
		// constructor.
		this.context = context;
		this.currentUserId = userID;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.password = password;

		customizeHandler = outter;

		cnxn = new ClientCnxn(this);

		basicOutter = new BasicOutter(this);

		customizeOutter = new CustomizeOutter(this);

		groupOutter = new GroupOutter(this);
		friendsOutter = new FriendsOutter(this);

		RespLogon response = null;
		try {
			// Logs on with the system token as account, so setSystemToken must run before
			// initialize; userID only becomes the request's sender.
			response = basicOutter.logon(systemToken, this.password);
		} catch (ResponseTimeoutException te) {
			// At this point no receivers or alarms exist yet, so Close only closes the connection
			// before the timeout is rethrown.
			Close();
			throw te;
		}
		// No response, or any logonResult other than 0, closes the connection and returns that
		// response, possibly null, without receivers or alarms.
		if (response == null || response.getLogonResult() != 0) {
			loggedIn = false;
			Close();
			return response;
		}

		// Only after a successful logon does FileOutter get the user ID.
		fileOutter.init();

		reconnectionReceiver = new ReconnectionReceiver(this);
		networkReceive = new NetworkReceive(this);
		heartBeatReceive = new HeartBeatReceive(this);
		// Each custom action string pairs a PendingIntent below with its receiver; network changes
		// use the system connectivity action.
		IntentFilter reconnectionFilter = new IntentFilter("reconnectionIntent");
		IntentFilter heartBeatFilter = new IntentFilter("heartBeatIntent");
		IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(reconnectionReceiver, reconnectionFilter);
		context.registerReceiver(heartBeatReceive, heartBeatFilter);
		context.registerReceiver(networkReceive, networkFilter);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent reconnectionIntent = new Intent("reconnectionIntent");
		// Both pending intents use request code 0 but differ in action, so they stay separate;
		// FLAG_CANCEL_CURRENT replaces an existing match.
		reconnectionPendingIntent = PendingIntent.getBroadcast(context, 0, reconnectionIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		Intent heartBeatIntent = new Intent("heartBeatIntent");
		heartBeatPendingIntent = PendingIntent.getBroadcast(context, 0, heartBeatIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Example: with heartBeatSpanInSecs 5 the heartbeat first fires 5000 ms from now and then
		// every 5000 ms; interval 5000 gives the same timing for reconnection. RTC_WAKEUP wakes
		// the device.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + heartBeatSpanInSecs * 1000,
				heartBeatSpanInSecs * 1000, heartBeatPendingIntent);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
				reconnectionPendingIntent);
		// Set last, so the flag turns true only once receivers and alarms are in place.
		loggedIn = true;
		return response;
	}

	public RespLogon reInitialize() {
		RespLogon response = null;
		// Logs on again with the stored token and password over the existing connection, and
		// leaves the flag, receivers and alarms unchanged.
		return response = basicOutter.logon(systemToken, password);
	}

	@Override
	public void reloginBegin() {
		Set eventListeners = (Set) listenersByEvent.get(relogonBeginEvent);
		if (eventListeners != null) {
			for (Iterator it = eventListeners.iterator(); it.hasNext();) {
				((EventListener) it.next()).onEvent(null);
			}
		}

	}

	@Override
	public void relogonCompleted(RespLogon resp) {
		// Result 0 means logged in and anything else means logged out; listeners receive the full
		// response.
		loggedIn = resp.getLogonResult() == 0 ? true : false;
		Set eventListeners = (Set) listenersByEvent.get(relogonCompletedEvent);
		if (eventListeners != null) {
			for (Iterator it = eventListeners.iterator(); it.hasNext();) {
				((EventListener) it.next()).onEvent(resp);
			}
		}

	}

	public void setCnxn(ClientCnxn cnxn) {
		this.cnxn = cnxn;
	}

	public void setFileHandler(IFileHandler fileHandler) {
		this.fileHandler = fileHandler;
	}

	public void setFileTransferingEvents(IFileTransferingListener listener) {
		fileOutter.setOnFileTransferingListener(listener);
	}

	@Override
	public void setHeartBeatSpanInSecs(int span) {
		heartBeatSpanInSecs = span;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public void setSystemToken(String systemToken) {
		this.systemToken = systemToken;
	}

	@Override
	public void setWaitResponseTimeoutInSecs(int span) {
		this.waitResponseTimeoutInSecs = span;
	}
}
