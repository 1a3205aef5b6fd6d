/*
 * Supplies rows of the player list from app.playerDeviceArray, each with an icon, a name, an
 * inline edit field and a check mark on the selected position. The name shown is customName for
 * players in INVALID_STATUS and friendlyName otherwise. The adapter is its own TextWatcher for the
 * editing row. For INVALID_STATUS players, each change updates customName and
 * app.savedPlayerNameMap; for other players, the typed text is only kept in mEdittingText for the
 * caller to read.
 */
package cn.com.valrera.wifimusic.settings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

public class DLNAPlayerDeviceAdapter extends BaseAdapter implements
		TextWatcher {
	private WiFiMusicApp app = null;
	private Context mContext = null;
	/**
	 * List position drawn as checked; -1 checks no row.
	 */
	private int mSelectedItem = -1;
	/**
	 * Row that shows the edit field instead of the name, or -1 for none.
	 */
	private int mEdittingItem = -1;
	/**
	 * Typed name that differs from the player's friendlyName, or null when nothing new has been
	 * typed.
	 */
	private String mEdittingText = null;

	static class ViewHoder {
		ImageView itemImageView;
		TextView itemTextView;
		EditText itemEditText;
		ImageView itemChecked;
	}

	public DLNAPlayerDeviceAdapter(Context context, WiFiMusicApp app,
			int selItem) {
		this.app = app;
		this.mContext = context;
		mSelectedItem = selItem;
	}

	public int getSelectedItem() {
		return mSelectedItem;
	}

	public void setSelectedItem(int item) {
		mSelectedItem = item;
	}

	public int getEdittingItem() {
		return mEdittingItem;
	}

	public void setEdittingItem(int edittingItem) {
		mEdittingItem = edittingItem;
		mEdittingText = null; // a new edit starts from the player's name
	}
	
	public String getEdittingText() {
		return mEdittingText;
	}

	@Override
	public int getCount() {
		// A null device array counts as an empty list.
		if (app.playerDeviceArray != null) {
			return app.playerDeviceArray.size();
		} else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item object; callers use positions to index app.playerDeviceArray.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoder hoder = null;

		// New rows inflate the layout and cache their views in a ViewHoder tag, while recycled
		// rows reuse that tag. Every field below is therefore set on each call, to clear state
		// left by another position.
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.item_settings_player_device, null);
			hoder = new ViewHoder();
			hoder.itemImageView = (ImageView) convertView
					.findViewById(R.id.settings_player_item_imageview);
			hoder.itemTextView = (TextView) convertView
					.findViewById(R.id.settings_player_item_textview);
			hoder.itemEditText = (EditText) convertView
					.findViewById(R.id.settings_player_item_edittext);
			hoder.itemChecked = (ImageView) convertView
					.findViewById(R.id.settings_player_item_checked);

			convertView.setTag(hoder);

		} else {
			hoder = (ViewHoder) convertView.getTag();
		}

		hoder.itemImageView.setImageResource(R.drawable.device_player);
		// The edit field and the text view swap visibility, so the editing row shows only one of
		// them.
		hoder.itemEditText.setVisibility((mEdittingItem == position) ? View.VISIBLE
				: View.INVISIBLE);

		DLNAPlayerDevice player = app.playerDeviceArray.get(position);
		String playerName = (player.status == DLNAPlayerDevice.INVALID_STATUS) ? player.customName
				: player.friendlyName;
		if (mEdittingItem == position) {
			hoder.itemEditText.removeTextChangedListener(this); // once per field, however often the row is drawn
			hoder.itemEditText.addTextChangedListener(this);
			// setText itself fires onTextChanged. For a named player whose text equals
			// friendlyName, this leaves mEdittingText null, so redrawing the row does not count as
			// a rename.
			hoder.itemEditText.setText((mEdittingText != null) ? mEdittingText : playerName); // keeps what was typed
		}
		hoder.itemTextView.setVisibility((mEdittingItem != position) ? View.VISIBLE
				: View.INVISIBLE);
		hoder.itemTextView.setText(playerName);

		hoder.itemChecked.setImageResource((position == mSelectedItem) ? R.drawable.singlechoice_checked
				: R.drawable.singlechoice_unchecked);

		return convertView;
	}

	@Override
	public void afterTextChanged(Editable editable) {
		Log.i("WiFiMusic", "---afterTextChanged = " + editable.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		Log.i("WiFiMusic", "---beforeTextChanged = " + s.toString()
				+ ", start = " + start + ", count = " + count);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs on each change while an edit is active. For INVALID_STATUS players, clearing the
		// field, e.g. "Kitchen" down to "", brings back the device name. Changes to the map here
		// stay in memory and are not written to storage.
		if (mEdittingItem >= 0) {
			DLNAPlayerDevice device = app.playerDeviceArray.get(mEdittingItem);
			if (device.status == DLNAPlayerDevice.INVALID_STATUS)
			{
				// 名称为空时恢复原名称, 否则保存自定义名称
				if (s.length() == 0) {
					device.customName = device.friendlyName; // 重置名称
					app.savedPlayerNameMap.remove(device.uuid); // 移除
				} else if (device.customName.equals(s.toString()) == false) {
					device.customName = s.toString();
					Log.i("WiFiMusic", "device.customName = "
							+ device.customName);
					app.savedPlayerNameMap.put(device.uuid, device.customName);
				}
			} else { // 记录修改后的播放器名称
				if (device.friendlyName.equals(s.toString()) == false) {
					mEdittingText = s.toString();
					Log.i("WiFiMusic", "text changed = " + s.toString());
				} else
					mEdittingText = null; // the name as it was: no new name
			}
		}
	}
}
