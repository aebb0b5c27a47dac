/*
 * Requests and presence queries that the engine's user makes of the server; the heartbeat receiver
 * calls sendHeartBeatMessage on each alarm while connected.
 */
package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.framework.model.AgileIPE;
import com.mivetec.es.communicate.proto.RespLogon;

import java.util.List;

/** Basic requests to the server: logon, ping, presence, kick-out, heartbeat. */
public interface IBasicOutter {
	void beingKickedOut();

	void beingPushedOut();

	List getAllOnlineUsers();

	AgileIPE getMyIPE();

	boolean isInitialized();

	boolean isUserOnline(String userID);

	void kickOut(String userID);

	/**
	 * Returns the server's logon reply, whose logonResult is 0 on success.
	 */
	RespLogon logon(String account, String password);

	int ping();

	int ping(String userID);

	void sendHeartBeatMessage();
}
