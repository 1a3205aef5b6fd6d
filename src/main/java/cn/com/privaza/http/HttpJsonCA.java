/*
 * Turns the catalog service's JSON responses into entity objects: composers, categories,
 * performances with their performers, playable tracks and the access token. Each parser walks its
 * array in order and builds one entity per element. On any parse error it prints the stack trace
 * and returns what it has built so far instead of throwing, so callers get an empty or shortened
 * list. ComposerJS can also return null, and AccessTokenJS returns null when no token is found.
 */
package cn.com.privaza.http;

import android.util.Log;

import cn.com.privaza.entity.CategoryCA;
import cn.com.privaza.entity.ComposerCA;
import cn.com.privaza.entity.PerformanceCA;
import cn.com.privaza.entity.PerformerCA;
import cn.com.privaza.entity.TrackCA;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpJsonCA {
	/**
	 * Expects an object whose "creators" array holds arrays. Any element whose length is not three
	 * makes the whole method return null, dropping entries already parsed. A missing key or a
	 * non-array element returns the partial list instead.
	 */
	public static List<ComposerCA> ComposerJS(String ComposerJson) {
		List<ComposerCA> ComposerList = new ArrayList<ComposerCA>();
		try {
			JSONObject jsonObject = new JSONObject(ComposerJson);
			JSONArray jsonArray = jsonObject.getJSONArray("creators");
			Log.i("1", "ComposerJS:creatorsNum=" + jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONArray creator = jsonArray.getJSONArray(i);
				// each creator entry is [id, name, imageUrl]
				if (creator.length() != 3) {
					return null;
				}
				String id = creator.getString(0);
				String name = creator.getString(1);
				String imageurl = creator.getString(2);
				Log.i("1", "id=" + id + ",name=" + name + ",imageurl=" + imageurl);
				ComposerCA composer = new ComposerCA(id, name, imageurl);
				ComposerList.add(composer);
			}
			return ComposerList;
		} catch (Exception e) {
			e.printStackTrace();
			return ComposerList;
		}
	}

	public static List<CategoryCA> CategoryCJS(String CategoryCJson) {
		List<CategoryCA> CategoryList = new ArrayList<CategoryCA>();
		try {
			// The response must be a top-level array of objects. A missing id, name or type key
			// throws, which ends the loop and returns the categories parsed before that element.
			JSONArray jsonArray = new JSONArray(CategoryCJson);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				String id = object.getString("id");
				String name = object.getString("name");
				String type = object.getString("type");
				if (id == null || name == null || type == null) {
					continue;
				}
				
				CategoryCA category = new CategoryCA(id, name, type);
				CategoryList.add(category);
			}
			return CategoryList;
		} catch (Exception e) {
			e.printStackTrace();
			return CategoryList;
		}
	}
	
	public static List<PerformanceCA> CategoryWJS(String PerformanceJson) {
		List<PerformanceCA> PerformanceList = new ArrayList<PerformanceCA>();
		try {
			JSONArray jsonArray = new JSONArray(PerformanceJson);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				
				String id = object.getString("p_id");
				String a_id = object.getString("a_id");
				String label = object.getString("label");
				String releaseDate = object.getString("release_date");
				int trk = object.getInt("trk");
				// "dur" is read with getInt and only then widened to long.
				long dur = object.getInt("dur");
				String imageUri = object.getString("img");
				List<PerformerCA._DetailInfo> detailInfoList = new ArrayList<PerformerCA._DetailInfo>();
				JSONArray array = object.getJSONArray("performers");
				for (int t = 0; t < array.length(); t++) {
					JSONObject Pobject = array.getJSONObject(t);
					String pid = Pobject.getString("id");
					String pname = Pobject.getString("name");
					String ptype = Pobject.getString("type");
					// Because _DetailInfo is an inner class, a fresh PerformerCA is created only
					// to act as its enclosing instance, and that object is not kept.
					PerformerCA._DetailInfo detailinfo = new PerformerCA().new _DetailInfo();
					detailinfo.SetId(pid);
					detailinfo.SetName(pname);
					detailinfo.SetType(ptype);
					
					detailInfoList.add(detailinfo);
				}
				PerformerCA performer = null;
				// With an empty performers array no PerformerCA is attached and the performance's
				// performer stays null. Otherwise the count passed equals the list size.
				if (detailInfoList.size() > 0) {
					performer = new PerformerCA(array.length(), detailInfoList);
				}
				if (id == null || releaseDate == null) {
					continue;
				}
				
				PerformanceCA performance = new PerformanceCA(id, a_id, trk, dur, label, releaseDate, imageUri);
				if (performer != null) {
					performance.SetPerformer(performer);
				}
				PerformanceList.add(performance);
			}
			return PerformanceList;
		} catch (Exception e) {
			e.printStackTrace();
			return PerformanceList;
		}
	}
	
	public static List<TrackCA> TrackJS(String TracksJSON) {
		List<TrackCA> TrackList = new ArrayList<TrackCA>();
		
		try {
			Log.i("1", "TracksJSON=" + TracksJSON);
			JSONArray jsarray = new JSONArray(TracksJSON);
			for (int i = 0; i < jsarray.length(); i++) {
				JSONObject object = jsarray.getJSONObject(i);
				// All eight keys are required. One missing key stops parsing, and the tracks read
				// so far are returned.
				String url = object.getString("url");
				String composer = object.getString("composer");
				String title = object.getString("title");
				String subtitle = object.getString("subtitle");
				String artist = object.getString("artist");
				String track_id = object.getString("track_id");
				String cover_art_url = object.getString("cover_art_url");
				long duration = object.getInt("dur");
				TrackCA track = new TrackCA();
				// SetTrackUrl, SetArtist, SetSubTitle and SetDuration also fill the inherited
				// DLNAMusicItem fields, but SetTitle does not, so the inherited title ends up
				// holding the subtitle.
				track.SetTrackUrl(url);
				track.SetComposer(composer);
				track.SetTitle(title);
				track.SetArtist(artist);
				track.SetSubTitle(subtitle);
				track.SetTrackId(track_id);
				track.SetImageUri(cover_art_url);
				track.SetDuration(duration);
				
				TrackList.add(track);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return TrackList;
		}
		return TrackList;
	}

	public static String AccessTokenJS(String TokenJSON) {
		String token = null;
		try {
			JSONObject jsonObject = new JSONObject(TokenJSON);
			// Stays null when the text is not a JSON object or has no access_token key.
			token = jsonObject.getString("access_token");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return token;
	}
}
