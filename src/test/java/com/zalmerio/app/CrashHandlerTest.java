/*
 * Checks that the application's crash handler writes each uncaught exception to a log file for the
 * day under the directory it is given. It also checks that MyLogFileHelper reads that file back
 * one entry per crash, with the cause included.
 */
package com.zalmerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void uncaughtExceptionsAreLoggedAndReadBack() {
		String logDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crashlog").getAbsolutePath() + "/";
		// The default handler is cleared so that no handler left over from another test is in
		// place when init runs.
		Thread.setDefaultUncaughtExceptionHandler(null);
		MyApplication.CrashHandler handler = MyApplication.CrashHandler.getInstance();
		handler.init(RuntimeEnvironment.getApplication(), logDir);
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("first crash"));
		// The second exception carries a cause, and that cause's message must also appear in the
		// same entry.
		handler.uncaughtException(Thread.currentThread(), new RuntimeException("second", new NullPointerException("inner")));

		// both crashes of the day go to one file, read back as two entries
		List<String> files = MyLogFileHelper.getLogFileList();
		// Both crashes fall on the same day, so they share one file.
		assertEquals(1, files.size());
		assertTrue(files.get(0).startsWith(logDir));
		List<String> entries = MyLogFileHelper.getLogContent(files.get(0));
		assertEquals(2, entries.size());
		assertTrue(entries.get(0).contains("IllegalStateException: first crash"));
		assertTrue(entries.get(1).contains("second") && entries.get(1).contains("NullPointerException: inner"));
	}
}
