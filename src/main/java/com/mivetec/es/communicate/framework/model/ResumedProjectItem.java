/*
 * Holds a TransferingProject together with its own interruption time and transferred count; this
 * class never syncs these with the wrapped project's fields.
 */
package com.mivetec.es.communicate.framework.model;

import java.util.Date;

public class ResumedProjectItem
{
	/**
	 * Get or set the time when disrupted. transfer disrupted.
	 */
	private Date disrupttedTime;

	/**
	 * Starts at 0 and changes only through setTransferSize.
	 */
	private long transferSize;

	/**
	 * 传输的文件的基本信息
	 */
	private TransferingProject transferingProject;

	public ResumedProjectItem(TransferingProject transferingProject)
	{
		// Stored as given with no null check; disrupttedTime stays null until setDisrupttedTime is
		// called.
		this.transferingProject = transferingProject;
	}

	/**
	 * 获取或者设置发送的时间。传输发生中断。
	 */
	public Date getDisrupttedTime()
	{
		return disrupttedTime;
	}

	public long getTransferSize()
	{
		return this.transferSize;
	}

	/**
	 * 获取 传输的文件的基本信息
	 */
	public TransferingProject getTransferingProject()
	{
		return this.transferingProject;
	}

	/**
	 * 设置 获取或者设置发送的时间。传输发生中断。
	 */
	public void setDisrupttedTime(Date value)
	{
		disrupttedTime = value;
	}

	public void setTransferSize(long value)
	{
		this.transferSize = value;
	}

	/**
	 * 设置 传输的文件的基本信息
	 */
	public void setTransferingProject(TransferingProject value)
	{
		this.transferingProject = value;
	}
}
