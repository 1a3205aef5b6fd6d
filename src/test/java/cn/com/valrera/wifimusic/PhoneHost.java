/*
 * Makes the Robolectric host look like the phone on the LAN. setUp sets up a connected Wi-Fi
 * network on Robolectric's shadows, swaps a feature-flag object, hooks media-player creation,
 * installs a MediaStore provider and registers media info for every listed track. Both the
 * provider and the media info read the tab-separated media.txt through tracks(), so that one file
 * decides what the app finds and what it can play. players collects the shadow of each player the
 * app creates, for tests to inspect.
 */
package cn.com.valrera.wifimusic;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

/**
 * The phone the app runs on, in the tests and at the start: a stand-in host under Robolectric, not a device. It is
 * the "phone" of stubs/lan.sh: Wi-Fi connected to the stand-in LAN (SSID {@link #SSID}, the address of the host name
 * "phone" in stubs/hosts), a MediaStore holding the audio files of stubs/media (media.txt), and media info for those
 * files so that MediaPlayer plays them. The app's own services are bound for real through Robolectric's
 * -Drobolectric.bindRealServices=true (surefire's argLine), which also reaches WiFiMusicApp.onCreate's bind.
 * Call {@link #setUp()} before the app's first screen (Robolectric resets these shadows after each test).
 * <p>
 * One quirk of Robolectric's SDK 35 host is set aside here: starting an activity inside another
 * (LocalActivityManager, the player's pages) asks SdkSandboxActivityAuthority, which needs a system context the
 * host does not have (NullPointerException). Its flag is turned off, as no activity of the app is an SDK sandbox one.
 */
public final class PhoneHost {

	/** The stand-in media library. */
	public static final File MEDIA = new File("stubs/media").getAbsoluteFile();
	/**
	 * The network name the Wi-Fi connection reports.
	 */
	public static final String SSID = "StandInLAN";
	/** The phone's media players, as the app made them since {@link #setUp()}. */
	public static final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	private PhoneHost() {
	}

	public static void setUp() throws Exception {
		// The wrapper keeps the real flags and overrides only the sandbox-context flag.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		Field field = Flags.class.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		// FEATURE_FLAGS is a private static of Flags, so it is replaced by reflection, for the
		// rest of the process.
		field.set(null, flags);

		Context app = RuntimeEnvironment.getApplication();
		// Resolved by the host's own name lookup, so "phone" must be known to it or this throws
		// UnknownHostException.
		InetAddress ip = InetAddress.getByName("phone");

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(ip);
		shadowOf(info).setSSID(SSID);
		shadowOf(info).setBSSID("02:00:0a:4d:00:02");
		shadowOf(info).setNetworkId(1);
		// COMPLETED is the supplicant state of a finished association, so the connection counts as
		// up.
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setConnectionInfo(info);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is connected and active and mobile data disconnected, so the app sees the LAN as
		// its only network.
		NetworkInfo lan = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, lan);
		shadowOf(cm).setActiveNetworkInfo(lan);

		// The list is static and outlives a test, so it starts empty at each setUp.
		players.clear();
		// A player that never had a source gives a duration of 0 on a phone; Robolectric's would throw.
		Field mediaInfo = ShadowMediaPlayer.class.getDeclaredField("mediaInfo");
		mediaInfo.setAccessible(true);
		// Runs for every MediaPlayer created: it records the shadow and gives it media info at
		// once.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(shadow);
			try {
				// Duration 0 and preparation delay 0.
				mediaInfo.set(shadow, new ShadowMediaPlayer.MediaInfo(0, 0));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});

		// Queries to MediaStore's authority now reach MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// Each file is registered under its absolute path, with column 6 as its duration in ms, so
		// 95000 plays for 95 seconds.
		for (String[] track : tracks())
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(MEDIA, track[1]).getPath()),
					new ShadowMediaPlayer.MediaInfo(Integer.parseInt(track[6]), 0));
	}

	/** The rows of media.txt: id, file, title, artist, album, album id, duration (ms), mime type, genre. */
	public static List<String[]> tracks() throws IOException {
		List<String[]> tracks = new ArrayList<>();
		for (String line : Files.readAllLines(new File(MEDIA, "media.txt").toPath(), StandardCharsets.UTF_8)) {
			// Comment lines (#) and blank lines are skipped; every other line is split on tabs, so
			// a row with fewer than nine fields fails later, where a missing field is read.
			if (!line.startsWith("#") && !line.isBlank())
				tracks.add(line.split("\t"));
		}
		return tracks;
	}

	/** Media info for a stream that the phone's player is to play, {@code ms} long; returns the stream's URL. */
	public static String stream(String url, int ms) {
		// Registered by the exact URL, so the player must be given this same string.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(ms, 0));
		return url;
	}

	/**
	 * The MediaStore's audio tables: content://media/external/audio/media (each column the app asks for) and
	 * .../media/&lt;id&gt;/genres. Album art it has none of (openFile's FileNotFoundException).
	 */
	public static final class MediaProvider extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			List<String> path = uri.getPathSegments();
			if (path.size() < 3 || path.size() > 5 || !path.get(1).equals("audio") || !path.get(2).equals("media")
					|| path.size() == 5 && !path.get(4).equals("genres"))
				return null;
			boolean genres = path.size() == 5;
			// With no projection, the default columns for songs or for genres.
			String[] columns = projection != null ? projection
					: genres ? new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME }
							: new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
									MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
									MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.SIZE,
									MediaStore.Audio.Media.DISPLAY_NAME };
			MatrixCursor cursor = new MatrixCursor(columns);
			try {
				// Genre ids are numbered by first appearance across the whole file, before any row
				// is filtered out, so a genre keeps its id in every query: genres Baroque, Jazz,
				// Baroque give 1, 2, 1.
				List<String> genreIds = new ArrayList<>();
				for (String[] track : tracks()) {
					if (!genreIds.contains(track[8]))
						genreIds.add(track[8]);
					// With an id segment only that track's row is returned; an unknown id gives an
					// empty cursor.
					if (path.size() > 3 && !track[0].equals(path.get(3)))
						continue;
					Object[] row = new Object[columns.length];
					for (int i = 0; i < columns.length; i++) {
						// Genre rows carry only _ID and NAME, and any other column asked for stays
						// null.
						if (!genres)
							row[i] = column(columns[i], track);
						else if (columns[i].equals(MediaStore.Audio.Genres.NAME))
							row[i] = track[8];
						else if (columns[i].equals(MediaStore.Audio.Genres._ID))
							row[i] = genreIds.indexOf(track[8]) + 1;
					}
					cursor.addRow(row);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return cursor;
		}

		private static Object column(String name, String[] track) {
			File file = new File(MEDIA, track[1]);
			switch (name) {
			case MediaStore.Audio.Media._ID:
				// Numeric columns are parsed, so the cursor returns them as longs.
				return Long.parseLong(track[0]);
			case MediaStore.Audio.Media.DATA:
				return file.getPath();
			case MediaStore.Audio.Media.DISPLAY_NAME:
				return track[1];
			case MediaStore.Audio.Media.TITLE:
				return track[2];
			case MediaStore.Audio.Media.ARTIST:
				return track[3];
			case MediaStore.Audio.Media.ALBUM:
				return track[4];
			case MediaStore.Audio.Media.ALBUM_ID:
				return Long.parseLong(track[5]);
			case MediaStore.Audio.Media.DURATION:
				return Long.parseLong(track[6]);
			case MediaStore.Audio.Media.MIME_TYPE:
				return track[7];
			case MediaStore.Audio.Media.SIZE:
				// The real file's size; File.length gives 0 for a missing file.
				return file.length();
			case MediaStore.Audio.Media.IS_MUSIC:
				// Every track counts as music, but only when a projection asks for this column, as
				// the default columns leave it out.
				return 1;
			default:
				// Columns it does not know come back as null.
				return null;
			}
		}

		@Override
		public String getType(Uri uri) {
			// Four segments, such as external/audio/media/12, name a single item, and anything
			// else a directory.
			return uri.getPathSegments().size() == 4 ? "vnd.android.cursor.item/audio" : "vnd.android.cursor.dir/audio";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException("the stand-in MediaStore is read-only");
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException("the stand-in MediaStore is read-only");
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException("the stand-in MediaStore is read-only");
		}
	}
}
