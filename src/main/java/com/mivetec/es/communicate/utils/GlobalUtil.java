/*
 * Static settings: a mutable user-ID width that every reader of this class shares, and a timeout
 * setter that only forwards to ClientCnxn.
 */
package com.mivetec.es.communicate.utils;

import com.mivetec.es.communicate.core.ClientCnxn;

/**
 * Settings shared by client and header: the fixed width of the user-ID fields and the connection timeout.
 */
public class GlobalUtil {
	private static byte maxLengthOfUserID = 20;

	public static byte getMaxLengthOfUserID() {
		return maxLengthOfUserID;
	}

	/**
	 * Stored as a byte, so the width can be at most 127.
	 */
	public static void setMaxLengthOfUserID(byte length) {
		maxLengthOfUserID = length;
	}

	public static void setTimeOutSecond(int second) {
		ClientCnxn.setTimeOutSecond(second);
	}
}
