package cn.com.valrera.wifimusic.activity;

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
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

@RunWith(RobolectricTestRunner.class)
public class NasLibraryTest {

	@Rule
	public final AppUser user = new AppUser();

	private DLNASettingsActivity settings;

	/**
	 * J5: with the speaker chosen in Settings → Player and the NAS in Settings → Library, the library shows the NAS's
	 * root containers; a container opens into its songs, and a song plays on the speaker from the NAS.
	 */
	@Test
	public void browsesTheNasAndPlaysASongOnTheSpeaker() throws Exception {
		String nas = LibraryStartTest.world("nas/nas.properties").getProperty("name");
		DLNALibraryActivity library = user.start();
		DLNAServerDeviceActivity servers = servers(library, nas);
		ListView serverRows = servers.findViewById(R.id.settings_server_listview);
		user.clickItem(serverRows, user.texts(serverRows).indexOf(nas));
		user.click(servers.findViewById(R.id.settings_server_nav_button_back));
		user.back(servers, settings);

		user.clickItem((ListView) settings.findViewById(R.id.settings_listview), DLNASettingsActivity.ITEM_PLAYER);
		DLNAPlayerDeviceActivity players = user.next(DLNAPlayerDeviceActivity.class);
		user.waitUntil("the speaker listed", () -> !user.app.playerDeviceArray.isEmpty());
		DLNAPlayerDevice speaker = user.app.playerDeviceArray.get(0);
		user.clickItem((ListView) players.findViewById(R.id.settings_player_listview), 0);
		user.click(players.findViewById(R.id.settings_player_nav_button_back));
		user.back(players, settings);
		user.click(settings.findViewById(R.id.settings_nav_button_back));
		user.back(settings, library);
		user.waitUntil("the NAS's root containers", () -> user.texts(library).containsAll(List.of(nas, "Albums", "Artists")));

		user.clickItem(library.gridview, user.app.musicFolderArray.get(0).title.equals("Albums") ? 0 : 1);
		DLNAPlayListActivity albums = user.next(DLNAPlayListActivity.class);
		ListView list = albums.findViewById(R.id.playlist_listview);
		user.waitUntil("the albums", () -> user.texts(albums).contains("2. Sine Sketches"));
		user.clickItem(list, row(list, "Sine Sketches"));
		DLNAPlayListActivity album = user.next(DLNAPlayListActivity.class);
		ListView songs = album.findViewById(R.id.playlist_listview);
		user.waitUntil("the album's songs", () -> user.texts(songs).containsAll(List.of("1. Blue Hour", "2. Morning Walk")));
		int row = row(songs, "Blue Hour");
		DLNAMusicItem song = (DLNAMusicItem) songs.getItemAtPosition(row);
		assertEquals("http://10.77.0.2/nas/blue_hour.wav", song.uri);
		user.clickItem(songs, row);
		user.waitUntil("the speaker playing it", () -> song.uri.equals(user.invoke(speaker, "AVTransport", "GetMediaInfo").get("CurrentURI"))
				&& "PLAYING".equals(user.invoke(speaker, "AVTransport", "GetTransportInfo").get("CurrentTransportState")));
		user.waitUntil("the play bar showing it", () -> user.texts(album).contains("Blue Hour"));
	}

	/**
	 * Issue 17: renaming the NAS locally (a long press in Settings → Library, then typing): the new name shows, and
	 * after a restart of the app it is read back from LocalData for the NAS found again.
	 */
	@Test
	public void renamesTheNasLocally() throws Exception {
		String nas = LibraryStartTest.world("nas/nas.properties").getProperty("name");
		DLNAServerDeviceActivity servers = servers(user.start(), nas);
		ListView rows = servers.findViewById(R.id.settings_server_listview);
		int row = user.texts(rows).indexOf(nas);
		user.longClickItem(rows, row);
		((EditText) rows.getChildAt(row).findViewById(R.id.settings_server_item_edittext)).setText("Den NAS");
		user.click(servers.findViewById(R.id.settings_server_nav_button_back));
		user.back(servers, settings);
		user.clickItem((ListView) settings.findViewById(R.id.settings_listview), DLNASettingsActivity.ITEM_LIBRARY);
		DLNAServerDeviceActivity reopened = user.next(DLNAServerDeviceActivity.class);
		assertEquals(List.of(DLNAStrings.getString(R.string.my_library), "Den NAS"), user.texts((ListView) reopened.findViewById(R.id.settings_server_listview)));

		DLNAServerDeviceActivity again = servers(user.restart(), "Den NAS");
		assertFalse(user.texts(again).contains(nas));
	}

	/** Opens Settings → Library from the library screen, once the NAS is listed there under {@code name}. */
	private DLNAServerDeviceActivity servers(DLNALibraryActivity library, String name) {
		user.click(library.settingsButton);
		settings = user.next(DLNASettingsActivity.class);
		user.clickItem((ListView) settings.findViewById(R.id.settings_listview), DLNASettingsActivity.ITEM_LIBRARY);
		DLNAServerDeviceActivity servers = user.next(DLNAServerDeviceActivity.class);
		user.waitUntil(name + " listed", () -> user.texts(servers).contains(name));
		return servers;
	}

	private static int row(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++)
			if (((DLNAMusicItem) list.getItemAtPosition(i)).title.equals(title))
				return i;
		return -1;
	}
}
