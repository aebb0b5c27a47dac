/*
 * Callbacks the connection layer makes into the engine; ReconnectThread calls
 * connectionRebuildStart, reloginBegin and relogonCompleted in that order.
 */
package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.proto.RespLogon;

/** Connection events the connection reports to the engine. */
public interface ClientEventHandler {
	void connectionInterrupted();

	void connectionRebuildStart();

	void connectionStateChanges(boolean connected);

	void dispatcherMessage();

	void exceptionCaught(Throwable e);

	void reloginBegin();

	void relogonCompleted(RespLogon resp);
}
