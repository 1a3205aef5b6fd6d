/*
 * Feeds popup list rows from parallel text and image-resource lists, matched by position. mSelItem
 * controls a check marker: an index of 0 or more checks only that row, -1 shows every row
 * unchecked, and values below -1 hide the marker. Row views are reused through a holder stored in
 * each view's tag.
 */
package cn.com.valrera.wifimusic.object;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;

import java.util.ArrayList;

public class DLNAPopupListViewAdapter extends BaseAdapter {
	
	private Context mContext = null;
	private ArrayList<String> mListData = null;
	private ArrayList<Integer> mListImage = null;
	private int mSelItem = -1;
	
	public DLNAPopupListViewAdapter(Context ctx , ArrayList<String> listData, ArrayList<Integer> listImage ,int selItem)
	{
		mContext = ctx;
		mListData = listData;
		mListImage = listImage;
		mSelItem = selItem;
	}
	
	@Override
	public int getCount() {
		// The count comes from the text list alone, so the image list must be at least as long or
		// getView throws.
		return mListData == null ? 0 : mListData.size();
	}

	@Override
	public Object getItem(int position) {
		// Items are not exposed this way; callers work with the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoder hoder;
		if(convertView == null)
		{
			convertView = View.inflate(mContext, R.layout.popup_listview_item, null);
			hoder = new ViewHoder();
			
			hoder.itemImageView = (ImageView)convertView.findViewById(R.id.popup_listview_item_imageview);
			hoder.itemTextView = (TextView)convertView.findViewById(R.id.popup_listview_item_textview);
			hoder.itemChecked = (ImageView)convertView.findViewById(R.id.popup_listview_item_checked);
			// Visibility is set only when a row view is first created. Because mSelItem is fixed
			// per adapter, reused rows keep the right state.
			hoder.itemChecked.setVisibility(mSelItem >= -1 ? View.VISIBLE : View.INVISIBLE);
			convertView.setTag(hoder);
		}else
		{
			hoder = (ViewHoder)convertView.getTag();
		}
		
		hoder.itemImageView.setBackgroundResource(mListImage.get(position));
		hoder.itemTextView.setText(mListData.get(position));
		
		// For values below -1 no background is set, since the marker is hidden anyway.
		if(mSelItem >= 0)
		{
			hoder.itemChecked.setBackgroundResource(mSelItem == position ? R.drawable.singlechoice_checked : R.drawable.singlechoice_unchecked);
		}else if(mSelItem == -1)
		{
			hoder.itemChecked.setBackgroundResource(R.drawable.singlechoice_unchecked);
		}
		
		return convertView;
	}

	/**
	 * Caches the row's child views so that reused rows skip findViewById.
	 */
	static class ViewHoder
	{
		ImageView itemImageView;
		TextView itemTextView;
		ImageView itemChecked;
	}
	
}
