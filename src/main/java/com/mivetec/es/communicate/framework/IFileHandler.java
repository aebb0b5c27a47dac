/*
 * Callbacks for an incoming file offer, carrying sender, file name, size and project, and for the
 * peer's accept-or-reject answer.
 */
package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.framework.model.TransferingProject;

public interface IFileHandler {
	void fileRequestReceived(String connectionUseID, String connectionUsername, String fileName, long fileSize,
			TransferingProject onlyReadtransModel, String tempData);

	void fileResponseReceived(boolean acceptFile);
}
