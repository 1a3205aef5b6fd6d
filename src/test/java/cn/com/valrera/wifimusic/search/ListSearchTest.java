/*
 * Drives search through the AppUser rule: from the all-songs list a pick plays the song on the
 * phone, and from the album and artist lists a pick opens a new list of that album's or artist's
 * songs. search opens the search screen over a list, types, waits until every result row is drawn,
 * clicks the wanted name, then resumes the list by hand and idles before returning the names that
 * were shown.
 */
package cn.com.valrera.wifimusic.search;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import android.widget.EditText;
import android.widget.ListView;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.activity.DLNALibraryActivity;
import cn.com.valrera.wifimusic.activity.DLNAPlayListActivity;
import cn.com.valrera.wifimusic.service.MediaConstant;

@RunWith(RobolectricTestRunner.class)
public class ListSearchTest {

	@Rule
	public final AppUser user = new AppUser();

	/**
	 * Search in the song, album and artist lists filters the names as the user types (Chinese ones by their
	 * pinyin initials too); the pick plays that song, or opens that album or artist.
	 */
	@Test
	public void searchFiltersNamesAndPlaysTheSongOrOpensTheAlbumOrArtist() throws Exception {
		DLNALibraryActivity library = user.start();
		DLNAPlayListActivity songs = user.songs(library);
		// The player is chosen before searching, so the pick's playback can be checked through the
		// app's own service below.
		user.choosePlayer(songs.findViewById(R.id.playlist_nav_button_player), 0); // this phone
		// "cgx" is the start of the pinyin initials of 晨光小夜曲.
		assertEquals(List.of("晨光小夜曲"), search(songs, "cgx", "晨光小夜曲"));
		// Both the play status and the title at playingSong in playingSongsArray must match, so a
		// different song playing does not pass.
		user.waitUntil("晨光小夜曲 playing", () -> user.app.mService.GetPlayStatus() == MediaConstant.playstatus.playing
				&& "晨光小夜曲".equals(user.app.playingSongsArray.get(user.app.playingSong).title));

		user.clickItem(library.gridview, 1); // albums
		// "sg" matches 山谷 by its pinyin initials.
		assertEquals(List.of("山谷"), search(user.next(DLNAPlayListActivity.class), "sg", "山谷"));
		// The pick opens another list screen, whose title and songs are then checked.
		DLNAPlayListActivity album = user.next(DLNAPlayListActivity.class);
		assertEquals("山谷", album.getNavTitle());
		assertEquals(2, album.mCurSongsArray.size());

		user.clickItem(library.gridview, 2); // artists
		assertEquals(List.of("Harbor Lights"), search(user.next(DLNAPlayListActivity.class), "Lights", "Harbor Lights"));
		DLNAPlayListActivity artist = user.next(DLNAPlayListActivity.class);
		assertEquals("Harbor Lights", artist.getNavTitle());
		assertEquals("Low Tide", artist.mCurSongsArray.get(0).title);
	}

	/** Opens Search over a list, types, picks the result and returns to the list; gives the names shown. */
	private List<String> search(DLNAPlayListActivity list, String typed, String pick) {
		user.click(list.findViewById(R.id.test_search_Button01));
		DLNASearchActivity search = user.next(DLNASearchActivity.class);
		ListView results = search.findViewById(R.id.searchresult);
		((EditText) search.findViewById(R.id.input)).setText(typed);
		// Rows are read only once the list has a child for every adapter item, else texts would
		// miss rows not yet drawn.
		user.waitUntil("the results shown", () -> results.getChildCount() == results.getAdapter().getCount());
		List<String> shown = user.texts(results);
		// The pick is found by its position among the shown names.
		user.clickItem(results, shown.indexOf(pick));
		// The list is resumed explicitly, then idled, so it is current again before the next step
		// uses it.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(list);
		user.idle();
		return shown;
	}
}
