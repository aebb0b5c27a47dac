/*
 * Parsing only: there is no writeBody, and the fields have getters but no setters.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

/** Group broadcast. Body: group ID (int length + UTF-8), broadcast type int, content (int length + bytes). */
public class GroupMessage extends BaseMessage {
	private String groupID;
	private byte[] content;

	@Override
	protected void readBody(ChannelBuffer buf) throws UnsupportedEncodingException {
		groupID = SerializeUtils.readStrIntLen(buf);
		// The broadcast type is read only to reach the content and is not exposed.
		buf.readInt(); // broadcast type
		content = SerializeUtils.readDataIntLen(buf);
	}

	public String getGroupID() {
		return groupID;
	}

	public byte[] getContent() {
		return content;
	}
}
