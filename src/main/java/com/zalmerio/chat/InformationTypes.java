/*
 * Integer codes for chat information types and local notifications, plus a range test used to
 * accept incoming codes. Codes up to 400 are engine-side types, while 501 to 506 lie above that
 * range, so ContainsInformationType rejects them.
 */
package com.zalmerio.chat;

/**
 * 常量定义类
 */
public class InformationTypes {
	/**
	 * 震屏信息
	 */
	public static final int Vibration = 1;

	/**
	 * 视频请求
	 */
	public static final int VideoRequest = 2;

	/**
	 * 同意视频
	 */
	public static final int AgreeVideo = 3;

	/**
	 * 拒绝视频
	 */
	public static final int RejectVideo = 4;

	/**
	 * 挂断视频
	 */
	public static final int HungUpVideo = 5;

	/**
	 * 云盘请求
	 */
	public static final int DiskRequest = 6;

	/**
	 * 同意云盘
	 */
	public static final int AgreeDisk = 7;

	/**
	 * 拒绝云盘
	 */
	public static final int RejectDisk = 8;

	/**
	 * 远程协助请求
	 */
	public static final int RemoteHelpRequest = 9;

	/**
	 * 同意远程协助
	 */
	public static final int AgreeRemoteHelp = 10;

	/**
	 * 拒绝远程协助
	 */
	public static final int RejectRemoteHelp = 11;

	/**
	 * 结束远程协助
	 */
	public static final int TerminateRemoteHelp = 12;

	/**
	 * 关闭远程协助
	 */
	public static final int CloseRemoteHelp = 13;

	/**
	 * 获取离线文件
	 */
	public static final int GetOfflineFile = 16;

	/**
	 * 离线文件获取结果通知
	 */
	public static final int OfflineFileResultNotify = 17;

	/**
	 * 获取头像Http
	 */
	public static final int GetHeadHttpUrl = 28;

	/**
	 * 获取头像图片Http
	 */
	public static final int GetHeadImageHttpUrl = 29;

	/**
	 * 加好友
	 */
	public static final int AddFriend = 53;

	/**
	 * 好友增加通知
	 */
	public static final int FriendAddedNotify = 54;

	/**
	 * 创建分组聊天
	 */
	public static final int CreateGroup = 58;

	/**
	 * 加入分组聊天
	 */
	public static final int JoinGroup = 56;

	/**
	 * 退出分组聊天
	 */
	public static final int QuitGroup = 59;

	/**
	 * 获取分组列表
	 */
	public static final int GetGroup = 57;
	

	/**
	 * 增加聊天通知
	 */
	public static final int AddNewChat = 502;
	

	/**
	 * 好友状态改变通知
	 */
	public static final int FriendStateChange = 501;
	

	/**
	 * 群聊天状态改变通知
	 */
	public static final int GroupStateChange = 503;
	

	/**
	 * 文件传送文件
	 */
	public static final int FileTransferStatus = 504;
	
	/**
	 * Above 400 like the other 5xx codes, so the range test rejects it.
	 */
	public static final int ConnectStatus = 505;
	
	public static final int PushHint=506;
	
	/**
	 * 判断传递的informationType是否为Chat的类型参数
	 * @param informationType
	 * @return
	 */
	public static boolean ContainsInformationType(int informationType) {
		// A range test, not a lookup: any value from 0 to 400 inclusive is accepted, even one
		// without a constant here such as 20 or 331. Values like 504 (FileTransferStatus) and -1
		// are rejected.
		if (informationType >= 0 && informationType <=400) {
			return true;
		} else
			return false;
	}
	
}
