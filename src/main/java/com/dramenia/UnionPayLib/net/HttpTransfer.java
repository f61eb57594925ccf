package com.dramenia.UnionPayLib.net;

import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpTransfer {

	/**
	 * The size of the buffer from the socket.
	 */
	private static final int SOCKET_BUFFER_SIZE = 8192;

	/**
	 * HTTP connection pool size.
	 */
	private static final int MAX_TOTAL_CONNECTIONS = 20;

	/**
	 * The timeout before giving up trying to establish a connection with the
	 * server.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;

	/**
	 * The timeout for waiting for data.
	 */
	private static final int WAIT_DATA_TIMEOUT = 30000;

	/**
	 * Read only by the constructor, so a value from setTimeOut applies only to instances created
	 * after the call.
	 */
	private static int mTimeOut = WAIT_DATA_TIMEOUT;

	private static final String SCHEME_HTTP = "http";

	private static final String SCHEME_HTTPS = "https";

	DefaultHttpClient mHttpClient;

	public HttpTransfer() {
		HostnameVerifier hostName = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		// sets up parameters
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, mTimeOut);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		// allow redirect
		HttpClientParams.setRedirecting(params, true);

		// sets up the http and https ports
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Schemes are keyed by name, so each later register replaces the earlier one for the same
		// scheme, and the last port registered becomes the default: 80 and 443 go last.
		schemeRegistry
				.register(new Scheme(SCHEME_HTTP, PlainSocketFactory
						.getSocketFactory(), 8080));
		// http scheme
		schemeRegistry
				.register(new Scheme(SCHEME_HTTP, PlainSocketFactory
						.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme(SCHEME_HTTPS,
				SSLSocketFactory.getSocketFactory(), 8443));
		schemeRegistry.register(new Scheme(SCHEME_HTTPS,
				SSLSocketFactory.getSocketFactory(), 10080));
		// https scheme
		schemeRegistry.register(new Scheme(SCHEME_HTTPS,
				SSLSocketFactory.getSocketFactory(), 443));

		// A thread-safe manager lets one instance serve concurrent calls, with at most
		// MAX_TOTAL_CONNECTIONS open at once.
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		mHttpClient = new DefaultHttpClient(manager, params);
		// This replaces the process-wide default verifier, so it affects every HttpsURLConnection,
		// not only requests made through this class.
		HttpsURLConnection.setDefaultHostnameVerifier(hostName);
	}

	/*
	 * transmisión del paquete HTTP
	 */
	public String transferHttpPkg(String requestContent, String url)
			throws ParseException, IOException, UnionPayPaymentException {
		HttpResponse httpResponse = transferHttpPkg(requestContent, url, null);
		HttpEntity entity = httpResponse.getEntity();
		// Decodes the body as UTF-8 whatever charset the response declares.
		return new String(EntityUtils.toByteArray(entity), HTTP.UTF_8);
	}

	/*
	 * transmisión del paquete HTTP
	 */
	public HttpResponse transferHttpPkg(String entity, String url,
			Hashtable<String, String> headers) throws ParseException,
			IOException, UnionPayPaymentException {
		StringEntity stringEntity = null;
		// An empty string is treated like null, so the POST is sent with no body.
		if (entity != null && !"".equals(entity)) {
			stringEntity = new StringEntity(entity, HTTP.UTF_8);
		}
		return transferHttpPkg(stringEntity, url, headers);
	}

	/*
	 * transmisión del paquete HTTP
	 */
	public byte[] transferHttpPkg(byte[] entity, String url,
			Hashtable<String, String> headers) throws ParseException,
			IOException, UnionPayPaymentException {
		ByteArrayEntity byteArrayEntity = null;
		// An empty array is treated like null, so no body is sent.
		if (entity != null && entity.length != 0) {
			byteArrayEntity = new ByteArrayEntity(entity);
		}

		HttpEntity httpEntity = transferHttpPkg(byteArrayEntity, url, headers)
				.getEntity();

		return EntityUtils.toByteArray(httpEntity);
	}

	/*
	 * transmisión del paquete HTTP
	 */
	private HttpResponse transferHttpPkg(HttpEntity entity, String url,
			Hashtable<String, String> headers) throws ParseException,
			IOException, UnionPayPaymentException {
		HttpResponse httpResponse = null;

		if (url != null && !"".equals(url)) {
			HttpPost post = new HttpPost(url);

			if (headers != null && headers.size() > 0) {
				Enumeration<String> keys = headers.keys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					post.setHeader(key, headers.get(key));
				}
			}

			if (entity != null) {
				post.setEntity(entity);
			}
			Calendar calendar = Calendar.getInstance();
			long startTime = calendar.getTimeInMillis();
			// reintento de envío si el primer intento falla en menos de 10 s
			try {
				httpResponse = mHttpClient.execute(post);
			} catch (IOException e) {
				Calendar c = Calendar.getInstance();

				long newT = c.getTimeInMillis();
				if (newT - startTime > 10000) {
					throw e;
				} else {
					httpResponse = mHttpClient.execute(post);
				}
			} catch (NullPointerException e) {
				Calendar c = Calendar.getInstance();
				long newT = c.getTimeInMillis();
				if (newT - startTime > 10000) {
					throw e;
				} else {
					httpResponse = mHttpClient.execute(post);
				}
			}
			// Any status other than 200 raises code 12. The body is consumed unread, so the
			// connection goes back to the pool.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				if (httpResponse.getEntity() != null) {
					httpResponse.getEntity().consumeContent();
				}
				throw new UnionPayPaymentException(12);
			}

		} else {
			// A null or empty url raises code 2 before any request is made.
			throw new UnionPayPaymentException(2);
		}

		return httpResponse;
	}

    /**
     * Takes seconds and stores milliseconds, for example 45 becomes 45000.
     */
    public static void setTimeOut(int timeOut) {
    	mTimeOut = timeOut * 1000;
	}
}
