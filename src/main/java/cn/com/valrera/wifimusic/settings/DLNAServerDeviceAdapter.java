/*
 * Supplies rows of the server list from app.serverDeviceArray: an icon telling local from other
 * servers, the customName, an inline edit field on the row being renamed and a check mark on the
 * selected row. As the TextWatcher for the edit fields, it writes each change straight into the
 * device's customName and app.savedServerNameMap. The rename therefore takes effect as the user
 * types, and DLNAServerDeviceActivity persists it later.
 */
package cn.com.valrera.wifimusic.settings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.util.DLNAServerDevice;

public class DLNAServerDeviceAdapter extends BaseAdapter implements
		TextWatcher {
	private WiFiMusicApp app = null;
	private Context mContext = null;
	/**
	 * Position of the row drawn as checked.
	 */
	private int mSelItem = 0;
	/**
	 * Row being renamed; -1 shows every row as a plain name.
	 */
	private int mEdittingItem = -1;

	static class ViewHoder {
		ImageView itemImageView;
		TextView itemTextView;
		EditText itemEditText;
		ImageView itemChecked;
	}

	public DLNAServerDeviceAdapter(Context context, WiFiMusicApp app, int selItem) {
		this.app = app;
		this.mContext = context;
		mSelItem = selItem;
	}

	public void setSelItem(int item) {
		mSelItem = item;
	}

	public void setEdittingItem(int edittingItem) {
		mEdittingItem = edittingItem;
	}

	@Override
	public int getCount() {
		if (app.serverDeviceArray != null) {
			return app.serverDeviceArray.size();
		} else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item object; positions index app.serverDeviceArray.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoder hoder = null;

		// Recycled rows reuse the views cached in their tag, so each field below is reset for the
		// current position.
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.item_settings_server_device, null);
			hoder = new ViewHoder();
			hoder.itemImageView = (ImageView) convertView
					.findViewById(R.id.settings_server_item_imageview);
			hoder.itemTextView = (TextView) convertView
					.findViewById(R.id.settings_server_item_textview);
			hoder.itemEditText = (EditText) convertView
					.findViewById(R.id.settings_server_item_edittext);
			hoder.itemChecked = (ImageView) convertView
					.findViewById(R.id.settings_server_item_checked);

			convertView.setTag(hoder);

		} else {
			hoder = (ViewHoder) convertView.getTag();
		}

		// *** 本地服务器与其他服务器使用不同图标 ***
		hoder.itemImageView
				.setImageResource(app.serverDeviceArray.get(position).isLocal ? R.drawable.device_local
						: R.drawable.device_server);
		hoder.itemEditText.setVisibility((mEdittingItem == position) ? View.VISIBLE
				: View.INVISIBLE);
		hoder.itemEditText.addTextChangedListener(this);
		// The edit field starts from the current customName. setText fires onTextChanged, which
		// stores that name in the map even when it is unchanged.
		if (mEdittingItem == position)
			hoder.itemEditText.setText(app.serverDeviceArray.get(position).customName);
		hoder.itemTextView.setVisibility((mEdittingItem != position) ? View.VISIBLE
				: View.INVISIBLE);
		hoder.itemTextView.setText(app.serverDeviceArray.get(position).customName);
		hoder.itemChecked.setImageResource((position == mSelItem) ? R.drawable.singlechoice_checked
				: R.drawable.singlechoice_unchecked);

		return convertView;
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only the row set by setEdittingItem is updated. An empty field restores friendlyName and
		// removes the map entry; any other text, e.g. "Den", becomes customName and the map value
		// for the device's uuid.
		if (mEdittingItem >= 0) {
			DLNAServerDevice device = app.serverDeviceArray.get(mEdittingItem);
			// *** 名称为空时恢复原名称, 否则保存自定义名称 ***
			if (s.length() == 0) {
				device.customName = device.friendlyName;
				app.savedServerNameMap.remove(device.uuid);
			} else {
				device.customName = s.toString();
				app.savedServerNameMap.put(device.uuid, device.customName);
			}
		}
	}
}
