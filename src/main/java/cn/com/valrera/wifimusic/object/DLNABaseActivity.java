/*
 * Base activity that the app's screens share for common lifecycle handling. On create it caches
 * the app object, locks orientation, hides the title and registers with ExitApplication. On
 * destroy it deregisters, and when no registered activity remains it unbinds the shared service
 * connection. On resume it marks itself as current and foreground and refreshes the service
 * notification if one is shown. On stop it sets the background flag only when the process has lost
 * foreground importance. Volume keys go to the library activity unless the local player is in use.
 */
package cn.com.valrera.wifimusic.object;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.ExitApplication;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;

import java.util.List;

public class DLNABaseActivity extends Activity {
	protected WiFiMusicApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (WiFiMusicApp) getApplication();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);// 阻止屏幕旋转
		// This must run before any content is set, so subclasses have to call super.onCreate
		// before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		ExitApplication.getInstance().addActivity(this);
		Log.i("1", "onCreate,activity=" + getClass());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ExitApplication.getInstance().removeActivity(this);
		
		// The count is taken after this activity is removed, so zero means it was the last one.
		// Nulling the field prevents a second unbind.
		if (ExitApplication.getInstance().activityCount() == 0 && DLNAConstant.app.mServiceConnection != null) {
			DLNAConstant.app.unbindService(DLNAConstant.app.mServiceConnection);
			DLNAConstant.app.mServiceConnection = null;
		}
		Log.i("1", "onDestroy,activity=" + getClass());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		app.currentActivity = this;
		app.isAppBackgroud = false;
		Log.i("WiFiMusic", "current = " + getClass());
		if(DLNAConstant.app != null && DLNAConstant.app.mService != null 
				&& DLNAConstant.app.mService.IsnotificationShow){
			Log.i("WiFiMusic", "current,notification = " + getClass());
			DLNAConstant.app.mService.updateNotification(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Switching between this app's activities also triggers onStop, and the foreground check
		// keeps the flag unset in that case.
		if (!isAppOnForeground())
			app.isAppBackgroud = true;
		Log.i("1", "onStop,activity=" + getClass());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((app.libraryActivity != null)) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// For the local player, returning false reports the key as unhandled and skips
				// super, so the remote volume is not touched.
				if (app.IsLocalPlayer)
					return false;
				app.libraryActivity.pressVolumeKey(false);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				if(app.IsLocalPlayer)
					return false;
				app.libraryActivity.pressVolumeKey(true);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showTip(String strTip) {
		Toast.makeText(this, strTip, Toast.LENGTH_LONG).show();
	}

	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		boolean result = false;

		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		// The result is true only for a process whose name equals the package name and whose
		// importance is IMPORTANCE_FOREGROUND. A null process list yields false.
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				result = true;
				break;
			}
		}
		return result;
	}
}
