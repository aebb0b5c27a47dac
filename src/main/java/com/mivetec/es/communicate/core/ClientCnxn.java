/*
 * Owns one TCP connection to the engine's server, built with Netty on little-endian heap buffers,
 * together with the send and receive worker threads. Outgoing packets go through submitRequest to
 * the send thread. Packets that expect a reply are first parked in pendingMap under their message
 * ID so the receive handler can match the answer, while pushed messages go to eventQueue for the
 * receive thread. connectionState is volatile because handler and worker threads change it. The
 * constructor connects before starting the threads, and close stops the threads before tearing
 * down the channel.
 */
package com.mivetec.es.communicate.core;

import android.os.PowerManager;

import com.mivetec.es.communicate.framework.IFileTransferingListener;
import com.mivetec.es.communicate.framework.TransferingProjectManager;
import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;
import com.mivetec.es.communicate.framework.model.SendingFileParas;
import com.mivetec.es.communicate.framework.model.TransferingProject;
import com.mivetec.es.communicate.proto.FilePackage;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.ReqHeartBeat;
import com.mivetec.es.communicate.proto.RespRecord;
import com.mivetec.es.communicate.proto.ResponseTimeoutException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

public class ClientCnxn {
	/**
	 * This value is shared by every instance; it defaults to 30 and changes only through the
	 * static setter.
	 */
	private static int timeOutSecond = 30;
	static boolean networkAvailable = true;

	private String serverIp;
	private int serverPort;
	private ChannelFuture connectFuture;
	private ClientBootstrap bootstrap;
	private final ChannelFactory channelFactory = new NioClientSocketChannelFactory(
			Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
	private SendThread ioThread;
	final Map pendingMap = new ConcurrentHashMap();
	final BlockingQueue sendQueue = new LinkedBlockingQueue();
	final BlockingQueue eventQueue = new LinkedBlockingQueue();
	ReceiveThread eventThread;
	Channel channel;
	boolean stopped = false;
	ReqHeartBeat heartBeat;
	volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
	Logger logger = Logger.getLogger(ClientCnxn.class);
	final Timer timer = new HashedWheelTimer();
	RapidPassiveEngine engine;

	public static int getTimeOutSecond() {
		return timeOutSecond;
	}

	public static void setTimeOutSecond(int timeOutSecond) {
		ClientCnxn.timeOutSecond = timeOutSecond;
	}

	/**
	 * Busy means at least one packet is still queued for the send thread; an empty queue reports
	 * false.
	 */
	public boolean channelIsBusy() {
		return sendQueue.size() == 0 ? false : true;

	}

	public void clearBlobByUserID(String userID) {
		eventThread.removeBlobBuffer(userID);
	}

	public ClientCnxn(RapidPassiveEngine engine) {
		this.engine = engine;
		this.serverIp = engine.getServerAddress().getIp();
		this.serverPort = engine.getServerAddress().getPort();
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		bootstrap = new ClientBootstrap(channelFactory);
		bootstrap.setOption("bufferFactory", HeapChannelBufferFactory
				.getInstance(ByteOrder.LITTLE_ENDIAN));
		bootstrap.setPipelineFactory(new PipelineFactory(this));
		bootstrap.setOption("keepAlive", true);
		// The connect attempt blocks here, so the constructor returns only after it succeeds or
		// fails. On failure the threads below still start while channel is null.
		initChannel();
		heartBeat = new ReqHeartBeat(RapidPassiveEngine.getMessageID(),
				engine.getCurrentUserID());
		ioThread = new SendThread(this);
		eventThread = new ReceiveThread(this);
		ioThread.start();
		eventThread.start();
	}

	/**
	 * Reads the next package of the given transfer project from its file and sends it.
	 */
	static void sendNextFilePackage(ClientCnxn cnxn, String projectID) {
		TransferingProject project = TransferingProjectManager.getInstance().get(projectID);
		if (project == null) {
			return;
		}
		File file = new File(project.getOriginPath());
		if (!file.exists()) {
			cnxn.engine.getFileOutter().fileTransDisruptted(projectID,
					IFileTransferingListener.FileTransDisrupttedType.InnerError, "file not exists");
			return;
		}
		// Indexes count up to 255 and then wrap to 0, so 254 becomes 255 and 255 becomes 0, and
		// the value fits the single byte sent in the package. The index advances even on the call
		// that finds the transfer complete.
		int index = project.getIndex();
		short nextIndex;
		if (index >= 255) {
			nextIndex = 0;
		} else {
			nextIndex = (short) (index + 1);
		}
		project.setIndex(nextIndex);
		SendingFileParas sendingFileParas = project.getSendingFileParas();
		long totalSize = project.getTotalSize();
		long transferSize = project.getTransferSize();
		int filePackageSize = sendingFileParas.getFilePackageSize();
		// Once the transferred count reaches the total, completion is reported and nothing is
		// sent, so the call after the last package ends the transfer.
		if (totalSize == transferSize) {
			cnxn.engine.getFileOutter().fileTransCompleted(projectID);
			return;
		}
		// The last package is shortened to the remaining bytes: with a total of 1000, 900 already
		// sent and a package size of 256, the read is 100 bytes.
		if (totalSize - transferSize < filePackageSize) {
			filePackageSize = (int) (totalSize - transferSize);
		}
		byte[] data = new byte[filePackageSize];
		BufferedInputStream stream = null;
		try {
			// The file is reopened on every call and positioned by skipping the bytes already
			// sent.
			stream = new BufferedInputStream(new FileInputStream(file));
			stream.skip(transferSize);
			stream.read(data);
		} catch (IOException e) {
			e.printStackTrace();
			cnxn.engine.getFileOutter().fileTransDisruptted(projectID,
					IFileTransferingListener.FileTransDisrupttedType.InnerError, "file read error");
			return;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The counter advances only after a successful read, so a read error leaves the transfer
		// position unchanged.
		project.setTransferSize(project.getTransferSize() + filePackageSize);
		FilePackage filePackage = new FilePackage(RapidPassiveEngine.getMessageID(),
				cnxn.engine.getCurrentUserID(), project.getAccepterID(), data,
				(byte) project.getIndex(), projectID);
		// The packet is sent with a null response, so it is not registered in pendingMap.
		cnxn.submitRequest(new Packet(filePackage, null), true);
	}

	/**
	 * Marks the engine logged out and sets stopped before stopping the threads. It then closes the
	 * channel, waits for the original connect attempt and for the channel's close, and finally
	 * releases the NIO thread pools.
	 */
	public void close() {
		RapidPassiveEngine.setLogin(false);
		stopped = true;
		ioThread.shutdown();
		eventThread.wakeupForShundown();
		if (channel != null)
			channel.close();
		connectFuture.awaitUninterruptibly();
		if (!connectFuture.isSuccess()) {
			connectFuture.getCause().printStackTrace();
		}
		connectFuture.getChannel().getCloseFuture().awaitUninterruptibly();
		channelFactory.releaseExternalResources();
	}

	public BlockingQueue getEventQueue() {
		return eventQueue;
	}

	public ReceiveThread getEventThread() {
		return eventThread;
	}

	public SendThread getIoThread() {
		return ioThread;
	}

	public Map getPendingMap() {
		return pendingMap;
	}

	public boolean initChannel() {
		// The state is CONNECTION while the attempt is in flight.
		connectionState = ConnectionState.CONNECTION;
		logger.info("initChannel");
		connectFuture = bootstrap.connect(new InetSocketAddress(serverIp,
				serverPort));
		connectFuture.awaitUninterruptibly();
		channel = connectFuture.getChannel();
		// On failure channel is set to null, and close checks for that before closing it.
		if (!connectFuture.isSuccess()) {
			logger.error("init Channel error:" + connectFuture.getCause());
			connectionState = ConnectionState.DISCONNECTED;
			channel = null;
			return false;
		}
		connectionState = ConnectionState.CONNCETED;
		return true;

	}

	public boolean isConnected() {
		return connectionState.equals(ConnectionState.CONNCETED);
	}

	public boolean isStoped() {
		return stopped;
	}

	public void reconnect(PowerManager.WakeLock lock) {
		new ReconnectThread(this, lock).start();
	}

	public void setConnectionStauts(ConnectionState status) {
		connectionState = status;
	}

	/**
	 * Only a loss of network changes state: the engine is marked logged out and the connection
	 * becomes DISCONNECTED. Setting the flag back to true leaves the state as it is.
	 */
	public void setNetworkState(boolean flag) {
		networkAvailable = flag;
		if (!networkAvailable) {
			RapidPassiveEngine.setLogin(false);
			connectionState = ConnectionState.DISCONNECTED;
		}
	}

	public void setStoped(boolean stopped) {
		this.stopped = stopped;
	}

	/**
	 * A packet that carries a response object goes into pendingMap before the send thread gets it,
	 * so a reply that arrives quickly still finds it. A ResponseTimeoutException is rethrown; any
	 * other failure is logged and yields null.
	 */
	public RespRecord submitRequest(Packet packet, boolean require) {
		if (packet.getResponse() != null) {
			pendingMap.put(packet.getRequest().getHeader().getMessageID(),
					packet);
		}
		try {
			return ioThread.submitPacket(packet, require);
		} catch (Exception e) {
			logger.error("submitRequest" + e.getLocalizedMessage());
			if (e instanceof ResponseTimeoutException)
				throw (ResponseTimeoutException) e;
		}
		return null;
	}

}
