/*
 * Holds the version string and file name read from one update-list entry. Both stay null until
 * parseXml sets them, and stay null if the entry lacks that attribute.
 */
package cn.com.valrera.wifimusic.upgrade;

/**
 * One entry of update.xml: the version on the server and the file that carries it.
 */
public class DLNAXmlVersionInfo {
	private String version = null;
	private String fileName = null;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
