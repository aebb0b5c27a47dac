// Stand-in for the Testin crash-report SDK (not served by any registry): keeps reports on the device, sends nothing.
package com.testin.agent.b;

import android.content.Context;

/** Device-info store: the stand-in keeps none. */
public class c {
	public c(Context context) {
	}

	public com.testin.agent.c.m b() {
		return null;
	}

	public void a(int id) {
	}

	public void b(int id) {
	}
}
