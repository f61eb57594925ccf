/*
 * Checked exception that carries a numeric error code and builds its message from that code alone.
 */
package com.dramenia.UnionPayLib.exception;

/**
 * 银联支付异常，携带错误码
 */
public class UnionPayPaymentException extends Exception {

	protected int mErrorCode;

	public UnionPayPaymentException(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String getMessage() {
		return "UnionPay payment error " + mErrorCode;
	}
}
