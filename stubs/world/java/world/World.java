package world;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in world program, not a real service: everything outside the phone that the app talks to (the maker's Wi-Fi
 * speaker, a NAS, and the web services behind the host names of stubs/hosts). It runs in the "world" network
 * namespace (10.77.0.2, see stubs/lan.sh). Each part serves the plain data files under stubs/world/data and computes
 * its answers from the request.
 */
public final class World {

	/** The data folder (stubs/world/data, or -Dworld.data). */
	public static final File DATA = new File(System.getProperty("world.data", "stubs/world/data"));

	private static final Map<Integer, HttpServer> servers = new HashMap<>();

	private World() {
	}

	/** The started HTTP server on this port (HTTPS on 443, with the key store -Dworld.keystore), made on first use. */
	public static synchronized HttpServer http(int port) throws IOException {
		HttpServer server = servers.get(port);
		if (server == null) {
			if (port == 443) {
				HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				server = https;
			} else {
				server = HttpServer.create(new InetSocketAddress(port), 50);
			}
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			servers.put(port, server);
		}
		return server;
	}

	private static SSLContext sslContext() throws IOException {
		try (InputStream in = new FileInputStream(System.getProperty("world.keystore"))) {
			char[] password = System.getProperty("world.storepass", "changeit").toCharArray();
			KeyStore store = KeyStore.getInstance("JKS");
			store.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (Exception e) {
			throw new IOException("world: no key store for HTTPS", e);
		}
	}

	/** A data file under stubs/world/data. */
	public static File data(String name) {
		return new File(DATA, name);
	}

	/** The query parameters of a request, decoded. */
	public static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** Sends a whole answer; a null body is a 404. */
	public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (body == null) {
			status = 404;
			body = new byte[0];
		}
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Sends a data file, or a 404 when it is missing. */
	public static void sendFile(HttpExchange exchange, String contentType, File file) throws IOException {
		send(exchange, 200, contentType, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
	}

	public static void main(String[] args) throws Exception {
		// parts: each starts its servers and devices here
		Speaker.start();
		Nas.start();
		PrivaZa.start();
		Veltabex.start();
		UpdateServer.start();
		Radio.start();
		Lyrics.start();
		System.out.println("world ready");
		Thread.currentThread().join();
	}
}
