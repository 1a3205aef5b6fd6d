/*
 * Checks the Settings screens that talk to the speaker over the app's UDP protocol: power, sleep
 * timer, renaming, router pairing, and which incoming replies the app accepts. openSettings starts
 * the app with the speaker already chosen, waits until its status reads on and stores the settings
 * screen that list(), tap() and detail() use. ask() talks to the speaker from a socket of its own,
 * both to check each tap's effect at the speaker independently of the app and, in finally blocks,
 * to put the speaker back, since its state outlasts a single test.
 */
package cn.com.valrera.wifimusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.DataSetObserver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.settings.DLNAPairActivity;
import cn.com.valrera.wifimusic.settings.DLNAPlayerDeviceActivity;
import cn.com.valrera.wifimusic.upgrade.DLNAValreraProtocol;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

/** The speaker's settings over its UDP protocol, with the speaker stand-in of the world (data/speaker). */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSettingsTest {

	/**
	 * The command-type bytes sent first in a command's data.
	 */
	private static final byte QUERY = DLNAValreraProtocol.CommandType.QUERY_CMD, SET = DLNAValreraProtocol.CommandType.SET_CMD;

	@Rule
	public final AppUser user = new AppUser();

	/**
	 * The speaker's name and UDN as the world defines them, used both for expectations and for
	 * restoring the name.
	 */
	private final Properties speaker = AppUser.world("speaker/speaker.properties");
	private DLNASettingsActivity settings;

	/** The Status switch turns the speaker off and on again (UDP 6). */
	@Test
	public void powerSwitchTurnsTheSpeakerOffAndOn() throws Exception {
		// The speaker's IP from the chosen device object, for the test's own UDP requests.
		String ip = openSettings().deviceIP;
		try {
			assertEquals(DLNAStrings.getString(R.string.normal), detail(DLNASettingsActivity.ITEM_STATUS));
			tap(DLNASettingsActivity.ITEM_STATUS);
			// The status is read at the speaker itself, the first byte of its reply data, and the
			// waiting dialog must be gone so the next detail() sees the updated row.
			user.waitUntil("the speaker off", () -> ask(ip, DLNAValreraProtocol.ControlCommand.DEVICE_STATUS, QUERY)[0] == DLNAValreraProtocol.DeviceStatus.DEVICE_OFF && !busy());
			assertEquals(DLNAStrings.getString(R.string.closed), detail(DLNASettingsActivity.ITEM_STATUS));
			tap(DLNASettingsActivity.ITEM_STATUS);
			user.waitUntil("the speaker on", () -> ask(ip, DLNAValreraProtocol.ControlCommand.DEVICE_STATUS, QUERY)[0] == DLNAValreraProtocol.DeviceStatus.DEVICE_ON && !busy());
			assertEquals(DLNAStrings.getString(R.string.normal), detail(DLNASettingsActivity.ITEM_STATUS));
		} finally {
			// Turns the speaker on again even if the test failed midway, so later tests find it
			// on.
			ask(ip, DLNAValreraProtocol.ControlCommand.DEVICE_STATUS, SET, DLNAValreraProtocol.DeviceStatus.DEVICE_ON);
		}
	}

	/**
	 * A sleep timer of 10 minutes counts down on the screen and at the speaker (UDP 23), and a tap cancels it
	 * (26); the next status refresh keeps it cancelled.
	 */
	@Test
	public void sleepTimerCountsDownAndIsCancelled() throws Exception {
		String ip = openSettings().deviceIP;
		try {
			tap(DLNASettingsActivity.ITEM_TIMING);
			user.clickPopupRow(0); // 10 minutes
			// The row shows the time left as mm:ss, so 09:xx just after choosing 10 minutes.
			user.waitUntil("the countdown shown", () -> detail(DLNASettingsActivity.ITEM_TIMING).matches("09:[0-5][0-9]"));
			byte[] left = ask(ip, DLNAValreraProtocol.ControlCommand.TIMING_SETTINGS, QUERY);
			assertEquals(0, left[1]);
			assertEquals(9, left[2]);
			user.waitUntil("the waiting dialog gone", () -> !busy());

			tap(DLNASettingsActivity.ITEM_TIMING);
			// The (byte) cast is needed because Java bytes are signed: compared with the int 0xFF
			// (255) the reply byte would never match.
			user.waitUntil("the timer cancelled", () -> ask(ip, DLNAValreraProtocol.ControlCommand.TIMING_SETTINGS, QUERY)[1] == (byte) 0xFF && !busy());
			int[] refreshes = new int[1];
			// Counts the adapter's change notifications; each status refresh redraws the settings
			// list.
			list().getAdapter().registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					refreshes[0]++;
				}
			});
			// Two refreshes, not one, so at least one whole refresh runs after the cancel is seen
			// and still must not bring the timer back.
			user.waitUntil("two status refreshes", () -> refreshes[0] >= 2);
			// An empty detail means no timer is set.
			assertEquals("", detail(DLNASettingsActivity.ITEM_TIMING));
		} finally {
			// Cancels any timer a failed run left behind.
			ask(ip, DLNAValreraProtocol.ControlCommand.TIMING_CANCEL, (byte) 0);
		}
	}

	/**
	 * Player, a long press on the speaker, a new name: the speaker takes it (UDP 14) and the app shows that it
	 * must close (its OK ends the app, not tapped here). The speaker gets its name back afterwards.
	 */
	@Test
	public void renameReachesTheSpeaker() throws Exception {
		DLNAPlayerDevice player = openSettings();
		DLNAPlayerDeviceActivity players = user.setting(settings, DLNASettingsActivity.ITEM_PLAYER, DLNAPlayerDeviceActivity.class);
		// The row index is the speaker's index in playerDeviceArray.
		user.longClickItem(players.findViewById(R.id.settings_player_listview), user.app.playerDeviceArray.indexOf(player));
		// The rename popup is filled with the speaker's current name.
		assertEquals(speaker.getProperty("name"), ((EditText) user.popup().getContentView().findViewById(R.id.popup_edittext_edittext)).getText().toString());
		try {
			user.edit("Kitchen");
			// Waits for the success alert without tapping its OK.
			user.alert(DLNAStrings.getString(R.string.rename_success));
			// The description the speaker serves now carries the new friendlyName.
			assertTrue(description(player).contains("<friendlyName>Kitchen</friendlyName>"));
			cameBack("Kitchen", player); // the speaker announces itself again under its new name
		} finally {
			// The name is encoded as GBK and framed as SET, its byte length, then the bytes, so a
			// 6-byte name gives 8 bytes of data.
			byte[] name = speaker.getProperty("name").getBytes("GBK");
			// copyOf pads with zeros to 2 + length, leaving room for the name copied in next.
			byte[] data = Arrays.copyOf(new byte[] { SET, (byte) name.length }, 2 + name.length);
			System.arraycopy(name, 0, data, 2, name.length);
			ask(player.deviceIP, DLNAValreraProtocol.ControlCommand.DEVICE_NAME, data);
		}
		// Waits after the restore, so the speaker is found again under its own name before the
		// next test.
		cameBack(speaker.getProperty("name"), user.app.getDeviceObjectByUUID(false, player.uuid));
	}

	/**
	 * Pair lists the routers the speaker sees (UDP 29, 30); a password under 8 characters is refused at once, a
	 * wrong one by the speaker, the right one joins (31) and the app shows that it must close.
	 */
	@Test
	public void pairingWithARouterNeedsItsPassword() throws Exception {
		openSettings();
		DLNAPairActivity pair = user.setting(settings, DLNASettingsActivity.ITEM_PAIR, DLNAPairActivity.class);

		// Six characters are refused by the app at once with a toast, so no wait is needed.
		password(pair, "sunflo");
		assertEquals(DLNAStrings.getString(R.string.password_length), ShadowToast.getTextOfLatestToast());
		password(pair, "sunflower24");
		// A long enough but wrong password is refused by the speaker, so the toast comes later and
		// is awaited.
		user.waitUntil("the pairing refused", () -> DLNAStrings.getString(R.string.pair_failed).equals(ShadowToast.getTextOfLatestToast()));
		password(pair, "sunflower42");
		user.alert(DLNAStrings.getString(R.string.pair_successful));
	}

	/**
	 * A speaker's reply counts only when whole, successful and from a known player: one cut short, a failed one
	 * and one from an unknown address leave the speaker's status as it is.
	 */
	@Test
	public void onlyWholeRepliesFromAKnownPlayerCount() throws Exception {
		DLNAPlayerDevice player = openSettings();
		// Stops the app's periodic status polling.
		user.app.cancelStatusTimer();
		user.app.mUdp.stopWork(); // no more polls, and no reply of one still on its way: only the frames below set the status
		byte[] off = Arrays.copyOf(new byte[] { 0, 6, 0, 0, 0, 0, 0, 0, 1, 0, 0 }, 256); // status reply: off
		// The clone differs from off only at index 6, set from the protocol's INVALID_PARAM
		// status.
		byte[] failed = off.clone();
		failed[6] = DLNAValreraProtocol.ResponseStatus.INVALID_PARAM << 1;
		// A length of 9, shorter than the 11 used for the whole frame, hands the app a frame cut
		// short.
		user.app.onUdpReceiveData(off, 9, player.deviceIP);
		user.app.onUdpReceiveData(failed, 11, player.deviceIP);
		// A whole, successful frame, but from an address that is no known player.
		user.app.onUdpReceiveData(off, 11, "10.77.0.99");
		// None of the three changed the status, still on from openSettings.
		assertEquals(DLNAValreraProtocol.DeviceStatus.DEVICE_ON, player.status);
		// The same frame, whole and from the player's address, must turn the status off.
		user.app.onUdpReceiveData(off, 11, player.deviceIP);
		assertEquals(DLNAValreraProtocol.DeviceStatus.DEVICE_OFF, player.status);
	}

	/** Taps "Select router", waits for the router list, picks HomeNet and gives the password. */
	private void password(DLNAPairActivity pair, String password) {
		// The popup showing before is kept, so the wait recognises the new router list and not the
		// old popup.
		PopupWindow before = user.popup();
		user.click(pair.findViewById(R.id.settings_pair_button));
		user.waitUntil("the router list", () -> user.popup() != before && user.popup().isShowing());
		assertTrue(user.texts(user.popup().getContentView()).containsAll(Arrays.asList("HomeNet", "Office-5G", "Guest")));
		// Row 0 is HomeNet.
		user.clickPopupRow(0);
		user.edit(password);
	}

	/** Starts the app with the speaker chosen in an earlier run, waits for its status and opens Settings. */
	private DLNAPlayerDevice openSettings() throws Exception {
		// Records the speaker's UDN as chosen in an earlier run, so the app selects it on start
		// without Settings → Player.
		user.choseBefore(speaker.getProperty("udn"));
		DLNALibraryActivity library = user.start();
		// Waits for the DEVICE_ON status, so every test starts with the speaker on and its status
		// known.
		user.waitUntil("the speaker's status", () -> user.app.getCurrentDeviceObject(false) != null
				&& ((DLNAPlayerDevice) user.app.getCurrentDeviceObject(false)).status == DLNAValreraProtocol.DeviceStatus.DEVICE_ON);
		settings = user.settings(library);
		return (DLNAPlayerDevice) user.app.getCurrentDeviceObject(false);
	}

	private ListView list() {
		return settings.findViewById(R.id.settings_listview);
	}

	private void tap(int row) {
		// getChildAt counts rows on screen, so an ITEM constant equals a child index only while
		// the list is unscrolled.
		user.click(list().getChildAt(row).findViewById(R.id.settings_item_button));
	}

	private String detail(int row) {
		return ((TextView) list().getChildAt(row).findViewById(R.id.settings_item_details)).getText().toString();
	}

	/** The app's waiting dialog shows. */
	private static boolean busy() {
		// Any shown ProgressDialog counts as the waiting dialog.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return true;
		return false;
	}

	/** Waits until the app has found the speaker again (a new device object) under this name. */
	private void cameBack(String name, Object before) {
		String udn = speaker.getProperty("udn");
		// Requires a different device object from before, so the speaker was found again rather
		// than renamed in place.
		user.waitUntil("the speaker back as " + name, () -> user.app.getDeviceObjectByUUID(false, udn) != null
				&& user.app.getDeviceObjectByUUID(false, udn) != before
				&& name.equals(user.app.getDeviceObjectByUUID(false, udn).friendlyName));
	}

	/** The speaker's UPnP description, as the world serves it now. */
	private static String description(DLNAPlayerDevice player) throws IOException {
		// Fetched again on each call from the device's descriptor URL, so it shows the current
		// name.
		try (InputStream in = ((RemoteDevice) player.device).getIdentity().getDescriptorURL().openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Asks the speaker itself, from a socket of the test's own, in the app's protocol; returns the reply's data. */
	private static byte[] ask(String ip, int cmd, byte... data) {
		byte[] buf = new byte[DLNAValreraProtocol.MAX_BUFFER];
		// controlCommand writes the frame into buf and returns its length, so only those bytes are
		// sent.
		int len = DLNAValreraProtocol.controlCommand(buf, cmd, 0, (byte) 0, data, (byte) data.length);
		try (DatagramSocket socket = new DatagramSocket()) {
			// With a 5 s timeout a silent speaker ends in a SocketTimeoutException, rethrown
			// unchecked, instead of a hang.
			socket.setSoTimeout(5000);
			socket.send(new DatagramPacket(buf, len, InetAddress.getByName(ip), DLNAValreraProtocol.DEFAULT_PORT));
			DatagramPacket reply = new DatagramPacket(new byte[256], 256);
			socket.receive(reply);
			// The reply's data starts at offset 9 and its length is byte 8, masked with 0xff so
			// lengths above 127 read as positive.
			return Arrays.copyOfRange(reply.getData(), 9, 9 + (reply.getData()[8] & 0xff));
		} catch (IOException e) {
			// Rethrown unchecked so ask can be used inside lambdas and finally blocks without
			// declaring IOException.
			throw new UncheckedIOException(e);
		}
	}
}
