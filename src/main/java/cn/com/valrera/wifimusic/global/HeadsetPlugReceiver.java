/*
 * Broadcast receiver that pauses local playback when the headset is unplugged. It acts only when
 * the app is set to the local player, the service is bound, and the service reports playing.
 * Plugging in, or an intent without "state", does nothing.
 */
package cn.com.valrera.wifimusic.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.valrera.wifimusic.service.MediaConstant;

/**
 * Pulling the headset out pauses what the phone itself is playing, so it does not go on through
 * the loudspeaker.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application object must be WiFiMusicApp; the cast fails otherwise.
		WiFiMusicApp app = (WiFiMusicApp) context.getApplicationContext();
		// "state" is 0 for unplugged, 1 for plugged.
		if (intent.getIntExtra("state", -1) == 0 && app.IsLocalPlayer && app.mService != null
				&& app.mService.GetPlayStatus() == MediaConstant.playstatus.playing) {
			app.mService.Pause();
		}
	}
}
