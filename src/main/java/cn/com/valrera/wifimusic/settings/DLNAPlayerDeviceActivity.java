/*
 * Lists player devices so the user can choose one and rename remote ones, then reports the choice
 * back to the screen that started it. DLNAPlayerDeviceAdapter draws the list and holds the
 * selected position, which is compared on exit with the position recorded at creation. A long
 * press on a non-local player opens a popup editor. Its OK button either stores a custom name in
 * app.savedPlayerNameMap for players in INVALID_STATUS, or sends a rename request through
 * app.renameCurPlayer. The outcome of that request arrives later in handleCommandResponse, which
 * relies on mRenamingItem and mPlayerNewName having been set by the popup.
 */
package cn.com.valrera.wifimusic.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.ExitApplication;
import cn.com.valrera.wifimusic.object.DLNABaseActivity;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;
import cn.com.valrera.wifimusic.upgrade.DLNAValreraProtocol;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

public class DLNAPlayerDeviceActivity extends DLNABaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Static, so every instance of this screen shares it: the long-press hint toast shows on the
	 * first resume only, for as long as the class stays loaded.
	 */
	static boolean mHasShowInfo = false;
	public DLNAPlayerDeviceAdapter mListAdapter = null;
	/**
	 * List position selected on entry, kept unchanged so that leaving can tell whether the user
	 * picked another player.
	 */
	public int mOldPosition = 0;

	private PopupWindow mEditTextPopupWindow = null;
	private View mViewToShowPopup = null;
	/**
	 * Position of the player last opened for renaming, or -1 if none. It stays set after the popup
	 * closes so that handleCommandResponse knows which player to update and leaving reports a
	 * result.
	 */
	private int mRenamingItem = -1;
	/**
	 * Name typed in the popup, held until the rename response arrives.
	 */
	private String mPlayerNewName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_player_device);
		// The list position is one less than the app's current device index, e.g. index 3 gives
		// row 2; -1, meaning no current player, passes through unchanged.
		mOldPosition = (app.getCurrentDeviceIndex(false) != -1) ? (app
				.getCurrentDeviceIndex(false)) - 1 : -1;
		// Anchor view for the rename popup; it must be found before any long press can show the
		// popup.
		mViewToShowPopup = findViewById(R.id.settings_player_layout);
		initControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mHasShowInfo) {
			Toast.makeText(this,
					DLNAStrings.getString(R.string.long_press_player),
					Toast.LENGTH_LONG).show();
			mHasShowInfo = true;
		}
	}

	private void initControls() {
		// 1. 设置标题
		TextView titleTW = (TextView) findViewById(R.id.settings_player_nav_textview);
		titleTW.setText(DLNAStrings.getString(R.string.player));

		// 2. 设置返回
		Button backBtn = (Button) findViewById(R.id.settings_player_nav_button_back);
		backBtn.setOnTouchListener(new DLNAViewTouchListener(this,
				R.color.button_pressed));
		backBtn.setOnClickListener(this);

		// 3. 设置列表
		ListView listView = (ListView) findViewById(R.id.settings_player_listview);
		mListAdapter = new DLNAPlayerDeviceAdapter(this, app, mOldPosition);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	// 返回主界面
	public void handleBackToParent() {
		int curPosition = mListAdapter.getSelectedItem();
		// RESULT_FIRST_USER is set when the selection moved or a rename popup was opened, even if
		// that popup was cancelled. The three extras are added only when the selection changed,
		// e.g. moving from 0 to 2 gives old_player 0 and new_player 2. With neither change, no
		// result is set before finish.
		if ((mOldPosition != curPosition) || (mRenamingItem >= 0)) {
			Intent intent = getIntent();
			if (mOldPosition != curPosition) {
				intent.putExtra("player_changed", true);
				intent.putExtra("old_player", mOldPosition);
				intent.putExtra("new_player", curPosition);
			}
			setResult(RESULT_FIRST_USER, intent);
		}
		finish();
	}

	// *********************************************************************
	// *************************** 界面控制函数 ***************************
	// *********************************************************************

	// 更新列表视图控件
	public void updateListView(boolean needToSetItem, int selItem) {
		if (needToSetItem == true)
			mListAdapter.setSelectedItem(selItem);
		mListAdapter.notifyDataSetChanged();
	}

	// 单击列表Item
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Compared against the adapter's selection rather than mOldPosition, so tapping the
		// already-checked row does nothing and mOldPosition keeps its starting value.
		if (position != mListAdapter.getSelectedItem()) {
			updateListView(true, position);
		}
	}

	// 长按列表Item命名播放器设备名称
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Local players cannot be renamed; returning true in either case consumes the long press
		// so that no item click follows.
		if (app.playerDeviceArray.get(position).isLocal == false) {
			mRenamingItem = position;
			// 状态为-1时显示自定义名称, 否则显示设备名称
			DLNAPlayerDevice clickPlayer = app.playerDeviceArray.get(position);
			String name = (clickPlayer.status == DLNAPlayerDevice.INVALID_STATUS) ? clickPlayer.customName
					: clickPlayer.friendlyName;
			initEditTextPopupWindow(DLNAStrings.getString(R.string.rename),
					name);
			// The popup is centred on the settings layout and shifted 150 pixels up.
			mEditTextPopupWindow.showAtLocation(mViewToShowPopup,
					Gravity.CENTER, 0, -150);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_player_nav_button_back: {
			handleBackToParent();
		}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only the first back key-down produces the result and finishes; repeats and other keys go
		// straight to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			handleBackToParent();
			ret = super.onKeyDown(keyCode, event);
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	// *********************************************************************
	// *************************** 命名设置窗口 ***************************
	// *********************************************************************
	private void initEditTextPopupWindow(String title, String text) {
		// The popup is four fifths of the screen width and 1/3.2 of its height, e.g. 1080 by 1920
		// gives 864 by 600. A new popup is built on every long press.
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.popup_edittext, null, false);

		mEditTextPopupWindow = new PopupWindow(layout, (int) (w * 4 / 5.0),
				(int) (h / 3.2), true);
		// setOutsideTouchable can dismiss the focusable popup on outside touches only when a
		// background drawable is set.
		mEditTextPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mEditTextPopupWindow.setOutsideTouchable(true);

		TextView titleTextView = (TextView) layout
				.findViewById(R.id.popup_edittext_title);
		titleTextView.setText(title);
		final EditText editText = (EditText) layout
				.findViewById(R.id.popup_edittext_edittext);
		editText.setText(text);

		Button okButton = (Button) layout
				.findViewById(R.id.popup_edittext_button_ok);
		okButton.setText(DLNAStrings.getString(R.string.ok));
		Button cancelButton = (Button) layout
				.findViewById(R.id.popup_edittext_button_cancel);
		cancelButton.setText(DLNAStrings.getString(R.string.cancel));

		// 确定修改名称
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mRenamingItem >= 0) {
					DLNAPlayerDevice player = app.playerDeviceArray
							.get(mRenamingItem);
					String playerName = editText.getText().toString();
					// Stored even when no request is sent, so handleCommandResponse applies
					// whatever text the OK press held.
					mPlayerNewName = playerName;
					// Renaming an INVALID_STATUS player is local only: the custom name goes into
					// savedPlayerNameMap under its uuid and is written out at once under
					// "PlayerName". Other players get a rename request, and their friendlyName
					// changes only when handleCommandResponse reports success.
					if (player.status == DLNAPlayerDevice.INVALID_STATUS)
					{
						// 名称为空时恢复原名称, 否则保存自定义名称
						if (playerName.length() == 0) {
							player.customName = player.friendlyName; // 重置名称
							app.savedPlayerNameMap.remove(player.uuid); // 移除
							app.writeLocalData("PlayerName",
									app.savedPlayerNameMap);
							mListAdapter.notifyDataSetChanged();
						} else if (player.customName.equals(playerName) == false) {
							player.customName = playerName;
							Log.i("WiFiMusic", "player.customName = "
									+ player.customName);
							app.savedPlayerNameMap.put(player.uuid,
									player.customName);
							app.writeLocalData("PlayerName",
									app.savedPlayerNameMap);
							mListAdapter.notifyDataSetChanged();
						}
					} else { // 修改播放器名称
						// For a named player, an empty or unchanged name sends nothing.
						if (playerName.length() > 0) {
							if (player.friendlyName.equals(playerName) == false)
								app.renameCurPlayer(player, playerName);
						}
					}
				}

				// The field is set to null so the next long press builds a new popup; the cancel
				// and back-key paths do the same.
				mEditTextPopupWindow.dismiss();
				mEditTextPopupWindow = null;
			}
		});

		// 取消, 关闭窗口
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEditTextPopupWindow.dismiss();
				mEditTextPopupWindow = null;
			}
		});

		// 点击返回关闭窗口
		LinearLayout linearLayout = (LinearLayout) layout
				.findViewById(R.id.popup_edittext_layout);
		linearLayout.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0) {
					mEditTextPopupWindow.dismiss();
					mEditTextPopupWindow = null;
				}
				// Returning false lets the key event continue after the popup is closed.
				return false;
			}
		});
	}

	// ---------------------- 是否修改播放器名称 ----------------------
	public void handleCommandResponse(int command, boolean isSuccess) {
		// Only the device-name command is handled. On success it updates the name on screen, marks
		// that the app needs a restart, and shows a dialog that cannot be cancelled and whose only
		// button exits the whole app through ExitApplication. On failure it only shows a toast.
		if (command == DLNAValreraProtocol.ControlCommand.DEVICE_NAME) {
			if (mRenamingItem >= 0) {
				DLNAPlayerDevice player = app.playerDeviceArray
						.get(mRenamingItem);
				if (isSuccess == true) {
					player.friendlyName = mPlayerNewName;
					mListAdapter.notifyDataSetChanged();
					app.needToRestartApp = true;
					new AlertDialog.Builder(this)
							.setCancelable(false)
							.setTitle(
									DLNAStrings
											.getString(R.string.rename_success))
							.setMessage(
									DLNAStrings
											.getString(R.string.rename_success1))
							.setPositiveButton(
									DLNAStrings
											.getString(R.string.ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Log.i("WiFiMusic",
													"DLNAPlayerActivity Exit() !");
											ExitApplication.getInstance()
													.exit();
										}

									}).show();
				}
				else
					Toast.makeText(this,
							DLNAStrings.getString(R.string.rename_failed),
							Toast.LENGTH_LONG).show();
			}
		}
	}

}
