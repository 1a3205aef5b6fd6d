package world;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the lyrics service (http://lyrics.example/lyrics, port 80), not a real service. GET
 * /lyrics?title=&amp;artist= answers the LRC text of the file under data/lyrics whose [ti:] tag is the title and
 * whose [ar:] tag is the artist (case and surrounding spaces ignored; an empty artist takes the first file with the
 * title), or 404 when none matches.
 */
final class Lyrics {

	private static final Pattern TAG = Pattern.compile("^\\[(ti|ar):(.*)\\]\\s*$", Pattern.MULTILINE);

	private Lyrics() {
	}

	static void start() throws Exception {
		World.http(80).createContext("/lyrics", Lyrics::lyrics);
	}

	private static void lyrics(HttpExchange exchange) throws IOException {
		Map<String, String> query = World.query(exchange);
		String title = query.getOrDefault("title", "").trim();
		String artist = query.getOrDefault("artist", "").trim();
		File[] files = World.data("lyrics").listFiles((dir, name) -> name.endsWith(".lrc"));
		byte[] found = null;
		if (files != null && !title.isEmpty()) {
			Arrays.sort(files);
			for (File file : files) {
				byte[] lrc = Files.readAllBytes(file.toPath());
				String ti = "", ar = "";
				Matcher tag = TAG.matcher(new String(lrc, StandardCharsets.UTF_8));
				while (tag.find()) {
					if (tag.group(1).equals("ti"))
						ti = tag.group(2).trim();
					else
						ar = tag.group(2).trim();
				}
				if (ti.equalsIgnoreCase(title) && (artist.isEmpty() || ar.equalsIgnoreCase(artist))) {
					found = lrc;
					break;
				}
			}
		}
		World.send(exchange, 200, "text/plain; charset=utf-8", found);
	}
}
