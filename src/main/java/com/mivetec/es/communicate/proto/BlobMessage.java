/*
 * Only readBody is overridden, so a fragment can be parsed from the wire but would serialize with
 * an empty body.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * One fragment of a large custom message. Body: information type int, blob ID int, fragment index int,
 * isLast byte (1 = last), fragment (int length + bytes).
 */
public class BlobMessage extends BaseMessage {
	private int informationType;
	private byte isLast;
	private byte[] fragment;

	@Override
	protected void readBody(ChannelBuffer buf) {
		informationType = buf.readInt();
		// The blob ID and the fragment index are read only to move past them and are not kept.
		buf.readInt(); // blob ID
		buf.readInt(); // fragment index
		isLast = buf.readByte();
		fragment = SerializeUtils.readDataIntLen(buf);
	}

	public int getInformationType() {
		return informationType;
	}

	public byte[] getFragment() {
		return fragment;
	}

	public byte getIsLast() {
		return isLast;
	}
}
