/*
 * Operations for moving files between users: offer a file and get back a project ID, accept or
 * reject an offer by that ID, and cancel one transfer, all transfers, or those tied to one peer.
 */
package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.framework.model.SendingFileParas;

import java.util.List;

public interface IFileOutter {

	String beginSendFile(String accepterID, String filePath, SendingFileParas paras, String tempData);

	void rejectFile(String projectID);

	void rejectFile(String projectID, String tempData);

	void beginReceiveFile(String projectID, String fileSavePath);

	void beginReceiveFile(String projectID, String fileSavePath, boolean auto);

	void cancelAllTransfering();

	void cancelTransfering(String projectID);

	void cancelTransfering(String projectID, String tempData);

	void cancelTransferingAbout(String accepterID);

	/**
	 * In FileOutter the returned list holds project ID strings, not project objects.
	 */
	List getTransferingAbout(String accepterID);
}
