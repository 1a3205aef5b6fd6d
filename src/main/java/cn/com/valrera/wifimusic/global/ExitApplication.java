/*
 * Keeps a single shared list of open activities so the app can close them all and end the process,
 * or close only those opened after a chosen activity. Activities add themselves when opened and
 * remove themselves when closed. The instance is made lazily by getInstance through the private
 * constructor, so Android never starts it as the real application object.
 */
package cn.com.valrera.wifimusic.global;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class ExitApplication extends Application {
	private List<Activity> activityList = new LinkedList<Activity>();
	private static ExitApplication instance = null;

	private ExitApplication() {

	}

	public static ExitApplication getInstance() {
		if (instance == null)
			instance = new ExitApplication();
		return instance;
	}

	// add activity
	public void addActivity(Activity activity) {
		// Duplicates are not checked; the same activity can be listed twice.
		activityList.add(activity);
	}

	// remove activity
	public void removeActivity(Activity activity) {
		Log.i(DLNAConstant.LOG_TAG, "remove activity = " + activity.getClass());
		// Removes only the first matching entry.
		activityList.remove(activity);
		Log.i(DLNAConstant.LOG_TAG, "idle activity = " + activityList.size());
	}

	public int activityCount() {
		return activityList.size();
	}

	// exit
	public void exit() {
		// Every listed activity is finished first, then the service is unbound if bound, and the
		// process is ended.
		for (Activity activity : activityList) {
			activity.finish();
		}

		if (null != DLNAConstant.app.mServiceConnection) {
			DLNAConstant.app.unbindService(DLNAConstant.app.mServiceConnection);
			DLNAConstant.app.mServiceConnection = null;
		}
		
		Log.i(DLNAConstant.LOG_TAG, "System.exit");
		System.exit(0);
	}

	/**
	 * Finishes every activity listed after theActivity and leaves it and earlier ones open; for
	 * the list A, B, C and theActivity B, pos is 1 and only C is finished. Finished activities
	 * stay in the list until removeActivity is called for them. If theActivity is not listed,
	 * nothing happens.
	 */
	public void exitToActivity(Activity theActivity) {
		int count = 0;
		int pos = -1;
		Log.i(DLNAConstant.LOG_TAG, "activityList size = " + activityList.size());
		for (Activity activity : activityList) {
			if (activity == theActivity) {
				pos = count;
				break;
			}
			count++;
		}

		Log.i(DLNAConstant.LOG_TAG, "pos = " + pos);
		count = 0;
		if (pos >= 0) {
			for (Activity activity : activityList) {
				count++;
				if (count - 1 > pos) {
					Log.i(DLNAConstant.LOG_TAG, "finish : " + activity);
					activity.finish();
				}
			}
		}
	}

}
