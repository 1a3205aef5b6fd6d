/*
 * Checks the Language and Background settings and the A–Z bar of All songs through the AppUser
 * rule. Each choice is checked on screens that are already open, on screens opened later, and
 * after a restart in which the in-memory state is set back, so only the stored choice can explain
 * what is shown. shows collects every text under a view, or under an activity's whole window, and
 * requires all the given texts among them.
 */
package cn.com.valrera.wifimusic.settings;

import static cn.com.valrera.wifimusic.AppUser.drawn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.activity.DLNAApplicationActivity;
import cn.com.valrera.wifimusic.activity.DLNALibraryActivity;
import cn.com.valrera.wifimusic.activity.DLNAPlayListActivity;
import cn.com.valrera.wifimusic.activity.DLNASettingsActivity;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.search.DLNASearchActivity;
import cn.com.valrera.wifimusic.upnp.DLNAContentTree;

@RunWith(RobolectricTestRunner.class)
public class LookAndLanguageTest {

	@Rule
	public final AppUser user = new AppUser();

	/** DLNAStrings is static and outlives the test: the next test starts in the phone's language (English). */
	@After
	public void englishAgain() {
		DLNAStrings.setLanguage(user.app, DLNAConstant.Language.LANGUAGE_ENGLISH);
	}

	/**
	 * Settings → Language: each choice retitles the language screen at once; the last one, traditional
	 * Chinese, shows on the settings rows, the About screen, the library's tiles and its exit dialog, and again
	 * after a restart.
	 */
	@Test
	public void aChosenLanguageShowsOnTheScreensAtOnceAndAfterARestart() throws Exception {
		DLNALibraryActivity library = user.start();
		DLNASettingsActivity settings = user.settings(library);
		DLNALanguageActivity language = user.setting(settings, DLNASettingsActivity.ITEM_LANGUAGE, DLNALanguageActivity.class);
		ListView languages = language.findViewById(R.id.settings_language_listview);
		// Choices 0, 2 and 1 give the titles in the same order: simplified Chinese, English, then
		// traditional Chinese, which stays chosen.
		int[] choices = { 0, 2, 1 };
		String[] titles = { "语言", "Language", "語言" };
		for (int i = 0; i < choices.length; i++) {
			user.clickItem(languages, choices[i]);
			// The title is checked right after the click, without leaving the language screen.
			shows(language, titles[i]);
		}
		user.click(language.findViewById(R.id.settings_language_nav_button_back));
		user.back(language, settings);
		// Settings rows already open are read in traditional Chinese.
		shows(settings, "設定", "音樂庫", "我的音樂庫", "播放器", "電源", "定時關機");
		DLNAAboutActivity about = user.setting(settings, DLNASettingsActivity.ITEM_ABOUT, DLNAAboutActivity.class);
		shows(about, "關於", "版本：1.0.0");
		user.click(about.findViewById(R.id.settings_about_nav_button_back));
		user.back(about, settings);

		user.click(settings.findViewById(R.id.settings_nav_button_back));
		user.back(settings, library);
		// The tile labels, with their counts, are checked only once the library has been resumed.
		user.resume(library);
		shows(library, "音樂庫", "我的音樂 (5)", "網路電台", "應用程式 (0)");
		// Menu item 0 opens the exit popup.
		shadowOf(library).clickMenuItem(0);
		shows(user.popup().getContentView(), "結束", "確定結束應用程式嗎？", "確定", "取消");
		// Cancel keeps the app running for the rest of the test.
		user.click(user.popup().getContentView().findViewById(R.id.popup_textview_button_cancel));

		// A new process: DLNAStrings answers in English until setLanguage, and the app's field has its default.
		DLNAStrings.setLanguage(user.app, DLNAConstant.Language.LANGUAGE_ENGLISH);
		user.app.language = DLNAConstant.Language.LANGUAGE_CHINESE;
		// The container before the restart is kept so a different object afterwards shows the tree
		// was reloaded.
		Object music = DLNAContentTree.getNode("1").getContainer();
		DLNALibraryActivity again = user.restart();
		user.waitUntil("the library reloaded", () -> DLNAContentTree.getNode("1").getContainer() != music);
		user.idle();
		// With the static strings and the app's field both set back, the traditional texts can
		// only come from the stored choice.
		shows(again, "音樂庫", "我的音樂 (5)", "網路電台", "應用程式 (0)");
	}

	/**
	 * Settings → Background: each of the six backgrounds shows at once behind the library; the one chosen
	 * last is what the song list, the search and the applications screens draw, and the library after a restart.
	 */
	@Test
	public void theChosenBackgroundShowsOnTheScreens() throws Exception {
		DLNALibraryActivity library = user.start();
		DLNASettingsActivity settings = user.settings(library);
		DLNABackgroundActivity backgrounds = user.setting(settings, DLNASettingsActivity.ITEM_BACKGROUND, DLNABackgroundActivity.class);
		GridView grid = backgrounds.findViewById(R.id.settings_background_gridview);
		int[] images = { R.drawable.activity_background1, R.drawable.activity_background2, R.drawable.activity_background3,
				R.drawable.activity_background4, R.drawable.activity_background5, R.drawable.activity_background6 };
		// Every index is visited once and the run ends on 2, so images[2] is the last choice.
		for (int i : new int[] { 3, 0, 5, 1, 4, 2 }) {
			user.clickItem(grid, i);
			// The library behind the settings screens changes at each click.
			assertEquals(images[i], drawn(library.parentLayout));
		}
		user.click(backgrounds.findViewById(R.id.settings_background_nav_button_back));
		user.click(settings.findViewById(R.id.settings_nav_button_back));
		user.back(settings, library);

		DLNAPlayListActivity songs = user.songs(library);
		// A list opened after the choice draws the last chosen image.
		assertEquals(images[2], drawn(songs.parentLayout));
		user.click(songs.findViewById(R.id.test_search_Button01));
		DLNASearchActivity search = user.next(DLNASearchActivity.class);
		assertEquals(images[2], drawn(search.findViewById(R.id.playlist_search_layout)));
		user.click(search.findViewById(R.id.search_button_back));
		user.click(songs.findViewById(R.id.playlist_nav_button_back));
		user.back(songs, library);

		user.click(library.findViewById(R.id.library_nav_button_back));
		// The folder array is scanned only after the applications are loaded.
		user.waitUntil("the applications loaded", () -> user.app.IsLoadApplication);
		for (int i = 0; i < user.app.musicFolderArray.size(); i++)
			if (user.app.musicFolderArray.get(i).listType == DLNAConstant.PlayListType.PLT_APPLICATION)
				user.clickItem(library.gridview, i);
		user.click(library.findViewById(R.id.library_nav_button_application));
		DLNAApplicationActivity applications = user.next(DLNAApplicationActivity.class);
		assertEquals(images[2], drawn(applications.findViewById(R.id.muscisort_layout)));

		user.click(applications.findViewById(R.id.playlist_nav_button_back));
		user.click(library.findViewById(R.id.library_nav_button_back));
		// Cleared so the restarted library can only draw the stored choice.
		user.app.curBackImageID = 0; // a new process's
		assertEquals(images[2], drawn(user.restart().parentLayout));
	}

	/**
	 * A letter touched on All songs' A–Z bar brings up the first title with that letter (a Chinese title
	 * under its pinyin initial, whole when it holds an "&"); a letter that no title has, and "#" before lettered titles, leave the list where it is.
	 */
	@Test
	public void aLetterOnTheIndexBarJumpsToItsFirstTitle() throws Exception {
		DLNALibraryActivity library = user.start();
		DLNAPlayListActivity songs = user.songs(library);
		ListView list = songs.findViewById(R.id.playlist_listview);
		// "Z" and "#" leave the list where "B" put it, so both expect "1. Blue Hour"; "L" then
		// shows that jumps still work.
		String[][] jumps = { { "S", "5. 山谷&回声" }, { "M", "4. Morning Walk" }, { "C", "2. 晨光小夜曲" },
				{ "B", "1. Blue Hour" }, { "Z", "1. Blue Hour" }, { "#", "1. Blue Hour" }, { "L", "3. Low Tide" } };
		for (String[] jump : jumps) {
			user.touch(songs.sliderview, jump[0].charAt(0));
			// The letter is the failure message, naming which jump failed.
			assertTrue(jump[0], user.texts(list.getSelectedView()).contains(jump[1]));
		}
	}

	private void shows(Activity screen, String... texts) {
		shows(screen.getWindow().getDecorView(), texts);
	}

	private void shows(View view, String... texts) {
		List<String> shown = user.texts(view);
		// containsAll ignores order and extra texts; on failure the message lists everything
		// shown.
		assertTrue(shown.toString(), shown.containsAll(List.of(texts)));
	}
}
