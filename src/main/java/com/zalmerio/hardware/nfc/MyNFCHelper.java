package com.zalmerio.hardware.nfc;

import android.nfc.NdefRecord;
import android.nfc.Tag;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * NFC helpers: tag id as hex text, NFC Forum text records.
 */
public class MyNFCHelper {
	// 卡号: tag ID 的十六进制大写字符串
	public static String getTagID(Tag tag) {
		StringBuilder sb = new StringBuilder();
		// The & 0xFF keeps negative bytes from sign-extending. For example, byte -1 gives "FF",
		// and an ID of {0x04, 0xA1} gives "04A1".
		for (byte b : tag.getId())
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}

	// RTD_TEXT 记录: 状态字节 (编码位 + 语言码长度), 语言码, 文本
	public static NdefRecord newTextRecord(String text, Locale locale, boolean encodeInUtf8) {
		byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
		byte[] textBytes = text.getBytes(Charset.forName(encodeInUtf8 ? "UTF-8" : "UTF-16"));
		byte[] data = new byte[1 + langBytes.length + textBytes.length];
		// Bit 7 set means UTF-16, and the low bits hold the language code length. For example,
		// "en" gives 0x02 in UTF-8 and 0x82 in UTF-16.
		data[0] = (byte) ((encodeInUtf8 ? 0 : (1 << 7)) + langBytes.length);
		System.arraycopy(langBytes, 0, data, 1, langBytes.length);
		System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);
		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
	}
}
