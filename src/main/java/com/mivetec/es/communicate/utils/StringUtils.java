/*
 * Blank means null, empty, or made only of characters that trim removes, such as spaces.
 */
package com.mivetec.es.communicate.utils;

public class StringUtils {
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
