/*
 * List of online user IDs from the server, kept as a raw List of String and written and read with
 * the same count-then-entries layout.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

/** Body: count int, then each user ID (int length + UTF-8). */
public class RespOnlineUsers extends BaseMessage {
	/**
	 * Starts empty so that readBody can append into it.
	 */
	private List userList = new ArrayList();

	public RespOnlineUsers() {
	}

	public RespOnlineUsers(int messageID, String destUserID, List userList) {
		super(Consts.MessageType.REQ_OR_RESP_ONLINE_USERS, messageID, Consts.SYSTEM_ID, destUserID);
		// Replaces the default list with the caller's list itself.
		this.userList = userList;
	}

	@Override
	protected void writeBody(ChannelBuffer buf) throws UnsupportedEncodingException {
		buf.writeInt(userList.size());
		for (Object userID : userList) {
			// Each entry must be a String; any other type throws ClassCastException.
			SerializeUtils.writeDataWithIntLen(buf, ((String) userID).getBytes("utf-8"));
		}
	}

	@Override
	protected void readBody(ChannelBuffer buf) throws UnsupportedEncodingException {
		// Entries are appended in wire order, and a count of 0 or less adds none; for example, a
		// count of 2 followed by two IDs gives a list of two.
		for (int n = buf.readInt(); n > 0; n--) {
			userList.add(SerializeUtils.readStrIntLen(buf));
		}
	}

	public List getUserList() {
		return userList;
	}
}
