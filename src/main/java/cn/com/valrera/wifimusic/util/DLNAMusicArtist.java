/*
 * Groups music items under one artist name. The copy constructor copies only the name, so the copy
 * starts with an empty item list.
 */
package cn.com.valrera.wifimusic.util;

import java.io.Serializable;
import java.util.ArrayList;

public class DLNAMusicArtist implements Serializable {
	private static final long serialVersionUID = 1L;
	public String artist = null;
	public ArrayList<DLNAMusicItem> MusicItem = new ArrayList<DLNAMusicItem>();
	
	public DLNAMusicArtist(DLNAMusicArtist m) {
		artist = m.artist;
	}
	public DLNAMusicArtist(){}
}
