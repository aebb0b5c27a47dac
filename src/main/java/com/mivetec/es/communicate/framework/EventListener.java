/*
 * Single callback type held in the listener sets of the friend and group outters.
 */
package com.mivetec.es.communicate.framework;

/** Callback for engine events; arg is null, a RespLogon, a GroupMessage or a user ID depending on the event. */
public interface EventListener {
	void onEvent(Object arg);
}
