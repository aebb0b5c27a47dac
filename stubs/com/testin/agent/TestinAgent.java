// Stand-in for the Testin crash-report SDK (not served by any registry): keeps reports on the device, sends nothing.
package com.testin.agent;

import android.content.Context;

import com.testin.agent.a.d;
import com.testin.agent.a.h;

public class TestinAgent {

	public static void init(TestinAgentConfig config) {
		h.a = config;
		h.b = config.context;
		if (config.openCrash) Thread.setDefaultUncaughtExceptionHandler(d.a(config.context));
	}

	public static void setTestinUncaughtExceptionHandler(TestinUncaughtExceptionHandler handler) {
		d.a_3 = handler;
	}

	public static void setUserInfo(String userInfo) {
		if (h.a != null) h.a.userInfo = userInfo;
	}

	/** Keeps a report of a caught exception (type 11); nothing before init gave a context. */
	public static void uploadException(Context context, String tag, Throwable e) {
		if (context != null) d.a(context).b(11, com.testin.agent.e.g.a(e), tag);
	}
}
