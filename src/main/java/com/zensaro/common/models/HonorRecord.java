/*
 * Holds one honor record: sender and receiver codes and names, sender user type, display type and
 * count, content, image URLs, time, and type code and name. Every String field starts as an empty
 * string, so a record filled from partial data never returns null from its getters.
 */
package com.zensaro.common.models;

/**
 * 荣誉记录 (HonorTable 一行)
 */
public class HonorRecord {
	private String id = "", sendCode = "", sendName = "", recvCode = "", recvName = "";
	/**
	 * Until the setters run, sendUserType is 1 and showType and showCount are 0.
	 */
	private int sendUserType = 1, showType = 0, showCount = 0;
	private String content = "", imageUrls = "", time = "", typeID = "", typeName = "";

	public void setID(String id) { this.id = id; }
	public void setSendCode(String sendCode) { this.sendCode = sendCode; }
	public String getSendName() { return sendName; }
	public void setSendName(String sendName) { this.sendName = sendName; }
	public int getSendUserType() { return sendUserType; }
	public void setSendUserType(int sendUserType) { this.sendUserType = sendUserType; }
	public void setRecvCode(String recvCode) { this.recvCode = recvCode; }
	public String getRecvName() { return recvName; }
	public void setRecvName(String recvName) { this.recvName = recvName; }
	public int getShowType() { return showType; }
	public void setShowType(int showType) { this.showType = showType; }
	public int getShowCount() { return showCount; }
	public void setShowCount(int showCount) { this.showCount = showCount; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getImageUrls() { return imageUrls; }
	public void setImageUrls(String imageUrls) { this.imageUrls = imageUrls; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public void setTypeID(String typeID) { this.typeID = typeID; }
	public String getTypeName() { return typeName; }
	public void setTypeName(String typeName) { this.typeName = typeName; }
}
