// Stand-in for the Testin crash-report SDK (not served by any registry): keeps reports on the device, sends nothing.
package com.testin.agent.c;

import org.json.JSONObject;

/** One item of an upload: its kind and its data. */
public class m {
	private String kind, data;

	public void a(String kind) {
		this.kind = kind;
	}

	public void b(String data) {
		this.data = data;
	}

	public JSONObject a() {
		JSONObject o = new JSONObject();
		try {
			o.put("kind", kind);
			o.put("data", data);
		} catch (Exception e) {
		}
		return o;
	}
}
