/*
 * Walks a user through the app's Veltabex catalogue end to end, using Robolectric and the AppUser
 * rule. The steps are sign-in, genres, featured lists, albums and tracks, playback on the phone
 * and then on a UPnP speaker, search, and an account change. Each step acts on views of the
 * activities the rule hands back. It then waits for the expected texts or player state instead of
 * asserting at once. The @Before method resets the VeltabexAccount singleton so every test starts
 * signed out; the second test plants a saved login in shared preferences before starting instead.
 * phonePlays matches tracks against the shadowed MediaPlayers that PhoneHost keeps.
 */
package cn.com.veltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.PhoneHost;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.activity.DLNALibraryActivity;
import cn.com.valrera.wifimusic.activity.DLNAPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class VeltabexTest {

	@Rule
	public final AppUser user = new AppUser();

	/** The login and the lists the app keeps for the whole process (VeltabexAccount). */
	@Before
	public void signedOut() {
		// Whichever test ran before, this leaves no user, password or token that could sign in
		// silently, and no genres from an earlier login.
		VeltabexAccount account = VeltabexAccount.GetInstance();
		account.SetUser(null);
		account.SetPassword(null);
		account.SetUserAuthToken(null);
		account.GetGenreList().clear();
	}

	/**
	 * A wrong password opens the login again; then the genres, a genre's featured types, an album list with
	 * images and an album's tracks; a track plays on the speaker, next fetches the next one's URL, the phone takes
	 * it over and previous fetches the first one's, which the speaker then gets with its metadata as DIDL-Lite; a
	 * search by a word lists albums and their tracks; the menu changes the account and goes back to the library.
	 */
	@Test
	public void logsInBrowsesPlaysWithNextAndPreviousAndSearches() throws Exception {
		DLNALibraryActivity library = user.start();
		user.clickItem(library.gridview, user.tile("Veltabex"));
		VeltabexMainActivity genres = user.next(VeltabexMainActivity.class);
		// The password ends in a zero instead of the letter o, so this login must fail and show
		// the toast before the right one is tried.
		user.signIn("demo", "velta-dem0");
		user.waitUntil("the login failed", () -> "Login failed,please try Again!".equals(ShadowToast.getTextOfLatestToast()));
		user.signIn("demo", "velta-demo");
		user.waitUntil("the genres", () -> user.texts(genres).containsAll(List.of("All genres", "Jazz", "Classical", "Pop/Rock")));

		// Position 1 comes after All genres at 0. The texts listed are the featured types the
		// opened activity must show.
		VeltabexMainActivity jazz = user.open(genres.qb_listview, 1, VeltabexMainActivity.class, "New", "Most Listened", "Best sellers",
				"Press awards", "Selected by Veltabex", "Veltabex Playlists");
		VeltabexMainActivity albums = user.open(jazz.qb_listview, 0, VeltabexMainActivity.class, "Blue Harbour Nights", "Brass and Rain");
		// The rows can be present before their images are, so the wait is for both drawables, not
		// just two children.
		user.waitUntil("the covers", () -> albums.qb_listview.getChildCount() == 2
				&& ((ImageView) albums.qb_listview.getChildAt(0).findViewById(R.id.qb_image)).getDrawable() != null
				&& ((ImageView) albums.qb_listview.getChildAt(1).findViewById(R.id.qb_image)).getDrawable() != null);
		// 3 tracks with 7:30 means 450 seconds in all. Only two titles are checked on screen; the
		// third is checked through the adapter just below.
		VeltabexMainActivity album = user.open(albums.qb_listview, 0, VeltabexMainActivity.class, "Blue Harbour Nights", "Nora Quist Trio",
				"2021-05-14 | Jazz", "3 Tracks | 7:30", "Harbour Lights", "Slow Tide");
		List<VeltabexTrack> tracks = album.CurrentAlbum.TrackList;
		assertEquals("Night Ferry", ((VeltabexTrack) album.qb_listview.getItemAtPosition(2)).title);

		// The duration is in seconds here; times 1000 gives the milliseconds the phone's player is
		// told. Registering every URL first lets the phone play any of the three.
		for (VeltabexTrack track : tracks) // the phone's player knows the streams the world serves, as a phone would
			PhoneHost.stream(VeltabexAccount.GetInstance().HTTP_GetTrackUrl(5, track.id).url, track.duration * 1000);
		// In the player chooser, index 0 is the phone and index 1, used further down, is the
		// speaker.
		user.choosePlayer(album.findViewById(R.id.qb_nav_button_player), 0);
		user.clickItem(album.qb_listview, 1);
		user.waitUntil("Slow Tide on the phone", () -> phonePlays(tracks.get(1)));
		// Next moves from track 1 to track 2. The two previous clicks from the player screen then
		// walk back to 1 and then 0.
		user.click(album.findViewById(R.id.playlist_playbar_button_next));
		user.waitUntil("Night Ferry on the phone", () -> phonePlays(tracks.get(2)));
		user.click(album.findViewById(R.id.playlist_playbar_layout));
		DLNAPlayerActivity player = user.next(DLNAPlayerActivity.class);
		user.click(player.findViewById(R.id.player_button_prev));
		user.waitUntil("Slow Tide on the phone again", () -> phonePlays(tracks.get(1)));
		user.click(player.findViewById(R.id.player_button_prev));
		user.waitUntil("Harbour Lights on the phone", () -> phonePlays(tracks.get(0)));
		user.choosePlayer(player.findViewById(R.id.player_nav_button_player), 1);
		// renderer() is compared as the pair of stream URL and transport state.
		user.waitUntil("Harbour Lights on the speaker", () -> List.of(tracks.get(0).TrackUrl.url, "PLAYING").equals(user.renderer()));
		// The speaker's CurrentURIMetaData must be DIDL-Lite whose first resource is the same
		// stream URL that is playing.
		String metadata = user.invoke(user.app.getCurrentDeviceObject(false), "AVTransport", "GetMediaInfo").get("CurrentURIMetaData");
		assertEquals(tracks.get(0).TrackUrl.url, new DIDLParser().parse(metadata).getItems().get(0).getFirstResource().getValue());

		// The search starts from the first genres activity, which is still open under the others.
		user.click(genres.findViewById(R.id.qb_search_button));
		VeltabexMainActivity search = user.next(VeltabexMainActivity.class);
		Dialog words = user.dialog(R.id.popup_edittext_edittext);
		((EditText) words.findViewById(R.id.popup_edittext_edittext)).setText("harbour");
		user.click(words.findViewById(R.id.popup_edittext_button_ok));
		user.waitUntil("the albums found", () -> user.texts(search).containsAll(List.of("Blue Harbour Nights", "Harbour Blue")));
		assertEquals(2, search.qb_listview.getCount());
		// Position 1 is the second album found, Harbour Blue; Blue and Lighthouse are its genre
		// line and track as the texts expect them.
		VeltabexMainActivity found = user.open(search.qb_listview, 1, VeltabexMainActivity.class, "Harbour Blue", "Ada Vance", "Blue", "Lighthouse");

		shadowOf(found).clickMenuItem(0);
		user.signIn("demo", "velta-demo");
		// Changing the account finishes every Veltabex activity, including the first one, and
		// empties the genre list, so the user lands back in the library.
		assertTrue(genres.isFinishing() && found.isFinishing() && VeltabexAccount.GetInstance().GetGenreList().isEmpty());
	}

	/**
	 * A login saved by an earlier run signs in without the dialog; "All genres" asks for no genre, so a featured list
	 * holds the albums of every genre (press awards: those with awards, most first).
	 */
	@Test
	public void aSavedLoginSignsInAndAllGenresListsEveryGenre() throws Exception {
		// The stored password is the MD5 of the plain one, the form the app reads back. A plain
		// password here would not match.
		user.app.getSharedPreferences("QBData", Context.MODE_PRIVATE).edit().putString("QBUser", "demo")
				.putString("QBPassword", VeltabexAccount.stringToMD5("velta-demo")).commit();
		DLNALibraryActivity library = user.start();
		user.clickItem(library.gridview, user.tile("Veltabex"));
		VeltabexMainActivity genres = user.next(VeltabexMainActivity.class);
		user.waitUntil("the genres", () -> user.texts(genres).containsAll(List.of("All genres", "Jazz", "Classical", "Pop/Rock")));
		// No shown dialog has a password field, so the login came from the saved preferences.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog.findViewById(R.id.password) != null));

		VeltabexMainActivity all = user.open(genres.qb_listview, 0, VeltabexMainActivity.class, "Press awards");
		// Index 3 follows the order seen in the first test: New, Most Listened, Best sellers, then
		// Press awards.
		VeltabexMainActivity awarded = user.open(all.qb_listview, 3, VeltabexMainActivity.class, "Preludes for a Quiet Room");
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < awarded.qb_listview.getCount(); i++)
			titles.add(((VeltabexAlbum) awarded.qb_listview.getItemAtPosition(i)).title);
		assertEquals(List.of("Preludes for a Quiet Room", "Blue Harbour Nights", "String Quartets 1 & 2", "Harbour Blue"), titles);
	}

	/** Whether one of the phone's players plays the track's stream. */
	private boolean phonePlays(VeltabexTrack track) {
		// TrackUrl stays null until the track's URL has been fetched, so it is checked first.
		// toDataSource turns the URL into the form the shadow player stores.
		return track.TrackUrl != null && PhoneHost.players.stream().anyMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED
				&& DataSource.toDataSource(track.TrackUrl.url).equals(player.getDataSource()));
	}
}
