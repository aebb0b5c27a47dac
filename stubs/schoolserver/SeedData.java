/*
 * Stand-in (not the school's real server): the small data set the stand-in school server on this machine loads
 * at start. Paths starting with "/" are served by the stand-in and get its address in front. A notice with a
 * ModulName is a reminder (alert). Honour types and hub modules without a Group_ID are of honour group 1 (stars;
 * group 2 is flowers).
 */
package schoolserver;

/**
 * Holds the seed records as one JSON text constant that the class neither parses nor checks, and
 * the private constructor keeps it from being instantiated, so whether the codes that link records
 * (class to grade, parent to child, module to parent module) agree is left entirely to the code
 * that loads the text.
 */
final class SeedData {
	private SeedData() {
	}

	static final String JSON = """
{
"School": {"SchoolCode": "S001", "SchoolName": "示范实验中学"},
"Release": {"version_code": "1.0.1", "version_name": "1.0.1", "is_forced_update": 0, "content": "修复已知问题|优化通知列表"},
"Grades": [
 {"GradeCode": "G7", "GradeName": "七年级"},
 {"GradeCode": "G8", "GradeName": "八年级"}],
"Classes": [
 {"ClassCode": "C701", "ClassName": "七年级(1)班", "GradeCode": "G7"},
 {"ClassCode": "C702", "ClassName": "七年级(2)班", "GradeCode": "G7"},
 {"ClassCode": "C801", "ClassName": "八年级(1)班", "GradeCode": "G8"}],
"Teachers": [
 {"UserCode": "1001", "UserName": "王丽", "LoginID": "13800000001", "Password": "123456", "Telephone": "13800000001", "ShortMobile": "6001", "Sex": "1",
  "UserType": 1, "IsManager": 1, "GradeCode": "G7", "ManageGrade": "G7", "ManageClass": "C701", "TeachClass": "C701,C702", "Integral": 120, "Signature": "教书育人", "Birthday": "1985-03-12"},
 {"UserCode": "1002", "UserName": "李强", "LoginID": "13800000002", "Password": "123456", "Telephone": "13800000002", "ShortMobile": "6002", "Sex": "0",
  "UserType": 1, "IsManager": 0, "GradeCode": "G7", "ManageGrade": "", "ManageClass": "C702", "TeachClass": "C702,C801", "Integral": 80, "Signature": "", "Birthday": "1982-07-01"},
 {"UserCode": "1003", "UserName": "张敏", "LoginID": "13800000003", "Password": "123456", "Telephone": "13800000003", "ShortMobile": "6003", "Sex": "1",
  "UserType": 1, "IsManager": 0, "GradeCode": "G8", "ManageGrade": "", "ManageClass": "C801", "TeachClass": "C801,C701", "Integral": 60, "Signature": "", "Birthday": "1990-11-20"},
 {"UserCode": "1004", "UserName": "陈刚", "LoginID": "13800000004", "Password": "123456", "Telephone": "13800000004", "ShortMobile": "6004", "Sex": "0",
  "UserType": 0, "IsManager": 1, "GradeCode": "G8", "ManageGrade": "G8", "ManageClass": "", "TeachClass": "", "Integral": 200, "Signature": "", "Birthday": "1975-05-05"}],
"Students": [
 {"UserCode": "S70101", "UserName": "刘洋", "Sex": "0", "ClassCode": "C701", "WatchSN": "W70101", "WatchPhone": "14700070101", "CardID": "04A1B2C3"},
 {"UserCode": "S70102", "UserName": "陈静", "Sex": "1", "ClassCode": "C701", "WatchSN": "W70102", "WatchPhone": "14700070102", "CardID": "04A1B2C4"},
 {"UserCode": "S70201", "UserName": "赵磊", "Sex": "0", "ClassCode": "C702", "WatchSN": "W70201", "WatchPhone": "14700070201", "CardID": "04A1B2C5"},
 {"UserCode": "S70202", "UserName": "孙悦", "Sex": "1", "ClassCode": "C702", "WatchSN": "", "WatchPhone": "", "CardID": "04A1B2C6"},
 {"UserCode": "S80101", "UserName": "周杰", "Sex": "0", "ClassCode": "C801", "WatchSN": "W80101", "WatchPhone": "14700080101", "CardID": "04A1B2C7"},
 {"UserCode": "S80102", "UserName": "吴芳", "Sex": "1", "ClassCode": "C801", "WatchSN": "", "WatchPhone": "", "CardID": "04A1B2C8"}],
"Parents": [
 {"UserCode": "P70101", "UserName": "刘建国", "Sex": "0", "Telephone": "13900070101", "Password": "123456", "ChildCode": "S70101", "Relative": 0},
 {"UserCode": "P70102", "UserName": "陈美华", "Sex": "1", "Telephone": "13900070102", "Password": "123456", "ChildCode": "S70102", "Relative": 1},
 {"UserCode": "P70201", "UserName": "赵海", "Sex": "0", "Telephone": "13900070201", "Password": "123456", "ChildCode": "S70201", "Relative": 0},
 {"UserCode": "P70202", "UserName": "孙红", "Sex": "1", "Telephone": "13900070202", "Password": "123456", "ChildCode": "S70202", "Relative": 1},
 {"UserCode": "P80101", "UserName": "周明", "Sex": "0", "Telephone": "13900080101", "Password": "123456", "ChildCode": "S80101", "Relative": 0},
 {"UserCode": "P80102", "UserName": "吴丽", "Sex": "1", "Telephone": "13900080102", "Password": "123456", "ChildCode": "S80102", "Relative": 1}],
"Groups": [
 {"GroupCode": "GR01", "GroupName": "语文组", "GroupType": 2, "Members": "1001,1003"},
 {"GroupCode": "GR02", "GroupName": "数学组", "GroupType": 2, "Members": "1002"},
 {"GroupCode": "GR03", "GroupName": "行政组", "GroupType": 1, "Members": "1001,1004"}],
"NoticeTypes": [
 {"NoticeTypeId": 1, "NoticeTypeName": "学校通知", "IsParent": 0},
 {"NoticeTypeId": 2, "NoticeTypeName": "教务通知", "IsParent": 0},
 {"NoticeTypeId": 3, "NoticeTypeName": "会议通知", "IsParent": 0},
 {"NoticeTypeId": 11, "NoticeTypeName": "家校通知", "IsParent": 1},
 {"NoticeTypeId": 12, "NoticeTypeName": "作业通知", "IsParent": 1}],
"Notices": [
 {"SendCode": "1004", "NoticeType": 1, "IsParent": 0, "RecvType": 1, "RecvCode": "S001", "NeedReply": 1, "AddTime": "2026-12-10 08:30:00",
  "Title": "期末考试安排", "Content": "期末考试定于下周三开始，请各位老师做好监考准备。", "Pics": ""},
 {"SendCode": "1004", "NoticeType": 3, "IsParent": 0, "RecvType": 10, "RecvCode": "1001,1002", "NeedReply": 0, "AddTime": "2026-12-11 15:00:00",
  "Title": "周五教研会议", "Content": "周五下午三点在三楼会议室召开教研会议。", "Pics": "/Content/seed/meeting.png"},
 {"SendCode": "1001", "NoticeType": 11, "IsParent": 1, "RecvType": 8, "RecvCode": "C701", "NeedReply": 1, "AddTime": "2026-12-12 17:20:00",
  "Title": "家长会通知", "Content": "本周六上午九点召开家长会，请准时参加。", "Pics": ""},
 {"SendCode": "1004", "ModulName": "考勤", "RecvCode": "1001,1002,1003", "AddTime": "2026-12-13 07:50:00", "Title": "今日考勤提醒", "Content": "七年级(1)班今日有1名学生未到校。"}],
"HonorTypes": [
 {"id": 1, "Name": "品德", "Parent_ID": 0}, {"id": 2, "Name": "学习", "Parent_ID": 0}, {"id": 3, "Name": "体育", "Parent_ID": 0},
 {"id": 11, "Name": "助人为乐", "Parent_ID": 1}, {"id": 12, "Name": "拾金不昧", "Parent_ID": 1},
 {"id": 21, "Name": "进步之星", "Parent_ID": 2}, {"id": 22, "Name": "作业优秀", "Parent_ID": 2}, {"id": 31, "Name": "运动健将", "Parent_ID": 3},
 {"id": 4, "Name": "文明礼貌", "Parent_ID": 0, "Group_ID": 2}, {"id": 5, "Name": "热爱劳动", "Parent_ID": 0, "Group_ID": 2},
 {"id": 51, "Name": "值日认真", "Parent_ID": 5, "Group_ID": 2}],
"Honors": [
 {"User_Code": "1001", "User_Type": 1, "Student_Code": "S70101", "Result_Type": 2, "Result_Number": 3, "Type_ID": 21, "Type_Info": "", "AddTime": "2026-12-09 10:00:00"},
 {"User_Code": "1003", "User_Type": 1, "Student_Code": "S70102", "Result_Type": 1, "Result_Number": 1, "Type_ID": 11, "Type_Info": "主动帮助同学打扫教室", "AddTime": "2026-12-10 16:00:00"}],
"Modules": [
 {"id": 10, "displayText": "新建通知", "displayMode": 1, "targetUrl": "", "isDisplay": 1, "itemGroup": 1, "parentId": 0},
 {"id": 11, "displayText": "发送记录", "displayMode": 1, "targetUrl": "SendNoticeHistory", "isDisplay": 1, "itemGroup": 1, "parentId": 0},
 {"id": 12, "displayText": "光荣榜", "displayMode": 1, "targetUrl": "Local:Honor", "isDisplay": 1, "itemGroup": 2, "parentId": 0},
 {"id": 13, "displayText": "请假", "displayMode": 1, "targetUrl": "", "isDisplay": 1, "itemGroup": 2, "parentId": 0},
 {"id": 14, "displayText": "报修报损", "displayMode": 1, "targetUrl": "", "isDisplay": 1, "itemGroup": 2, "parentId": 0},
 {"id": 15, "displayText": "扫一扫", "displayMode": 1, "targetUrl": "Local:ScanCode", "isDisplay": 1, "itemGroup": 3, "parentId": 0},
 {"id": 16, "displayText": "校园服务", "displayMode": 1, "targetUrl": "", "isDisplay": 1, "itemGroup": 3, "parentId": 0},
 {"id": 17, "displayText": "荣誉发送记录", "displayMode": 1, "targetUrl": "SendHonorHistory", "isDisplay": 1, "itemGroup": 1, "parentId": 16},
 {"id": 18, "displayText": "学校简介", "displayMode": 2, "targetUrl": "/web/school", "isDisplay": 1, "itemGroup": 1, "parentId": 16},
 {"id": 19, "displayText": "校历", "displayMode": 2, "targetUrl": "/web/school", "isDisplay": 0, "itemGroup": 1, "parentId": 16},
 {"id": 30, "displayText": "教师短信", "displayMode": 1, "targetUrl": "Local:DuanXinTeacher", "isDisplay": 1, "itemGroup": 4, "parentId": 0},
 {"id": 31, "displayText": "学生短信", "displayMode": 1, "targetUrl": "Local:DuanXinStudent", "isDisplay": 1, "itemGroup": 4, "parentId": 0},
 {"id": 32, "displayText": "短信平台", "displayMode": 1, "targetUrl": "Local:DuanXinWeb", "isDisplay": 1, "itemGroup": 4, "parentId": 0},
 {"id": 33, "displayText": "请假登记", "displayMode": 1, "targetUrl": "Local:QingJia", "isDisplay": 1, "itemGroup": 4, "parentId": 0}],
"HonorModules": [
 {"id": 1, "Name": "发放奖励", "Target": "SendTeacherClass", "Url": ""},
 {"id": 2, "Name": "班级荣誉墙", "Target": "HonorList_Class", "Url": ""},
 {"id": 3, "Name": "个人荣誉墙", "Target": "HonorList_Personal", "Url": ""},
 {"id": 4, "Name": "班级排行", "Target": "Rank", "Url": "/web/honor/rank?school_code=S001"},
 {"id": 5, "Name": "兑换记录", "Target": "ExChangeList", "Url": "/web/honor/exchange?school_code=S001&"},
 {"id": 6, "Name": "发送记录", "Target": "SendHonorHistory", "Url": ""},
 {"id": 7, "Name": "送小红花", "Target": "SendTeacherClass", "Url": "", "Group_ID": 2}],
"Exchanges": [
 {"Student_Code": "S70101", "Prize": "笔记本", "Cost": "3颗星", "AddTime": "2026-12-11 12:00:00"}],
"Integrals": [
 {"UserCode": "1001", "Description": "发布通知", "CreateDate": "2026-12-01 09:00:00", "InType": 1, "Integral": 20},
 {"UserCode": "1001", "Description": "每日签到", "CreateDate": "2026-12-02 08:00:00", "InType": 1, "Integral": 100}]
}
""";
}
