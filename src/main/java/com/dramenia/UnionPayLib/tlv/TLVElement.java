/*
 * Holds one parsed data object as TLVParser builds it: the tag as text, the declared length and
 * the value bytes, which PBOCContext then stores by tag.
 */
package com.dramenia.UnionPayLib.tlv;

/**
 * One BER-TLV data object; the tag is upper-case hex, such as "9F26".
 */
public class TLVElement {

	private String mTag;
	private int mLength;
	private byte[] mValue;

	public TLVElement(String tag, int length, byte[] value) {
		mTag = tag;
		mLength = length;
		mValue = value;
	}

	public String getTag() {
		return mTag;
	}

	public int getLength() {
		return mLength;
	}

	public byte[] getValue() {
		return mValue;
	}
}
