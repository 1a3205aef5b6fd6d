/*
 * Backs the language list: one row per language name, with a single-choice image checked only on
 * the row whose position equals mSelItem. The owning activity sets mSelItem and then calls
 * notifyDataSetChanged to move the check.
 */
package cn.com.valrera.wifimusic.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;

import java.util.ArrayList;

public class DLNALanguageAdapter extends BaseAdapter{

	private ArrayList<String> mlistData = null;
	private Context mContext = null;
	/**
	 * A 0-based row index, not a language code.
	 */
	private int mSelItem = 0;
	
	public DLNALanguageAdapter(Context context, ArrayList<String> listData, int selItem){
		mlistData = listData;
		mContext = context;
		mSelItem = selItem;
	}
	
	public void setSelItem(int item){
		mSelItem= item;
	}
	
	@Override
	public int getCount() {
		return mlistData == null ? 0 : mlistData.size();
	}

	@Override
	public Object getItem(int position) { return null; }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Rows are reused; text and check image are set on every call, so a recycled row never
		// shows a stale name or mark.
		if(convertView == null){
			convertView = View.inflate(mContext, R.layout.item_settings_language, null);
		}
		
		TextView textview = (TextView)convertView.findViewById(R.id.settings_language_item_textview);
		textview.setText(mlistData.get(position));
		
		// Every row other than mSelItem gets the unchecked image, so at most one row looks
		// selected.
		int imageResId = position == mSelItem ? R.drawable.singlechoice_checked : R.drawable.singlechoice_unchecked;
		ImageView imageview = (ImageView)convertView.findViewById(R.id.settings_language_item_imageview);
		imageview.setImageResource(imageResId);
		
		return convertView;
	}

}
