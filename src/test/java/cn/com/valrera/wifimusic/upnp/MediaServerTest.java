/*
 * Exercises the app's own UPnP media server from outside, through the AppUser rule. The test
 * starts the app, calls ContentDirectory Browse on the app's first server device through the
 * rule's invoke, and parses the DIDL-Lite it returns. It then fetches the song URL found there
 * with plain HttpURLConnection requests. The browse helper fills in every Browse argument, so each
 * call varies only the object, flag and page. Expected values come from PhoneHost's track list and
 * from the files in its MEDIA folder, so the test reads the song's bytes itself to compare them.
 */
package cn.com.valrera.wifimusic.upnp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.item.Item;
import org.robolectric.RobolectricTestRunner;

import android.os.Build;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.PhoneHost;
import cn.com.valrera.wifimusic.util.DLNADevice;

@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

	@Rule
	public final AppUser user = new AppUser();

	/**
	 * The phone's media server as control points and renderers on the LAN use it. Browse answers an object's
	 * own metadata, or a page of its children, and 701 for no such object; a song's URL serves its file, a byte range
	 * as 206 with its Content-Range, a range past the end as 416, and a song or an album's art that isn't there as 404.
	 */
	@Test
	public void browsesAndServesThePhonesSongs() throws Exception {
		user.start();
		DLNADevice phone = user.app.serverDeviceArray.get(0);
		// The friendly name embeds Build.MODEL as Robolectric reports it, so the expected value is
		// built from it rather than written out.
		assertEquals("Valrera(" + Build.MODEL + ")", phone.device.getDetails().getFriendlyName());

		// RequestedCount 0 asks for everything. A metadata browse of object 0 still gives exactly
		// one result: the root container itself.
		Map<String, String> root = browse(phone, "0", "BrowseMetadata", "0", "0");
		assertEquals(List.of("1", "1"), List.of(root.get("NumberReturned"), root.get("TotalMatches")));
		assertEquals("0", new DIDLParser().parse(root.get("Result")).getContainers().get(0).getId());
		// Paging example: StartingIndex 1 with RequestedCount 2 skips the first child and returns
		// the next two, while TotalMatches still counts every track PhoneHost lists.
		Map<String, String> page = browse(phone, "1", "BrowseDirectChildren", "1", "2");
		assertEquals(List.of("2", String.valueOf(PhoneHost.tracks().size())), List.of(page.get("NumberReturned"), page.get("TotalMatches")));
		// The map holds a failed action under the key failure, as its code and message, so the
		// test reads it instead of catching anything.
		assertEquals("701: No such object: 9", browse(phone, "9", "BrowseDirectChildren", "0", "0").get("failure"));

		Item song = new DIDLParser().parse(page.get("Result")).getItems().get(0);
		// Item ids carry the prefix audio-item-, so audio-item-7 becomes 7. The bare id finds the
		// file and builds the bad URLs below.
		String url = song.getFirstResource().getValue(), id = song.getId().substring("audio-item-".length());
		assertEquals("http://10.77.0.1:8192/audio-item-" + id + ".wav", url);
		// In this lookup track[0] is the id and track[1] the file name under PhoneHost.MEDIA.
		String name = PhoneHost.tracks().stream().filter(track -> track[0].equals(id)).findFirst().get()[1];
		byte[] file = Files.readAllBytes(new File(PhoneHost.MEDIA, name).toPath());
		HttpURLConnection part = get(url, "bytes=100-199");
		assertEquals(206, part.getResponseCode());
		assertEquals("bytes 100-199/" + file.length, part.getHeaderField("Content-Range"));
		try (InputStream in = part.getInputStream()) {
			// bytes=100-199 is inclusive, so it asks for 100 bytes. copyOfRange's end index 200 is
			// exclusive, so it picks the same 100.
			assertArrayEquals(Arrays.copyOfRange(file, 100, 200), in.readAllBytes());
		}
		assertEquals(String.valueOf(file.length), get(url, null).getHeaderField("Content-Length"));
		// A start equal to the file length is the first byte past the end, so no part of the file
		// is left to serve.
		assertEquals(416, get(url, "bytes=" + file.length + "-").getResponseCode());
		assertEquals(404, get(url.replace("-" + id + ".", "-999."), null).getResponseCode());
		assertEquals(404, get(url.replace("audio-item-" + id + ".wav", "album/cover"), null).getResponseCode());
	}

	private Map<String, String> browse(DLNADevice server, String id, String flag, String first, String count) {
		return user.invoke(server, "ContentDirectory", "Browse", "ObjectID", id, "BrowseFlag", flag, "Filter", "*",
				"StartingIndex", first, "RequestedCount", count, "SortCriteria", "");
	}

	/**
	 * getResponseCode sends the request and reads the status before returning. For 4xx codes it
	 * returns the code instead of throwing, which the 404 and 416 checks rely on.
	 */
	private static HttpURLConnection get(String url, String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (range != null)
			c.setRequestProperty("Range", range);
		c.getResponseCode();
		return c;
	}
}
