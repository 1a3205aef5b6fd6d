package world;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the radio directories, not the real services: the maker's net radio list, the SHOUTcast directory
 * (api.shoutcast.com, yp.shoutcast.com) and the stations' streams, all from data/radio/stations.txt (tab-separated
 * genre and station lines).
 * <ul>
 * <li>port 65500 /radio/list.xml: the stations that name a list, one &lt;RadioInfo type count region&gt; per list and
 * region, each followed by its &lt;Radio name url&gt; (attributes in that order: the app reads them by position);</li>
 * <li>port 80 /radio/&lt;id&gt;: the station's stream, a generated WAV tone (whole, Range ignored);</li>
 * <li>port 80 /legacy/Top500?limit=: stations by listeners; /legacy/stationsearch?search=&amp;limit=: stations whose
 * name or genres hold the word; /legacy/genrelist: every genre name; /legacy/genresearch?genre=&amp;limit=: stations
 * in that genre or below it; all as &lt;stationlist&gt;&lt;station name mt id br genre ct lc/&gt;;</li>
 * <li>port 80 /genre/primary and /genre/secondary?parentid=: &lt;genre name id parentid haschildren/&gt;;
 * /station/advancedsearch?genre_id=&amp;limit=: stations in that genre or below it;</li>
 * <li>port 80 /sbin/tunein-station.m3u?id=: an M3U naming the station's stream.</li>
 * </ul>
 * Stream URLs use the host name the request came to, on port 80. The API key parameter k is not checked.
 */
final class Radio {

	private static final int STREAM_SECONDS = 60;

	private static final class Genre {
		int id;
		String name;
		int parent;
	}

	private static final class Station {
		int id;
		String name;
		List<String> genres;
		int br;
		int lc;
		String ct;
		String list;
		String region;
	}

	private static final Map<Integer, Genre> genres = new LinkedHashMap<>();
	private static final List<Station> stations = new ArrayList<>();

	private Radio() {
	}

	static void start() throws Exception {
		for (String line : Files.readAllLines(World.data("radio/stations.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t", -1);
			if (f[0].equals("genre")) {
				Genre genre = new Genre();
				genre.id = Integer.parseInt(f[1]);
				genre.name = f[2];
				genre.parent = Integer.parseInt(f[3]);
				genres.put(genre.id, genre);
			} else if (f[0].equals("station")) {
				Station station = new Station();
				station.id = Integer.parseInt(f[1]);
				station.name = f[2];
				station.genres = Arrays.asList(f[3].split(","));
				station.br = Integer.parseInt(f[4]);
				station.lc = Integer.parseInt(f[5]);
				station.ct = f[6];
				station.list = f[7];
				station.region = f[8];
				stations.add(station);
			}
		}

		World.http(65500).createContext("/radio/list.xml", exchange -> sendXml(exchange, radioList(exchange)));
		World.http(80).createContext("/radio/", exchange -> {
			Station station = station(exchange.getRequestURI().getPath().substring("/radio/".length()));
			if (station == null)
				World.send(exchange, 404, "text/plain", null);
			else
				World.send(exchange, 200, "audio/wav", tone(station.id));
		});
		World.http(80).createContext("/legacy/", Radio::legacy);
		World.http(80).createContext("/genre/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int parent;
			if (path.equals("/genre/primary"))
				parent = 0;
			else if (path.equals("/genre/secondary"))
				parent = parseInt(World.query(exchange).get("parentid"), -1);
			else {
				World.send(exchange, 404, "text/plain", null);
				return;
			}
			StringBuilder xml = new StringBuilder("<response><data><genrelist>");
			for (Genre genre : genres.values()) {
				if (genre.parent == parent && parent >= 0)
					xml.append("<genre").append(attr("name", genre.name)).append(attr("id", "" + genre.id))
							.append(attr("parentid", "" + parent)).append(attr("haschildren", "" + hasChildren(genre.id)))
							.append("/>");
			}
			sendXml(exchange, xml.append("</genrelist></data></response>").toString());
		});
		World.http(80).createContext("/station/advancedsearch", exchange -> {
			Map<String, String> query = World.query(exchange);
			int genreId = parseInt(query.get("genre_id"), -1);
			List<Station> found = new ArrayList<>();
			for (Station station : stations)
				if (inGenre(station, genreId))
					found.add(station);
			sendXml(exchange, "<response><data>" + stationList(found, query) + "</data></response>");
		});
		World.http(80).createContext("/sbin/tunein-station.m3u", exchange -> {
			Station station = station(World.query(exchange).get("id"));
			if (station == null) {
				World.send(exchange, 404, "text/plain", null);
				return;
			}
			String m3u = "#EXTM3U\n#EXTINF:-1," + station.name + "\n" + streamUrl(exchange, station) + "\n";
			World.send(exchange, 200, "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
		});
	}

	// the net radio list: one RadioInfo per list name and region, in the order they first appear
	private static String radioList(HttpExchange exchange) {
		Map<String, List<Station>> groups = new LinkedHashMap<>();
		for (Station station : stations) {
			if (!station.list.isEmpty())
				groups.computeIfAbsent(station.list + "\t" + station.region, key -> new ArrayList<>()).add(station);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<RadioList>\n");
		for (Map.Entry<String, List<Station>> group : groups.entrySet()) {
			String[] key = group.getKey().split("\t", 2);
			xml.append("<RadioInfo").append(attr("type", key[0])).append(attr("count", "" + group.getValue().size()))
					.append(attr("region", key[1])).append(">\n");
			for (Station station : group.getValue())
				xml.append("<Radio").append(attr("name", station.name)).append(attr("url", streamUrl(exchange, station)))
						.append("/>\n");
			xml.append("</RadioInfo>\n");
		}
		return xml.append("</RadioList>\n").toString();
	}

	private static void legacy(HttpExchange exchange) throws IOException {
		Map<String, String> query = World.query(exchange);
		String path = exchange.getRequestURI().getPath();
		List<Station> found = new ArrayList<>();
		if (path.equals("/legacy/Top500")) {
			found.addAll(stations);
			found.sort(Comparator.comparingInt((Station station) -> station.lc).reversed());
		} else if (path.equals("/legacy/stationsearch")) {
			String word = query.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
			for (Station station : stations)
				if (!word.isEmpty() && (station.name.toLowerCase(Locale.ROOT).contains(word)
						|| String.join(" ", station.genres).toLowerCase(Locale.ROOT).contains(word)))
					found.add(station);
		} else if (path.equals("/legacy/genresearch")) {
			String name = query.getOrDefault("genre", "");
			for (Genre genre : genres.values())
				if (genre.name.equalsIgnoreCase(name))
					for (Station station : stations)
						if (inGenre(station, genre.id))
							found.add(station);
		} else if (path.equals("/legacy/genrelist")) {
			StringBuilder xml = new StringBuilder("<genrelist>");
			genres.values().stream().map(genre -> genre.name).sorted()
					.forEach(name -> xml.append("<genre").append(attr("name", name)).append("/>"));
			sendXml(exchange, xml.append("</genrelist>").toString());
			return;
		} else {
			World.send(exchange, 404, "text/plain", null);
			return;
		}
		sendXml(exchange, stationList(found, query));
	}

	private static String stationList(List<Station> found, Map<String, String> query) {
		int limit = parseInt(query.get("limit"), Integer.MAX_VALUE);
		StringBuilder xml = new StringBuilder("<stationlist>");
		for (Station station : found.subList(0, Math.min(Math.max(limit, 0), found.size())))
			xml.append("<station").append(attr("name", station.name)).append(attr("mt", "audio/wav"))
					.append(attr("id", "" + station.id)).append(attr("br", "" + station.br))
					.append(attr("genre", String.join(" ", station.genres))).append(attr("ct", station.ct))
					.append(attr("lc", "" + station.lc)).append("/>");
		return xml.append("</stationlist>").toString();
	}

	private static Station station(String id) {
		for (Station station : stations)
			if (String.valueOf(station.id).equals(id))
				return station;
		return null;
	}

	// whether one of the station's genres is the genre genreId or lies below it
	private static boolean inGenre(Station station, int genreId) {
		for (Genre genre : genres.values()) {
			if (!station.genres.contains(genre.name))
				continue;
			for (Genre g = genre; g != null; g = genres.get(g.parent))
				if (g.id == genreId)
					return true;
		}
		return false;
	}

	private static boolean hasChildren(int id) {
		for (Genre genre : genres.values())
			if (genre.parent == id)
				return true;
		return false;
	}

	private static String streamUrl(HttpExchange exchange, Station station) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return "http://" + (host == null ? "world" : host.replaceFirst(":\\d+$", "")) + "/radio/" + station.id;
	}

	// the stream: STREAM_SECONDS of WAV (8 kHz, 8-bit mono), a sine tone whose pitch the station id chooses
	private static byte[] tone(int id) {
		int rate = 8000;
		int samples = rate * STREAM_SECONDS;
		byte[] wav = new byte[44 + samples];
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
		double hz = 220 * Math.pow(2, (id % 24) / 12.0);
		for (int i = 0; i < samples; i++)
			wav[44 + i] = (byte) (128 + 48 * Math.sin(2 * Math.PI * hz * i / rate));
		return wav;
	}

	private static int parseInt(String value, int otherwise) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static String attr(String name, String value) {
		return " " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
	}

	private static void sendXml(HttpExchange exchange, String xml) throws IOException {
		World.send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}
}
