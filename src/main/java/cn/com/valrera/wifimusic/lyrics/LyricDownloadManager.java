/*
 * Downloads LRC lyrics for a title and artist from a web service and stores them as a file under
 * app.lrcPath. The whole body is read into memory first. A file is written only when the body is
 * non-empty. The path is returned only if the title is still the one the app wants lyrics for.
 */
package cn.com.valrera.wifimusic.lyrics;

import android.content.Context;
import android.util.Log;

import cn.com.valrera.wifimusic.global.WiFiMusicApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the lyrics service for a song's LRC text (GET LYRICS_URL?title=..&artist=.., 404 when it
 * has none) and saves it as app.lrcPath/<saveName>.lrc.
 */
public class LyricDownloadManager {
	public static final String LYRICS_URL = "http://lyrics.example/lyrics";

	private WiFiMusicApp app = null;

	public LyricDownloadManager(Context context) {
		// Only the application object is kept, so the manager does not hold on to an activity.
		app = (WiFiMusicApp) context.getApplicationContext();
	}

	/**
	 * Returns the saved file's path, or null when there are no lyrics, the request fails, or the
	 * lyrics page has moved on to another title (app.currentLRCTitle) meanwhile.
	 */
	public String searchLyricFromWeb(String title, String artist, String saveName) {
		try {
			// A null artist is sent as an empty value. The title must not be null, because
			// URLEncoder.encode would throw on it. For example, "Hey Jude" is sent as
			// title=Hey+Jude.
			String query = "?title=" + URLEncoder.encode(title, "UTF-8") + "&artist=" + URLEncoder.encode(artist == null ? "" : artist, "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(LYRICS_URL + query).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			// Any status other than 200, such as the service's 404 for unknown songs, means no
			// lyrics.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.i("WiFiMusic", "no lyrics for " + title + ": " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream lrc = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				lrc.write(buf, 0, n);
			}
			in.close();
			// An empty body counts as no lyrics, and no file is created.
			if (lrc.size() == 0) {
				return null;
			}
			File dir = new File(app.lrcPath);
			// Creates app.lrcPath on first use. An existing file of the same name is overwritten
			// below.
			dir.mkdirs();
			File file = new File(dir, saveName + ".lrc");
			FileOutputStream out = new FileOutputStream(file);
			lrc.writeTo(out);
			out.close();
			// The file is kept even when the title has changed meanwhile. Returning null only
			// stops the caller from loading lyrics for a song no longer shown.
			return title.equals(app.currentLRCTitle) ? file.getPath() : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
