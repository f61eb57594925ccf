/*
 * Posts string and byte requests with HttpTransfer to a local PaymentServer that echoes the body
 * back. It checks the error codes, the default ports and the timeout. The timeout is static, so
 * tearDown sets it back to 30 seconds after stopping the server.
 */
package com.dramenia.UnionPayLib.net;

import static com.dramenia.UnionPayLib.ErrorCodes.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.params.CoreConnectionPNames;
import org.junit.After;
import org.junit.Test;

import stubs.PaymentServer;

/** Requests posted to the payment-server stand-in. */
public class HttpTransferTest {

	private final PaymentServer server;

	public HttpTransferTest() throws Exception {
		server = new PaymentServer();
	}

	@After
	public void tearDown() {
		server.stop();
		HttpTransfer.setTimeOut(30);
	}

	@Test
	public void requestsArePostedAndTheRepliesRead() throws Exception {
		HttpTransfer transfer = new HttpTransfer();
		// Non-ASCII text survives the round trip.
		assertEquals("<cupMobiles>交易</cupMobiles>", transfer.transferHttpPkg("<cupMobiles>交易</cupMobiles>", server.url()));

		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("X-Session", "S1");
		byte[] body = { 0x02, 0x00, (byte) 0xFF };
		// The byte form sends the given headers along with the request.
		assertArrayEquals(body, transfer.transferHttpPkg(body, server.url(), headers));
		assertEquals("S1", server.lastHeaders.getFirst("X-Session"));
	}

	@Test(timeout = 20000)
	public void aStatusOtherThan200OrNoUrlIsAnError() throws Exception {
		HttpTransfer transfer = new HttpTransfer();
		server.setStatus(500);
		// Each of three tries gets code 12, and the 200 afterwards still gets through within the
		// 20-second limit, so error replies don't block later requests.
		for (int i = 0; i < 3; i++) {
			assertCode(12, () -> transfer.transferHttpPkg("x", server.url()));
		}
		// An empty URL gives code 2.
		assertCode(2, () -> transfer.transferHttpPkg("x", ""));
		server.setStatus(200);
		assertEquals("y", transfer.transferHttpPkg("y", server.url()));
	}

	@Test
	public void urlsWithoutAPortGoTo80And443() {
		SchemeRegistry schemes = new HttpTransfer().mHttpClient.getConnectionManager().getSchemeRegistry();
		assertEquals(80, schemes.getScheme("http").getDefaultPort());
		assertEquals(443, schemes.getScheme("https").getDefaultPort());
	}

	@Test
	public void timeOutInSecondsAppliesToTransfersMadeAfterIt() {
		// Created before the change, so it keeps the 30-second default; the 5 seconds set next is
		// stored as 5000 ms.
		HttpTransfer before = new HttpTransfer();
		HttpTransfer.setTimeOut(5);
		HttpTransfer after = new HttpTransfer();
		assertEquals(30000, before.mHttpClient.getParams().getIntParameter(CoreConnectionPNames.SO_TIMEOUT, 0));
		assertEquals(5000, after.mHttpClient.getParams().getIntParameter(CoreConnectionPNames.SO_TIMEOUT, 0));
	}
}
