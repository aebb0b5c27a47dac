/*
 * Holds one notice as a mutable bean covering sender, type, title, text, cover image, time, two
 * status strings, a flag and a category. It extends nothing, and several accessors drop the notice
 * prefix of their fields, so getID, getType, getTitle, getDescription, getContent and getTime read
 * noticeID, noticeType, noticeTitle, noticeDescription, noticeContent and noticeTime.
 */
package com.zensaro.common.models;

public class NoticeInfo {
	/**
	 * The ID starts as "0" rather than "", so a notice that was never given an ID reads back as
	 * "0".
	 */
	private String noticeID = "0";
	private String sendUserCode = "";
	private String sendUserName = "";
	private int noticeType = 0;
	private String noticeTitle = "";
	private String noticeDescription = "";
	private String noticeContent = "";
	private String coverImgUrl = "";
	/**
	 * The time and both status values are kept as plain strings and are never parsed here, so
	 * whatever format the caller sets passes through unchanged.
	 */
	private String noticeTime = "";
	private String noticeStatus = "";
	private String noticeSendStatus = "";
	/**
	 * flag starts at 1, unlike the zero defaults in the other models; setFlag overwrites it with
	 * no check.
	 */
	private int flag = 1;
	private String noticeCategoryID = "";




	public String getID() {
		return noticeID;
	}
	public void setID(String noticeID) {
		this.noticeID = noticeID;
	}
	public String getSendUserCode() {
		return sendUserCode;
	}
	public void setSendUserCode(String sendUserCode) {
		this.sendUserCode = sendUserCode;
	}
	public String getSendUserName() {
		return sendUserName;
	}
	public void setSendUserName(String senderName) {
		this.sendUserName = senderName;
	}
	public int getType() {
		return noticeType;
	}
	public void setType(int noticeType) {
		this.noticeType = noticeType;
	}

	public String getTitle() {
		return noticeTitle;
	}
	public void setTitle(String noticeTitle) {
		this.noticeTitle = noticeTitle;
	}
	public String getDescription() {
		return noticeDescription;
	}
	public void setDescription(String noticeDescription) {
		this.noticeDescription = noticeDescription;
	}
	public String getCoverImgUrl() {
		return coverImgUrl;
	}
	public void setCoverImgUrl(String coverImgUrl) {
		this.coverImgUrl = coverImgUrl;
	}
	public String getContent() {
		return noticeContent;
	}
	public void setContent(String noticeContent) {
		this.noticeContent = noticeContent;
	}
	public String getTime() {
		return noticeTime;
	}
	public void setTime(String noticeTime) {
		this.noticeTime = noticeTime;
	}

	public String getNoticeStatus() {
		return noticeStatus;
	}
	public void setNoticeStatus(String noticeStatus) {
		this.noticeStatus = noticeStatus;
	}
	public String getNoticeSendStatus() {
		return noticeSendStatus;
	}
	public void setNoticeSendStatus(String noticeSendStatus) {
		this.noticeSendStatus = noticeSendStatus;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public String getNoticeCategoryID() {
		return noticeCategoryID;
	}
	public void setNoticeCategoryID(String noticeCategoryID) {
		this.noticeCategoryID = noticeCategoryID;
	}

}
