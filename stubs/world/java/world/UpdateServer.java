package world;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the maker's update server (updates.example, update.example, vendor.example and update-server.example,
 * port 65500), not the real server. GET /update/&lt;name&gt; sends data/update/&lt;name&gt;: update.xml (the entries
 * the app's DLNAXmlParseUtils reads: one element per product, "WiFiMusic" for the app and "WiFiSpeaker" per speaker
 * mode and identifier, each with version and fileName), the app package wifimusic.apk and the firmware files it names.
 * The files are read at each request.
 */
final class UpdateServer {

	private UpdateServer() {
	}

	static void start() throws Exception {
		World.http(65500).createContext("/update/", UpdateServer::update);
	}

	private static void update(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/update/".length());
		if (name.isEmpty() || name.contains("/") || name.startsWith(".")) {
			World.send(exchange, 404, "text/plain", null);
			return;
		}
		String type = name.endsWith(".xml") ? "text/xml; charset=utf-8"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		World.sendFile(exchange, type, World.data("update/" + name));
	}
}
