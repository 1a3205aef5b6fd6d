/*
 * Drives the app as a user through the Classical Archives catalogue under Robolectric: sign in,
 * browse from composers down to a performance's tracks, play them on the phone and on a UPnP
 * speaker on the LAN, and switch accounts. The AppUser rule starts the app and waits for each
 * screen. PrivaZa_Global is cleared first because its login and composers live for the whole
 * process. The second test starts from a saved, outdated login and checks that cancelling leaves
 * only samples.
 */
package cn.com.privaza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.view.View;

import cn.com.privaza.global.PrivaZa_Global;
import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.PhoneHost;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.activity.DLNALibraryActivity;
import cn.com.valrera.wifimusic.service.MediaConstant;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

@RunWith(RobolectricTestRunner.class)
public class ClassicalArchivesTest {

	/**
	 * The failing logins below keep this email and change only the password, so the password alone
	 * makes them fail.
	 */
	static final String EMAIL = "listener@example.com", PASSWORD = "Goldberg 988";

	@Rule
	public final AppUser user = new AppUser();

	/** The login and the catalogue the app keeps for the whole process (PrivaZa_Global). */
	@Before
	public void signedOut() {
		PrivaZa_Global.GetInstance().SetAccessToken(null);
		PrivaZa_Global.GetInstance().SetEmail(null);
		// The singleton outlives a test, so the composers fetched by an earlier test are emptied
		// here.
		PrivaZa_Global.GetInstance().composerList.clear();
	}

	/**
	 * A wrong password opens the login again; then composers (A-Z bar), a composer's categories, a category's
	 * works, a work's performances and its tracks; a track plays whole on the phone and on the speaker; the menu
	 * changes the account and goes back to the library.
	 */
	@Test
	public void logsInBrowsesToTracksPlaysThemAndChangesTheAccount() throws Exception {
		DLNALibraryActivity library = user.start();
		user.clickItem(library.gridview, user.tile("Classical Archives"));
		PrivaZaActivity composers = user.next(PrivaZaActivity.class);
		user.signIn(EMAIL, "Goldberg 989");
		// Both outcomes show only as the latest toast, so each wait compares the toast's exact
		// text.
		user.waitUntil("the login failed", () -> "Login failed,please try Again!".equals(ShadowToast.getTextOfLatestToast()));
		user.signIn(EMAIL, PASSWORD);
		user.waitUntil("the login", () -> "Login succeed!".equals(ShadowToast.getTextOfLatestToast()));
		user.waitUntil("the composers", () -> user.texts(composers).containsAll(
				List.of("Bach, Johann Sebastian", "Beethoven, Ludwig van", "Chopin, Frederic", "Vivaldi, Antonio")));
		assertEquals(View.VISIBLE, composers.sliderview.getVisibility());
		user.touch(composers.sliderview, 'V');
		// With Bach, Beethoven, Chopin and Vivaldi listed, touching V must move the selection to
		// position 3, the fourth row.
		assertEquals(3, composers.ac_listview.getSelectedItemPosition());
		// The images arrive after the names, so this waits until every composer holds a bitmap.
		user.waitUntil("the composers' images", () -> PrivaZa_Global.GetInstance().composerList.stream().allMatch(c -> c.GetImageBitmap() != null));

		// Each open taps a row, takes the PrivaZaActivity it starts and waits until the listed
		// texts show; row 0 here is Bach.
		PrivaZaActivity bach = user.open(composers.ac_listview, 0, PrivaZaActivity.class, "Keyboard music", "Cello Suite No. 1, BWV 1007");
		PrivaZaActivity keyboard = user.open(bach.ac_listview, 0, PrivaZaActivity.class, "Goldberg Variations, BWV 988");
		PrivaZaActivity goldberg = user.open(keyboard.ac_listview, 0, PrivaZaActivity.class, "Northgate Classics", "Mira Holloway", "Harbour Records");
		PrivaZaActivity tracks = user.open(goldberg.ac_listview, 0, PrivaZaActivity.class, "Aria", "Variatio 1", "Variatio 2");
		DLNAMusicItem aria = tracks.mCurSongsArray.get(0), variatio = tracks.mCurSongsArray.get(1);
		// A signed-in track streams with the account's access token appended to its URL.
		assertTrue(aria.uri, aria.uri.startsWith("https://secure.privaza.com/privaza/stream/50101?access_token="));
		// The phone's MediaPlayer plays a stream only once PhoneHost holds media info for its URL,
		// here the track's duration times 1000 as milliseconds.
		PhoneHost.stream(aria.uri, aria.duration * 1000);
		user.choosePlayer(tracks.findViewById(R.id.ac_nav_button_player), 0);
		user.clickItem(tracks.ac_listview, 0);
		user.waitUntil("the Aria playing on the phone", () -> user.app.mService.GetPlayStatus() == MediaConstant.playstatus.playing);
		assertEquals(95, user.app.mService.GetPlayDuration());

		user.choosePlayer(tracks.findViewById(R.id.ac_nav_button_player), 1);
		// Switching to the speaker hands the playing track over: the speaker itself, asked over
		// UPnP, reports the Aria's URI and PLAYING.
		user.waitUntil("the Aria handed to the speaker", () -> List.of(aria.uri, "PLAYING").equals(user.renderer()));
		user.clickItem(tracks.ac_listview, 1);
		user.waitUntil("Variatio 1 playing on the speaker", () -> List.of(variatio.uri, "PLAYING").equals(user.renderer()));

		// Menu item 0 brings up the login dialog again for another account.
		shadowOf(tracks).clickMenuItem(0);
		user.signIn("critic@example.com", "Aria da capo");
		// Signing in as someone else finishes the catalogue screens and returns to the library.
		user.waitUntil("back in the library", () -> composers.isFinishing() && tracks.isFinishing());
		// The new account is saved under CAUser in the CAData preferences.
		assertEquals("critic@example.com", user.app.getSharedPreferences("CAData", Context.MODE_PRIVATE).getString("CAUser", null));
		// The catalogue fetched under the old account is dropped, so the first composer's
		// categories are empty again.
		assertTrue(PrivaZa_Global.GetInstance().composerList.get(0).GetCategoryList().isEmpty());
	}

	/**
	 * A saved login whose password no longer holds fails and opens the login; cancelled, it leaves the tracks as
	 * samples of at most 30 seconds, which the speaker plays, a title with an ampersand in metadata that reads as XML.
	 */
	@Test
	public void aStaleSavedLoginFailsAndCancellingLeavesSamples() throws Exception {
		// The saved password differs from PASSWORD, so the automatic login on opening fails
		// without anything being typed.
		user.app.getSharedPreferences("CAData", Context.MODE_PRIVATE).edit().putString("CAUser", EMAIL).putString("CAPassword", "Goldberg 987").commit();
		DLNALibraryActivity library = user.start();
		user.clickItem(library.gridview, user.tile("Classical Archives"));
		PrivaZaActivity composers = user.next(PrivaZaActivity.class);
		user.waitUntil("the login failed", () -> "Login failed,please try Again!".equals(ShadowToast.getTextOfLatestToast()));
		// Cancelling the login dialog goes on without an account.
		user.click(user.dialog(R.id.password).findViewById(R.id.cancel_btn));
		assertEquals("unsubscribed users can only listen to sample tracks(30-60 seconds)", ShadowToast.getTextOfLatestToast());
		user.waitUntil("the composers", () -> user.texts(composers).contains("Bach, Johann Sebastian"));

		PrivaZaActivity cello = user.open(composers.ac_listview, 0, PrivaZaActivity.class, "Keyboard music", "Cello Suite No. 1, BWV 1007");
		// Row 1 of Bach's list is the Cello Suite.
		PrivaZaActivity performances = user.open(cello.ac_listview, 1, PrivaZaActivity.class, "Northgate Classics", "Ines Varga");
		PrivaZaActivity tracks = user.open(performances.ac_listview, 0, PrivaZaActivity.class, "Prelude", "Allemande");
		DLNAMusicItem prelude = tracks.mCurSongsArray.get(0);
		// Without an access token the URL points at a sample, and its duration is 30.
		assertEquals(List.of("https://secure.privaza.com/privaza/sample/50301", 30), List.of(prelude.uri, prelude.duration));
		user.choosePlayer(tracks.findViewById(R.id.ac_nav_button_player), 1);
		user.clickItem(tracks.ac_listview, 0);
		user.waitUntil("the sample playing on the speaker", () -> List.of(prelude.uri, "PLAYING").equals(user.renderer()));
		DLNAMusicItem courante = tracks.mCurSongsArray.get(2);
		user.clickItem(tracks.ac_listview, 2);
		user.waitUntil("the Courante playing on the speaker", () -> List.of(courante.uri, "PLAYING").equals(user.renderer()));
		// rendererTitle parses the speaker's metadata as XML, so this holds only if the app
		// escaped the ampersand when it sent the title.
		assertEquals("Courante & Sarabande", user.rendererTitle());
	}
}
