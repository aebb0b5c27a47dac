/*
 * Base user record that ParentInfo extends. id, name, sex, head image URL, mobile, sort letter,
 * signature and birthday are strings that start empty. check starts false and serves selection
 * lists.
 */
package com.zensaro.common.models;

/**
 * 用户基本信息
 */
public class UserInfo {
	private String id = "", name = "", sex = "", headImgUrl = "", userMobile = "", sortLetter = "", signature = "", birthday = "";
	private boolean check = false;

	public String getID() { return id; }
	public void setID(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSex() { return sex; }
	public void setSex(String sex) { this.sex = sex; }
	public String getHeadImgUrl() { return headImgUrl; }
	public void setHeadImgUrl(String headImgUrl) { this.headImgUrl = headImgUrl; }
	public String getUserMobile() { return userMobile; }
	public void setUserMobile(String userMobile) { this.userMobile = userMobile; }
	public void setSortLetter(String sortLetter) { this.sortLetter = sortLetter; }
	public void setSignature(String signature) { this.signature = signature; }
	public void setBirthday(String birthday) { this.birthday = birthday; }
	/**
	 * The selection state here is a boolean, whereas ContactsSortModel keeps its check as an int.
	 */
	public boolean getCheck() { return check; }
	public void setCheck(boolean check) { this.check = check; }
}
