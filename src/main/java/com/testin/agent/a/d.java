/*
 * Acts as an uncaught-exception handler that gets a crash report sent or stored before passing the
 * crash on. uncaughtException calls a(int, ...), which starts an e thread and spins until the
 * volatile flag e is true. The private a(report) sets that flag on every path. It either stores
 * the report through e.a.a or posts it, with any device record, to "/cpi/crash" through k.a.
 * Control then goes to the static a_3 callback after a two-second pause, or else to the handler
 * that was the default when the singleton was built.
 */
package com.testin.agent.a;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.testin.agent.TestinUncaughtExceptionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class d implements Thread.UncaughtExceptionHandler {

	/**
	 * Volatile because a(int, ...) polls it from another thread; this class only ever sets it to
	 * true.
	 */
	volatile boolean e = false;
	/**
	 * While true, b(...) returns without starting a thread.
	 */
	boolean f = false;
	Context d_2;

	private Thread.UncaughtExceptionHandler c_3;

	private static d b;
	public static TestinUncaughtExceptionHandler a_3 = null;
	
	private d(Context context) {
		this.d_2 = context;
		c_3 = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Lazy singleton with no locking; the context from the first call is kept and later ones are
	 * ignored.
	 */
	public static d a(Context ctx) {
		if (b == null) {
			b = new d(ctx);
		}
		return b;
	}

	private void a(com.testin.agent.b.a report) {
		com.testin.agent.c.m item = new com.testin.agent.c.m();
		com.testin.agent.b.c deviceDBTool = new com.testin.agent.b.c(d_2);
		com.testin.agent.c.m deviceinfo = deviceDBTool.b();

		// Stores the report rather than sending it when c.a(d_2) is false, or when g.h() is false
		// and h.a.isReportOnlyWifi() holds.
		if (!com.testin.agent.e.c.a(d_2)
				|| (!com.testin.agent.e.g.h() && h.a.isReportOnlyWifi())) {
			com.testin.agent.e.a.a(d_2, report);
			e = true;

		} else {// 有网络则发起请求，无网络则更新缓存
			
			// Code 10 tags the item "submit" and 11 tags it "exception"; other codes go on with
			// the item untouched.
			switch (Integer.valueOf(report.c())) {
			case 10:
				item.a("submit");
				item.b(com.testin.agent.e.a.a(report));
				break;
			case 11:
				item.a("exception");
				item.b(com.testin.agent.e.a.b(report));
				break;
			}

			JSONArray params = new JSONArray();
			params.put(item.a());
			if(deviceinfo!=null){
				params.put(deviceinfo.a());
			}
			
			try {
				com.testin.agent.e.g.a((Long) null);
				int timeout = com.testin.agent.e.d.j(d_2);

				String retStr = k.a(com.testin.agent.e.c.a("/cpi/crash"),
						params.toString(), "submore", timeout);
				if (TextUtils.isEmpty(retStr)) {
					// Returning here still runs the finally block, so the waiting crash thread is
					// released.
					com.testin.agent.e.a.a(d_2, report);
					return;
				} else {
					JSONObject result = new JSONObject(retStr);
					// Reply field en of 0 calls deviceDBTool.a(-1); any other value stores the
					// report and calls b(-1), both only when a device record was sent.
					switch (result.getInt("en")) {
					case 0:// 上传成功
						if(deviceinfo!=null){
							deviceDBTool.a(-1);
						}

						break;
					default:// 上传失败
						com.testin.agent.e.a.a(d_2, report);
						if(deviceinfo!=null){
							deviceDBTool.b(-1);
						}
						break;
					}
				}

			} catch (Exception exception) {
				// Any failure, including parsing the reply, stores the report and forwards the
				// exception under the "sdkcatch" tag.
				com.testin.agent.e.a.a(d_2, report);

				d.a(exception);
			} finally {
				e = true;
			}
		}
	}

	/**
	 * Sends {"et": ...} to the same endpoint with a 30000 timeout, under the same WiFi rule and
	 * only if c.a(h.b) holds; every error is swallowed.
	 */
	public static void a(Exception exception) {
		try {
			if (com.testin.agent.e.g.h()
					|| !h.a.isReportOnlyWifi()) {

				JSONObject data = new JSONObject();
				data.put("et", com.testin.agent.e.g.a(exception));

				String message = data.toString();
				if (com.testin.agent.e.c.a(h.b)) {
					k.a(com.testin.agent.e.c.a("/cpi/crash"), 
										message, "sdkcatch", 30000);
				}
			}
		} catch (Exception exception2) {

		}
	}

	/**
	 * Blocks the caller, polling each millisecond, until e is true; a null context is reported and
	 * returns without waiting.
	 */
	public void a(int type, String crashStack, String crashActivity) {
		if (d_2 == null) {
			a(new Exception("mContext is null"));
			return;
		}
		com.testin.agent.e.g.a((Long) null);

		Thread t = new e(this, type, crashStack, crashActivity);
		t.start();

		// 等待上报线程结束
		while (!e) {
			try {
				Thread.sleep(1);

			} catch (Exception exception) {
				a(exception);
			}
		}
	}

	/**
	 * Non-blocking form: starts an f thread and returns at once.
	 */
	public void b(int type, String crashStack, String crashActivity) {

		if (d_2 == null || f) {
			return;
		}

		com.testin.agent.e.g.a((Long) null);

		Thread t = new f(this, type, crashStack, crashActivity);
		t.start();
	}
	
	

	@Override
	public void uncaughtException(Thread t, Throwable throwable) {
		
		// A crash after a report has already finished kills the process instead of reporting
		// again.
		if (e == true) {
			Process.killProcess(Process.myPid());
		} else {
			a(0,com.testin.agent.e.g.a(throwable),"");
		}
		
		if (a_3 != null) {
			try {
				Thread.sleep(2000);
			} catch (Exception exception) {
				a(exception);
			}
			a_3.testinUncaughtException();
		}else if (c_3 != null) {
			c_3.uncaughtException(t, throwable);
		}
	}
}
