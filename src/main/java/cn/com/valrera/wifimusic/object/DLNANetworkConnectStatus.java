/*
 * Static connectivity queries against the Android system services. They report whether any network
 * is up, whether Wi-Fi specifically is connected, and the current Wi-Fi name. The receivers call
 * these on every change, so each call reads the current state and caches nothing.
 */
package cn.com.valrera.wifimusic.object;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class DLNANetworkConnectStatus {

	// Any network at all.
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Asks about Wi-Fi by type rather than the active network, so this is true while Wi-Fi is
		// connected even if another network is the default.
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	// The SSID without its quotes, or null when there is none.
	public static String getWifiName(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String ssid = wifiInfo == null ? null : wifiInfo.getSSID();
		// The system reports UNKNOWN_SSID when no name is available, and that is treated like
		// having none.
		if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
			return null;
		}
		// The system wraps readable names in double quotes, so "\"Home\"" becomes Home. The length
		// check keeps a lone quote from being cut.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}
}
