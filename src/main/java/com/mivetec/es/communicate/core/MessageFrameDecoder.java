/*
 * Cuts the incoming byte stream into whole messages: a fixed-length header whose body length tells
 * how many more bytes belong to the message. Returning null tells Netty's FrameDecoder to wait for
 * more data and call again.
 */
package com.mivetec.es.communicate.core;

import com.mivetec.es.communicate.proto.Header;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * 对包提取操作代码实现
 */
public final class MessageFrameDecoder extends FrameDecoder {


	@Override
	protected final Object decode(ChannelHandlerContext ctx, Channel channel,
			ChannelBuffer buf) throws UnsupportedEncodingException {
		ChannelBuffer result = null;
		// The mark lets an incomplete body rewind to the start of the header, so the header is
		// parsed again when more bytes arrive.
		buf.markReaderIndex();
		if (buf.readableBytes() >= Header.getMessageHeaderLength()) {
			byte[] headBytes = new byte[Header.getMessageHeaderLength()];
			buf.readBytes(headBytes);
			ChannelBuffer headBuffer = ChannelBuffers.wrappedBuffer(
					ByteOrder.LITTLE_ENDIAN, headBytes);
			Header head = new Header();
			head.deserialize(headBuffer);
			// The buffer is rewound so the returned frame starts with the header and the handler
			// can deserialize it again.
			headBuffer.resetReaderIndex();
			int messageBodyLen=head.getMessageBodyLen();
			if (messageBodyLen < 0) {
				buf.skipBytes(buf.readableBytes());
				throw new IllegalStateException("invalid message body length: "
						+ messageBodyLen);
			}
			// For example, a body length of 10 with only 6 body bytes buffered rewinds and returns
			// null.
			if (buf.readableBytes() < messageBodyLen) {
				buf.resetReaderIndex();
			} else {
				byte[] bodyBytes = new byte[messageBodyLen];
				ChannelBuffer bodyBuffer = ChannelBuffers.wrappedBuffer(
						ByteOrder.LITTLE_ENDIAN, bodyBytes);
				buf.readBytes(bodyBytes);
				result = ChannelBuffers.wrappedBuffer(new ChannelBuffer[] {
						headBuffer, bodyBuffer });
			}

		}
		return result;

	}
}
