/*
 * Lists media library servers so the user can choose one and rename non-local ones in place, then
 * applies the choice to shared app state when leaving. mLastPosition tracks the row the user
 * picked. On exit it is compared with app.getCurrentDeviceIndex(true), and a difference switches
 * the library: it updates the check flags and app.libraryType, stops playback and resets the
 * library screen through app.libraryActivity. DLNAServerDeviceAdapter performs renaming as the
 * user types; this screen only saves the name map on exit.
 */
package cn.com.valrera.wifimusic.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.object.DLNABaseActivity;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;
import cn.com.valrera.wifimusic.util.DLNAServerDevice;

public class DLNAServerDeviceActivity extends DLNABaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Static, so the long-press hint toast appears only once while the class stays loaded.
	 */
	static boolean mHasShowInfo = false;
	public DLNAServerDeviceAdapter mServerAdapter = null;
	/**
	 * Starts at the app's current server index and follows each tap, so at exit it holds the
	 * chosen row.
	 */
	public int mLastPosition = 0;
	/**
	 * Set by any rename started with a long press; it makes exit save app.savedServerNameMap.
	 */
	private boolean mLibraryRenamed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_server_device);
		mLastPosition = app.getCurrentDeviceIndex(true);
		initControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mHasShowInfo) {
			Toast.makeText(this,
					DLNAStrings.getString(R.string.long_press_server),
					Toast.LENGTH_LONG).show();
			mHasShowInfo = true;
		}
	}

	private void initControls() {
		// 1. 设置标题
		TextView titleTW = (TextView) findViewById(R.id.settings_server_nav_textview);
		titleTW.setText(DLNAStrings.getString(R.string.library));

		// 2. 设置返回
		Button backBtn = (Button) findViewById(R.id.settings_server_nav_button_back);
		backBtn.setOnTouchListener(new DLNAViewTouchListener(this,
				R.color.button_pressed));
		backBtn.setOnClickListener(this);

		// 3. 设置列表
		ListView listView = (ListView) findViewById(R.id.settings_server_listview);
		mServerAdapter = new DLNAServerDeviceAdapter(this, app, mLastPosition);
		listView.setAdapter(mServerAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	// 返回主界面
	private void backToParent() {
		int curServer = app.getCurrentDeviceIndex(true);
		// If the selection equals the app's current server and no rename began, nothing is applied
		// and the activity finishes with no result set.
		if ((mLastPosition != curServer) || (mLibraryRenamed == true)) {
			Intent intent = getIntent();
			if (mLastPosition != curServer) {
				if (curServer >= 0)
					app.serverDeviceArray.get(curServer).isChecked = false;
				// A negative choice selects no library (LT_NONE). Otherwise the chosen server is
				// checked, and its isLocal flag picks a local or remote library type.
				if (mLastPosition < 0) {
					app.libraryType = DLNAConstant.LibraryType.LT_NONE;
					intent.putExtra("library_changed", true);
				} else {
					DLNAServerDevice tempServer = app.serverDeviceArray
							.get(mLastPosition);
					tempServer.isChecked = true;
					app.libraryType = tempServer.isLocal ? DLNAConstant.LibraryType.LT_LOCAL
							: DLNAConstant.LibraryType.LT_REMOTE;
					intent.putExtra("library_changed", true);

					// Playback and the library screen's folders and player bar are reset because
					// they belong to the previous library.
					if (app.playingSong >= 0)
						app.libraryActivity.stopPlayingSong(-1, 1);
					app.musicFolderArray.clear();
					app.libraryActivity.refreshActivity(false);
					app.libraryActivity.setPlayerBarControls(null);
					app.resetPlayingData();
				}
			}
			if (mLibraryRenamed == true)
				app.writeLocalData("ServerName", app.savedServerNameMap);

			// The extras are returned with RESULT_CANCELED.
			setResult(RESULT_CANCELED, intent);
		}

		finish();
	}

	// *********************************************************************
	// *************************** 界面控制函数 ***************************
	// *********************************************************************

	// 更新列表视图控件
	public void updateListView(boolean needToSetItem, int selItem) {
		if (needToSetItem == true)
			mServerAdapter.setSelItem(selItem);
		mServerAdapter.notifyDataSetChanged();
	}

	// 单击列表Item
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Compares against mLastPosition and then updates it, so the adapter's check mark and
		// mLastPosition move together.
		if (position != mLastPosition) {
			updateListView(true, position);
			mLastPosition = position;
		}
	}

	// 长按列表Item命名媒体库名称
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The local server cannot be renamed; returning true consumes the long press either way.
		if (app.serverDeviceArray.get(position).isLocal == false) {
			mLibraryRenamed = true;
			mServerAdapter.setEdittingItem(position);
			mServerAdapter.notifyDataSetChanged();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_server_nav_button_back: {
			backToParent();
		}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The first back key-down applies the choice and finishes before the base class handles
		// the key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			backToParent();
			ret = super.onKeyDown(keyCode, event);
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

}
