/*
 * Tests the player's lyrics page, LrcShowActivity, against saved .lrc files and the lyrics service
 * of AppUser's simulated world. savedLyricsShown is the shared setup. It writes a two-line .lrc
 * for Morning Walk, plays the song on the phone, opens the player and turns to the lyrics page,
 * and stores the file, song screen and player in fields for the tests. currentLine finds the
 * highlighted line by LyricAdapter's current-line colour. The second test calls loadLyric
 * directly, with real sleeps, so that a fetch finishes after the song has changed again.
 */
package cn.com.valrera.wifimusic.activity;

import static cn.com.valrera.wifimusic.AppUser.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.service.MediaConstant;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

	@Rule
	public final AppUser user = new AppUser();

	/**
	 * These fields are set by savedLyricsShown, which each test calls first.
	 */
	private File saved;
	private DLNAPlayListActivity songs;
	private DLNAPlayerActivity player;

	/**
	 * The player's lyrics page shows a saved .lrc and follows playback, a tapped line seeks there, delete
	 * removes the file, "no lyrics" searches the lyrics service again; a song with none saved gets them fetched.
	 */
	@Test
	public void lyricsPageFollowsPlaybackSeeksDeletesAndFetchesFromTheService() throws Exception {
		LrcShowActivity lyrics = savedLyricsShown();
		// The saved file times the second line at 3 seconds, so it becomes current once playback
		// passes that point.
		user.waitUntil("the second line reached", () -> "Saved second line".equals(currentLine(lyrics)));
		user.clickItem(lyrics.lrc_listview, 0);
		user.waitUntil("back at the first line", () -> "Saved first line".equals(currentLine(lyrics)));
		assertTrue(user.app.mService.GetPlayPosition() < 3);

		// Delete asks for confirmation; after it the page shows the no-lyrics text.
		user.click(lyrics.lrc_delete);
		user.click(user.popup().getContentView().findViewById(R.id.popup_textview_button_ok));
		assertFalse(saved.exists());
		assertEquals(View.VISIBLE, lyrics.nolrcText.getVisibility());

		user.click(lyrics.nolrcText);
		// Tapping the no-lyrics text opens a search dialog that already holds the song's artist.
		Dialog search = ShadowDialog.getLatestDialog();
		assertEquals("Tone Quartet", ((TextView) search.findViewById(R.id.artist_tv)).getText().toString());
		user.click(search.findViewById(R.id.ok_btn));
		user.waitUntil("the service's lyrics shown", () -> user.texts(lyrics.lrc_listview).contains("Out the door before the sun"));
		// The fetched lyrics are written to the same path as the deleted file, with the same
		// content as the world's stub file.
		assertEquals(Files.readString(new File("stubs/world/data/lyrics/morning_walk.lrc").toPath()),
				Files.readString(saved.toPath(), StandardCharsets.UTF_8));

		user.click(player.findViewById(R.id.player_button_playlist));
		// The player's playlist popup lists the songs in the song screen's order, so the same
		// index picks the song.
		user.clickPopupRow(titles(songs.mCurSongsArray).indexOf("晨光小夜曲"));
		user.waitUntil("the fetched lyrics shown", () -> user.texts(lyrics.lrc_listview)
				.equals(List.of("晨光照进山谷", "风吹过小路", "鸟儿轻轻唱", "露水落在树", "风吹过小路", "一天又开始")));
		// Fetched lyrics are saved under the song's title.
		assertTrue(new File(user.app.lrcPath, "晨光小夜曲.lrc").exists());

		// the service has none for Blue Hour: the page says so and saves nothing
		user.click(player.findViewById(R.id.player_button_playlist));
		user.clickPopupRow(titles(songs.mCurSongsArray).indexOf("Blue Hour"));
		// Both checks are needed: the list must be hidden, not only the text shown.
		user.waitUntil("no lyrics shown", () -> lyrics.nolrcText.isShown() && !lyrics.lrc_listview.isShown());
		assertFalse(new File(user.app.lrcPath, "Blue Hour.lrc").exists());
	}

	/**
	 * When the song changes to one with saved lyrics while the page is still fetching the lyrics of the
	 * song before, the page keeps the new song's lyrics, and those fetched late do not replace them.
	 */
	@Test
	public void lyricsFetchedLateForTheSongBeforeDoNotReplaceTheNewSongs() throws Exception {
		LrcShowActivity lyrics = savedLyricsShown();
		DLNAMusicItem walk = songs.mCurSongsArray.get(titles(songs.mCurSongsArray).indexOf("Morning Walk"));
		DLNAMusicItem chenguang = songs.mCurSongsArray.get(titles(songs.mCurSongsArray).indexOf("晨光小夜曲"));
		List<String> savedLines = List.of("Saved first line", "Saved second line");

		// the page changes song as the app does on a song change: to 晨光小夜曲, whose lyrics it fetches, and back
		// again once they are fetched but before the page has shown them
		File fetched = new File(user.app.lrcPath, "晨光小夜曲.lrc");
		lyrics.loadLyric(chenguang);
		// Polls in real time, because the fetch runs on its own thread; the loop ends when the
		// file is written or the timeout passes.
		for (long end = System.nanoTime() + AppUser.TIMEOUT.toNanos(); !fetched.exists() && System.nanoTime() < end;)
			Thread.sleep(20);
		// A real sleep rather than idle, since the fetch's thread runs in real time.
		Thread.sleep(500);
		lyrics.loadLyric(walk);
		user.waitUntil("the saved lyrics shown again", () -> user.texts(lyrics.lrc_listview).equals(savedLines));
		// Fifty idles let any posted late result run; the assertion then shows it did not replace
		// the saved lines.
		for (int i = 0; i < 50; i++)
			user.idle();
		assertEquals(savedLines, user.texts(lyrics.lrc_listview));
	}

	/** Saves lyrics for Morning Walk, plays it on the phone and opens the player's lyrics page; returns it once they show. */
	private LrcShowActivity savedLyricsShown() throws Exception {
		DLNALibraryActivity library = user.start();
		saved = new File(user.app.lrcPath, "Morning Walk.lrc");
		saved.getParentFile().mkdirs();
		// Two timed lines, at 0 and 3 seconds, which the tests wait for and seek between.
		Files.writeString(saved.toPath(), "[ti:Morning Walk]\n[00:00.00]Saved first line\n[00:03.00]Saved second line\n");
		songs = user.songs(library);
		// Picker row 0 is the phone, so the song plays locally.
		user.choosePlayer(songs.findViewById(R.id.playlist_nav_button_player), 0);
		user.clickItem(songs.mListView, titles(songs.mCurSongsArray).indexOf("Morning Walk"));
		user.waitUntil("Morning Walk playing", () -> user.app.mService.GetPlayStatus() == MediaConstant.playstatus.playing);

		user.click(songs.findViewById(R.id.playlist_playbar_layout));
		player = user.next(DLNAPlayerActivity.class);
		((ViewPager) player.findViewById(R.id.lrc_viewpager)).setCurrentItem(1);
		// Page 1 of the view pager is the lyrics page; the app keeps that page's LrcShowActivity
		// in lrcactivity.
		LrcShowActivity lyrics = user.app.lrcactivity;
		user.waitUntil("the saved lyrics shown", () -> user.texts(lyrics.lrc_listview).equals(List.of("Saved first line", "Saved second line")));
		return lyrics;
	}

	/** The line the lyrics page sets apart as the current one. */
	private static String currentLine(LrcShowActivity lyrics) {
		// Only rows that have views are checked, so the result is null when the current line is
		// scrolled out of sight or no line is marked.
		for (int i = 0; i < lyrics.lrc_listview.getChildCount(); i++) {
			TextView line = lyrics.lrc_listview.getChildAt(i).findViewById(R.id.lyric_line_text);
			if (line.getCurrentTextColor() == LyricAdapter.CURRENT_SENTENCE_COLOR)
				return line.getText().toString();
		}
		return null;
	}
}
