/*
 * Runs a cardless purchase end to end under Robolectric. The public half of a fresh RSA key pair
 * goes to the UPPCardlessTransaction singleton as hex modulus and exponent. purchaseInit then
 * builds the first request from an XML PAA message, and purchase builds the second once a session
 * id is set. Each request is printed, then posted with HttpTransfer to a local PaymentServer, and
 * the reply is printed too.
 */
package example;

import com.dramenia.UnionPayLib.UPPCardlessTransaction;
import com.dramenia.UnionPayLib.net.HttpTransfer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PaymentServer;

/**
 * An app's cardless payment: start the session, then pay with a card number and PIN, posting each
 * request to the payment server (here its stand-in, which sends the request back as its reply).
 * Run: mvn -B test -Dtest=CardlessPaymentExample
 */
@RunWith(RobolectricTestRunner.class)
public class CardlessPaymentExample {

	/**
	 * A cupMobile Purchase.PARes message with submit time, order, amount 000000001000 in currency
	 * 156, terminal and merchant data and a sender signature, passed to purchaseInit as it is.
	 */
	private static final String PAA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<cupMobile version=\"1.01\" application=\"UPNoCards\"><transaction type=\"Purchase.PARes\">"
			+ "<submitTime>20261216120000</submitTime><order id=\"ORD0001\">Book</order>"
			+ "<transAmount currency=\"156\">000000001000</transAmount><terminal id=\"T0000001\"/>"
			+ "<merchant country=\"156\" name=\"Shop\" id=\"M0000001\"/></transaction>"
			+ "<senderSignature>SIG</senderSignature></cupMobile>";

	@Test
	public void run() throws Exception {
		// The server's key pair; the app is given its public half.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair serverKey = generator.generateKeyPair();
		RSAPublicKey publicKey = (RSAPublicKey) serverKey.getPublic();

		PaymentServer server = new PaymentServer();
		try {
			UPPCardlessTransaction transaction = UPPCardlessTransaction.getInstance();
			// setPublicKey takes hex strings. BigInteger.toString(16) gives lower-case hex without
			// leading zeros, so the default exponent 65537 becomes "10001".
			transaction.setPublicKey(publicKey.getModulus().toString(16), publicKey.getPublicExponent().toString(16));
			HttpTransfer http = new HttpTransfer();

			String init = transaction.purchaseInit(PAA, "SYS", "phone", "android", "860000000000001");
			System.out.println("PurchaseInit request:\n" + init);
			System.out.println("reply:\n" + http.transferHttpPkg(init, server.url()));

			// The session id is fixed here rather than read from the init reply, which is only
			// printed, and it must be set before purchase is called.
			transaction.setSessionID("0123456789ABCDEF0123456789ABCDEF");
			// The card number goes first and the PIN fourth; the other four arguments are passed
			// as null.
			String purchase = transaction.purchase("6222000011112222", null, null, "123456", null, null);
			System.out.println("Purchase request:\n" + purchase);
			System.out.println("reply:\n" + http.transferHttpPkg(purchase, server.url()));
		} finally {
			// Runs even when a call throws, so the HTTP server's port and thread do not outlive
			// the test.
			server.stop();
		}
	}
}
