/*
 * Holds one performance taken from a work's performance list. The constructor sets the album id,
 * track count, total duration, label, release date and image URI. The performer, a Bitmap, a
 * loading flag and a track list are attached afterwards through setters. The performer stays null
 * unless SetPerformer is called, and the parser skips that call when the entry lists no
 * performers.
 */
package cn.com.privaza.entity;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PerformanceCA {
	String id;
	String albumId;
	int trackNum;
	/**
	 * Comes from the integer "dur" field of the response and is widened to long; the unit is
	 * whatever the response carries.
	 */
	long totalDuration;
	String albumLabel;
	String releaseDate;
	/**
	 * Null when the response listed no performers, so callers of GetPerformer must handle null.
	 */
	PerformerCA performer;
	String imageUri;
	Bitmap image;
	Boolean IsGettingImage = false;
	List<TrackCA> trackList = new ArrayList<TrackCA>();
	
	public PerformanceCA(String id, String albumId, int trackNum, long totalDuration, String albumLabel, 
								String releaseDate, String imageUri) {
		this.id = id;
		this.albumId = albumId;
		this.trackNum = trackNum;
		this.totalDuration = totalDuration;
		this.albumLabel = albumLabel;
		this.releaseDate = releaseDate;
		this.imageUri = imageUri;
	}
	
	public String GetId() {
		return this.id;
	}
	
	public String GetAbumId() {
		return this.albumId;
	}

	public int GetTrackNum() {
		return this.trackNum;
	}
	
	public long GetTotalDuration() {
		return this.totalDuration;
	}
	
	public String GetAlbumLabel() {
		return this.albumLabel;
	}
	
	public String GetReleaseDate() {
		return this.releaseDate;
	}
	
	public PerformerCA GetPerformer() {
		return this.performer;
	}

	public String GetImageUri() {
		return this.imageUri;
	}
	
	public Bitmap GetImage() {
		return this.image;
	}
	
	public Boolean GetIsGettingBitmap() {
		return this.IsGettingImage;
	}
	
	public List<TrackCA> GetTrackList() {
		return this.trackList;
	}
	
	public void SetId(String id) {
		this.id = id;
	}
	
	public void SetAbumId(String albumId) {
		this.albumId = albumId;
	}

	public void SetTrackNum(int trackNum) {
		this.trackNum = trackNum;
	}
	
	public void SetTotalDuration(long totalDuration) {
		this.totalDuration = totalDuration;
	}
	
	public void SetAlbumLabel(String albumLabel) {
		this.albumLabel = albumLabel;
	}
	
	public void SetReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}
	
	public void SetPerformer(PerformerCA performer) {
		this.performer = performer;
	}
	
	public void SetImageUri(String imageUri) {
		this.imageUri = imageUri;
	}

	public void SetImage(Bitmap image) {
		this.image = image;
	}
	
	public void SetIsGettingBitmap(Boolean IsGettingImage) {
		this.IsGettingImage = IsGettingImage;
	}
	
	/**
	 * Replaces the list reference, so a list returned earlier by GetTrackList is detached from
	 * this object afterwards.
	 */
	public void SetTrackList(List<TrackCA> trackList) {
		this.trackList = trackList;
	}
}
