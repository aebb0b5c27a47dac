/*
 * Addressed to the server with the sender in the header and the queried user in the body; it
 * shares its message type with RespIfUserOnline.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

/** Body: target user ID (int length + UTF-8). */
public class ReqIfUserOnline extends BaseMessage {
	private String targetUserID;

	/**
	 * Used when reading a request from a buffer.
	 */
	public ReqIfUserOnline() {
	}

	public ReqIfUserOnline(int messageID, String userID, String targetUserID) {
		super(Consts.MessageType.REQ_OR_RESP_IF_USER_ONLINE, messageID, userID, Consts.SYSTEM_ID);
		this.targetUserID = targetUserID;
	}

	@Override
	protected void writeBody(ChannelBuffer buf) throws UnsupportedEncodingException {
		// targetUserID must be non-null; it is written as its UTF-8 length followed by the bytes,
		// which is the layout readBody reads.
		SerializeUtils.writeDataWithIntLen(buf, targetUserID.getBytes("utf-8"));
	}

	@Override
	protected void readBody(ChannelBuffer buf) throws UnsupportedEncodingException {
		targetUserID = SerializeUtils.readStrIntLen(buf);
	}

	public String getTargetUserID() {
		return targetUserID;
	}
}
