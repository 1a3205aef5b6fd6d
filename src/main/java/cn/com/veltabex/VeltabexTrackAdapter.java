/*
 * Feeds the main activity's track list to a list view, one row per song showing its title and
 * artist. Every call reads the list the activity holds at that moment, so the rows follow
 * whichever list it last set.
 */
package cn.com.veltabex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

import java.util.ArrayList;

/**
 * Shows the tracks of the activity's album. The activity replaces mCurSongsArray when the tracks
 * arrive, so the list is read from it on every call; it is null until then.
 */
public class VeltabexTrackAdapter extends BaseAdapter {

	Context mContext;

	public VeltabexTrackAdapter(Context context) {
		mContext = context;
	}

	ArrayList<DLNAMusicItem> GetSongs() {
		// The context must be a VeltabexMainActivity; with any other context this cast throws.
		return ((VeltabexMainActivity) mContext).mCurSongsArray;
	}

	@Override
	public int getCount() {
		// A list not yet set counts as empty, so the view shows no rows instead of failing.
		return GetSongs() == null ? 0 : GetSongs().size();
	}

	@Override
	public Object getItem(int position) {
		return GetSongs().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused as it is, and only a missing one is inflated.
			convertView = View.inflate(mContext, R.layout.adapter_veltabex_track, null);
		}
		DLNAMusicItem song = GetSongs().get(position);
		((TextView) convertView.findViewById(R.id.qb_title)).setText(song.title);
		((TextView) convertView.findViewById(R.id.qb_artist)).setText(song.artist);
		return convertView;
	}
}
