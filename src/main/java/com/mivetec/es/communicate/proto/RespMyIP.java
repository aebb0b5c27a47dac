/*
 * The address the server reports for this client, as an IP string and a port; it uses the same
 * layout in both directions, with the server as sender.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

/** Body: ip (int length + UTF-8), port int. */
public class RespMyIP extends BaseMessage {
	private String ip;
	private int port;

	public RespMyIP() {
	}

	public RespMyIP(int messageID, String destUserID, String ip, int port) {
		super(Consts.MessageType.REQ_OR_RESP_MY_IP, messageID, Consts.SYSTEM_ID, destUserID);
		this.ip = ip;
		this.port = port;
	}

	@Override
	protected void writeBody(ChannelBuffer buf) throws UnsupportedEncodingException {
		// ip must be non-null; it is written as its UTF-8 length followed by the bytes, then the
		// 4-byte port.
		SerializeUtils.writeDataWithIntLen(buf, ip.getBytes("utf-8"));
		buf.writeInt(port);
	}

	@Override
	protected void readBody(ChannelBuffer buf) throws UnsupportedEncodingException {
		ip = SerializeUtils.readStrIntLen(buf);
		// The port comes after the variable-length ip, so it is read correctly only if the ip's
		// length prefix was consumed first.
		port = buf.readInt();
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}
