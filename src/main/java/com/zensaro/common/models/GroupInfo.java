/*
 * Holds one group entry as a mutable bean extending ItemInfo, with a sort letter, group type, the
 * member list kept as one string, a flag, the user's own name and a remark, all starting as "" or
 * 0 rather than null.
 */
package com.zensaro.common.models;

public class GroupInfo extends ItemInfo {
	
	private String sortletter = "";
	private int groupType = 0;
	private String groupMembers="";
	private int flag = 0;
	private String myName = "";
	private String remark = "";
	/**
	 * The accessors spell it SortLetter while the field is sortletter.
	 */
	public String getSortLetter() {
		return sortletter;
	}
	public void setSortLetter(String sortletter) {
		this.sortletter = sortletter;
	}
	
	
	public int getGroupType() {
		return groupType;
	}
	public void setGroupType(int iGroupType) {
		this.groupType = iGroupType;
	}
	public String getGroupMembers() {
		return groupMembers;
	}
	public void setGroupMembers(String groupMembers) {
		this.groupMembers = groupMembers;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public String getMyName() {
		return myName;
	}
	public void setMyName(String myName) {
		this.myName = myName;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
}
