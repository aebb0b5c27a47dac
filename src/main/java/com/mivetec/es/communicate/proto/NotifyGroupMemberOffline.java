/*
 * Parsing only; the group ID is read and discarded, and only the member ID is kept.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

/** A group member went offline. Body: group ID, member ID (each int length + UTF-8). */
public class NotifyGroupMemberOffline extends BaseMessage {
	private String memberID;

	@Override
	protected void readBody(ChannelBuffer buf) throws UnsupportedEncodingException {
		// Must be consumed even though it is unused, or memberID would be read from the group ID's
		// bytes.
		SerializeUtils.readStrIntLen(buf); // group ID
		memberID = SerializeUtils.readStrIntLen(buf);
	}

	public String getMemberID() {
		return memberID;
	}
}
