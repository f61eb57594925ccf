/*
 * Keeps one process-wide table of PBOC tag values: add fills it, get reads it, and every caller
 * shares it until resetPBOC clears it.
 */
package com.dramenia.UnionPayLib.basestructer;

import com.dramenia.UnionPayLib.tlv.TLVElement;

import java.util.Hashtable;

/**
 * The PBOC data objects read from the card in this session, by tag.
 */
public class PBOCContext {

	private static Hashtable<String, byte[]> mTagValues = new Hashtable<String, byte[]>();

	private PBOCContext() {
	}

	public static void resetPBOC() {
		mTagValues.clear();
	}

	public static void add(TLVElement element) {
		// A tag added again replaces its earlier value. The tag string is the key, so "9F26" and
		// "9f26" are two different entries.
		mTagValues.put(element.getTag(), element.getValue());
	}

	/**
	 * Returns null for a tag not held.
	 */
	public static byte[] get(String tag) {
		return mTagValues.get(tag);
	}
}
