/*
 * Holds one file offer, filled field by field through setters. totalSize is a long, so sizes above
 * 2 GB fit. resumedFileItem stays null unless a TransferingProject is set.
 */
package com.zalmerio.chat.models;

import com.mivetec.es.communicate.framework.model.TransferingProject;

/** An incoming file offer. */
public class FileInfo {
	private String projectID;
	private String senderID;
	private String fileName;
	private long totalSize;
	private String comment;
	private TransferingProject resumedFileItem;

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setResumedFileItem(TransferingProject resumedFileItem) {
		this.resumedFileItem = resumedFileItem;
	}
}
