/*
 * Connects the heartbeat broadcast to the engine. onReceive only takes the wake lock and starts a
 * worker thread. The worker checks engine.connected() and, only when it is true, calls
 * sendHeartBeatMessage on the basic outter.
 */
package com.mivetec.es.android.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;

import org.apache.log4j.Logger;

/** On each heartbeat alarm sends a heartbeat while logged on, off the main thread and under a wake lock. */
public class HeartBeatReceive extends BroadcastReceiver {
	private Logger logger = Logger.getLogger(HeartBeatReceive.class);
	private RapidPassiveEngine engine;

	public HeartBeatReceive(RapidPassiveEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("Receive heartbeat Broadcast");
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The lock is taken on the receiver's thread before the worker starts, so the device
		// cannot sleep between the end of the broadcast and the start of the send.
		final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "heartbeat");
		wl.acquire();
		new Thread() {
			@Override
			public void run() {
				try {
					if (engine.connected()) {
						engine.getBasicOutter().sendHeartBeatMessage();
					}
				} finally {
					// Released in finally, so a failed send or a disconnected engine still frees
					// it; nothing else holds a reference to this lock.
					wl.release();
				}
			}
		}.start();
	}
}
