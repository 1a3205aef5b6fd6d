/*
 * Shows a list of application entries (icon, label, package name) and lets the user tick or untick
 * each one; every entry's state lives on the shared `app` object inherited from DLNABaseActivity.
 * A row tap flips `AppInfo.Ischosen`, repaints that row's check image, and adds or removes the
 * entry in `app.ApplicationList_Chosen`. It then rebuilds `app.ApplicationList_Chosen_Lable` from
 * that list and stores it with `writeLocalData` under the key "ApplicationLableList". `onClick`
 * handles the back button and a direct checkbox click, which toggles the same chosen list.
 */
package cn.com.valrera.wifimusic.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.object.DLNABaseActivity;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.util.AppInfo;

public class DLNAApplicationActivity extends DLNABaseActivity implements
		View.OnClickListener {

	/**
	 * Null until `initControls` runs, which is why the handler checks it before refreshing.
	 */
	public DLNAApplicationAdapter mApplicationAdapter = null;
	public final static byte LibraryAdapter_refresh = 1;
	/**
	 * A message whose `what` is `LibraryAdapter_refresh` (1) makes the list re-bind all rows; any
	 * other code is ignored.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LibraryAdapter_refresh:
				if (mApplicationAdapter != null) {
					mApplicationAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before `initControls`, because every `findViewById` there returns
		// views from it.
		setContentView(R.layout.activity_application);
		initControls();
	}

	private void initControls() {
		setBackgroundImage(app.curBackImageID);

		// application list view.
		ListView listview = (ListView) findViewById(R.id.application_listview);
		mApplicationAdapter = new DLNAApplicationAdapter(
				DLNAApplicationActivity.this, app);
		listview.setAdapter(mApplicationAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("1", "position=" + position);
				// The position indexes `ApplicationList` directly, the same list and order the
				// adapter draws from.
				AppInfo appinfo = app.ApplicationList.get(position);
				appinfo.Ischosen = appinfo.Ischosen ? false : true;
				ImageButton button = (ImageButton) view
						.findViewById(R.id.application_checkbox);
				button.setBackgroundResource(appinfo.Ischosen ? R.drawable.button_checked
						: R.drawable.button_nochecked);
				// `index` counts visited entries, and a match needs the entry to be unticked with
				// an equal label, so a newly ticked entry never matches and is appended. Example:
				// chosen [A, B] and B unticked gives index 1, and B is removed.
				int index = -1;
				Boolean find = false;
				for (AppInfo ai : app.ApplicationList_Chosen) {
					index++;
					if (appinfo.Ischosen == false
							&& ai.appLabel.equals(appinfo.appLabel)) {
						find = true;
						break;
					}
				}
				if (find) {
					if (appinfo.Ischosen == false) {
						app.ApplicationList_Chosen.remove(index);
					}
				} else {
					if (appinfo.Ischosen == true) {
						app.ApplicationList_Chosen.add(
								app.ApplicationList_Chosen.size(), appinfo);
					}
				}
				// The label list is rebuilt in full, so it always mirrors the chosen list's order
				// before being saved.
				app.ApplicationList_Chosen_Lable.clear();
				for (AppInfo ai : app.ApplicationList_Chosen) {
					app.ApplicationList_Chosen_Lable.add(ai.appLabel);
				}
				Log.i("1", "result=" + app.writeLocalData(
						"ApplicationLableList",
						app.ApplicationList_Chosen_Lable));
			}
		});

		// initial navigate bar.
		TextView application_nav_textview = (TextView) findViewById(R.id.application_nav_textview);
		application_nav_textview.setText(DLNAStrings
				.getString(R.string.Application));
		Button playlist_nav_button_back = (Button) findViewById(R.id.playlist_nav_button_back);
		playlist_nav_button_back.setOnClickListener(this);

	}

	public void setBackgroundImage(int imageID) {
		View v = findViewById(R.id.muscisort_layout);
		v.setBackgroundResource(imageID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playlist_nav_button_back:
			finish();
			break;
		case R.id.application_checkbox:
			// The tag is the row position that the adapter's `getView` stores on the checkbox on
			// every bind.
			int position = (Integer) v.getTag();
			AppInfo appinfo = app.ApplicationList.get(position);
			appinfo.Ischosen = appinfo.Ischosen ? false : true;
			v.setBackgroundResource(appinfo.Ischosen ? R.drawable.button_checked
					: R.drawable.button_nochecked);
			int index = -1;
			Boolean find = false;
			// The search matches the row-click path, but this branch leaves
			// `ApplicationList_Chosen_Lable` and the stored data as they were.
			for (AppInfo ai : app.ApplicationList_Chosen) {
				index++;
				if (appinfo.Ischosen == false
						&& ai.appLabel.equals(appinfo.appLabel)) {
					find = true;
					break;
				}
			}
			if (find) {
				if (appinfo.Ischosen == false) {
					app.ApplicationList_Chosen.remove(index);
				}
			} else {
				if (appinfo.Ischosen == true) {
					app.ApplicationList_Chosen.add(
							app.ApplicationList_Chosen.size(), appinfo);
				}
			}
			break;
		}
	}
}
