/*
 * Drives a cardless payment session the way a client would, and checks each request by parsing it
 * back with CupmobileXmlAnalysis. Encrypted fields are decrypted with the server's side of the
 * keys. An init call RSA-encrypts a fresh session key under the public key given to setPublicKey.
 * Later calls need a session id from setSessionID and encrypt card data with that session key
 * under triple DES. So tests set the server key, run an init, and set the session id before the
 * calls they check.
 */
package com.dramenia.UnionPayLib;

import static com.dramenia.UnionPayLib.ErrorCodes.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;


import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cardless session as a payment app drives it, checked as the server would read it. */
@RunWith(RobolectricTestRunner.class)
public class UPPCardlessTransactionTest {

	/**
	 * The %s is the payment type placed before ".PARes"; purchase later reads it to choose between
	 * a Purchase and a PurchaseAdvice request.
	 */
	static final String PAA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<cupMobile version=\"1.01\" application=\"UPNoCards\"><transaction type=\"%s.PARes\">"
			+ "<submitTime>20261216120000</submitTime><order id=\"ORD0001\">Book</order>"
			+ "<transAmount currency=\"156\">000000001000</transAmount><terminal id=\"T0000001\"/>"
			+ "<merchant country=\"156\" name=\"Shop\" id=\"M0000001\"/><serviceInfo>SVC</serviceInfo>"
			+ "<contentProvide>CP</contentProvide></transaction><senderSignature>SIG</senderSignature></cupMobile>";
	/**
	 * A login activation with no amount or merchant; loginInit still takes its order id, so the
	 * login request carries ORD0002.
	 */
	static final String LAA = "<cupMobile><transaction type=\"Authenticate.PARes\"><submitTime>20261216120000</submitTime>"
			+ "<order id=\"ORD0002\">Login</order><contentProvide>CP</contentProvide></transaction>"
			+ "<senderSignature>SIG</senderSignature></cupMobile>";
	/**
	 * 32 characters, the length setSessionID accepts, while the five-character id is refused.
	 */
	static final String SESSION_ID = "0123456789ABCDEF0123456789ABCDEF";

	/**
	 * Upper case so that hex read back from requests compares equal to formatHex output.
	 */
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private KeyPair serverKey;
	private UPPCardlessTransaction trans;

	@Before
	public void setUp() throws Exception {
		// getInstance hands out a shared instance, so the static field is cleared to give each
		// test one with no public key, session id or session key left over from another test.
		Field self = UPPCardlessTransaction.class.getDeclaredField("mUPPCardlessTransaction");
		self.setAccessible(true);
		self.set(null, null);
		trans = UPPCardlessTransaction.getInstance();
		// A fresh RSA pair per test plays the server, and only its public half reaches the code
		// under test.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		serverKey = generator.generateKeyPair();
	}

	private void setServerKey() {
		RSAPublicKey key = (RSAPublicKey) serverKey.getPublic();
		// Modulus and exponent go in as hexadecimal text, as BigInteger.toString(16) writes them.
		trans.setPublicKey(key.getModulus().toString(16), key.getPublicExponent().toString(16));
	}

	/** The session key as the server reads it from an init request. */
	private byte[] sessionKeyOf(Hashtable<String, String> request) throws Exception {
		// Undoes what an init does: the hex sessionKey field is decrypted with RSA/PKCS#1 and the
		// server's private key, giving the raw session key.
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, serverKey.getPrivate());
		return rsa.doFinal(HEX.parseHex(request.get("sessionKey")));
	}

	private static Cipher desede(int mode, byte[] sessionKey) throws Exception {
		// Builds a 24-byte triple-DES key from the 16-byte session key: bytes 0–15 are copied
		// whole, then bytes 0–7 again at 16–23, so the key reads K1 K2 K1.
		byte[] key = new byte[24];
		System.arraycopy(sessionKey, 0, key, 0, 16);
		System.arraycopy(sessionKey, 0, key, 16, 8);
		// ECB with PKCS5 padding; the same cipher reads encrypted request fields and also encrypts
		// the section given to decryptSection, so both directions depend on this mode.
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "DESede"));
		return cipher;
	}

	/**
	 * Fields arrive as upper-case hex of the ciphertext, and the plaintext is read as UTF-8.
	 */
	private static String serverDecrypt(byte[] sessionKey, String hex) throws Exception {
		return new String(desede(Cipher.DECRYPT_MODE, sessionKey).doFinal(HEX.parseHex(hex)), "UTF-8");
	}

	private static Hashtable<String, String> parse(String xml) throws Exception {
		return CupmobileXmlAnalysis.getElement(xml);
	}

	@Test
	public void purchaseInitSendsTheSessionKeyRsaEncryptedForTheServer() throws Exception {
		setServerKey();
		// The five-argument purchaseInit has no user or key-index argument and sends a PayInit
		// request, unlike the seven-argument form used elsewhere.
		Hashtable<String, String> request = parse(trans.purchaseInit(String.format(PAA, "Purchase"), "SYS", "phone", "android", "IMEI1"));

		assertEquals("PayInit.APReq", request.get("transactiontype"));
		assertEquals("UPNoCards", request.get("cupMobileapplication"));
		assertEquals("ORD0001", request.get("orderid"));
		assertEquals("M0000001", request.get("merchantid"));
		assertEquals("IMEI1", request.get("mobileTerminalimei"));
		// A 16-byte result shows the sessionKey field decrypts under the server key to a two-key
		// triple-DES key.
		assertEquals(16, sessionKeyOf(request).length);
	}

	@Test
	public void everyInitMakesANewSessionKeyUnderItsOwnType() throws Exception {
		setServerKey();
		String paa = String.format(PAA, "Purchase");
		Hashtable<String, String> purchase = parse(trans.purchaseInit(paa, "SYS", "USR", "phone", "android", "IMEI1", "01"));
		Hashtable<String, String> advice = parse(trans.purchaseAdviceInit(paa, "SYS", "USR", "phone", "android", "IMEI1", "01"));
		Hashtable<String, String> repayment = parse(trans.repaymentInit(paa, "6222000011112222", "SYS", "phone", "USR", "android", "IMEI1", "01"));
		Hashtable<String, String> bill = parse(trans.billPayInit(paa, "6222000011112222", "SYS", "phone", "USR", "android", "IMEI1", "01"));
		Hashtable<String, String> login = parse(trans.loginInit(LAA, "SYS"));
		// An order element with no text still yields its id.
		Hashtable<String, String> noText = parse(trans.purchaseInit(paa.replace(">Book</order>", "/>"), "SYS", "USR", "phone", "android", "IMEI1", "01"));

		assertEquals("PurchaseInit.APReq", purchase.get("transactiontype"));
		assertEquals("PurchaseAdviceInit.APReq", advice.get("transactiontype"));
		assertEquals("RepaymentInit.APReq", repayment.get("transactiontype"));
		assertEquals("6222000011112222", repayment.get("accountNumber2"));
		assertEquals("BillPayInit.APReq", bill.get("transactiontype"));
		assertEquals("Authenticate.APReq", login.get("transactiontype"));
		assertEquals("ORD0002", login.get("orderid"));
		assertEquals("ORD0001", noText.get("orderid"));
		assertEquals("01", purchase.get("sessionKeykeyIndex"));
		assertEquals("USR", purchase.get("userProvide"));
		// Two inits in a row give different session keys, so each init replaces the key that later
		// requests use.
		assertNotEquals(HEX.formatHex(sessionKeyOf(purchase)), HEX.formatHex(sessionKeyOf(advice)));
	}

	@Test
	public void sessionEnquiriesCarryTheSessionIdAndEncryptedFields() throws Exception {
		setServerKey();
		// The key comes from this init, and every encrypted field below is read with it.
		byte[] key = sessionKeyOf(parse(trans.purchaseInit(String.format(PAA, "Purchase"), "SYS", "phone", "android", "IMEI1")));
		// False for an id of the wrong length, true for the 32-character one.
		assertFalse(trans.setSessionID("SHORT"));
		assertEquals(true, trans.setSessionID(SESSION_ID));

		Hashtable<String, String> banks = parse(trans.getSupportBankList());
		Hashtable<String, String> cardInfo = parse(trans.queryBankCardInfo("6222000011112222"));
		Hashtable<String, String> transInfo = parse(trans.queryTransInfo("6222000011112222", "UID1"));
		Hashtable<String, String> sms = parse(trans.getSMSIdentifyingCode("13800000000"));
		Hashtable<String, String> verify = parse(trans.verifySMSIdentifyingCode("13800000000", "123456"));

		assertEquals("BankSupportEnquiry.APReq", banks.get("transactiontype"));
		// The bank-list request carries the session id in clear.
		assertEquals(SESSION_ID, banks.get("sessionID"));
		assertEquals("6222000011112222", serverDecrypt(key, cardInfo.get("accountNumber1")));
		assertEquals("UID1", serverDecrypt(key, transInfo.get("accountUniqueID")));
		assertNull("the unique id wins over the card number", transInfo.get("accountNumber1"));
		assertEquals("13800000000", serverDecrypt(key, sms.get("phoneNum")));
		assertEquals("SMSVerification.APReq", verify.get("transactiontype"));
		// The SMS code itself goes in clear, unlike the phone number in the request before it.
		assertEquals("123456", verify.get("msgAuthCode"));
	}

	@Test
	public void paymentRequestsEncryptTheCardDataWithTheSessionKey() throws Exception {
		setServerKey();
		byte[] key = sessionKeyOf(parse(trans.purchaseInit(String.format(PAA, "Purchase"), "SYS", "USR", "phone", "android", "IMEI1", "01")));
		trans.setSessionID(SESSION_ID);

		// Arguments run card number, unique id, phone, PIN, CVN2 and expiry; each one given is
		// encrypted with the key from the init above.
		Hashtable<String, String> purchase = parse(trans.purchase("6222000011112222", null, "13800000000", "123456", "123", "2812"));
		Hashtable<String, String> pay = parse(trans.pay("UID1", null, "654321", "2812", null, null));
		Hashtable<String, String> balance = parse(trans.balance("6222000011112222", null, "123456", null, "2812"));

		assertEquals("Purchase.APReq", purchase.get("transactiontype"));
		assertEquals("6222000011112222", serverDecrypt(key, purchase.get("accountNumber1")));
		assertEquals("123456", serverDecrypt(key, purchase.get("pin")));
		assertEquals("123", serverDecrypt(key, purchase.get("CVN2")));
		assertEquals("2812", serverDecrypt(key, purchase.get("expireDate")));
		assertEquals("Pay.APReq", pay.get("transactiontype"));
		assertEquals("UID1", serverDecrypt(key, pay.get("accountUniqueID")));
		assertNull("expiry date goes only with a CVN2", pay.get("expireDate"));
		assertEquals("BalanceEnquiry.APReq", balance.get("transactiontype"));
		assertNull(balance.get("CVN2"));
	}

	@Test
	public void decryptSectionReadsWhatTheServerEncryptedWithTheSessionKey() throws Exception {
		setServerKey();
		// loginInit sets a session key just as the payment inits do, and decryptSection uses it
		// with no session id set.
		byte[] key = sessionKeyOf(parse(trans.loginInit(LAA, "SYS")));
		String section = "<result>余额 100.00</result>";

		// Encrypted as the server would, with the same DESede/ECB/PKCS5 cipher, then hex-encoded;
		// the UTF-8 round trip keeps the non-ASCII text intact.
		String encrypted = HEX.formatHex(desede(Cipher.ENCRYPT_MODE, key).doFinal(section.getBytes("UTF-8")));

		assertEquals(section, trans.decryptSection(encrypted));
	}

	@Test
	public void purchaseIsSentAsAdviceUnlessThePaymentTypeIsPurchase() throws Exception {
		setServerKey();
		// The session id may be set before any init.
		trans.setSessionID(SESSION_ID);
		// The payment type comes from the last init's PAA: "PurchaseAdvice.PARes" turns purchase
		// into a PurchaseAdvice request, and the next init with "Purchase.PARes" switches it back.
		trans.purchaseInit(String.format(PAA, "PurchaseAdvice"), "SYS", "phone", "android", "IMEI1");
		assertEquals("PurchaseAdvice.APReq", parse(trans.purchase(null, "UID1", null, null, null, null)).get("transactiontype"));
		trans.purchaseInit(String.format(PAA, "Purchase"), "SYS", "phone", "android", "IMEI1");
		assertEquals("Purchase.APReq", parse(trans.purchase(null, "UID1", null, null, null, null)).get("transactiontype"));
	}


	@Test
	public void argumentsKeyAndSessionAreCheckedInTurn() throws Exception {
		String paa = String.format(PAA, "Purchase");
		// Code 5 means no public key has been set, for payment and login inits alike.
		assertCode(5, () -> trans.purchaseInit(paa, "SYS", "phone", "android", "IMEI1"));
		assertCode(5, () -> trans.loginInit(LAA, "SYS"));
		// Code 2 for bad arguments, checked before the key: the text "null" counts as missing, and
		// so do a null key index and a null account number.
		assertCode(2, () -> trans.purchaseInit("null", "SYS", "phone", "android", "IMEI1"));
		assertCode(2, () -> trans.purchaseInit(paa, "SYS", "USR", "phone", "android", "IMEI1", null));
		assertCode(2, () -> trans.repaymentInit(paa, null, "SYS", "phone", "USR", "android", "IMEI1", "01"));
		assertCode(2, () -> trans.decryptSection(null));
		// An empty card number is refused with code 2 even before a session id is set.
		assertCode(2, () -> trans.balance("", null, null, null, null));
		// Code 3 means no session id.
		assertCode(3, () -> trans.getSupportBankList());
		assertCode(3, () -> trans.purchase("6222000011112222", null, null, null, null, null));
		// With no session id this bad call gets 3, and the same call gets 2 once the id is set, so
		// here the session is checked before the arguments.
		assertCode(3, () -> trans.queryTransInfo(null, "null"));
		trans.setSessionID(SESSION_ID);
		assertCode(2, () -> trans.queryTransInfo(null, "null"));
		// Code 10 with a session id but no init run in this test, so no session key exists yet.
		assertCode(10, () -> trans.purchase("6222000011112222", null, null, null, null, null));
		// A null modulus is refused and leaves no key behind, so the init still fails with 5.
		assertFalse(trans.setPublicKey(null, "10001"));
		assertCode(5, () -> trans.purchaseInit(paa, "SYS", "phone", "android", "IMEI1"));
		// Text that is not hex is stored without complaint; the error surfaces as a
		// NumberFormatException when an init uses the key.
		trans.setPublicKey("not hex", "10001");
		try {
			trans.loginInit(LAA, "SYS");
			fail("a key that is not hex is refused");
		} catch (NumberFormatException expected) {
		}
	}
}
