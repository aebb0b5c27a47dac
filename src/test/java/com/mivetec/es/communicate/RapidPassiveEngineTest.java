/*
 * Runs real RapidPassiveEngine instances under Robolectric against a ChatServer that is started on
 * a free local port before each test and stopped after it, fed by an in-memory SchoolData. logon
 * registers every engine before logging on, so the @After method closes it even when an assertion
 * fails. The tests cover custom messages and queries, ping and presence, and refused logons. They
 * also cover being pushed out by a second logon, reconnecting after the server restarts, and a
 * file transfer to an engine on its own class-loader copy of the framework.
 */
package com.mivetec.es.communicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.IFileHandler;
import com.mivetec.es.communicate.framework.impl.BasicOutter;
import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;
import com.mivetec.es.communicate.framework.model.TransferingProject;
import com.mivetec.es.communicate.proto.RespLogon;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import schoolserver.ChatServer;
import schoolserver.SchoolData;

/** Engines against the stand-in chat server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class RapidPassiveEngineTest {
	/**
	 * Both known users share one password digest; any other password fails logon.
	 */
	private static final String A = "MCT1001", B = "MCT1002", PWD = "96e79218965eb72c92a549dd5a330112";

	private final SchoolData data = new SchoolData() {
		// Returns the digest only for the two known users; MCT9999 gets null here, and the refusal
		// test expects failure cause -1 for it.
		public String passwordMd5(String userID) {
			return A.equals(userID) || B.equals(userID) ? PWD : null;
		}

		// Echoes type:user:body, so a query of type 402 with body x from MCT1001 answers
		// 402:MCT1001:x.
		public byte[] query(String userID, int informationType, byte[] body) {
			return (informationType + ":" + userID + ":" + new String(body)).getBytes();
		}

		// Every group holds both users, whatever its ID.
		public List<String> groupMembers(String groupID) {
			return Arrays.asList(A, B);
		}
	};
	private final List<RapidPassiveEngine> engines = new ArrayList<RapidPassiveEngine>();
	private int port;
	private ChatServer server;

	@Before
	public void startServer() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// ChatServer can bind that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ChatServer(port, data);
		server.start();
	}

	@After
	public void stop() {
		// Errors from Close are ignored so that every engine is tried and the server is always
		// stopped.
		for (RapidPassiveEngine e : engines) {
			try {
				e.Close();
			} catch (Exception ignored) {
			}
		}
		server.stop();
	}

	private RespLogon logon(RapidPassiveEngine engine, String user, String pwd, ICustomizeHandler handler) {
		// Added before initialize, so even an engine whose logon fails is closed after the test.
		engines.add(engine);
		engine.setWaitResponseTimeoutInSecs(5);
		return engine.initialize(user, pwd, "127.0.0.1", port, handler, RuntimeEnvironment.getApplication());
	}

	private RapidPassiveEngine logon(String user) {
		RapidPassiveEngine engine = new RapidPassiveEngine();
		// Result 0 is the only outcome these tests accept for a normal logon.
		assertEquals(0, logon(engine, user, PWD, null).getLogonResult());
		return engine;
	}

	@Test
	public void customMessageQueryPingAndPresence() throws Exception {
		final List<String> got = new ArrayList<String>();
		final CountDownLatch arrived = new CountDownLatch(1);
		RapidPassiveEngine a = logon(A);
		// B's handler records each message and releases the latch, letting the test wait up to 5
		// seconds for delivery through the server.
		logon(new RapidPassiveEngine(), B, PWD, new ICustomizeHandler() {
			public void handleInformation(String sourceUserID, int informationType, byte[] info) {
				got.add(sourceUserID + "|" + informationType + "|" + new String(info));
				arrived.countDown();
			}

			public byte[] handleQuery(String sourceUserID, int informationType, byte[] info) {
				return null;
			}
		});

		a.getCustomizeOutter().send(B, 20, "{\"MsgContent\":\"hi\"}".getBytes());
		assertTrue(arrived.await(5, TimeUnit.SECONDS));
		// The recorded line is source|type|body, with A as the source.
		assertEquals(A + "|20|{\"MsgContent\":\"hi\"}", got.get(0));
		assertEquals("402:" + A + ":x", new String(a.getCustomizeOutter().query(402, "x".getBytes())));
		// ping with no argument measures to the server and ping(B) to the other user; both only
		// need to be non-negative.
		assertTrue(a.getBasicOutter().ping() >= 0);
		assertTrue(a.getBasicOutter().ping(B) >= 0);
		assertTrue(a.getBasicOutter().isUserOnline(B));
		assertFalse(a.getBasicOutter().isUserOnline("MCT1003"));
		// Compared as sets because the order of the online list is not fixed.
		assertEquals(new HashSet<Object>(Arrays.asList(A, B)), new HashSet<Object>(a.getBasicOutter().getAllOnlineUsers()));
	}

	@Test
	public void wrongPasswordAndUnknownUserAreRefused() {
		RapidPassiveEngine refused = new RapidPassiveEngine();
		// A known user with a wrong password gets -2 and is left unconnected.
		assertEquals("-2", logon(refused, A, "bad", null).getFailureCause());
		assertFalse(refused.connected());
		// Closing twice checks that Close on an engine that never connected does not throw.
		refused.Close();
		refused.Close();
		assertEquals("-1", logon(new RapidPassiveEngine(), "MCT9999", PWD, null).getFailureCause());
	}

	@Test
	public void secondLogonPushesTheFirstOut() throws Exception {
		final CountDownLatch pushed = new CountDownLatch(1);
		((BasicOutter) logon(A).getBasicOutter()).addPushedOutListener(arg -> pushed.countDown());
		RapidPassiveEngine second = logon(A);
		assertTrue(pushed.await(5, TimeUnit.SECONDS));
		// The newer session is the one the server still counts as online.
		assertTrue(second.getBasicOutter().isUserOnline(A));
	}

	@Test
	public void reconnectsAndLogsOnAgainAfterTheServerDrops() throws Exception {
		final CountDownLatch lost = new CountDownLatch(1), back = new CountDownLatch(1);
		RapidPassiveEngine a = logon(A);
		a.addConnectionInterruptedListener(arg -> lost.countDown());
		// Only a successful relogon, result 0, releases the latch.
		a.addRelogonCompletedListener(arg -> {
			if (((RespLogon) arg).getLogonResult() == 0) {
				back.countDown();
			}
		});
		// Stopping the server drops the connection, which must fire the interruption listener
		// within 5 seconds.
		server.stop();
		assertTrue(lost.await(5, TimeUnit.SECONDS));
		assertFalse(a.connected());

		// A new server on the same port lets the engine find it again.
		server = new ChatServer(port, data);
		server.start();
		// Robolectric delivers the broadcast through the main looper, so the looper is idled to
		// run the receivers before waiting.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("reconnectionIntent"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(back.await(10, TimeUnit.SECONDS));
		assertTrue(a.getBasicOutter().isUserOnline(A));
	}

	/**
	 * The transfer registry is one per process, so the receiving engine runs on its own copy of the framework
	 * classes, as it would in its own app.
	 */
	@Test
	public void fileArrivesWholeAtTheOtherEngine() throws Exception {
		// A stale file with the same name sits in the inbox first, so the exact comparison at the
		// end fails if the transfer appends to it or leaves it in place.
		final File dir = Files.createTempDirectory("chat").toFile(), inbox = new File(dir, "in");
		inbox.mkdir();
		Files.write(new File(inbox, "photo.bin").toPath(), "stale".getBytes());
		File file = new File(dir, "photo.bin");
		byte[] bytes = new byte[5000];
		new Random(1).nextBytes(bytes);
		Files.write(file.toPath(), bytes);

		// Same class-loader setup as in the messaging tests: framework classes are loaded again
		// from their classpath root, and other names go to the parent.
		String cls = RapidPassiveEngine.class.getName().replace('.', '/') + ".class";
		String root = RapidPassiveEngine.class.getClassLoader().getResource(cls).toString();
		ClassLoader own = new URLClassLoader(new URL[] { new URL(root.substring(0, root.length() - cls.length())) },
				getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("com.mivetec.")) {
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}
		};
		// Everything on the receiver goes through reflection, since its types differ from the ones
		// this test class was compiled against.
		final Class<?> engineClass = own.loadClass(RapidPassiveEngine.class.getName());
		final Object receiver = engineClass.getConstructor().newInstance();
		Class<?> handlerClass = own.loadClass(IFileHandler.class.getName());
		engineClass.getMethod("setFileHandler", handlerClass).invoke(receiver,
				Proxy.newProxyInstance(own, new Class<?>[] { handlerClass }, (proxy, method, args) -> {
					if (method.getName().equals("fileRequestReceived")) {
						Object outter = engineClass.getMethod("getFileOutter").invoke(receiver);
						outter.getClass().getMethod("beginReceiveFile", String.class, String.class).invoke(outter,
								args[0], inbox.getPath());
					}
					return null;
				}));
		engineClass.getMethod("initialize", String.class, String.class, String.class, int.class,
				own.loadClass(ICustomizeHandler.class.getName()), Context.class)
				.invoke(receiver, B, PWD, "127.0.0.1", port, null, RuntimeEnvironment.getApplication());
		try {
			// The sender uses the test's own classes and a handler that ignores offers and
			// responses, since it only sends.
			RapidPassiveEngine sender = new RapidPassiveEngine();
			sender.setFileHandler(new IFileHandler() {
				public void fileRequestReceived(String projectID, String senderID, String fileName, long size,
						TransferingProject project, String tempData) {
				}

				public void fileResponseReceived(boolean accept) {
				}
			});
			assertEquals(0, logon(sender, A, PWD, null).getLogonResult());
			sender.getFileOutter().beginSendFile(B, file.getPath(), null, "");

			File got = new File(inbox, file.getName());
			// Polls every 100 ms for up to 10 seconds until the file holds at least 5000 bytes;
			// the 5-byte stale file keeps the loop waiting.
			for (int i = 0; i < 100 && got.length() < bytes.length; i++) {
				Thread.sleep(100);
			}
			assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
		} finally {
			// The receiver is not in engines, so it is closed here even if the transfer check
			// fails.
			engineClass.getMethod("Close").invoke(receiver);
		}
	}
}
