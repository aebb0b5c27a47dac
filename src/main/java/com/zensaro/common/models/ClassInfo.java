/*
 * Adds an int flag, default 0, to ItemInfo's code, name and check state.
 */
package com.zensaro.common.models;

/**
 * 班级: flag 1 任教班级, 0 管理班级
 */
public class ClassInfo extends ItemInfo {
	private int flag = 0;

	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
}
