/*
 * Engine facade: initialize connects and logs on to the given server with the given credentials,
 * and the outters, handler and timing settings are then read from the engine.
 */
package com.mivetec.es.communicate.framework;

import android.content.Context;

import com.mivetec.es.communicate.framework.model.AgileIPE;
import com.mivetec.es.communicate.proto.RespLogon;

/** Client engine: logs on to the server and hands out the outters. */
public interface IRapidPassiveEngine {
	void Close();

	boolean channelIsBusy();

	boolean connected();

	IBasicOutter getBasicOutter();

	String getCurrentUserID();

	ICustomizeHandler getCustomizeHandler();

	ICustomizeOutter getCustomizeOutter();

	IFriendsOutter getFriendsOutter();

	IGroupOutter getGroupOutter();

	int getHeartBeatSpanInSecs();

	AgileIPE getServerAddress();

	String getSystemToken();

	int getWaitResponseTimeoutInSecs();

	/**
	 * Returns the logon reply, where a logonResult of 0 means success; the handler passed here is
	 * the one later returned by getCustomizeHandler.
	 */
	RespLogon initialize(String userID, String password, String serverIp, int serverPort,
			ICustomizeHandler outter, Context context);

	void setHeartBeatSpanInSecs(int span);

	void setSystemToken(String systemToken);

	void setWaitResponseTimeoutInSecs(int span);
}
