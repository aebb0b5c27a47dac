/*
 * What the connection writes: getHeader gives the routing fields, and serialize gives the full
 * frame.
 */
package com.mivetec.es.communicate.proto;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

/** Outgoing message: header plus body as one buffer. */
public interface ReqRecord {
	Header getHeader();

	ChannelBuffer serialize() throws UnsupportedEncodingException;
}
