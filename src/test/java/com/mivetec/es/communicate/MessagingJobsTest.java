/*
 * Tests the app's chat manager against the local chat server. The app logs in first, and a second
 * teacher engine is built by reflection on its own class loader to act as a separate device. The
 * tests cover three things: the open chat's title following that peer's presence, a kick-out
 * closing the app's session, and files moving in each direction. The temporary directory and the
 * list of extra engines belong to the test instance, and the extra engines are closed after each
 * test.
 */
package com.mivetec.es.communicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.TextView;

import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.IFileHandler;
import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;
import com.zalmerio.chat.ChatInformationListener;
import com.zalmerio.chat.MyChatMgr;
import com.zalmerio.chat.models.FileInfo;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.ui.ChatDetailFragment_Teacher;
import com.zensaro.teachers.AppTestBase;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** Job 25 through the app's chat manager, logged in as the seeded teacher MCT1001. */
public class MessagingJobsTest extends AppTestBase {
	/**
	 * Every engine made by otherTeacher is added here so closeOthers can shut it down after the
	 * test.
	 */
	private final List<Object> others = new ArrayList<Object>();
	/**
	 * Holds the file that is sent and the "in" folder where the second engine saves incoming
	 * files; this initializer's checked exception is why the constructor declares throws
	 * Exception.
	 */
	private final File dir = Files.createTempDirectory("chat").toFile();

	public MessagingJobsTest() throws Exception {
	}

	@After
	public void closeOthers() throws Exception {
		// Close is called by name because each engine's class comes from a different loader than
		// the test's imports.
		for (Object o : others) {
			call(o, "Close");
		}
	}

	/** Teacher 1002 on another device: the framework's state is static, so it runs on its own class loader. */
	private Object otherTeacher() throws Exception {
		// Taking the class file's relative path off its resource URL leaves the root that holds
		// the package tree, which the new loader reads from.
		String cls = RapidPassiveEngine.class.getName().replace('.', '/') + ".class";
		String root = RapidPassiveEngine.class.getClassLoader().getResource(cls).toString();
		ClassLoader own = new URLClassLoader(new URL[] { new URL(root.substring(0, root.length() - cls.length())) },
				getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Other classes come from the parent, so types such as Context are shared;
				// com.mivetec classes are defined again child-first, and findLoadedClass stops a
				// second definition.
				if (!name.startsWith("com.mivetec.")) {
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}
		};
		// This engine's type differs from the imported RapidPassiveEngine, so all later calls on
		// it go through reflection.
		Object engine = own.loadClass(RapidPassiveEngine.class.getName()).getConstructor().newInstance();
		// The proxy implements the child-loaded interface. On fileRequestReceived it accepts the
		// offer and saves into dir/in; every method returns null.
		call(engine, "setFileHandler", Proxy.newProxyInstance(own,
				new Class<?>[] { own.loadClass(IFileHandler.class.getName()) }, (proxy, method, args) -> {
					if (method.getName().equals("fileRequestReceived")) {
						call(call(engine, "getFileOutter"), "beginReceiveFile", args[0], dir.getPath() + "/in");
					}
					return null;
				}));
		call(engine, "setWaitResponseTimeoutInSecs", 5);
		engine.getClass().getMethod("initialize", String.class, String.class, String.class, int.class,
				own.loadClass(ICustomizeHandler.class.getName()), Context.class).invoke(engine, "MCT1002",
						"e14fcd72fc01736928c70c08a0328de5", "127.0.0.1", server.chatPort, null, app);
		others.add(engine);
		return engine;
	}

	private static Object call(Object o, String name, Object... args) throws Exception {
		// Methods match on name and argument count only, and the first match from getMethods is
		// invoked.
		for (Method m : o.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void friendOnlineAndOfflineShowInTheOpenChat() throws Exception {
		MainActivity main = login();
		// The partner code 1002 matches the second engine's login MCT1002.
		MyUtils.getSharedPreference(main).edit().putString("CurChatInfo", "{\"StartFrom\":3,\"ChatUserCode\":\"1002\","
				+ "\"ChatUserName\":\"李强\",\"ChatUserType\":1,\"ChatUserHeadImageUrl\":\"\",\"SendUserName\":\"王丽\","
				+ "\"ChatStudent\":0,\"ChatParent\":0,\"TargetUserArray\":\"\"}").commit();
		ChatDetailFragment_Teacher chat = new ChatDetailFragment_Teacher();
		MyUIHelper.changeFragment(main, chat, 1);
		// A one-element array lets the first wait's lambda store the title view for the later
		// checks.
		TextView[] title = new TextView[1];
		idleUntil("offline", () -> chat.getView() != null
				&& "【教师】李强-离线".equals((title[0] = (TextView) chat.getView().findViewById(R.id.title)).getText().toString()));
		// Logging the peer in should switch the title to online.
		Object other = otherTeacher();
		idleUntil("online notice", () -> "【教师】李强-在线".equals(title[0].getText().toString()));
		call(other, "Close");
		// The engine is already closed, so clearing the list keeps closeOthers from closing it
		// again.
		others.clear();
		idleUntil("offline notice", () -> "【教师】李强-离线".equals(title[0].getText().toString()));
	}

	@Test
	public void kickedOutSessionIsClosed() throws Exception {
		login();
		Object basic = call(otherTeacher(), "getBasicOutter");
		call(basic, "kickOut", "MCT1001");
		idleUntil("kick-out", () -> !MyChatMgr.getInstance().isEngineConnected());
		// The second engine's own session reports whether the server still sees MCT1001.
		assertFalse((Boolean) call(basic, "isUserOnline", "MCT1001"));
	}

	@Test
	public void filesGoBothWaysThroughTheChatManager() throws Exception {
		login();
		// The listener fills these lists while idleUntil polls them, so both are synchronized
		// wrappers.
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		List<FileInfo> offers = Collections.synchronizedList(new ArrayList<FileInfo>());
		ChatInformationListener.InformationListener listener = (sender, info) -> {
			if (info instanceof FileInfo) {
				offers.add((FileInfo) info);
			} else {
				// Any payload that is not a FileInfo is read as bytes and stored as "sender:text",
				// for example "<projectID>:complete".
				events.add(sender + ":" + new String((byte[]) info));
			}
		};
		ChatInformationListener.addInformationListener(504, listener);
		try {
			new File(dir, "in").mkdir();
			File file = new File(dir, "课件.bin");
			// Seed 1 makes the 5000 bytes the same on every run.
			byte[] bytes = new byte[5000];
			new Random(1).nextBytes(bytes);
			Files.write(file.toPath(), bytes);
			Object other = otherTeacher();

			String projectID = MyChatMgr.getInstance().sendFile("MCT1002", file.getPath(), "");
			idleUntil("sent file complete", () -> events.contains(projectID + ":complete"));
			File got = new File(dir, "in/课件.bin");
			// The wait is on the length alone, and the content is then compared byte for byte.
			idleUntil("file arrived", () -> got.length() >= bytes.length);
			assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));

			call(call(other, "getFileOutter"), "beginSendFile", "MCT1001", file.getPath(), null, "作业");
			idleUntil("file offer", () -> offers.size() > 0);
			String offer = "";
			// FileInfo's fields are read reflectively and joined with "|" to build one expected
			// string.
			for (String name : new String[] { "senderID", "fileName", "totalSize", "comment" }) {
				Field field = FileInfo.class.getDeclaredField(name);
				field.setAccessible(true);
				offer += field.get(offers.get(0)) + "|";
			}
			assertEquals("MCT1002|" + file.getPath() + "|5000|作业|", offer);
			// with the engine closed a send fails with no project instead of throwing
			MyChatMgr.getInstance().closeEngine();
			assertNull(MyChatMgr.getInstance().sendFile("MCT1002", file.getPath(), ""));
		} finally {
			// Removing the listener stops it from receiving 504 events in later tests.
			ChatInformationListener.removeInformationListener(504, listener);
		}
	}
}
