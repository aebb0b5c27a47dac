/*
 * Always addressed to the server; it serializes to the header plus a body-length int of 0.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;

/** Keep-alive to the server, empty body. */
public class ReqHeartBeat extends BaseMessage {
	public ReqHeartBeat(int messageID, String userID) {
		super(Consts.MessageType.REQ_HEART_BEAT, messageID, userID, Consts.SYSTEM_ID);
	}
}
