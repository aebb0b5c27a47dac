package com.zalmerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.testin.agent.a.d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void uncaughtExceptionsAreLoggedReportedAndReadBack() throws Exception {
		String logDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crashlog").getAbsolutePath() + "/";
		// the app's start made the crash handler the first to get an uncaught exception, then the crash reports
		MyApplication.CrashHandler handler = MyApplication.CrashHandler.getInstance();
		assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
		handler.init(RuntimeEnvironment.getApplication(), logDir);
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("first crash"));
		// the report is kept on the device (the process's first context) by the stand-in, which sends nothing
		Context reporting = ReflectionHelpers.getField(d.a((Context) null), "d_2");
		String reports = new String(Files.readAllBytes(new File(reporting.getFilesDir(), "testin/reports.log").toPath()), "UTF-8");
		assertTrue(reports.contains("IllegalStateException: first crash"));
		handler.uncaughtException(Thread.currentThread(), new RuntimeException("second", new NullPointerException("inner")));

		// both crashes of the day go to one file, read back as two entries
		List<String> files = MyLogFileHelper.getLogFileList();
		assertEquals(1, files.size());
		assertTrue(files.get(0).startsWith(logDir));
		List<String> entries = MyLogFileHelper.getLogContent(files.get(0));
		assertEquals(2, entries.size());
		assertTrue(entries.get(0).contains("IllegalStateException: first crash"));
		assertTrue(entries.get(1).contains("second") && entries.get(1).contains("NullPointerException: inner"));
	}
}
