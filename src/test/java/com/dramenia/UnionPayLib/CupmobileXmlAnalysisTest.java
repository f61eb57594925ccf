/*
 * Checks how CupmobileXmlAnalysis reads cupMobile payment activation XML, both into
 * PaymentActivationData and into a flat element table. One test reads the cardless form from
 * UPPCardlessTransactionTest's template, and another reads the card form and the light form. A
 * third pins down how the table is keyed and what it does with repeated, unclosed and non-XML
 * input.
 */
package com.dramenia.UnionPayLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dramenia.UnionPayLib.basestructer.PaymentActivationData;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A payment activation XML read into PaymentActivationData. */
@RunWith(RobolectricTestRunner.class)
public class CupmobileXmlAnalysisTest {

	/**
	 * A card-form request that fills every card-only element with its own distinct value, so each
	 * getter can be matched to exactly one field.
	 */
	private static final String UPCARD_PAA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<cupMobile version=\"1.01\" application=\"UPCards\">\n"
			+ "\t<paymentActivation type=\"Purchase.PAReq\">\n"
			+ "\t\t<submitTime>20261216120000</submitTime>\n"
			+ "\t\t<order id=\"ORD0001\">Book</order>\n"
			+ "\t\t<transAmount currency=\"156\">000000001000</transAmount>\n"
			+ "\t\t<terminal id=\"T0000001\"/><merchant country=\"156\" name=\"Shop\" id=\"M0000001\"/>\n"
			+ "\t\t<SpId>SP01</SpId><SysProvide>SYS</SysProvide><accountNumber2>6222333344445555</accountNumber2>\n"
			+ "\t\t<scdata>SC</scdata><digest>DG</digest><signature>SG</signature>\n"
			+ "\t</paymentActivation>\n</cupMobile>";

	@Test
	public void fullActivationIsReadIntoItsFields() throws Exception {
		// The template's %s takes the transaction name; the asserted payment type shows it comes
		// back as "Purchase.PARes".
		PaymentActivationData paa = CupmobileXmlAnalysis.getPaymentActivationData(
				String.format(UPPCardlessTransactionTest.PAA, "Purchase"));

		assertEquals("Purchase.PARes", paa.getPaymentType());
		assertEquals("1.01", paa.getVersion());
		assertEquals("UPNoCards", paa.getApplication());
		assertEquals("20261216120000", paa.getSubmitTime());
		assertEquals("ORD0001", paa.getOrderId());
		assertEquals("Book", paa.getOrderInfo());
		assertEquals("000000001000", paa.getTransAmount());
		assertEquals("156", paa.getTransCurrency());
		assertEquals("T0000001", paa.getTerminalId());
		assertEquals("Shop", paa.getMerchantName());
		assertEquals("SVC", paa.getServiceInfo());
		assertEquals("CP", paa.getContentProvide());
		assertEquals("SIG", paa.getSignature());
		// The cardless reader leaves SpId null instead of an empty string.
		assertNull(paa.getSpId());
	}

	@Test
	public void upCardAndLightFormsTakeTheirOwnFields() throws Exception {
		// Only the card form fills scdata, digest, SpId, SysProvide and accountNumber2.
		PaymentActivationData upCard = CupmobileXmlAnalysis.getUPCardPaymentActivationData(UPCARD_PAA);
		assertEquals("Purchase.PAReq", upCard.getPaymentType());
		assertEquals("SG", upCard.getSignature());
		assertEquals("SC", upCard.getScdata());
		assertEquals("DG", upCard.getDigest());
		assertEquals("SP01", upCard.getSpId());
		assertEquals("SYS", upCard.getSysProvide());
		assertEquals("6222333344445555", upCard.getAccountNumber2());

		PaymentActivationData light = CupmobileXmlAnalysis.getLightPaymentActivationData(UPPCardlessTransactionTest.LAA);
		assertEquals("Authenticate.PARes", light.getPaymentType());
		assertEquals("ORD0002", light.getOrderId());
		assertEquals("SIG", light.getSignature());
		// In the light form the merchant id comes back as an empty string, not null.
		assertEquals("", light.getMerchantId());
	}

	@Test
	public void elementsAreKeyedByNameAndAttributesByElementPlusName() throws Exception {
		Hashtable<String, String> elements = CupmobileXmlAnalysis.getElement(UPCARD_PAA);
		// An attribute's key is the element name followed directly by the attribute name, so
		// paymentActivation plus type gives "paymentActivationtype".
		assertEquals("Purchase.PAReq", elements.get("paymentActivationtype"));
		assertEquals("156", elements.get("transAmountcurrency"));
		assertEquals("newlines and tabs between elements are no text", "SC", elements.get("scdata"));
		// An element that holds only child elements and whitespace gets no entry of its own.
		assertNull(elements.get("paymentActivation"));

		// The unclosed c element ends the input, but the entries read before it remain and no
		// exception escapes.
		Hashtable<String, String> partial = CupmobileXmlAnalysis.getElement("<a x=\"1\"><b>2</b><b>3</b><c>");
		assertEquals("1", partial.get("ax"));
		assertEquals("a later element overwrites", "3", partial.get("b"));
		// Input that is not XML gives an empty table instead of an exception.
		assertTrue(CupmobileXmlAnalysis.getElement("not xml").isEmpty());
	}
}
