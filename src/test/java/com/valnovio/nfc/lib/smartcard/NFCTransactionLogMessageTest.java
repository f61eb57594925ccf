/*
 * Checks that NFCTransactionLogMessage.getvalue cuts a raw log record into fields by the tags and
 * lengths of a data object list. It also checks how TLVParser reads BER-TLV multi-byte tags,
 * long-form lengths and input that stops part-way through an element.
 */
package com.valnovio.nfc.lib.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dramenia.UnionPayLib.tlv.TLVElement;
import com.dramenia.UnionPayLib.tlv.TLVParser;
import com.dramenia.UnionPayLib.tlv.TLVParserException;

import java.io.ByteArrayInputStream;
import java.util.HexFormat;
import java.util.Vector;

import org.junit.Test;

/** A transaction-log record read by its data object list; the BER-TLV rules it rests on. */
public class NFCTransactionLogMessageTest {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	@Test
	public void logRecordIsReadByItsDataObjectList() throws Exception {
		// Each list entry gives only a tag and a length, with a null value. The record is those
		// values placed end to end in the same order: 3+3+6+1+4+1 = 18 bytes.
		Vector<TLVElement> dol = new Vector<TLVElement>();
		dol.add(new TLVElement("9A", 3, null));
		dol.add(new TLVElement("9F21", 3, null));
		dol.add(new TLVElement("9F02", 6, null));
		dol.add(new TLVElement("DF01", 1, null));
		dol.add(new TLVElement("9F4E", 4, null));
		dol.add(new TLVElement("9C", 1, null));

		// The DF01 byte is read past but no getter asserts it. No entry here fills the transaction
		// counter, so it stays null.
		NFCTransactionLogMessage log = NFCTransactionLogMessage.getvalue(dol,
				HEX.parseHex("261216" + "120130" + "000000001000" + "77" + "53686F70" + "00"));

		assertEquals("261216", log.getTransactionDate());
		assertEquals("120130", log.getTransactionTime());
		assertEquals("000000001000", log.getAmount());
		assertEquals("53686F70", log.getMerchantName());
		assertEquals("00", log.getTransactionType());
		assertNull(log.getTransactionCounter());
	}

	@Test
	public void berTlvTagsAndLengthsAreRead() throws Exception {
		// 9F26 is a two-byte tag because the low five bits of 9F are all set. CC has them clear,
		// so it is a one-byte tag. In DF 81 01, the 1F bits of DF and the high bit of 81 carry the
		// tag on to 01. The next bytes, 81 01, are a long-form length: 81 means one length byte
		// follows, giving 1. After 5A, the bytes 82 00 03 give a two-byte length of 3.
		Vector<TLVElement> elements = new TLVParser(new ByteArrayInputStream(
				HEX.parseHex("9F260201FF" + "CC0100" + "DF8101" + "8101AB" + "5A820003010203"))).parseAllTLVElement();

		assertEquals(4, elements.size());
		assertEquals("9F26", elements.get(0).getTag());
		assertEquals("01FF", HEX.formatHex(elements.get(0).getValue()));
		assertEquals("CC", elements.get(1).getTag());
		assertEquals("DF8101", elements.get(2).getTag());
		assertEquals("AB", HEX.formatHex(elements.get(2).getValue()));
		assertEquals(3, elements.get(3).getLength());
		// 9F needs a second tag byte. 5A has no length. 5A 02 01 is one value byte short. 5A 81
		// lacks the length byte that 81 announces. Each is expected to throw rather than return
		// part of an element.
		for (String truncated : new String[] { "9F", "5A", "5A0201", "5A81" }) {
			try {
				new TLVParser(new ByteArrayInputStream(HEX.parseHex(truncated))).parseAllTLVElement();
				fail(truncated + " was read whole");
			} catch (TLVParserException expected) {
			}
		}
	}
}
