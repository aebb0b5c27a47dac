/*
 * Sent to the server with an empty body; it shares its type code with RespOnlineUsers, which
 * carries the list.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;

/** Asks the server for the users online; empty body. */
public class ReqOnlineUsers extends BaseMessage {
	public ReqOnlineUsers(int messageID, String userID) {
		super(Consts.MessageType.REQ_OR_RESP_ONLINE_USERS, messageID, userID, Consts.SYSTEM_ID);
	}
}
