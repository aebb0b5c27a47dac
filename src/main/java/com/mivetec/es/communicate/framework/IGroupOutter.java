/*
 * Presence changes carry only a member ID, while broadcasts carry the whole GroupMessage.
 */
package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.proto.GroupMessage;

/** Group presence and broadcasts as the server reports them. */
public interface IGroupOutter {
	void groupmateConnected(String memberID);

	void groupmateOffline(String memberID);

	void broadcastReceived(GroupMessage message);
}
