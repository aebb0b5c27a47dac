/*
 * Frames every simple message the same way. The subclass writes its fields into a separate body
 * buffer, and serialize then sizes the header from that buffer before appending a length prefix
 * and the body.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

/**
 * Common part of the simple messages: body = int length of the fields, then the fields (little endian);
 * header messageBodyLen = that length + 4.
 */
public abstract class BaseMessage implements ReqRecord, RespRecord {
	protected Header header;

	/**
	 * Used for incoming messages, whose header is supplied through setHeader; serialize needs a
	 * header to be present.
	 */
	protected BaseMessage() {
	}

	protected BaseMessage(Consts.MessageType type, int messageID, String userID, String destUserID) {
		header = new Header();
		header.setClientType(Consts.ClientType.ANDROID.getType());
		// Every message built this way starts with start token 0xff and the Android client type.
		header.setStartToken((byte) 0xff);
		header.setUserID(userID);
		header.setDestUserID(destUserID);
		header.setMessageID(messageID);
		header.setMessageType(type.getType());
	}

	@Override
	public Header getHeader() {
		return header;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;
	}

	@Override
	public ChannelBuffer serialize() throws UnsupportedEncodingException {
		// The body goes into its own buffer first, so its size is known before the header that
		// carries it is written.
		ChannelBuffer body = new DynamicChannelBuffer(ByteOrder.LITTLE_ENDIAN, Consts.DYNAMIC_BUFFER_LEN);
		writeBody(body);
		// Example: a CustomMessage with 3 content bytes writes 4 + 4 + 3 = 11 body bytes, so
		// messageBodyLen is 15 and the frame is the header, the int 11, then the 11 bytes. An
		// empty body gives 4.
		header.setMessageBodyLen(body.readableBytes() + 4);
		ChannelBuffer buf = header.serialize();
		buf.writeInt(body.readableBytes());
		buf.writeBytes(body);
		return buf;
	}

	/**
	 * Expects the buffer to be positioned just past the header; the body length int is read and
	 * discarded, and readBody consumes the rest.
	 */
	@Override
	public void deserialize(ChannelBuffer buffer) throws UnsupportedEncodingException {
		buffer.readInt();
		readBody(buffer);
	}

	/**
	 * The default writes nothing, which produces the empty bodies of heartbeat, ping and similar
	 * requests.
	 */
	protected void writeBody(ChannelBuffer buf) throws UnsupportedEncodingException {
	}

	protected void readBody(ChannelBuffer buf) throws UnsupportedEncodingException {
	}
}
