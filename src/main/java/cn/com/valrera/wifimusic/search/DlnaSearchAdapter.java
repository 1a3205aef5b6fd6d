/*
 * A BaseAdapter that shows a list of strings, one per row, and swaps the list through refresh. The
 * list is used as given and not copied, so callers should pass a new list rather than edit the one
 * on screen.
 */
package cn.com.valrera.wifimusic.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;

import java.util.List;

/**
 * The search results: one row per name, in the TextView area of search_list_item.
 */
public class DlnaSearchAdapter extends BaseAdapter {
	private List<String> mList = null;
	private Context mContext = null;

	public DlnaSearchAdapter(List<String> list, Context context) {
		mList = list;
		mContext = context;
	}

	/** Shows list, or nothing when it is null. */
	public void refresh(List<String> list) {
		mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list shows no rows, so getItem and getView are never reached with it.
		return mList == null ? 0 : mList.size();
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
		if (convertView == null) {
			// Rows are inflated once and then recycled. The text is set on every bind.
			convertView = View.inflate(mContext, R.layout.search_list_item, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.area);
		textView.setText(mList.get(position));
		return convertView;
	}
}
