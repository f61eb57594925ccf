/*
 * Walks an input stream to its end and turns each data object into a TLVElement, kept in stream
 * order. A stream that ends between objects ends parsing normally, while one that ends inside an
 * object throws. Any read failure is rethrown as TLVParserException.
 */
package com.dramenia.UnionPayLib.tlv;

import com.dramenia.UnionPayLib.util.StringEncode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads BER-TLV data objects one after another: a tag whose first byte has its low five bits set
 * goes on while bit 8 of the next byte is set; a length is one byte, or 0x81 or 0x82 followed by
 * one or two bytes.
 */
public class TLVParser {

	private InputStream mIn;

	public TLVParser(InputStream in) {
		mIn = in;
	}

	public Vector<TLVElement> parseAllTLVElement() throws TLVParserException {
		Vector<TLVElement> elements = new Vector<TLVElement>();
		try {
			int first;
			// End of stream is the normal end only at the start of a tag; an empty stream gives an
			// empty vector.
			while ((first = mIn.read()) >= 0) {
				ByteArrayOutputStream tag = new ByteArrayOutputStream();
				tag.write(first);
				// Example: 9F 26 has low bits 0x1F, so 0x26 is read, and its clear bit 8 ends the
				// tag as "9F26". 5A has low bits 0x1A and stays a one-byte tag.
				if ((first & 0x1F) == 0x1F) {
					int next;
					do {
						next = readByte();
						tag.write(next);
					} while ((next & 0x80) != 0);
				}
				int length = readByte();
				if (length == 0x81) {
					length = readByte();
				} else if (length == 0x82) {
					// The left operand is read first, so 82 01 04 gives (0x01 << 8) | 0x04 = 260.
					length = (readByte() << 8) | readByte();
				} else if (length > 0x7F) {
					// 0x80 and 0x83 to 0xFF are refused, and the length byte goes into the
					// exception in hex, for example "83".
					throw new TLVParserException("TLV length not supported", Integer.toHexString(length));
				}
				byte[] value = new byte[length];
				for (int i = 0; i < length; i++) {
					value[i] = (byte) readByte();
				}
				elements.add(new TLVElement(StringEncode.hexEncode(tag.toByteArray()), length, value));
			}
		} catch (IOException e) {
			// Only the I/O message is carried over into the parser exception.
			throw new TLVParserException("TLV read fail", e.getMessage());
		}
		return elements;
	}

	private int readByte() throws IOException, TLVParserException {
		int b = mIn.read();
		if (b < 0) {
			throw new TLVParserException("TLV data truncated");
		}
		return b;
	}
}
