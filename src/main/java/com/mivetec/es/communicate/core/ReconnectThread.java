/*
 * Holds the wake lock for the whole attempt and does all the work synchronized on the connection,
 * so only one attempt at a time touches the channel. The steps run in this order: close the old
 * channel, connectionRebuildStart, initChannel, reloginBegin, reInitialize, and relogonCompleted
 * only when the reply is non-null.
 */
package com.mivetec.es.communicate.core;

import android.os.PowerManager;

import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;
import com.mivetec.es.communicate.proto.RespLogon;

/**
 * Run on each reconnection alarm: when the engine is open, the network is up and the connection or the logon
 * is lost, it connects again and logs on again, telling the engine's listeners.
 */
public class ReconnectThread extends Thread {
	private final ClientCnxn cnxn;
	private final PowerManager.WakeLock lock;

	public ReconnectThread(ClientCnxn cnxn, PowerManager.WakeLock lock) {
		this.cnxn = cnxn;
		this.lock = lock;
	}

	@Override
	public void run() {
		lock.acquire();
		try {
			synchronized (cnxn) {
				// Nothing happens when the connection is stopped, when there is no network, or
				// when it is already connected and logged on.
				if (cnxn.isStoped() || !ClientCnxn.networkAvailable
						|| (cnxn.isConnected() && RapidPassiveEngine.isLogin())) {
					return;
				}
				if (cnxn.channel != null) {
					// Waits for the old channel to finish closing before a new one is created.
					cnxn.channel.close().awaitUninterruptibly();
				}
				cnxn.engine.connectionRebuildStart();
				if (cnxn.initChannel()) {
					cnxn.engine.reloginBegin();
					RespLogon resp = cnxn.engine.reInitialize();
					// A null reply skips relogonCompleted, so listeners see reloginBegin with no
					// completion after it.
					if (resp != null) {
						cnxn.engine.relogonCompleted(resp);
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the attempt and logs only its message; the finally still releases
			// the lock.
			cnxn.logger.error("reconnect error:" + e.getMessage());
		} finally {
			lock.release();
		}
	}
}
