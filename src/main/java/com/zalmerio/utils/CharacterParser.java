/*
 * Turns Chinese text into ASCII pinyin through an ICU transliterator that is created once and
 * shared through the singleton.
 */
package com.zalmerio.utils;

import android.icu.text.Transliterator;

/**
 * Pinyin of Chinese text (ICU's Han-Latin transliteration, tone marks removed).
 */
public class CharacterParser {

	private static CharacterParser instance;
	private Transliterator transliterator;

	public static synchronized CharacterParser getInstance() {
		if (instance == null) instance = new CharacterParser();
		return instance;
	}

	private synchronized String getSelling(String chs) {
		// Han-Latin gives pinyin with tone marks, and Latin-ASCII then strips them to plain
		// letters.
		if (transliterator == null) transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
		return transliterator.transliterate(chs);
	}

	/** Pinyin of the first character; the character itself when it has none. */
	public String getSellingFirst(String chs) {
		// Takes one code point rather than one char, so a surrogate pair stays whole; an empty
		// string throws here.
		String first = chs.substring(0, chs.offsetByCodePoints(0, 1));
		String pinyin = getSelling(first).trim();
		return pinyin.length() > 0 ? pinyin : first;
	}
}
