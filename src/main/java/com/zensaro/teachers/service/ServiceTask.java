package com.zensaro.teachers.service;

import java.util.HashMap;
import java.util.Map;

/**
 * A unit of work for TaskService: an id from the constants below plus an optional parameter map.
 * The same id is passed back to the fragments' refresh, so each constant must stay unique.
 */
public class ServiceTask
{
	private int id;
	/**
	 * The constructor replaces this map, so passing null, as the callers here do, leaves params
	 * null; readers must check before use.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	
	// 服务已经准备好了
	public final static int SERVICE_READY = 0;
	// 将应用程序切换到后台运行
	public final static int RUN_IN_BACKGROUND = 1;
	// 下载文件
	public final static int DNOWLOAD_FILE = 2;
	// 上传文件
	public final static int UPLOAD_FILE = 3;
	// 从网络获取照片到本地,如果本地已经有缓存则直接使用本地缓存
	public final static int GET_PHOTO = 4;
	// 播放媒体文件，优先使用系统自带的播放器播放
	public final static int PLAY_MEDIA = 5;
	/**
	 * Stops media that PLAY_MEDIA started.
	 */
	public final static int STOP_MEDIA = 6;
	/**
	 * Checks whether a newer app version is available.
	 */
	public final static int CHECK_UPGRADE = 7;
	// 清除缓存
	public final static int CLEAR_CACHE = 8;
	// 修改密码
	public final static int CHANGE_PASSWORD = 9;
	// 重置密码
	public final static int RESET_PASSWORD = 10;
	// 登录
	public final static int LOGIN = 11;
	// 自动登录
	public final static int AUTOLOGIN = 12;
	// 注销
	public final static int QUIT_LOGIN = 13;
	// 被踢下线
	public final static int LOGIN_KICKOUT = 14;
	// 初始化应用程序数据
	public static final int INIT_DATA = 15;
	// 重新连接聊天服务器
	public static final int RECONNECT_CHAT_SERVER = 16;
	// 获取验证码
	public static final int GET_VALIDATE_CODE = 17;
	// 用户上线
	public static final int FRIEND_ONLINE = 18;
	// 用户下线
	public static final int FRIEND_OFFLINE = 19;
	// 查询离线一对一/群组聊天
	public static final int QUERY_OFFLINE_INFO = 20;
	// 宝宝最后的地址信息
	public static final int STUDENT_GET_GPS = 21;
	// 宝宝定位轨迹信息
	public static final int STUDENT_GET_SOS_LIST = 22;
	// 一对一聊天 查询未读消息
	public static final int CHATMSG_GET = 23;
	// 查看消息的回执列表
	public static final int WATCHMSG_GET = 24;
	// 群组消息 查询是否有未读
	public static final int GROUPMSG_GET = 25;
	// 获取微聊列表
	public static final int CHAT_GET_LIST = 26;
	// 删除微聊
	public static final int CHAT_DELETE = 27;
	// 获取微聊详情
	public static final int CHAT_GET_DETAIL = 28;
	// 获取微聊对象状态
	public static final int CHAT_GET_TARGET_STATUS = 29;
	// 查询未读的单聊与群聊
	public static final int CHATMSG_QUERY_OFFLINE = 30;
	// 发送聊天消息
	public static final int CHATMSG_SEND = 31;
	// 发送群聊消息
	public static final int CHATMSG_SEND_GROUP = 32;
	// 发送班级群聊消息
	public static final int CHATMSG_SEND_CLASS = 33;
	// 发送学生消息
	public static final int CHATMSG_SEND_STUDENT = 34;
	/**
	 * Marks a chat message while it is being sent, in the same way as NOTICE_SENDING and
	 * HONOR_SENDING.
	 */
	public static final int CHATMSG_SENDING = 35;
	// 向服务器获取未读取推送消息
	public static final int PUSHMSG_GET = 36;
	// 获取通知类型列表
	public static final int NOTICE_GET_TYPE = 37;
	// 通知类型 Flag更新
	public static final int NOTICE_TYPE_UPDATE_STATUS = 38;
	// 通知列表
	public static final int NOTICE_GET_LIST = 39;
	// 通知Flag更新
	public static final int NOTICE_UPDATE_STATUS = 40;
	// 获取发现模块列表信息
	public static final int FAXIAN_GET_LIST = 43;
	// 更新联系人数据
	public static final int CONTACTS_REFRESH = 44;
	// 获取联系人列表
	public static final int CONTACTS_GET_LIST = 45;
	// 获取分组
	public static final int GROUP_GET_LIST = 46;
	// 获取分组成员
	public static final int GROUP_GET_MEMBER = 47;
	// 获取联系人信息
	public static final int CONTACTS_GET_INFO = 48;
	// 获取专家列表
	public static final int EXPERT_GET_LIST = 49;
	// 获取专家信息
	public static final int EXPERT_GET_INFO = 50;
	// 获取年级列表
	public static final int GRADE_GET_LIST = 51;
	// 获取班级列表
	public static final int CLASS_GET_LIST = 52;
	// 获取学生列表
	public static final int STUDENT_GET_LIST = 53;
	// 获取学生信息
	public static final int STUDENT_GET_INFO = 54;
	// 发送短信 按学校 教师
	public static final int DUANXIN_SEND_TEACHER_BY_SCHOOL = 55;
	// 发送短信 按年级  教师
	public static final int DUANXIN_SEND_TEACHER_BY_GRADE = 56;
	// 发送短信 按学校 班级教师
	public static final int DUANXIN_SEND_CLASS_TEACHER_BY_SCHOOL = 57;
	// 发送短信 按年级 班级教师
	public static final int DUANXIN_SEND_CLASS_TEACHER_BY_GRADE = 58;
	// 发送短信 按班级群组 教师
	public static final int DUANXIN_SEND_TEACHER_BY_GROUP = 59;
	// 发送短信 按多选 教师
	public static final int DUANXIN_SEND_TEACHER = 60;
	// 发送短信 按学校 学生
	public static final int DUANXIN_SEND_STUDENT_BY_SCHOOL = 61;
	// 发送短信 按年级  学生
	public static final int DUANXIN_SEND_STUDENT_BY_GRADE = 62;
	// 发送短信 按班级 学生
	public static final int DUANXIN_SEND_STUDENT_BY_CLASS = 63;
	// 发送短信 按所授班级 学生
	public static final int DUANXIN_SEND_STUDENT_BY_TEACHCLASS = 64;
	// 发送短信 按多选 学生
	public static final int DUANXIN_SEND_STUDENT = 65;
	// 发送LED信息
	public static final int NOTICE_SEND_LED = 66;
	// 请假 列表
	public static final int QINGJIA_GET_LIST = 67;
	// 请假 发送请求
	public static final int QINGJIA_SEND_REQUEST = 68;
	// 报修 列表
	public static final int BAOXIU_GET_LIST = 69;
	// 报修 发送请求
	public static final int BAOXIU_SEND_REQUEST = 70;
	// 考勤 获取每日统计列表
	public static final int KAOQIN_GET_LIST_DAY = 71;
	// 考勤 获取每月统计列表
	public static final int KAOQIN_GET_LIST_MONTH = 72;
	// 考勤 查询 到班 签到
	public static final int KAOQIN_CHECK_FLAG = 73;
	// 考勤 查询 取消签到
	public static final int KAOQIN_CANCEL_FLAG = 74;
	// 考勤 查询 发送 提醒
	public static final int KAOQIN_SEND_TIXING = 75;
	// 幼儿上线 
	public static final int BABYONLINE_GET_LIST = 76;
	// 通知 发送 可选列表
	public static final int NOTICE_GET_ALLOW_ARRAY = 77;
	// 通知 发送 子菜单
	public static final int NOTICE_GET_ALLOW_SUB = 78;
	// 通知 发送 同类型选择
	public static final int NOTICE_GET_ALLOW_TYPE = 79;
	// 通知 发送
	public static final int NOTICE_SEND = 80;
	// 通知 发送中
	public static final int NOTICE_SENDING = 81;
	// 获取已发送的N条通知列表
	public static final int NOTICE_GET_SEND_LIST = 82;
	// 通知 回复
	public static final int NOTICE_REPLY = 83;
	// 回复 中
	public static final int NOTICE_REPLYING = 84;
	// 荣誉时刻 班级列表
	public static final int HONOR_GET_CLASS_LIST = 85;
	// 获取评价项目
	public static final int HONOR_GET_MODEL_LIST = 86;
	// 获取学生列表
	public static final int HONOR_GET_STUDENT = 87;
	// 获取评价类型 主干/分支
	public static final int HONOR_GET_TRUNK_TYPE = 88;
	// 获取评价类型 分支
	public static final int HONOR_GET_BRANCH_TYPE = 89;
	// 荣誉时刻 送星
	public static final int HONOR_SEND_STAR = 90;
	// 荣誉时刻 送花
	public static final int HONOR_SEND_FLOWER = 91;
	// 荣誉时刻 发送等待
	public static final int HONOR_SENDING = 92;
	// 荣誉时刻  列表
	public static final int HONOR_GET_LIST = 93;
	// 荣誉时刻  已发送
	public static final int HONOR_GET_SEND_LIST = 94;
	// 荣誉时刻   查询到的学生信息显示
	public static final int HONOR_GET_STUDENT_INFO = 95;
	// 积分 发送请求
	public static final int INTEGRAL_SEND = 96;
	// 积分查询
	public static final int INTEGRAL_QUERY = 97;
	// 积分排名
	public static final int INTEGRAL_GET_LIST = 98;
	// 二维码扫描
	public static final int SCAN_CODE = 99;
	// 首页信息列表
	public static final int MAIN_GET_LIST = 100;
	/**
	 * Newest id; a new task takes the next free value after the largest.
	 */
	public static final int HONOR_GET_STUDENT_LIST = 101;
	
	
	/**
	 * params is stored as given, not copied, so later changes by the caller are seen by the task.
	 */
	public ServiceTask(int id, Map<String, Object> params)
	{
		this.id = id;
		this.params = params;
	}
	
	public void setParams(Map<String, Object> params)
	{
		this.params = params;
	}
	
	public Map<String, Object> getParams()
	{
		return this.params;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return this.id;
	}
}
