/*
 * Always sent to the server with an empty body; it shares its type code with RespMyIP, which
 * carries the answer.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;

/** Asks the server for the address it sees this client at; empty body. */
public class ReqMyIP extends BaseMessage {
	public ReqMyIP(int messageID, String userID) {
		super(Consts.MessageType.REQ_OR_RESP_MY_IP, messageID, userID, Consts.SYSTEM_ID);
	}
}
