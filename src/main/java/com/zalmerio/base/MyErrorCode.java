/*
 * Integer status codes in which only 0 means success; isSuccess tests a code against that single
 * value.
 */
package com.zalmerio.base;

public class MyErrorCode {
	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_INVALID_ID = 1;
	public static final int ERROR_INVALID_PASSWORD = 2;
	public static final int ERROR_INVALID_PARAM = 3;
	public static final int ERROR_CONNECT_FAIL = 4;
	public static final int ERROR_NODATA = 5;
	public static final int ERROR_FAIL = 6;
	public static final int ERROR_NOT_SUPPORT = 7;
	public static final int ERROR_DUPLICATE_OPERATION = 8;
	public static final int ERROR_NO_NETWORK=9;
	public static final int ERROR_OFFLINE=10;
	public static final int ERROR_OUTTIME=11;
	
	//服务器可能返回的用户未登陆错误信息
	public static final int ERROR_NO_LOGIN=12;
	
	public static final int ERROR_UNKNOWN=99;
	
	/**
	 * Only ERROR_SUCCESS (0) yields true, so every other value, including ERROR_UNKNOWN (99) or a
	 * number not listed here, counts as failure.
	 */
	public static boolean isSuccess(int errorcode){
		if (errorcode == ERROR_SUCCESS) {
			return true;
		}else {
			return false;
		}
	}
	
}
