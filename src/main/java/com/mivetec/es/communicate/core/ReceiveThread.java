/*
 * Runs a consumer loop that takes received buffers from clientCnxn.eventQueue, reads a Header from
 * each one, and uses the header's message type to pick which message class reads the rest of the
 * same buffer. The decoded result goes to engine callbacks for friends, groups, files, account
 * events and custom messages. File transfer state lives in the TransferingProjectManager
 * singleton: a transfer request registers a project, each package appends to its file and raises
 * its transferred size, and a cancel removes it. Ping requests and synchronous queries are
 * answered through clientCnxn. BLOB fragments build up in blobBuffers until the last one arrives.
 */
package com.mivetec.es.communicate.core;

import android.util.Log;

import com.mivetec.es.android.consts.ClientConsts;
import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.framework.IFileHandler;
import com.mivetec.es.communicate.framework.IFileTransferingListener;
import com.mivetec.es.communicate.framework.TransferingProjectManager;
import com.mivetec.es.communicate.framework.model.TransferingProject;
import com.mivetec.es.communicate.proto.BlobMessage;
import com.mivetec.es.communicate.proto.CancleFileTransferMessage;
import com.mivetec.es.communicate.proto.CustomMessage;
import com.mivetec.es.communicate.proto.FilePackage;
import com.mivetec.es.communicate.proto.FileTransferMessage;
import com.mivetec.es.communicate.proto.GroupMessage;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.NotifyFriendOnOrOffline;
import com.mivetec.es.communicate.proto.NotifyGroupMemberOffline;
import com.mivetec.es.communicate.proto.NotifyGroupMemberOnline;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.ReqPingAck;
import com.mivetec.es.communicate.proto.RespSendFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;

public final class ReceiveThread extends Thread {
    public ReceiveThread(ClientCnxn clientCnxn) {
		this.clientCnxn = clientCnxn;
    }
    public void run() {
    	while (!stopped) {
    		// Fetched again on every pass and may be null, so the file cases check it before
    		// calling it.
    		IFileHandler fileHandler = clientCnxn.engine.getFileHandler();
    		try {
    			ChannelBuffer headerBuf = null;
				// The timed poll returns null after 5 seconds with nothing queued, which lets the
				// loop check stopped again instead of blocking forever.
				headerBuf = (ChannelBuffer) clientCnxn.eventQueue.poll(5,
						TimeUnit.SECONDS);
				if (headerBuf != null) {
					Header header = new Header();
					// The same buffer is then handed to the body's deserialize, so the header and
					// the body are read one after the other from it.
					header.deserialize(headerBuf);
					switch (Consts.MessageType.getMessageTypeByCode(header
							.getMessageType())) {
					case FRIEND_ONLINE_NOTIFY:
						NotifyFriendOnOrOffline notifyFriendOnOrOffline = new NotifyFriendOnOrOffline();
						notifyFriendOnOrOffline.deserialize(headerBuf);
						// Only 1 counts as online; any other value is reported as offline.
						if (notifyFriendOnOrOffline.getConnected() == 1)
							clientCnxn.engine.getFriendsOutter()
									.friendConnected(
											notifyFriendOnOrOffline
													.getFriendUserID());
						else
							clientCnxn.engine.getFriendsOutter().friendOffline(
									notifyFriendOnOrOffline.getFriendUserID());
						break;
					case GROUP_MENBER_ONLINE_NOTIFY:
						NotifyGroupMemberOnline notifyGroupMemberOnline = new NotifyGroupMemberOnline();
						notifyGroupMemberOnline.deserialize(headerBuf);
						clientCnxn.engine.getGroupOutter().groupmateConnected(
								notifyGroupMemberOnline.getMemberID());
						break;
					case GROUP_MENBER_OFFLINE_NOTIFY:
						NotifyGroupMemberOffline notifyGroupMemberOffline = new NotifyGroupMemberOffline();
						notifyGroupMemberOffline.deserialize(headerBuf);
						clientCnxn.engine.getGroupOutter().groupmateOffline(
								notifyGroupMemberOffline.getMemberID());
						break;
					case REQ_OR_NOTIFY_BROADCAST:
						GroupMessage msg = new GroupMessage();
						msg.deserialize(headerBuf);
						msg.setHeader(header);
						clientCnxn.engine.getGroupOutter().broadcastReceived(
								msg);
						break;
					case FILE_TRANSFER:
						Log.d("file", ">>>>>>file_transfer");
						FileTransferMessage ftMsg = new FileTransferMessage();
						ftMsg.setHeader(header);
						ftMsg.deserialize(headerBuf);
						// The header's userID is the sender and destUserID the receiver. The
						// project is registered before the handler is told, so a later
						// FILE_PACKAGE can look it up by project ID.
						TransferingProject project = new TransferingProject(
								ftMsg.getProjectID(), ftMsg.getOriginPath(),
								header.getUserID(), header.getDestUserID(),
								ftMsg.getTotalSize(), ftMsg.getComment());
						TransferingProjectManager.getInstance().add(project);
						if (fileHandler != null) {
							fileHandler.fileRequestReceived(
									ftMsg.getProjectID(), ftMsg.getHeader()
											.getUserID(), ftMsg.getOriginPath(),
									ftMsg.getTotalSize(), project,
									ftMsg.getComment());
						}

						break;
					case FILE_REJECT_OR_ACCEPT_REQ:
						Log.d("file", ">>>>>>file_reject_or_accept_req");
						RespSendFile respSendFileMessage = new RespSendFile();
						respSendFileMessage.setHeader(header);
						respSendFileMessage.deserialize(headerBuf);
						// Only the value 1 means the request was accepted.
						boolean agree = false;
						if (respSendFileMessage.getAgree() == 1)
							agree = true;
						if (fileHandler != null) {
							fileHandler.fileResponseReceived(agree);
						}
						// Acceptance sends the first package; after that SendThread queues each
						// following package once the previous one is written.
						if (agree) {
							clientCnxn
									.sendNextFilePackage(clientCnxn, respSendFileMessage
											.getProjectID());
						}
						break;
					case FILE_PACKAGE:
						Log.d("file", ">>>>>>file_package");
						FilePackage fpMsg = new FilePackage();
						fpMsg.setHeader(header);
						fpMsg.deserialize(headerBuf);
						TransferingProject pro = TransferingProjectManager
								.getInstance().get(fpMsg.getProjectID());
						File file = new File(pro.getLocalSavePath(),
								pro.getFileName());
						// A transferred size of 0 marks the first package, so any existing file at
						// that path is deleted before the append below, and old content is not
						// extended.
						if (pro.getTransferSize() == 0) {
							file.delete();
						}
						// each package is appended to the file being received
						FileOutputStream fos = new FileOutputStream(file, true);
						fos.write(fpMsg.getData());
						fos.close();
						// For example, with a total of 1000 and packages of 400, 400 and 200
						// bytes, the size goes 400, 800, 1000, and only the third package triggers
						// completion.
						pro.setTransferSize(pro.getTransferSize()
								+ fpMsg.getData().length);
						clientCnxn.engine.getFileOutter().fileSendedProgress(
								pro.getProjectID(), pro.getTotalSize(),
								pro.getTransferSize());
						// Completion needs exact equality between the total and the bytes received
						// so far.
						if (pro.getTotalSize() == pro.getTransferSize()) {
							clientCnxn.engine.getFileOutter()
									.fileTransCompleted(pro.getProjectID());
						}
						break;
					case CANCLA_SEND:
						Log.d("file", ">>>>>>cancla_send");
						CancleFileTransferMessage cnclMsg = new CancleFileTransferMessage();
						cnclMsg.setHeader(header);
						cnclMsg.deserialize(headerBuf);
						// The project is removed before the listener hears of the cancel, with
						// ActiveCancel as the type and the sender's cause.
						TransferingProjectManager.getInstance().remove(
								cnclMsg.getProjectID());
						clientCnxn
								.engine
								.getFileOutter()
								.fileTransDisruptted(
										cnclMsg.getProjectID(),
										IFileTransferingListener.FileTransDisrupttedType.ActiveCancel,
										cnclMsg.getCause());
						break;
					case BE_KICKED_OUT_NOTIFY:
						// The connection is closed before the listener is told.
						clientCnxn.close();
						clientCnxn.engine.getBasicOutter().beingKickedOut();
						break;
					case BE_FORCED_OUT_NOTIFY:
						clientCnxn.close();
						clientCnxn.engine.getBasicOutter().beingPushedOut();
						break;
					case REQ_PING:
						String userid = header.getUserID();
						String destUsId = header.getDestUserID();
						int mngId = header.getMessageID();
						// The reply reuses the request's message ID and swaps user and
						// destination, so it goes back to the sender. Passing true skips the
						// queue-size check in SendThread.submitPacket, and the null response means
						// nothing waits for an answer.
						ReqPingAck pingAck = new ReqPingAck(mngId, destUsId,
								userid);
						clientCnxn.submitRequest(new Packet(pingAck, null),
								true);
						break;
					case SYN_REQ:
						CustomMessage m = new CustomMessage();
						m.deserialize(headerBuf);
						m.setHeader(header);
						// The customize handler's result becomes the body of the SYN_RESP reply.
						byte[] result = clientCnxn.engine.getCustomizeHandler()
								.handleQuery(header.getUserID(),
										m.getInformationType(), m.getContent());

						// answer the query back to the sender
						CustomMessage responseMsg = new CustomMessage();
						// The reply carries the query's message ID and is addressed to the
						// querying user, while its own user ID comes from the heartbeat header.
						Header resp_headre = new Header();
						resp_headre.setClientType(Consts.ClientType.ANDROID.getType());
						resp_headre.setDestUserID(m.getHeader().getUserID());
						resp_headre.setMessageID(m.getHeader().getMessageID());
						resp_headre.setMessageType(Consts.MessageType.SYN_RESP
								.getType());
						resp_headre.setStartToken((byte) -1);
						resp_headre.setUserID(clientCnxn.heartBeat.getHeader()
								.getUserID());
						responseMsg.setHeader(resp_headre);
						responseMsg.setContent(result);
						responseMsg
								.setInformationType(ClientConsts.InformationType.CLIENT_CALL_CLIENT
										.getType());

						clientCnxn.engine.getCnxn().submitRequest(
								new Packet(responseMsg, null), true);
						break;
					// Synchronous and asynchronous normal messages are handled the same way here,
					// and neither sends a reply.
					case SYN_NORMAL_MESSAGE:
						CustomMessage sync = new CustomMessage();
						sync.deserialize(headerBuf);
						sync.setHeader(header);
						clientCnxn.engine.getCustomizeHandler()
								.handleInformation(header.getUserID(),
										sync.getInformationType(),
										sync.getContent());
						break;
					case ASYN_NORMAL_MESSAGE:
						CustomMessage asyn = new CustomMessage();
						asyn.deserialize(headerBuf);
						asyn.setHeader(header);
						clientCnxn.engine.getCustomizeHandler()
								.handleInformation(header.getUserID(),
										asyn.getInformationType(),
										asyn.getContent());
						break;
					case BLOB:
						// fragments are collected per sender until the last one arrives
						BlobMessage bmsg = new BlobMessage();
						bmsg.deserialize(headerBuf);
						String uid = header.getUserID();
						// Fragments are grouped by sender user ID only.
						List<byte[]> frg = (List<byte[]>) blobBuffers.get(uid);
						if (frg == null) {
							frg = new ArrayList<byte[]>();
							blobBuffers.put(uid, frg);
						}

						frg.add(bmsg.getFragment());
						// Fragments are joined in arrival order once a fragment with isLast equal
						// to 1 arrives. The entry is then removed, so the sender's next blob
						// starts empty.
						if (bmsg.getIsLast() == 1) {
							ByteArrayOutputStream bout = new ByteArrayOutputStream();
							for (byte[] array : frg) {
								bout.write(array);
							}
							clientCnxn.engine.getCustomizeHandler()
									.handleInformation(header.getUserID(),
											bmsg.getInformationType(),
											bout.toByteArray());
							blobBuffers.remove(uid);
						}
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
    }

    /**
     * A concurrent map, because clearBlobBuffers and removeBlobBuffer are public and may run on
     * other threads while the loop is using it.
     */
    private Map blobBuffers = new ConcurrentHashMap();

    public void clearBlobBuffers() {
		blobBuffers.clear();
	}

	public void removeBlobBuffer(String key) {
		blobBuffers.remove(key);
	}

	/** The loop ends at its next poll (at most 5 s). */
	public void wakeupForShundown() {
		stopped = true;
	}
	
   /**
    * Volatile so that a write from wakeupForShundown on another thread is seen by the loop.
    */
   volatile boolean stopped = false;
   final ClientCnxn clientCnxn;
}
