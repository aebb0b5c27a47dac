/*
 * On each connectivity broadcast, reads the active network and reduces it to one available flag.
 * The flag goes first to the engine's connection, then to the engine's connectionStateChanges.
 */
package com.mivetec.es.android.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;

/** Passes network availability changes to the connection and the engine. */
public class NetworkReceive extends BroadcastReceiver {
	private RapidPassiveEngine engine;

	public NetworkReceive(RapidPassiveEngine engine) {
		this.engine = engine;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null and counts as unavailable; an active network that is not
		// yet connected also counts as unavailable.
		boolean available = info != null && info.isConnected();
		engine.getCnxn().setNetworkState(available);
		engine.connectionStateChanges(available);
	}
}
