/*
 * Describes one music entry: identifiers, playback URI and DIDL text, metadata and flags. The
 * service and content fields are transient, so Java serialization leaves them out. The copy
 * constructor copies every field by reference, including these two.
 */
package cn.com.valrera.wifimusic.util;

import java.io.Serializable;

import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.DIDLObject;

public class DLNAMusicItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public int itemID = 0;
	public int mediaID = 0;
	public String objectID = null;
	public String parentID = null;
	public String uri = null;
	public String didl = null;
	public boolean isFolder = false;
	public boolean isFavorite = false;
	public String title = null;
	public String extension = null;
	public String artist = null;
	public int duration = 0;
	public String filePath = null;
	public String album = null;
	public int album_id = 0;
	public String mimeType = null;
	public String album_uri = null;
	public int MediaType=0;
	public transient Service<?, ?> service = null;
	public transient DIDLObject content = null;
	
	/**
	 * Copies all twenty fields; a field added to the class must also be added here, or copies will
	 * leave it at its default.
	 */
	public DLNAMusicItem(DLNAMusicItem m) {
		itemID = m.itemID;
		mediaID = m.mediaID;
		objectID = m.objectID;
		parentID = m.parentID;
		uri = m.uri;
		didl = m.didl;
		isFolder = m.isFolder;
		isFavorite = m.isFavorite;
		title = m.title;
		extension = m.extension;
		artist = m.artist;
		duration = m.duration;
		service = m.service;
		content = m.content;
		filePath = m.filePath;
		album = m.album;
		album_id = m.album_id;
		album_uri = m.album_uri;
		mimeType = m.mimeType;
		MediaType=m.MediaType;
	}
	
	public DLNAMusicItem() {}
}
