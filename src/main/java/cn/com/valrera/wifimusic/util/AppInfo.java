/*
 * Holds a label, icon, package name, intent and chosen flag for one app entry. The copy
 * constructor copies references, so both objects share the same Drawable and Intent.
 */
package cn.com.valrera.wifimusic.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public Drawable appIcon;
	public String appLabel;
	public String PkgName=null;
	public Intent intent;
	public Boolean Ischosen=false;

	public AppInfo(AppInfo m) {
		appLabel = m.appLabel;
		appIcon = m.appIcon;
		PkgName = m.PkgName;
		intent = m.intent;
		Ischosen = m.Ischosen;
	}
	public AppInfo(){}	

}
