/*
 * Tests what the app does in the background against the in-process school server from
 * SessionTestBase. Raw sockets speak the chat protocol as other devices: one logs on as the same
 * user, another sends chat messages. Reflection reads the server's chat sessions to see which
 * connections are live. Robolectric shadows supply the running-services list the watchdogs
 * consult, record notifications and fire scheduled alarms. Every socket opened is recorded and
 * closed after each test.
 */
package com.zensaro.teachers.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.mivetec.es.communicate.common.Consts.MessageType;
import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;
import com.mivetec.es.communicate.proto.CustomMessage;
import com.mivetec.es.communicate.proto.ReqLogon;
import com.zalmerio.chat.MyChatMgr;
import com.zalmerio.utils.MyTimeHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.ui.NoticeFragment;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.R;
import com.zensaro.teachers.service.PushService;
import com.zensaro.teachers.service.TaskService;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import schoolserver.ChatServer;
import schoolserver.SchoolServer;
import schoolserver.SchoolStore;

/** Job 19: the services keeping each other alive, status-bar notices, being logged in elsewhere, reconnect and heartbeat. */
public class BackgroundTest extends SessionTestBase {
	/**
	 * Every socket a test opens is kept here; closeSockets closes them after each test, and liSays
	 * reuses the first one.
	 */
	final List<Socket> sockets = new ArrayList<Socket>();

	@After
	public void closeSockets() throws Exception {
		for (Socket s : sockets)
			s.close();
	}

	/** Another device logs on to the chat server as this user, speaking the app's protocol over a plain socket. */
	Socket logonElsewhere(String user) throws Exception {
		// The server listens on loopback; the socket is recorded before the logon frame is sent,
		// so it is closed even if writing fails.
		Socket s = new Socket("127.0.0.1", server.chatPort);
		sockets.add(s);
		write(s, new ReqLogon(1, user, "sampleuser", user, SchoolStore.md5(PASSWORD)).serialize());
		return s;
	}

	static void write(Socket s, ChannelBuffer frame) throws Exception {
		// Reading the bytes moves the buffer's reader index forward, so each serialized frame can
		// be written only once.
		byte[] b = new byte[frame.readableBytes()];
		frame.readBytes(b);
		s.getOutputStream().write(b);
	}

	/** 李强 (1002), logged on elsewhere, sends 王丽 a chat message as his app would. */
	void liSays(String text) throws Exception {
		CustomMessage m = new CustomMessage(MessageType.ASYN_NORMAL_MESSAGE, 2, "MCT1002", "MCT1001");
		m.setInformationType(20);
		m.setContent(new JSONObject().put("SendUserID", "1002").put("SendUserName", "李强").put("SendUserHeadImageUrl", "")
				.put("RecvUserID", "1001").put("MsgType", 1).put("MsgContent", text).put("MsgTimeStr", MyTimeHelper.getCurTime())
				.toString().getBytes("UTF-8"));
		// Logs on as MCT1002 only when no socket is open yet; an existing socket is reused
		// whatever user it logged on as.
		write(sockets.isEmpty() ? logonElsewhere("MCT1002") : sockets.get(0), m.serialize());
	}

	@SuppressWarnings("unchecked")
	Channel chatSession(String user) {
		try {
			// Reads the private chat field of SchoolServer and then that ChatServer's sessions
			// map; the result is null when the user has no live session, and a reflection failure
			// is rethrown as AssertionError so the test fails.
			Field chat = SchoolServer.class.getDeclaredField("chat"), sessions = ChatServer.class.getDeclaredField("sessions");
			chat.setAccessible(true);
			sessions.setAccessible(true);
			return ((Map<String, Channel>) sessions.get(chat.get(server))).get(user);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Builds the running-services list ActivityManager reports, one entry per class, named under
	 * the app's package as the services look each other up.
	 */
	static List<ActivityManager.RunningServiceInfo> running(Class<?>... classes) {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (Class<?> cls : classes) {
			list.add(new ActivityManager.RunningServiceInfo());
			list.get(list.size() - 1).service = new ComponentName("com.zensaro.teachers", cls.getName());
		}
		return list;
	}

	@Test
	public void taskServiceAndPushServiceRestartEachOther() {
		ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		// Only TaskService is reported as running, so PushService counts as gone and has to be
		// started.
		am.setServices(running(TaskService.class));
		Robolectric.buildActivity(MainActivity.class).setup();
		idleUntil("PushService started by TaskService", () -> services.containsKey(PushService.class.getName()));
		// TaskService runs in the foreground: Android takes no notice id 0 for it
		assertNotEquals(0, shadowOf(services.get(TaskService.class.getName())).getLastForegroundNotificationId());

		// Android ends TaskService: its onDestroy starts PushService, whose MessageThread starts TaskService again
		Service task = services.remove(TaskService.class.getName());
		// Removed from the services map before onDestroy runs, so waiting for the key below only
		// succeeds when a new instance is created.
		task.onDestroy();
		// The start is only peeked, not consumed, so it can still be delivered later.
		assertEquals(PushService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		am.setServices(running(PushService.class)); // only now gone: the watchdog's restart can't come before onDestroy's start
		idleUntil("TaskService restarted", () -> services.containsKey(TaskService.class.getName()));
		// A different instance shows TaskService was really created again, not left running.
		assertNotSame(task, services.get(TaskService.class.getName()));
	}

	@Test
	public void inTheBackgroundChatAndNoticesShowStatusBarNotices() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		login(c.get());
		// both services run, as Android reports them, so PushService's watchdog leaves TaskService be
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running(TaskService.class, PushService.class));
		// Pausing and stopping puts the app in the background, where incoming chat and notices
		// become status-bar notices.
		c.pause().stop();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		liSays("明天开会吗？");
		Notification n = notice(nm, "李强发来新消息", 5);
		assertEquals("李强:明天开会吗？", shadowOf(n).getContentText().toString());
		// a reminder (a notice with a module name) opens the alerts, a notice its category
		server.store.addNotice("1002", 1, 0, 10, "1001", 0, "带伞", "明天有雨", "", "温馨提示", null);
		notice(nm, "温馨提示  有新消息", 41);
		server.store.addNotice("1002", 3, 0, 10, "1001", 0, "周五教研会", "下午三点会议室", "", null, null);
		n = notice(nm, "会议通知 有新通知", 40);
		assertEquals("会议通知:周五教研会", shadowOf(n).getContentText().toString());

		// tapping it brings the app back on the notices
		c.newIntent(shadowOf(n.contentIntent).getSavedIntent()).restart().resume();
		idleUntil("notices", () -> currentFragment(c.get()) instanceof NoticeFragment);
	}

	/** Waits for the status-bar notice with this ticker and checks the screen it opens. */
	Notification notice(NotificationManager nm, String ticker, int targetFragID) {
		// Only notice id 0 is read, so each later notice has to replace the previous one under
		// that id; "" + turns a null ticker into "null" so the comparison never throws.
		idleUntil(ticker, () -> shadowOf(nm).getNotification(0) != null && ticker.equals("" + shadowOf(nm).getNotification(0).tickerText));
		Notification n = shadowOf(nm).getNotification(0);
		// -1 is read when the intent carries no TargetFragID, so a missing extra fails the check.
		assertEquals(targetFragID, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("TargetFragID", -1));
		return n;
	}

	@Test
	public void aSecondLogonElsewhereSendsThisOneToTheLoginPanel() throws Exception {
		MainActivity main = login();
		// Cleared so the toast checked below can only come from being kicked out.
		ShadowToast.reset();
		logonElsewhere("MCT1001");
		idleUntil("kicked out", main::isFinishing);
		assertEquals("账号在其他地方登录，你被踢下线啦", ShadowToast.getTextOfLatestToast());
		// The "?" default tells the two cases apart: the key must still exist but hold an empty
		// string.
		assertEquals("", MyUtils.getSharedPreference(app).getString("CurUserInfo", "?"));
		login(relaunch(main));
		// After the fresh login the chat engine is connected again over a new logon.
		assertTrue(MyChatMgr.getInstance().isEngineConnected());
	}

	@Test
	public void reconnectsAfterTheChatServerDropsAndKeepsTheLineWithHeartbeats() throws Exception {
		MainActivity main = login();
		GridView grid = main.findViewById(R.id.gridView);
		RapidPassiveEngine engine = MyChatMgr.getInstance().getEngine();
		Channel first = chatSession("MCT1001");
		// Closing the server side of the channel stands in for the line dropping.
		first.close();
		// Waits until both sides see the drop: the client engine is disconnected and the server no
		// longer holds a session for the user.
		idleUntil("connection lost", () -> !engine.connected() && chatSession("MCT1001") == null);
		liSays("收到请回复"); // kept by the server while 王丽 is away

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The reconnection is forced by firing its scheduled alarm rather than waiting for it.
		fire(alarms, "reconnectionIntent");
		// A badge of 1 proves the logon again succeeded and the message kept while offline was
		// delivered.
		idleUntil("offline message after logging on again", () -> "1".equals(chatBadge(grid)));
		Channel second = chatSession("MCT1001");
		assertNotSame(first, second);
		assertTrue(engine.connected());

		fire(alarms, "heartBeatIntent");
		liSays("明早八点");
		idleUntil("message over the same line", () -> "2".equals(chatBadge(grid)));
		// The heartbeat kept the second channel: it is still open and still the one the server has
		// for the user.
		assertTrue(second.isOpen() && second == chatSession("MCT1001"));
	}

	/** The unread count on the home screen's 微聊 module. */
	static String chatBadge(GridView grid) {
		// The third grid child's badge; it gives "" while hidden, so a waiting check cannot match
		// a stale number in a hidden view.
		TextView badge = grid.getChildAt(2).findViewById(R.id.newMsgCnt);
		return badge.isShown() ? badge.getText().toString() : "";
	}

	/**
	 * Fires the first scheduled alarm whose PendingIntent action matches, and fails when none is
	 * scheduled.
	 */
	static void fire(ShadowAlarmManager alarms, String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				alarms.fireAlarm(a);
				return;
			}
		throw new AssertionError("no alarm " + action);
	}
}
