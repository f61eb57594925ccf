/*
 * Drives the SD-card secure element from end to end through UPPCardAppInterface, SmartCardReader
 * and CupmobileDataPackage. The reader talks to a scripted card placed on a mount root, and each
 * test checks both the results and the exact APDU hex the card received. setUp scripts the answers
 * that most tests share, and each test adds or overrides its own. open powers the reader up,
 * selects and marks where the log starts, so sent shows only a test's own commands. tearDown
 * powers down, removes the card and clears the static PBOCContext, so nothing carries over into
 * the next test.
 */
package com.dramenia.UnionPayLib;

import static com.dramenia.UnionPayLib.ErrorCodes.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.dramenia.UnionPayLib.basestructer.BankCardInfo;
import com.dramenia.UnionPayLib.basestructer.CupmobileContex;
import com.dramenia.UnionPayLib.basestructer.CupmobileDataPackage;
import com.dramenia.UnionPayLib.basestructer.PBOCContext;
import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;
import com.dramenia.UnionPayLib.smartcard.SmartCardReader;
import com.dramenia.UnionPayLib.smartcard.SmartCardType;
import com.dramenia.UnionPayLib.tlv.TLVElement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Card;
import stubs.SdCard;

/** The secure element on the SD card, reached as an app reaches it, through the stand-in card. */
@RunWith(RobolectricTestRunner.class)
public class SdSecureElementTest {

	/**
	 * open checks that powerUp returns exactly these bytes.
	 */
	static final byte[] ATR = { 0x3B, 0x02, 0x14, 0x50 };
	static final String SELECT = "00A404000FA0000003334355502D4D4F42494C4500";
	static final String READ_CSN = "00B082000A";
	/**
	 * Ten bytes, matching READ_CSN's expected length of 0A.
	 */
	static final String CSN = "0123456789ABCDEF0123";
	static final String DATE = "20261216120000";
	/** Lc and the magic number made from DATE. */
	static final String MAGIC = "082026121612000080";
	static final String NUMBER = "6222021234567890";
	static final String TRACK2 = "6222021234567890D28122010000000000000000";
	static final String DKEY = "1122334455667788";
	static final String ENC = "E1E2E3E4E5E6E7E8";
	static final String MAC = "0102030405060708";
	/**
	 * Upper-case output, so formatted bytes compare equal to the upper-case hex constants.
	 */
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private Context context;
	private SmartCardReader reader;
	private Card card;
	private SdCard sd;
	/**
	 * How many commands had been sent before the test's own, as counted by open.
	 */
	private int from;

	/** A 116-byte F8 record with the card's 9000: track 3 is one byte repeated. */
	static String record(String name, String track3) {
		// Layout of the record: name 20 bytes zero-padded, number 8, FFFF 2, track 2 20, track 3
		// 54, expiry 2, 0000 2 and dynamic key 8, which adds up to 116.
		return HEX.formatHex(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 20)) + NUMBER + "FFFF" + TRACK2
				+ track3.repeat(54) + "2812" + "0000" + DKEY + "9000";
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The app interface gets the context before the SD reader is taken.
		UPPCardAppInterface.init(context);
		UPPCardAppInterface.getInstance();
		reader = SmartCardReader.getInstance(SmartCardType.SD);
		// Shared answers: select succeeds, the serial reads as CSN, slots 1 and 3 hold records
		// (slot 3 with an all-FF track 3), and the 801A key step succeeds. The 80FA00 and 80FA05
		// commands answer with ENC and MAC.
		card = new Card().script("00A4", "9000").script(READ_CSN, CSN + "9000")
				.script("80F80201", record("Salary", "99")).script("80F80203", record("Travel", "FF"))
				.script("801A", "9000").script("80FA00", ENC + "9000").script("80FA05", MAC + "9000");
		// The card sits on the external storage root, which is the first mount root searched.
		sd = new SdCard(Environment.getExternalStorageDirectory(), card, ATR);
	}

	@After
	public void tearDown() throws Exception {
		reader.powerDown();
		sd.remove();
		// PBOCContext is static, so elements added by one test would otherwise reach the next.
		PBOCContext.resetPBOC();
	}

	private void open() throws Exception {
		assertArrayEquals(ATR, reader.powerUp());
		reader.selectCupmobile();
		// Everything sent up to here, the select included, falls before from.
		from = card.sent().size();
	}

	/** The APDUs sent since open(). */
	private List<String> sent() {
		List<String> all = card.sent();
		return all.subList(from, all.size());
	}

	private String libPath() {
		// Holds the mount root stored by the last getCSN.
		return context.getSharedPreferences("LIB_PATH", Context.MODE_PRIVATE).getString("LIB_PATH", null);
	}

	private static String verify(String pin) {
		// Example: "123456" gives 0020000008 123456 FFFFFFFFFF 00; the three PIN bytes are padded
		// with FF to 8 bytes.
		return "0020000008" + pin + "FFFFFFFFFF00";
	}

	/** The MAC command over the text: 8 zero bytes, the text, 80, zeros to a multiple of 8. */
	private static String macApdu(String cla, String text) {
		// Example "ABC": (3 + 8) / 8 * 8 + 8 = 16 bytes of data, made of 8 zero bytes, 3 text
		// bytes, 80 and 4 zero bytes.
		int len = (text.length() + 8) / 8 * 8 + 8;
		return cla + String.format("FA0500%02X", len) + "0".repeat(16) + HEX.formatHex(text.getBytes()) + "80"
				+ "00".repeat(len - 9 - text.length()) + "00";
	}


	@Test
	public void getCsnReadsTheSerialNumberAndStoresTheMountRoot() throws Exception {
		assertEquals(CSN, UPPCardAppInterface.getInstance().getCSN(context));
		assertEquals(List.of(SELECT, READ_CSN), card.sent());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), libPath());
	}

	@Test
	public void getCsnFailsOnARefusedSelectAnEmptySerialAndNoCard() throws Exception {
		UPPCardAppInterface app = UPPCardAppInterface.getInstance();
		card.script("00A4", "6A82");
		// A 6A82 answer to the select gives 18, and the serial is never read.
		assertCode(18, () -> app.getCSN(context));
		assertEquals(List.of(SELECT), card.sent());
		card.script("00A4", "9000").script(READ_CSN, "00".repeat(10) + "9000");
		assertCode(19, () -> app.getCSN(context));
		// The first call stopped at the select, so all three reads came from the second call: an
		// all-zero serial is read three times before error 19.
		assertEquals(3, Collections.frequency(card.sent(), READ_CSN));
		sd.remove();
		assertCode(20, () -> app.getCSN(context));
		// With no card the stored mount root is cleared to an empty string.
		assertEquals("", libPath());
	}

	@Test
	public void theCardOnlyOnTheSecondMountRootServesGetCsnReaderCallsAndBuildXml() throws Exception {
		sd.remove();
		// SECONDARY_STORAGE must name a directory here; it is the second root that
		// GetSDCardMountRoots lists.
		File second = new File(System.getenv("SECONDARY_STORAGE"));
		sd = new SdCard(second, card, ATR);
		assertEquals(CSN, UPPCardAppInterface.getInstance().getCSN(context));
		assertEquals(second.getAbsolutePath(), libPath());
		// getCSN leaves the reader's search index at 0 even though the card was found on the
		// second root.
		assertEquals(0, reader.getSearchIndex());
		open();
		assertEquals(CSN, reader.getCardSerialNumber());
		CupmobileDataPackage pkg = new CupmobileDataPackage();
		pkg.setTransactionTypeName("Purchase");
		pkg.setTransactionSubmitTime(DATE);
		// buildXML on the open reader puts the serial number into cardSerialNumber.
		assertEquals(CSN, CupmobileXmlAnalysis.getElement(pkg.buildXML(reader, false)).get("cardSerialNumber"));
	}

	@Test
	public void pinCommandsAndTheirStatusWords() throws Exception {
		open();
		card.script("00200000", "9000").script("805E", "9000").script("802C", "9000")
				.script(verify("222222"), "63C2").script(verify("888888"), "6983").script(verify("777777"), "6C05");
		reader.verify("123456");
		// Lc 07 carries the old PIN's 3 bytes, FF and the new PIN's 3 bytes.
		reader.changePin("123456", "654321");
		// With no argument, verify sends the PIN that changePin just set, 654321 in the log.
		reader.verify();
		// With no arguments, unblockPIN sends 123456 padded with FF in both 8-byte blocks.
		reader.unblockPIN();
		reader.unblockPIN("111111", "222222");
		assertTrue(reader.isIcPinValid());
		// verify now sends 222222, the new PIN from the last unblock, and its 63C2 answer gives
		// 3618 with the count 2 in the message.
		UnionPayPaymentException e = assertCode(3618, () -> reader.verify());
		assertEquals("SD卡密码错误，还剩2次", e.getMessage());
		// A failed verify turns isIcPinValid false.
		assertFalse(reader.isIcPinValid());
		assertCode(229, () -> reader.verify("888888"));
		// 6C05 gives 3617, and the log shows that verify is not sent again with a new length.
		assertCode(3617, () -> reader.verify("777777"));
		assertEquals(List.of(verify("123456"), "805E010007123456FF65432100", verify("654321"),
				"802C000010" + "123456FFFFFFFFFF".repeat(2) + "00",
				"802C000010111111FFFFFFFFFF222222FFFFFFFFFF00", verify("222222"), verify("888888"),
				verify("777777")), sent());
	}

	@Test
	public void bankCardSlotsComeFromTheEntryBitmapAndTheRecords() throws Exception {
		open();
		// These scripts give the entry bitmap 5FFF, slot 0 the Home record and slot 2 a two-byte
		// answer; the default index file reads back as 03.
		card.script("80F2000102", "5FFF9000").script("80F80200", record("Home", "FF")).script("80F80202", "00119000")
				.script("00D6", "9000").script("00B0830008", "03000000000000009000").script("80D40124", "9000")
				.script("00DC", "9000");
		List<BankCardInfo> cards = reader.getBankCardInfoList(DATE);
		// The 5FFF bitmap leads to reading only slots 1 and 3, in that order, and each card keeps
		// its slot as its index.
		assertEquals(2, cards.size());
		BankCardInfo first = cards.get(0);
		assertEquals(1, first.getIndex());
		assertEquals("Salary", first.getCardName());
		assertEquals(NUMBER, first.getCardNumber());
		assertEquals(TRACK2, first.getTrack2());
		assertEquals("99".repeat(54), first.getTrack3());
		assertEquals("2812", first.getValidDate());
		assertEquals(DKEY, first.getDynamicKey());
		assertEquals(3, cards.get(1).getIndex());
		// A track 3 made only of FF bytes comes back as null.
		assertNull(cards.get(1).getTrack3());
		// Slot 2's two-byte answer is too short to be a record and gives 22.
		assertCode(22, () -> reader.getBankCardInfo(2, DATE));
		// The default card's record is read from slot 0.
		assertEquals("Home", reader.getDefaultBankCardInfo(DATE).getCardName());
		// setDefaultBankCard writes 03 and seven zero bytes to the binary file that
		// getDefaultBankCardIndex then reads.
		reader.setDefaultBankCard(3);
		assertEquals(3, reader.getDefaultBankCardIndex());
		// The name is filtered to "MyCard" and padded with zeros to 20 bytes (Lc 14).
		reader.updateCardName(1, "My Card!");
		// the card refuses clearing slot 2's name (unscripted): deleting still succeeds
		reader.deleteBankcard(2);
		// Deleting writes 108 FF bytes over record 2 and then 20 FF bytes as its name; that last
		// write gets no scripted answer.
		assertEquals(List.of("80F2000102", "80F80201" + MAGIC + "00", "80F80203" + MAGIC + "00",
				"80F80202" + MAGIC + "00", "80F80200" + MAGIC + "00", "00D6830008030000000000000000", "00B0830008",
				"80D4012414" + HEX.formatHex("MyCard".getBytes()) + "00".repeat(15),
				"00DC02246C" + "FF".repeat(108) + "00", "80D4022414" + "FF".repeat(20) + "00"), sent());
	}

	@Test
	public void cryptoGoesThroughTheCardInChunks() throws Exception {
		open();
		// Scripts the continued, first and middle chunk commands, the last MAC chunk, and a
		// decryption whose plaintext ends in zeros.
		card.script("80FA02", "A1A29000").script("80FA000008AB", "68690000000000009000").script("80FA07", "EE9000")
				.script("80FA03", "EE9000").script("80FA01", DKEY + "9000");
		// 230 characters go out as a 224-byte chunk with P1 02 and a last 6-byte chunk with P1 00,
		// zero-padded to 8. The result joins the two chunk answers.
		assertEquals("A1A2" + ENC, reader.encryptMessage("x".repeat(230), DATE));
		// The card returns 6869 followed by zero bytes; the zeros are dropped and the result reads
		// as "hi".
		assertEquals("hi", reader.decryptMessage("AB".repeat(8), DATE));
		// The PIN block is a length byte 06, then the digits, then FF up to 8 bytes.
		assertEquals(ENC, reader.encryptPIN("123456", DATE));
		assertEquals(MAC, reader.calcMAC("ABC", DATE));
		// 455 characters split as a first chunk of 8 zero bytes plus 216 characters (P1 07), a
		// middle chunk of 224 (P1 03) and a last chunk of 15 plus 80 (P1 01). Only the last
		// chunk's answer becomes the MAC.
		assertEquals(DKEY, reader.calcMAC("x".repeat(455), DATE));
		// Before each operation the log shows an 801A command, whose P1 is 13 for encryption, 17
		// for decryption, 14 for the PIN and 15 for the MAC.
		assertEquals(List.of("801A1301" + MAGIC + "00", "80FA0200E0" + "78".repeat(224) + "00",
				"80FA000008" + "78".repeat(6) + "000000", "801A1701" + MAGIC + "00", "80FA000008" + "AB".repeat(8) + "00",
				"801A1401" + MAGIC + "00", "80FA00000806123456FFFFFFFF00", "801A1501" + MAGIC + "00",
				macApdu("80", "ABC"), "801A1501" + MAGIC + "00", "80FA0700E0" + "00".repeat(8) + "78".repeat(216) + "00",
				"80FA0300E0" + "78".repeat(224) + "00", "80FA010010" + "78".repeat(15) + "8000"), sent());
		// A 6C02 answer makes the reader send the same chunk again with Le 02, and the result
		// stays the same.
		card.script("80FA02", "6C02").script("80FA0200E0" + "78".repeat(224) + "02", "A1A29000");
		assertEquals("A1A2" + ENC, reader.encryptMessage("x".repeat(230), DATE));
	}

	@Test
	public void rawAccessPbocCommandsAndHolderInfo() throws Exception {
		open();
		card.script("0084", "6108").script("00C0000008", DKEY + "9000").script("80E2000002AABB00", "6C02")
				.script("80E2000002AABB02", "C1C29000").script("00B2010C00", "6C04").script("00B2010C04", "A1A2A3A49000")
				.script("00DC", "9000").script("00D6", "9000").script("80F20002", "00039000")
				.script("80A8", "800212349000").script("80CA9F79", "9F79060000000100009000").script("80AE", "9F2601019000")
				.script("0082", "9000").script("00B0810040", "31".repeat(64) + "9000").script("8050", "90");
		// A 6108 answer is followed by a GET RESPONSE with Le 08, and its data is returned.
		assertEquals(DKEY, HEX.formatHex(reader.sendDirectAPDU(HEX.parseHex("0084000008"))));
		assertEquals("C1C2", HEX.formatHex(reader.sendDirectAPDU(HEX.parseHex("80E2000002AABB00"))));
		// The first read goes out with Le 00; the 6C04 answer brings a second read with Le 04.
		assertEquals("A1A2A3A4", HEX.formatHex(reader.readRecord(1, 1)));
		// The second argument becomes P1 and the first gives P2 24, that is (4 << 3) | 4.
		reader.updateRecord(4, 1, new byte[] { (byte) 0xAB });
		// P1 85 is 0x80 | 5, and P2 is the offset 0x10.
		reader.updateBinary(5, 0x10, new byte[] { 1, 2 });
		// The first ten digits of NUMBER are sent as ASCII with Le 02, and the answer 0003 is
		// returned as 0x30000.
		assertEquals(0x30000, reader.getBankCardFileEntry(NUMBER));
		assertEquals("80021234", HEX.formatHex(reader.getProcessingOptions(new byte[] { (byte) 0x83, 0 })));
		// The value of the 9F79 object comes back as 12 hex digits.
		assertEquals("000000010000", reader.getCashBanlance());
		assertEquals("9F260101", HEX.formatHex(reader.generateAC((byte) 0x40, new byte[] { 1, 2, 3 })));
		// A bare 9000 answer gives an empty string.
		assertEquals("", reader.externalAuth(HEX.parseHex(MAC)));
		assertEquals("31".repeat(64), reader.getCardHolderInfo());
		// A one-byte answer, 90, gives 22.
		assertCode(22, () -> reader.sendDirectAPDU(HEX.parseHex("8050000000")));
		assertEquals(List.of("0084000008", "00C0000008", "80E2000002AABB00", "80E2000002AABB02", "00B2010C00",
				"00B2010C04", "00DC012401AB00", "00D6851002010200", "80F200020A" + HEX.formatHex("6222021234".getBytes()) + "02",
				"80A8000002830000", "80CA9F7900", "80AE40000301020300", "0082000008" + MAC + "00", "00B0810040",
				"8050000000"), sent());
	}

	@Test
	public void buildXmlForABankCardPowerCyclesEncryptsThroughTheCardAndMacsLast() throws Exception {
		CupmobileDataPackage pkg = new CupmobileDataPackage();
		pkg.setTransactionTypeName("Purchase");
		pkg.setTransactionSubmitTime(DATE);
		pkg.setMerchantId("M0000001");
		pkg.setTerminalId("T0000001");
		pkg.setTransactionOrderId("ORD0001");
		pkg.setTransactionAmount("000000001000");
		pkg.setTransactionAmountCurrency("156");
		pkg.setTransactionPin("123456");
		pkg.setBankCardIndex(3);
		// No open was called first, so buildXML powers up and selects on its own.
		Hashtable<String, String> xml = CupmobileXmlAnalysis.getElement(pkg.buildXML(reader, false));

		assertEquals("UPCards", xml.get("cupMobileapplication"));
		assertEquals("Purchase.APReq", xml.get("transactiontype"));
		assertEquals(ENC, xml.get("accountNumber1"));
		assertEquals(ENC, xml.get("terminalid"));
		assertEquals(ENC, xml.get("pin"));
		// Track 2 and the dynamic key come from slot 3's record without encryption.
		assertEquals(TRACK2, xml.get("track2Data"));
		assertEquals(DKEY, xml.get("dynamicKeyData"));
		assertEquals(CSN, xml.get("cardSerialNumber"));
		assertEquals(MAC, xml.get("mac"));
		List<String> sent = sent();
		assertEquals(List.of(SELECT, READ_CSN, "80F80203" + MAGIC + "00"), sent.subList(0, 3));
		// The account number is encrypted as its 16 ASCII bytes in one chunk.
		assertTrue(sent.contains("80FA000010" + HEX.formatHex(NUMBER.getBytes()) + "00"));
		assertTrue(sent.contains("80FA00000806123456FFFFFFFF00"));
		// The MAC covers the submit time, six ENC values, TRACK2 and CSN joined by single spaces,
		// and it is the last command sent.
		assertEquals(macApdu("80", DATE + (" " + ENC).repeat(6) + " " + TRACK2 + " " + CSN), sent.get(sent.size() - 1));
		assertEquals("T0000001", CupmobileContex.getLastTerminalId());
		assertEquals("000000001000", CupmobileContex.getLastTransactionAmount());
		// The context keeps the plain account number, not its encrypted form.
		assertEquals(NUMBER, CupmobileContex.getLastAccountNumber1());
		assertEquals(DATE, CupmobileContex.getLastTransactionSubmitTime());
		// The reader is no longer open after buildXML, so reading fails with 20.
		assertCode(20, () -> reader.readBinary(2, 10));
	}

	@Test
	public void buildXmlForAVirtualCardTakesPbocDataOnChannel1WithoutPowerCycle() throws Exception {
		open();
		// Channel 1 uses CLA 01 for plain commands and 81 for the 80-class ones.
		card.script("01A4", "9000").script("01" + READ_CSN.substring(2), CSN + "9000").script("811A", "9000")
				.script("81FA00", ENC + "9000").script("81FA05", MAC + "9000");
		// The account number carries a trailing F; 5F24 holds the expiry and 5F34 the sequence
		// number.
		PBOCContext.add(new TLVElement("5A", 9, HEX.parseHex("62220212345678901F")));
		PBOCContext.add(new TLVElement("57", 14, HEX.parseHex("6222021234567890D2812201000F")));
		PBOCContext.add(new TLVElement("5F24", 3, HEX.parseHex("281231")));
		PBOCContext.add(new TLVElement("5F34", 1, new byte[] { 1 }));
		CupmobileDataPackage pkg = new CupmobileDataPackage();
		pkg.setTransactionTypeName("Purchase");
		pkg.setTransactionSubmitTime(DATE);
		pkg.setTransactionResponseCode("00");
		Hashtable<String, String> xml = CupmobileXmlAnalysis.getElement(pkg.buildXML(reader, true));

		assertEquals(ENC, xml.get("accountNumber1"));
		assertEquals(ENC, xml.get("track2Data"));
		assertEquals(ENC, xml.get("expireDate"));
		assertEquals("00", xml.get("responseCode"));
		// A 5F34 value of 1 becomes "001".
		assertEquals("001", xml.get("ICNumber"));
		assertEquals(CSN, xml.get("cardSerialNumber"));
		assertEquals(MAC, xml.get("mac"));
		// The trailing F is stripped, leaving 17 digits.
		assertEquals("62220212345678901", CupmobileContex.getLastAccountNumber1());
		List<String> sent = sent();
		// The virtual path opens channel 1 with its own select and does no power cycle.
		assertEquals("01" + SELECT.substring(2), sent.get(0));
		// Expiry 281231 is encrypted as the ASCII text "2812", zero-padded to 8 bytes.
		assertTrue(sent.contains("81FA000008" + HEX.formatHex("2812".getBytes()) + "0000000000"));
		assertEquals(macApdu("81", DATE + " " + ENC + " 00 " + ENC + " " + CSN + " " + ENC + " 001"), sent.get(sent.size() - 1));
		// The reader stays open after buildXML and still reads the serial number.
		assertEquals(CSN, reader.getCardSerialNumber());
	}
}
