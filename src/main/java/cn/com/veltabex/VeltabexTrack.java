/*
 * Describes one album track as a music item the players can take, with its id, performer, album
 * and where it streams from.
 */
package cn.com.veltabex;

import cn.com.valrera.wifimusic.util.DLNAMusicItem;

/**
 * A track of an album. title and duration are the inherited fields; the stream URL is fetched
 * only when the track is played.
 */
public class VeltabexTrack extends DLNAMusicItem {
	public int id;
	/**
	 * Starts as an empty Artist, so a new track has a performer object before any data fills it.
	 */
	public VeltabexAlbum.Artist performer = new VeltabexAlbum.Artist();
	public VeltabexAlbum album; // hides the inherited album name: the players need the whole album
	public VeltabexTrackURl TrackUrl;
}
