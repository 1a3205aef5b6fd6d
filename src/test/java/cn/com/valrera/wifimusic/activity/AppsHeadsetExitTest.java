/*
 * Drives the app inside Robolectric through AppUser, a JUnit rule that starts screens, clicks and
 * waits, to check three end-to-end behaviours: a launcher app picked on the Application screen,
 * headset plug broadcasts against the phone player, and the library menu's Exit. Each test first
 * builds its own world: a package in the shadow package manager, a saved LocalDevice choice, or a
 * folder on external storage. It then acts through the UI and checks the app's shared fields and
 * the shadows. The exit test installs a security manager around one click, so the app's exit call
 * throws instead of ending the JVM, and removes it in finally before any assertion runs.
 */
package cn.com.valrera.wifimusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.ListView;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.service.MediaConstant;
import cn.com.valrera.wifimusic.service.MediaService;

@RunWith(RobolectricTestRunner.class)
public class AppsHeadsetExitTest {

	@Rule
	public final AppUser user = new AppUser();

	/**
	 * The Application screen lists the phone's launchable apps; one chosen there shows in the library's
	 * Application grid and starts from it.
	 */
	@Test
	public void anAppChosenOnTheApplicationScreenStartsFromTheLibrary() throws Exception {
		ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Main");
		ShadowPackageManager packages = shadowOf(user.app.getPackageManager());
		// addActivityIfNotPresent returns the registered ActivityInfo, so the label is set on it;
		// the MAIN/LAUNCHER filter added below is what lets a launcher query find the activity.
		packages.addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(notes, launcher);

		DLNALibraryActivity library = user.start();
		// Waits for the app's background load of applications; opening the tile earlier could read
		// an unfilled ApplicationList.
		user.waitUntil("the apps loaded", () -> user.app.IsLoadApplication);
		user.clickItem(library.gridview, 4); // Application
		// Nothing has been chosen yet, so the Application grid starts empty.
		assertEquals(0, library.gridview.getCount());
		user.click(library.library_nav_button_application);
		DLNAApplicationActivity apps = user.next(DLNAApplicationActivity.class);
		ListView list = apps.findViewById(R.id.application_listview);
		assertTrue(user.texts(list).toString(), user.texts(list).contains("Notes"));
		// Finds the row by ApplicationList order, which the list view shows row for row; the loop
		// relies on Notes being present, as asserted above, or get runs past the end.
		int row = 0;
		while (!user.app.ApplicationList.get(row).appLabel.equals("Notes"))
			row++;
		user.clickItem(list, row);
		user.click(apps.findViewById(R.id.playlist_nav_button_back));

		// Back to the top grid and into Application again, so the grid reloads with the chosen app
		// at position 0.
		user.click(library.library_nav_button_back);
		user.clickItem(library.gridview, 4);
		assertEquals("Notes", user.texts(library.gridview).get(0));
		user.clickItem(library.gridview, 0);
		// Robolectric records the launch intent instead of starting it, so the component shows
		// which app was started.
		assertEquals(notes, shadowOf(user.app).getNextStartedActivity().getComponent());
	}

	/** Plugging a headset in changes nothing; unplugging it pauses what the phone plays. */
	@Test
	public void unpluggingTheHeadsetPausesThePhone() throws Exception {
		// The saved LocalDevice choice makes the phone the player, so the headset broadcasts act
		// on the phone's own playback.
		user.choseBefore("LocalDevice");
		DLNAPlayListActivity songs = user.songs(user.start());
		user.clickItem(songs.mListView, 0);
		user.waitUntil("the song playing", () -> user.app.mService.GetPlayStatus() == MediaConstant.playstatus.playing);

		// A state of 1 is a plug-in; idle runs the posted receiver work before the status is read.
		user.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		user.idle();
		assertEquals(MediaConstant.playstatus.playing, user.app.mService.GetPlayStatus());
		// A state of 0 is an unplug; the pause can land on another thread, hence waitUntil rather
		// than one idle.
		user.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		user.waitUntil("the song paused", () -> user.app.mService.GetPlayStatus() == MediaConstant.playstatus.pause);
	}

	/**
	 * Exit in the library's menu, then OK, deletes WiFiMusic/ (the downloaded station lists) and ends the app,
	 * whose player service leaves no receiver behind.
	 * Its System.exit is refused here by a security manager (Java 17), which records the status.
	 */
	@Test
	public void exitDeletesTheTemporaryFolderAndEndsTheApp() throws Exception {
		DLNALibraryActivity library = user.start();
		File folder = new File(Environment.getExternalStorageDirectory(), "WiFiMusic");
		// A nested file, so only a delete of the whole tree makes the folder vanish.
		new File(folder, "lists").mkdirs();
		Files.writeString(new File(folder, "lists/1234.m3u").toPath(), "http://yp.shoutcast.com/1234\n");

		// Opens the confirm popup; the security manager goes in only after, so the menu click runs
		// normally.
		shadowOf(library).clickMenuItem(0); // Exit
		// A one-cell array lets the anonymous class write the status; -1 stays if exit is never
		// called, and the assertion below then fails.
		int[] status = { -1 };
		SecurityManager noExit = new SecurityManager() {
			// Both checkPermission overloads allow everything, so only exit is refused and setting
			// the manager back to null is itself permitted.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int code) {
				// Records the code, then throws so System.exit unwinds back into the test instead
				// of halting the JVM.
				status[0] = code;
				throw new SecurityException("System.exit(" + code + ")");
			}
		};
		System.setSecurityManager(noExit);
		try {
			user.click(user.popup().getContentView().findViewById(R.id.popup_textview_button_ok));
		} catch (SecurityException e) {
			// the app's end, refused
		} finally {
			// Removed in finally, so later assertions and tests run without it whatever the click
			// threw.
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		assertFalse(folder.exists());
		assertTrue(library.isFinishing());
		user.idle(); // the service's unbind, posted
		// The player service's receivers are classes nested in MediaService, so they are matched
		// by their enclosing class.
		assertTrue(shadowOf(user.app).getRegisteredReceivers().stream() // the player service's, for its notification
				.noneMatch(registered -> registered.broadcastReceiver.getClass().getEnclosingClass() == MediaService.class));
	}
}
