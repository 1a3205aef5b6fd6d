/*
 * Checks how LyricLoadHelper turns LRC text into sentences sorted by start time, and how it tracks
 * the current sentence as times are fed in. load writes the text to a temporary file, attaches a
 * listener that records each callback as a string in heard, then loads. Tests compare the
 * flattened "startTime text" list and the exact sequence of events, so heard is cleared before any
 * step whose events alone are checked.
 */
package cn.com.valrera.wifimusic.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LyricLoadHelperTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit 4 builds a new instance for every test, so this list starts empty in each one.
	 */
	private final List<String> heard = new ArrayList<>();

	private LyricLoadHelper load(String lrc) throws Exception {
		File file = folder.newFile();
		Files.writeString(file.toPath(), lrc);
		LyricLoadHelper helper = new LyricLoadHelper();
		helper.setLyricListener(new LyricLoadHelper.LyricListener() {
			public void onLyricSentenceChanged(int index) {
				heard.add("changed " + index);
			}

			public void onLyricLoaded(List<LyricSentence> sentences, int index) {
				// A null list prints as "null", so a failed load still leaves an entry such as
				// "loaded null -1".
				heard.add("loaded " + (sentences == null ? null : sentences.size()) + " " + index);
			}
		});
		// The listener is attached before loading so the load's own report is recorded; the tests
		// expect it in heard as soon as loadLyric returns.
		helper.loadLyric(file.getPath());
		return helper;
	}

	private static List<String> sentences(LyricLoadHelper helper) {
		List<String> list = new ArrayList<>();
		for (LyricSentence sentence : helper.getLyricSentences())
			list.add(sentence.getStartTime() + " " + sentence.getContentText());
		return list;
	}

	/** Several time tags on a line give a sentence each; the fraction may be tenths, hundredths or ms; tags are skipped. */
	@Test
	public void timeTagsGiveSortedSentences() throws Exception {
		// Traced: [00:05.5] gives 5500, [00:01.25] 1250, [01:02.003] 62003, [00:03] 3000 and
		// [00:04:10] 4100; ti and ar give no sentence and the spaces around "colon" are trimmed.
		LyricLoadHelper helper = load("[ti:Song]\n[ar:Band]\n[00:05.5]five and a half\n"
				+ "[00:01.25][01:02.003]twice\n[00:03]three\n[00:04:10]  colon  \n");
		assertEquals(List.of("1250 twice", "3000 three", "4100 colon", "5500 five and a half", "62003 twice"), sentences(helper));
		assertEquals(List.of("loaded 5 0"), heard);
	}

	/** [offset:ms] moves every sentence earlier (later when negative), never before 0. */
	@Test
	public void offsetTagMovesTheSentences() throws Exception {
		// +500 takes 500 off each start: 200 would be -300 and is held at 0, and 2000 becomes
		// 1500.
		assertEquals(List.of("0 a", "1500 b"), sentences(load("[offset:+500]\n[00:00.20]a\n[00:02.00]b\n")));
		// The tag applies to the line before it as well: -500 turns 200 into 700 and 2000 into
		// 2500.
		assertEquals(List.of("700 a", "2500 b"), sentences(load("[00:00.20]a\n[offset:-500]\n[00:02.00]b\n")));
	}

	/** The current sentence is the last one started; a change, and only a change, is reported. */
	@Test
	public void currentSentenceFollowsTheTime() throws Exception {
		LyricLoadHelper helper = load("[00:01.00]a\n[00:02.00]b\n[00:03.00]c\n");
		heard.clear();
		// Traced: 500 and 1999 keep index 0 with no report, 2000 gives 1, 2500 changes nothing,
		// 9000 gives 2 and 0 goes back to 0.
		for (long ms : new long[] { 500, 1999, 2000, 2500, 9000, 0 })
			helper.notifyTime(ms);
		assertEquals(List.of("changed 1", "changed 2", "changed 0"), heard);

		heard.clear();
		helper.loadLyric(new File(folder.getRoot(), "missing.lrc").getPath());
		assertNull(helper.getLyricSentences());
		helper.notifyTime(2000);
		// Only the failed load is reported; a time given while there are no sentences reports
		// nothing.
		assertEquals(List.of("loaded null -1"), heard);
	}
}
