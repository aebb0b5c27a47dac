/*
 * Mutable bean for one chat message. Every string field starts as "" rather than null, so a getter
 * returns null only if its setter was given null.
 */
package com.zalmerio.chat.models;

/** One message of a conversation; msgType -1 time bar, 1 text, 2 link, 3 voice, 4 picture, 5 news. */
public class ChatDetailInfo {
	private int msgID;
	private String sendUserID = "";
	private String sendUserName = "";
	private String sendUserHeadImgUrl = "";
	private String recvUserID = "";
	/**
	 * Defaults to 0, which is none of the type codes listed for this class, until setMsgType runs.
	 */
	private int msgType;
	private String msgContent = "";
	/**
	 * Kept as text; nothing here parses or checks its format.
	 */
	private String msgTime = "";
	private int flag;
	private String chatUserCode = "";

	public int getMsgID() {
		return msgID;
	}

	public void setMsgID(int msgID) {
		this.msgID = msgID;
	}

	public String getSendUserID() {
		return sendUserID;
	}

	public void setSendUserID(String sendUserID) {
		this.sendUserID = sendUserID;
	}

	public String getSendUserName() {
		return sendUserName;
	}

	public void setSendUserName(String sendUserName) {
		this.sendUserName = sendUserName;
	}

	public String getSendUserHeadImgUrl() {
		return sendUserHeadImgUrl;
	}

	public void setSendUserHeadImgUrl(String sendUserHeadImgUrl) {
		this.sendUserHeadImgUrl = sendUserHeadImgUrl;
	}

	public void setRecvUserID(String recvUserID) {
		this.recvUserID = recvUserID;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(String msgTime) {
		this.msgTime = msgTime;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getChatUserCode() {
		return chatUserCode;
	}

	public void setChatUserCode(String chatUserCode) {
		this.chatUserCode = chatUserCode;
	}
}
