/*
 * Contact record that adds school details to UserInfo: user type, short mobile number, the names
 * of the managed and taught classes, grade code and school name.
 */
package com.zensaro.teachers.models;

import com.zensaro.common.models.UserInfo;

public class ContactInfo extends UserInfo
{
	/**
	 * Starts at 1 and the strings at "", so a new contact returns no null until a setter is passed
	 * null.
	 */
	private int userType=1;			// 用户类型
	private String shortMobile ="";	// 短号
	private String manageClass ="";	// 管理班级名
	private String teachClass ="";	// 所授班级名
	
	private String gradeCode="";	// 年级编码
	private String schoolName="";	// 学校
	

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getShortMobile() {
		return shortMobile;
	}

	public void setShortMobile(String shortMobile) {
		this.shortMobile = shortMobile;
	}

	public String getManageClass() {
		return manageClass;
	}

	public void setManageClass(String manageClass) {
		this.manageClass = manageClass;
	}

	public String getTeachClass() {
		return teachClass;
	}

	public void setTeachClass(String teachClass) {
		this.teachClass = teachClass;
	}
	
	public String getGradeCode() {
		return gradeCode;
	}

	public void setGradeCode(String gradeCode) {
		this.gradeCode = gradeCode;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}
}
