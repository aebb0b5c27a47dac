/*
 * The two-argument form targets the server; the three-argument form puts another user's ID in the
 * header's destUserID.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;

/** Ping to the server or, through it, to another user; empty body. */
public class ReqPing extends BaseMessage {
	public ReqPing(int messageID, String userID) {
		this(messageID, userID, Consts.SYSTEM_ID);
	}

	public ReqPing(int messageID, String userID, String destUserID) {
		super(Consts.MessageType.REQ_PING, messageID, userID, destUserID);
	}
}
