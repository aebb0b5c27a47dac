// Stand-in for the Testin crash-report SDK (not served by any registry): keeps reports on the device, sends nothing.
package com.testin.agent.e;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;

/** Report cache: one JSON line per report in files/testin/reports.log. */
public class a {

	public static synchronized void a(Context context, com.testin.agent.b.a report) {
		if (context == null) return;
		try {
			File dir = new File(context.getFilesDir(), "testin");
			dir.mkdirs();
			FileWriter w = new FileWriter(new File(dir, "reports.log"), true);
			w.write(a(report) + "\n");
			w.close();
		} catch (Exception e) {
		}
	}

	public static String a(com.testin.agent.b.a report) {
		try {
			return new JSONObject().put("type", report.type).put("time", report.time)
					.put("activity", report.activity).put("stack", report.stack).toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String b(com.testin.agent.b.a report) {
		return a(report);
	}
}
