package world;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the Veltabex streaming API (http://api.veltabex.example/veltabex/, port 80), not the real service. It
 * answers cn.com.veltabex.VeltabexAccount from data/veltabex/catalogue.tsv; every answer is JSON, or a 4xx with
 * {"message"}:
 * <ul>
 * <li>user/login?username=&amp;password=(MD5 hex) gives {"user_auth_token"} for an account of the file;</li>
 * <li>genre/list gives {"genres": [{id, name}]};</li>
 * <li>album/featured?type=&amp;genre_id= (genre_id left out: all genres) gives {"albums"}, the list of the type:
 * new-releases (newest first), most-streamed, best-sellers, press-awards (albums with awards), editor-picks (newest
 * first), most-featured (in most playlists);</li>
 * <li>album/search?query= gives {"albums"} whose title or artist holds the words;</li>
 * <li>album/get?album_id= gives the album with {"tracks": [{id, title, duration, performer: {name}}]};</li>
 * <li>track/getFileUrl?track_id=&amp;format_id=&amp;user_auth_token= gives {"url", "mime_type"} for the token of a
 * login;</li>
 * <li>file/&lt;track_id&gt;?format_id=&amp;user_auth_token= streams the track: a generated tone as long as the track;</li>
 * <li>image/&lt;album_id&gt;_small.png and _large.png are generated covers of one colour.</li>
 * </ul>
 * An album is {id, title, released_at (seconds), tracks_count, duration, artist: {name}, genre: {id, name}, image:
 * {small, large}}.
 */
final class Veltabex {

	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private static List<String[]> catalogue;

	private Veltabex() {
	}

	static void start() throws Exception {
		catalogue = PrivaZa.rows("veltabex/catalogue.tsv");
		World.http(80).createContext("/veltabex/", Veltabex::handle);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/veltabex/".length());
		Map<String, String> q = World.query(exchange);
		String base = "http://" + PrivaZa.host(exchange, "api.veltabex.example") + "/veltabex/";
		String token = q.getOrDefault("user_auth_token", "");
		String format = q.getOrDefault("format_id", "");
		if (path.matches("image/[^/]+_(small|large)\\.png")) {
			String id = path.substring(6, path.lastIndexOf('_'));
			if (row("album", id) == null)
				World.send(exchange, 404, "text/plain", null);
			else
				PrivaZa.sendPng(exchange, id, path.endsWith("_small.png") ? 60 : 240);
			return;
		}
		if (path.startsWith("file/")) {
			String[] track = row("track", path.substring(5));
			if (track == null || row("format", format) == null)
				World.send(exchange, 404, "text/plain", null);
			else if (!tokens.contains(token))
				World.send(exchange, 401, "text/plain", "no valid user_auth_token".getBytes(StandardCharsets.UTF_8));
			else
				PrivaZa.sendTone(exchange, track[1], Integer.parseInt(track[3]));
			return;
		}
		int status = 200;
		Object answer;
		if (path.equals("user/login")) {
			status = 401;
			answer = PrivaZa.object("message", "Invalid username/password");
			for (String[] account : rows("account"))
				if (account[1].equals(q.get("username")) && md5(account[2]).equalsIgnoreCase(q.getOrDefault("password", ""))) {
					String newToken = new BigInteger(128, PrivaZa.random).toString(16);
					tokens.add(newToken);
					status = 200;
					answer = PrivaZa.object("user_auth_token", newToken);
				}
		} else if (path.equals("genre/list")) {
			List<Object> genres = new ArrayList<>();
			for (String[] genre : rows("genre"))
				genres.add(PrivaZa.object("id", Integer.parseInt(genre[1]), "name", genre[2]));
			answer = PrivaZa.object("genres", genres);
		} else if (path.equals("album/featured")) {
			// album columns: 1 id, 2 genre, 3 released, 4 streams, 5 sales, 6 press awards, 7 editor pick, 8 playlists
			String type = q.getOrDefault("type", "");
			String genre = q.get("genre_id");
			int column = List.of("new-releases", "most-streamed", "best-sellers", "press-awards", "editor-picks", "most-featured").indexOf(type) + 3;
			if (column < 3) {
				status = 400;
				answer = PrivaZa.object("message", "Unknown type " + type);
			} else {
				List<String[]> albums = new ArrayList<>();
				for (String[] album : rows("album"))
					if ((genre == null || genre.equals(album[2])) && (column < 6 || Integer.parseInt(album[column]) > 0))
						albums.add(album);
				// editor picks: newest first
				int key = column == 7 ? 3 : column;
				albums.sort(Comparator.comparing((String[] album) -> key == 3 ? album[3] : String.format("%012d", Long.parseLong(album[key]))).reversed());
				answer = PrivaZa.object("albums", albums(albums, base));
			}
		} else if (path.equals("album/search")) {
			String words = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
			List<String[]> albums = new ArrayList<>();
			for (String[] album : rows("album"))
				if ((album[9] + " " + album[10]).toLowerCase(Locale.ROOT).contains(words))
					albums.add(album);
			status = words.isEmpty() ? 400 : 200;
			answer = words.isEmpty() ? PrivaZa.object("message", "No query") : PrivaZa.object("albums", albums(albums, base));
		} else if (path.equals("album/get") && row("album", q.get("album_id")) != null) {
			String[] album = row("album", q.get("album_id"));
			Map<String, Object> object = album(album, base);
			List<Object> tracks = new ArrayList<>();
			for (String[] track : tracks(album[1]))
				tracks.add(PrivaZa.object("id", Integer.parseInt(track[1]), "title", track[5], "duration", Integer.parseInt(track[3]),
						"performer", PrivaZa.object("name", track[4])));
			object.put("tracks", tracks);
			answer = object;
		} else if (path.equals("track/getFileUrl")) {
			String[] track = row("track", q.getOrDefault("track_id", ""));
			if (!tokens.contains(token)) {
				status = 401;
				answer = PrivaZa.object("message", "User authentication is required");
			} else if (track == null || row("format", format) == null) {
				status = 404;
				answer = PrivaZa.object("message", "No such track or format");
			} else {
				answer = PrivaZa.object("track_id", Integer.parseInt(track[1]), "format_id", Integer.parseInt(format),
						"mime_type", row("format", format)[2],
						"url", base + "file/" + track[1] + "?format_id=" + format + "&user_auth_token=" + token);
			}
		} else {
			status = 404;
			answer = PrivaZa.object("message", "No such method or album");
		}
		PrivaZa.sendJson(exchange, status, answer);
	}

	private static List<String[]> rows(String kind) {
		List<String[]> rows = new ArrayList<>();
		for (String[] row : catalogue)
			if (row[0].equals(kind))
				rows.add(row);
		return rows;
	}

	private static String[] row(String kind, String id) {
		for (String[] row : rows(kind))
			if (row[1].equals(id))
				return row;
		return null;
	}

	private static List<String[]> tracks(String album) {
		List<String[]> tracks = new ArrayList<>();
		for (String[] track : rows("track"))
			if (track[2].equals(album))
				tracks.add(track);
		return tracks;
	}

	private static List<Object> albums(List<String[]> albums, String base) {
		List<Object> list = new ArrayList<>();
		for (String[] album : albums)
			list.add(album(album, base));
		return list;
	}

	private static Map<String, Object> album(String[] album, String base) {
		int duration = 0;
		for (String[] track : tracks(album[1]))
			duration += Integer.parseInt(track[3]);
		String id = album[1];
		return PrivaZa.object("id", id, "title", album[10],
				"released_at", LocalDate.parse(album[3]).atTime(12, 0).toEpochSecond(ZoneOffset.UTC),
				"tracks_count", tracks(id).size(), "duration", duration,
				"artist", PrivaZa.object("name", album[9]),
				"genre", PrivaZa.object("id", Integer.parseInt(album[2]), "name", row("genre", album[2])[2]),
				"image", PrivaZa.object("small", base + "image/" + id + "_small.png", "large", base + "image/" + id + "_large.png"));
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
