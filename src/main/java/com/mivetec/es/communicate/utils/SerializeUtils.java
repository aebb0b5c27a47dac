/*
 * Writes and reads fields on a Netty ChannelBuffer as an int length followed by that many bytes; a
 * string field is the same bytes read as UTF-8.
 */
package com.mivetec.es.communicate.utils;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Length-prefixed fields of the message bodies: an int length (in the buffer's byte order) and the bytes.
 */
public class SerializeUtils {
	public static void writeDataWithIntLen(ChannelBuffer buf, byte[] data) {
		buf.writeInt(data.length);
		buf.writeBytes(data);
	}

	public static byte[] readDataIntLen(ChannelBuffer buf) {
		int len = buf.readInt();
		// A negative length or one larger than what is left is rejected before the array is
		// allocated, so the array never exceeds what the buffer holds; e.g. len 10 with 4 readable
		// bytes throws.
		if (len < 0 || len > buf.readableBytes()) {
			throw new IndexOutOfBoundsException("Invalid data length: " + len);
		}
		byte[] data = new byte[len];
		buf.readBytes(data);
		return data;
	}

	/**
	 * The int prefix counts bytes, not characters.
	 */
	public static String readStrIntLen(ChannelBuffer buf) throws UnsupportedEncodingException {
		return new String(readDataIntLen(buf), "utf-8");
	}
}
