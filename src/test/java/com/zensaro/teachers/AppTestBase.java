/*
 * Runs the app under Robolectric against a local SchoolServer, with the test acting as the Android
 * host: it creates the services the app starts, and nextActivity builds the activities it starts.
 * Each test begins and ends with resetApp, which logs out, closes chat connections, stops leftover
 * tasks and clears DataMgr's singleton, because static state outlives a test in the same JVM.
 * startServer then starts the server and points every server setting at it. idleUntil repeatedly
 * creates newly started services and drains the main looper, and login fills the login panel and
 * waits for the home grid.
 */
package com.zensaro.teachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.mivetec.es.communicate.core.ClientCnxn;
import com.mivetec.es.communicate.core.SendThread;
import com.zalmerio.app.APP_DATA;
import com.zalmerio.chat.MyChatMgr;
import com.zalmerio.app.APP_DEFINE;
import com.zalmerio.utils.Configs;
import com.zensaro.common.DataMgr;
import com.zensaro.teachers.service.PushService;
import com.zensaro.teachers.service.TaskService;
import com.zensaro.teachers.service.UpdateService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;

/**
 * Runs the app in Robolectric against the stand-in school server on 127.0.0.1. The test plays the
 * host: it creates the services and activities the app asks Android for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String LOGIN_ID = "13800000001", PASSWORD = "123456";
	protected SchoolServer server;
	protected Application app;
	/**
	 * Keyed by component class name, or by the action when there is none, with one instance per
	 * key. runStartedServices uses it to choose between creating a service and starting it again.
	 */
	protected final Map<String, Service> services = new HashMap<String, Service>();
	/**
	 * Every service created since the last endServices, so the ones still alive can be cut off.
	 */
	private final List<Service> created = new ArrayList<Service>();
	/** The base of a service whose process ended: a thread of it that still asks Android for anything stops there. */
	private static final Context ENDED = new ContextWrapper(null) {
		@Override
		public Object getSystemService(String name) {
			// Parking forever means the thread never returns from getSystemService. The loop
			// covers spurious wakeups.
			while (true)
				LockSupport.park();
		}
	};

	@Before
	public void startServer() throws Exception {
		// Resetting first clears whatever a previous test left in the statics.
		resetApp();
		server = new SchoolServer();
		server.start(0, 0);
		pointSettingsAt(server.baseUrl());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() throws Exception {
		// resetApp runs while the server is still up. Services are cut off before the server
		// stops.
		resetApp();
		endServices();
		server.stop();
	}

	/** The app's process ends (the test starts it again): its chat connection and services go with it. */
	protected void endProcess() throws Exception {
		MyChatMgr.getInstance().quit();
		closeChatEngines();
		endServices();
		services.clear();
		// With the started list cleared and services empty, runStartedServices creates nothing and
		// sets ActivityManager's running list to empty.
		shadowOf(app).clearStartedServices();
		runStartedServices(); // Android reports none running
	}

	/**
	 * Replaces the base context of each created PushService with ENDED, through ContextWrapper's
	 * private mBase. Its thread then parks at its next system-service request. Other services are
	 * only forgotten.
	 */
	private void endServices() throws Exception {
		Field base = ContextWrapper.class.getDeclaredField("mBase");
		base.setAccessible(true);
		for (Service s : created)
			if (s instanceof PushService) // its MessageThread never ends by itself
				base.set(s, ENDED);
		created.clear();
	}

	/**
	 * Logs out and ends what Android ends with the process: open chat connections (the engine's login flag is
	 * static, so a leftover one closing later logs the next test's engine out), the app's tasks still running
	 * (their results would reach the next test's screens), the chat manager's state and the singletons.
	 */
	private static void resetApp() throws Exception {
		Field field = DataMgr.class.getDeclaredField("dataMgr");
		field.setAccessible(true);
		// When no DataMgr exists there is nobody to log out.
		if (field.get(null) != null) {
			((DataMgr) field.get(null)).QuitLogin(1);
		}
		TaskService.clear();
		// While app tasks still run, it closes connections, idles and sleeps 20 ms, for up to 5 s,
		// letting the tasks' results drain through the main looper. After the deadline it goes on
		// anyway.
		for (long end = System.currentTimeMillis() + 5000; closeChatEngines() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A final pass closes connections that tasks opened during the loop.
		closeChatEngines();
		MyChatMgr.getInstance().quit();
		// Clearing the static field keeps this test's DataMgr from reaching the next one.
		field.set(null, null);
	}

	/** Closes every chat connection still open and stops the tasks waiting on one; true while tasks of the app run. */
	private static boolean closeChatEngines() throws Exception {
		Field cnxn = SendThread.class.getDeclaredField("clientCnxn");
		cnxn.setAccessible(true);
		boolean busy = false;
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			// Only connections not yet stopped are closed, so repeated passes close each one once.
			if (t.getKey() instanceof SendThread && !((ClientCnxn) cnxn.get(t.getKey())).isStoped())
				((ClientCnxn) cnxn.get(t.getKey())).close();
			boolean waiting = false;
			// A thread counts as waiting when submitPacket appears anywhere in its stack.
			for (StackTraceElement f : t.getValue())
				waiting |= f.getMethodName().equals("submitPacket");
			if (isTask(t.getValue()) && waiting)
				t.getKey().interrupt(); // a request on a closed connection would wait 30 s for its answer
			// busy is still set for a task that was just interrupted, since its stack was taken
			// before the interrupt.
			busy |= isTask(t.getValue());
		}
		return busy;
	}

	/**
	 * A thread is an app task when any frame belongs to a nested or anonymous class of
	 * TaskService, that is, a class name starting with TaskService$.
	 */
	private static boolean isTask(StackTraceElement[] stack) {
		for (StackTraceElement f : stack)
			if (f.getClassName().startsWith(TaskService.class.getName() + "$"))
				return true;
		return false;
	}

	/** True while a task of the app runs (its result is still to come). */
	protected static boolean tasksRunning() {
		return Thread.getAllStackTraces().values().stream().anyMatch(AppTestBase::isTask);
	}

	/** The settings that name the school's servers, pointed at the stand-in. */
	public static void pointSettingsAt(String base) {
		// base must end with a slash, since segments like api/ are appended directly. Example: a
		// base ending in / gives base + "api/UploadCommunicateRes".
		APP_DEFINE.SERVICE_PATH = base;
		APP_DEFINE.SERVICE_API_PATH = base + "api/";
		APP_DEFINE.CHAT_UPLOAD_PATH = base + "api/UploadCommunicateRes";
		APP_DEFINE.CHAT_TOKEN_URL = base + "api/ServerToken?reqTarget=GetTokenIp";
		APP_DEFINE.BACKPWD_API_PATH = base + "api/";
		APP_DEFINE.UPDATE_API_PATH = base + "api/";
		APP_DEFINE.WATCH_SEND_PATH = base + "api/";
		APP_DEFINE.INTEGRAL_RULE_URL = base + "Home/TeacherIntegralRule";
		APP_DEFINE.SERVICE_PAGE_URL = base + "service/index_teacher?teacher_code=";
		APP_DEFINE.SMS_PORTAL_URL = base + "index/login?LoginID=";
		APP_DEFINE.LEAVE_PAGE_PATH = base + "teacher_mobile/";
		APP_DEFINE.PING_HOST = "127.0.0.1";
		Configs.WEBSERVICE_URL = base + "XPNetWebPlatform/ws?wsdl";
		APP_DATA.EMULATER = true;
	}

	/** Creates the services the app started, once each, and hands later start commands to them. */
	protected void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// The class is chosen by the suffix of the name. Anything that is neither TaskService
			// nor PushService is taken as UpdateService.
			String name = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
			Class<? extends Service> cls = name.endsWith("TaskService") ? TaskService.class
					: name.endsWith("PushService") ? PushService.class : UpdateService.class;
			Service service = services.get(name);
			if (service == null) {
				// The first start builds, creates and starts the service with startId 1. Later
				// starts reuse the same instance with startId 2, so onCreate runs once per name.
				services.put(name, service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
				created.add(service);
			} else {
				service.onStartCommand(intent, 0, 2);
			}
		}
		// what ActivityManager reports as running (Utils.isServiceRunning)
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
		// Every known service is reported as running, so an empty map reports none.
		for (String name : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app.getPackageName(), name);
			running.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	/** Lets the app's threads and main looper run until the condition holds. */
	protected void idleUntil(String what, BooleanSupplier condition) {
		// Each round creates newly started services before idling, so services started by looper
		// work are picked up in the next round. The condition is checked only after idling, so
		// even a condition that is already true runs one round.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt during the sleep fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	protected void idle() {
		// A condition that is always true runs exactly one round.
		idleUntil("idle", () -> true);
	}

	/** Opens the activity that this one started, as Android would. */
	protected <T extends Activity> T nextActivity(Activity from, Class<T> cls) {
		// Takes the oldest started intent, asserts that it names cls, and sets up that activity
		// with the same intent so its extras reach it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(cls.getSimpleName() + " started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		System.out.println("screen: " + cls.getSimpleName());
		return activity;
	}

	protected static Fragment currentFragment(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Logs the seeded teacher in on the login panel and waits for the home screen. */
	protected MainActivity login(MainActivity main) {
		// Idling first lets the login panel's start-up work finish before the fields are filled.
		idle();
		((EditText) main.findViewById(R.id.entry_username)).setText(LOGIN_ID);
		((EditText) main.findViewById(R.id.entry_password)).setText(PASSWORD);
		main.findViewById(R.id.btn_login).performClick();
		// Waits until the container shows MainFragment_S2 and the grid holds more than three
		// items.
		idleUntil("home screen", () -> currentFragment(main) instanceof MainFragment_S2
				&& ((android.widget.GridView) main.findViewById(R.id.gridView)).getCount() > 3);
		System.out.println("screen: " + currentFragment(main).getClass().getSimpleName());
		return main;
	}

	protected MainActivity login() {
		return login(Robolectric.buildActivity(MainActivity.class).setup().get());
	}
}
