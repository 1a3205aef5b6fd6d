/*
 * Drives the app through Robolectric as a user would, against a world holding a media server (the
 * NAS) and a speaker, to check browsing the server and renaming it locally. Both tests read the
 * server's name from the world's nas.properties, start the app through the AppUser rule and reach
 * Settings → Library through servers(), which also stores the settings screen in a field that
 * later back steps need. Every device and browse result is awaited with waitUntil rather than
 * asserted at once, because discovery and browsing answer asynchronously.
 */
package cn.com.valrera.wifimusic.activity;

import static cn.com.valrera.wifimusic.AppUser.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.EditText;
import android.widget.ListView;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.settings.DLNAPlayerDeviceActivity;
import cn.com.valrera.wifimusic.settings.DLNAServerDeviceActivity;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

@RunWith(RobolectricTestRunner.class)
public class NasLibraryTest {

	@Rule
	public final AppUser user = new AppUser();

	/**
	 * Set only by servers(); the tests hand it to user.back and user.setting after leaving the
	 * server list, so servers() must run before those calls.
	 */
	private DLNASettingsActivity settings;

	/**
	 * With the speaker chosen in Settings → Player and the NAS in Settings → Library, the library shows the NAS's
	 * root containers; a container opens into its songs, and a song plays on the speaker from the NAS.
	 */
	@Test
	public void browsesTheNasAndPlaysASongOnTheSpeaker() throws Exception {
		String nas = AppUser.world("nas/nas.properties").getProperty("name");
		DLNALibraryActivity library = user.start();
		DLNAServerDeviceActivity servers = servers(library, nas);
		ListView serverRows = servers.findViewById(R.id.settings_server_listview);
		// The row is found by its text, not a fixed index, because the list also holds the local
		// library row ahead of the NAS.
		user.clickItem(serverRows, user.texts(serverRows).indexOf(nas));
		user.click(servers.findViewById(R.id.settings_server_nav_button_back));
		user.back(servers, settings);

		DLNAPlayerDeviceActivity players = user.setting(settings, DLNASettingsActivity.ITEM_PLAYER, DLNAPlayerDeviceActivity.class);
		// The player list fills in only as the speaker is discovered, so the wait makes sure row 0
		// exists before it is clicked.
		user.waitUntil("the speaker listed", () -> !user.app.playerDeviceArray.isEmpty());
		user.clickItem(players.findViewById(R.id.settings_player_listview), 0);
		user.click(players.findViewById(R.id.settings_player_nav_button_back));
		user.back(players, settings);
		user.click(settings.findViewById(R.id.settings_nav_button_back));
		user.back(settings, library);
		// The grid shows the server's root containers only once the chosen server has been browsed
		// after returning to the library.
		user.waitUntil("the NAS's root containers", () -> user.texts(library).containsAll(List.of(nas, "Albums", "Artists")));

		// The order of the two containers is not assumed: if the first folder is titled Albums row
		// 0 is clicked, otherwise row 1, so a root of Artists then Albums gives row 1.
		user.clickItem(library.gridview, user.app.musicFolderArray.get(0).title.equals("Albums") ? 0 : 1);
		DLNAPlayListActivity albums = user.next(DLNAPlayListActivity.class);
		user.waitUntil("the albums", () -> user.texts(albums).contains("2. Sine Sketches"));
		// titles() gives bare titles without the numbering shown on the rows, so indexOf finds
		// "Sine Sketches" where the screen reads "2. Sine Sketches".
		DLNAPlayListActivity album = user.open(albums.mListView, titles(albums.mCurSongsArray).indexOf("Sine Sketches"),
				DLNAPlayListActivity.class, "1. Blue Hour", "2. Morning Walk");
		int row = titles(album.mCurSongsArray).indexOf("Blue Hour");
		DLNAMusicItem song = album.mCurSongsArray.get(row);
		// The song's URI points at the NAS itself, not at the phone, so the speaker fetches the
		// file from the NAS.
		assertEquals("http://10.77.0.2/nas/blue_hour.wav", song.uri);
		user.clickItem(album.mListView, row);
		// user.renderer() yields the speaker's current URI and transport state as a two-item list,
		// so one equality checks both.
		user.waitUntil("the speaker playing it", () -> List.of(song.uri, "PLAYING").equals(user.renderer()));
		user.waitUntil("the play bar showing it", () -> user.texts(album).contains("Blue Hour"));
	}

	/**
	 * Renaming the NAS locally (a long press in Settings → Library, then typing): the new name shows, and
	 * after a restart of the app it is read back from LocalData for the NAS found again.
	 */
	@Test
	public void renamesTheNasLocally() throws Exception {
		String nas = AppUser.world("nas/nas.properties").getProperty("name");
		DLNAServerDeviceActivity servers = servers(user.start(), nas);
		ListView rows = servers.findViewById(R.id.settings_server_listview);
		int row = user.texts(rows).indexOf(nas);
		// The long press turns the row into an editable field; setText on that field stands for
		// the typing.
		user.longClickItem(rows, row);
		((EditText) rows.getChildAt(row).findViewById(R.id.settings_server_item_edittext)).setText("Den NAS");
		user.click(servers.findViewById(R.id.settings_server_nav_button_back));
		user.back(servers, settings);
		DLNAServerDeviceActivity reopened = user.setting(settings, DLNASettingsActivity.ITEM_LIBRARY, DLNAServerDeviceActivity.class);
		// Reopening the screen checks that the name was kept, not only drawn in the edited row,
		// and that the local library row stays first.
		assertEquals(List.of(DLNAStrings.getString(R.string.my_library), "Den NAS"), user.texts((ListView) reopened.findViewById(R.id.settings_server_listview)));

		// After the restart the NAS is found again from scratch, yet it must be listed under the
		// local name, so the name has to survive the restart.
		DLNAServerDeviceActivity again = servers(user.restart(), "Den NAS");
		// The discovered name must not show up as a second row beside the local one.
		assertFalse(user.texts(again).contains(nas));
	}

	/** Opens Settings → Library from the library screen, once the NAS is listed there under {@code name}. */
	private DLNAServerDeviceActivity servers(DLNALibraryActivity library, String name) {
		// Overwritten on each call, so after a restart the field points at the new settings
		// screen.
		settings = user.settings(library);
		DLNAServerDeviceActivity servers = user.setting(settings, DLNASettingsActivity.ITEM_LIBRARY, DLNAServerDeviceActivity.class);
		user.waitUntil(name + " listed", () -> user.texts(servers).contains(name));
		return servers;
	}
}
