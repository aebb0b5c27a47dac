// Stand-in for the Testin crash-report SDK (not served by any registry): keeps reports on the device, sends nothing.
package com.testin.agent.e;

import android.content.Context;

public class d {
	/** Upload timeout in ms. */
	public static int j(Context context) {
		return 30000;
	}
}
