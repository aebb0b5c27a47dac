// Stand-in for the Testin crash-report SDK (not served by any registry): keeps reports on the device, sends nothing.
package com.testin.agent;

import android.content.Context;

/**
 * Builder fills one config object and build returns that same object; four of its setters keep
 * nothing.
 */
public class TestinAgentConfig {
	Context context;
	String appKey, appChannel, userInfo;
	boolean openCrash, reportOnlyWifi;

	public boolean isReportOnlyWifi() {
		return reportOnlyWifi;
	}

	public static class Builder {
		private final TestinAgentConfig c = new TestinAgentConfig();

		public Builder(Context context) { c.context = context; }
		public Builder withAppKey(String v) { c.appKey = v; return this; }
		public Builder withAppChannel(String v) { c.appChannel = v; return this; }
		public Builder withUserInfo(String v) { c.userInfo = v; return this; }
		public Builder withDebugModel(boolean v) { return this; }
		public Builder withErrorActivity(boolean v) { return this; }
		public Builder withCollectNDKCrash(boolean v) { return this; }
		public Builder withOpenCrash(boolean v) { c.openCrash = v; return this; }
		public Builder withReportOnlyWifi(boolean v) { c.reportOnlyWifi = v; return this; }
		public Builder withReportOnBack(boolean v) { return this; }
		public TestinAgentConfig build() { return c; }
	}
}
