package cn.com.valrera.wifimusic.shoutcast;

import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.com.valrera.wifimusic.activity.DLNALibraryActivity;
import cn.com.valrera.wifimusic.activity.DLNAPlayListActivity;
import cn.com.valrera.wifimusic.activity.DLNAPlayerActivity;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.object.DLNACommonActivity;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ShoutcastDownFile {

	/**
	 * Static, so every instance shares it: the last one constructed sets the name that all running
	 * threads compare in finishDownFile. Each thread writes its own file_name.
	 */
	private static String lastFileName;
	/**
	 * app supplies the current activity and the list being played; activity supplies its own song
	 * list when IsPreNext is false.
	 */
	private WiFiMusicApp app = null;
	private DLNACommonActivity activity = null;

	/**
	 * Returns immediately and does all work on the new thread. pos indexes the list chosen by
	 * IsPreNext, and file_name is both the stored file's name and the string searched for the
	 * station id.
	 */
	public ShoutcastDownFile(WiFiMusicApp app, DLNACommonActivity activity,
			String file_name, final String url,final int pos,final Boolean IsPreNext) {

		lastFileName = file_name;
		this.app = app;
		this.activity = activity;

		new Thread() {
			public void run() {

				Log.i("WiFiMusic", "start downFile !");

				// The current activity is checked once, at thread start. Nothing is fetched unless
				// one of the three activities that can receive the result is current.
				if (!(app.currentActivity instanceof DLNAPlayListActivity)
						&& !(app.currentActivity instanceof DLNAPlayerActivity)
						&& !(app.currentActivity instanceof DLNALibraryActivity)) {
					Log.e("1",
							"app.currentActivity == null || !(app.currentActivity instanceof DLNAPlayListActivity)");
				} else {
					File file = null;

					// 创建文件夹和文件
					File root = new File(Environment.getExternalStorageDirectory()
							+ "/" + "WiFiMusic");
					if(!root.exists() && !root.isDirectory()){
						root.mkdir();
					}
					
					file = new File(Environment
							.getExternalStorageDirectory()
							+ "/" + "WiFiMusic", file_name);
					// An existing file is reused as is, with no freshness check, so a station's
					// playlist is fetched again only after its file is gone.
					if (file.exists()) {
						Log.i("1", "file_exists");
						finishDownFile(file, pos, IsPreNext);
					} else {

						// 声明HttpClient对象。
						HttpClient httpClient = new DefaultHttpClient();
						// 声明HttpGet请求。
						HttpGet httpGet = new HttpGet(url);

						HttpResponse httpResponse = null;
						InputStream is = null;
						FileOutputStream fos = null;
						try {
							// 调用HttpClient对象的execute方法发送请求，并得到HttpResponse
							httpResponse = httpClient.execute(httpGet);
							// An error page is not kept as the station's playlist.
							if (httpResponse.getStatusLine().getStatusCode() != 200) {
								return;
							}

							HttpEntity httpEntity = httpResponse.getEntity();
							// Used only for the logged percentage. For example, 2056 of 4112 bytes
							// logs 50, and an unknown length of -1 gives negative values.
							long file_length = httpEntity.getContentLength();
							
							is =httpEntity.getContent();
							
							if (is != null) {
								fos = new FileOutputStream(file);
								byte[] buf = new byte[1028];
								int len = -1;
								int count = 0;
								while ((len = is.read(buf)) != -1) {
									fos.write(buf, 0, len);
									count += len;
									int precent = (int) (((double) count/file_length) * 100);
									Log.i("WiFiMusic", "download : " + precent);
								}
							}
							fos.flush();
							if (fos != null) {
								fos.close();
							}
							// Runs after the output stream is closed, so finishDownFile reads the
							// complete file.
							finishDownFile(file, pos, IsPreNext);
							
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
							// A download that breaks off leaves no file, so the next tap fetches it again.
							file.delete();
						} finally {
							try {
								if (is != null) {
									is.close();
								}
								if (fos != null) {
									fos.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
					}
				}
			}
		}.start();
	}

	private void finishDownFile(File file, int pos, Boolean IsPreNext) {

		Message msg = new Message();
		msg.what = 3;

		DLNAMusicItem item = null;
		ArrayList<DLNAMusicItem> songs = null;

		/** 处理好后发送Message请求刷新界面 **/
		if (IsPreNext) {
			// Prev/next uses the list being played. Otherwise only the playlist screen's current
			// list is used, and any other activity leaves songs null, so nothing happens.
			songs = app.playingSongsArray;
		} else if (activity instanceof DLNAPlayListActivity) {
			songs = ((DLNAPlayListActivity) activity).mCurSongsArray;
		}
		// pos is checked against the list as it is now, after the download, not as it was when the
		// request started.
		if (songs != null && pos < songs.size() && ((SHOUTcastRadio)songs.get(pos)).MediaType == DLNAConstant.MediaType.LMT_SHOUTCAST
				&& ((SHOUTcastRadio)songs.get(pos)).shoutRadio_id != null) {
				// A later request replaces lastFileName, so an older download that finishes
				// afterwards is dropped. For example, with ids 101 then 202 started, a name
				// holding 202 but not 101 makes the 101 result send nothing.
				if (lastFileName.contains(((SHOUTcastRadio)songs.get(pos)).shoutRadio_id)) {
					msg.arg1 = pos;
					item = songs.get(msg.arg1);
					Log.i("1", "finishDownFile:item=" + item.title);
				}
				// arg2 carries IsPreNext as 1 or 0, alongside the index in arg1.
				if (IsPreNext) {
					msg.arg2 = 1;
				} else {
					msg.arg2 = 0;
				}

				if (item != null) {
					// 播放
					try {
						InputStream inputStream = new FileInputStream(file);

						long BUFFER_SIZE = 16384;
						byte[] buff = new byte[(int) BUFFER_SIZE];

						int read = 0;
						long size = 0;

						// available() on a local file gives its unread length, so one read takes
						// at most 16384 bytes and any longer playlist is cut there.
						size = Math.min(inputStream.available(), BUFFER_SIZE);

						if (size > 0) {
							read = inputStream.read(buff, 0,
									(int) Math.min(size, BUFFER_SIZE));
							size -= read;
						}
						inputStream.close();
						// Decoded with the default charset over the whole buffer. For example, a
						// 40-byte ASCII file gives 40 characters followed by 16344 NULs.
						String files = new String(buff);

						if(files.indexOf("http://")!=-1){
						String radio_uri = files.substring(files
								.indexOf("http://"));
						// With no newline after the URL, it runs to the end of what was read (the NUL
						// padding trimmed off).
						int end = radio_uri.indexOf("\n");
						String encodeUrl = end != -1 ? radio_uri.substring(0, end) : radio_uri.trim();
						Log.i("1", "radio_uri=" + encodeUrl);

						item.filePath = encodeUrl;
						// The same fixed MP3 protocolInfo is used for every station.
						String protocol = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
						// Always formats to the fixed string 99:99:99.
						String dura = String.format(Locale.ENGLISH,
								"%02d:%02d:%02d", 99, 99, 99);

						StringBuilder elem = new StringBuilder();
						elem.append("<DIDL-Lite"
								+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
								+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
								+ " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
						// htmlEncode keeps the XML well formed when the title holds markup
						// characters such as & or <.
						elem.append("<item id=\"0\" parentID=\"1\" restricted=\"1\">")
								.append("<dc:title>").append(TextUtils.htmlEncode(item.title))
								.append("</dc:title>");

						elem.append("<res protocolInfo=\"").append(protocol)
								.append("\"");

						elem.append(" duration=\"").append(dura).append("\"");

						// The URL is encoded too, so "?id=1&x=2" is written as "?id=1&amp;x=2"
						// inside res, while filePath keeps the raw form.
						elem.append(">").append(TextUtils.htmlEncode(encodeUrl)).append("</res>")
								.append("<upnp:artist>")
								.append("Unknown Artist").append("</upnp:artist>")
								.append("<upnp:class>").append(
										"object.item.audioItem.musicTrack").append(
										"</upnp:class>").append("</item>").append(
										"</DIDL-Lite>");
						item.didl = elem.toString();
						
						// Only the current activity's handler gets the message. If none of the
						// three is current, the item is still updated but no message goes out.
						if (DLNAConstant.app.currentActivity instanceof DLNAPlayListActivity) {
							((DLNAPlayListActivity)app.currentActivity).handler.sendMessage(msg);
						} else if (app.currentActivity instanceof DLNAPlayerActivity) {
							((DLNAPlayerActivity)app.currentActivity).handler.sendMessage(msg);
						} else if (app.currentActivity instanceof DLNALibraryActivity) {
							((DLNALibraryActivity)app.currentActivity).handler.sendMessage(msg);
						}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		}
	}
}
