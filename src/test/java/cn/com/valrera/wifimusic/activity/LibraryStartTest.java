/*
 * Checks the library screen's start-up in the LAN world that AppUser simulates: device discovery
 * with a saved speaker choice, a Wi-Fi network change that rebuilds the app's own media server,
 * and a library screen that is closed and made again. Expected names and UDNs come from the
 * simulated world's properties files. The network tests detect a rebuild by identity. They keep
 * the Container of node "1" and wait until DLNAContentTree holds a different one, then count the
 * root's children through a content directory browse.
 */
package cn.com.valrera.wifimusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.container.Container;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.settings.DLNAServerDeviceActivity;
import cn.com.valrera.wifimusic.upnp.DLNAContentDirectoryService;
import cn.com.valrera.wifimusic.upnp.DLNAContentTree;

@RunWith(RobolectricTestRunner.class)
public class LibraryStartTest {

	@Rule
	public final AppUser user = new AppUser();

	/** The library start finds the speaker and the NAS on the LAN, and chooses again the speaker chosen before. */
	@Test
	public void findsSpeakerAndNasAndChoosesTheSavedSpeakerAgain() throws Exception {
		// Properties of the simulated devices: udn identifies the speaker for the saved choice,
		// and name is what screens and toasts show.
		Properties speaker = AppUser.world("speaker/speaker.properties"), nas = AppUser.world("nas/nas.properties");
		user.choseBefore(speaker.getProperty("udn"));

		DLNALibraryActivity library = user.start();
		String found = DLNAStrings.getString(R.string.found_Player) + speaker.getProperty("name");
		// The toast is the found_Player string followed by the speaker's name; seeing it means
		// discovery found the speaker and the saved choice was applied.
		user.waitUntil("the saved speaker chosen again", () -> found.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(user.app.IsLocalPlayer);
		// The current device's uuid is the saved speaker's, not the phone's.
		assertEquals(speaker.getProperty("udn"), user.app.getCurrentDeviceObject(false).uuid);

		DLNASettingsActivity settings = user.settings(library);
		assertTrue(user.texts(settings).contains(speaker.getProperty("name")));
		// The library setting lists media servers: the app's own, under my_library, and the NAS
		// once discovery finds it.
		DLNAServerDeviceActivity servers = user.setting(settings, DLNASettingsActivity.ITEM_LIBRARY, DLNAServerDeviceActivity.class);
		user.waitUntil("the NAS listed", () -> user.texts(servers)
				.containsAll(List.of(DLNAStrings.getString(R.string.my_library), nas.getProperty("name"))));
	}

	/** On another Wi-Fi network the library searches again and rebuilds its media server, which lists "Music" once. */
	@Test
	public void anotherNetworkRebuildsTheMediaServerWithOneMusicFolder() throws Exception {
		user.start();
		// Kept for an identity comparison, since a rebuild replaces node "1".
		Container music = DLNAContentTree.getNode("1").getContainer();
		// A new SSID followed by the network-state broadcast is what makes the library see another
		// network.
		shadowOf(((WifiManager) user.app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setSSID("OtherLAN");
		user.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		user.waitUntil("the media server rebuilt", () -> DLNAContentTree.getNode("1").getContainer() != music);
		// Browses the direct children of root "0" from index 0 with a count of 0; a total of 1
		// shows the rebuild did not add a second Music folder beside the first.
		assertEquals(1, new DLNAContentDirectoryService().browse("0", BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, null)
				.getCountLong());
	}

	/**
	 * A library screen that Android closes and makes again while the app lives stops its repeating search when it
	 * closes, and the new one registers the receivers again: another Wi-Fi network still rebuilds the media server.
	 */
	@Test
	public void aLibraryMadeAgainFollowsTheNetworkAndTheClosedOneStopsSearching() throws Exception {
		DLNALibraryActivity first = user.start();
		// The private timer is read by reflection so it can still be used after the screen closes.
		Timer search = ReflectionHelpers.getField(first, "search_upnp_timer");
		user.close(first);
		// A cancelled java.util.Timer throws IllegalStateException on schedule, so the throw
		// proves the closed screen cancelled its search.
		assertThrows("the search stopped", IllegalStateException.class, () -> search.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));

		// Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
		user.app.startActivity(new Intent(user.app, DLNALibraryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		DLNALibraryActivity library = user.next(DLNALibraryActivity.class);
		// The timer field is set once the new screen starts searching; waiting for it lets the
		// screen finish starting before the broadcast below.
		user.waitUntil("the library searching", () -> ReflectionHelpers.getField(library, "search_upnp_timer") != null);
		Container music = DLNAContentTree.getNode("1").getContainer();
		shadowOf(((WifiManager) user.app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setSSID("OtherLAN");
		user.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		user.waitUntil("the media server rebuilt", () -> DLNAContentTree.getNode("1").getContainer() != music);
	}
}
