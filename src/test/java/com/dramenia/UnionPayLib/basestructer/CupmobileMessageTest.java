/*
 * Builds OTA frames and an ISO 8583 message on the plain JVM and checks their exact bytes. A frame
 * is also read back, and copies with single bytes corrupted are checked to be refused.
 */
package com.dramenia.UnionPayLib.basestructer;

import static com.dramenia.UnionPayLib.ErrorCodes.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HexFormat;

import org.junit.Test;

/** OTA framing and the ISO 8583 message, on the plain JVM. */
public class CupmobileMessageTest {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final byte[] SESSION = { 1, 2, 3, 4 };

	@Test
	public void otaPackageIsFramedAndReadBack() throws Exception {
		byte[] data = new byte[1234];
		data[0] = 0x55;
		byte[] frame = new CupmobileOTAPackage(SESSION, data).toByteArray();

		// Start byte 02, the four session-key-id bytes, then the length 1234 written as the
		// decimal digits 00001234.
		assertEquals("020102030400001234", HEX.formatHex(frame, 0, 9));
		// Plus one check byte and the END byte.
		assertEquals(1 + 4 + 4 + 1234 + 2, frame.length);
		byte xor = 0;
		// The check byte is the XOR of every byte before it.
		for (int i = 0; i < frame.length - 2; i++) {
			xor ^= frame[i];
		}
		assertEquals(xor, frame[frame.length - 2]);
		assertEquals(CupmobileOTAPackage.END, frame[frame.length - 1]);

		CupmobileOTAPackage read = CupmobileOTAPackage.buildCupmobileOTAPackage(frame);
		assertArrayEquals(SESSION, read.getSessionKeyID());
		assertArrayEquals(data, read.getData());
	}

	@Test
	public void otaFrameErrorsGiveCode1() throws Exception {
		byte[] good = new CupmobileOTAPackage(SESSION, new byte[] { 9, 8, 7 }).toByteArray();
		// A session key id of three bytes instead of four is refused.
		assertCode(1, () -> new CupmobileOTAPackage(new byte[3], good));
		// Flipping one bit in the start byte, the last length byte, the check byte or END each
		// gives code 1.
		for (int index : new int[] { 0, 8, good.length - 2, good.length - 1 }) {
			byte[] bad = good.clone();
			bad[index] ^= 0x01;
			assertCode(1, () -> CupmobileOTAPackage.buildCupmobileOTAPackage(bad));
		}
	}

	@Test
	public void iso8583MessageSetsOneBitmapBitPerDomain() throws Exception {
		CupmobileISO8583Message message = new CupmobileISO8583Message("0200");
		message.addData(CupmobileISO8583Message.DOMAIN_PRIMARYACCOUNTNUMBER, "62");
		message.addData(CupmobileISO8583Message.DOMAIN_ICRELATEDDATA, new byte[] { (byte) 0x9F });
		message.addData(64, new byte[] { 0x01 });

		// MTI 0200, then the 8-byte bitmap: 0x40 in byte 1 marks domain 2, 0x02 in byte 7 marks
		// the IC-data domain 55, and 0x01 in byte 8 marks domain 64; the field bytes follow in
		// domain order, with the account number as ASCII.
		assertEquals("0200" + "4000000000000201" + "3632" + "9F" + "01", HEX.formatHex(message.toByteArray()));
		// Domains outside 1 to 64 give code 2.
		assertCode(2, () -> message.addData(0, "x"));
		assertCode(2, () -> message.addData(65, "x"));
	}
}
