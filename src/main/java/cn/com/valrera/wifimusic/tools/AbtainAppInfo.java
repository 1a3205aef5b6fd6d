/*
 * Collects the apps a home screen could launch. The package manager is asked for every activity
 * that answers a MAIN intent in the LAUNCHER category, and each one becomes an AppInfo. The caller
 * owns the list; entries are appended to it and it is never cleared.
 */
package cn.com.valrera.wifimusic.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import cn.com.valrera.wifimusic.util.AppInfo;

import java.util.ArrayList;

public class AbtainAppInfo {

	private Context mContext;

	public AbtainAppInfo(Context context) {
		mContext = context;
	}

	// Adds every launchable app (label, icon, package name and the intent that starts it) to the list.
	public void Abtain(ArrayList<AppInfo> list) {
		PackageManager pm = mContext.getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		for (ResolveInfo ri : pm.queryIntentActivities(main, 0)) {
			AppInfo info = new AppInfo();
			info.appLabel = ri.loadLabel(pm).toString();
			info.appIcon = ri.loadIcon(pm);
			info.PkgName = ri.activityInfo.packageName;
			// Each entry gets its own intent. The explicit component starts this exact activity
			// even when a package has several launcher entries. FLAG_ACTIVITY_NEW_TASK lets the
			// intent be started from a context that is not an activity.
			info.intent = new Intent(Intent.ACTION_MAIN);
			info.intent.addCategory(Intent.CATEGORY_LAUNCHER);
			info.intent.setComponent(new ComponentName(info.PkgName, ri.activityInfo.name));
			info.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			list.add(info);
		}
	}
}
