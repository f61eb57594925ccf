/*
 * Turns a payment activation XML string into a PaymentActivationData object in two steps. First,
 * getElement flattens the document into a Hashtable, keying attribute values by element name
 * followed by attribute name and element text by the element name alone. Then a builder copies
 * selected keys into setters, and the key constants below are spelled to match that scheme. The
 * three public entry points differ in builder and validation: the full form is checked, the card
 * form is returned unchecked, and the light form copies fewer fields and uses its own check.
 */
package com.dramenia.UnionPayLib;

import android.util.Xml;

import com.dramenia.UnionPayLib.basestructer.PaymentActivationData;
import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CupmobileXmlAnalysis {

	// CupMobileVersion -- 版本号
	private static final String CUPMOBILE_VERSION = "cupMobileversion";
	// CupMobileApplication--应用标识
	private static final String CUPMOBILE_APPLICATION = "cupMobileapplication";
	// paymentActivationtype--支付激活请求发送方式
	private static final String PAYMENT_ACTIVATION_TYPE = "paymentActivationtype";
	// TransactionType--交易类型
	private static final String CUPMOBILE_TRANSACTION_TYPE = "transactiontype";
	private static final String CUPMOBILE_CONTENT_PROVIDE = "contentProvide";
	// submitTime--交易请求的发起时间。
	private static final String CUPMOBILE_SUBMIT_TIME = "submitTime";

	private static final String CUPMOBILE_SCDATA = "scdata";
	// signature --银联对请求进行的签名数
	private static final String CUPMOBILE_SIGNATURE = "signature";

	private static final String CUPMOBILE_SENDER_SIGNATURE = "senderSignature";

	// digest--Hash
	private static final String CUPMOBILE_DIGEST = "digest";

	private static final String CUPMOBILE_RESULT_URL = "resultURL";
	// serviceInfo--B2C业务信息
	private static final String CUPMOBILE_SERVICE_INFO = "serviceInfo";
	// merchantname商户名称
	private static final String CUPMOBILE_MERCHANT_NAME = "merchantname";
	// merchantid--合作方在银联的注册时提供的商户号
	private static final String CUPMOBILE_MERCHANT_ID = "merchantid";
	// merchantcountry国家代码
	private static final String CUPMOBILE_MERCHANT_COUNTRY = "merchantcountry";
	// terminalid--合作方在银联的注册时提供的商户终端号
	private static final String CUPMOBILE_TERMINAL_ID = "terminalid";

	/**
	 * Built from element transAmount plus its attribute currency, so it holds the currency
	 * attribute while CUPMOBILE_TRANS_AMOUNT holds the element text.
	 */
	private static final String CUPMOBILE_TRANS_AMOUNT_CURRENCY = "transAmountcurrency";
	// transAmount--交易金额
	private static final String CUPMOBILE_TRANS_AMOUNT = "transAmount";
	// order--有关订单的相关信息
	private static final String CUPMOBILE_ORDER = "order";
	// orderid--合作方为交易分配的订单号
	private static final String CUPMOBILE_ORDER_ID = "orderid";

	/**
	 * These keys have no attribute part, so they read the text of elements named exactly SpId,
	 * SysProvide and accountNumber2, matched case-sensitively.
	 */
	private static final String CUPMOBILE_SPID = "SpId";
	private static final String CUPMOBILE_SYSPROVIDE = "SysProvide";
	private static final String CUPMOBILE_ACCOUNTNUMBER2 = "accountNumber2";

	/**
	 * Uses the non-card field set, where type comes from transactiontype and signature from
	 * senderSignature, and throws error code 8 when checkPaymentActivationData rejects the result.
	 */
	public static PaymentActivationData getPaymentActivationData(String xmlPaa)
			throws XmlPullParserException, UnionPayPaymentException,
			UnsupportedEncodingException {
		Hashtable<String, String> hPaa = getElement(xmlPaa);
		PaymentActivationData paa = buildPaymentActivationData(hPaa, false);
		if (!paa.checkPaymentActivationData()) {
			throw new UnionPayPaymentException(8);
		}
		return paa;
	}

	/**
	 * Uses the card field set, which adds scdata and digest, and returns without any check, so
	 * fields whose keys are absent from the XML stay null.
	 */
	public static PaymentActivationData getUPCardPaymentActivationData(
			String xmlPaa) throws XmlPullParserException,
			UnionPayPaymentException, UnsupportedEncodingException {
		Hashtable<String, String> hPaa = getElement(xmlPaa);
		return buildPaymentActivationData(hPaa, true);
	}

	public static PaymentActivationData getLightPaymentActivationData(
			String xmlPaa) throws UnionPayPaymentException,
			XmlPullParserException, UnsupportedEncodingException {
		Hashtable<String, String> hPaa = getElement(xmlPaa);

		// Only six fields are filled, so the result's other fields keep their defaults; error code
		// 9 is thrown when the light check fails.
		PaymentActivationData paa = buildLightPaymentActivationData(hPaa);
		if (!paa.checkLightPaymentActivationData()) {
			throw new UnionPayPaymentException(9);
		}
		return paa;
	}

	public static Hashtable<String, String> getElement(String xmlPaa) throws XmlPullParserException, UnsupportedEncodingException {
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new InputStreamReader(new ByteArrayInputStream(
				xmlPaa.getBytes()), "UTF-8")); // 设置输入流
		Hashtable<String, String> hPaa = new Hashtable<String, String>();
		// With namespaces processed, getName returns the local name without a prefix, so prefixed
		// elements map to the same keys as unprefixed ones.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		String keyName = null; // 元素名称
		String nodeName = ""; // 节点名称
		String attName = ""; // 属性名称
		try {
			// Moves to the first start tag, so the loop normally begins on the root element and
			// the START_DOCUMENT branch only advances again if that state is still current.
			parser.nextTag();
			int eventType = parser.getEventType(); // 产生第一个事件
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					parser.nextTag();
				} else if (eventType == XmlPullParser.START_TAG) {
					// 获取节点名称
					nodeName = parser.getName();
					// 获取节点属性
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						attName = parser.getAttributeName(i);
						// Example: <cupMobile version="1.01"> stores key cupMobileversion with
						// value 1.01; a repeated element overwrites the earlier entry, so the last
						// occurrence wins.
						keyName = nodeName + attName;
						hPaa.put(keyName, parser.getAttributeValue(i));
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// 获取节点数据
					char[] reCode = parser.getText().toCharArray();
					String value = "";
					// 判断是否是换行缩进字符
					for (int m = 0; m < reCode.length; m++) {
						// Only newlines and tabs are dropped, so spaces and carriage returns stay
						// in the value; text made only of that indentation ends up empty and is
						// not stored.
						if ((reCode[m] != '\n') && (reCode[m] != '\t')) {
							value += reCode[m];
						}
					}
					if (value.length() != 0) {
						// Text is keyed by the latest start tag, so in nested elements it goes to
						// the innermost open element.
						hPaa.put(nodeName, value);
					}

				} else if (eventType == XmlPullParser.END_TAG) {
					// Clearing the name after an end tag keeps text between sibling elements from
					// being stored under the element just closed.
					nodeName = "";
					keyName = "";
					attName = "";
				}
				eventType = parser.next(); // 获取下一个事件
			}
		} catch (Exception e) {
			// Any failure ends the loop here, and the entries collected so far are returned, so
			// malformed XML yields a partial or empty table instead of an exception.
			e.printStackTrace();
		}
		return hPaa;
	}

	private static PaymentActivationData buildPaymentActivationData(
			Hashtable<String, String> hPaa, boolean isUPcard) {
		// Hashtable.get returns null for absent keys, so each missing element leaves the matching
		// field null.
		PaymentActivationData paa = new PaymentActivationData();
		paa.setApplication(hPaa.get(CUPMOBILE_APPLICATION));
		paa.setVersion(hPaa.get(CUPMOBILE_VERSION));
		paa.setSubmitTime(hPaa.get(CUPMOBILE_SUBMIT_TIME));
		paa.setOrderId(hPaa.get(CUPMOBILE_ORDER_ID));
		paa.setOrderInfo(hPaa.get(CUPMOBILE_ORDER));
		paa.setTransAmount(hPaa.get(CUPMOBILE_TRANS_AMOUNT));
		paa.setTransCurrency(hPaa.get(CUPMOBILE_TRANS_AMOUNT_CURRENCY));
		paa.setTerminalId(hPaa.get(CUPMOBILE_TERMINAL_ID));
		paa.setMerchantCountry(hPaa.get(CUPMOBILE_MERCHANT_COUNTRY));
		paa.setMerchantId(hPaa.get(CUPMOBILE_MERCHANT_ID));
		paa.setMerchantName(hPaa.get(CUPMOBILE_MERCHANT_NAME));
		paa.setServiceInfo(hPaa.get(CUPMOBILE_SERVICE_INFO));
		paa.setResultURL(hPaa.get(CUPMOBILE_RESULT_URL));
		paa.setContentProvide(hPaa.get(CUPMOBILE_CONTENT_PROVIDE));
		paa.setSpId(hPaa.get(CUPMOBILE_SPID));
		paa.setSysProvide(hPaa.get(CUPMOBILE_SYSPROVIDE));
		paa.setAccountNumber2(hPaa.get(CUPMOBILE_ACCOUNTNUMBER2));
		// The card variant reads its type from paymentActivationtype and its signature from the
		// signature element; the other variant reads transactiontype and senderSignature.
		if (isUPcard) {
			paa.setPaymentType(hPaa.get(PAYMENT_ACTIVATION_TYPE));
			paa.setScdata(hPaa.get(CUPMOBILE_SCDATA));
			paa.setDigest(hPaa.get(CUPMOBILE_DIGEST));
			paa.setSignature(hPaa.get(CUPMOBILE_SIGNATURE));
		} else {
			paa.setPaymentType(hPaa.get(CUPMOBILE_TRANSACTION_TYPE));
			paa.setSignature(hPaa.get(CUPMOBILE_SENDER_SIGNATURE));
		}
		return paa;
	}

	private static PaymentActivationData buildLightPaymentActivationData(
			Hashtable<String, String> hPaa) {
		PaymentActivationData paa = new PaymentActivationData();
		paa.setPaymentType(hPaa.get(CUPMOBILE_TRANSACTION_TYPE));
		paa.setSubmitTime(hPaa.get(CUPMOBILE_SUBMIT_TIME));
		paa.setOrderId(hPaa.get(CUPMOBILE_ORDER_ID));
		paa.setOrderInfo(hPaa.get(CUPMOBILE_ORDER));
		paa.setSignature(hPaa.get(CUPMOBILE_SENDER_SIGNATURE));
		paa.setContentProvide(hPaa.get(CUPMOBILE_CONTENT_PROVIDE));
		return paa;
	}
}
