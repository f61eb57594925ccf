/*
 * Checks how buildBankCardInfo cuts a fixed 116-byte card record into named fields. It also checks
 * that BankCardBrief survives Android Parcel writing and reading, alone and in a typed array.
 * Records come from record(), so each field's offset and filler is known and the getters' hex and
 * text conversions can be traced.
 */
package com.dramenia.UnionPayLib.basestructer;

import static com.dramenia.UnionPayLib.ErrorCodes.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bank-card record read from the card, and the brief handed between screens. */
@RunWith(RobolectricTestRunner.class)
public class BankCardInfoTest {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	/** name (20) + number (10) + track 2 (20) + track 3 (54) + valid date (2) + RFU (2) + dynamic key (8). */
	static byte[] record(String name, String number, String track3) throws Exception {
		// 20 + 10 + 20 + 54 + 2 + 2 + 8 = 116 bytes, at offsets 0, 20, 30, 50, 104, 106 and 108.
		byte[] record = new byte[116];
		byte[] n = name.getBytes("UTF-8");
		// The name is UTF-8, zero-padded to 20 bytes.
		System.arraycopy(n, 0, record, 0, n.length);
		System.arraycopy(HEX.parseHex(number), 0, record, 20, 10);
		Arrays.fill(record, 30, 50, (byte) 0x11);
		// Only the first two track-3 bytes are set, and the other 52 stay zero.
		System.arraycopy(HEX.parseHex(track3), 0, record, 50, 2);
		record[104] = 0x28;
		record[105] = 0x12;
		Arrays.fill(record, 108, 116, (byte) 0xAB);
		return record;
	}

	@Test
	public void recordIsSplitIntoItsFields() throws Exception {
		// The number's trailing FF padding is stripped to 16 digits, the date bytes 28 12 read as
		// 2812, and track 3 is all 54 bytes as 108 hex digits.
		BankCardInfo info = BankCardInfo.buildBankCardInfo(3, record("工行卡", "6222000011112222FFFF", "1234"));

		assertEquals(3, info.getIndex());
		assertEquals("工行卡", info.getCardName());
		assertEquals("6222000011112222", info.getCardNumber());
		assertEquals("1111111111111111111111111111111111111111", info.getTrack2());
		assertEquals(108, info.getTrack3().length());
		assertEquals("2812", info.getValidDate());
		assertEquals("ABABABABABABABAB", info.getDynamicKey());
	}

	@Test
	public void emptyTrack3IsDroppedAndShortRecordsRefused() throws Exception {
		// A track 3 that begins FFFF or 0000 counts as empty and becomes null.
		assertNull(BankCardInfo.buildBankCardInfo(1, record("", "00000000000000000000", "FFFF")).getTrack3());
		assertNull(BankCardInfo.buildBankCardInfo(1, record("", "00000000000000000000", "0000")).getTrack3());
		// One byte short of 116 gives code 22.
		assertCode(22, () -> BankCardInfo.buildBankCardInfo(1, new byte[115]));
	}

	@Test
	public void briefsSurviveAParcelAloneAndAsAnArray() {
		Parcel parcel = Parcel.obtain();
		new BankCardBrief(2, "工行卡", "6222000011112222").writeToParcel(parcel, 0);
		parcel.writeTypedArray(new BankCardBrief[] { new BankCardBrief(1, "A", "1"), new BankCardBrief(3, "B", "3") }, 0);
		// Rewound so that reading follows write order: the single brief first, then the array.
		parcel.setDataPosition(0);

		BankCardBrief brief = BankCardBrief.CREATOR.createFromParcel(parcel);
		assertEquals(2, brief.getIndex());
		assertEquals("工行卡", brief.getName());
		assertEquals("6222000011112222", brief.getAccountNumber());
		BankCardBrief[] briefs = parcel.createTypedArray(BankCardBrief.CREATOR);
		assertEquals(2, briefs.length);
		assertEquals(3, briefs[1].getIndex());
		assertEquals("B", briefs[1].getName());
		parcel.recycle();
	}
}
