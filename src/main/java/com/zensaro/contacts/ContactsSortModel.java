/*
 * Contact entry for the sorted lists. id, name and head image URL start empty. sortLetters starts
 * as "#", so an entry without a letter still gets a section and a header. check is an int that
 * ContactsSortSelectAdapter treats as selected only when it is 1.
 */
package com.zensaro.contacts;

/**
 * 按拼音首字母排序的联系人项; check 0/1
 */
public class ContactsSortModel {
	private String id = "", name = "", headImageUrl = "", sortLetters = "#";
	private int check = 0;

	public String getID() { return id; }
	public void setID(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getHeadImageUrl() { return headImageUrl; }
	public void setHeadImageUrl(String headImageUrl) { this.headImageUrl = headImageUrl; }
	public String getSortLetters() { return sortLetters; }
	public void setSortLetters(String sortLetters) { this.sortLetters = sortLetters; }
	public int getCheck() { return check; }
	public void setCheck(int check) { this.check = check; }
}
