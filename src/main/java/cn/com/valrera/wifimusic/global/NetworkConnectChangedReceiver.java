/*
 * Broadcast receiver run on connectivity changes. It records whether Wi-Fi is up and which network
 * it is. It asks the library activity to search again only when there is already a media server
 * and something relevant changed: Wi-Fi returned, the network name differs from the recorded one,
 * or the phone's IP no longer matches the server's address.
 */
package cn.com.valrera.wifimusic.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.valrera.wifimusic.activity.DLNALibraryActivity;
import cn.com.valrera.wifimusic.object.DLNANetworkConnectStatus;

import java.net.InetAddress;

/**
 * Keeps app.isWifiConnected and app.connectedWiFiName current. When Wi-Fi comes back, or its name
 * or the phone's IP changes, the library searches for devices again; searchDevices itself then
 * re-addresses the media server and records the new name.
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		WiFiMusicApp app = (WiFiMusicApp) context.getApplicationContext();
		// Read before the overwrite below. Otherwise a reconnect could not be told from a
		// connection that was already up.
		boolean wasConnected = app.isWifiConnected;
		app.isWifiConnected = DLNANetworkConnectStatus.isWifiConnected(context);
		if (!app.isWifiConnected) {
			// No Wi-Fi, no name: the next connection is a new network to searchDevices.
			app.connectedWiFiName = null;
			return;
		}

		String name = DLNANetworkConnectStatus.getWifiName(context);
		if (DLNALibraryActivity.mMediaServer == null) {
			// The library has not searched yet; its first search starts from this network.
			app.connectedWiFiName = name;
			return;
		}

		InetAddress ip = DLNAConstant.getLocalIpAddress(context);
		// A null name or null IP counts as no change. Only a known, different value triggers a
		// search. For example, going from network "A" to "B" searches, while an unreadable name
		// does not.
		if (!wasConnected || (name != null && !name.equals(app.connectedWiFiName))
				|| (ip != null && !ip.getHostAddress().equals(DLNALibraryActivity.mMediaServer.getIpAddress()))) {
			app.libraryActivity.searchDevices();
		}
	}
}
