/*
 * Data holder for a student that adds a class name, the watch's serial number and phone number,
 * and three further parent phone numbers to the shared user fields.
 */
package com.zensaro.teachers.models;

import com.zensaro.common.models.UserInfo;

/**
 * 学生: 班级、手表、家长电话 (UserMobile 为主家长电话)
 */
public class StudentInfo extends UserInfo {
	/**
	 * Every field starts as an empty string, so a getter returns "" until its setter runs; setters
	 * store whatever they are given, null included.
	 */
	private String className = "", watchSN = "", watchPhone = "", parentPhone1 = "", parentPhone2 = "", parentPhone3 = "";

	public String getClassName() { return className; }
	public void setClassName(String className) { this.className = className; }
	public String getWatchSN() { return watchSN; }
	public void setWatchSN(String watchSN) { this.watchSN = watchSN; }
	public String getWatchPhone() { return watchPhone; }
	public void setWatchPhone(String watchPhone) { this.watchPhone = watchPhone; }
	public String getParentPhone1() { return parentPhone1; }
	public void setParentPhone1(String parentPhone1) { this.parentPhone1 = parentPhone1; }
	public String getParentPhone2() { return parentPhone2; }
	public void setParentPhone2(String parentPhone2) { this.parentPhone2 = parentPhone2; }
	public String getParentPhone3() { return parentPhone3; }
	public void setParentPhone3(String parentPhone3) { this.parentPhone3 = parentPhone3; }
}
