/*
 * Extends UserInfo with the child's code, the child's name and the relative text; all three start
 * as empty strings.
 */
package com.zensaro.common.models;

/**
 * 家长: 孩子编码、孩子姓名、称谓
 */
public class ParentInfo extends UserInfo {
	private String childCode = "", childName = "", relative = "";

	public void setChildCode(String childCode) { this.childCode = childCode; }
	public String getChildName() { return childName; }
	public void setChildName(String childName) { this.childName = childName; }
	public String getRelative() { return relative; }
	public void setRelative(String relative) { this.relative = relative; }
}
