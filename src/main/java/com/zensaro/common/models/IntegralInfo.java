/*
 * Holds one integral record. The id, description and time strings start empty, and the int type
 * and integral values start at 0, so unset fields never read as null.
 */
package com.zensaro.common.models;

/**
 * 积分明细
 */
public class IntegralInfo {
	private String id = "";
	private String description = "";
	private String time = "";
	private int type = 0;
	private int integral = 0;

	public void setID(String id) {
		this.id = id;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setIntegral(int integral) {
		this.integral = integral;
	}
}
