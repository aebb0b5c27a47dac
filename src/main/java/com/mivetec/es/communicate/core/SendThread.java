/*
 * Writes outbound packets: callers put them on clientCnxn.sendQueue through submitPacket, and run
 * takes them off and writes them to clientCnxn.channel. A packet that expects a response is stored
 * in clientCnxn.pendingMap under its message ID before it is written, while its caller waits on
 * the packet's monitor until it is finished or the engine's timeout runs out. Each written
 * FilePackage reports progress and queues the next package, which keeps a file transfer going.
 */
package com.mivetec.es.communicate.core;

import com.mivetec.es.communicate.framework.TransferingProjectManager;
import com.mivetec.es.communicate.framework.model.TransferingProject;
import com.mivetec.es.communicate.proto.FilePackage;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.ReqRecord;
import com.mivetec.es.communicate.proto.RespRecord;
import com.mivetec.es.communicate.proto.ResponseTimeoutException;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;

public final class SendThread extends Thread {
	final ClientCnxn clientCnxn;
	private volatile boolean stopped = false;

	public SendThread(ClientCnxn clientCnxn) {
		this.clientCnxn = clientCnxn;
	}

	/**
	 * Without ignoreWatingQueue, a packet is queued only when the queue holds at most one. For
	 * example, at size 2 it is dropped and null is returned, with no error.
	 */
	public RespRecord submitPacket(Packet packet,
			boolean ignoreWatingQueue) throws InterruptedException {
		boolean canBeSent;
		// The size check and the put share one lock, so two callers cannot both pass the check
		// together.
		synchronized (this) {
			canBeSent = ignoreWatingQueue
					|| clientCnxn.sendQueue.size() <= 1;
			if (canBeSent) {
				clientCnxn.sendQueue.put(packet);
			}
		}

		if (canBeSent) {

			boolean needWaitResponse = packet.getResponse() != null;

			if (needWaitResponse) {
				synchronized (packet) {
					// isFinished is checked before waiting, in case the response came first, and
					// again after waiting, because wait also returns on timeout. The timeout is
					// the engine's seconds times 1000.
					if (!packet.isFinished()) {
						packet.wait(clientCnxn.engine
								.getWaitResponseTimeoutInSecs() * 1000);

						if (!packet.isFinished()) {
							throw new ResponseTimeoutException();
						}
					}
				}

				return packet.getResponse();
			}

			return null;
		}

		return null;
	}

	public void shutdown() {
		this.stopped = true;
	}

	public void run() {
		while (!this.stopped) {
			try {
				Packet packet = (Packet) clientCnxn.sendQueue.poll(5,
						TimeUnit.SECONDS);
				if (packet != null) {
					Header header = packet.getRequest().getHeader();
					// Registered before writing so that a fast reply can already find its packet.
					if (packet.getResponse() != null) {
						clientCnxn.pendingMap.put(header.getMessageID(),
								packet);
					}
					ReqRecord requestRecord = packet.getRequest();
					// Only the CONNCETED state writes; otherwise the packet is logged as failed
					// and not resent.
					boolean sent = clientCnxn.connectionState == ConnectionState.CONNCETED;
					if (sent) {
						clientCnxn.logger.debug("send data to the server");
						ChannelBuffer buf = requestRecord.serialize();
						ChannelFuture future = clientCnxn.channel.write(buf);
						// Waiting for each write to finish keeps packets going out one at a time
						// in queue order.
						future.awaitUninterruptibly();

						// after each file package, report progress and queue the next one
						if (requestRecord instanceof FilePackage) {
							FilePackage fp = (FilePackage) requestRecord;
							TransferingProject tp = TransferingProjectManager
									.getInstance().get(fp.getProjectID());
							clientCnxn.engine.getFileOutter()
									.fileSendedProgress(
											tp.getProjectID(),
											tp.getTotalSize(),
											tp.getTransferSize());
							clientCnxn
									.sendNextFilePackage(clientCnxn, fp.getProjectID());
						}

						if (future.isSuccess()) {
							clientCnxn.logger.debug("send success");
						} else {
							clientCnxn.logger.error("send data error :"
									+ future.getCause().getMessage());
							sent = false;
						}
					} else {
						clientCnxn.logger
								.error("send data error: not connected");
						sent = false;
					}
					if (!sent) {
						clientCnxn.logger
								.error("send data failed in IOThread");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				clientCnxn.logger.error("IO Thread send message error:"
						+ e.getMessage());
			}
		}
	}
}
