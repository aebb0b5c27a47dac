/*
 * Holds how a file is split for sending: the size of each package and the pause between packages,
 * neither of which is validated.
 */
package com.mivetec.es.communicate.framework.model;

public class SendingFileParas
{
	/**
	 * Defaults to 2 * 1024 = 2048; the two-argument constructor and the setter store any value,
	 * including zero or negatives.
	 */
	private int filePackageSize = 2 * 1024;

	/**
	 * 文件传输的时候， 每发送一个文件包后，延迟一段时间再发送下一个文件包， 单位：毫秒。
	 * 其默认值为 0。
	 */
	private int sendingSpanInMSecs = 0;

	public SendingFileParas()
	{
	}

	public SendingFileParas(int filePackageSize, int sendingSpanInMSecs)
	{
		this.filePackageSize = filePackageSize;
		this.sendingSpanInMSecs = sendingSpanInMSecs;
	}

	/**
	 * 获取 传输对象的时候文件每个包的大小
	 */
	public int getFilePackageSize()
	{
		return this.filePackageSize;
	}

	/**
	 * 获取 传输文件的时候，文件包之间的的发送时间间隔
	 */
	public int getSendingSpanInMSecs()
	{
		return this.sendingSpanInMSecs;
	}

	/**
	 * 设置 传输对象的时候文件每个包的大小
	 */
	public void setFilePackageSize(int value)
	{
		this.filePackageSize = value;
	}

	/**
	 * 设置 传输文件的时候，文件包之间的的发送时间间隔
	 */
	public void setSendingSpanInMSecs(int value)
	{
		this.sendingSpanInMSecs = value;
	}
}
