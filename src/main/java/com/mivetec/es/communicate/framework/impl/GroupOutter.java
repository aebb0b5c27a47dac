/*
 * Uses the same listener registry as FriendsOutter, but with three keys and an Object argument.
 * Broadcast listeners receive the GroupMessage and presence listeners receive a member ID string,
 * so each listener must cast arg to the type its key delivers.
 */
package com.mivetec.es.communicate.framework.impl;

import com.mivetec.es.communicate.framework.EventListener;
import com.mivetec.es.communicate.framework.IGroupOutter;
import com.mivetec.es.communicate.proto.GroupMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fires group events to the listeners added here: key 1 broadcast (GroupMessage), 2 member online and
 * 3 member offline (member ID).
 */
public class GroupOutter implements IGroupOutter {
	/**
	 * Boxed int event key mapped to an insertion-ordered set of EventListener; each set is made on
	 * its first add.
	 */
	private Map listenersByEvent = new HashMap();
	RapidPassiveEngine engine;

	public GroupOutter(RapidPassiveEngine engine) {
		this.engine = engine;
	}

	private void addListener(int event, EventListener listener) {
		Set listeners = (Set) listenersByEvent.get(event);
		if (listeners == null) {
			// Ordered set: listeners fire in registration order, and a repeated add of the same
			// listener is ignored.
			listeners = new LinkedHashSet();
			listenersByEvent.put(event, listeners);
		}
		listeners.add(listener);
	}

	private void fire(int event, Object arg) {
		Set eventListeners = (Set) listenersByEvent.get(event);
		// No set for the key means no listener was ever added, so the event is dropped.
		if (eventListeners != null) {
			// Runs each listener in turn on the caller's thread; an exception from one skips those
			// after it.
			for (Iterator it = eventListeners.iterator(); it.hasNext();) {
				((EventListener) it.next()).onEvent(arg);
			}
		}
	}

	/**
	 * Key 1 is shared by this method and broadcastReceived; changing one key without the other
	 * disconnects them.
	 */
	public void addBroadcastReceived(EventListener listener) {
		addListener(1, listener);
	}

	public void addGroupmateConnectedListener(EventListener listener) {
		addListener(2, listener);
	}

	public void addGroupmateOfflineListener(EventListener listener) {
		addListener(3, listener);
	}

	@Override
	public void broadcastReceived(GroupMessage message) {
		fire(1, message);
	}

	@Override
	public void groupmateConnected(String memberID) {
		fire(2, memberID);
	}

	@Override
	public void groupmateOffline(String memberID) {
		fire(3, memberID);
	}
}
