// Stand-in for the Testin crash-report SDK (not served by any registry): keeps reports on the device, sends nothing.
package com.testin.agent.b;

/** A crash report: type, stack, activity, time. */
public class a {
	public final int type;
	public final String stack, activity;
	public final long time = System.currentTimeMillis();

	public a(int type, String stack, String activity) {
		this.type = type;
		this.stack = stack;
		this.activity = activity;
	}

	/** The report's type as text. */
	public String c() {
		return "" + type;
	}
}
