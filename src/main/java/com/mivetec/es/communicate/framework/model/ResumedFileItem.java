package com.mivetec.es.communicate.framework.model;

import java.io.File;
import java.util.Date;

/**
 * A file item whose interrupted transfer can be resumed.
 */
public class ResumedFileItem
{
	/**
	 * The unique ID of the receiver.
	 */
	private String acceptID;

	/**
	 * The unique ID of the sender.
	 */
	private String senderID;

	/**
	 * The full local path of the file being sent.
	 */
	private String originFilePath;

	/**
	 * The length of the project in the bytes.
	 */
	private Long fileSize;

	/**
	 * Get or set the time when disrupted. transfer disrupted.
	 */
	private Date disrupttedTime = new Date();

	/**
	 * Gets or sets the unique ID of the project.
	 */
	private String projectID;

	/**
	 * The last modified time of the file on disk when the file transfer
	 * request was received.
	 */
	private java.util.Date originFileLastUpdateTime;

	/**
	 * 获取或者设置当前被传输的项目的文件大小尺寸
	 */
	private int fileItemSize = 2 * 1024 * 10;

	/**
	 * Gets or sets the received size of the project.
	 */
	private long transferSize;

	/**
	 * The file name of the project.
	 */
	private String fileName;

	/**
	 * The local path where the received file is saved.
	 */
	private String localFileSavePath;

	/**
	 * Set only through its setter; nothing in this class derives it from localFileSavePath.
	 */
	private String localTempFileSavePath;

	/**
	 * Starts at 1 here, while TransferingProject's index starts at 0.
	 */
	private int index = 1;

	/**
	 * 获取 接收人的唯一ID
	 */
	public String getAcceptID()
	{
		return this.acceptID;
	}

	/**
	 * 获取或者设置发送的时间。传输发生中断。
	 */
	public Date getDisrupttedTime()
	{
		return disrupttedTime;
	}

	/**
	 * The default is 2 * 1024 * 10 = 20480, ten times the 2048-byte default package size in
	 * SendingFileParas.
	 */
	public int getFileItemSize()
	{
		return this.fileItemSize;
	}

	public String getFileName()
	{
		// The name is derived once from originFilePath and cached, so a later setOriginFilePath
		// does not change it. originFilePath must be non-null on the first call. When it holds no
		// File.separator, lastIndexOf gives -1 and the whole path is returned.
		if (this.fileName == null)
			fileName = originFilePath.substring(originFilePath
					.lastIndexOf(File.separator) + 1);
		return fileName;
	}

	/**
	 * 获取 被传输文件的大小
	 */
	public Long getFileSize()
	{
		return this.fileSize;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * 获取 在本地接收方保存该文件的本地全路径
	 */
	public String getLocalFileSavePath()
	{
		return this.localFileSavePath;
	}

	public String getLocalTempFileSavePath()
	{
		return this.localTempFileSavePath;
	}

	/**
	 * 获取 当接收到文件传输请求的时候，文件在硬盘中的最后更新时间
	 */
	public java.util.Date getOriginFileLastUpdateTime()
	{
		return this.originFileLastUpdateTime;
	}

	/**
	 * 获取 请人本地发送文件的全路径
	 */
	public String getOriginFilePath()
	{
		return this.originFilePath;
	}

	/**
	 * 获取 项目的唯一ID
	 */
	public String getProjectID()
	{
		return this.projectID;
	}

	/**
	 * 获取 发送人的唯一ID
	 */
	public String getSenderID()
	{
		return this.senderID;
	}

	/**
	 * 获取或者设置当前项目已经传输的大小
	 */
	public long getTransferSize()
	{
		return transferSize;
	}

	/**
	 * 设置 接收人的唯一ID
	 */
	public void setAcceptID(String value)
	{
		this.acceptID = value;
	}

	/**
	 * 获取或者设置发送的时间。传输发生中断。
	 */
	public void setDisrupttedTime(Date value)
	{
		disrupttedTime = value;
	}

	public void setFileItemSize(int value)
	{
		fileItemSize = value;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * 设置 被传输文件的大小
	 */
	public void setFileSize(Long value)
	{
		this.fileSize = value;
	}

	/**
	 * No range is checked here.
	 */
	public void setIndex(int value)
	{
		index = value;
	}

	/**
	 * 设置 在本地接收方保存该文件的本地全路径
	 */
	public void setLocalFileSavePath(String value)
	{
		this.localFileSavePath = value;
	}

	public void setLocalTempFileSavePath(String value)
	{
		this.localTempFileSavePath = value;
	}

	/**
	 * 设置 当接收到文件传输请求的时候，文件在硬盘中的最后更新时间
	 */
	public void setOriginFileLastUpdateTime(java.util.Date value)
	{
		this.originFileLastUpdateTime = value;
	}

	/**
	 * 设置 请人本地发送文件的全路径
	 */
	public void setOriginFilePath(String value)
	{
		this.originFilePath = value;
	}

	/**
	 * 设置 项目的唯一ID
	 */
	public void setProjectID(String value)
	{
		this.projectID = value;
	}

	/**
	 * 设置 发送人的唯一ID
	 */
	public void setSenderID(String value)
	{
		this.senderID = value;
	}

	/**
	 * 获取或者设置当前项目已经传输的大小
	 */
	public void setTransferSize(long value)
	{
		transferSize = value;
	}
}
