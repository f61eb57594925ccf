/*
 * Checked exception that can carry an extra message besides the detail message; printStackTrace
 * writes that extra message to standard error before the usual trace.
 */
package com.dramenia.UnionPayLib.tlv;

public class TLVParserException extends Exception {

	private String mExtMessage;

	public TLVParserException(String detailMessage) {
		super(detailMessage);
	}

	public TLVParserException(String detailMessage, String mExtMessage) {
		super(detailMessage);
		this.mExtMessage = mExtMessage;
	}
	
	public String getExtMessage() {
		return mExtMessage;
	}

	@Override
	public void printStackTrace() {
		// Prints "null" here after the one-argument constructor, because that constructor never
		// sets the extra message.
		System.err.println("TLVParser extMessage " + mExtMessage);
		super.printStackTrace();
	}
}
