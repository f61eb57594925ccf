package com.dramenia.UnionPayLib.basestructer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;

import java.util.HexFormat;

import org.junit.Test;

/** J11 and J12: OTA framing and the ISO 8583 message, on the plain JVM. */
public class CupmobileMessageTest {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final byte[] SESSION = { 1, 2, 3, 4 };

	@Test
	public void otaPackageIsFramedAndReadBack() throws Exception {
		byte[] data = new byte[1234];
		data[0] = 0x55;
		byte[] frame = new CupmobileOTAPackage(SESSION, data).toByteArray();

		assertEquals("020102030400001234", HEX.formatHex(frame, 0, 9));
		assertEquals(1 + 4 + 4 + 1234 + 2, frame.length);
		byte xor = 0;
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
		assertOtaError(() -> new CupmobileOTAPackage(new byte[3], good));
		for (int index : new int[] { 0, 8, good.length - 2, good.length - 1 }) {
			byte[] bad = good.clone();
			bad[index] ^= 0x01;
			assertOtaError(() -> CupmobileOTAPackage.buildCupmobileOTAPackage(bad));
		}
	}

	private static void assertOtaError(Call call) throws Exception {
		try {
			call.run();
			fail("a bad frame was accepted");
		} catch (UnionPayPaymentException e) {
			assertEquals(1, e.getErrorCode());
		}
	}

	interface Call {
		void run() throws Exception;
	}

	@Test
	public void iso8583MessageSetsOneBitmapBitPerDomain() throws Exception {
		CupmobileISO8583Message message = new CupmobileISO8583Message("0200");
		message.addData(CupmobileISO8583Message.DOMAIN_PRIMARYACCOUNTNUMBER, "62");
		message.addData(CupmobileISO8583Message.DOMAIN_ICRELATEDDATA, new byte[] { (byte) 0x9F });
		message.addData(64, new byte[] { 0x01 });

		assertEquals("0200" + "4000000000000201" + "3632" + "9F" + "01", HEX.formatHex(message.toByteArray()));
		for (int domain : new int[] { 0, 65 }) {
			try {
				message.addData(domain, "x");
				fail("domain " + domain + " was taken");
			} catch (UnionPayPaymentException e) {
				assertEquals(2, e.getErrorCode());
			}
		}
	}
}
