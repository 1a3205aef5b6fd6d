package cn.com.valrera.wifimusic.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

/** App and firmware updates (issue 11) against the world's update server and speaker. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	@Rule
	public final AppUser user = new AppUser();

	private ActivityController<DLNASplashActivity> splash;

	/** J1: at the splash a newer app version is offered; "Update now" downloads the apk and hands it to the installer. */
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
		File apk = new File(Environment.getExternalStorageDirectory(), "WiFiMusic.apk");
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(apk.getAbsolutePath(), install[0].getData().getPath());
		assertArrayEquals(Files.readAllBytes(new File("stubs/world/data/update/wifimusic.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	/**
	 * J17: the version reply of the chosen speaker (UDP 17) brings an automatic check that offers its newer firmware;
	 * Settings, Upgrade shows the version, "Check for updates" finds the newer one for the speaker's mode and
	 * identifier, and the upgrade (UDP 24) runs with progress to success.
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
		user.click(check.getButton(DialogInterface.BUTTON_POSITIVE));
		user.alert(DLNAStrings.getString(R.string.upgrade_success)); // its OK ends the app (System.exit)
		Dialog progress = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			progress = dialog instanceof ProgressDialog ? dialog : progress;
		assertEquals(100, ((ProgressBar) progress.findViewById(android.R.id.progress)).getProgress());
		assertEquals(DLNAStrings.getString(R.string.firmware_version) + "3.0.2", version.getText().toString());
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

	@After
	public void closeSplash() {
		if (splash != null)
			splash.pause().stop().destroy();
	}
}
