/*
 * Represents one playable track parsed from a stream response, and extends DLNAMusicItem so it can
 * be passed to code that uses that type. Several setters write both this class's own field and the
 * matching inherited field. The two views stay in step only when those setters are used.
 */
package cn.com.privaza.entity;

import android.graphics.Bitmap;

import cn.com.valrera.wifimusic.util.DLNAMusicItem;

public class TrackCA extends DLNAMusicItem {
	String trackId;
	String coverArtUrl;
	Bitmap coverArtImage;
	Boolean IsGettingImage = false;
	long duration;
	String composer;
	String title;
	String subtitle;
	String artist;
	String trackUrl;

	public TrackCA() {
		super();
	}

	public String GetTrackId() {
		return this.trackId;
	}

	public String GetImageUri() {
		return this.coverArtUrl;
	}

	public Bitmap GetImage() {
		return this.coverArtImage;
	}

	public Boolean GetIsGettingBitmap() {
		return this.IsGettingImage;
	}

	public long GetDuration() {
		return this.duration;
	}

	public String GetComposer() {
		return this.composer;
	}

	public String GetTitle() {
		return this.title;
	}

	public String GetSubTitle() {
		return this.subtitle;
	}

	public String GetArtist() {
		return this.artist;
	}

	public String GetTrackUrl() {
		return this.trackUrl;
	}

	public void SetTrackUrl(String trackUrl) {
		this.trackUrl = trackUrl;
		// The inherited uri and filePath both receive the track URL, so the base type treats the
		// stream URL as its location.
		this.uri = trackUrl;
		this.filePath = trackUrl;
	}

	public void SetTrackId(String trackId) {
		this.trackId = trackId;
	}

	public void SetImageUri(String coverArtUrl) {
		this.coverArtUrl = coverArtUrl;
	}

	public void SetImage(Bitmap coverArtImage) {
		this.coverArtImage = coverArtImage;
	}

	public void SetIsGettingBitmap(Boolean IsGettingImage) {
		this.IsGettingImage = IsGettingImage;
	}

	public void SetDuration(long duration) {
		this.duration = duration;
		// Narrowed to int for the inherited field, while the long copy here keeps the full value.
		super.duration = (int) duration;
	}

	public void SetComposer(String composer) {
		this.composer = composer;
	}

	public void SetTitle(String title) {
		this.title = title;
	}

	public void SetSubTitle(String subtitle) {
		this.subtitle = subtitle;
		// The inherited title gets the subtitle, not the value from SetTitle. SetTitle never
		// touches the inherited title.
		super.title = subtitle;
	}

	public void SetArtist(String artist) {
		this.artist = artist;
		super.artist = artist;
	}
}
