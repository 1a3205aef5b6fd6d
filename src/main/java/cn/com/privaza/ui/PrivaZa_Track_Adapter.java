/*
 * Feeds a ListView with one row per track of the hosting activity's current performance, showing
 * each track's title. The adapter keeps no list of its own. Every call reads
 * PrivaZaActivity.mCurSongsArray afresh through GetSongs, so swapping that list and notifying the
 * adapter is enough to redraw.
 */
package cn.com.privaza.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

import java.util.ArrayList;

/**
 * Shows the tracks of the activity's current performance. The activity replaces mCurSongsArray
 * when the tracks arrive, so the list is read from it on every call; it is null until then.
 */
public class PrivaZa_Track_Adapter extends BaseAdapter {
	
	/**
	 * This must be the PrivaZaActivity itself, because GetSongs casts it. Any other Context fails
	 * with a ClassCastException on the first count.
	 */
	Context mContext;

	public PrivaZa_Track_Adapter(Context context) {
		mContext = context;
	}
	
	ArrayList<DLNAMusicItem> GetSongs() {
		return ((PrivaZaActivity)mContext).mCurSongsArray;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks for no rows. getItem and getView,
		// which dereference the list, are not reached before the tracks arrive.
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
	
	static class ViewHoder {
		TextView track_subtitle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoder hoder = null;
		// The first use of a row inflates it and keeps its TextView in a holder stored as the
		// view's tag. Recycled rows take the holder back from the tag and skip findViewById.
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.adapter_classical_archives_track, null);
			hoder = new ViewHoder();
			hoder.track_subtitle = (TextView) convertView.findViewById(R.id.track_subtitle);
			convertView.setTag(hoder);
		} else {
			hoder = (ViewHoder) convertView.getTag();
		}
		
		// A track's title is its subtitle (TrackCA.SetSubTitle).
		hoder.track_subtitle.setText(GetSongs().get(position).title);
		return convertView;
	}
}
