// Stand-in for the Testin crash-report SDK (not served by any registry): keeps reports on the device, sends nothing.
package com.testin.agent.a;

import android.content.Context;

import com.testin.agent.TestinAgentConfig;

public class h {
	public static TestinAgentConfig a = new TestinAgentConfig.Builder(null).build();
	public static Context b;
}
