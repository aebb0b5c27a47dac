/*
 * Application subclass holding one RapidPassiveEngine reference. It is null until setEngine runs
 * and is read back through getEngine.
 */
package com.zalmerio.chat;

import com.zalmerio.app.MyApplication;
import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;

public class ChatApplication extends MyApplication {
	
	private RapidPassiveEngine engine;

	public RapidPassiveEngine getEngine() {
		return engine;
	}

	public void setEngine(RapidPassiveEngine engine) {
		this.engine = engine;
	}
	
}
