/*
 * Reads and writes the fixed header in one field order. The same code serves outgoing frames,
 * where BaseMessage appends the body to the returned buffer, and incoming ones. The two ID fields
 * are fixed-width and zero-padded, so the header length depends only on
 * GlobalUtil.getMaxLengthOfUserID().
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.GlobalUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

/**
 * Fixed-length message header (little endian):
 * startToken 1, clientType 1, messageType 2, messageID 4, messageBodyLen 4,
 * userID and destUserID UTF-8, each zero-padded to GlobalUtil.getMaxLengthOfUserID() bytes.
 */
public class Header {
	private byte startToken;
	private byte clientType;
	private short messageType;
	private int messageID;
	private int messageBodyLen;
	/**
	 * Empty by default, so an unset ID still serializes as a zero-filled field.
	 */
	private String userID = "";
	private String destUserID = "";

	public static int getMessageHeaderLength() {
		// 1 + 1 + 2 + 4 + 4 = 12 fixed bytes plus two ID fields; with a maximum ID length of 20
		// that is 52 bytes.
		return 12 + 2 * GlobalUtil.getMaxLengthOfUserID();
	}

	/**
	 * Must read in exactly the order serialize writes, so any field change has to be made in both
	 * methods.
	 */
	public void deserialize(ChannelBuffer buf) throws UnsupportedEncodingException {
		startToken = buf.readByte();
		clientType = buf.readByte();
		messageType = buf.readShort();
		messageID = buf.readInt();
		messageBodyLen = buf.readInt();
		userID = readID(buf);
		destUserID = readID(buf);
	}

	/** Returns a growable buffer, so the body can be appended. */
	public ChannelBuffer serialize() throws UnsupportedEncodingException {
		ChannelBuffer buf = new DynamicChannelBuffer(ByteOrder.LITTLE_ENDIAN, Consts.DYNAMIC_BUFFER_LEN);
		buf.writeByte(startToken);
		buf.writeByte(clientType);
		buf.writeShort(messageType);
		buf.writeInt(messageID);
		buf.writeInt(messageBodyLen);
		writeID(buf, userID);
		writeID(buf, destUserID);
		return buf;
	}

	/**
	 * Always consumes the full field width so the next field stays aligned, and keeps only the
	 * bytes before the first zero. An ID that fills the whole width has no zero and is kept whole.
	 */
	private static String readID(ChannelBuffer buf) throws UnsupportedEncodingException {
		byte[] b = new byte[GlobalUtil.getMaxLengthOfUserID()];
		buf.readBytes(b);
		int n = 0;
		while (n < b.length && b[n] != 0) {
			n++;
		}
		return new String(b, 0, n, "utf-8");
	}

	private static void writeID(ChannelBuffer buf, String id) throws UnsupportedEncodingException {
		int width = GlobalUtil.getMaxLengthOfUserID();
		// A null ID is written the same as an empty one, as an all-zero field.
		byte[] b = (id == null ? "" : id).getBytes("utf-8");
		// Bytes beyond the width are cut off, and a shorter ID is padded with zeros: 5 bytes in a
		// width of 20 give 5 ID bytes and 15 zeros.
		int n = Math.min(b.length, width);
		buf.writeBytes(b, 0, n);
		buf.writeZero(width - n);
	}

	public byte getStartToken() {
		return startToken;
	}

	public void setStartToken(byte startToken) {
		this.startToken = startToken;
	}

	public byte getClientType() {
		return clientType;
	}

	public void setClientType(byte clientType) {
		this.clientType = clientType;
	}

	public short getMessageType() {
		return messageType;
	}

	public void setMessageType(short messageType) {
		this.messageType = messageType;
	}

	public int getMessageID() {
		return messageID;
	}

	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}

	public int getMessageBodyLen() {
		return messageBodyLen;
	}

	public void setMessageBodyLen(int messageBodyLen) {
		this.messageBodyLen = messageBodyLen;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getDestUserID() {
		return destUserID;
	}

	public void setDestUserID(String destUserID) {
		this.destUserID = destUserID;
	}
}
