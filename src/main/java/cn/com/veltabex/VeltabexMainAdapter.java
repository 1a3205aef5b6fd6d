/*
 * Turns a list of genres or recommendations into rows that show only a name. The list is kept by
 * reference, so changes made to it in place appear at the next getCount and getView.
 */
package cn.com.veltabex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;

import java.util.List;

/**
 * Shows the names of a list of genres (window 0) or of a genre's recommendations (window 1). The
 * list is the activity's own, refilled in place.
 */
public class VeltabexMainAdapter extends BaseAdapter {

	Context mContext;
	List<?> mList;

	public VeltabexMainAdapter(Context context, List<?> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only its title text changes.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.adapter_veltabex_main, null);
		}
		Object item = mList.get(position);
		TextView title = (TextView) convertView.findViewById(R.id.qb_title);
		// Anything that is not a genre is cast to VeltabexRecommendation, so the list must hold
		// only these two types.
		if (item instanceof VeltabexGenre) {
			title.setText(((VeltabexGenre) item).name);
		} else {
			title.setText(((VeltabexRecommendation) item).name);
		}
		return convertView;
	}
}
