/*
 * A Runnable that downloads the station list XML and parses it on the same thread. On failure the
 * stack trace is printed and DLNAParseNetRadioXML is never called.
 */
package cn.com.valrera.wifimusic.netradio;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the internet radio station list from the update server and hands it to
 * DLNAParseNetRadioXML, which fills the app's radio lists.
 */
public class DLNANetRadioConnection implements Runnable {
	public static final String RADIO_LIST_URL = "http://updates.example:65500/radio/list.xml";

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(RADIO_LIST_URL).openConnection();
			// Only the connect phase is limited, to 5 seconds.
			conn.setConnectTimeout(5000);
			InputStream inputStream = conn.getInputStream();
			// Parsing happens here, on the calling thread. The stream is closed only after the
			// parser has consumed it.
			new DLNAParseNetRadioXML(inputStream).run();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
