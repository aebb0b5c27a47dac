/*
 * Describes one notice category with its name, unread count and last-notice text and time. Setting
 * the category ID also splits it and fills the school code, main type and subtype, which have no
 * setters of their own, so setCategoryID is the only way to change them.
 */
package com.zensaro.common.models;

public class NoticeTypeInfo {
	private String categoryID = "";
	public String getCategoryID() {
		return categoryID;
	}
	public String getSchoolCode() {
		return schoolCode;
	}
	public int getTrunkType() {
		return trunkType;
	}
	public String getBranchType() {
		return branchType;
	}
	/**
	 * 
	 * @param categoryID
	 * 以":"分隔，第2~4段依次为 学校代码:主类型:子类型
	 */
	public void setCategoryID(String categoryID) {
		// The raw ID is stored before parsing, so a failure partway leaves earlier fields updated
		// and later ones old. Segment 0 is skipped: "x:1001:2:5" gives school "1001", trunk 2,
		// branch "5". Fewer than four segments throws ArrayIndexOutOfBoundsException, a
		// non-numeric third segment NumberFormatException.
		this.categoryID = categoryID;
		String[] tempStr = categoryID.split(":");
		schoolCode = tempStr[1];
		trunkType = Integer.parseInt(tempStr[2]);
		branchType = tempStr[3];
	}
	private String categoryName = "";
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	
	private int newMsgCnt = 0;
	public int getNewMsgCnt() {
		return newMsgCnt;
	}
	public void setNewMsgCnt(int newMsgCnt) {
		this.newMsgCnt = newMsgCnt;
	}
	private String lastNoticeInfo = "";
	public String getLastNoticeInfo(){
		return lastNoticeInfo;
	}
	public void setLastNoticeInfo(String lastNoticeInfo) {
		this.lastNoticeInfo = lastNoticeInfo;
	}
	private String lastNoticeTime = "";
	public String getLastNoticeTime(){
		return lastNoticeTime;
	}
	public void setLastNoticeTime(String lastNoticeTime){
		this.lastNoticeTime = lastNoticeTime;
	}
	/**
	 * These defaults hold only until setCategoryID first parses an ID.
	 */
	private String schoolCode = "";
	private int trunkType = 1;
	private String branchType = "0";
}
