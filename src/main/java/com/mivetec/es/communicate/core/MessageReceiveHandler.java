/*
 * Handles each decoded frame on Netty's I/O thread. It reads the header, forwards unsolicited
 * message types to the receive thread through eventQueue, and completes any request waiting in
 * pendingMap under the same message ID. Waiting callers are released through the packet's monitor,
 * and a channel error marks the connection disconnected.
 */
package com.mivetec.es.communicate.core;

import com.mivetec.es.communicate.common.Consts.MessageType;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.Packet;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * 消息接收处理类
 */
public final class MessageReceiveHandler extends SimpleChannelUpstreamHandler {
	final ClientCnxn clientCnxn;

	public MessageReceiveHandler(ClientCnxn clientCnxn) {
		this.clientCnxn = clientCnxn;
	}

	/**
	 * The flag is set and waiters are notified under the packet's own lock, so a thread waiting on
	 * that packet wakes and sees the flag set.
	 */
	private static void markFinished(Packet packet) {
		synchronized (packet) {
			packet.setFinished(true);
			packet.notifyAll();
		}
	}

	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx,
			ExceptionEvent e) {
		clientCnxn.engine.exceptionCaught(e.getCause());
		// Partially received blob data is dropped because the channel it arrived on is being
		// closed.
		clientCnxn.eventThread.clearBlobBuffers();
		clientCnxn.connectionState = ConnectionState.DISCONNECTED;
		e.getChannel().close();
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws UnsupportedEncodingException, InterruptedException {
		ChannelBuffer buf = (ChannelBuffer) e.getMessage();
		buf.markReaderIndex();
		Header header = new Header();
		header.deserialize(buf);
		short type = header.getMessageType();
		boolean offerQueue = (type == MessageType.BE_FORCED_OUT_NOTIFY
				.getType()
				|| type == MessageType.BE_KICKED_OUT_NOTIFY.getType()
				|| type == MessageType.FRIEND_ONLINE_NOTIFY.getType()
				|| type == MessageType.GROUP_MENBER_OFFLINE_NOTIFY.getType()
				|| type == MessageType.GROUP_MENBER_ONLINE_NOTIFY.getType()
				|| type == MessageType.REQ_OR_NOTIFY_BROADCAST.getType()
				|| type == MessageType.BLOB.getType()
				|| type == MessageType.SYN_REQ.getType()
				|| type == MessageType.SYN_NORMAL_MESSAGE.getType()
				|| type == MessageType.REQ_PING.getType()
				|| type == MessageType.ASYN_NORMAL_MESSAGE.getType()
				|| type == MessageType.FILE_TRANSFER.getType()
				|| type == MessageType.FILE_REJECT_OR_ACCEPT_REQ.getType()
				|| type == MessageType.FILE_PACKAGE.getType()
				|| type == MessageType.CANCLA_SEND.getType() || type == MessageType.CANCLE_RECORD
					.getType());
		if (offerQueue) {
			// The reader index is reset so the receive thread parses the frame from its header.
			buf.resetReaderIndex();
			clientCnxn.eventQueue.put((ChannelBuffer) e.getMessage());
		}
		synchronized (clientCnxn.pendingMap) {
			Packet packet = (Packet) clientCnxn.pendingMap.get(header
					.getMessageID());
			if (packet != null) {
				try {
					packet.getResponse().setHeader(header);
					packet.getResponse().deserialize(buf);
				} finally {
					clientCnxn.pendingMap.remove(header.getMessageID());					
					markFinished(packet);
				}
			}
		}

	}
}
