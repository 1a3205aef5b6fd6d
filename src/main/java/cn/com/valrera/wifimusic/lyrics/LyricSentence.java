/*
 * Immutable timed line of lyrics: a start time in milliseconds and its text, both set by the
 * constructor. LyricLoadHelper builds a new sentence rather than changing one when it applies an
 * offset.
 */
package cn.com.valrera.wifimusic.lyrics;

/**
 * One line of an LRC file: the time it starts, in milliseconds, and its text.
 */
public class LyricSentence {
	private long startTime = 0;
	private String contentText = null;

	public LyricSentence(long startTime, String contentText) {
		this.startTime = startTime;
		this.contentText = contentText;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getContentText() {
		return contentText;
	}
}
