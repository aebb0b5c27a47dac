// Stand-in for the Testin crash-report SDK (not served by any registry): keeps reports on the device, sends nothing.
package com.testin.agent;

public interface TestinUncaughtExceptionHandler {
	void testinUncaughtException();
}
