/*
 * When the reconnection broadcast arrives, creates a partial wake lock and hands it to the engine
 * connection's reconnect. That call starts a separate thread, so the receiver returns without
 * waiting for the connection attempt.
 */
package com.mivetec.es.android.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;

import org.apache.log4j.Logger;

public class ReconnectionReceiver  extends BroadcastReceiver {
	private Logger logger=Logger.getLogger(ReconnectionReceiver.class);
	private RapidPassiveEngine engine;
	/**
	 * The engine is fixed at construction, so every broadcast reconnects that engine's current
	 * connection.
	 */
	public ReconnectionReceiver(RapidPassiveEngine engine){
		this.engine=engine;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("Receive reconnection Broadcast");
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "reconnection or relogon");
        engine.getCnxn().reconnect(wl);
	}
}
