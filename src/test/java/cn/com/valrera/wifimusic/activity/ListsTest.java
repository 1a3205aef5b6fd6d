/*
 * Exercises My Music's tiles and lists through AppUser: hearts (favourites), Recent, lists the
 * user makes, renaming, deleting, removing songs, and that all of it survives user.restart. Tiles
 * are addressed by grid position, as the assertions show: 0 is all music, 3 favourites, 4 Recent,
 * 5 New list, and 6 onward are the made lists in order. Private helpers do the repeated taps.
 * newList, open and addToList pick tiles and popup rows by index, and row maps a title to its
 * visible child view. sorted tells when the library has numbered the songs, so that the itemIDs
 * the hearts use are final.
 */
package cn.com.valrera.wifimusic.activity;

import static cn.com.valrera.wifimusic.AppUser.drawn;
import static cn.com.valrera.wifimusic.AppUser.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.TextView;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.service.MediaConstant;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	@Rule
	public final AppUser user = new AppUser();

	/**
	 * Hearts on a song row and in the player, Recent as a song plays, new lists, songs added to and removed from
	 * them, a rename; all of it back after a restart.
	 */
	@Test
	public void favouritesRecentAndListsAreKeptAfterARestart() throws Exception {
		user.choseBefore("LocalDevice");
		DLNALibraryActivity library = user.start();
		user.clickItem(library.gridview, 0); // My Music
		newList(library, "Road");
		newList(library, "Night");

		DLNAPlayListActivity songs = open(library, 0); // all music
		// Hearts key on itemID, so tapping before the sort has numbered the songs could heart the
		// wrong one.
		user.waitUntil("the songs sorted", () -> sorted(songs.mCurSongsArray));
		user.click(row(songs, "Morning Walk").findViewById(R.id.playlist_item_button_favorite));
		// Blue Hour goes into Road (list 0) and Night (list 1); Low Tide goes only into Night.
		addToList(songs, "Blue Hour", 0);
		addToList(songs, "Blue Hour", 1);
		addToList(songs, "Low Tide", 1);

		// Playing Low Tide also puts it in Recent.
		user.clickItem(songs.mListView, titles(songs.mCurSongsArray).indexOf("Low Tide"));
		user.waitUntil("Low Tide played and in Recent", () -> user.app.mService.GetPlayStatus() == MediaConstant.playstatus.playing
				&& titles(user.app.musicRecentFolderArray.get(0).musicItemArray).contains("Low Tide"));
		user.click(songs.findViewById(R.id.playlist_playbar_layout));
		DLNAPlayerActivity player = user.next(DLNAPlayerActivity.class);
		View heart = player.findViewById(R.id.player_button_favorite);
		// Low Tide is not a favourite yet, so the heart starts unchecked; the tap makes it the
		// second favourite after Morning Walk.
		assertEquals(R.drawable.player_favorite, drawn(heart));
		user.click(heart);
		player.finish();
		user.click(songs.findViewById(R.id.playlist_playbar_layout)); // the player again: the heart shows the favourite
		player = user.next(DLNAPlayerActivity.class);
		heart = player.findViewById(R.id.player_button_favorite);
		assertEquals(R.drawable.player_favorite_checked, drawn(heart));
		player.finish();
		songs.finish();

		// Tile 6 is Road, the first made list; popup row 0 renames it.
		user.longClickItem(library.gridview, 6); // Road: rename to Trip
		user.clickPopupRow(0);
		user.edit("Trip");
		DLNAPlayListActivity night = open(library, 7);
		// Night holds Low Tide before Blue Hour although Blue Hour was added first, because each
		// add goes in at the list's front.
		assertEquals(List.of("Low Tide", "Blue Hour"), titles(night.mCurSongsArray));
		user.click(row(night, "Blue Hour").findViewById(R.id.playlist_item_button_drop_down));
		user.clickPopupRow(1); // remove from list
		assertEquals(List.of("Low Tide"), titles(night.mCurSongsArray));

		// The restart reloads everything from storage, so the counts below show what was saved.
		library = user.restart();
		user.clickItem(library.gridview, 0);
		// Each tile shows a name and a count: favourites 2 (Morning Walk, Low Tide), Recent 1,
		// Trip 1 (Blue Hour), and Night 1 after Blue Hour was removed.
		assertTrue(tiles(library).toString(), tiles(library).containsAll(List.of(DLNAStrings.getString(R.string.favorites) + " (2)",
				DLNAStrings.getString(R.string.recent) + " (1)", "Trip (1)", "Night (1)")));
		// The newest favourite comes first.
		assertEquals(List.of("Low Tide", "Morning Walk"), titles(open(library, 3).mCurSongsArray));
		assertEquals(List.of("Low Tide"), titles(open(library, 4).mCurSongsArray));
		assertEquals(List.of("Blue Hour"), titles(open(library, 6).mCurSongsArray));
		assertEquals(List.of("Low Tide"), titles(open(library, 7).mCurSongsArray));
	}

	/**
	 * Deleting a list renumbers the lists after it (their songs move with them), and a list made after a delete
	 * starts empty, after a restart too.
	 */
	@Test
	public void deletingAListRenumbersTheRestAndANewListStartsEmpty() throws Exception {
		DLNALibraryActivity library = user.start();
		user.clickItem(library.gridview, 0);
		newList(library, "First");
		newList(library, "Second");
		DLNAPlayListActivity songs = open(library, 0);
		addToList(songs, "Blue Hour", 0);
		addToList(songs, "Low Tide", 1);
		songs.finish();

		// On a made list, popup row 1 is delete, which is then confirmed with OK.
		user.longClickItem(library.gridview, 6); // First: delete
		user.clickPopupRow(1);
		user.click(user.popup().getContentView().findViewById(R.id.popup_textview_button_ok));
		// Third is made after the delete, so it must not pick up songs stored under the place
		// First had.
		newList(library, "Third");

		library = user.restart();
		user.clickItem(library.gridview, 0);
		List<String> tiles = tiles(library);
		assertFalse(tiles.toString(), tiles.contains("First (1)"));
		assertTrue(tiles.toString(), tiles.containsAll(List.of("Second (1)", "Third (0)")));
		// Second has moved up to tile 6 and kept Low Tide.
		assertEquals(List.of("Low Tide"), titles(open(library, 6).mCurSongsArray));
	}

	/** Un-hearting a favourite after a restart (from Favourites, confirmed) leaves the other favourites hearted. */
	@Test
	public void unheartingAfterARestartLeavesTheOtherFavourites() throws Exception {
		DLNALibraryActivity library = user.start();
		user.clickItem(library.gridview, 0);
		DLNAPlayListActivity songs = open(library, 0);
		user.waitUntil("the songs sorted", () -> sorted(songs.mCurSongsArray));
		// Titles are taken after the sort, so indexes 0 and 2 name the same songs after the
		// restart.
		List<String> titles = titles(songs.mCurSongsArray);
		user.click(row(songs, titles.get(0)).findViewById(R.id.playlist_item_button_favorite));
		user.click(row(songs, titles.get(2)).findViewById(R.id.playlist_item_button_favorite));

		library = user.restart();
		// The restart sorts again; no list screen is open yet, so it waits on the app's first
		// music folder.
		user.waitUntil("the songs sorted", () -> sorted(user.app.musicFolderArray.get(0).musicItemArray));
		user.clickItem(library.gridview, 0);
		DLNAPlayListActivity favourites = open(library, 3);
		// Un-hearting inside Favourites asks for confirmation, answered with OK below.
		user.click(row(favourites, titles.get(2)).findViewById(R.id.playlist_item_button_favorite));
		user.click(user.popup().getContentView().findViewById(R.id.popup_textview_button_ok));
		assertEquals(List.of(titles.get(0)), titles(favourites.mCurSongsArray));
		DLNAPlayListActivity all = open(library, 0);
		// The other favourite keeps its checked heart in all music.
		assertEquals(R.drawable.playlist_favorite_checked, drawn(row(all, titles.get(0)).findViewById(R.id.playlist_item_button_favorite)));
	}

	/**
	 * A song added from All songs to the list that plays goes in at the list's front, and the song that plays stays
	 * the playing one; adding a song the list holds already changes nothing.
	 */
	@Test
	public void addingToThePlayingListKeepsTheSongThatPlays() throws Exception {
		user.choseBefore("LocalDevice");
		DLNALibraryActivity library = user.start();
		user.clickItem(library.gridview, 0);
		newList(library, "Road");
		DLNAPlayListActivity songs = open(library, 0);
		addToList(songs, "Low Tide", 0);
		songs.finish();
		DLNAPlayListActivity road = open(library, 6);
		// Playing from Road makes Road the playing list.
		user.clickItem(road.mListView, 0);
		user.waitUntil("Low Tide playing", () -> user.app.mService.GetPlayStatus() == MediaConstant.playstatus.playing);
		road.finish();

		songs = open(library, 0);
		// Morning Walk goes in front and the playing index shifts, so it still points at Low Tide;
		// adding Low Tide again is a duplicate and changes nothing.
		addToList(songs, "Morning Walk", 0);
		addToList(songs, "Low Tide", 0);
		assertEquals(List.of("Morning Walk", "Low Tide"), titles(user.app.playingSongsArray));
		assertEquals("Low Tide", user.app.playingSongsArray.get(user.app.playingSong).title);
		assertEquals("Low Tide", user.app.PlayingSongTitle);
	}

	/** The song that plays, un-hearted in Favourites, still opens the player screen, which names it. */
	@Test
	public void aPlayingSongUnheartedInFavouritesStillOpensThePlayer() throws Exception {
		user.choseBefore("LocalDevice");
		DLNALibraryActivity library = user.start();
		user.clickItem(library.gridview, 0);
		DLNAPlayListActivity songs = open(library, 0);
		user.waitUntil("the songs sorted", () -> sorted(songs.mCurSongsArray));
		user.click(row(songs, "Morning Walk").findViewById(R.id.playlist_item_button_favorite));
		songs.finish();
		DLNAPlayListActivity favourites = open(library, 3);
		user.clickItem(favourites.mListView, 0);
		user.waitUntil("Morning Walk playing", () -> user.app.mService.GetPlayStatus() == MediaConstant.playstatus.playing);
		// Un-hearted while it plays, so the song leaves Favourites while the player still holds
		// it.
		user.click(row(favourites, "Morning Walk").findViewById(R.id.playlist_item_button_favorite));
		user.click(user.popup().getContentView().findViewById(R.id.popup_textview_button_ok));

		user.click(favourites.findViewById(R.id.playlist_playbar_layout));
		DLNAPlayerActivity player = user.next(DLNAPlayerActivity.class);
		assertEquals("Morning Walk", ((TextView) player.findViewById(R.id.player_textview_title)).getText().toString());
	}

	/** The texts of the library's tiles, those scrolled out of sight too. */
	private static List<String> tiles(DLNALibraryActivity library) {
		List<String> texts = new ArrayList<>();
		// Reads the adapter rather than the grid's children, because the grid has views only for
		// tiles on screen; a null convertView makes getView build a fresh view each time.
		for (int i = 0; i < library.mLibraryAdapter.getCount(); i++)
			texts.add(((TextView) library.mLibraryAdapter.getView(i, null, library.gridview)
					.findViewById(R.id.library_item_textview)).getText().toString());
		return texts;
	}

	/** Taps the "New list" tile and names the list. */
	private void newList(DLNALibraryActivity library, String name) {
		// Tile 5 is New list; edit fills in its name.
		user.clickItem(library.gridview, 5);
		user.edit(name);
	}

	/** Opens tile {@code position} of My Music. */
	private DLNAPlayListActivity open(DLNALibraryActivity library, int position) {
		user.clickItem(library.gridview, position);
		return user.next(DLNAPlayListActivity.class);
	}

	/** A song's drop-down: "Add to list", then the list at {@code list}. */
	private void addToList(DLNAPlayListActivity songs, String title, int list) {
		user.click(row(songs, title).findViewById(R.id.playlist_item_button_drop_down));
		// Drop-down row 0 is Add to list; the next popup lists the made lists in order.
		user.clickPopupRow(0);
		user.clickPopupRow(list);
	}

	private static View row(DLNAPlayListActivity songs, String title) {
		// getChildAt counts from the first visible row, so the list index is shifted by
		// getFirstVisiblePosition; the result is null for a row scrolled out of sight or a missing
		// title.
		return songs.mListView.getChildAt(titles(songs.mCurSongsArray).indexOf(title) - songs.mListView.getFirstVisiblePosition());
	}

	/** The library's sort has numbered the songs (itemID, which the hearts use) in list order. */
	private static boolean sorted(List<DLNAMusicItem> items) {
		// True when each itemID equals its position, e.g. IDs 0, 1, 2 for three songs; an empty
		// list counts as sorted.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).itemID != i)
				return false;
		return true;
	}
}
