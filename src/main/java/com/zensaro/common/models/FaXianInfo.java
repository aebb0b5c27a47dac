/*
 * Holds one list entry that carries an icon image, adding an icon URL, target URL, model
 * parameters, display settings, a group and parent ID and an unread count on top of ItemInfo; it
 * is a plain mutable bean whose strings start as "" and ints as 0, so unset values read back as
 * empty or zero, never null.
 */
package com.zensaro.common.models;

/**
 * 带icon图的条目数据，比如发现页的数据条目
 */
public class FaXianInfo extends ItemInfo{
	private String iconUrl = "";
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public int getDisplayMode() {
		return displayMode;
	}
	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}
	public String getTargetUrl() {
		return targetUrl;
	}
	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
	public String getModelParams() {
		return modelParams;
	}
	public void setModelParams(String modelParams) {
		this.modelParams = modelParams;
	}
	public int getIsDisplay() {
		return isDisplay;
	}
	public void setIsDisplay(int isDisplay) {
		this.isDisplay = isDisplay;
	}
	public int getGroupID() {
		return groupID;
	}
	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}
	public String getParentID() {
		return parentID;
	}
	public void setParentID(String parentID) {
		this.parentID = parentID;
	}
	/**
	 * These fields sit below their accessors, but Java runs their initialisers at construction, so
	 * the getters above never see them unset.
	 */
	private int displayMode = 0;
	private String targetUrl = "";
	private String modelParams = "";
	private int isDisplay = 0;
	private int groupID = 0;
	private String parentID = "";
	/**
	 * setNewMsgCnt stores the count as given, with no range check.
	 */
	private int newMsgCnt = 0;
	public int getNewMsgCnt() {
		return newMsgCnt;
	}
	public void setNewMsgCnt(int iMsgCnt) {
		this.newMsgCnt = iMsgCnt;
	}
}
