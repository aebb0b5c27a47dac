/*
 * One-byte answer with the server as sender; the no-arg constructor is used for reading it and the
 * other constructor for writing it.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;

import org.jboss.netty.buffer.ChannelBuffer;

/** Body: online byte, 1 = online. */
public class RespIfUserOnline extends BaseMessage {
	private byte online;

	public RespIfUserOnline() {
	}

	public RespIfUserOnline(int messageID, String destUserID, byte online) {
		super(Consts.MessageType.REQ_OR_RESP_IF_USER_ONLINE, messageID, Consts.SYSTEM_ID, destUserID);
		this.online = online;
	}

	@Override
	protected void writeBody(ChannelBuffer buf) {
		buf.writeByte(online);
	}

	@Override
	protected void readBody(ChannelBuffer buf) {
		// A value of 1 means online.
		online = buf.readByte();
	}

	public byte getOnline() {
		return online;
	}
}
