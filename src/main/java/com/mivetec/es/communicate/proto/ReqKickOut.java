/*
 * Addressed to the server with the sender's ID in the header and the user to kick in the body; it
 * is written and read with the same layout.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

/** Asks the server to kick a user out. Body: target user ID (int length + UTF-8). */
public class ReqKickOut extends BaseMessage {
	private String targetUserID;

	/**
	 * Used when deserializing.
	 */
	public ReqKickOut() {
	}

	public ReqKickOut(int messageID, String userID, String targetUserID) {
		super(Consts.MessageType.REQ_KICK_OUT, messageID, userID, Consts.SYSTEM_ID);
		this.targetUserID = targetUserID;
	}

	@Override
	protected void writeBody(ChannelBuffer buf) throws UnsupportedEncodingException {
		// targetUserID must be non-null or getBytes throws; a non-ASCII ID is sized by its UTF-8
		// bytes, not by its characters.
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
