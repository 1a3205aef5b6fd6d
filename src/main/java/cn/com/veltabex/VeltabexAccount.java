/*
 * Keeps one process-wide account and talks to a JSON web API over HTTP GET. The account holds the
 * user, hashed password, auth token and cached genre and search lists. Each HTTP_ method builds a
 * query path, GetJson fetches and parses it, and a small parser turns the JSON arrays into genre,
 * album or track objects. Login returns a token that the caller must store with SetUserAuthToken
 * before HTTP_GetTrackUrl can use it. SetLoginData and GetLoginData keep the user and password in
 * private shared preferences across runs.
 */
package cn.com.veltabex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.com.valrera.wifimusic.http.HttpManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Veltabex account and the client of its JSON web API. Every HTTP_ call blocks and returns
 * null when the request fails or is refused.
 */
public class VeltabexAccount {
	final static String BaseUrl = "http://api.veltabex.example/veltabex/";
	/**
	 * Preference file name and keys under which SetLoginData stores the credentials and
	 * GetLoginData reads them back.
	 */
	final static String PreferenceName = "QBData";
	final static String QBUser = "QBUser";
	final static String QBPassword = "QBPassword";

	/**
	 * Created lazily by GetInstance. The synchronized getter stops two threads from making two
	 * instances.
	 */
	private static VeltabexAccount QBInstance = null;
	private String user;
	private String password; // MD5 of the password, as hex
	private String userAuthToken;
	/**
	 * Caches filled and read by callers. The getters hand out these live lists, not copies.
	 */
	private List<VeltabexGenre> genreList = new ArrayList<VeltabexGenre>();
	private List<VeltabexAlbum> searchAlbumList = new ArrayList<VeltabexAlbum>();

	private VeltabexAccount() {

	}

	static public synchronized VeltabexAccount GetInstance() {
		if (QBInstance == null) {
			QBInstance = new VeltabexAccount();
		}

		return QBInstance;
	}

	public String GetUser() {
		return this.user;
	}

	public String GetPassword() {
		return this.password;
	}

	public String GetUserAuthToken() {
		return this.userAuthToken;
	}

	public List<VeltabexGenre> GetGenreList() {
		return this.genreList;
	}

	public List<VeltabexAlbum> GetSearchAlbumList() {
		return this.searchAlbumList;
	}

	public void SetUser(String user) {
		this.user = user;
	}

	public void SetPassword(String password) {
		this.password = password;
	}

	public void SetUserAuthToken(String token) {
		this.userAuthToken = token;
	}

	/**
	 * Returns null unless both user and password were saved. The password comes back exactly as
	 * SetLoginData stored it.
	 */
	public Map<String, String> GetLoginData(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
		String user = settings.getString(QBUser, null);
		String pwd = settings.getString(QBPassword, null);
		if (user == null || pwd == null) {
			return null;
		}
		Map<String, String> appData = new HashMap<String, String>();
		appData.put("user", user);
		appData.put("password", pwd);
		return appData;
	}

	/**
	 * Writes the fields as they are now, so SetUser and SetPassword must be called first. commit
	 * writes synchronously. A null field leaves no stored value, and GetLoginData then returns
	 * null.
	 */
	public void SetLoginData(Context mContext) {
		SharedPreferences.Editor et = mContext.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE).edit();
		et.putString(QBUser, this.user);
		et.putString(QBPassword, this.password);
		et.commit();
	}

	// MD5 as 32 lower-case hex digits
	public static String stringToMD5(String string) {
		try {
			// Each byte is masked with 0xFF so that negative bytes print as two hex digits. For
			// example, byte -1 becomes "ff" rather than a sign-extended value.
			byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Seconds since 1970 as a date, e.g. 1393675200 gives 2014-03-01 (local time)
	public static String getDateToString(long time) {
		// The seconds are multiplied by 1000 in long arithmetic because Date takes milliseconds.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(time * 1000L));
	}

	/**
	 * Returns the user's auth token, or null when the login is refused.
	 */
	public String Login(String user, String password) {
		// Both values are URL-encoded, so a space or & cannot break the query. An answer without
		// user_auth_token also gives null.
		JSONObject object = GetJson("user/login?username=" + Encode(user) + "&password=" + Encode(password));
		return object == null ? null : object.optString("user_auth_token", null);
	}

	public List<VeltabexGenre> HTTP_GetGenres() {
		JSONObject object = GetJson("genre/list");
		if (object == null) {
			return null;
		}
		List<VeltabexGenre> genres = new ArrayList<VeltabexGenre>();
		JSONArray array = object.optJSONArray("genres");
		// A missing genres array gives an empty list, not null. null is reserved for a failed
		// request, so callers can tell the two cases apart.
		for (int i = 0; array != null && i < array.length(); i++) {
			VeltabexGenre genre = new VeltabexGenre();
			genre.SetId(array.optJSONObject(i).optInt("id"));
			genre.SetName(array.optJSONObject(i).optString("name"));
			genres.add(genre);
		}
		return genres;
	}

	/**
	 * The albums of one featured list (type, such as "new-releases") in a genre; genre 0 is all
	 * genres.
	 */
	public List<VeltabexAlbum> HTTP_GetAlbums(int genreId, String type) {
		// Example: genre 5 and type "new-releases" give
		// album/featured?type=new-releases&genre_id=5. Genre 0 leaves genre_id out.
		String url = "album/featured?type=" + Encode(type);
		if (genreId != 0) {
			url += "&genre_id=" + genreId;
		}
		return AlbumsJS(GetJson(url));
	}

	public List<VeltabexAlbum> HTTP_GetSearchAlbums(String query) {
		// Uses the same album parsing as the featured lists. The query text is URL-encoded first.
		return AlbumsJS(GetJson("album/search?query=" + Encode(query)));
	}

	public List<VeltabexTrack> HTTP_GetTracks(String albumId) {
		JSONObject object = GetJson("album/get?album_id=" + Encode(albumId));
		if (object == null) {
			return null;
		}
		List<VeltabexTrack> tracks = new ArrayList<VeltabexTrack>();
		JSONArray array = object.optJSONArray("tracks");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			VeltabexTrack track = new VeltabexTrack();
			// Fields missing from an entry become 0 or an empty string through optInt and
			// optString.
			track.id = item.optInt("id");
			track.title = item.optString("title");
			track.duration = item.optInt("duration");
			track.performer.name = item.optJSONObject("performer").optString("name");
			tracks.add(track);
		}
		return tracks;
	}

	/**
	 * The stream of a track in the given format; it needs the auth token of a login.
	 */
	public VeltabexTrackURl HTTP_GetTrackUrl(int format, int trackId) {
		// A null userAuthToken is sent as an empty value through Encode. An answer without url
		// gives null.
		JSONObject object = GetJson("track/getFileUrl?track_id=" + trackId + "&format_id=" + format
				+ "&user_auth_token=" + Encode(userAuthToken));
		if (object == null || object.optString("url", null) == null) {
			return null;
		}
		VeltabexTrackURl trackUrl = new VeltabexTrackURl();
		trackUrl.url = object.optString("url");
		trackUrl.mime_type = object.optString("mime_type");
		return trackUrl;
	}

	/**
	 * Shared by the featured and search calls. A null object from a failed request passes through
	 * as null, and a missing albums array gives an empty list.
	 */
	static List<VeltabexAlbum> AlbumsJS(JSONObject object) {
		if (object == null) {
			return null;
		}
		List<VeltabexAlbum> albums = new ArrayList<VeltabexAlbum>();
		JSONArray array = object.optJSONArray("albums");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			VeltabexAlbum album = new VeltabexAlbum();
			album.id = item.optString("id");
			album.title = item.optString("title");
			// released_at is seconds since 1970, the unit getDateToString expects.
			album.released_at = item.optLong("released_at");
			album.tracks_count = item.optInt("tracks_count");
			album.duration = item.optInt("duration");
			album.artist.name = item.optJSONObject("artist").optString("name");
			album.genre.SetId(item.optJSONObject("genre").optInt("id"));
			album.genre.SetName(item.optJSONObject("genre").optString("name"));
			album.image.smallUrl = item.optJSONObject("image").optString("small");
			album.image.largeUrl = item.optJSONObject("image").optString("large");
			albums.add(album);
		}
		return albums;
	}

	// GET BaseUrl + path; only a JSON object with status 200 is taken, anything else gives null
	static JSONObject GetJson(String path) {
		try {
			// A null response is handled the same way as a non-200 status.
			HttpResponse response = HttpManager.execute(new HttpGet(BaseUrl + path));
			if (response == null || response.getStatusLine().getStatusCode() != 200) {
				Log.i("1", "Veltabex,request failed");
				return null;
			}
			// The body is decoded as UTF-8. A body that is not a JSON object throws, ends in the
			// catch, and gives null.
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	static String Encode(String value) {
		try {
			// null becomes an empty parameter. Spaces become "+" and & becomes "%26", so "a b&c"
			// is sent as "a+b%26c".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
