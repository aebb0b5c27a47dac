/*
 * Records exceptions. printStackTrace prints a single exception and forwards it to the crash
 * helper. saveException2File appends a throwable's stack trace, and the traces of its causes, to a
 * log file for the current day under APP_DATA.APP_LOG_PATH. It returns that file's name, or null
 * when writing fails.
 */
package com.zalmerio.base;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.app.MyTestinCrashHelper;
import com.zalmerio.utils.MyFileHelper;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyExceptionHelper {
	public static final String TAG = ".MyExceptionHelper";
	/**
	 * Shared by every call, so all exceptions saved on one calendar day go to the same
	 * exception-<day>.log file.
	 */
	private static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");


	public static void printStackTrace(Exception ex) {
		// A null argument does nothing; otherwise the trace goes to standard error before the
		// upload.
		if(ex!=null){
			ex.printStackTrace();
			MyTestinCrashHelper.getInstance().uploadException(ex);
		}
		
	}
	
	public static String saveException2File(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		sb.append("\n\n\n");
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// Walks the cause chain after the top-level trace, printing each cause until getCause
		// returns null.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		sb.append(result);

		String fileName = null;
		try {
			String date = formatter.format(new Date());
			fileName = "exception-" + date + ".log";

			FileOutputStream fos;
			// Appends when today's file already exists; otherwise creates it first and then writes
			// from the start.
			if (MyFileHelper.isFileExist(APP_DATA.APP_LOG_PATH + fileName)) {
				fos = new FileOutputStream(APP_DATA.APP_LOG_PATH + fileName, true);
			} else {
				MyFileHelper.createFile(APP_DATA.APP_LOG_PATH + fileName, true);
				fos = new FileOutputStream(APP_DATA.APP_LOG_PATH + fileName);
			}
			fos.write(sb.toString().getBytes());

			fos.close();

			MyLogger.e(true, TAG, "create exception file:" + fileName);
		} catch (Exception e) {
			MyLogger.e(true, TAG, "an error occured while writing exception file");
			fileName = null;
		}

		return fileName;
	}
}
