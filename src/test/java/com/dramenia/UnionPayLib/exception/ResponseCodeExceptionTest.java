/*
 * Checks the text and error code that the response-code and status-word exceptions build from the
 * code they are given.
 */
package com.dramenia.UnionPayLib.exception;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** User-facing text for response codes and card status words. */
public class ResponseCodeExceptionTest {

	private static final String DEFAULT = "抱歉，系统存在问题，请稍后重试或请拨打95516银联客服";

	@Test
	public void serverResponseCodesGiveTheirTextAndTheCode() {
		// A known server code maps to error code 30 and its own text, with the code appended in
		// 【】.
		UnipayResponseCodeException known = new UnipayResponseCodeException("51");
		assertEquals(30, known.getErrorCode());
		assertEquals("余额不足，请使用其他银行卡或联系发卡银行【51】", known.getMessage());
		// An unknown code gets the default text plus the code, and no code at all gets the default
		// text alone.
		assertEquals(DEFAULT + "【a0】", new UnipayResponseCodeException("a0").getMessage());
		assertEquals(DEFAULT, new UnipayResponseCodeException().getMessage());

		assertEquals("银行卡卡号有误，请重新输入【05005】", new UnipayCardlessResponseCodeException("05005").getMessage());
		assertEquals("codes are matched literally", DEFAULT + "【99101】", new UnipayCardlessResponseCodeException("99101").getMessage());
		assertEquals(DEFAULT, new UnipayCardlessResponseCodeException(null).getMessage());
	}

	@Test
	public void statusWordsGiveTheirCodeAndText() {
		// For 0x63C2 the low nibble, 2, is the count shown in the message.
		SmartCardStatusWordException retries = new SmartCardStatusWordException(0x63C2);
		assertEquals(3618, retries.getErrorCode());
		assertEquals("SD卡密码错误，还剩2次", retries.getMessage());
		SmartCardStatusWordException locked = new SmartCardStatusWordException(0x6983);
		assertEquals(229, locked.getErrorCode());
		assertEquals("SD卡密码错误次数超限，已被锁定", locked.getMessage());
		SmartCardStatusWordException other = new SmartCardStatusWordException(0x6A83);
		assertEquals(18, other.getErrorCode());
		// Other status words follow the base text in lower-case hex, and status 0 leaves the base
		// text bare.
		assertEquals("SD卡操作异常，错误码:0x6a83", other.getMessage());
		assertEquals("SD卡操作异常", new SmartCardStatusWordException(0).getMessage());
		assertEquals("UnionPay payment error 20", new UnionPayPaymentException(20).getMessage());
	}
}
