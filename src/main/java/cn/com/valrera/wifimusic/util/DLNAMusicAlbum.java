/*
 * Groups music items under an album name, id and artwork. The copy constructor copies only the
 * name and id, so the copy starts with no items and no art.
 */
package cn.com.valrera.wifimusic.util;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class DLNAMusicAlbum implements Serializable {
	private static final long serialVersionUID = 1L;
	public String album = null;
	public int album_id = 0;
	public Bitmap album_art = null;
	public ArrayList<DLNAMusicItem> MusicItem = new ArrayList<DLNAMusicItem>();
	
	public DLNAMusicAlbum(DLNAMusicAlbum m) {
		album = m.album;
		album_id = m.album_id;
	}
	public DLNAMusicAlbum(){}
}
