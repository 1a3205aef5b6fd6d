/*
 * Holds one SHOUTcast directory entry, either a genre folder or a station, on top of the shared
 * music item. Its attributes sit in public string fields that the XML parser fills directly and
 * the download step reads back. The accessors only read or write those fields.
 */
package cn.com.valrera.wifimusic.shoutcast;

import cn.com.valrera.wifimusic.util.DLNAMusicItem;

public class SHOUTcastRadio extends DLNAMusicItem {
	
	public String shoutRadio_downloadUri = null;
	public String shoutRadio_id = null;
	public String shoutRadio_name = null;
	public String shoutRadio_mediaType = null;
	public String shoutRadio_genre = null;
	public String shoutRadio_ct = null;
	/**
	 * Stays false unless the parser sees a haschildren attribute equal to "true". A folder with it
	 * set browses sub-genres instead of stations.
	 */
	public Boolean shoutRadio_haschildren = false;
	
	public String getName() {
		return shoutRadio_name;
	}

	public void setName(String name) {
		this.shoutRadio_name = name;
	}
	
	public String getId(){
		return shoutRadio_id;
	}
	
	public void setId(String id){
		this.shoutRadio_id = id;
	}
	
	public String getgenre(){
		return shoutRadio_genre;
	}
	
	public void setgenre(String genre){
		this.shoutRadio_genre = genre;
	}
	
	public String getCT(){
		return shoutRadio_ct;
	}
	
	public void setCT(String ct){
		this.shoutRadio_ct = ct;
	}
	
	public String getHaschildren(){
		return shoutRadio_ct;
	}
	
	public void setHaschildren(Boolean haschildren){
		this.shoutRadio_haschildren = haschildren;
	}
}
