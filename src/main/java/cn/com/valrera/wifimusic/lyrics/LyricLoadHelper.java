/*
 * Parses an LRC file into time-sorted LyricSentence objects and tracks which sentence matches the
 * playback position. loadLyric must run first. It replaces the list, resets the current index and
 * reports through onLyricLoaded. notifyTime can then be called repeatedly with the position, and
 * it reports only index changes through onLyricSentenceChanged.
 */
package cn.com.valrera.wifimusic.lyrics;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads an LRC file into sentences sorted by time and follows the playing position.
 * A line may start with several time tags ([mm:ss], [mm:ss.xx] or [mm:ss.xxx]); each gives a
 * sentence with the line's text. [offset:ms] moves every sentence earlier by ms (later when
 * negative). Other tags ([ti:], [ar:] ...) are skipped.
 */
public class LyricLoadHelper {

	public interface LyricListener {
		/** The sentence at indexOfCurSentence became the current one. */
		public void onLyricSentenceChanged(int indexOfCurSentence);

		/** Loading ended; lyricSentences is null when the file could not be read. */
		public void onLyricLoaded(List<LyricSentence> lyricSentences, int indexOfCurSentence);
	}

	/**
	 * Group 1 is minutes and group 2 is seconds. Group 3 is an optional fraction after "." or ":".
	 * Tags such as [ti:Title] do not match because digits must follow the bracket.
	 */
	private static final Pattern TIME_TAG = Pattern.compile("^\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");
	private static final Pattern OFFSET_TAG = Pattern.compile("^\\[offset:\\s*([+-]?\\d+)\\s*\\]", Pattern.CASE_INSENSITIVE);

	private List<LyricSentence> mLyricSentences = null;
	/**
	 * -1 while nothing is loaded or the lyric has no sentences.
	 */
	private int mIndexOfCurSentence = -1;
	private LyricListener mLyricListener = null;

	public void setLyricListener(LyricListener listener) {
		mLyricListener = listener;
	}

	/** The loaded sentences, or null while none are loaded. */
	public List<LyricSentence> getLyricSentences() {
		return mLyricSentences;
	}

	public void loadLyric(String lrcPath) {
		List<LyricSentence> sentences = new ArrayList<LyricSentence>();
		long offset = 0;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(lrcPath), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Trimming lets tags match even when the line starts with spaces, since both
				// patterns are anchored at the start.
				line = line.trim();
				Matcher offsetMatcher = OFFSET_TAG.matcher(line);
				// An offset line yields no sentence. If several appear the last one wins. It is
				// applied after all lines are read, so its place in the file does not matter.
				if (offsetMatcher.find()) {
					// A leading plus is dropped before parsing; a minus is kept.
					offset = Long.parseLong(offsetMatcher.group(1).replace("+", ""));
					continue;
				}
				List<Long> times = new ArrayList<Long>();
				Matcher matcher = TIME_TAG.matcher(line);
				// Tags are peeled off the front one at a time. For example,
				// "[00:12.00][01:30.50]Hello" gives times 12000 and 90500, and the text "Hello".
				while (matcher.find()) {
					times.add(parseTime(matcher));
					line = line.substring(matcher.end());
					matcher = TIME_TAG.matcher(line);
				}
				// A line without a time tag gives an empty times list and adds nothing.
				for (Long time : times) {
					sentences.add(new LyricSentence(time, line.trim()));
				}
			}
			reader.close();
		} catch (IOException e) {
			Log.e("WiFiMusic", "loadLyric: " + e);
			// A read failure is reported as a null list rather than an empty one, so the listener
			// can tell "no file" from "no sentences".
			sentences = null;
		}
		if (sentences != null) {
			for (int i = 0; i < sentences.size(); i++) {
				LyricSentence sentence = sentences.get(i);
				// Start times never go below zero. Start 300 with offset 500 becomes 0. Offset
				// -200 moves 300 to 500.
				sentences.set(i, new LyricSentence(Math.max(0, sentence.getStartTime() - offset), sentence.getContentText()));
			}
			// Multi-tag lines and out-of-order files add times unsorted. notifyTime's forward scan
			// needs ascending order. The sort is stable, so equal times keep their file order.
			Collections.sort(sentences, new Comparator<LyricSentence>() {
				public int compare(LyricSentence a, LyricSentence b) {
					return Long.compare(a.getStartTime(), b.getStartTime());
				}
			});
		}
		mLyricSentences = sentences;
		// The first sentence is current right after loading, even if it starts later than 0 ms.
		mIndexOfCurSentence = (sentences == null || sentences.isEmpty()) ? -1 : 0;
		if (mLyricListener != null) {
			mLyricListener.onLyricLoaded(mLyricSentences, mIndexOfCurSentence);
		}
	}

	private static long parseTime(Matcher matcher) {
		long time = Long.parseLong(matcher.group(1)) * 60000 + Long.parseLong(matcher.group(2)) * 1000;
		String fraction = matcher.group(3);
		if (fraction != null) {
			// .x tenths, .xx hundredths, .xxx milliseconds
			fraction = (fraction + "00").substring(0, 3);
			time += Long.parseLong(fraction);
		}
		return time;
	}

	/**
	 * Takes the playing position in milliseconds; the current sentence is the last one started by
	 * then (the first one before any has started). A change is reported to the listener.
	 */
	public void notifyTime(long millisecond) {
		if (mLyricSentences == null || mLyricSentences.isEmpty()) {
			return;
		}
		int index = 0;
		// Scans from the start on every call. With starts 0, 5000 and 9000, a position of 6000
		// gives index 1. A position before the second start stays at 0.
		while (index + 1 < mLyricSentences.size() && mLyricSentences.get(index + 1).getStartTime() <= millisecond) {
			index++;
		}
		// Repeated calls within the same sentence stay silent.
		if (index != mIndexOfCurSentence) {
			mIndexOfCurSentence = index;
			if (mLyricListener != null) {
				mLyricListener.onLyricSentenceChanged(index);
			}
		}
	}
}
