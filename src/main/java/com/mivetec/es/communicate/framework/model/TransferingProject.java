package com.mivetec.es.communicate.framework.model;

import java.util.Date;

/**
 * Holds the state of one project being sent or received. transferSize is volatile so a transfer
 * thread's progress is visible to readers on other threads without locking.
 */
public class TransferingProject
{
	/**
	 * Gets or sets the unique ID of the receiver.
	 */
	private String accepterID = "";

	/**
	 * the word description of the project transfer.
	 */
	private String comment = null;

	/**
	 * Get or set the time when disrupted. transfer disrupted.
	 */
	private Date disrupttedTime;

	/**
	 * if the project is folder, the is true, else false.
	 */
	private boolean folder = false;

	/**
	 * if the project is being sending,the it's true.
	 */
	private boolean sender = true;

	private boolean transfering = false;

	/**
	 * store some local information of the project.
	 */
	private Object localTag = null;

	/**
	 * Gets or sets the unique ID of the project.
	 */
	private String projectID = "";

	private String senderID = "";

	/**
	 * the file item info of the project.
	 */
	private SendingFileParas sendingFileParas = null;

	/**
	 * Gets or sets the started time of the project.
	 */
	private Date timeStarted = new Date();

	/**
	 * The sender flag keeps its default of true, and folder keeps false; callers on the receiving
	 * side must change them through the setters.
	 */
	public TransferingProject(String projectID, String originPath,
			String senderID, String accepterID, long totalSize, String comment)
	{
		this.projectID = projectID;
		this.originPath = originPath;
		this.accepterID = accepterID;
		this.senderID = senderID;
		this.comment = comment;
		this.totalSize = totalSize;
	}

	/**
	 * Gets or sets the length of the project.
	 */
	private long totalSize = 0;

	/**
	 * Gets or sets the received size of the project.
	 */
	private volatile long transferSize;

	/**
	 * A short, while FilePackage carries its index as a single byte, so values above 127 do not
	 * fit on the wire.
	 */
	private short index = 0;

	/**
	 * the local path where the received project is saved.
	 */
	private String localSavePath = null;

	/**
	 * the file name of the project.
	 */
	private String fileName;

	/**
	 * the origin path of the project.
	 */
	private String originPath;

	/**
	 * 当接收到文件时，文件在硬盘中的最后更新时间
	 */
	private Date originLastUpdateTime;

	private String fileTransDisrupttedCause;

	/**
	 * 获取 接收人的唯一ID
	 */
	public String getAccepterID()
	{
		return this.accepterID;
	}

	/**
	 * 获取 项目的描述
	 */
	public String getComment()
	{
		return this.comment;
	}

	/**
	 * 获取或者设置发送的时间。传输发生中断。
	 */
	public Date getDisrupttedTime()
	{
		return disrupttedTime;
	}

	/**
	 * Recomputed from originPath on every call, so setFileName is overwritten here. A path
	 * containing "/" is split on the last "/", otherwise on the last "\". Example: "C:\docs\a.txt"
	 * gives "a.txt". originPath must be non-null.
	 */
	public String getFileName()
	{
		if (this.originPath.contains("/"))
			this.fileName = originPath.substring(originPath
					.lastIndexOf("/") + 1);
		else
			this.fileName = originPath.substring(originPath
					.lastIndexOf("\\") + 1);

		return fileName;
	}

	/**
	 * 获取 文件或者文件夹在传输过程中被中断的原因
	 */
	public String getFileTransDisrupttedCause()
	{
		return this.fileTransDisrupttedCause;
	}

	/**
	 * 获取 被发送的文件 索引
	 */
	public short getIndex()
	{
		return this.index;
	}

	/**
	 * 获取 项目本地接收后的完整路径。
	 */
	public String getLocalSavePath()
	{
		return this.localSavePath;
	}

	/**
	 * 获取 项目的本地附加信息。
	 */
	public Object getLocalTag()
	{
		return this.localTag;
	}

	/**
	 * 获取 最后更新文件的最后更新时间
	 */
	public Date getOriginLastUpdateTime()
	{
		return this.originLastUpdateTime;
	}

	/**
	 * 获取 the origin path of the project.
	 */
	public String getOriginPath()
	{
		return this.originPath;
	}

	/**
	 * 获取 项目的唯一ID
	 */
	public String getProjectID()
	{
		return this.projectID;
	}

	/**
	 * 获取 发送方的唯一ID
	 */
	public String getSenderID()
	{
		return this.senderID;
	}

	/**
	 * 获取或者设置当前项目的分包信息
	 */
	public SendingFileParas getSendingFileParas()
	{
		// Created lazily so callers always get a non-null value carrying the default 2048-byte
		// package size and no delay.
		if (sendingFileParas == null)
		{
			sendingFileParas = new SendingFileParas();
		}
		return sendingFileParas;
	}

	/**
	 * Gets or sets the started time of the project.
	 */
	public Date getTimeStarted()
	{
		return timeStarted;
	}

	/**
	 * Gets or sets the length of the project.
	 */
	public long getTotalSize()
	{
		return totalSize;
	}

	/**
	 * Gets or sets the received size of the project.
	 */
	public long getTransferSize()
	{
		return transferSize;
	}

	/**
	 * 获取 if the project is folder, the is true, else false.
	 */
	public boolean isFolder()
	{
		return this.folder;
	}

	/**
	 * 获取 该项目是发送方，还是接收方。如果是发送方，则为true，反之为false。
	 */
	public boolean isSender()
	{
		return this.sender;
	}

	public boolean isTransfering()
	{
		return this.transfering;
	}

	/**
	 * 设置 接收人的唯一ID
	 */
	public void setAccepterID(String value)
	{
		this.accepterID = value;
	}

	/**
	 * 设置 项目的描述
	 */
	public void setComment(String value)
	{
		this.comment = value;
	}

	/**
	 * 获取或者设置发送的时间。传输发生中断。
	 */
	public void setDisrupttedTime(Date value)
	{
		disrupttedTime = value;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * 设置 文件或者文件夹在传输过程中被中断的原因
	 */
	public void setFileTransDisrupttedCause(String value)
	{
		this.fileTransDisrupttedCause = value;
	}

	/**
	 * 设置 if the project is folder, the is true, else false.
	 */
	public void setFolder(boolean value)
	{
		this.folder = value;
	}

	/**
	 * 设置 被发送的文件 索引
	 */
	public void setIndex(short value)
	{
		this.index = value;
	}

	/**
	 * 设置 项目本地接收后的完整路径。
	 */
	public void setLocalSavePath(String value)
	{
		this.localSavePath = value;
	}

	/**
	 * 设置 项目的本地附加信息。
	 */
	public void setLocalTag(Object value)
	{
		this.localTag = value;
	}

	/**
	 * 设置 最后更新文件的最后更新时间
	 */
	public void setOriginLastUpdateTime(Date value)
	{
		this.originLastUpdateTime = value;
	}

	/**
	 * 设置 the origin path of the project.
	 */
	public void setOriginPath(String value)
	{
		this.originPath = value;
	}

	/**
	 * 设置 项目的唯一ID
	 */
	public void setProjectID(String value)
	{
		this.projectID = value;
	}

	/**
	 * 设置 该项目是发送方，还是接收方。如果是发送方，则为true，反之为false。
	 */
	public void setSender(boolean value)
	{
		this.sender = value;
	}

	/**
	 * 设置 发送方的唯一ID
	 */
	public void setSenderID(String value)
	{
		this.senderID = value;
	}

	/**
	 * 获取或者设置当前项目的分包信息
	 */
	public void setSendingFileParas(SendingFileParas value)
	{
		this.sendingFileParas = value;
	}

	/**
	 * Gets or sets the started time of the project.
	 */
	public void setTimeStarted(Date value)
	{
		timeStarted = value;
	}

	/**
	 * Gets or sets the received size of the project.
	 */
	public void setTransferSize(long value)
	{
		transferSize = value;
	}

	/**
	 * This flag is not volatile, unlike transferSize.
	 */
	public void setTransfering(boolean value)
	{
		transfering = value;
	}
}
