/*
 * Built with the server as sender. readBody and writeBody use the same field order, so an instance
 * written and read back gives the same friend ID and flag.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

/** A friend came online or went offline. Body: friend user ID (int length + UTF-8), connected byte (1 = online). */
public class NotifyFriendOnOrOffline extends BaseMessage {
	private String friendUserID;
	private byte connected;

	/**
	 * Used to read an incoming notice into.
	 */
	public NotifyFriendOnOrOffline() {
	}

	public NotifyFriendOnOrOffline(int messageID, String destUserID, String friendUserID, byte connected) {
		// The sender is always Consts.SYSTEM_ID.
		super(Consts.MessageType.FRIEND_ONLINE_NOTIFY, messageID, Consts.SYSTEM_ID, destUserID);
		this.friendUserID = friendUserID;
		this.connected = connected;
	}

	@Override
	protected void writeBody(ChannelBuffer buf) throws UnsupportedEncodingException {
		// friendUserID must be non-null here; the ID is written as its UTF-8 byte length followed
		// by the bytes, then the one-byte flag.
		SerializeUtils.writeDataWithIntLen(buf, friendUserID.getBytes("utf-8"));
		buf.writeByte(connected);
	}

	@Override
	protected void readBody(ChannelBuffer buf) throws UnsupportedEncodingException {
		friendUserID = SerializeUtils.readStrIntLen(buf);
		connected = buf.readByte();
	}

	public String getFriendUserID() {
		return friendUserID;
	}

	public byte getConnected() {
		return connected;
	}
}
