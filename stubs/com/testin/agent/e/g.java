// Stand-in for the Testin crash-report SDK (not served by any registry): keeps reports on the device, sends nothing.
package com.testin.agent.e;

import java.io.PrintWriter;
import java.io.StringWriter;

public class g {
	/** Whether the device is on Wi-Fi: the stand-in does not look. */
	public static boolean h() {
		return false;
	}

	public static String a(Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	/** Marks the time of the last report (unused by the stand-in). */
	public static void a(Long time) {
	}
}
