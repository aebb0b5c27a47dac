/*
 * Carries opaque app bytes tagged with an informationType int; the same class is used for send,
 * for query and for the reply to a query.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import org.jboss.netty.buffer.ChannelBuffer;

/** App-level message (201/202/203/204). Body: information type int, content (int length + bytes). */
public class CustomMessage extends BaseMessage {
	private int informationType;
	private byte[] content;

	/**
	 * Empty instance used as the response object that an incoming reply is read into.
	 */
	public CustomMessage() {
	}

	public CustomMessage(Consts.MessageType type, int messageID, String userID, String destUserID) {
		super(type, messageID, userID, destUserID);
	}

	@Override
	protected void writeBody(ChannelBuffer buf) {
		buf.writeInt(informationType);
		// The content is written as a 4-byte length followed by the bytes, so 3 content bytes take
		// 7 body bytes after the type int.
		SerializeUtils.writeDataWithIntLen(buf, content);
	}

	@Override
	protected void readBody(ChannelBuffer buf) {
		informationType = buf.readInt();
		content = SerializeUtils.readDataIntLen(buf);
	}

	public int getInformationType() {
		return informationType;
	}

	public void setInformationType(int informationType) {
		this.informationType = informationType;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
