/*
 * Test helper that runs a call and requires it to throw UnionPayPaymentException with the given
 * code. It hands that exception back for further checks such as its message, and any other
 * exception goes on up to the test.
 */
package com.dramenia.UnionPayLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;

/** Asserts the library's error code of a call. */
public class ErrorCodes {

	public interface Call {
		void run() throws Exception;
	}

	public static UnionPayPaymentException assertCode(int code, Call call) throws Exception {
		try {
			// If the call returns normally, fail below ends the test with an assertion error.
			call.run();
		} catch (UnionPayPaymentException e) {
			assertEquals(code, e.getErrorCode());
			return e;
		}
		fail("expected error " + code);
		return null;
	}
}
