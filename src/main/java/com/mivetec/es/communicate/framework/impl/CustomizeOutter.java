/*
 * Builds each custom message with a fresh message ID and the current user as sender, then hands it
 * to the connection's submitRequest. send passes a packet with no response object, so no reply is
 * matched. query passes an empty CustomMessage for the reply to be read into.
 */
package com.mivetec.es.communicate.framework.impl;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.framework.ICustomizeOutter;
import com.mivetec.es.communicate.proto.CustomMessage;
import com.mivetec.es.communicate.proto.Packet;

/**
 * Custom messages from the engine's user: send is ASYN_NORMAL_MESSAGE to a user or the server ("_0"); query is
 * SYN_REQ to the server and returns the SYN_RESP content (ResponseTimeoutException after the wait timeout).
 */
public class CustomizeOutter implements ICustomizeOutter {
	private RapidPassiveEngine engine;

	public CustomizeOutter(RapidPassiveEngine engine) {
		this.engine = engine;
	}

	/**
	 * Each call takes a new ID from RapidPassiveEngine.getMessageID(), so calling send twice
	 * produces two distinct messages.
	 */
	private CustomMessage message(Consts.MessageType type, String targetUserID, int informationType, byte[] info) {
		CustomMessage msg = new CustomMessage(type, RapidPassiveEngine.getMessageID(), engine.getCurrentUserID(),
				targetUserID);
		msg.setInformationType(informationType);
		msg.setContent(info);
		return msg;
	}

	@Override
	public void send(int informationType, byte[] info) {
		// Consts.SYSTEM_ID as the target addresses the server itself.
		send(Consts.SYSTEM_ID, informationType, info);
	}

	@Override
	public void send(String targetUserID, int informationType, byte[] info) {
		CustomMessage msg = message(Consts.MessageType.ASYN_NORMAL_MESSAGE, targetUserID, informationType, info);
		engine.getCnxn().submitRequest(new Packet(msg, null), true);
	}

	@Override
	public byte[] query(int informationType, byte[] info) {
		CustomMessage msg = message(Consts.MessageType.SYN_REQ, Consts.SYSTEM_ID, informationType, info);
		// The reply is cast to CustomMessage; a null reply yields null, not an empty array.
		CustomMessage resp = (CustomMessage) engine.getCnxn().submitRequest(new Packet(msg, new CustomMessage()), true);
		return resp == null ? null : resp.getContent();
	}
}
