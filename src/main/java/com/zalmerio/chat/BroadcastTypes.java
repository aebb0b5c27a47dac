/*
 * Integer codes for chat broadcasts and for group member join or quit broadcasts.
 */
package com.zalmerio.chat;

public class BroadcastTypes {
	/**
	 * 聊天信息广播
	 */
	public static final int BroadcastChat=0;
	
	/**
	 * 群成员加入广播
	 */
	public static final int SomeoneJoinGroup=1;
	
	/**
	 * 群成员退出广播
	 */
	public static final int SomeoneQuitGroup=2;
	
}
