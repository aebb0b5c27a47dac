/*
 * The server's logon answer; initialize returns this type, and ReconnectThread passes it to
 * relogonCompleted.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

/** Logon reply. Body: logon result int (0 = success), failure cause (int length + UTF-8). */
public class RespLogon extends BaseMessage {
	private int logonResult;
	private String failureCause;

	public RespLogon() {
	}

	public RespLogon(int messageID, String destUserID, int logonResult, String failureCause) {
		super(Consts.MessageType.REQ_OR_RESP_LOGON, messageID, Consts.SYSTEM_ID, destUserID);
		this.logonResult = logonResult;
		this.failureCause = failureCause;
	}

	@Override
	protected void writeBody(ChannelBuffer buf) throws UnsupportedEncodingException {
		// failureCause must be non-null; an empty cause is written with a length of 0.
		buf.writeInt(logonResult);
		SerializeUtils.writeDataWithIntLen(buf, failureCause.getBytes("utf-8"));
	}

	@Override
	protected void readBody(ChannelBuffer buf) throws UnsupportedEncodingException {
		// Read in the same order writeBody writes: the result first, then the cause.
		logonResult = buf.readInt();
		failureCause = SerializeUtils.readStrIntLen(buf);
	}

	public int getLogonResult() {
		return logonResult;
	}

	public String getFailureCause() {
		return failureCause;
	}
}
