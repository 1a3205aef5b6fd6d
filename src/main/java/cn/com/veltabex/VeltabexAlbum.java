/*
 * Holds one catalogue album as parsed from the web API, with nested holders for the artist and the
 * cover image. The nested objects and the track list are created with the album, so parsers can
 * fill their fields without null checks.
 */
package cn.com.veltabex;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class VeltabexAlbum {
	/**
	 * An artist or performer.
	 */
	static public class Artist {
		public String name;
	}

	/**
	 * The cover in two sizes, with the bitmaps once loaded and whether a load is running.
	 */
	static public class Image {
		public String smallUrl;
		public String largeUrl;
		public Bitmap smallbmp;
		public Bitmap largebmp;
		/**
		 * The list adapter reads IsGettingSmallBitmap so it does not start another cover load
		 * while one is running.
		 */
		public Boolean IsGettingSmallBitmap = false;
		public Boolean IsGettingLargeBitmap = false;
	}

	public String id;
	public String title;
	public long released_at; // seconds since 1970
	public int tracks_count;
	public int duration; // seconds
	public Artist artist = new Artist();
	public VeltabexGenre genre = new VeltabexGenre();
	public Image image = new Image();
	public List<VeltabexTrack> TrackList = new ArrayList<VeltabexTrack>();
}
