package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the payment server (a payment service is not rebuilt here): a local HTTP server on
 * the loopback address that answers each POST with 200 and the request body sent back, or with the
 * status set by setStatus. It keeps the last request's headers.
 */
public class PaymentServer {

	private final HttpServer mServer;
	private volatile int mStatus = 200;
	public volatile Headers lastHeaders;

	public PaymentServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = exchange.getRequestBody().readAllBytes();
				lastHeaders = exchange.getRequestHeaders();
				exchange.sendResponseHeaders(mStatus, body.length == 0 ? -1 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		mServer.start();
	}

	public String url() {
		return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + "/pay";
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public void stop() {
		mServer.stop(0);
	}
}
