package cn.com.valrera.wifimusic.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.PhoneHost;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.activity.DLNALibraryActivity;
import cn.com.valrera.wifimusic.activity.DLNASettingsActivity;
import cn.com.valrera.wifimusic.activity.DLNASplashActivity;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.settings.DLNAUpgradeActivity;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

/** App and firmware updates against the world's update server and speaker. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	@Rule
	public final AppUser user = new AppUser();

	private ActivityController<DLNASplashActivity> splash;

	/**
	 * At the splash a newer app version is offered; "Update now" downloads the apk into the app's own files (not
	 * the shared storage, where another app could replace it) and hands it to the installer.
	 */
	@Test
	public void aNewerAppIsOfferedAtTheSplashAndUpdateNowDownloadsIt() throws Exception {
		PhoneHost.setUp();
		shadowOf(user.app.getPackageManager()).getInternalMutablePackageInfo(user.app.getPackageName()).versionName = "0.9.0";
		splash = Robolectric.buildActivity(DLNASplashActivity.class).setup();
		AlertDialog offer = user.alert(DLNAStrings.getString(R.string.app_upgrade));
		assertTrue(shadowOf(offer).getMessage().toString().contains("(1.0.0)"));
		assertEquals(DLNAStrings.getString(R.string.next_time), offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

		user.click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
		Intent[] install = new Intent[1];
		user.waitUntil("the installer", () -> (install[0] = shadowOf(user.app).getNextStartedActivity()) != null);
		File apk = user.app.getFileStreamPath("WiFiMusic.apk");
		assertFalse(new File(Environment.getExternalStorageDirectory(), "WiFiMusic.apk").exists());
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(apk.getAbsolutePath(), install[0].getData().getPath());
		assertArrayEquals(Files.readAllBytes(new File("stubs/world/data/update/wifimusic.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	/** A download that fails (here the package cannot be written) ends its progress, says so and goes on to the library. */
	@Test
	public void aFailedAppDownloadGoesOnToTheLibrary() throws Exception {
		PhoneHost.setUp();
		shadowOf(user.app.getPackageManager()).getInternalMutablePackageInfo(user.app.getPackageName()).versionName = "0.9.0";
		assertTrue(user.app.getFileStreamPath("WiFiMusic.apk").mkdirs());
		splash = Robolectric.buildActivity(DLNASplashActivity.class).setup();
		user.click(user.alert(DLNAStrings.getString(R.string.app_upgrade)).getButton(DialogInterface.BUTTON_POSITIVE));
		Intent[] next = new Intent[1];
		user.waitUntil("the library", () -> (next[0] = shadowOf(user.app).getNextStartedActivity()) != null);
		assertEquals(DLNALibraryActivity.class.getName(), next[0].getComponent().getClassName());
		assertFalse(splash.get().mProgressDialog.isShowing());
		assertEquals(DLNAStrings.getString(R.string.upgrade_failed), ShadowToast.getTextOfLatestToast());
	}

	/** Versions compare part by part as numbers: the server's 1.10.0 is newer than the app's 1.9.0. */
	@Test
	public void aVersionWithATwoDigitPartIsNewer() throws Exception {
		Path list = Path.of("stubs/world/data/update/update.xml"); // the world reads it at each request
		String given = Files.readString(list);
		try {
			Files.writeString(list, given.replace("<WiFiMusic mode=\"1\" identifier=\"1\" version=\"1.0.0\"",
					"<WiFiMusic mode=\"1\" identifier=\"1\" version=\"1.10.0\""));
			PhoneHost.setUp();
			shadowOf(user.app.getPackageManager()).getInternalMutablePackageInfo(user.app.getPackageName()).versionName = "1.9.0";
			splash = Robolectric.buildActivity(DLNASplashActivity.class).setup();
			assertTrue(shadowOf(user.alert(DLNAStrings.getString(R.string.app_upgrade))).getMessage().toString().contains("(1.10.0)"));
		} finally {
			Files.writeString(list, given);
		}
	}

	/**
	 * The version reply of the chosen speaker (UDP 17) brings an automatic check that offers its newer firmware;
	 * Settings, Upgrade shows the version, "Check for updates" finds the newer one for the speaker's mode and
	 * identifier, and the upgrade (UDP 24) fails while the speaker is off; tried again, it runs with progress to success.
	 */
	@Test
	public void theSpeakersNewerFirmwareIsOfferedAndTheUpgradeRunsToSuccess() throws Exception {
		Properties speaker = AppUser.world("speaker/speaker.properties");
		user.choseBefore(speaker.getProperty("udn"));
		DLNALibraryActivity library = user.start();
		String offered = DLNAStrings.getString(R.string.new_version1) + "(3.0.2)";
		AlertDialog offer = user.alert(DLNAStrings.getString(R.string.upgrade));
		assertTrue(shadowOf(offer).getMessage().toString().startsWith(offered));
		user.click(offer.getButton(DialogInterface.BUTTON_NEGATIVE));

		DLNASettingsActivity settings = user.settings(library);
		DLNAUpgradeActivity upgrade = user.setting(settings, DLNASettingsActivity.ITEM_UPGRADE, DLNAUpgradeActivity.class);
		TextView version = upgrade.findViewById(R.id.settings_upgrade_version_textview);
		assertEquals(DLNAStrings.getString(R.string.firmware_version) + speaker.getProperty("version"), version.getText().toString());

		user.click(upgrade.findViewById(R.id.settings_upgrade_version_button));
		AlertDialog check = user.alert(DLNAStrings.getString(R.string.upgrade));
		assertTrue(check != offer && shadowOf(check).getMessage().toString().startsWith(offered));
		DLNAPlayerDevice player = (DLNAPlayerDevice) user.app.getCurrentDeviceObject(false);
		try {
			power(player.deviceIP, DLNAValreraProtocol.DeviceStatus.DEVICE_OFF);
			user.waitUntil("the speaker off", () -> player.status == DLNAValreraProtocol.DeviceStatus.DEVICE_OFF);
			user.click(check.getButton(DialogInterface.BUTTON_POSITIVE));
			user.waitUntil("the upgrade failed", () -> DLNAStrings.getString(R.string.upgrade_failed).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			power(player.deviceIP, DLNAValreraProtocol.DeviceStatus.DEVICE_ON);
		}
		user.waitUntil("the speaker on", () -> player.status == DLNAValreraProtocol.DeviceStatus.DEVICE_ON);
		user.click(upgrade.findViewById(R.id.settings_upgrade_version_button));
		user.click(user.alert(DLNAStrings.getString(R.string.upgrade)).getButton(DialogInterface.BUTTON_POSITIVE));
		user.alert(DLNAStrings.getString(R.string.upgrade_success)); // its OK ends the app (System.exit)
		Dialog progress = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			progress = dialog instanceof ProgressDialog ? dialog : progress;
		assertEquals(100, ((ProgressBar) progress.findViewById(android.R.id.progress)).getProgress());
		assertEquals(DLNAStrings.getString(R.string.firmware_version) + "3.0.2", version.getText().toString());
	}

	/**
	 * Versions compare part by part as numbers: "Check for updates" finds the list's 3.0.2 no newer than a speaker's
	 * 10.0.0, and offers it while the speaker's version has not come.
	 */
	@Test
	public void firmwareVersionsCompareByTheirNumbers() throws Exception {
		user.choseBefore(AppUser.world("speaker/speaker.properties").getProperty("udn"));
		DLNALibraryActivity library = user.start();
		user.waitUntil("the speaker's version", () -> user.app.getCurrentDeviceObject(false) != null
				&& ((DLNAPlayerDevice) user.app.getCurrentDeviceObject(false)).version != null);
		DLNAPlayerDevice player = (DLNAPlayerDevice) user.app.getCurrentDeviceObject(false);
		byte[] reply = new byte[DLNAValreraProtocol.MAX_BUFFER], version = "\u000610.0.0".getBytes(StandardCharsets.US_ASCII);
		user.app.onUdpReceiveData(reply, DLNAValreraProtocol.controlCommand(reply, DLNAValreraProtocol.ControlCommand.SOFTWARE_VERSION, 0, (byte) 0, version, (byte) version.length), player.deviceIP);
		assertEquals("10.0.0", player.version);

		DLNAUpgradeActivity upgrade = user.setting(user.settings(library), DLNASettingsActivity.ITEM_UPGRADE, DLNAUpgradeActivity.class);
		user.click(upgrade.findViewById(R.id.settings_upgrade_version_button));
		user.waitUntil("the latest told", () -> DLNAStrings.getString(R.string.latest_version).equals(ShadowToast.getTextOfLatestToast()));
		List<Dialog> before = new ArrayList<>(ShadowDialog.getShownDialogs());
		player.version = null; // as before the speaker's version reply has come
		user.click(upgrade.findViewById(R.id.settings_upgrade_version_button));
		AlertDialog[] offer = new AlertDialog[1];
		user.waitUntil("the upgrade offered", () -> !before.contains(offer[0] = user.alert(DLNAStrings.getString(R.string.upgrade))));
		assertTrue(shadowOf(offer[0]).getMessage().toString().startsWith(DLNAStrings.getString(R.string.new_version1) + "(3.0.2)"));
	}

	/** update.xml: parseXml gives the entry named for the product whose mode and identifier both match, else none. */
	@Test
	public void theUpdateListGivesTheEntryOfTheProductModeAndIdentifier() throws Exception {
		String xml = "<update><WiFiMusic mode='1' identifier='2' version='9' fileName='a'/>"
				+ "<WiFiSpeaker mode='2' identifier='2' version='8' fileName='b'/>"
				+ "<WiFiSpeaker mode='1' identifier='2' version='7' fileName='c'/></update>";
		assertEquals("c", parse(xml, 1, 2).getFileName());
		assertEquals("8", parse(xml, 2, 2).getVersion());
		assertNull(parse(xml, 1, 1));
	}

	private static DLNAXmlVersionInfo parse(String xml, int mode, int identifier) throws Exception {
		return DLNAXmlParseUtils.parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "WiFiSpeaker",
				"1.0", mode, (byte) identifier);
	}

	/** Turns the speaker off (0) or on (1) at the speaker itself (UDP 6, from a socket of the test's own). */
	private static void power(String ip, int on) throws IOException {
		byte[] buf = new byte[DLNAValreraProtocol.MAX_BUFFER];
		int len = DLNAValreraProtocol.controlCommand(buf, DLNAValreraProtocol.ControlCommand.DEVICE_STATUS, 0, (byte) 0, new byte[] { DLNAValreraProtocol.CommandType.SET_CMD, (byte) on }, (byte) 2);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(buf, len, InetAddress.getByName(ip), DLNAValreraProtocol.DEFAULT_PORT));
		}
	}

	@After
	public void closeSplash() {
		if (splash != null)
			splash.pause().stop().destroy();
	}
}
