/*
 * Feeds the background-picker grid with image tiles sized to a third of the screen width. It draws
 * a check overlay on the tile whose drawable id equals mCheckedImageId. The tile size is computed
 * once in the constructor, which expects the Context to be an Activity.
 */
package cn.com.valrera.wifimusic.settings;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;

import java.util.ArrayList;

public class DLNABackgroundAdapter extends BaseAdapter{

	private Context mContext = null;
	private ArrayList<Integer> mImageIdList = null;
	private int mCheckedImageId = 0;
	private int mItemWidth = 0;
	private int mItemHeight = 0;
	
	public DLNABackgroundAdapter(Context context, ArrayList<Integer> imageIdList, int checkedImageId){
		mContext = context;
		mImageIdList = imageIdList;
		mCheckedImageId = checkedImageId;
		
		// Tile size: the width is converted with px2dip, cut into thirds less 12, and converted
		// back with dip2px. The height uses the same base times 1.5. For example, a converted
		// width of 360 gives a base of 108 and a height of 162 before converting back. Integer
		// division drops any remainder of the thirds.
		int widthPX = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
		int widthDP = DLNAConstant.px2dip(mContext, widthPX);
		mItemWidth = DLNAConstant.dip2px(mContext, widthDP / 3 - 12);
		mItemHeight = DLNAConstant.dip2px(mContext, (int)((widthDP / 3 - 12) * 3.0 / 2.0));
	}
	
	public void setCheckedImageId(int imageId){
		mCheckedImageId = imageId;
	}
	
	@Override
	public int getCount() {
		return mImageIdList != null ? mImageIdList.size() : 0;
	}

	@Override
	public Object getItem(int position) { return null; }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Size parameters are applied only when a tile is inflated. Recycled tiles keep the size
		// they were given then.
		if(convertView == null){
			convertView = View.inflate(mContext, R.layout.item_settings_background, null);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(mItemWidth, mItemHeight);
			convertView.setLayoutParams(param);
		}
		
		ImageView imageview = (ImageView)convertView.findViewById(R.id.settings_background_item_image);
		imageview.setBackgroundResource(mImageIdList.get(position));
		
		ImageView imageChecked = (ImageView)convertView.findViewById(R.id.settings_background_item_checked);
		// Resource 0 clears the overlay, so a recycled tile that was checked before does not keep
		// its mark.
		imageChecked.setBackgroundResource(mCheckedImageId == mImageIdList.get(position) ? R.drawable.view_background_checked : 0);
		
		return convertView;
	}

}
