/*
 * Receives messages and file-transfer events from the communication engine. Incoming information
 * of known types becomes ServiceTask jobs that are queued on TaskService, and queries get a
 * fixed-format text reply. File requests are kept per sender in fileMap and broadcast with their
 * FileInfo to the FileTransferStatus listeners in ChatInformationListener. Start, resume,
 * progress, completion and disruption events reach those same listeners as status-text bytes.
 */
package com.zalmerio.chat;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.chat.ChatInformationListener.InformationListener;
import com.zalmerio.chat.models.FileInfo;
import com.zalmerio.utils.MyUtils;
import com.mivetec.es.android.consts.ClientConsts;
import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.IFileHandler;
import com.mivetec.es.communicate.framework.IFileTransferingListener;
import com.mivetec.es.communicate.framework.TransferingProjectManager;
import com.mivetec.es.communicate.framework.model.TransferingProject;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomizeHandlerImpl implements ICustomizeHandler, IFileHandler, IFileTransferingListener {

	private static final boolean DEBUG = false;
	private static final String TAG = ".CustomizeHandlerImpl";

	/**
	 * Holds the file requests received from each sender ID. The outer map is concurrent, but each
	 * inner ArrayList is not.
	 */
	private Map<String, List<FileInfo>> fileMap = new ConcurrentHashMap<String, List<FileInfo>>();

	@Override
	public void handleInformation(String formUserID, int informationType, byte[] infoBytes) {
		// Codes from 0 to 400 pass; anything else, including the 5xx local codes, is ignored.
		boolean containsType = InformationTypes.ContainsInformationType(informationType);
		if (containsType) {
			// Every handled case wraps the payload under the key "Data" and queues it with
			// AddToTaskQuene(true, ...). Only the task code differs: 20 gives 23, 331 gives 24,
			// 315 gives 36 and 38 gives 25. Case 15 instead yields one task per stored message.
			// Other codes in range are dropped silently.
			switch (informationType) {
			case 20: {
				MyLogger.d(DEBUG, TAG, "MyInformationTypes.Chat");
				// Null or empty payloads are dropped without queuing anything.
				if (infoBytes != null && infoBytes.length > 0) {
					MyLogger.d(DEBUG, TAG, new String(infoBytes));
					List<ServiceTask> taskList = new ArrayList<ServiceTask>();
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("Data", infoBytes);
					taskList.add(new ServiceTask(23, param));
					TaskService.AddToTaskQuene(true, taskList);
				}
			}
				break;
			case 15: {
				MyLogger.d(DEBUG, TAG, "MyInformationTypes.OfflineChat");
				if (infoBytes != null && infoBytes.length > 0) {
					MyLogger.d(DEBUG, TAG, new String(infoBytes));
					try {
						// Offline chat arrives as JSON with a Result flag and a Rows array, and
						// only Result 1 is processed.
						JSONObject rootObject = new JSONObject(new String(infoBytes));
						int result = rootObject.getInt("Result");
						if (result == 1) {
							JSONArray rowsArray = rootObject.getJSONArray("Rows");
							List<ServiceTask> taskList = new ArrayList<ServiceTask>();
							// Each row's MsgContent is itself JSON and is parsed, then
							// re-serialized. Blank rows are skipped, so three rows with one blank
							// give two tasks. A malformed row throws, and the catch below discards
							// the whole batch before anything is queued.
							for (int i = 0; i < rowsArray.length(); i++) {
								JSONObject rootObject2 = rowsArray.getJSONObject(i);
								String msgContent = rootObject2.getString("MsgContent");
								if (!MyUtils.isBlank(msgContent)) {
									JSONObject rootObject3 = new JSONObject(msgContent);
									Map<String, Object> param = new HashMap<String, Object>();
									param.put("Data", rootObject3.toString().getBytes());
									taskList.add(new ServiceTask(23, param));
								}
							}
							// All rows are queued together in one call; with no usable rows, the
							// list passed is empty.
							TaskService.AddToTaskQuene(true, taskList);
						}
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
					}
				}
			}
				break;
			case 331: {
				MyLogger.d(DEBUG, TAG, "MyInformationTypes.WatchChat");
				if (infoBytes != null && infoBytes.length > 0) {
					MyLogger.d(DEBUG, TAG, new String(infoBytes));
					List<ServiceTask> taskList = new ArrayList<ServiceTask>();
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("Data", infoBytes);
					taskList.add(new ServiceTask(24, param));
					TaskService.AddToTaskQuene(true, taskList);
				}
			}
				break;
			case 315: {
				MyLogger.d(DEBUG, TAG, "MyInformationTypes.PushMessage");
				if (infoBytes != null && infoBytes.length > 0) {
					MyLogger.d(DEBUG, TAG, new String(infoBytes));
					List<ServiceTask> taskList = new ArrayList<ServiceTask>();
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("Data", infoBytes);
					taskList.add(new ServiceTask(36, param));
					TaskService.AddToTaskQuene(true, taskList);
				}
			}
				break;
			case 38 :{//分组聊天
				MyLogger.d(DEBUG, TAG, "MyInformationTypes.OfflineGroupChat");
				if (infoBytes != null && infoBytes.length > 0) {
					MyLogger.d(DEBUG, TAG, new String(infoBytes));
					List<ServiceTask> taskList = new ArrayList<ServiceTask>();
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("Data", infoBytes);
					taskList.add(new ServiceTask(25, param));
					TaskService.AddToTaskQuene(true, taskList);
				}
			}
			}

		}
	}

	@Override
	public byte[] handleQuery(String senderID, int informationType, byte[] infoBytes) {
		// Built before the switch and identical for every type: the login ID, then a fixed phrase
		// saying it was handled, then the payload decoded with the platform charset.
		String res = APP_DATA.CHAT_LOGIN_ID + " 已经处理了" + new String(infoBytes);
		// Only CLIENT_CALL_CLIENT gets extra work, which just logs the payload decoded as UTF-8.
		// It falls back to "error" if decoding throws.
		ClientConsts.InformationType informationType2 = ClientConsts.InformationType.getInformationTypeByCode(informationType);
		switch (informationType2) {
		case CLIENT_CALL_CLIENT:
			String infoDesc = "error";
			try {
				infoDesc = new String(infoBytes, "utf-8");
			} catch (Exception e) {
			}
			MyLogger.d(DEBUG, TAG, "收到了客户端" + senderID + "发来的消息：" + infoDesc);
			break;
		default:
			break;
		}
		return res.getBytes();
	}

	//==========================以下是对文件处理========================================================
	public void insertFileInfo(String targetUserID, FileInfo fileInfo) {
		// Creates and stores the sender's list on first use, then appends to it; nothing in the
		// shown code removes entries.
		List<FileInfo> fileInfoList = fileMap.get(targetUserID);
		if (fileInfoList == null) {
			fileInfoList = new ArrayList<FileInfo>();
			fileMap.put(targetUserID, fileInfoList);
		}
		fileInfoList.add(fileInfo);
	}

	/**
	 * 请求已收到
	 */
	@Override
	public void fileRequestReceived(String projectID, String fromUserID, String fileName, long totalSize,
			TransferingProject resumedFileItem, String comment) {
		MyLogger.d(DEBUG, TAG, "收到来自 " + fromUserID + " 的文件请求，文件名为：" + fileName);
		// Copies every request detail into a FileInfo, keyed by sender rather than by project ID.
		FileInfo fileInfo = new FileInfo();
		fileInfo.setComment(comment);
		fileInfo.setFileName(fileName);
		fileInfo.setProjectID(projectID);
		fileInfo.setResumedFileItem(resumedFileItem);
		fileInfo.setSenderID(fromUserID);
		fileInfo.setTotalSize(totalSize);
		insertFileInfo(fromUserID, fileInfo);
		// 增加广播
		List<InformationListener> listenerList = ChatInformationListener
				.getChartListenerListMap(InformationTypes.FileTransferStatus);
		// Unlike the other events, listeners receive the sender ID and the FileInfo object rather
		// than a status byte array.
		if (listenerList != null) {
			for (InformationListener listener : listenerList) {
				listener.execute(fromUserID, fileInfo);
			}
		}
	}

	/**
	 * 回复已收到
	 */
	@Override
	public void fileResponseReceived(boolean agreed) {
		MyLogger.d(DEBUG, TAG, "文件请求回复" + agreed);
	}

	/**
	 * 文件发送开始
	 */
	@Override
	public void FileTransStarted(TransferingProject transferingProject) {
		String fileName = transferingProject.getFileName();
		MyLogger.w(DEBUG, TAG, fileName + "::" + "FileTransStarted");
		// 增加广播
		List<InformationListener> listenerList = ChatInformationListener
				.getChartListenerListMap(InformationTypes.FileTransferStatus);
		// Listeners receive the project ID and the bytes of "start", and must decode that text to
		// tell the events apart.
		if (listenerList != null && listenerList.size() != 0) {
			for (InformationListener listener : listenerList) {
				listener.execute(transferingProject.getProjectID(), CustomizeHandlerImpl.FILE_TRANSFER_START.getBytes());
			}
		}
	}

	/**
	 * 文件继续发送开始
	 */
	@Override
	public void fileResumedTransStarted(TransferingProject transferingProject) {
		String fileName = transferingProject.getFileName();
		MyLogger.w(DEBUG, TAG, fileName + "::" + "fileResumedTransStarted");
		// 增加广播
		List<InformationListener> listenerList = ChatInformationListener
				.getChartListenerListMap(InformationTypes.FileTransferStatus);
		if (listenerList != null && listenerList.size() != 0) {
			for (InformationListener listener : listenerList) {
				// Same shape as the start event, with "resume" as the status.
				listener.execute(transferingProject.getProjectID(), CustomizeHandlerImpl.FILE_TRANSFER_RESUME.getBytes());
			}
		}
	}

	/**
	 * Status words sent as payload bytes. Progress and disruption add ":" and a value, giving for
	 * example "processing:40" or "disrupt:" followed by the cause.
	 */
	public static final String FILE_TRANSFER_START = "start";
	public static final String FILE_TRANSFER_RESUME = "resume";
	public static final String FILE_TRANSFER_PROCESS = "processing";
	public static final String FILE_TRANSFER_DISRUPT = "disrupt";
	public static final String FILE_TRANSFER_COMPLETE = "complete";

	/**
	 * 文件发送进度
	 */
	@Override
	public void fileSendedProgress(String projectID, long totalSize, long currentSize) {
		// Rounds the percentage down through the int cast, so 3,000 of 10,000 bytes gives 30. A
		// totalSize of 0 gives Infinity, which casts to Integer.MAX_VALUE, or NaN for 0/0, which
		// casts to 0.
		int progess = (int) (currentSize * 100f / totalSize);// 进度

		MyLogger.i(DEBUG, TAG, projectID + ":" + "fileSendedProgress=" + progess);
		// 增加广播
		List<InformationListener> listenerList = ChatInformationListener
				.getChartListenerListMap(InformationTypes.FileTransferStatus);
		if (listenerList != null && listenerList.size() != 0) {
			for (InformationListener listener : listenerList) {
				listener.execute(projectID, (FILE_TRANSFER_PROCESS + ":" + progess).getBytes());
			}
		}
	}

	/**
	 * 文件发送完成
	 */
	@Override
	public void fileTransCompleted(String projectID) {
		// The project must still be registered in TransferingProjectManager, because the lookup
		// result is dereferenced directly just to log the file name.
		String fileName = TransferingProjectManager.getInstance().get(projectID).getFileName();
		MyLogger.w(DEBUG, TAG, projectID + ":" + fileName + "::" + "fileTransCompleted");
		// 增加广播
		List<InformationListener> listenerList = ChatInformationListener
				.getChartListenerListMap(InformationTypes.FileTransferStatus);
		if (listenerList != null && listenerList.size() != 0) {
			for (InformationListener listener : listenerList) {
				listener.execute(projectID, CustomizeHandlerImpl.FILE_TRANSFER_COMPLETE.getBytes());
			}
		}
	}

	/**
	 * 文件发送中断
	 */
	@Override
	public void fileTransDisruptted(String projectID, FileTransDisrupttedType disrupttedType, String cause) {
		// Same lookup as on completion; the project must still be registered.
		String fileName = TransferingProjectManager.getInstance().get(projectID).getFileName();
		MyLogger.w(DEBUG, TAG, projectID + ":" + fileName + "::" + "fileTransDisruptted, cause=" + cause);

		// 增加广播
		List<InformationListener> listenerList = ChatInformationListener
				.getChartListenerListMap(InformationTypes.FileTransferStatus);
		if (listenerList != null && listenerList.size() != 0) {
			for (InformationListener listener : listenerList) {
				// Only the cause text follows "disrupt:"; the disruption type is logged nowhere
				// and not forwarded.
				listener.execute(projectID, (CustomizeHandlerImpl.FILE_TRANSFER_DISRUPT + ":" + cause).getBytes());
			}
		}
	}
}
