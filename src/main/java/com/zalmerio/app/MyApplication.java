/*
 * Base application: onCreate starts crash reporting and takes the singleton CrashHandler. The
 * handler stays inactive until a subclass calls init with the log directory. init then installs it
 * as the default uncaught-exception handler, chained to whatever handler was the default before.
 */
package com.zalmerio.app;

import android.app.Application;
import android.content.Context;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;

/**
 * Base Application: starts the crash reports and owns the crash handler that a subclass initialises
 * with the log directory.
 */
public class MyApplication extends Application {

	protected CrashHandler crashHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		// crash reports first: the crash handler that the subclass initialises hands each uncaught exception on to them
		MyTestinCrashHelper.getInstance().init(this, APP_DEFINE.TESTIN_APP_KEY, APP_DEFINE.TESTIN_CHANNEL);
		crashHandler = CrashHandler.getInstance();
	}

	/**
	 * Writes every uncaught exception to the day's log file under APP_LOG_PATH, then hands it to
	 * the handler that was the default before.
	 */
	public static class CrashHandler implements Thread.UncaughtExceptionHandler {
		private static final String TAG = ".CrashHandler";
		private static CrashHandler INSTANCE = new CrashHandler();
		private Thread.UncaughtExceptionHandler defaultHandler;

		public static CrashHandler getInstance() {
			return INSTANCE;
		}

		public void init(Context context, String logPath) {
			APP_DATA.APP_LOG_PATH = logPath;
			// The identity check keeps a repeated init from saving this handler as its own
			// predecessor, which would make uncaughtException call itself without end.
			if (Thread.getDefaultUncaughtExceptionHandler() != this) {
				defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(this);
			}
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// The file is written before the previous handler runs, because on Android the default
			// handler normally ends the process.
			String fileName = MyExceptionHelper.saveException2File(ex);
			MyLogger.e(true, TAG, "uncaughtException, log=" + fileName);
			// defaultHandler is null when no handler was set before init; the exception then stops
			// here after logging.
			if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
		}
	}
}
