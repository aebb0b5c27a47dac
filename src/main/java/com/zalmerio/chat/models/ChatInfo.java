/*
 * Holds one chat conversation entry as a plain mutable bean: the other party's code, name, type
 * and head image URL, message counts, the last message time and text, a target user string, two
 * role flags and the local user's name. Each setter stores its value as given and each getter
 * returns the stored field, with no checks and no link between fields. All strings start empty,
 * counts start at 0 and flags at false, so a getter returns null only after a setter was given
 * null.
 */
package com.zalmerio.chat.models;

public class ChatInfo 
{
  private String chatUserCode = "";
  private String chatUserName = "";
  /**
   * Starts at 1, not 0; no code here gives the values a meaning or limits their range.
   */
  private int    chatUserType = 1;
  private String chatUserHeadImgUrl = "";
  
  private int    msgCnt = 0;
  /**
   * Nothing here ties this to msgCnt; each setter writes only its own field, so callers must keep
   * the two counts consistent.
   */
  private int    newMsgCnt = 0;  
  private String lastChatTime = "";
  private String lastChatInfo = "";
  
  /**
   * Kept as one plain String, so any splitting into separate users is left to whoever reads it.
   */
  private String targetUserArray = "";
  
  /**
   * These two flags are read through getChatStudent and getChatParent, which use the get- form
   * rather than is-.
   */
  private boolean bChatStudent = false;
  private boolean bChatParent = false;
  
  private String myName = "";
  
  public String getChatUserCode()
  {
    return chatUserCode;
  }
  public void setChatUserCode(String chatUserCode)
  {
    this.chatUserCode = chatUserCode;
  }
  public String getChatUserName()
  {
    return chatUserName;
  }
  public void setChatUserName(String chatUserName)
  {
    this.chatUserName = chatUserName;
  }
  public int getChatUserType()
  {
    return chatUserType;
  }
  public void setChatUserType(int chatUserType)
  {
    this.chatUserType = chatUserType;
  }  
  public String getChatUserHeadImgUrl()
  {
    return chatUserHeadImgUrl;
  }
  public void setChatUserHeadImgUrl(String chatUserHeadImgUrl)
  {
    this.chatUserHeadImgUrl = chatUserHeadImgUrl;
  }
  public int getMsgCnt()
  {
    return msgCnt;
  }
  public void setMsgCnt(int msgCnt)
  {
    this.msgCnt = msgCnt;
  }
  public int getNewMsgCnt()
  {
    return newMsgCnt;
  }
  public void setNewMsgCnt(int newMsgCnt)
  {
    this.newMsgCnt = newMsgCnt;
  }
  public String getLastChatTime()
  {
    return lastChatTime;
  }
  public void setLastChatTime(String lastChatTime)
  {
    this.lastChatTime = lastChatTime;
  }
  public String getLastChatInfo()
  {
    return lastChatInfo;
  }
  public void setLastChatInfo(String lastChatInfo)
  {
    this.lastChatInfo = lastChatInfo;
  }
  public String getTargetUserArray()
  {
    return targetUserArray;
  }
  public void setTargetUserArray(String targetUserArray)
  {
    this.targetUserArray = targetUserArray;
  }
  public boolean getChatStudent()
  {
    return bChatStudent;
  }
  public void setChatStudent(boolean bChatStudent)
  {
    this.bChatStudent = bChatStudent;
  }
  public boolean getChatParent()
  {
    return bChatParent;
  }
  public void setChatParent(boolean bChatParent)
  {
    this.bChatParent = bChatParent;
  }
  public String getMyName()
  {
    return myName;
  }
  public void setMyName(String myName)
  {
    this.myName = myName;
  }  
}
