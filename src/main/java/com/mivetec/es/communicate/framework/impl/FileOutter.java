/*
 * Handles both the sending and the receiving side of file transfers and relays transfer events to
 * registered listeners. A send creates a project under a random UUID, registers it in
 * TransferingProjectManager and sends a FileTransferMessage. The receiver answers through
 * beginReceiveFile (flag 1) or rejectFile (flag 0), each of which looks the project up by ID and
 * replies to its sender. A cancel picks its message type and target by whether this user is the
 * accepter. init must run before any message goes out, because currentUserId is the sender field
 * of every message.
 */
package com.mivetec.es.communicate.framework.impl;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.framework.IFileOutter;
import com.mivetec.es.communicate.framework.IFileTransferingListener;
import com.mivetec.es.communicate.framework.TransferingProjectManager;
import com.mivetec.es.communicate.framework.model.SendingFileParas;
import com.mivetec.es.communicate.framework.model.TransferingProject;
import com.mivetec.es.communicate.proto.CancleFileTransferMessage;
import com.mivetec.es.communicate.proto.FileTransferMessage;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.RespSendFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class FileOutter implements IFileOutter, IFileTransferingListener {
	private String currentUserId;
	/**
	 * Registered listeners in registration order; setOnFileTransferingListener skips duplicates.
	 */
	List listeners = new ArrayList();
	private RapidPassiveEngine engine;

	public FileOutter(RapidPassiveEngine engine) {
		this.engine = engine;
	}

	@Override
	public void FileTransStarted(TransferingProject transferingProject) {
		// A null project is dropped without notifying anyone.
		if (transferingProject != null) {
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				((IFileTransferingListener) it.next()).FileTransStarted(transferingProject);
			}
		}
	}

	@Override
	public void beginReceiveFile(String projectID, String fileSavePath) {
		beginReceiveFile(projectID, fileSavePath, true);
	}

	@Override
	public void beginReceiveFile(String projectID, String fileSavePath, boolean auto) {
		int messageID = RapidPassiveEngine.getMessageID();
		// The project must already be registered under projectID, since its sender and size are
		// read from it.
		TransferingProject transferingProject = TransferingProjectManager.getInstance().get(projectID);
		transferingProject.setLocalSavePath(fileSavePath);

		// Acceptance is a RespSendFile with flag 1 addressed to the project's sender, echoing the
		// project's transfer size.
		final RespSendFile resp = new RespSendFile(messageID, currentUserId, transferingProject.getSenderID(),
				(byte) 1, projectID, transferingProject.getTransferSize(), "");
		Packet p = new Packet(resp, null);
		engine.getCnxn().submitRequest(p, true);
	}

	@Override
	public String beginSendFile(String accepterID, String filePath, SendingFileParas paras, String tempData) {
		// This ID is what later accept, reject, cancel and progress calls use to find the project.
		String projectID = UUID.randomUUID().toString();
		File file = new File(filePath);
		if (paras == null) {
			paras = new SendingFileParas();
		}
		// For a path that does not exist, File.length() returns 0, so both the project and the
		// message then report size 0.
		TransferingProject project = new TransferingProject(projectID, filePath, currentUserId, accepterID,
				file.length(), "");

		// Registered before the offer goes out, so any reply naming projectID can already be
		// matched.
		TransferingProjectManager.getInstance().add(project);

		int messageID = RapidPassiveEngine.getMessageID();
		FileTransferMessage ftm = new FileTransferMessage(messageID, currentUserId, accepterID, filePath, projectID,
				file.length(), tempData);

		Packet p = new Packet(ftm, null);
		engine.getCnxn().submitRequest(p, true);

		return projectID;
	}

	/**
	 * 取消所有的文件传输任务
	 */
	@Override
	public void cancelAllTransfering() {
		// Iterates a snapshot and sends one cancel per project; projects stay in the registry.
		List projects = TransferingProjectManager.getInstance().getAll();

		if (projects != null && projects.size() > 0) {
			for (Iterator it = projects.iterator(); it.hasNext();) {
				TransferingProject project = (TransferingProject) it.next();
				cancelTransfering(project.getProjectID(), "");
			}
		} else {
			return;
		}
	}

	@Override
	public void cancelTransfering(String projectID) {
		cancelTransfering(projectID, "");
	}

	@Override
	public void cancelTransfering(String projectID, String tempData) {
		TransferingProject project = TransferingProjectManager.getInstance().get(projectID);
		// By default this user is the sender, so CANCLA_SEND goes to the accepter; projectID must
		// be registered, since the project's IDs are read.
		Consts.MessageType messageType = Consts.MessageType.CANCLA_SEND;
		String targetID = project.getAccepterID();

		// 自己是接收方时，通知发送方。
		if (project.getAccepterID().equals(currentUserId)) {
			messageType = Consts.MessageType.CANCLE_RECORD;
			targetID = project.getSenderID();
		}

		// The message carries tempData, a zero byte flag and the project ID; the project is not
		// removed here.
		CancleFileTransferMessage cancle = new CancleFileTransferMessage(RapidPassiveEngine.getMessageID(),
				currentUserId, targetID, messageType, tempData, (byte) 0, projectID);
		Packet p = new Packet(cancle, null);
		engine.getCnxn().submitRequest(p, true);
	}

	/**
	 * 取消特定用户的文件传输任务。
	 */
	@Override
	public void cancelTransferingAbout(String userID) {
		List projects = TransferingProjectManager.getInstance().getAll();
		if (projects != null && projects.size() > 0) {
			for (Iterator it = projects.iterator(); it.hasNext();) {
				TransferingProject project = (TransferingProject) it.next();
				// Only projects whose accepter is userID match, so transfers that userID is
				// sending to this user are not cancelled by this check.
				if (project.getAccepterID().equals(userID)) {
					cancelTransfering(project.getProjectID(), "");
				}
			}
		}
	}

	@Override
	public void fileResumedTransStarted(TransferingProject onlyReadtransModel) {
		// A resumed start is relayed to listeners through FileTransStarted.
		if (onlyReadtransModel != null) {
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				((IFileTransferingListener) it.next()).FileTransStarted(onlyReadtransModel);
			}
		}

	}

	@Override
	public void fileSendedProgress(String projectID, long completedLength, long totalLength) {
		TransferingProject p = TransferingProjectManager.getInstance().get(projectID);
		// Progress for a project ID that is not in the registry reaches no listener.
		if (p != null) {
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				((IFileTransferingListener) it.next()).fileSendedProgress(projectID, completedLength, totalLength);
			}
		}

	}

	@Override
	public void fileTransCompleted(String projectID) {
		// Relayed for any project ID, registered or not; the project is not removed here.
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((IFileTransferingListener) it.next()).fileTransCompleted(projectID);
		}

	}

	@Override
	public void fileTransDisruptted(String projectID, FileTransDisrupttedType transDisrupttedType, String tempData) {
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((IFileTransferingListener) it.next()).fileTransDisruptted(projectID, transDisrupttedType, tempData);
		}
	}

	@Override
	public List getTransferingAbout(String userID) {
		List projects = TransferingProjectManager.getInstance().getAll();
		List result = new ArrayList();

		if (projects != null && projects.size() > 0) {
			for (Iterator it = projects.iterator(); it.hasNext();) {
				TransferingProject project = (TransferingProject) it.next();
				// A null userID matches every project, so the result lists all project IDs;
				// otherwise only projects whose accepter is userID are listed.
				if (userID != null && !project.getAccepterID().equals(userID)) {
					continue;
				}
				result.add(project.getProjectID());
			}
		} else {
			return result;
		}

		return result;
	}

	public void init() {
		// Until this runs, currentUserId is null and every outgoing message carries a null sender;
		// RapidPassiveEngine calls it only after a successful logon.
		currentUserId = engine.getCurrentUserID();
	}

	@Override
	public void rejectFile(String projectID) {
		int messageID = RapidPassiveEngine.getMessageID();
		TransferingProject p = TransferingProjectManager.getInstance().get(projectID);
		// Rejection is a RespSendFile with flag 0 to the project's sender, with empty tempData;
		// projectID must be registered.
		RespSendFile resp = new RespSendFile(messageID, currentUserId, p.getSenderID(), (byte) 0,
				projectID, p.getTransferSize(), "");

		Packet packet = new Packet(resp, null);
		engine.getCnxn().submitRequest(packet, true);

		// 此环节已经发送了拒绝响应， 至于发送端是否真的取消了文件传输任务，不做过多的验证。
	}

	/**
	 * 拒绝文件接收。
	 * 
	 * @param projectID
	 *            ： 任务ID
	 * @param tempData
	 *            ：设定的辅助信息。
	 */
	@Override
	public void rejectFile(String projectID, String tempData) {
		int messageID = RapidPassiveEngine.getMessageID();
		TransferingProject p = TransferingProjectManager.getInstance().get(projectID);
		// Same as rejectFile(projectID), except that the caller's tempData goes into the response.
		RespSendFile resp = new RespSendFile(messageID, currentUserId, p.getSenderID(), (byte) 0,
				projectID, p.getTransferSize(), tempData);

		Packet packet = new Packet(resp, null);
		engine.getCnxn().submitRequest(packet, true);

		// 此环节已经发送了拒绝响应， 至于发送端是否真的取消了文件传输任务，不做过多的验证。
	}

	public void setOnFileTransferingListener(IFileTransferingListener listener) {
		// contains compares with equals, so adding an equal listener again changes nothing.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterFileTransferingListener(IFileTransferingListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

}
