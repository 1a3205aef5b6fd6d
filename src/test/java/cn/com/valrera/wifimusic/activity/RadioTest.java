/*
 * Walks the Net radio section of the library: Internet radio types, the SHOUTcast tiles and
 * search, and custom stations with favourites. open() starts the app once, taps library tile 1
 * (Net radio) and then a Radio tile; openRow() descends into a folder row and waits until the
 * folder has loaded. Playback is checked either on the phone, by reaching into the app's VLC
 * player and its Android MediaPlayer's data source, or on the speaker, by asking the renderer what
 * it plays. PhoneHost.stream is given a station URL and returns the URL the phone is then expected
 * to play.
 */
package cn.com.valrera.wifimusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.VlcMediaPlayer;

import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.PhoneHost;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.service.MediaConstant;

/** The radio screens: Radio → Internet radio, the SHOUTcast tiles and search, custom stations. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	/** Tiles of Radio. */
	private static final int INTERNET = 0, TOP = 1, LOCATION = 2, ALL_GENRES = 6, SEARCH = 7, CUSTOM = 8, FAVORITES = 9;

	/**
	 * Each test gets a fresh app through this rule, so a custom station or favourite added in one
	 * test is gone in the next.
	 */
	@Rule
	public final AppUser user = new AppUser();

	/** Internet radio lists the types and their stations; a station plays on the phone (through VLC), then on the speaker. */
	@Test
	public void internetRadioPlaysAStationOnThePhoneAndOnTheSpeaker() throws Exception {
		// The Internet radio types come from a list the app already holds, so they are asserted at
		// once, unlike the SHOUTcast tiles below.
		DLNAPlayListActivity types = open(INTERNET);
		assertTrue(user.texts(types).containsAll(List.of("1. Pop", "2. Rock", "3. Jazz", "4. News", "5. Latin", "6. 中国/China")));
		DLNAPlayListActivity rock = openRow(types, "Rock");
		assertTrue(user.texts(rock).containsAll(List.of("1. Old Road Classic Rock", "2. Basement Indie", "3. Music Box Oldies")));

		// In choosePlayer index 0 is the phone and 1 the speaker, as the phonePlays and
		// speakerPlays checks after each show.
		user.choosePlayer(rock.findViewById(R.id.playlist_nav_button_player), 0);
		String stream = PhoneHost.stream("http://updates.example/radio/4003", 60000);
		user.clickItem(rock.mListView, 0);
		phonePlays(stream);
		user.waitUntil("the play bar shows the station",
				() -> ((TextView) rock.findViewById(R.id.playlist_playbar_title)).getText().toString().equals("Old Road Classic Rock"));

		// Switching to the speaker while the station plays must hand the speaker the same stream
		// URL the phone was playing.
		user.choosePlayer(rock.findViewById(R.id.playlist_nav_button_player), 1);
		speakerPlays(stream);

		// Back returns to the types list, which is still the live activity, so openRow can reuse
		// it.
		user.click(rock.findViewById(R.id.playlist_nav_button_back));
		// Two levels down: the China type, then its News subfolder.
		DLNAPlayListActivity news = openRow(openRow(types, "中国/China"), "新闻/News");
		assertEquals(List.of("京城新闻广播"), titles(news));
		user.clickItem(news.mListView, 0);
		// The speaker stays the chosen player from before, so this station goes straight to it.
		speakerPlays("http://updates.example/radio/4011");
	}

	/** Each SHOUTcast tile lists its folders or stations; a station plays through its tune-in .m3u. */
	@Test
	public void shoutcastTilesListFoldersAndStationsAndPlayAStation() throws Exception {
		// One expected set of first rows per tile from TOP to ALL_GENRES, read as firstRows[tile -
		// TOP]; LOCATION (2), for example, picks firstRows[1], Chinese, European and Latin.
		String[][] firstRows = { { "1. City Newsline", "Morning bulletin" }, { "1. Chinese", "2. European", "3. Latin" },
				{ "1. News", "2. Sports", "3. Comedy" }, { "1. Music Box Oldies" },
				{ "1. International", "2. Talk", "3. Pop", "4. Rock", "5. Jazz" }, { "1. Chinese", "2. Classic Rock" } };
		// Runs tiles 1 to 6 inclusive, so tiles 3 to 5, which have no constant, are covered too.
		for (int tile = TOP; tile <= ALL_GENRES; tile++) {
			DLNAPlayListActivity list = open(tile);
			List<String> rows = List.of(firstRows[tile - TOP]);
			// SHOUTcast tiles load asynchronously, hence the wait instead of an assertion.
			user.waitUntil("tile " + tile + " listing " + rows, () -> user.texts(list).containsAll(rows));
			// Only All genres is also opened a level deeper, into Classic Rock.
			if (tile == ALL_GENRES)
				assertEquals(List.of("Old Road Classic Rock", "Music Box Oldies"), titles(openRow(list, "Classic Rock")));
			// Going back leaves the Radio grid in front, so the next open() taps it again.
			user.click(list.findViewById(R.id.playlist_nav_button_back));
		}
		DLNAPlayListActivity nordic = openRow(openRow(open(LOCATION), "European"), "Nordic");
		assertEquals(List.of("Fjord Radio"), titles(nordic));

		user.choosePlayer(nordic.findViewById(R.id.playlist_nav_button_player), 0);
		user.clickItem(nordic.mListView, 0);
		// The phone must play the stream URL itself, not the tune-in .m3u the row names.
		phonePlays(PhoneHost.stream("http://yp.shoutcast.com/radio/4012", 60000));
		// the station's row names the tune-in file the phone's media server serves
		try (InputStream m3u = new URL(nordic.mCurSongsArray.get(0).uri).openStream()) {
			// The stream URL must sit on its own line, ending in a newline.
			assertTrue(new String(m3u.readAllBytes(), StandardCharsets.UTF_8).contains("http://yp.shoutcast.com/radio/4012\n"));
		}
	}

	/** SHOUTcast search lists the stations whose name or genre holds the typed word; one plays on the speaker. */
	@Test
	public void shoutcastSearchFindsStationsByAWordAndPlaysOneOnTheSpeaker() throws Exception {
		DLNAPlayListActivity search = open(SEARCH);
		// The SEARCH tile opens a popup for the word, which user.edit then types and confirms.
		user.waitUntil("the search popup", () -> user.popup() != null && user.popup().isShowing());
		user.edit("radio");
		// Waits for exactly three results; their order is checked next.
		user.waitUntil("stations found", () -> titles(search).size() == 3);
		assertEquals(List.of("Neon Dance Radio", "Fjord Radio", "Radio Rive Gauche"), titles(search));
		// The list's nav title becomes the searched word.
		assertEquals("radio", search.getNavTitle());

		user.choosePlayer(search.findViewById(R.id.playlist_nav_button_player), 1);
		// Row 2 is the third result, Radio Rive Gauche.
		user.clickItem(search.mListView, 2);
		speakerPlays("http://yp.shoutcast.com/radio/4013");
	}

	/** A custom station is added, edited, played, made a favourite and deleted (from the favourites too). */
	@Test
	public void customStationIsAddedEditedPlayedMadeFavouriteAndDeleted() throws Exception {
		DLNAPlayListActivity custom = open(CUSTOM);
		// A fresh app has no custom stations.
		assertTrue(titles(custom).isEmpty());
		user.click(custom.findViewById(R.id.playlist_custom_radio));
		View popup = user.popup().getContentView();
		((EditText) popup.findViewById(R.id.popup_editname)).setText("My Jazz");
		((EditText) popup.findViewById(R.id.popup_editurl)).setText("http://updates.example/radio/4005");
		// OK adds the station as the first numbered row.
		user.click(popup.findViewById(R.id.popup_edittext_button_ok));
		assertTrue(user.texts(custom).contains("1. My Jazz"));

		user.longClickItem(custom.mListView, 0);
		user.clickPopupRow(0); // edit
		popup = user.popup().getContentView();
		// The edit popup is filled with the stored URL; only the name is changed, so the URL
		// stays.
		assertEquals("http://updates.example/radio/4005", ((EditText) popup.findViewById(R.id.popup_editurl)).getText().toString());
		((EditText) popup.findViewById(R.id.popup_editname)).setText("Velvet Jazz");
		user.click(popup.findViewById(R.id.popup_edittext_button_ok));
		assertTrue(user.texts(custom).contains("1. Velvet Jazz"));

		user.choosePlayer(custom.findViewById(R.id.playlist_nav_button_player), 0);
		String stream = PhoneHost.stream("http://updates.example/radio/4005", 60000);
		user.clickItem(custom.mListView, 0);
		phonePlays(stream);

		// The favourite button lies inside row 0's view, reached through getChildAt(0), which
		// holds only while that row is on screen.
		user.click(custom.mListView.getChildAt(0).findViewById(R.id.playlist_item_button_favorite));
		user.click(custom.findViewById(R.id.playlist_nav_button_back));
		DLNAPlayListActivity favorites = open(FAVORITES);
		// Favourites list plain titles, here only the renamed station.
		assertEquals(List.of("Velvet Jazz"), titles(favorites));
		user.click(favorites.findViewById(R.id.playlist_nav_button_back));

		// Custom is opened again as a new activity, so the variable is reassigned.
		custom = open(CUSTOM);
		user.longClickItem(custom.mListView, 0);
		user.clickPopupRow(1); // delete
		assertFalse(user.texts(custom).contains("1. Velvet Jazz"));
		user.click(custom.findViewById(R.id.playlist_nav_button_back));
		// Deleting the custom station must take it out of the favourites too.
		assertTrue(titles(open(FAVORITES)).isEmpty());
	}

	/** Starts the app and opens a tile of Radio (the Net radio tile of the library). */
	private DLNAPlayListActivity open(int tile) throws Exception {
		// libraryActivity is null only before the first start in a test, so the app is started and
		// Net radio opened once; later calls tap the same grid, which then shows the Radio tiles.
		if (user.app.libraryActivity == null) {
			DLNALibraryActivity library = user.start();
			user.clickItem(library.gridview, 1);
		}
		user.clickItem(user.app.libraryActivity.gridview, tile);
		// user.next returns the activity the click started.
		return user.next(DLNAPlayListActivity.class);
	}

	/** Opens the folder row {@code title} of a list once the list shows it; returns the folder's list, loaded. */
	private DLNAPlayListActivity openRow(DLNAPlayListActivity list, String title) {
		// Waits for both the row and the end of the waiting dialog, so the click does not land
		// while the list is still loading.
		user.waitUntil(title + " listed", () -> titles(list).contains(title) && !list.isShowingWaitingDialog());
		user.clickItem(list.mListView, titles(list).indexOf(title));
		DLNAPlayListActivity opened = user.next(DLNAPlayListActivity.class);
		// A folder counts as opened only once it has rows, so an empty folder makes this wait
		// fail.
		user.waitUntil(title + " opened", () -> opened.mCurSongsArray.size() > 0 && !opened.isShowingWaitingDialog());
		return opened;
	}

	/**
	 * Bare titles of a list, without the numbering the rows show.
	 */
	private static List<String> titles(DLNAPlayListActivity list) {
		return AppUser.titles(list.mCurSongsArray);
	}

	/** Waits until the phone plays the stream, through its VlcMediaPlayer. */
	private void phonePlays(String url) {
		// The VLC player is read by reflection from the service's media control object.
		VlcMediaPlayer vlc = ReflectionHelpers.getField(user.app.mService.GetMediaControl(), "mVlcMediaPlayer");
		// All four must hold: the app is in local-player mode, the service reports playing, VLC
		// plays, and the underlying MediaPlayer's data source equals the URL, compared through
		// DataSource.toDataSource so both sides have the form Robolectric's shadow records.
		user.waitUntil("the phone playing " + url, () -> user.app.IsLocalPlayer && user.app.mService.GetPlayStatus() == MediaConstant.playstatus.playing && vlc.isPlaying()
				&& DataSource.toDataSource(url).equals(shadowOf((MediaPlayer) ReflectionHelpers.getField(vlc, "mPlayer")).getDataSource()));
	}

	/** Waits until the speaker, asked over UPnP, plays the URL. */
	private void speakerPlays(String url) {
		user.waitUntil("the speaker playing " + url, () -> List.of(url, "PLAYING").equals(user.renderer()));
		// Once the speaker plays, the app must no longer be in local-player mode.
		assertFalse(user.app.IsLocalPlayer);
	}

	/**
	 * A station's tune-in file kept from before, whose last line, the stream's URL (two parameters joined by an
	 * ampersand), has no newline, plays on the speaker with metadata that reads as XML.
	 */
	@Test
	public void aKeptTuneInFileEndingInItsUrlPlaysOnTheSpeaker() throws Exception {
		DLNAPlayListActivity nordic = openRow(openRow(open(LOCATION), "European"), "Nordic");
		// The two query parameters are joined by an ampersand, which inside XML metadata must be
		// escaped to stay readable.
		String url = "http://yp.shoutcast.com/radio/4012?sid=1&type=wav";
		// The file is placed under the station's number before the click, as a tune-in file kept
		// from an earlier run.
		File m3u = new File(Environment.getExternalStorageDirectory(), "WiFiMusic/4012.m3u");
		m3u.getParentFile().mkdirs();
		// The URL is the last line with no newline after it, the case this test covers.
		Files.writeString(m3u.toPath(), "#EXTM3U\n#EXTINF:-1,Fjord Radio\n" + url);
		user.choosePlayer(nordic.findViewById(R.id.playlist_nav_button_player), 1);
		user.clickItem(nordic.mListView, 0);
		speakerPlays(url);
		// rendererTitle reads the title from the metadata the speaker received, which must equal
		// the EXTINF name.
		assertEquals("Fjord Radio", user.rendererTitle());
	}
}
