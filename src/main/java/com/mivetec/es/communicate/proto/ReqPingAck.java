/*
 * Reuses the ping's messageID so the answer can be matched to it; the caller sets userID and
 * destUserID.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;

/** Answer to a ping under the ping's message ID; empty body. */
public class ReqPingAck extends BaseMessage {
	public ReqPingAck(int messageID, String userID, String destUserID) {
		super(Consts.MessageType.REQ_PING_ACK, messageID, userID, destUserID);
	}
}
