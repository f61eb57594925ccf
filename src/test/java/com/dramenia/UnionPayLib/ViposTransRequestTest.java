/*
 * Runs the audio-jack POS requests against a scripted card reached through an AudioPos attached to
 * a VIPOS reader. Each test checks both the APDUs the card receives and the request XML built from
 * the card's replies. A request sends one 7E 70 transaction command whose data is a row of TLVs,
 * and zero-length tags ask the device to fill them in. The reply's tags land in PBOCContext and
 * are copied into the XML. setUp turns the wired headset on and attaches a device of type 0x09, so
 * every test starts connected; tearDown detaches it and clears PBOCContext.
 */
package com.dramenia.UnionPayLib;

import static com.dramenia.UnionPayLib.ErrorCodes.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.dramenia.UnionPayLib.basestructer.PBOCContext;
import com.dramenia.UnionPayLib.smartcard.SmartCardReader;
import com.dramenia.UnionPayLib.smartcard.SmartCardType;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AudioPos;
import stubs.Card;

/** The audio-jack POS path, run through the iPOS stand-in with a card inside. */
@RunWith(RobolectricTestRunner.class)
public class ViposTransRequestTest {

	/**
	 * The command prefix the card is scripted on; every transaction APDU starts with these two
	 * bytes.
	 */
	static final String TRANS = "7E70";
	/**
	 * The first %s is the paymentActivation type, and the second takes optional id elements such
	 * as PAA_IDS.
	 */
	static final String PAA = "<cupMobile><paymentActivation type=\"%s\"><submitTime>20261216120000</submitTime>"
			+ "<order id=\"ORD0001\">Book</order><transAmount currency=\"156\">000000001000</transAmount>"
			+ "<terminal id=\"T0000001\"/><merchant country=\"156\" name=\"Shop\" id=\"M0000001\"/>%s</paymentActivation></cupMobile>";
	/**
	 * Ids that purchase prefers over its own SpId and sysProvide arguments.
	 */
	static final String PAA_IDS = "<SpId>SPX</SpId><SysProvide>SYSX</SysProvide><accountNumber2>6222000033334444</accountNumber2>";

	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private final ViposTransRequest vipos = ViposTransRequest.getInstance();
	private AudioManager audio;
	private Card card;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		SmartCardReader.getInstance(SmartCardType.VIPOS).init(context);
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Requests fail with code 25 while no wired headset is reported.
		audio.setWiredHeadsetOn(true);
		// Otherwise reply tags from one test would stay in PBOCContext for the next.
		PBOCContext.resetPBOC();
		card = new Card();
		attach(true, 0x09);
	}

	@After
	public void tearDown() {
		AudioPos.attached = null;
		PBOCContext.resetPBOC();
	}

	private void attach(boolean accepts, int type) {
		AudioPos.attached = new AudioPos(accepts, type, card);
	}

	private static String tlv(String tag, String value) {
		// Tag, then the value length as two hex digits, then the value's bytes in hex; the value
		// must be ASCII so its char count equals its byte count, e.g. tlv("84", "20261216120000")
		// starts 84 0E and is followed by 28 hex digits.
		return tag + String.format("%02X", value.length()) + HEX.formatHex(value.getBytes());
	}

	/** The 7E 70 transaction APDU: a two-byte length, then the data. */
	private static String trans(String data) {
		// Class 7E, instruction 70, P1 and P2 zero, a two-byte length in bytes, then the data:
		// trans("CC00D000D100") is 7E70 0000 0006 CC00D000D100, since 12 hex digits make 6 bytes.
		return TRANS + "0000" + String.format("%04X", data.length() / 2) + data;
	}

	private static Hashtable<String, String> parse(String xml) throws Exception {
		return CupmobileXmlAnalysis.getElement(xml);
	}

	@Test
	public void viposIsAudioAndReportsItsTypeWithBitZeroCleared() throws Exception {
		attach(true, 0x8B);
		// Device type 0x8B comes back as 0x8A, because bit 0 is cleared.
		assertTrue(vipos.isViposAudio());
		assertEquals(0x8A, vipos.getSecurityDevType());
	}

	@Test
	public void cardTrackIsTheCcTagOfTheTransactionReply() throws Exception {
		// CC 0A is a 10-byte track, read out as 20 hex digits; D0 02 1234 is a second tag, which
		// ends up in PBOCContext.
		card.script(TRANS, "CC0A62220000111122223333D0021234" + "9000");

		assertEquals("62220000111122223333", vipos.getTransBCardTrack());
		assertArrayEquals(HEX.parseHex("1234"), PBOCContext.get("D0"));
		// The request asks for CC, D0 and D1 with zero lengths.
		assertEquals(Arrays.asList(trans("CC00D000D100")), card.sent());
	}

	@Test
	public void aResendRequestFrom128BytesUpIsResentWithThatLe() throws Exception {
		// Status 6C80 asks for a resend with Le 0x80, 128 bytes; the same APDU goes again with 80
		// appended, and that reply is the one used.
		card.script(TRANS, "6C80").script(trans("CC00D000D100") + "80", "CC0A62220000111122223333" + "9000");

		assertEquals("62220000111122223333", vipos.getTransBCardTrack());
		assertEquals(Arrays.asList(trans("CC00D000D100"), trans("CC00D000D100") + "80"), card.sent());
	}

	@Test
	public void cardTrackOverTenBytesIsTextAndNoCcIs28() throws Exception {
		// A 12-byte CC value, over ten bytes, is returned as text rather than hex.
		card.script(TRANS, tlv("CC", "6222;1234=56") + "9000");
		assertEquals("6222;1234=56", vipos.getTransBCardTrack());

		// Cleared so that the CC from the first call can't answer the second.
		PBOCContext.resetPBOC();
		card.script(TRANS, "D00112" + "9000");
		// Code 28 when the reply carries no CC tag.
		assertCode(28, () -> vipos.getTransBCardTrack());
	}

	@Test
	public void balanceSendsFlaggedTagsAndWritesTheReplyIntoTheXml() throws Exception {
		card.script(TRANS, "CC086222000011112222" + "4D040A0B0C0D" + "9F02ABCD" + "9000");

		// The PIN goes out as a 4D TLV, and the reply's CC, 4D and 9F02 values come back as
		// accountNumber1, pin and mac.
		Hashtable<String, String> xml = parse(vipos.balance(1, "123456", "SP01"));

		// submitTime is the clock at the time of the call, so the expected tag 84 is built from
		// the XML's own value.
		String time = xml.get("submitTime");
		// The zero-length tags CC, D0, D1, 92, 16 and 1F ask the device for those values.
		assertEquals(Arrays.asList(trans(tlv("03", "BalanceEnquiry") + tlv("84", time)
				+ "CC00" + tlv("4D", "123456") + "D000D100" + "9200" + "1600" + "1F00")), card.sent());
		assertEquals("BalanceEnquiry.APReq", xml.get("transactiontype"));
		assertEquals("UPCards", xml.get("cupMobileapplication"));
		assertEquals("6222000011112222", xml.get("accountNumber1"));
		assertEquals("0A0B0C0D", xml.get("pin"));
		assertEquals("ABCD", xml.get("mac"));
		assertEquals("SP01", xml.get("SpId"));
		assertEquals("51", xml.get("securityChipTp"));
	}

	@Test
	public void purchaseSendsThePaaFieldsAndTakesItsIdsFromThePaa() throws Exception {
		// The reply's C5 value replaces the PAA merchant id in the XML, while name, terminal and
		// currency still come from the PAA.
		card.script(TRANS, "C50411223344" + "9000");

		Hashtable<String, String> xml = parse(vipos.purchase(2, "123456", String.format(PAA, "Purchase.PARes", PAA_IDS), "SP01", "SYS1"));

		// Merchant, terminal, order, amount and currency go out from the PAA as C5, C8, C9, CA and
		// CB, with the PAA's submit time and its accountNumber2 as D3.
		assertEquals(Arrays.asList(trans(tlv("03", "Purchase") + tlv("84", "20261216120000") + tlv("C5", "M0000001")
				+ tlv("C8", "T0000001") + tlv("C9", "ORD0001") + tlv("CA", "000000001000") + tlv("CB", "156")
				+ "CC00" + tlv("4D", "123456") + "D000D100" + "9200" + tlv("D3", "6222000033334444") + "1600" + "1F00")),
				card.sent());
		assertEquals("Purchase.APReq", xml.get("transactiontype"));
		assertEquals("11223344", xml.get("merchantid"));
		assertEquals("Shop", xml.get("merchantname"));
		assertEquals("T0000001", xml.get("terminalid"));
		assertEquals("156", xml.get("transAmountcurrency"));
		assertEquals("6222000033334444", xml.get("accountNumber2"));
		assertEquals("SPX", xml.get("SpId"));
		assertEquals("SYSX", xml.get("sysProvide"));
		assertEquals("51", xml.get("securityChipTp"));
	}

	@Test
	public void purchaseFallsBackToTheCallersSpIdAndSysProvide() throws Exception {
		// A bare success status with no reply tags still yields a complete XML.
		card.script(TRANS, "9000");

		// This PAA has no id elements, so SP01 and SYS1 are used and no accountNumber2 appears.
		Hashtable<String, String> xml = parse(vipos.purchase(2, "123456", String.format(PAA, "Purchase", ""), "SP01", "SYS1"));

		assertEquals("Purchase.APReq", xml.get("transactiontype"));
		assertEquals("SP01", xml.get("SpId"));
		assertEquals("SYS1", xml.get("sysProvide"));
		assertNull(xml.get("accountNumber2"));
	}

	@Test
	public void bankListAndDeleteSendNoCardTags() throws Exception {
		card.script(TRANS, "9000");

		Hashtable<String, String> list = parse(vipos.genViposInquiryBankList("SP01"));
		Hashtable<String, String> delete = parse(vipos.genViposDeleteBankCard("6222000011112222", "SP02"));

		// Both send only type, time and the 92 and 1F requests, with no card tags; they differ in
		// serviceInfo, where delete appends the card number to VI02.
		assertEquals(Arrays.asList(
				trans(tlv("03", "BillEnquiry") + tlv("84", list.get("submitTime")) + "9200" + "1F00"),
				trans(tlv("03", "BillEnquiry") + tlv("84", delete.get("submitTime")) + "9200" + "1F00")), card.sent());
		assertEquals("BillEnquiry.APReq", list.get("transactiontype"));
		assertEquals("VI01", list.get("serviceInfo"));
		assertEquals("SP01", list.get("SpId"));
		assertEquals("VI026222000011112222", delete.get("serviceInfo"));
		assertEquals("SP02", delete.get("SpId"));
		assertEquals("51", delete.get("securityChipTp"));
	}

	@Test
	public void deviceCsnIsReadAfterSelectingCupMobile() throws Exception {
		// A SELECT by name, then a READ BINARY of 10 bytes; the trailing 90 00 is dropped from the
		// CSN.
		card.script("00A40400", "9000").script("00B082", "0102030405060708090A9000");

		assertEquals("0102030405060708090A", vipos.getDeviceCSN());
		assertEquals(Arrays.asList("00A404000FA0000003334355502D4D4F42494C4500", "00B082000A"), card.sent());
	}


	@Test
	public void headsetConnectionAndReplyFailuresHaveTheirOwnCodes() throws Exception {
		// Code 26 both when the device does not accept the link and when its type is 0x01.
		attach(false, 0x09);
		assertCode(26, () -> vipos.isViposAudio());
		attach(true, 0x01);
		assertCode(26, () -> vipos.balance(1, "123456", "SP01"));
		// A device with no card returns no reply, giving code 27.
		AudioPos.attached = new AudioPos(true, 0x09, null);
		assertCode(27, () -> vipos.getTransBCardTrack());
		// With the headset off the device check gives 25, yet the argument checks below still give
		// 2, and none of these calls reaches the card.
		audio.setWiredHeadsetOn(false);
		assertCode(25, () -> vipos.isViposAudio());
		assertCode(2, () -> vipos.balance(1, "", "SP01"));
		assertCode(2, () -> vipos.purchase(1, "123456", String.format(PAA, "Purchase", ""), "SP01", null));
		assertCode(2, () -> vipos.genViposInquiryBankList(null));
		assertCode(2, () -> vipos.genViposDeleteBankCard("", "SP01"));
		assertEquals(0, card.sent().size());
	}
}
