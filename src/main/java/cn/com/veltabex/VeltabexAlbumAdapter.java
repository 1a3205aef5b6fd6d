/*
 * Binds albums to list rows showing title, artist and small cover, and reuses recycled views
 * through a holder kept in each view's tag. When a cover has no bitmap yet, no load running and a
 * URL, a new thread is started with the album and row position. The adapter never sets the bitmap
 * itself: each getView shows whatever smallbmp holds at that moment.
 */
package cn.com.veltabex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;

import java.util.List;

/**
 * Shows albums with their small images, which load on a thread through HttpOperationQB.GetImage.
 */
public class VeltabexAlbumAdapter extends BaseAdapter {

	Context mContext;
	List<VeltabexAlbum> mAlbumList;

	public VeltabexAlbumAdapter(Context context, List<VeltabexAlbum> albumList) {
		mContext = context;
		mAlbumList = albumList;
	}

	@Override
	public int getCount() {
		return mAlbumList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAlbumList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHoder {
		ImageView qb_image;
		TextView qb_title;
		TextView qb_artist;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder saves repeating the three findViewById lookups each time a row is reused.
		ViewHoder hoder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.adapter_veltabex_album, null);
			hoder = new ViewHoder();
			hoder.qb_image = (ImageView) convertView.findViewById(R.id.qb_image);
			hoder.qb_title = (TextView) convertView.findViewById(R.id.qb_title);
			hoder.qb_artist = (TextView) convertView.findViewById(R.id.qb_artist);
			convertView.setTag(hoder);
		} else {
			hoder = (ViewHoder) convertView.getTag();
		}

		final VeltabexAlbum album = mAlbumList.get(position);
		hoder.qb_title.setText(album.title);
		hoder.qb_artist.setText(album.artist.name);
		// Cleared when absent, so that a recycled row does not keep another album's image.
		hoder.qb_image.setImageBitmap(album.image.smallbmp);
		// All three conditions must hold: a loaded bitmap, a running load or a missing URL each
		// skip the thread. position and album are final so that the Runnable can capture them.
		if (album.image.smallbmp == null && !album.image.IsGettingSmallBitmap && album.image.smallUrl != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpOperationQB.GetImage(mContext, album, position, 0);
				}
			}).start();
		}
		return convertView;
	}
}
