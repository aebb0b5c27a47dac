// Stand-in for the Testin crash-report SDK (not served by any registry): keeps reports on the device, sends nothing.
package com.testin.agent.e;

import android.content.Context;

public class c {
	/** Whether the crash service can be reached: never, for the stand-in. */
	public static boolean a(Context context) {
		return false;
	}

	/** Address of a path of the crash service (unused while it cannot be reached). */
	public static String a(String path) {
		return path;
	}
}
