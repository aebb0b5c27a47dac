/*
 * Callbacks for a file transfer's lifecycle: started or resumed, block progress, completion, and
 * interruption, which carries one of the listed reasons plus free-form extra data.
 */
package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.framework.model.TransferingProject;

public interface IFileTransferingListener {
	public enum FileTransDisrupttedType {
		RejectAccepting, ActiveCancel, DestCancel, DestOffline, ReliableP2PChannelClosed, SelfOffline, InnerError,DestInnerError
	}

	void FileTransStarted(TransferingProject sendingFileProject);

	void fileResumedTransStarted(TransferingProject onlyReadtransModel);

	void fileSendedProgress(String projectID, long sendedBlocks, long totalBlocks);

	void fileTransCompleted(String projectID);

	void fileTransDisruptted(String projectID, FileTransDisrupttedType transDisrupttedType, String tempData);
}
