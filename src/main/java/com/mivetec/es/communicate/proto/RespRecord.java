/*
 * Contract for decoding a received message: the caller hands over the parsed header, then lets the
 * object read its own body from the buffer.
 */
package com.mivetec.es.communicate.proto;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

/** Incoming message: deserialize starts at the body, just after the header. */
public interface RespRecord {
	void setHeader(Header header);

	void deserialize(ChannelBuffer buffer) throws UnsupportedEncodingException;
}
