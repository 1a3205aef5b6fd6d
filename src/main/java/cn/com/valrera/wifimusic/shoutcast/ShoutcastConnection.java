/*
 * A Runnable that downloads a SHOUTcast listing and runs ShoutcastParseXML over it on the same
 * thread. It compares the size of the activity's song list before and after. An unchanged size,
 * whether from an exception or an empty listing, means no entries arrived, so it hides the waiting
 * dialog itself.
 */
package cn.com.valrera.wifimusic.shoutcast;

import cn.com.valrera.wifimusic.activity.DLNAPlayListActivity;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a SHOUTcast directory listing and hands it to ShoutcastParseXML, which appends its
 * entries to the activity's list. When the request fails or gives no entries, the waiting dialog
 * is hidden here.
 */
public class ShoutcastConnection implements Runnable {
	private String url = null;
	private WiFiMusicApp app = null;
	private DLNAPlayListActivity activity = null;

	public ShoutcastConnection(String url, WiFiMusicApp app, DLNAPlayListActivity activity) {
		this.url = url;
		this.app = app;
		this.activity = activity;
	}

	@Override
	public void run() {
		// Taken before the request so a failure and an empty result look the same: the size does
		// not change.
		int count = activity.mCurSongsArray.size();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// 10 seconds to connect and 20 seconds between reads. A stalled server ends as an
			// IOException.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream inputStream = conn.getInputStream();
			new ShoutcastParseXML(inputStream, app, activity).run();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (activity.mCurSongsArray.size() == count) {
			// When entries were added, the dialog is left for the parsing side to close.
			activity.hideWaitingDialog();
		}
	}
}
