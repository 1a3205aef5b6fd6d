/*
 * Album art loading from two sources. getArtwork decodes a local album's picture synchronously
 * from the media store. GetRemoteImage downloads a song's album_uri on a new thread into the
 * WiFiMusic folder on external storage, then posts OK or FAIL to the player screen's handler, but
 * only if that screen is still current.
 */
package cn.com.valrera.wifimusic.tools;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import cn.com.valrera.wifimusic.activity.DLNAPlayerActivity;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.http.HttpManager;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class AbtainAlbumImage {

	/**
	 * The media store's album art collection. An album id appended to it addresses one album's
	 * picture, so album 12 becomes .../albumart/12.
	 */
	private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

	/**
	 * The album's art from the media store, or null when it has none. The callers pass false for
	 * both flags: no default picture and the full size.
	 */
	public static Bitmap getArtwork(Context context, long song_id, int album_id, boolean allowdefault, boolean small) {
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(sArtworkUri, album_id));
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} finally {
			// Closing errors are ignored. The bitmap, or null, has already been chosen.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Downloads the song's album art on its own thread into the WiFiMusic folder, then tells the
	 * player screen: HANDLE_ALBUM_IMAGE_OK with the file's "imagepath" and the song's "title", or
	 * HANDLE_ALBUM_IMAGE_FAIL.
	 */
	public static void GetRemoteImage(final DLNAMusicItem song) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				// Starts as FAIL so every path that does not reach the end of the success branch
				// reports failure.
				msg.what = DLNAPlayerActivity.HANDLE_ALBUM_IMAGE_FAIL;
				try {
					// HttpManager buffers and releases the body, so it can still be written out
					// below.
					HttpResponse response = HttpManager.execute(new HttpGet(song.album_uri));
					if (response != null && response.getStatusLine().getStatusCode() == 200) {
						File dir = new File(Environment.getExternalStorageDirectory() + "/WiFiMusic");
						dir.mkdirs();
						// The name comes from the URI's hash in hex, so downloading the same URI
						// again overwrites the same file. A hash of 255 gives "remote_ff";
						// negative hashes give eight hex digits.
						File file = new File(dir, "remote_" + Integer.toHexString(song.album_uri.hashCode()));
						FileOutputStream fos = new FileOutputStream(file);
						// The file is written before the success message is prepared. A write
						// error leaves the message as FAIL.
						response.getEntity().writeTo(fos);
						fos.close();

						Bundle data = new Bundle();
						data.putString("imagepath", file.getPath());
						data.putString("title", song.title);
						msg.setData(data);
						msg.what = DLNAPlayerActivity.HANDLE_ALBUM_IMAGE_OK;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The user may have left the player screen meanwhile.
				if (DLNAConstant.app.currentActivity instanceof DLNAPlayerActivity) {
					((DLNAPlayerActivity) DLNAConstant.app.currentActivity).handler.sendMessage(msg);
				}
			}
		}.start();
	}
}
