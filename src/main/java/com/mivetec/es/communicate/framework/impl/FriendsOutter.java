/*
 * Keeps listeners in a map of insertion-ordered sets, one set per event key. The add methods
 * register under keys 1 and 2, and the two IFriendsOutter methods fire those same keys, so each
 * registration pairs with exactly one notification.
 */
package com.mivetec.es.communicate.framework.impl;

import com.mivetec.es.communicate.framework.EventListener;
import com.mivetec.es.communicate.framework.IFriendsOutter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Fires friend presence to the listeners added here with the friend's ID: key 1 online, 2 offline. */
public class FriendsOutter implements IFriendsOutter {
	/**
	 * Raw map from a boxed int event key to a LinkedHashSet of EventListener; each set is created
	 * on its first add.
	 */
	private Map listenersByEvent = new HashMap();
	RapidPassiveEngine engine;

	public FriendsOutter(RapidPassiveEngine engine) {
		this.engine = engine;
	}

	private void addListener(int event, EventListener listener) {
		Set listeners = (Set) listenersByEvent.get(event);
		if (listeners == null) {
			// LinkedHashSet keeps listeners in the order they were added and ignores a second add
			// of the same listener.
			listeners = new LinkedHashSet();
			listenersByEvent.put(event, listeners);
		}
		listeners.add(listener);
	}

	private void fire(int event, String friendID) {
		Set eventListeners = (Set) listenersByEvent.get(event);
		// An event with no listeners yet has no set, so it is dropped silently.
		if (eventListeners != null) {
			// Listeners run one after another on the caller's thread; if one throws, the rest are
			// skipped.
			for (Iterator it = eventListeners.iterator(); it.hasNext();) {
				((EventListener) it.next()).onEvent(friendID);
			}
		}
	}

	public void addFriendConnectedListener(EventListener listener) {
		addListener(1, listener);
	}

	public void addFriendOfflineListener(EventListener listener) {
		addListener(2, listener);
	}

	@Override
	public void friendConnected(String friendID) {
		fire(1, friendID);
	}

	@Override
	public void friendOffline(String friendID) {
		fire(2, friendID);
	}
}
