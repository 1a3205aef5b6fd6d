/*
 * Binds `app.ApplicationList` to list rows, each showing the entry's icon, label, package name and
 * a check image that reflects `Ischosen`. Row views are recycled through a `ViewHoder` kept in the
 * view's tag.
 */
package cn.com.valrera.wifimusic.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.util.AppInfo;

public class DLNAApplicationAdapter extends BaseAdapter {
	private WiFiMusicApp app = null;
	private Context mContext = null;

	public DLNAApplicationAdapter(Context context, WiFiMusicApp appl) {
		mContext = context;
		app = appl;
	}

	@Override
	public int getCount() {
		// The row count follows `ApplicationList` directly, so additions or removals appear after
		// `notifyDataSetChanged`.
		int count = app.ApplicationList.size();
		return count;
	}

	@Override
	public Object getItem(int position) {

		// Returns no item; callers look entries up in `app.ApplicationList` by position.
		return null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppInfo appinfo = app.ApplicationList.get(position);
		ViewHoder hoder = null;
		// Only newly inflated rows look up their child views; recycled rows take them from the
		// cached holder.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_application,
					null);
			hoder = new ViewHoder();
			hoder.itemImageView = (ImageView) convertView
					.findViewById(R.id.application_image);
			hoder.itemAppLable = (TextView) convertView
					.findViewById(R.id.application_table);
			hoder.itemPkgName = (TextView) convertView
					.findViewById(R.id.application_pkgname);
			hoder.itemPkgName = (TextView) convertView
					.findViewById(R.id.application_pkgname);
			hoder.itemChecked = (ImageButton) convertView
					.findViewById(R.id.application_checkbox);
			convertView.setTag(hoder);
		} else {
			hoder = (ViewHoder) convertView.getTag();
		}
		// The tag is reset on every bind because a recycled row may now stand for another
		// position; the activity's `onClick` reads it back.
		hoder.itemChecked.setTag(position);
		hoder.itemChecked
				.setBackgroundResource(appinfo.Ischosen ? R.drawable.button_checked
						: R.drawable.button_nochecked);
		hoder.itemImageView.setBackgroundDrawable(appinfo.appIcon);
		hoder.itemAppLable.setText(appinfo.appLabel);
		hoder.itemPkgName.setText(appinfo.PkgName);
		return convertView;
	}

	static class ViewHoder {
		ImageView itemImageView;
		TextView itemAppLable;
		TextView itemPkgName;
		ImageButton itemChecked;
	}
}
