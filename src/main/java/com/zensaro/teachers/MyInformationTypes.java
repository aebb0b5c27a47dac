/*
 * Defines the integer codes that identify information types as public static constants. One helper
 * tests whether a code lies in the range it accepts.
 */
package com.zensaro.teachers;

//陌生信息类型:  （负数表示复用，且不走网络）

public class MyInformationTypes {
    public static final int OfflineGroupChat = 38;
    public static final int OfflineChat = 15;
    public static final int MessagePushed = 200;         //接收到消息的推送
    public static final int PublishNoticePushed = 203;   //接收到通知
    public static final int GetSchoolUserXml = 32;
    public static final int GetTeacherFunConfigXml = 63;
    public static final int GetNoticeTypeXml = 103;       //通知类型
    public static final int GetNoticeXml = 105;           //消息内容
    public static final int GetStudentMsgXml = 107;       //询问消息（家长端没有）
    public static final int GetExpertsTypeXml = 109;      //师训专家分类
    public static final int GetExpertsXml = 111;          //师训专家
    public static final int GetAskXml = 85;               //询问消息类型
    public static final int AddAskXml = 87;               //添加询问消息
    public static final int SendTeacherMsgXml = 42;        //发送通知消息
    public static final int SendStuMsgForGradeXml = 44;        //发送询问消息——按年级
    public static final int SendStuMsgForClassXml = 46;        //发送询问消息——按班级
    public static final int SendStudentMsgXml = 48;
    public static final int GetClassForCode = 49;        //获取班级列表

    public static final int Chat = 20;        //发送即时通讯的消息

    public static final int IntegralQuery = 402;        //积分查询
    public static final int IntegralSend = 403;         //积分赠送

    public static final int UpdateUserInfoJson = 309;        //修改用户信息
    public static final int UpdatePassWordJson = 310;        //修改密码

    public static final int PushMessage = 315;
    public static final int GetTeacherXml = 66;

    //陌生信息类型:  积极IM相关类型（正负不重要）*******************************************************************************
    public static final int GetTeachClassList = 317;        //获取用户的班级列表
    public static final int GetClass = 319;        //派系.获取班级通讯录
    public static final int GetStudent = 320;        //派系.获取学生列表
    public static final int GetGrade = 321;        //派系.获取年级列表

    /**
     * Codes are not kept in numeric order and the compiler does not catch duplicate values, so
     * check a new code against every existing one before adding it.
     */
    public static final int GetFriends = 318;           //拉取好友通讯录，完成
    public static final int GetFriendInfo = 325;        //好友.获取好友信息，完成
    public static final int GetFriendLoginMode = 329;   //未完成。
    public static final int GetFriendOnlineStatus = 333;   //未完成。
    public static final int GetGroups = 322;            //未完成。群组.获取群组列表

    public static final int GetOfflineChat = 327;       //好友.获取离线消息，完成
    public static final int GetOfflineGroupChat = 328;  //群组.获取离线消息

    /**
     * Accepts any code from 0 to 400 inclusive and rejects negative codes. Some constants here lie
     * outside that range: IntegralQuery 402 and IntegralSend 403 both return false, while
     * PublishNoticePushed 203 and GetFriends 318 return true.
     */
    public static boolean ContainsInformationType(int informationType)
    {
        if (informationType >= 0 && informationType <= 400)
            return true;
        else
            return false;
    }

    /**
     * These constants sit after the method but work like the rest; both 331 and 388 fall within
     * the range ContainsInformationType accepts.
     */
    public static final int WatchChat = 331;             //（单聊）
    public static final int SendGroupChat = 388;             //（群组）
}
