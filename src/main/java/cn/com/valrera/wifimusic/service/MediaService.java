/*
 * Runs as a bound service that wraps a MediaControl player and shows an ongoing notification for
 * the current song, with pause, next and previous buttons. Clients bind, call
 * Mbinder.getService(), and then call the playback methods, which pass straight to the
 * MediaControl created in onCreate. SetSonginfo must run before updateNotification, which reads
 * the stored song fields. The notification's buttons send broadcasts that ControlBroadcast turns
 * back into calls on this service. The buttons show local or remote playback state depending on
 * DLNAConstant.app.IsLocalPlayer.
 */
package cn.com.valrera.wifimusic.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.object.DLNACommonActivity;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

public class MediaService extends Service {
	/**
	 * Handed to every binding client. It exposes this instance so callers can invoke its methods
	 * directly.
	 */
	Mbinder mbinder = new Mbinder();
	/**
	 * Built in onCreate. Every playback method below dereferences it, so it is in place before
	 * onBind can hand out the binder.
	 */
	MediaControl mediaControl;
	Context mContext = null;

	public MediaControl GetMediaControl() {
		return mediaControl;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("1", "service_onbind");
		return mbinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("1", "MediaService:onCreate");
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mConrolBroadcast = new ControlBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(PAUSE_BROADCAST_NAME);
		filter.addAction(NEXT_BROADCAST_NAME);
		filter.addAction(PRE_BROADCAST_NAME);
		registerReceiver(mConrolBroadcast, filter);
		mContext = getApplicationContext();
		// Later code reads DLNAConstant.app (updateNotification and ControlBroadcast), so it is
		// filled from the application context if no one has set it yet.
		if (DLNAConstant.app == null) {
			Log.i("1", "app=null");
			DLNAConstant.app = (WiFiMusicApp) mContext;
		}
		mediaControl = new MediaControl(mContext);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("1", "service_ondestroy");
		// The notification is removed, and its buttons' receiver with it, before the MediaControl
		// is shut down.
		cancelNotification();
		unregisterReceiver(mConrolBroadcast);
		stopSelf();
		mediaControl.exit();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("1", "service_onUnbind");
		return super.onUnbind(intent);

	}

	public Boolean play(final String path) {

		// Play runs on a new thread and this method returns true at once, so the result says
		// nothing about whether playback started.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mediaControl.Play(path);
			}
		}).start();

		return true;
	}

	/**
	 * Unlike play, this and Stop run MediaControl on the caller's thread.
	 */
	public Boolean Pause() {
		mediaControl.Pause();
		return true;
	}

	public Boolean Stop() {
		mediaControl.Stop();
		return true;
	}

	public int GetPlayStatus() {
		return mediaControl.GetPlayStatus();
	}

	/**
	 * Integer division by 1000 truncates, so a MediaControl value of 125999 comes back as 125.
	 */
	public long GetPlayDuration() {
		return mediaControl.GetPlayDuration() / 1000;
	}

	public long GetPlayPosition() {
		return mediaControl.GetPlayPosition() / 1000;
	}

	/**
	 * The argument goes to MediaControl unchanged; only the returned value is divided by 1000.
	 */
	public long Seek(long positionMs) {
		return mediaControl.Seek(positionMs) / 1000;
	}

	public void playPre() {
		mediaControl.playPre();
	}

	public void playNext() {
		mediaControl.playNext();
	}

	public class Mbinder extends Binder {
		public MediaService getService() {
			return MediaService.this;
		}

	}

	private static final String PAUSE_BROADCAST_NAME = "cn.com.valrera.wifimusic.pause.broadcast";
	private static final String NEXT_BROADCAST_NAME = "cn.com.valrera.wifimusic.next.broadcast";
	private static final String PRE_BROADCAST_NAME = "cn.com.valrera.wifimusic.pre.broadcast";
	private static final int PAUSE_FLAG = 1;
	private static final int NEXT_FLAG = 2;
	private static final int PRE_FLAG = 3;
	private ControlBroadcast mConrolBroadcast;
	private NotificationManager mNotificationManager;

	/**
	 * Set by the two show methods and cleared by cancelNotification.
	 */
	public Boolean IsnotificationShow = false;
	/**
	 * The same id is used for startForeground and for cancel, so every update replaces the one
	 * notification.
	 */
	private int NOTIFICATION_ID = 402;
	/**
	 * Created once and reused. It is still null until the first updateNotification that passes the
	 * playingSong check, which updateNotification_tips relies on.
	 */
	private Notification notification = null;
	private RemoteViews rv;

	public void updateNotification(Context myactivity) {
		// 在app.playingSong为-1(null)的时候 不显示
		if (((WiFiMusicApp) mContext).playingSong >= 0) {
			Log.i("1", "updateNotification,activity="
					+ myactivity.getClass() + "title=" + SongTitle);
			// Tapping the notification reopens the class of the activity passed in. SINGLE_TOP
			// reuses that activity if it is already on top instead of stacking a new copy.
			Intent intent = new Intent(mContext, myactivity.getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setAction(Intent.ACTION_MAIN);// 表示为主Activity
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// The RemoteViews is also created once. Every call below re-sets its image, text,
			// visibility and click targets, so nothing from an earlier song is left behind.
			if (rv == null) {
				rv = new RemoteViews(getPackageName(),
						R.layout.notification);
			}

			if (notification == null) {
				notification = new Notification();
			}
			notification.icon = R.drawable.ic_launcher;// 设置抬头小图标
			notification.tickerText = SongTitle;
			notification.contentIntent = pi;// 点击进行pending.
			notification.contentView = rv;
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;// 将此通知放到通知栏的"Ongoing"即"正在运行"组中

			if (SongAlbumBitmap != null) {
				rv.setImageViewBitmap(R.id.image, SongAlbumBitmap);
			} else {
				rv.setImageViewResource(R.id.image, R.drawable.ic_launcher);
			}
			
			   // In local mode the icon follows MediaControl's play status. Otherwise it follows
			   // the remote renderer's transport state. Either way the pause icon appears only
			   // while playing, and the play icon appears otherwise.
			   if(DLNAConstant.app.IsLocalPlayer)
			   {
				   if(GetPlayStatus() == MediaConstant.playstatus.playing)
				   {
					   
					   rv.setImageViewResource(R.id.iv_pause, R.drawable.nc_pause);
				   }
				   else
				   {
					   rv.setImageViewResource(R.id.iv_pause, R.drawable.nc_play);
				   }
			   }
			   else
			   {
					if (DLNAConstant.app.getCurrentPlayerState()==DLNAPlayerDevice.TransState.TS_PLAYING){
						  rv.setImageViewResource(R.id.iv_pause, R.drawable.nc_pause);	
					}
					else
					{
						   rv.setImageViewResource(R.id.iv_pause, R.drawable.nc_play);
					}
					   
			   }
			
			rv.setTextViewText(R.id.title, SongTitle);
			rv.setTextViewText(R.id.text, SongName);
			// SongName is compared with equals, so SetSonginfo must be given a non-null songname.
			// An empty name hides the second line, so only the title shows.
			if (SongName.equals(""))// 没有Songname
			{
				rv.setViewVisibility(R.id.text, View.GONE);
			} else// 有Songname
			{
				rv.setViewVisibility(R.id.text, View.VISIBLE);
			}
			// 暂停
			Intent pauseIntent = new Intent(PAUSE_BROADCAST_NAME);
			pauseIntent.putExtra("FLAG", PAUSE_FLAG);
			// All three broadcast PendingIntents use request code 0. They stay distinct because
			// their actions differ, and each action is one the receiver registered in onCreate.
			PendingIntent pausePIntent = PendingIntent.getBroadcast(this, 0,
					pauseIntent, 0);
			rv.setOnClickPendingIntent(R.id.iv_pause_lo, pausePIntent);

			// 下一首
			Intent nextIntent = new Intent(NEXT_BROADCAST_NAME);
			nextIntent.putExtra("FLAG", NEXT_FLAG);
			PendingIntent nextPIntent = PendingIntent.getBroadcast(this, 0,
					nextIntent, 0);
			rv.setOnClickPendingIntent(R.id.iv_next_lo, nextPIntent);

			// 上一首
			Intent preIntent = new Intent(PRE_BROADCAST_NAME);
			preIntent.putExtra("FLAG", PRE_FLAG);
			PendingIntent prePIntent = PendingIntent.getBroadcast(this, 0,
					preIntent, 0);
			rv.setOnClickPendingIntent(R.id.iv_previous_lo, prePIntent);
			// Posts the notification and makes the service run in the foreground. Calling it again
			// with the same id updates the shown notification.
			startForeground(NOTIFICATION_ID, notification);
			IsnotificationShow = true;

		}

	}
	public void updateNotification_tips(Context myactivity, String title) {
		// Does nothing until updateNotification has built the notification. It overwrites only the
		// title and hides the song line; the next updateNotification restores both.
		if (notification != null) {
			
			notification.contentView.setTextViewText(R.id.title, title);

			rv.setViewVisibility(R.id.text, View.GONE);
            startForeground(NOTIFICATION_ID, notification);
			IsnotificationShow = true;
		}
	}
	public void cancelNotification() {
		// Passing true removes the notification along with the foreground state; the cancel call
		// covers the case where it was never foreground.
		stopForeground(true);
		mNotificationManager.cancel(NOTIFICATION_ID);
		IsnotificationShow = false;
	}

	private class ControlBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which matches no case, so such broadcasts are ignored.
			int flag = intent.getIntExtra("FLAG", -1);

			switch (flag) {
			case PAUSE_FLAG:
				// In local mode the current playPath is handed back to play(), so MediaControl
				// decides how a repeated path is handled. In remote mode the action is forwarded
				// only if the front activity is a DLNACommonActivity; otherwise the tap does
				// nothing.
				if (DLNAConstant.app.IsLocalPlayer) {
					play(mediaControl.playPath);
				} else {
					if (DLNAConstant.app.currentActivity instanceof DLNACommonActivity) {
						DLNACommonActivity activity = (DLNACommonActivity) DLNAConstant.app.currentActivity;
						activity.playPauseSong();
					}
				}

				break;

			case NEXT_FLAG:
				playNext();
				break;

			case PRE_FLAG:
				playPre();
				break;
			}
		}
	}

	private String   SongTitle  = "";
	private String   SongName = "";
	private Bitmap   SongAlbumBitmap=null;
	/**
	 * Stores the song values without touching the notification. They take effect on the next
	 * updateNotification call.
	 */
	public void SetSonginfo(String title, String songname,Bitmap coverbitmap)
	{
		SongTitle = title;
		SongName = songname;
		SongAlbumBitmap = coverbitmap;
	}
}
