// Stand-in for the Testin crash-report SDK (not served by any registry): keeps reports on the device, sends nothing.
package com.testin.agent.a;

class k {
	/** Would post to the crash service; the stand-in sends nothing and answers null. */
	static String a(String url, String body, String type, int timeout) {
		return null;
	}
}
