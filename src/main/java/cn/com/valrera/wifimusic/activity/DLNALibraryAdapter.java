/*
 * Feeds square library tiles to a grid-style list, choosing what the tiles show from
 * `app.MainInterface_Type`. Music folders are shown in `MIT_NONE`, chosen applications in
 * `MIT_APPLICATION`, shout radio folders plus custom and favourite radio tiles in `MIT_RADIO`, and
 * otherwise six fixed tiles followed by user lists. `getCount` and `getView` must agree on the
 * layout of each mode, since `getView` indexes the shared arrays by position. Tile size is fixed
 * once from the screen width in the constructor.
 */
package cn.com.valrera.wifimusic.activity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.util.DLNAMusicFolder;

public class DLNALibraryAdapter extends BaseAdapter {
	private WiFiMusicApp app = null;
	private Context mContext = null;
	/**
	 * Tile size in pixels; the height equals the width, so tiles are square.
	 */
	private int mItemWidth = 0;
	private int mItemHeight = 0;

	public DLNALibraryAdapter(Context context, WiFiMusicApp appl) {
		mContext = context;
		app = appl;

		// processing display
		int widthPX = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay().getWidth();
		int widthDP = DLNAConstant.px2dip(mContext, widthPX);
		mItemWidth = DLNAConstant.dip2px(
				mContext, (widthDP / 2) - 14);
		mItemHeight = mItemWidth;
	}

	@Override
	public int getCount() {
		int count = 0;

		// Each mode counts a different source; null arrays give 0 in the first three modes, but
		// the final branch reads its arrays without null checks.
		if (app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_NONE) {
			count = app.musicFolderArray != null ? app.musicFolderArray.size()
					: 0;
		} else if (app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_APPLICATION) {
			count = app.ApplicationList_Chosen != null ? app.ApplicationList_Chosen
					.size() : 0;
		} else if (app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_RADIO) {
			if (app.shoutRadioFolderArray != null) {
				// Three tiles beyond the shout folders: the first text tile plus the custom and
				// favourite radio tiles.
				count = 3 + app.shoutRadioFolderArray.size();
			}
		} else {
			// If the favourite, recent and add-list arrays each hold one folder and there are N
			// new lists, the count is 6 + N, matching six fixed tiles plus N list tiles.
			count = 3
					+ app.musicMyfavoriteFolderArray.size()
					+ app.musicNewListFolderArray.size()
					+ app.musicRecentFolderArray.size()
					+ app.musicAddListFolderArray.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoder hoder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_dlnalibrary,
					null);
			// Size is applied only when a view is inflated, since the tile size never changes
			// after construction.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(mItemWidth, mItemHeight);
			convertView.setLayoutParams(param);
			TextView itemTextView = (TextView) convertView
					.findViewById(R.id.library_item_textview);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemTextView
					.getLayoutParams();
			// The label is kept 20 px narrower than its tile.
			lp.width = mItemWidth - 20;
			itemTextView.setLayoutParams(lp);
			hoder = new ViewHoder();
			hoder.itemImageView = (ImageView) convertView
					.findViewById(R.id.library_item_image);
			hoder.itemTextView = (TextView) convertView
					.findViewById(R.id.library_item_textview);
			convertView.setTag(hoder);
		} else {
			hoder = (ViewHoder) convertView.getTag();
		}
		if (app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_NONE) {
			DLNAMusicFolder musicFolder = app.musicFolderArray.get(position);
			hoder.itemImageView.setBackgroundDrawable(mContext.getResources()
					.getDrawable(musicFolder.imageID));
			if (musicFolder.listType == DLNAConstant.PlayListType.PLT_NEW_LIST) {
				String itemTitle = musicFolder.title;
				hoder.itemTextView.setText(itemTitle);
			} else if (app.libraryType == DLNAConstant.LibraryType.LT_REMOTE) {
				String itemTitle = musicFolder.title;
				hoder.itemTextView.setText(itemTitle);
			} else if (app.libraryType == DLNAConstant.LibraryType.LT_LOCAL) {
				// For local libraries, tile 0 shows its song count and tile 4 shows the number of
				// chosen applications instead of its own items.
				if (position == 0) {
					hoder.itemTextView.setText(String.format(
							"%s (%d)",
							musicFolder.title,
							musicFolder.musicItemArray.size()));
				} else if (position == 4) {
					hoder.itemTextView.setText(String.format(
							"%s (%d)",
							musicFolder.title,
							app.ApplicationList_Chosen.size()));
				} else {
					String itemTitle = musicFolder.title;
					hoder.itemTextView.setText(itemTitle);
				}
			}
		} else if (app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_APPLICATION) {
			// The application label and icon come from the chosen list at the same position that
			// `getCount` counted.
			hoder.itemImageView
					.setBackgroundDrawable(app.ApplicationList_Chosen
							.get(position).appIcon);
			// application not show pkgname.
			hoder.itemTextView.setText(app.ApplicationList_Chosen.get(position).appLabel);
		} else if (app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_RADIO) {
			// The last shout folder (search) and the two tiles after the folders get their own
			// icons; every other position uses the radio icon. With 7 folders these are 7, 8 and 9.
			int shoutCount = app.shoutRadioFolderArray.size();
			if (position == shoutCount) {
				hoder.itemImageView
						.setBackgroundResource(R.drawable.radio_search);
			} else if (position == shoutCount + 1) {
				hoder.itemImageView
						.setBackgroundResource(R.drawable.library_add_list);
			} else if (position == shoutCount + 2) {
				hoder.itemImageView
						.setBackgroundResource(R.drawable.library_favorite);
			} else {
				hoder.itemImageView
						.setBackgroundResource(R.drawable.playlist_radio);
			}

			// Text is offset from icons: position 0 is a fixed string, positions 1 to shoutCount
			// show shout folder position−1, and the last two tiles show the custom and favourite
			// radio folders with their item counts.
			if (position == 0) {
				hoder.itemTextView.setText(DLNAStrings
						.getString(R.string.Radio_Internet));
			} else if (position == shoutCount + 1) {
				hoder.itemTextView.setText(String.format("%s (%d)",
						app.radioCustomFolderArray.get(0).title,
						app.radioCustomFolderArray.get(0).musicItemArray.size()));
			} else if (position == shoutCount + 2) {
				hoder.itemTextView
						.setText(String.format(
								"%s (%d)",
								app.radioMyfavoriteFolderArray.get(0).title,
								app.radioMyfavoriteFolderArray.get(0).musicItemArray
										.size()));
			} else if (position <= shoutCount) {
				String itemTitle = app.shoutRadioFolderArray.get(position - 1).title;
				hoder.itemTextView.setText(itemTitle);
			}
		} else {
			// Positions 0–5 are fixed tiles; each reads only the first folder of its array, so
			// those arrays must not be empty.
			if (position < 6) {
				switch (position) {
				case 0:
					hoder.itemTextView.setText(String.format(
							"%s (%d)",
							DLNAStrings.getString(R.string.Allmusic),
							app.musicFolderArray.get(0).musicItemArray.size()));
					hoder.itemImageView.setBackgroundDrawable(mContext
							.getResources().getDrawable(
									R.drawable.library_local));
					break;
				case 1:
					hoder.itemTextView.setText(String.format("%s (%d)",
							DLNAStrings.getString(R.string.Album),
							app.AlbumArray.size()));
					hoder.itemImageView.setBackgroundDrawable(mContext
							.getResources().getDrawable(
									R.drawable.album_white));
					break;
				case 2:
					hoder.itemTextView.setText(String.format("%s (%d)",
							DLNAStrings.getString(R.string.Artist),
							app.ArtistArray.size()));
					hoder.itemImageView.setBackgroundDrawable(mContext
							.getResources().getDrawable(
									R.drawable.icon_artist_plus));
					break;
				case 3:
					hoder.itemTextView.setText(String.format("%s (%d)",
							DLNAStrings.getString(R.string.favorites),
							app.musicMyfavoriteFolderArray.get(0).musicItemArray
									.size()));
					hoder.itemImageView.setBackgroundDrawable(mContext
							.getResources().getDrawable(
									app.musicMyfavoriteFolderArray.get(0).imageID));
					break;
				case 4:
					hoder.itemTextView.setText(String.format("%s (%d)",
							DLNAStrings.getString(R.string.recent),
							app.musicRecentFolderArray.get(0).musicItemArray
									.size()));
					hoder.itemImageView.setBackgroundDrawable(mContext
							.getResources().getDrawable(
									app.musicRecentFolderArray.get(0).imageID));
					break;
				case 5:
					hoder.itemTextView.setText(DLNAStrings
							.getString(R.string.new_list));
					hoder.itemImageView
							.setBackgroundDrawable(mContext.getResources()
									.getDrawable(
											app.musicAddListFolderArray.get(0).imageID));
					break;
				}
			} else {
				// Tiles from 6 on map to `musicNewListFolderArray` at position−6, so with 6 + N
				// tiles the last is index N−1; the displayed text includes the list's song count.
				hoder.itemTextView
						.setText(app.musicNewListFolderArray.get(position - 6).title);
				hoder.itemTextView.setText(String.format(
						"%s (%d)",
						app.musicNewListFolderArray.get(position - 6).title,
						app.musicNewListFolderArray.get(position - 6).musicItemArray
								.size()));
				hoder.itemImageView
						.setBackgroundDrawable(mContext
								.getResources()
								.getDrawable(
										app.musicNewListFolderArray
												.get(position - 6).imageID));
			}
		}
		return convertView;
	}

	static class ViewHoder {
		ImageView itemImageView;
		TextView itemTextView;
	}

}
