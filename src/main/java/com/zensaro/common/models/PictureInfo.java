/*
 * Pairs a picture's name with its location; both default to empty strings rather than null.
 */
package com.zensaro.common.models;

/**
 * 待发送的图片: 本地路径为空表示空位
 */
public class PictureInfo {
	private String name = "";
	private String location = "";

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
}
