// Stand-in for the Testin crash-report SDK (not served by any registry): keeps reports on the device, sends nothing.
package com.testin.agent.a;

/** Report thread: the report is kept on the device. Ends the wait of d. */
class e extends Thread {
	private final d owner;
	private final com.testin.agent.b.a report;

	e(d owner, int type, String stack, String activity) {
		this.owner = owner;
		report = new com.testin.agent.b.a(type, stack, activity);
	}

	public void run() {
		com.testin.agent.e.a.a(owner.d_2, report);
		owner.e = true;
	}
}
