/*
 * Shows the splash screen with the app name and version, applies the saved language, and starts
 * the net radio connection and the application and radio imports. A worker thread then decides
 * where to go next. If there is no network, or the remote version is missing or not newer, it
 * opens the library screen after a delay. If a newer version exists, it asks the user on the UI
 * thread whether to download it. Every UI step is posted back to the main thread because the
 * decision is made off it.
 */
package cn.com.valrera.wifimusic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.netradio.DLNANetRadioConnection;
import cn.com.valrera.wifimusic.object.DLNABaseActivity;
import cn.com.valrera.wifimusic.object.DLNANetworkConnectStatus;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.upgrade.DLNADownFile;
import cn.com.valrera.wifimusic.upgrade.DLNAXmlParseUtils;
import cn.com.valrera.wifimusic.upgrade.DLNAXmlVersionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DLNASplashActivity extends DLNABaseActivity {
	public ProgressDialog mProgressDialog = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Copies the inherited app object into the static DLNAConstant.app, which other screens
		// here read (LrcShowActivity calls DLNAConstant.app.mService), so it must be set before
		// they run.
		DLNAConstant.app = app;
		setContentView(R.layout.activity_splash);

		TextView versionTextView = (TextView) findViewById(R.id.splash_textview_version);

		versionTextView.setText(getResources().getString(R.string.app_name)
				+ "  " + DLNAConstant.getAppVersion(this));
		DLNAStrings.setLanguage(app, app.getLocalLanguage());

		new Thread(new DLNANetRadioConnection()).start();
		app.import_application();
		app.import_shoutcastRadio();

		new Thread() {
			public void run() {

				// The version check does blocking HTTP, so it runs on this worker thread and not
				// in onCreate.
				if (DLNANetworkConnectStatus.isNetworkConnected(DLNASplashActivity.this)) {
					// It will check the version with WiFiMusic server.
					final String checkUrl = "http://updates.example:65500/update/update.xml";
					
					final DLNAXmlVersionInfo xmlInfo = getRemoteVersionInfo(checkUrl);
					// A null result or null version short-circuits before compareVersion, and a
					// compare result at or below zero counts as not newer; either way the app goes
					// on to the library.
					if (xmlInfo == null || xmlInfo.getVersion() == null
							|| DLNAXmlParseUtils.compareVersion(xmlInfo.getVersion(), DLNAConstant.getAppVersion(DLNASplashActivity.this)) <= 0) {
						Log.i("WiFiMusic", "startLibraryActivity");
						startLibraryActivity(1000);
					} else {
						Log.i("WiFiMusic", "wantToUpgrade");
						wantToUpgrade(xmlInfo.getVersion());
					}

				} else {
					Log.i("WiFiMusic", "!isNetworkConnected");
					// Offline, the splash stays up 2500 ms instead of the 1000 ms used after a
					// completed check.
					startLibraryActivity(2500);
				}
			}
		}.start();
	}

	/**
	 * Start LibraryActivity after a delay.
	 * @param millseconds Delay in milliseconds.
	 */
	public void startLibraryActivity(final int millseconds) {
		// Callers run on the worker thread, so the Handler is made inside runOnUiThread; a plain
		// new Handler() there gets the main looper, while on a thread without a looper it would
		// throw. finish() takes the splash off the back stack.
		runOnUiThread(new Runnable() {
			public void run() {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Intent intent = new Intent(DLNASplashActivity.this,DLNALibraryActivity.class);
						startActivity(intent);
						finish();
					}
				}, millseconds);
			}
		});
	}

	private void wantToUpgrade(final String newVersion) {
		runOnUiThread(new Runnable() {
			public void run() {
				String msg = String.format("%s(%s)%s, %s", 
						DLNAStrings.getString(R.string.new_version1), newVersion, 
						DLNAStrings.getString(R.string.new_version2), DLNAStrings.getString(R.string.want_to_upgrade));
				
				AlertDialog.Builder builder = new AlertDialog.Builder(DLNASplashActivity.this);
				
				// The dialog is not cancelable, so back or an outside tap cannot dismiss it and
				// the user must pick one button.
				builder.setTitle(DLNAStrings.getString(R.string.app_upgrade))
						.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton(DLNAStrings.getString(R.string.update_now),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int whichButton) {
										dialog.dismiss();
										
										mProgressDialog = new ProgressDialog(DLNASplashActivity.this);
										mProgressDialog.setTitle(DLNAStrings
												.getString(R.string.upgrading));
										mProgressDialog.setCancelable(false);
										mProgressDialog.setIndeterminate(false);
										mProgressDialog
												.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										
										// downFile reads its context from this static field, so it
										// is assigned first.
										DLNADownFile.context = DLNASplashActivity.this;
										DLNADownFile.downFile("http://updates.example:65500/update/wifimusic.apk");
									}
								})
						.setNegativeButton(DLNAStrings.getString(R.string.next_time),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
										// Declining the upgrade continues to the library after
										// 1000 ms, as if no update were found.
										startLibraryActivity(1000);
									}
						}).show();
			}
		});
	}

	/**
	 * Returns null whenever the URL is malformed or any I/O fails, for example no answer within
	 * the 5000 ms connect timeout; the inner finally closes the stream even if parsing throws.
	 */
	private DLNAXmlVersionInfo getRemoteVersionInfo(String checkUrl) {
		DLNAXmlVersionInfo versionInfo = null;
		try {
			URL url = new URL(checkUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(5000);

			InputStream inputStream = urlConnection.getInputStream();
			try {
				versionInfo = DLNAXmlParseUtils.parseXml(inputStream,
						"WiFiMusic", DLNAConstant.getAppVersion(this), 1, (byte) 1);
			} finally {
				inputStream.close();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return versionInfo;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

}
