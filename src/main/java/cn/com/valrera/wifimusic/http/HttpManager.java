/*
 * One Apache HttpClient, built once and shared, for plain and TLS requests. execute returns a
 * response whose body has already been read into memory and whose connection is already released.
 * TLS connections go through TlsSocketFactory, which wraps a connected plain socket in the
 * platform's default SSL socket with host name checking.
 */
package cn.com.valrera.wifimusic.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * One HTTP(S) client shared by all threads.
 */
public class HttpManager {

	/**
	 * Built once when the class loads. useSystemProperties makes it take proxy and similar
	 * settings from the JVM system properties.
	 */
	private static final CloseableHttpClient client = HttpClients.custom().useSystemProperties()
			.setSSLSocketFactory(new TlsSocketFactory()).build();

	/**
	 * The body is read into memory before the response is returned, so the connection goes back
	 * to the pool even when the caller never reads it.
	 */
	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		CloseableHttpResponse response = client.execute(request);
		try {
			if (response.getEntity() != null) {
				// Copies the whole body into memory. Large bodies are held entirely in memory.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
		} finally {
			// Closing after buffering releases the connection. The buffered entity stays readable
			// afterwards, so callers can still call getEntity().writeTo.
			response.close();
		}
		return response;
	}

	/**
	 * https with the JVM's default trust and host name check. HttpClient's own SSLConnectionSocketFactory
	 * cannot be used: Android keeps older classes of the same names (org.apache.http.conn.ssl), which
	 * shadow HttpClient's and break that factory.
	 */
	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

		public Socket createSocket(HttpContext context) {
			// An unconnected plain socket; connectSocket connects it and then adds TLS.
			return new Socket();
		}

		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			// HttpClient may pass a socket it created earlier through createSocket. A new one is
			// made only when it passes null.
			Socket plain = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				plain.bind(localAddress);
			}
			// connectTimeout is in milliseconds. 0 waits without limit, as Socket.connect defines.
			plain.connect(remoteAddress, connectTimeout);
			// The host name, not the resolved address, goes to the TLS layer. This lets it be used
			// for the name check against the certificate.
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			SSLSocket ssl = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			SSLParameters params = ssl.getSSLParameters();
			// Turns on the standard HTTPS host name check, so a certificate for another host fails
			// the handshake.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			// The handshake happens now, so certificate or protocol errors surface as an
			// IOException from connectSocket rather than on the first read.
			ssl.startHandshake();
			return ssl;
		}
	}
}
