/*
 * Plain holder for one radio station's display name and stream URL. Both stay null until set.
 */
package cn.com.valrera.wifimusic.util;

/**
 * An internet radio station of the station list: its name and stream URL.
 */
public class DLNANetRadio {
	private String name = null;
	private String url = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
