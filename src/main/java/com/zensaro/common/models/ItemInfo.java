/*
 * Base list item used by spinners, selection lists and ClassInfo. id and name start as empty
 * strings and check starts false, so adapters can read them without null checks.
 */
package com.zensaro.common.models;

/**
 * 列表项: 编码、名称、是否选中
 */
public class ItemInfo {
	private String id = "";
	private String name = "";
	private boolean check = false;

	public String getID() {
		return id;
	}
	public void setID(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean getCheck() {
		return check;
	}
	public void setCheck(boolean check) {
		this.check = check;
	}
}
