/*
 * Parses a SHOUTcast directory response from the given stream into music items and appends them to
 * the playlist screen's current list. run turns each start tag that has a name attribute into a
 * genre folder or a station and builds the follow-up URL each needs. Folders point at the next
 * directory query; stations point at an m3u path on the media server and get a tune-in playlist
 * link. A parse error stops the walk, but the items collected before it are still delivered. The
 * list is extended on the parsing thread, while hiding the waiting dialog and refreshing the
 * adapter run on the UI thread.
 */
package cn.com.valrera.wifimusic.shoutcast;

import android.util.Log;

import cn.com.valrera.wifimusic.activity.DLNALibraryActivity;
import cn.com.valrera.wifimusic.activity.DLNAPlayListActivity;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.object.DLNACommonActivity;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ShoutcastParseXML implements Runnable {

	/**
	 * Read once by run, with the parser bound to it as UTF-8.
	 */
	private InputStream inputStream;

	private WiFiMusicApp app = null;
	private DLNACommonActivity activity = null;

	/**
	 * Only stores its arguments. The activity passed here is later cast to DLNAPlayListActivity,
	 * while the check is made on app.currentActivity.
	 */
	public ShoutcastParseXML(InputStream inputStream, WiFiMusicApp app,DLNACommonActivity activity) {
		this.inputStream = inputStream;
		this.app = app;
		this.activity = activity;
	}

	@Override
	public void run() {
		// Kept local so that a failure partway still delivers the items parsed before it.
		ArrayList<DLNAMusicItem> songs = new ArrayList<DLNAMusicItem>();
		try {

            // Retrive an instance of the XmlPullParserFactory.   
            XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();   
           
            // Retrive an instance of the XmlPullParser bound to this factory.   
            XmlPullParser xpp = xppf.newPullParser();   
           
            // Set the InputStream as the input of the XmlPullParser   
            xpp.setInput(inputStream, "utf-8");

			int eventCode = xpp.getEventType();

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				// 根据当前事件名称做相应的处理
				switch (eventCode) {
				case XmlPullParser.START_TAG:

					String tag = xpp.getName();
					// Any element with a name attribute becomes an item whatever its tag, and
					// elements without one are skipped.
					if (xpp.getAttributeValue(null, "name") != null) {

						SHOUTcastRadio radio = new SHOUTcastRadio();

						radio.shoutRadio_name = xpp.getAttributeValue(null,
								"name");

						radio.shoutRadio_mediaType = xpp.getAttributeValue(
								null, "mt");

						radio.shoutRadio_id = xpp.getAttributeValue(null, "id");

						radio.shoutRadio_genre = xpp.getAttributeValue(null,
								"genre");

						radio.shoutRadio_ct = xpp
								.getAttributeValue(null, "ct");
						radio.MediaType = DLNAConstant.MediaType.LMT_SHOUTCAST;

						String hasChildren = xpp.getAttributeValue(null,
								"haschildren");
						// A haschildren attribute makes the item a folder whatever its value, and
						// only the exact string true sets shoutRadio_haschildren. Without that
						// attribute, a genre tag is a folder and any other tag is a station.
						if (hasChildren != null) {
							radio.isFolder = true;
							if (hasChildren.equals("true")) {
								radio.shoutRadio_haschildren = true;
							}else {
								radio.shoutRadio_haschildren = false;
							}
						} else {
							if (tag.equals("genre")) {
								radio.isFolder = true;
							} else {
								radio.isFolder = false;
							}
						}

						radio.parentID = xpp.getAttributeValue(null,
								"parentid");

						// A missing parentid gives 0 for both ids. Otherwise objectID copies
						// parentID, so parentid 24 yields 24 for both.
						if (radio.parentID == null) {
							radio.parentID = "0";
							radio.objectID = "0";
						} else {
							radio.objectID = radio.parentID;
						}

						radio.title = radio.shoutRadio_name;

						// Folders with an id and children list sub-genres; those with an id and no
						// children search stations by genre id, up to 300. Folders without an id
						// search by their URL-encoded name.
						if (radio.isFolder) {
							if (radio.shoutRadio_id != null) {
								if (radio.shoutRadio_haschildren) {
									radio.uri = "http://api.shoutcast.com/genre/secondary?parentid=" + radio.shoutRadio_id +"&k=YOUR_SHOUTCAST_API_KEY&f=xml";
								} else {
									radio.uri = "http://api.shoutcast.com/station/advancedsearch?genre_id="
											+ radio.shoutRadio_id+ "&limit=300"+"&f=xml"+"&k=YOUR_SHOUTCAST_API_KEY";
								}
							} else {
								// 以genre为parentid的Folder
								radio.uri = "http://api.shoutcast.com/legacy/genresearch?k=YOUR_SHOUTCAST_API_KEY&genre="
										+ URLEncoder.encode(radio.shoutRadio_name,"UTF-8")+"&limit=300";
							}

						} else {
							// Relies on the library activity's media server being set. If this
							// throws, the catch below ends parsing with only the earlier items
							// kept.
							radio.uri = "http://" + DLNALibraryActivity.mMediaServer.getAddress() + "/" + radio.shoutRadio_id + ".m3u";

							radio.didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
									+ " xmlns"
									+ ":dc=\"http://purl.org/dc/elements/1.1/\""
									+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
									+ " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">"
									+ "<item>"
									+ "<res protocolInfo=\"http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000\">"
									+ radio.uri
									+ "</res>"
									+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
									+ "</item>" + "</DIDL-Lite>";

							radio.shoutRadio_downloadUri = "http://yp.shoutcast.com/sbin/tunein-station.m3u?id=" + radio.shoutRadio_id;
						}
						songs.add(radio);
					}
					break;
				default:
					break;
				}
				// Advances to the next event; the switch acts only on START_TAG.
				eventCode = xpp.next();
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		if (app.currentActivity != null && app.currentActivity instanceof DLNAPlayListActivity) {
			// With no items parsed, nothing is added, and neither hideWaitingDialog nor the
			// adapter refresh is called.
			if (songs.size() > 0) {
				((DLNAPlayListActivity)activity).mCurSongsArray.addAll(songs);
				final DLNAPlayListActivity activity_play = (DLNAPlayListActivity)activity;
				activity_play.runOnUiThread(new Runnable(){
					public void run() {
						activity_play.hideWaitingDialog();
						activity_play.mPlayListAdapter.notifyDataSetChanged();
					}
				});
			}
		} else {
			Log.e("1",
					"app.currentActivity == null || !(app.currentActivity instanceof DLNAPlayListActivity)");
		}
	}

}
