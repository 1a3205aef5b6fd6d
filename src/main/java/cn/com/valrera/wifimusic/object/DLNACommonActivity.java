/*
 * Drives music playback from the app's list screens, either on the phone through app.mService or
 * on a remote UPnP/DLNA renderer through the Cling control point in mUpnpService. It also hosts
 * the shared bottom play bar, a waiting dialog with an optional timeout, and popup lists for
 * picking a song or a player. Remote commands record themselves in mCurrentOperating and
 * mCurrentValue; the dialog's dismiss message clears them, and the one-second position poll skips
 * its work while one is pending. A remote song change runs readyPlayingSong, then stopPlayingSong,
 * then startPlayingNewSong (SetAVTransportURI), then startPlayingSong (Play), each step started
 * from the previous one's success callback. Renderer state events enter at
 * handlePlayerStateChanged, which starts or stops polling and hands off to
 * handleTransportStateChanged on the UI thread to commit the new playing index and refresh the
 * screen.
 */
package cn.com.valrera.wifimusic.object;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.activity.DLNALibraryActivity;
import cn.com.valrera.wifimusic.activity.DLNAPlayListActivity;
import cn.com.valrera.wifimusic.activity.DLNAPlayerActivity;
import cn.com.valrera.wifimusic.activity.LrcShowActivity;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.service.MediaConstant;
import cn.com.valrera.wifimusic.shoutcast.SHOUTcastRadio;
import cn.com.valrera.wifimusic.shoutcast.ShoutcastDownFile;
import cn.com.valrera.wifimusic.util.DLNADevice;
import cn.com.valrera.wifimusic.util.DLNAMusicAlbum;
import cn.com.valrera.wifimusic.util.DLNAMusicFolder;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;
import cn.com.veltabex.VeltabexAccount;
import cn.com.veltabex.VeltabexTrack;
import cn.com.veltabex.VeltabexTrackURl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceId;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.GetTransportInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.renderingcontrol.callback.SetMute;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;

/**
 * Subclasses choose their layout path through instanceof checks here: the player and lyric screens
 * use the normal content view, and every other subclass gets its layout stacked into a shared
 * container with the bottom play bar.
 */
public class DLNACommonActivity extends DLNABaseActivity{
	
	/* 操作命令 */
	protected final static byte OPER_NONE = 0x00; //无操作
	protected final static byte OPER_GET_STATE = 0x01; //获取播放状态
	/**
	 * Set by stopPlayingSong. mCurrentValue then holds the song to start once Stop succeeds, or -1
	 * for a plain stop with nothing to play afterwards.
	 */
	protected final static byte OPER_STOP_TO_PLAY = 0x02; //停止以便及时开始播放
	/**
	 * Set by readyPlayingSong (local) and startPlayingNewSong (remote). While it is set, the
	 * waiting-dialog timeout checks the renderer instead of just hiding, and a STOPPED event does
	 * not trigger auto-advance.
	 */
	protected final static byte OPER_PLAY_NEW_SONG = 0x03; //开始播放新歌
	/**
	 * mCurrentValue holds app.playingSong at the time of the toggle; the next transport-state
	 * refresh hides the dialog whatever state arrives.
	 */
	protected final static byte OPER_PLAY_PAUSE = 0x04;	//播放/暂停
	/**
	 * The only operation that shows no dialog, so setVolumeDone clears it instead of the dismiss
	 * message.
	 */
	protected final static byte OPER_SET_VOLUME = 0x05; //设置音量
	/**
	 * mCurrentValue is 1 for mute and 0 for unmute.
	 */
	protected final static byte OPER_SET_MUTE = 0x06; //设置静音
	/**
	 * mCurrentValue holds the seek target in whole seconds.
	 */
	protected final static byte OPER_SET_POSITION = 0x07;	//设置快进快退的时间
	
	/**
	 * Message codes for mHandler. The handler is created with the activity, so callbacks running
	 * on timer or Cling threads close the dialog and refresh lists by posting these codes instead
	 * of touching views directly.
	 */
	private final static int MSG_PD_DISMISS = 273;
	private final static int MSG_REFRESH = 274;
	
	/**
	 * Rebuilt from scratch on each initListViewPopupWindow call, so it always reflects the current
	 * song or device list.
	 */
	private PopupWindow mListViewPopupWindow = null;
	/**
	 * Anchor for both popups. Subclasses must set it, or showPlayingList and showPlayerList show
	 * nothing and return false.
	 */
	protected View mViewToShowPopup = null;
	
	/**
	 * Not assigned here. Every remote action goes through its control point, so it must be set
	 * before any remote command or poll runs.
	 */
	protected AndroidUpnpService mUpnpService = null;
	/**
	 * Non-null exactly while a waiting dialog is up. showWaitingDialog checks it, so only one
	 * dialog exists at a time.
	 */
	protected ProgressDialog mProgressDialog = null;
	/**
	 * One-shot timer that ends the waiting dialog after its show time; cancelled when the dialog
	 * closes.
	 */
	private Timer mDialogTimer = null;
	private Timer mPositionTimer = null;  // 记录播放进度的定时器
	/**
	 * Kept so cancelPositionTimer can cancel it; startPositionTimer builds a new task only when
	 * both this and the timer are null.
	 */
	private TimerTask mPositionTimerTask = null;
	/**
	 * Debounce timer for volume key presses; it ticks every 100 ms until the keys have been quiet
	 * for more than 500 ms.
	 */
	private Timer mVolumeTimer = null;
	/**
	 * Wall-clock milliseconds of the last volume key press, compared against on each debounce
	 * tick.
	 */
	private long mSettingVolumeTime = 0;
	/**
	 * Pending volume (0 to 100) built up by key presses; -1 means none yet, so the first press
	 * starts from the renderer's reported volume.
	 */
	private int mSettingVolumeValue = -1;
	
	/**
	 * The MSG_PD_DISMISS handler sets this back to OPER_NONE (a volume change, which shows no
	 * dialog, does so itself). While it is anything else, remote position polling and its UI
	 * refresh are skipped.
	 */
	public int mCurrentOperating = OPER_NONE; //当前操作命令
	public int mCurrentValue = -1;  // 如OPER_STOP_TO_PLAY表示要播放的歌曲索引
	/**
	 * Cleared together with the pending operation by the MSG_PD_DISMISS handler.
	 */
	protected boolean mPressedItem = false; //是否点了列表中的某项
	
	/**
	 * Set when the near-end check in the position timer has asked for the next song. It stops the
	 * next 1-second ticks in the same window from asking again, and is cleared by the first tick
	 * outside it (the next song's start).
	 */
	private boolean IsExecutionPlayNextSongMethod=false;
	
	
	/**
	 * inflate with attachToRoot true returns the root, so this ends up referring to parentLayout,
	 * not to the inflated layout's own top view.
	 */
	public View buttomPlayView ;
	/**
	 * Created by initPlayBarContentView; null for the player and lyric screens, which never build
	 * it.
	 */
	public RelativeLayout parentLayout = null;
	
	@SuppressLint("HandlerLeak")
	protected Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			// Clears the pending operation even if the dialog was already closed by Back, which
			// only dismissed the view.
			if (msg.what == MSG_PD_DISMISS) {
                mCurrentOperating = OPER_NONE;
                mCurrentValue = -1;
                mPressedItem = false;
                
                // The timeout timer is cancelled only on this branch, where a dialog was still
                // open.
                if (mProgressDialog != null) {
                	mProgressDialog.dismiss();
                	mProgressDialog = null;
        			cancelWaitingDialogTimer();
                }
            } else if (msg.what == MSG_REFRESH) {
            	// Runs on the handler's thread, so adapter notifications requested from background
            	// threads reach the list views safely.
            	refreshListView();
            }
        }
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The base class must be created first. The container below has to exist before the
		// subclass calls setContentView, which inflates into it.
		super.onCreate(savedInstanceState);
		/*******************播放底部控制栏********************/
		if(!(this instanceof DLNAPlayerActivity) && !(this instanceof LrcShowActivity)){
			Log.i("sas", "DLNAPlayerActivity");
			// Must come before initPlayBarControls, which looks up the bar's buttons by id in this
			// layout.
			initPlayBarContentView(R.layout.activity_bottom_controlbar);
			initPlayBarControls();
		}
	}

	/**
	 * Wires the bar's playlist, play and next buttons and the bar itself to
	 * playerBarClickListener; each button also gets a touch listener that shows the pressed color.
	 */
	private void initPlayBarControls() {
		Button button = (Button)findViewById(R.id.playlist_playbar_button_playlist);
		button.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
		button.setOnClickListener(playerBarClickListener);
		
		button = (Button)findViewById(R.id.playlist_playbar_button_play);
		button.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
		button.setOnClickListener(playerBarClickListener);
		
		button = (Button)findViewById(R.id.playlist_playbar_button_next);
		button.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
		button.setOnClickListener(playerBarClickListener);
		
		ImageView imageView = (ImageView)findViewById(R.id.playlist_playbar_artwork);
		// setAlpha takes 0 to 255, so 200 leaves the artwork about 78% opaque.
		imageView.setAlpha(200);	// 0-255
		
		LinearLayout playBarLayout = (LinearLayout)findViewById(R.id.playlist_playbar_layout);
		// A tap anywhere else on the bar opens the full player screen, if there is a song to show.
		playBarLayout.setOnClickListener(playerBarClickListener);
		
	}

	/**
	 * Clears the window's content root and puts in a bottom-gravity RelativeLayout holding the
	 * control bar. The subclass layout is later inflated into this same container.
	 */
	void initPlayBarContentView(int layoutResID) {  
		ViewGroup viewgroup=(ViewGroup)findViewById(android.R.id.content);
	    // Anything placed in the content root earlier is removed, so this must run before the
	    // subclass sets its own layout.
	    viewgroup.removeAllViews();
		parentLayout=new RelativeLayout(this);
		parentLayout.setGravity(Gravity.BOTTOM);
	    viewgroup.addView(parentLayout);
	    LayoutInflater.from(this).inflate(layoutResID, parentLayout,true);

	}   
	@Override
	public void setContentView(int layoutResID) {
		if( (this instanceof DLNAPlayerActivity ) ||(this instanceof  LrcShowActivity)){
			super.setContentView(layoutResID);
		}else{
			buttomPlayView = LayoutInflater.from(this).inflate(layoutResID,parentLayout,true);
			Log.i("sas", "DLNAPlayerActivity");
		}

	}

	/**
	 * Polls playback once a second on a Timer thread, starting right away. Only one timer per
	 * activity runs: a second call while a timer exists does nothing.
	 */
	public void startPositionTimer() {
		if (mPositionTimer == null) {
			mPositionTimer = new Timer();
			if (mPositionTimerTask == null) {
				mPositionTimerTask = new TimerTask() {
					@Override
					public void run() {
						// Guards a tick that was already running when cancelPositionTimer cleared
						// the field.
						if (mPositionTimer == null) {
							Log.i("WiFiMusic", "---mPositionTimer == null");
						} else if(app.playingFolderType == DLNAConstant.PlayListType.PLT_RADIO){
							cancelPositionTimer();
						} else {
							// The local service is read on the UI thread, and only while the
							// player screen is showing and a song is actually playing.
							if (app.IsLocalPlayer) {
								if (app.currentActivity instanceof DLNAPlayerActivity) {
									final DLNAPlayerActivity playerActivity = (DLNAPlayerActivity)app.currentActivity;
									playerActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (app.mService.GetPlayStatus() == MediaConstant.playstatus.playing){
												int positon = (int) app.mService.GetPlayPosition();
												int duration = (int) app.mService.GetPlayDuration();
												playerActivity.setPlayerPostionControls(positon,duration);
												if(app.lrcactivity!=null){
													// The lyric view takes milliseconds and the position
													// is in seconds; for example, 83 s becomes 83000.
													app.lrcactivity.refreshSeekProgress(positon*1000);
												}
											}
										}
									});
								}
							} else {
								// Skipped while a remote command is pending, so positions from the
								// old track or before a seek cannot overwrite the screen.
								if (mCurrentOperating == OPER_NONE) {
									final DLNAPlayerDevice playerDevice = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
									Log.i("WiFiMusic", "---startPositionTimer3");
									// No renderer is selected any more, so polling stops until it
									// is started again.
									if (playerDevice == null) {
										cancelPositionTimer();
									} else {
										Log.i("WiFiMusic", "---startPositionTimer4");
										Service<?, ?> service = playerDevice.device.findService(new UDAServiceId("AVTransport"));
										try{
										// Cling runs the action asynchronously and calls received
										// or failure off the UI thread, so the tick returns
										// without waiting for the reply.
										mUpnpService.getControlPoint().execute(new GetPositionInfo(service) {
											
											@Override
											public void received(ActionInvocation invocation, PositionInfo info) {
												int position = playerDevice.position;
												playerDevice.position = (int)info.getTrackElapsedSeconds();
												Log.i("WiFiMusic", "playerDevice.position=" + playerDevice.position);
												// With a remote library the renderer's reported
												// duration is used; otherwise the duration comes
												// from the playing list item, and only when a song
												// is playing.
												if (app.libraryType == DLNAConstant.LibraryType.LT_REMOTE) {
													playerDevice.trackDuration = (int)info.getTrackDurationSeconds();
												} else {
													if (app.playingSong >= 0) {
														DLNAMusicItem song = app.playingSongsArray.get(app.playingSong);
														playerDevice.trackDuration = song.duration;
													}
												}
												// 刷新播放进度和歌词进度
												if (app.currentActivity instanceof DLNAPlayerActivity) {
													// Checked again because a command may have started
													// while this request was in flight.
													if (mCurrentOperating == OPER_NONE) {
														final DLNAPlayerActivity playerActivity = (DLNAPlayerActivity)app.currentActivity;
														playerActivity.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																playerActivity.setPlayerPostionControls(
																		playerDevice.position, 
																		playerDevice.trackDuration);
																// Asks for the next song once the position is within
																// 5 seconds of the end. For example, at 235 of 240 s
																// it fires, and at 234 it does not; a duration of 0
																// (not known) never does.
																if(playerDevice.trackDuration>0 && playerDevice.position+5>=playerDevice.trackDuration){
																	if(!IsExecutionPlayNextSongMethod){
																		IsExecutionPlayNextSongMethod=true;
																		playerActivity.playNextSong(false);
																	}
																} else {
																	// Any tick outside the last five seconds clears the
																	// guard, which lets the next song ask again near its
																	// own end.
																	IsExecutionPlayNextSongMethod=false;
																}
																if(app.lrcactivity!=null){
																	app.lrcactivity.refreshSeekProgress(playerDevice.position*1000);
																}
															}
														});
													}
												}
											}
											
											@Override
											public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
												// Failures are only logged; the next one-second tick
												// tries again.
												Log.i("WiFiMusic", "GetPositionInfo failure !");
											}
										});
										}
										catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					}
				};
				// No initial delay, then a 1000 ms period for as long as the timer lives.
				mPositionTimer.schedule(mPositionTimerTask,  0, 1000);
			}
		}
	}
	
	/**
	 * Clears both timer and task. A cancelled java.util.Timer cannot take new tasks, so
	 * startPositionTimer must build fresh ones.
	 */
	public void cancelPositionTimer() {
		if (mPositionTimer != null) {
			Log.i("WiFiMusic", "---cancelPositionTimer");
			mPositionTimer.cancel();
			mPositionTimer = null;
		}
		if (mPositionTimerTask != null) {
			Log.i("WiFiMusic", "---cancelTimerTask");
			mPositionTimerTask.cancel();
			mPositionTimerTask = null;
		}
	}
	
	/**
	 * Sends one SetVolume per burst of key presses. For example, with presses at 0, 200 and 400
	 * ms, ticks until 900 ms find less than 500 ms of quiet, and the next tick, at about 1000 ms,
	 * sends the last value.
	 */
	protected void startVolumeTimer() {
		if (mVolumeTimer == null) {
			mVolumeTimer = new Timer();
			mVolumeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					long nowTime = Calendar.getInstance().getTimeInMillis();
					if (nowTime - mSettingVolumeTime > 500) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// mSettingVolumeValue is not reset to -1 here, so the next burst
								// of presses starts from this value instead of re-reading the
								// device volume.
								setPlayerVolume(mSettingVolumeValue);
							}
						});
						// The timer cancels itself from inside its own task, so each burst sends
						// exactly one SetVolume.
						cancelVolumeTimer();
					}
				}
			}, 0, 100);
		}
	}
	
	protected void cancelVolumeTimer() {
		if (mVolumeTimer != null) {
			mVolumeTimer.cancel();
			mVolumeTimer = null;
		}
	}
	
	/**
	 * One-shot: it fires once after showTime milliseconds. If a timer is already pending, a second
	 * call keeps the first deadline instead of extending it.
	 */
	private void startWaitingDialogTimer(int showTime) {
		if (mDialogTimer == null) {
			mDialogTimer = new Timer();
			mDialogTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.i("WiFiMusic", "hideWaitingDialog !");
					// When a new song is still expected, the timeout asks the renderer for its
					// transport state. wantToPlayNextSong(true) then either confirms playback or
					// hides the dialog and moves on to the next song.
					if (mCurrentOperating == OPER_PLAY_NEW_SONG) {	// 如果是一直显示到放歌才出现的，就不隐藏了，而是放下一首
						wantToPlayNextSong(true, 1);
					} else {
						// Runs on the Timer thread, which is why hiding goes through the handler
						// message.
						hideWaitingDialog();
					}
				}
			}, showTime);
		}
	}
	
	/**
	 * Clears the field so a later showWaitingDialog can start a new timer.
	 */
	private void cancelWaitingDialogTimer() {
		if (mDialogTimer != null) {
			mDialogTimer.cancel();
			mDialogTimer = null;
		}
	}
	
	/**
	 * Empty hook that subclasses may override; it runs only when Back closes the dialog.
	 */
	public void WaitingDialog_finish() {
		
	}
	
	/**
	 * showTime is in seconds, and 0 or less means no automatic timeout; 20 becomes a 20000 ms
	 * timer. The call does nothing while a dialog is already showing.
	 */
	public void showWaitingDialog(int showTime, boolean isCancel) {
		if (mProgressDialog == null) {
			showWaitDialog(isCancel);
			if (showTime > 0) {
				startWaitingDialogTimer(showTime * 1000);
			}
			// Added after show so Back can close even a non-cancelable dialog, which the other
			// dismiss paths cannot do.
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back dismisses the dialog but does not reset mCurrentOperating. The
					// MSG_PD_DISMISS path does that.
					if(keyCode == KeyEvent.KEYCODE_BACK&&event.getAction()== KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0){
						Log.i("1", "WaitingDialog,onkeydown...");
						if (mProgressDialog != null) {
		                	mProgressDialog.dismiss();
		                	mProgressDialog = null;
		        			cancelWaitingDialogTimer();
		        			WaitingDialog_finish();
		                }
					}
					// Returning false lets the dialog go on handling the key itself.
					return false;
				}
			});
		}
	}
	
    /**
     * Builds the dialog on app.currentActivity rather than this, so it appears over whichever
     * screen is in front. It overwrites mProgressDialog without checking; showWaitingDialog does
     * that check.
     */
    public void showWaitDialog(boolean isCanceled)
    {
       mProgressDialog = new ProgressDialog(app.currentActivity);
       mProgressDialog.setCancelable(isCanceled);
       mProgressDialog.setCanceledOnTouchOutside(false);
       // The text comes from DLNAStrings instead of the activity's resources.
       mProgressDialog.setMessage(DLNAStrings.getString(R.string.waiting));
       mProgressDialog.show();
    }
    
    /**
     * Posts the dismiss so it can be called from any thread. When no dialog is showing it posts
     * nothing, so mCurrentOperating is left as it is.
     */
    public void hideWaitingDialog() {
    	if (mProgressDialog != null) {
	    	Message msg = new Message();
			msg.what = MSG_PD_DISMISS;
			mHandler.sendMessage(msg);
    	}
    }
    
    /**
     * A dialog closed by Back already reads as not showing, because that path nulls the field.
     */
    public boolean isShowingWaitingDialog() {
    	return (mProgressDialog != null ? true : false);
    }
    
    /**
     * Only the library and playlist screens own adapters; for any other subclass this does
     * nothing.
     */
    private void refreshListView() {
    	if (this instanceof DLNALibraryActivity) {
    		DLNALibraryActivity libraryActivity = (DLNALibraryActivity)this;
			libraryActivity.mLibraryAdapter.notifyDataSetChanged();
		} else if (this instanceof DLNAPlayListActivity) {
			DLNAPlayListActivity playListActivity = (DLNAPlayListActivity)this;
			playListActivity.mPlayListAdapter.notifyDataSetChanged();
		}
    }
    
    /**
     * Pass true from a background thread so the adapter is notified on the handler's thread; false
     * refreshes right away on the caller's thread.
     */
    public void refreshActivity(boolean needToSendMsg) {
    	if (needToSendMsg) {
			Message msg = new Message();
			msg.what = MSG_REFRESH;
			mHandler.sendMessage(msg);
		} else {
			refreshListView();
		}
    }
    
    /**
     * Shared by the three bar buttons and the bar body, told apart by view id.
     */
    View.OnClickListener playerBarClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int viewID = v.getId();
			switch (viewID) {
			case R.id.playlist_playbar_button_playlist:
				showPlayingList();
				break;
			case R.id.playlist_playbar_button_play:
				playPauseSong();
				break;
			case R.id.playlist_playbar_button_next:
				playNextSong(true);
				break;
			case R.id.playlist_playbar_layout: // 打开播放器界面
				// Opens the player only when the playing index is inside the list, or a removed
				// playing item is still being kept for display.
				if ((app.playingSong >= 0 && app.playingSong < app.playingSongsArray.size()) || app.deletedPlayingItem != null) {
					Intent intent = new Intent(DLNACommonActivity.this, DLNAPlayerActivity.class);
					startActivity(intent);
				}
			default:
				break;
			}
		}
	};
	
	/**
	 * A null song clears both text lines and shows the play icon. Otherwise the icon shows pause
	 * only while the active player (local service or renderer) reports playing.
	 */
	public void setPlayerBarControls(DLNAMusicItem song) {
		if(song!=null)
		Log.i("1", "setPlayerBarControls2,song.tile="+song.title);
		TextView textView = (TextView)findViewById(R.id.playlist_playbar_title);
		textView.setText(song == null ? "" : song.title);
		textView = (TextView)findViewById(R.id.playlist_playbar_artist);
		textView.setText(song == null ? "" : song.artist);
		
		// Pause is the default; every non-playing case below switches to the play icon.
		int imageID = R.drawable.playbar_pause;
		if (app.IsLocalPlayer) {
			if (song == null || app.mService.GetPlayStatus() != MediaConstant.playstatus.playing) {
				imageID = R.drawable.playbar_play;
			}
		} else {
			// Uses the app's cached renderer state rather than asking the device.
			if (song == null || app.getCurrentPlayerState() != DLNAPlayerDevice.TransState.TS_PLAYING) {
				imageID = R.drawable.playbar_play;
			}
		}
		Button btnPlayPause = (Button)findViewById(R.id.playlist_playbar_button_play);
		btnPlayPause.setBackgroundResource(imageID);
	}
	
	/*******************播放底部控制栏********************/
	
	public void onSelectListSong(final int index) {
		
		if (app.playingFolderType == DLNAConstant.PlayListType.PLT_VELTABEX) {
			// The URL is fetched only once per track; after that the TrackUrl is set and later
			// selections go straight to selectListSong.
			if (((VeltabexTrack)app.playingSongsArray.get(index)).TrackUrl == null) {
				Log.i("1", "veltabex,fail:index="+index);
				new Thread(new Runnable() {
					// The screen in front when the fetch starts, kept so the result can be dropped
					// if the user has moved on.
					DLNABaseActivity activity = app.currentActivity;
					@Override
					public void run() {
						// A blocking HTTP call, which is why it runs on its own thread and not the
						// UI thread.
						VeltabexTrackURl Trackurl = VeltabexAccount.GetInstance()
								.HTTP_GetTrackUrl(5, ((VeltabexTrack)app.playingSongsArray.get(index)).id);
						// If another screen is now in front, the fetched URL is thrown away and
						// the track is not marked as resolved.
						if (activity == app.currentActivity) {		// 避免页面已退出
							DLNAMusicItem musicItem = app.playingSongsArray.get(index);
							((VeltabexTrack)app.playingSongsArray.get(index)).TrackUrl = Trackurl;
							musicItem.uri = ((VeltabexTrack)app.playingSongsArray.get(index)).TrackUrl.url;
							musicItem.filePath = ((VeltabexTrack)app.playingSongsArray.get(index)).uri;
							musicItem.mimeType = ((VeltabexTrack)app.playingSongsArray.get(index)).TrackUrl.mime_type;			 
							// The mime type picks the DLNA protocolInfo: audio/mpeg gets the MP3
							// profile, and any other type is sent with only the operation and
							// flags fields.
							String prot;
							if(musicItem.mimeType.equals("audio/mpeg")){
								prot = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
							}
							else{
								prot = "http-get:*:"+musicItem.mimeType+":DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
							}				
							// Seconds become H:MM:SS for the res duration attribute; for example,
							// 245 gives 00:04:05 and 3725 gives 01:02:05.
							String duration = String.format(Locale.ENGLISH, "%02d:%02d:%02d", musicItem.duration / 3600, (musicItem.duration % 3600) / 60, musicItem.duration % 60);	
							// DIDL-Lite metadata later sent with SetAVTransportURI. Title, URI and
							// artist are HTML-escaped so that characters such as & do not break
							// the XML, and an artist of "<unknown>" is sent as "Unknown Artist".
							musicItem.didl = new StringBuilder()
							.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">")
							.append("<item id=\"0\" parentID=\"1\" restricted=\"1\">")
							.append("<dc:title>").append(TextUtils.htmlEncode(musicItem.title)).append("</dc:title>")				
							.append("<res protocolInfo=\"").append(prot).append("\"").append(" duration=\"").append(duration).append("\"").append(">").append(TextUtils.htmlEncode(musicItem.uri)).append("</res>")
							.append("<upnp:artist>").append(TextUtils.htmlEncode(musicItem.artist.equals("<unknown>") ? "Unknown Artist" : musicItem.artist)).append("</upnp:artist>")
							.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>")
							.append("</item>")
							.append("</DIDL-Lite>")
							.toString();
							// Playback starts on the UI thread of the screen that began the fetch.
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									selectListSong(index);
								}
							});
						}
					}
				}).start();
			}else {
				selectListSong(index);
			}
		} else if (app.playingSongsArray.get(index).MediaType == DLNAConstant.MediaType.LMT_SHOUTCAST) {
			// The dialog covers the playlist download for up to 20 s.
			showWaitingDialog(20, false);
			SHOUTcastRadio radio = (SHOUTcastRadio)app.playingSongsArray.get(index);
			// The station's .m3u playlist is requested by station id, and the list index is passed
			// on so the station can be played once the file arrives.
			new ShoutcastDownFile(app,DLNACommonActivity.this, radio.shoutRadio_id + ".m3u", "http://yp.shoutcast.com/sbin/tunein-station.m3u?id=" + radio.shoutRadio_id, index, true);
		} else {
			selectListSong(index);
		}
	}
	
	/**
	 * Overridable hook; by default it forwards to playerChanged with the same arguments.
	 */
	public void onPlayerChanged(DLNAPlayerDevice newPlayer, DLNAPlayerDevice oldPlayer) {
		playerChanged(newPlayer, oldPlayer);
	}
	
	/**
	 * The song must be in the list returned for type 1 (matched by file). If it is not, nothing
	 * changes. The flag is mirrored into every other folder, the recent lists and the new lists,
	 * and each changed folder is saved.
	 */
	protected void changeFavoriteState(DLNAMusicItem song) {
		DLNAMusicFolder localList = app.getPlayList(DLNAConstant.PlayListType.PLT_LOCAL, -1);
		if (localList != null) {
			// itemID must fall inside the local list's range before the real match by file is
			// looked up.
			if (song.itemID < localList.musicItemArray.size()) {
				DLNAMusicItem pressSong = localList.getMusicItem(song); // a saved copy's itemID is not its place
				if (pressSong != null) {
					// The passed item and the stored local copy are toggled together so they keep
					// the same flag.
					song.isFavorite = !song.isFavorite;
					pressSong.isFavorite = song.isFavorite;
					// 更新收藏列表以外各列表中的收藏状态
					for (DLNAMusicFolder musicFolder : app.musicFolderArray) {
						// The favorites list itself is skipped here; it is changed by the add or
						// remove below.
						if (musicFolder.listType != DLNAConstant.PlayListType.PLT_FAVORITE) {
							DLNAMusicItem musicItem = musicFolder.getMusicItem(song);
							if (musicItem != null) {
								musicItem.isFavorite = song.isFavorite;
								musicFolder.saveItemsToLocal();
							}
						}
					}
					// 还要更新到最近和最新添加列表中
					for (DLNAMusicFolder musicFolder : app.musicRecentFolderArray) {
						DLNAMusicItem musicItem = musicFolder.getMusicItem(song);
						if (musicItem != null) {
							musicItem.isFavorite = song.isFavorite;
							musicFolder.saveItemsToLocal();
						}
					}
					for (DLNAMusicFolder musicFolder : app.musicNewListFolderArray) {
						DLNAMusicItem musicItem = musicFolder.getMusicItem(song);
						if (musicItem != null) {
							musicItem.isFavorite = song.isFavorite;
							musicFolder.saveItemsToLocal();
						}
					}
					
					// Adding to favorites shifts the playing index up by one while favorites is
					// the playing list, so the index keeps pointing at the same song when the new
					// item lands before it.
					DLNAMusicFolder favorteList = app.getPlayList(DLNAConstant.PlayListType.PLT_FAVORITE, -1);
					if (song.isFavorite) {
						favorteList.addMusicItem(song, true);
						
						// 正在播放收藏列表时，调整正在播放的索引
						if (app.playingSong >= 0 && app.playingFolder != null && app.playingFolder.listType == DLNAConstant.PlayListType.PLT_FAVORITE) {
							app.playingSong++;
						}
					} else {
						// removeMusicItem gives the removed position, or a negative value when the
						// song was not there. Only a playing song after that position shifts down:
						// playing 5 with 2 removed becomes 4; playing 2 with 2 removed stays 2.
						int itemIndex = favorteList.removeMusicItem(song, true);
						// 判断是否需要在正在播放列表中移除
						if (app.playingSong >= 0) {
							if (itemIndex >= 0) {
								if (app.playingFolder != null && app.playingFolder.listType == DLNAConstant.PlayListType.PLT_FAVORITE) {
									if (app.playingSong > itemIndex) {
										app.playingSong--;
										// The playlist screen's highlighted row follows the
										// corrected index, but only while a row is highlighted
										// (mPlayingItem is not negative).
										if (this instanceof DLNAPlayListActivity) {
											DLNAPlayListActivity playListActivity = (DLNAPlayListActivity)this;
											if (playListActivity.mPlayingItem >= 0) {
												playListActivity.mPlayingItem = app.playingSong;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The radio version mirrors nothing into other lists. It toggles the flag, adjusts the playing
	 * index as the song version does, and saves only the radio favorites list, on both add and
	 * remove.
	 */
	protected void changeRadioFavoriteState(DLNAMusicItem song) {
			song.isFavorite = !song.isFavorite;
			Log.i("1", "song.isFavorite="+(song.isFavorite?"YES":"NO"));
			DLNAMusicFolder favorteList = app.getPlayList(DLNAConstant.PlayListType.PLT_RADIO_FAVORITE, -1);
			if (song.isFavorite) {
				favorteList.addMusicItem(song, true);
				
				if (app.playingSong >= 0) {
					if (app.playingFolder != null && app.playingFolder.listType == DLNAConstant.PlayListType.PLT_RADIO_FAVORITE) {
						app.playingSong++;
					}
				}
			} else {
				int itemIndex = favorteList.removeMusicItem(song, true);
				// 判断是否需要在正在播放列表中移除
				if (app.playingSong >= 0) {
					if (itemIndex >= 0) {
						if (app.playingFolder != null && app.playingFolder.listType == DLNAConstant.PlayListType.PLT_RADIO_FAVORITE) {
							if (app.playingSong > itemIndex) {
								app.playingSong--;
								if (this instanceof DLNAPlayListActivity) {
									DLNAPlayListActivity playListActivity = (DLNAPlayListActivity)this;
									if (playListActivity.mPlayingItem >= 0) {
										playListActivity.mPlayingItem = app.playingSong;
									}
								}
							}
						}
					}
				}
			}
			favorteList.saveItemsToLocal();
	}
	
	/**
	 * Returns whether the popup was shown; an empty or missing playing list, or no anchor view,
	 * gives false.
	 */
	protected boolean showPlayingList() {
		boolean needChecked = true;
		if (app.playingSongsArray == null || app.playingSongsArray.size() == 0) {
			needChecked = false;
			
		}
		if (mViewToShowPopup != null && needChecked) {
			initListViewPopupWindow(true);
			mListViewPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, 0);
		}else{
			needChecked = false;
		}
		return needChecked;
	}
	
	/**
	 * Unlike the song list, this shows even with no remote players, since the local device row is
	 * always present.
	 */
	protected boolean showPlayerList() {
		boolean needChecked = false;

		if (mViewToShowPopup != null) {
			initListViewPopupWindow(false);
			mListViewPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, 0);
			needChecked = true;
		}
		return needChecked;
	}
	
	/**
	 * Builds a new popup each time: 4/5 of the screen width, and either wrap-content height for up
	 * to 6 rows or a fixed 347 dp. For example, on a 1080 px wide screen the popup is 864 px wide.
	 */
	private void initListViewPopupWindow(final boolean showPlayingSongs) {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		int listCount = 0;
		if (showPlayingSongs) {
			listCount = app.playingSongsArray.size();
		} else {
			listCount = app.playerDeviceArray.size();
		}
		
		LayoutInflater layoutInflater = getLayoutInflater();
		View contentView = layoutInflater.inflate(R.layout.popup_listview, null, false);
		mListViewPopupWindow = new PopupWindow(contentView, (int)(screenWidth * 4 / 5.0), (listCount <= 6 ? ViewGroup.LayoutParams.WRAP_CONTENT : DLNAConstant.dip2px(this, 347.0F)), true);
		// A background drawable is set so that touches outside the window and Back dismiss it,
		// which PopupWindow needs on older platform versions.
		mListViewPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mListViewPopupWindow.setOutsideTouchable(true);
		
		TextView textView = (TextView)contentView.findViewById(R.id.popup_listview_title);
		if (showPlayingSongs) {
			textView.setText(app.playingListTitle + "(" + app.playingSongsArray.size() + ")");	// 正在播放列表名，列表歌曲数 
		} else {
			// The +1 counts the local device row that always heads the player list.
			textView.setText(DLNAStrings.getString(R.string.player) + "(" + (app.playerDeviceArray.size() + 1) + ")");
		}
		
		ArrayList<String> listData = new ArrayList<String>();
		ArrayList<Integer> listImage = new ArrayList<Integer>();
		
		if (showPlayingSongs) {
			int index = 0;
			for (DLNAMusicItem musicItem : app.playingSongsArray) {
				listData.add(musicItem.title);
				// The playing row gets the play icon; other rows show a folder, radio or music
				// icon by item and list type.
				if (app.playingSong == index) {
					listImage.add(R.drawable.playlist_play);
				} else {
					listImage.add(musicItem.isFolder ? R.drawable.playlist_folder_black : (app.playingFolderType == DLNAConstant.PlayListType.PLT_RADIO ? R.drawable.playlist_radio_black : R.drawable.playlist_music_black));	// 音乐和文件夹符号
					
				}
				index++;
			}
		} else {
			// Row 0 is always this phone, labelled with the device model, so renderer rows are
			// offset by one: popup row n is playerDeviceArray index n - 1.
			listData.add(Build.MODEL);
			listImage.add(R.drawable.device_player);
			for (DLNAPlayerDevice playerDevice : app.playerDeviceArray) {
				// Devices whose status is INVALID_STATUS are listed by their custom name instead
				// of the friendly name they announced.
				listData.add(playerDevice.status == DLNAPlayerDevice.INVALID_STATUS ? playerDevice.customName : playerDevice.friendlyName);
				listImage.add(R.drawable.device_player);
			}
		}
		
		int curPlayerIndex = app.getCurrentDeviceIndex(false);
		
		ListView listView = (ListView)contentView.findViewById(R.id.popup_listview_listview);
		// The last argument is -2 for the song list and the current device index for the player
		// list.
		DLNAPopupListViewAdapter listViewAdapter = new DLNAPopupListViewAdapter(this, listData, listImage, showPlayingSongs ? -2 : curPlayerIndex);
		listView.setAdapter(listViewAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissed before acting, so any dialog a selection opens is not stacked under
				// the popup.
				mListViewPopupWindow.dismiss();
				if (showPlayingSongs) {
					onSelectListSong(position);
				} else {
					if (position == 0) {
						// Choosing the phone while it is already the player does nothing.
						if (!app.IsLocalPlayer) {
							DLNAPlayerDevice oldPlayer = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
							// Runs while IsLocalPlayer is still false, so a UPnP Stop goes to the
							// old renderer; -1 means nothing is started after it.
							stopPlayingSong(-1, 1);
							app.IsLocalPlayer = true;
							for(DLNADevice device: app.playerDeviceArray){
								device.isChecked = false;
							}
							// IsLocalPlayer is now true, so playerChanged takes its local branch,
							// which ignores the new-player argument.
							onPlayerChanged(oldPlayer, oldPlayer);
							if (app.currentActivity instanceof DLNAPlayerActivity) {
								((DLNAPlayerActivity)app.currentActivity).setNavTitle();
								((DLNAPlayerActivity)app.currentActivity).InitAudioLocalData();
							}
						}
					} else {
						DLNAPlayerDevice oldPlayer = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
						app.IsLocalPlayer = false;
						// Local playback is stopped before switching so the phone and the renderer
						// do not play at the same time.
						app.mService.Stop();
						DLNAPlayerDevice playerDevice = app.playerDeviceArray.get(position - 1);
						onPlayerChanged(playerDevice, oldPlayer);
						if (app.currentActivity instanceof DLNAPlayerActivity) {
							Log.i("1", "newPlayer.vol="+playerDevice.volume);
							((DLNAPlayerActivity)app.currentActivity).setPlayerVolumeControls(playerDevice == null ?0:playerDevice.volume);
							((DLNAPlayerActivity)app.currentActivity).setPlayerVolumeControls(playerDevice ==null ?0:playerDevice.volume);
						}
					}
				}
			}
		});
		if (showPlayingSongs) {
			// Scrolls the list to the playing song.
			listView.setSelection(app.playingSong);
		} else {
			if (curPlayerIndex >= 0) {
				listView.setSelection(curPlayerIndex);
			}
		}
		
		LinearLayout layout = (LinearLayout)contentView.findViewById(R.id.popup_listview_layout);
		// Back closes the popup; returning false still lets the key go on to other handlers.
		layout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK
						&&event.getAction()== KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0){
					mListViewPopupWindow.dismiss();
		        }
				return false;
			}
		});
	}
	
	/**
	 * Returns the previous non-folder index, or -1. Order mode stops at the start unless forced,
	 * and list loop wraps to the last non-folder. For example, with [folder, A, B] and the current
	 * song at 1, the scan hits the folder at 0 and runs out; order mode gives -1, and loop gives
	 * 2.
	 */
	int getPrevPlayingSong(int curSong, byte mode, boolean isForce) {
		int prevSong = curSong;
		if (curSong >= 0) {
			if (mode == DLNAConstant.PlayMode.PM_ORDER_PLAY || mode == DLNAConstant.PlayMode.PM_LIST_LOOP) {
				while (--prevSong >= 0) {
					DLNAMusicItem musiceItem = app.playingSongsArray.get(prevSong);
					if (musiceItem.isFolder) {
						continue;
					} else {
						break;
					}
				}
				
				// If every item before the current one is a folder, this wrap scan runs from the
				// end; an all-folder list ends at -1.
				if (prevSong < 0) {
					if (mode == DLNAConstant.PlayMode.PM_ORDER_PLAY && !isForce) {
						prevSong = -1;
					} else {
						prevSong = app.playingSongsArray.size() - 1;
						while (prevSong >= 0) {
							DLNAMusicItem musiceItem = app.playingSongsArray.get(prevSong);
							if (musiceItem.isFolder) {
								prevSong--;
								continue;
							} else {
								break;
							}
						}
					}
				}
			} else if (mode == DLNAConstant.PlayMode.PM_RANDOM_PLAY) {	// 随机播放，随机选一首非文件夹的歌曲
				while (true) {
					// Any non-folder index may come up, including the current one; a new Random
					// seeded from the clock is made for each try.
					prevSong = new Random(System.currentTimeMillis()).nextInt(app.playingSongsArray.size());
					DLNAMusicItem musiceItem = app.playingSongsArray.get(prevSong);
					if (musiceItem.isFolder) {
						continue;
					} else {
						break;
					}
				}
			} else if (mode == DLNAConstant.PlayMode.PM_SINGLE_LOOP) { // 如果是重复一个
				// A forced skip in single-loop mode moves like list loop; an automatic one keeps
				// the same song.
				if (isForce) { // 如果是强制要点上一首或下一首的话，就按列表循环的顺序取上一首
					prevSong = getPrevPlayingSong(curSong, DLNAConstant.PlayMode.PM_LIST_LOOP, true);
				}
			}
		}
		return prevSong;
	}
	
	/**
	 * Mirrors getPrevPlayingSong forward. For example, with [A, folder, B] and the current song at
	 * 0, it skips the folder and returns 2. From 2, order mode without force returns -1 at the
	 * list end, and loop or a forced skip wraps to 0.
	 */
	int getNextPlayingSong(int curSong, byte mode, boolean isForce) {
		int nextSong = curSong;
		if (curSong >= 0) {
			if (mode == DLNAConstant.PlayMode.PM_ORDER_PLAY || mode == DLNAConstant.PlayMode.PM_LIST_LOOP) {
				while (true) {
					if (++nextSong < app.playingSongsArray.size()) {
						DLNAMusicItem musiceItem = app.playingSongsArray.get(nextSong);
						if (musiceItem.isFolder) {
							continue;
						} else {
							break;
						}
					} else {
						if (mode == DLNAConstant.PlayMode.PM_ORDER_PLAY && !isForce) {
							nextSong = -1;
						} else {
							nextSong = 0;
							while (nextSong < app.playingSongsArray.size()) {
								DLNAMusicItem musiceItem = app.playingSongsArray.get(nextSong);
								if (musiceItem.isFolder) {
									nextSong++;
									continue;
								} else {
									break;
								}
							}
						}
					}
					// Leaves the while after one pass whether the index landed in range or
					// wrapped; the loop only repeats through continue when it skips a folder.
					break;
				}
			} else if (mode == DLNAConstant.PlayMode.PM_RANDOM_PLAY) {	// 随机播放，随机选一首非文件夹的歌曲
				while (true) {
					nextSong = new Random(System.currentTimeMillis()).nextInt(app.playingSongsArray.size());
					DLNAMusicItem musiceItem = app.playingSongsArray.get(nextSong);
					if (musiceItem.isFolder) {
						continue;
					} else {
						break;
					}
				}
			} else if (mode == DLNAConstant.PlayMode.PM_SINGLE_LOOP) { // 如果是重复一个
				if (isForce) { // 如果是强制要点上一首或下一首的话， 就走重复默认的，即顺序下一首
					nextSong = getNextPlayingSong(curSong, DLNAConstant.PlayMode.PM_LIST_LOOP, true);
				}
			}
		}
		return nextSong;
	}
	
	/**
	 * Indexes out of range and folders are ignored; choosing the song that is already playing
	 * toggles play and pause instead of restarting it.
	 */
	public void selectListSong(int pos) {
		if (pos >= 0 && pos < app.playingSongsArray.size()) {
			DLNAMusicItem selItem = app.playingSongsArray.get(pos);
			if (!selItem.isFolder) {
				if (app.playingSong == pos) {
					playPauseSong();
				} else {
					readyPlayingSong(pos);
				}
			}
		}
	}
	
	/**
	 * Returns null when no renderer is selected; the remote commands below pass this straight to
	 * Cling.
	 */
	public Service<?, ?> getCurrentPlayerService(String serviceID) {
		final DLNAPlayerDevice playerDevice = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
		Service<?, ?> service = (playerDevice == null ? null : playerDevice.device.findService(new UDAServiceId(serviceID)));
		return service;
	}
	
	/**
	 * Each press moves the pending volume by 6 within 0 to 100; for example, 97 up gives 100 and 4
	 * down gives 0. The slider updates at once, and the debounce timer sends the value. Nothing
	 * happens without a renderer.
	 */
	public void pressVolumeKey(boolean isVolumeUp) {
		DLNAPlayerDevice playerDevice = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
		if (playerDevice != null) {
			if (mSettingVolumeValue < 0) {
				mSettingVolumeValue = playerDevice.volume;
			}
			
			if (isVolumeUp) {
				mSettingVolumeValue += 6;
				if (mSettingVolumeValue > 100) {
					mSettingVolumeValue = 100;
				}
			} else {
				mSettingVolumeValue -= 6;
				if (mSettingVolumeValue < 0) {
					mSettingVolumeValue = 0;
				}
			}
			
			if (app.currentActivity instanceof DLNAPlayerActivity) {
				DLNAPlayerActivity playerActivity = (DLNAPlayerActivity)app.currentActivity;
				playerActivity.setPlayerVolumeControls(mSettingVolumeValue);
			}
			
			// Each press moves the quiet window forward, which delays the send.
			mSettingVolumeTime = Calendar.getInstance().getTimeInMillis();
			startVolumeTimer();
		}
	}

	/**
	 * Marks OPER_SET_VOLUME so position polling pauses, updates the slider, and sends SetVolume.
	 * The device's cached volume changes only on success; setVolumeDone clears the operation on
	 * either result.
	 */
	protected void setPlayerVolume(final int volume) {
		final DLNAPlayerDevice playerDevice = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
		// Nothing is sent once the app is flagged for restart.
		if (playerDevice != null && !app.needToRestartApp) {
			mCurrentOperating = OPER_SET_VOLUME;
			mCurrentValue = volume;
			Service<?, ?> service = playerDevice.device.findService(new UDAServiceId("RenderingControl"));
			if (playerDevice.volume != volume) {
				if (app.currentActivity instanceof DLNAPlayerActivity) {
					DLNAPlayerActivity playerActivity = (DLNAPlayerActivity)app.currentActivity;
					playerActivity.setPlayerVolumeControls(volume);
				}
			}
			mUpnpService.getControlPoint().execute(new SetVolume(service, volume) {
				@Override
				public void success(ActionInvocation invocation) {
					super.success(invocation);
					Log.i("WiFiMusic", "setPlayerVolume success ! ");
					if (playerDevice.volume != volume) {
						playerDevice.volume = volume;
					}
					setVolumeDone();
				}
				
				@Override
				public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
					Log.i("WiFiMusic", "setPlayerVolume failure : " + defaultMsg);
					setVolumeDone();
				}
			});
		}
	}
	
	/**
	 * No dialog covers a volume change, so nothing else ends it: the pending operation is cleared
	 * here, unless another one has started meanwhile.
	 */
	private void setVolumeDone() {
		if (mCurrentOperating == OPER_SET_VOLUME) {
			mCurrentOperating = OPER_NONE;
			mCurrentValue = -1;
		}
	}
	
	/**
	 * Local mute sets the stream volume to 0 and unmute restores app.PreLocalVolume. Remote mute
	 * sends SetMute under a 10 s dialog, and the cached flag and the UI follow only on success.
	 */
	protected void setPlayerMute(final boolean isMute) {
		final DLNAPlayerDevice playerDevice = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
		if (app.IsLocalPlayer) {
			if (app.currentActivity instanceof DLNAPlayerActivity) {
				final DLNAPlayerActivity playerActivity = (DLNAPlayerActivity)app.currentActivity;
				playerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The stream volume changes only when the mute state actually flips, but
						// the mute controls are refreshed every time.
						if(app.IsLocalMute.booleanValue() != isMute){
							app.IsLocalMute=isMute;
							if(isMute){
								playerActivity.setStreamVolume(0);
							}
							else{
								playerActivity.setStreamVolume(app.PreLocalVolume);	
							}
						}
						playerActivity.setPlayerMuteControls(isMute);
					}
				});
			}
		} else {
			if (playerDevice != null && !app.needToRestartApp) {
				mCurrentOperating = OPER_SET_MUTE;
				mCurrentValue = (isMute ? 1 : 0);
				showWaitingDialog(10, false);
				Service<?, ?> service = playerDevice.device.findService(new UDAServiceId("RenderingControl"));
				mUpnpService.getControlPoint().execute(new SetMute(service, isMute) {
					@Override
					public void success(ActionInvocation invocation) {
						super.success(invocation);
						Log.i("WiFiMusic", "setPlayerMute success ! ");
						if (playerDevice.isMute != isMute) {
							playerDevice.isMute = isMute;
							if (app.currentActivity instanceof DLNAPlayerActivity) {
								final DLNAPlayerActivity playerActivity = (DLNAPlayerActivity)app.currentActivity;
								playerActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										playerActivity.setPlayerMuteControls(isMute);
									}
								});
							}
						}
						// Both outcomes hide the dialog, which also clears OPER_SET_MUTE.
						hideWaitingDialog();
					}
					
					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.i("WiFiMusic", "setPlayerMute failure : " + defaultMsg);
						hideWaitingDialog();
					}
				});
			}
		}
	}
	
	/**
	 * The target is in seconds. The local service seeks in milliseconds, and the renderer gets a
	 * REL_TIME seek under a 10 s dialog.
	 */
	public void setPlayerPosition(final int target) {
		if(app.IsLocalPlayer){
			app.mService.Seek(target*1000);
		}else{
			final DLNAPlayerDevice playerDevice = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
			if (playerDevice != null && !app.needToRestartApp) {
				mCurrentOperating = OPER_SET_POSITION;
				mCurrentValue = target;
				showWaitingDialog(10, false);
				Service<?, ?> service = playerDevice.device.findService(new UDAServiceId("AVTransport"));
				// For example, a target of 3725 s is sent as 01:02:05.
				final String strTarget = String.format(Locale.ENGLISH, "%02d:%02d:%02d", target / 3600, (target % 3600) / 60, target % 60);
				mUpnpService.getControlPoint().execute(new Seek(service, SeekMode.REL_TIME, strTarget) {
					@Override
					public void success(ActionInvocation invocation) {
						super.success(invocation);
						Log.i("WiFiMusic", "setPlayerPosition success : " + strTarget);
						hideWaitingDialog();
					}
					
					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.i("WiFiMusic", "setPlayerPosition failure : " + defaultMsg);
						hideWaitingDialog();
					}
				});
			}
		}
	}
	
	/**
	 * Needs either the local player or a selected renderer. With a valid playing index it picks
	 * the previous song by play mode; with only a removed playing item kept, it restarts from
	 * index 0.
	 */
	public void playPrevSong(boolean isForce) {
		if (app.getCurrentDeviceObject(false) != null || app.IsLocalPlayer) {
			if (app.playingSong >= 0) {
				int prevSong = -1;
				// The recent list plays its current song from index 0, so moving from it uses the
				// saved playingRecentPos instead.
				if (app.playingFolder != null && app.playingFolder.listType == DLNAConstant.PlayListType.PLT_RECENT) {
					prevSong = getPrevPlayingSong(app.playingRecentPos, app.playMode, isForce);
				} else {
					prevSong = getPrevPlayingSong(app.playingSong, app.playMode, isForce);
				}
				if (prevSong >= 0) {
					final int index = prevSong;
					// Here a station plays from its stored download URI rather than from a URL
					// built from its id.
					if(app.playingSongsArray.get(index).MediaType == DLNAConstant.MediaType.LMT_SHOUTCAST){
						showWaitingDialog(20, false);
						SHOUTcastRadio radio = (SHOUTcastRadio)app.playingSongsArray.get(index);
						new ShoutcastDownFile(app, DLNACommonActivity.this, radio.shoutRadio_id + ".m3u", radio.shoutRadio_downloadUri, prevSong, true);
					} else {
						if (app.playingFolderType == DLNAConstant.PlayListType.PLT_VELTABEX) {
						if (((VeltabexTrack)app.playingSongsArray.get(index)).TrackUrl == null) {
							Log.i("1", "veltabex,fail:index="+index);
							new Thread(new Runnable() {
								DLNABaseActivity activity = app.currentActivity;
								@Override
								public void run() {
									VeltabexTrackURl Trackurl = VeltabexAccount.GetInstance()
											.HTTP_GetTrackUrl(5, ((VeltabexTrack)app.playingSongsArray.get(index)).id);
									if (activity == app.currentActivity) {		// 避免页面已退出
										DLNAMusicItem musicItem = app.playingSongsArray.get(index);
										((VeltabexTrack)app.playingSongsArray.get(index)).TrackUrl = Trackurl;
										musicItem.uri = ((VeltabexTrack)app.playingSongsArray.get(index)).TrackUrl.url;
										musicItem.filePath = ((VeltabexTrack)app.playingSongsArray.get(index)).uri;
										musicItem.mimeType = ((VeltabexTrack)app.playingSongsArray.get(index)).TrackUrl.mime_type;			 
										String prot;
										if(musicItem.mimeType.equals("audio/mpeg")){
											prot = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
										}
										else{
											prot = "http-get:*:"+musicItem.mimeType+":DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
										}				
										String duration = String.format(Locale.ENGLISH, "%02d:%02d:%02d", musicItem.duration / 3600, (musicItem.duration % 3600) / 60, musicItem.duration % 60);	
										musicItem.didl = new StringBuilder()
										.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">")
										.append("<item id=\"0\" parentID=\"1\" restricted=\"1\">")
										.append("<dc:title>").append(TextUtils.htmlEncode(musicItem.title)).append("</dc:title>")				
										.append("<res protocolInfo=\"").append(prot).append("\"").append(" duration=\"").append(duration).append("\"").append(">").append(TextUtils.htmlEncode(musicItem.uri)).append("</res>")
										.append("<upnp:artist>").append(TextUtils.htmlEncode(musicItem.artist.equals("<unknown>") ? "Unknown Artist" : musicItem.artist)).append("</upnp:artist>")
										.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>")
										.append("</item>")
										.append("</DIDL-Lite>")
										.toString();
										activity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												if (app.IsLocalPlayer) {
													app.playingSong = index;
												}
												readyPlayingSong(index);
											}
										});
									}
								}
							}).start();
							return;	// played once the URL arrives
						}
					}
					// The local player commits the index at once; for a renderer,
					// handleTransportStateChanged commits it once playback is reported.
					if (app.IsLocalPlayer) {
						app.playingSong = prevSong;
					}
					readyPlayingSong(prevSong);
					}
					
				}
			} else if (app.deletedPlayingItem != null) {
				if (app.playingSongsArray.size() > 0) {
					readyPlayingSong(0);
				}
			}
		}
	}
	
	/**
	 * isForce is true for the user's next button and false for automatic advance at the end of a
	 * track, so order mode stops at the end of the list only in the automatic case.
	 */
	public void playNextSong(boolean isForce) {
		if (app.getCurrentDeviceObject(false) != null || app.IsLocalPlayer) {
			Log.i("WiFiMusic", "playNextSong");
			if (app.playingSong >= 0) {
				int nextSong = -1;
				// The recent list again steps from playingRecentPos, since its playing song sits
				// at index 0.
				if (app.playingFolder != null && app.playingFolder.listType == DLNAConstant.PlayListType.PLT_RECENT) {
					nextSong = getNextPlayingSong(app.playingRecentPos, app.playMode, isForce);
				} else {
					nextSong = getNextPlayingSong(app.playingSong, app.playMode, isForce);
				}
				if (nextSong >= 0) {
					final int index = nextSong;
					if(app.playingSongsArray.get(index).MediaType == DLNAConstant.MediaType.LMT_SHOUTCAST){
						showWaitingDialog(20, false);
						SHOUTcastRadio radio = (SHOUTcastRadio)app.playingSongsArray.get(index);
						new ShoutcastDownFile(app, DLNACommonActivity.this, radio.shoutRadio_id + ".m3u", radio.shoutRadio_downloadUri, nextSong, true);
					} else {
						if (app.playingFolderType == DLNAConstant.PlayListType.PLT_VELTABEX) {
						if (((VeltabexTrack)app.playingSongsArray.get(index)).TrackUrl == null) {
							Log.i("1", "veltabex,fail:index="+index);
							new Thread(new Runnable() {
								DLNABaseActivity activity = app.currentActivity;
								@Override
								public void run() {
									VeltabexTrackURl Trackurl = VeltabexAccount.GetInstance()
											.HTTP_GetTrackUrl(5, ((VeltabexTrack)app.playingSongsArray.get(index)).id);
									if (activity == app.currentActivity) {		// 避免页面已退出
										DLNAMusicItem musicItem = app.playingSongsArray.get(index);
										((VeltabexTrack)app.playingSongsArray.get(index)).TrackUrl = Trackurl;
										musicItem.uri = ((VeltabexTrack)app.playingSongsArray.get(index)).TrackUrl.url;
										musicItem.filePath = ((VeltabexTrack)app.playingSongsArray.get(index)).uri;
										musicItem.mimeType = ((VeltabexTrack)app.playingSongsArray.get(index)).TrackUrl.mime_type;			 
										String prot;
										if(musicItem.mimeType.equals("audio/mpeg")){
											prot = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
										}
										else{
											prot = "http-get:*:"+musicItem.mimeType+":DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
										}				
										String duration = String.format(Locale.ENGLISH, "%02d:%02d:%02d", musicItem.duration / 3600, (musicItem.duration % 3600) / 60, musicItem.duration % 60);	
										musicItem.didl = new StringBuilder()
										.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">")
										.append("<item id=\"0\" parentID=\"1\" restricted=\"1\">")
										.append("<dc:title>").append(TextUtils.htmlEncode(musicItem.title)).append("</dc:title>")				
										.append("<res protocolInfo=\"").append(prot).append("\"").append(" duration=\"").append(duration).append("\"").append(">").append(TextUtils.htmlEncode(musicItem.uri)).append("</res>")
										.append("<upnp:artist>").append(TextUtils.htmlEncode(musicItem.artist.equals("<unknown>") ? "Unknown Artist" : musicItem.artist)).append("</upnp:artist>")
										.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>")
										.append("</item>")
										.append("</DIDL-Lite>")
										.toString();
										
										activity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												if (app.IsLocalPlayer) {
													app.playingSong = index;
												}
												readyPlayingSong(index);
											}
										});
									}
								}
							}).start();
							return;	// played once the URL arrives
						}
					}
					if (app.IsLocalPlayer) {
						app.playingSong = nextSong;
					}
					
					readyPlayingSong(nextSong);
				}
						
				}
			} else if (app.deletedPlayingItem != null) {
				if (app.playingSongsArray.size() > 0) {
					if (app.IsLocalPlayer) {
						app.playingSong = 0;
					}
					readyPlayingSong(0);
				}
			}
		}
	}
	
	/**
	 * The local player decides play or pause from the service's status; a renderer decides from
	 * its cached transportState and shows a 10 s dialog. The dialog closes when the resulting
	 * state change reaches handleTransportStateChanged.
	 */
	public void playPauseSong() {
	
		Log.i("1", "playPauseSong2...");
		DLNAPlayerDevice playerDevice = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);

		if (app.IsLocalPlayer) {
			if (app.playingSong >= 0 || app.deletedPlayingItem != null) {
				mCurrentOperating = OPER_PLAY_PAUSE;
				mCurrentValue = app.playingSong;
				if (app.mService.GetPlayStatus() == MediaConstant.playstatus.playing) {
					pausePlayingSong();
				} else {
					startPlayingSong();
				}
			}
		} else {	
			if (playerDevice != null && !app.needToRestartApp) {
				if (app.playingSong >= 0 || app.deletedPlayingItem != null) {
					mCurrentOperating = OPER_PLAY_PAUSE;
					mCurrentValue = app.playingSong;
					showWaitingDialog(10, false);
					if (playerDevice.transportState == DLNAPlayerDevice.TransState.TS_PLAYING) {
						pausePlayingSong();
					} else {
						startPlayingSong();
					}
				}
			}
		}
	}
	
	/**
	 * Local: records the index, marks OPER_PLAY_NEW_SONG, finds album art by title match and plays
	 * the file; the dialog appears only for paths without "storage". Remote: shows a 20 s dialog,
	 * then stops first unless already stopped. An invalid index or a pending restart just hides
	 * any dialog.
	 */
	public void readyPlayingSong(int pos) {
		if (pos >= 0 && pos < app.playingSongsArray.size() && ! app.needToRestartApp) {
			if (app.IsLocalPlayer) {
				DLNAMusicItem song=app.playingSongsArray.get(pos);
				if(song!=null){
					if(song.filePath!=null){
						app.PlayingSongTitle = app.playingSongsArray.get(pos).title;
						app.playingSong = pos;
						mCurrentOperating = OPER_PLAY_NEW_SONG;
						mCurrentValue = pos;
						//本地专辑图片的获得
						if(!song.filePath.contains("storage"))showWaitingDialog(20, false);	// 显示一直到放歌为止
						if(song.filePath.contains("storage")){
							Log.i("1", "localplay,app.playingSong="+app.playingSong);
							boolean have = false;
							int index = -1;
							if(song != null){
								// Linear search by title across all albums. index ends at the
								// first album holding a matching title; without a match no artwork
								// is passed.
								for(DLNAMusicAlbum album : app.AlbumArray){
									index++;
									for(DLNAMusicItem item : album.MusicItem){
										if(item.title.equals(song.title)){
											have =true;
											break;
										}
									}
									if(have){
										break;
									}
								}
							}
							
							if(have){
								if(app.AlbumArray.get(index).album_art!=null){
									app.mService.SetSonginfo(song.title,song.artist == null?"":song.artist,app.AlbumArray.get(index).album_art);	
								}
								else{
									app.mService.SetSonginfo(song.title,song.artist == null?"":song.artist,null);
								}
							}
							else{
								app.mService.SetSonginfo(song.title,song.artist == null?"":song.artist,null);
							}
						}
						else{
							app.mService.SetSonginfo(song.title,song.artist == null?"":song.artist,null);
						}					
						// Playback starts after the song info is set, so the service already has
						// title, artist and art.
						app.mService.play(song.filePath);
					}
				}
			} else {
				DLNAPlayerDevice playerDevice = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
				if (playerDevice != null) {
					showWaitingDialog(20, false);
					if (playerDevice.transportState != DLNAPlayerDevice.TransState.TS_STOPPED) {
						// Stop's success callback goes on to startPlayingNewSong, so the renderer
						// never gets a new URI while still playing.
						stopPlayingSong(pos, 1);	//先停止播放
					} else {
						startPlayingNewSong(pos, 1);	//开始播放新歌
					}
				}
			}
		} else {
			hideWaitingDialog();
		}
	}
	
	/**
	 * Marks OPER_STOP_TO_PLAY with pos. The local player simply stops and ignores pos. A renderer
	 * gets Stop; on success pos (if not negative) is loaded, and on failure it retries, with count
	 * 5 being the last attempt before the dialog is hidden.
	 */
	public void stopPlayingSong(final int pos, final int count) {
		mCurrentOperating = OPER_STOP_TO_PLAY;
		mCurrentValue = pos;
		final Service<?, ?> service = getCurrentPlayerService("AVTransport");
		Log.i("WiFiMusic", "Stop count : " + count);
		if (app.IsLocalPlayer) {
			app.mService.Stop();
		} else {
			// With no AVTransport service nothing is sent, and the dialog stays until its own
			// timer ends it.
			if (service == null) {
				Log.i("WiFiMusic", "service == null");
			} else {
				try {
					mUpnpService.getControlPoint().execute(new Stop(service) {
						@Override
						public void success(ActionInvocation invocation) {
							super.success(invocation);
							Log.i("WiFiMusic", "Stop success ! ");
							// 要播放的新歌曲
							if (pos >= 0) {
								startPlayingNewSong(pos, 1);
							}
							
						}
						
						@Override
						public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
							Log.i("WiFiMusic", "Stop failure : " + defaultMsg);
							// count starts at 1, so at most five Stop requests are made.
							if (count >= 5) {
								hideWaitingDialog();
							} else {
								stopPlayingSong(pos, count + 1);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends SetAVTransportURI with the item's URL and DIDL metadata, then Play on success.
	 * Failures retry up to five attempts in all, after which the dialog is hidden.
	 */
	public void startPlayingNewSong(final int pos, final int count) {
		if (pos >= 0 && pos < app.playingSongsArray.size()) {
			mCurrentOperating = OPER_PLAY_NEW_SONG;
			mCurrentValue = pos;
			final DLNAMusicItem musicItem = app.playingSongsArray.get(pos);
			Service<?, ?> service = getCurrentPlayerService("AVTransport");
			Log.i("WiFiMusic", "SetAVTransportURI count : " + count);
			Log.i("WiFiMusic", "title = " + musicItem.title);
			Log.i("WiFiMusic", "didl = " + musicItem.didl);
			Log.i("WiFiMusic", "artist = " + musicItem.artist);
			Log.i("WiFiMusic", "duration = " + musicItem.duration);
			try {
				String url;
				// A SHOUTcast item plays from filePath, which holds the stream address resolved
				// from its playlist; other items use uri.
				if (musicItem.MediaType == DLNAConstant.MediaType.LMT_SHOUTCAST) {
					url = musicItem.filePath;
				} else {
					url = musicItem.uri;
				}
				if (mUpnpService.getControlPoint() != null) {
					Log.i("1", "uri="+url);
				}
				// AVTransport instance 0 is the default instance a renderer exposes.
				mUpnpService.getControlPoint().execute(new SetAVTransportURI(new UnsignedIntegerFourBytes(0L), service, url, musicItem.didl) {
					@Override
					public void success(ActionInvocation invocation) {
						super.success(invocation);
						Log.i("WiFiMusic", "SetAVTransportURI success!");
						startPlayingSong();
					}
					
					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.i("WiFiMusic", "SetAVTransportURI failure : " + defaultMsg);
						if (count >= 5) {
							hideWaitingDialog();
						} else {
							startPlayingNewSong(pos, count + 1);
						}
					}
				});
			} catch (Exception e) {
				Log.i("1", "startPlayingNewSong:error");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Local: sets the song info and plays app.playingSong's file, with the same album-art lookup
	 * as readyPlayingSong. Remote: sends Play; a failure is only logged, so the dialog then ends
	 * by its timer.
	 */
	public void startPlayingSong() {
		Service<?, ?> service = getCurrentPlayerService("AVTransport");
		if(app.IsLocalPlayer){
			if(app.playingSong>=0 && app.playingSong < app.playingSongsArray.size()){
				DLNAMusicItem song=app.playingSongsArray.get(app.playingSong);
				if(song!=null){
					if(song.filePath!=null){
						//本地专辑图片的获得
						if(song.filePath.contains("storage")){
							Log.i("1", "app.playingSong="+app.playingSong);
							boolean have = false;
							int index = -1;
							if(song != null){
								for(DLNAMusicAlbum album : app.AlbumArray){
									index++;
									for(DLNAMusicItem item : album.MusicItem){
										if(item.title.equals(song.title)){
											have =true;
											break;
										}
									}
									if(have){
										break;
									}
								}
							}
							
							if(have){
								if(app.AlbumArray.get(index).album_art!=null){
									app.mService.SetSonginfo(song.title,song.artist == null?"":song.artist,app.AlbumArray.get(index).album_art);	
								}
								else{
									app.mService.SetSonginfo(song.title,song.artist == null?"":song.artist,null);
								}
							}
							else{
								app.mService.SetSonginfo(song.title,song.artist == null?"":song.artist,null);
							}
						}
						else{
							app.mService.SetSonginfo(song.title,song.artist == null?"":song.artist,null);
						}	
						app.mService.play(song.filePath);
					}
				}
			}
			
		}else{
		mUpnpService.getControlPoint().execute(new Play(service) {
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
				Log.i("WiFiMusic", "Play success!");
			}
			
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				Log.i("WiFiMusic", "Play failure : " + defaultMsg);
			}		
		});
		}
	}
	
	/**
	 * A remote success waits for the state event to hide the dialog; only failure hides it here.
	 */
	public void pausePlayingSong() {
		Service<?, ?> service = getCurrentPlayerService("AVTransport");
		if(app.IsLocalPlayer){
			app.mService.Pause();
		}
		else{
		mUpnpService.getControlPoint().execute(new Pause(service) {
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
				Log.i("WiFiMusic", "Pause success!");
			}
			
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				Log.i("WiFiMusic", "Pause failure : " + defaultMsg);
				hideWaitingDialog();
			}
		});
		}
	}
	
	/**
	 * Asks the renderer for its transport state, retrying until count reaches 10. In auto mode, a
	 * playing renderer gets the position timer and a refresh, and anything else hides the dialog
	 * and skips ahead. Otherwise it skips ahead only if the renderer is not playing.
	 */
	public void wantToPlayNextSong(final boolean isAutoPlay, final int count) {
		Log.i("WiFiMusic", "---wantToPlayNextSong");
		final DLNAPlayerDevice playerDevice = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
		if (playerDevice != null) {
			Service<?, ?> service = playerDevice.device.findService(new UDAServiceId("AVTransport"));
			mUpnpService.getControlPoint().execute(new GetTransportInfo(service) {
				@Override
				public void received(ActionInvocation invocation, TransportInfo info) {
					Log.i("WiFiMusic", "GetTransportInfo success : " + info.getCurrentTransportState());
					playerDevice.transportState = DLNAConstant.getTransportStateByState(info.getCurrentTransportState());
					// UI work goes to the screen in front when it is one of these activities,
					// otherwise to the library screen.
					final DLNACommonActivity activity = (app.currentActivity instanceof DLNACommonActivity ? (DLNACommonActivity)app.currentActivity : app.libraryActivity);
					if (isAutoPlay) {
						if (playerDevice.transportState == DLNAPlayerDevice.TransState.TS_PLAYING) {
							// Remote position polling always runs on the library screen's timer,
							// whichever screen is in front.
							app.libraryActivity.startPositionTimer();
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.handleTransportStateChanged(DLNAPlayerDevice.TransState.TS_PLAYING);	// 为了刷新页面
								}
							});
						} else {
							hideWaitingDialog();
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.playNextSong(false);
								}
							});
						}
					} else {
						if (playerDevice.transportState != DLNAPlayerDevice.TransState.TS_PLAYING) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.playNextSong(false);
								}
							});
						}
					}
					
				}
				
				@Override
				public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
					Log.i("WiFiMusic", "GetTransportInfo failure : " + defaultMsg);
					if (count < 10) {
						wantToPlayNextSong(isAutoPlay, count + 1);
					}
				}
			});
		}
	}
	
	/**
	 * Switching to the phone saves "LocalDevice" as the current player and replays the current
	 * song locally. Switching renderers does nothing for the same device; otherwise it saves and
	 * subscribes to the new one, stops playback, moves the checked marks and replays the current
	 * song there.
	 */
	public void playerChanged(DLNAPlayerDevice newPlayer, DLNAPlayerDevice oldPlayer) {
		if (app.IsLocalPlayer) {	// 要回到本机播放了
			app.savedCurPlayerUUID = "LocalDevice";
			app.writeLocalData("CurPlayerUUID",null);
			if (app.playingSong >= 0) {			
				app.mService.Stop();
				readyPlayingSong(app.playingSong);
			}
			if (oldPlayer != null) {
				oldPlayer.isChecked = false;
				oldPlayer.justChecked = false;
			}
		} else {
			if (oldPlayer != newPlayer) {
				// Persisted so the same renderer can be picked again later.
				app.savedCurPlayerUUID = newPlayer.uuid;
				app.writeLocalData("CurPlayerUUID",null);
				app.libraryActivity.createSubscription(newPlayer);
				if (app.playingSong >= 0) {
					// -1 stops without queueing a song; readyPlayingSong below then loads the
					// current song on the new renderer.
					stopPlayingSong(-1, 1);
				}
				if (oldPlayer != null) {
					oldPlayer.isChecked = false;
					oldPlayer.justChecked = false;
				}
				newPlayer.isChecked = true;
				newPlayer.justChecked= true;
				if (app.playingSong >= 0) {
					readyPlayingSong(app.playingSong);
				}
			}	
		}
	}
	
	/**
	 * Runs on the UI thread. The local branch refreshes the bar and reloads lyrics for state 1.
	 * The remote branch commits a pending new song, refreshes the bar, and updates the service's
	 * song info and notification.
	 */
	public void handleTransportStateChanged(byte state) {	// 放在handlePlayerStateChanged后
		Log.i("1", "kkkkkkkkkkk3");
		if(app.IsLocalPlayer && app.playingSong >= 0){//本地播放的话
			DLNAMusicItem musicItem = app.playingSongsArray.get(app.playingSong);
			
			app.PlayingSongTitle = musicItem.title;
			Log.i("1", "app.IsLocalPlayer");
			setPlayerBarControls(musicItem);
			// 1 is the state for which handlePlayerStateChanged starts the position timer.
			if (state == 1) {	// 如果歌曲是在播放，那么要滚动歌词
				// 滚动歌词
				if (app.currentActivity instanceof DLNAPlayerActivity && app.lrcactivity != null) {
					app.lrcactivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							app.lrcactivity.loadLyric(app.playingSongsArray.get(app.playingSong));// 重新解析LRC文件歌词
						}
					});
				}
			}
		} else {
		// Only a playing report (state 1) completes a pending new song; other states leave the
		// operation and the dialog in place.
		if (mCurrentOperating == OPER_PLAY_NEW_SONG) {
			if (state == 1) {
				// The index is committed only now, so a switch that never starts leaves
				// app.playingSong on the old song.
				app.playingSong = mCurrentValue;
				Log.i("1", "app.playingSong="+app.playingSong);
				if (app.playingSong >= 0) {
					app.deletedPlayingItem = null;
					
					DLNAMusicItem musicItem = app.playingSongsArray.get(app.playingSong);
					
					app.PlayingSongTitle = musicItem.title;
					
					DLNAPlayerDevice curPlayer = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
					if (curPlayer == null) {
						return;
					}
					curPlayer.trackDuration = musicItem.duration;
					Log.i("1", "setPlayerBarControls1...");
					setPlayerBarControls(musicItem);
					
					// Only songs from the local library are added to the recent list, and not from
					// the radio, PLT_CLASSICAL_ARCHIVES or PLT_VELTABEX lists or from the playlist
					// screen.
					if (!(this instanceof DLNAPlayListActivity) && app.libraryType == DLNAConstant.LibraryType.LT_LOCAL && 
							(app.playingFolderType != DLNAConstant.PlayListType.PLT_RADIO && app.playingFolderType != DLNAConstant.PlayListType.PLT_CLASSICAL_ARCHIVES && app.playingFolderType != DLNAConstant.PlayListType.PLT_VELTABEX)) {
						DLNAMusicFolder recentList = app.getPlayList(DLNAConstant.PlayListType.PLT_RECENT, -1);
						recentList.addMusicItem(musicItem, true);
						
						// When playing from the recent list itself, the code treats the song as
						// now sitting at index 0 and keeps its old position in playingRecentPos
						// for prev and next.
						if (app.playingFolder != null && app.playingFolder.listType == DLNAConstant.PlayListType.PLT_RECENT) {
							app.playingRecentPos = mCurrentValue;
							mCurrentValue = 0;
							app.playingSong = 0;
						}
					}
					if (app.currentActivity instanceof DLNAPlayerActivity && app.lrcactivity != null) {
						app.lrcactivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								app.lrcactivity.loadLyric(app.playingSongsArray.get(app.playingSong));// 重新解析LRC文件歌词	
							}
						});
					}	
				} else {
					setPlayerBarControls(app.deletedPlayingItem);
				}
				hideWaitingDialog();
			}	
		} else if (mCurrentOperating == OPER_PLAY_PAUSE) {
			if (app.playingSong >= 0 && app.playingSong < app.playingSongsArray.size()) {
				setPlayerBarControls(app.playingSongsArray.get(app.playingSong));
			} else {
				setPlayerBarControls(app.deletedPlayingItem);
			}
			hideWaitingDialog();
		} else {
			if (app.playingSong >= 0 && app.playingSong < app.playingSongsArray.size()) {
				setPlayerBarControls(app.playingSongsArray.get(app.playingSong));
			} else {
				setPlayerBarControls(app.deletedPlayingItem);
			}
		}
		// The title and artist are updated in the service and the notification after every remote
		// transition.
		if(app.playingSongsArray != null && app.playingSong >= 0 && app.playingSong < app.playingSongsArray.size()){
			app.mService.SetSonginfo(app.playingSongsArray.get(app.playingSong).title,app.playingSongsArray.get(app.playingSong).artist == null?"":app.playingSongsArray.get(app.playingSong).artist,null);
			app.mService.updateNotification(app.currentActivity);
		}
		}
	}

	/**
	 * Entry point for player state events; UI work is posted with runOnUiThread. It starts or
	 * stops the position timer, refreshes only on real changes to PLAYING or PAUSED, and on
	 * STOPPED decides whether a finished track should advance.
	 */
	public void handlePlayerStateChanged(final byte transState) {
		Log.i("1", "kkkkkkkkkkk2");
		final DLNAPlayerDevice playerDevice = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
		if (app.IsLocalPlayer) {
			final DLNACommonActivity activity = (app.currentActivity instanceof DLNACommonActivity ? (DLNACommonActivity)app.currentActivity : app.libraryActivity);
			// The local player only turns polling on for state 1 and off for anything else, then
			// refreshes.
			if (transState == 1) {
				activity.startPositionTimer();
			} else {
				activity.cancelPositionTimer();
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.handleTransportStateChanged(transState);	// 为了刷新信息和UI，函数内已经有更新的代码了
				}
			});
			
		} else {
			if (playerDevice != null) {
				final DLNACommonActivity activity = (app.currentActivity instanceof DLNACommonActivity ? (DLNACommonActivity)app.currentActivity : app.libraryActivity);
				Log.i("1", "state1...");
				if (transState == DLNAPlayerDevice.TransState.TS_PLAYING) {	// 当前正在播放，开启定时器，刷新已播放当位置
					Log.i("1", "state2...");
					app.libraryActivity.startPositionTimer();
				} else {	// 当前不是在播放，停止定时器
					app.libraryActivity.cancelPositionTimer();
				}
				if (transState == DLNAPlayerDevice.TransState.TS_PLAYING || transState == DLNAPlayerDevice.TransState.TS_PAUSED) {
					// A repeated report of the same state is dropped, which avoids redundant
					// refreshes.
					if (playerDevice.transportState != transState) {	// 改变了才去更新图表，并显示播放或者暂停
						playerDevice.transportState = transState;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.handleTransportStateChanged(transState);	// 为了刷新页面上的信息
							}
						});
					}
				} else if (transState == DLNAPlayerDevice.TransState.TS_STOPPED) {	// 播放完毕会返回该状态
					// The previous state is read before it is overwritten; the auto-advance check
					// depends on it.
					byte oldState = playerDevice.transportState;
					playerDevice.transportState = DLNAPlayerDevice.TransState.TS_STOPPED;
					
					// A stop while switching songs, or a stop from a non-playing state, is not
					// treated as the end of a track.
					if (mCurrentOperating != OPER_PLAY_NEW_SONG && oldState == DLNAPlayerDevice.TransState.TS_PLAYING) {	// 不是切换歌曲时，并且是因为放完而停止的情况才去判断
						boolean isPlayNext = false;
						
						// Advances when the position is 0 or more than half the duration; for
						// example, 130 of 240 s (0.54) advances, but 100 of 240 s (0.42) does not.
						// A duration of 0 with a nonzero position never does.
						if (playerDevice.position == 0) {
							Log.i("WiFiMusic", "curPlayer.position == 0");
							isPlayNext = true;
						} else if (playerDevice.trackDuration > 0) {
							Log.i("WiFiMusic", "trackDuration > 0");
							if((playerDevice.position*1.0)/playerDevice.trackDuration>0.5){
								isPlayNext = true;
							}
							if (playerDevice.position == playerDevice.trackDuration) {	// 是否表示在最后面
								isPlayNext = true;
							}
						}
						// Radio stations never auto-advance.
						if (isPlayNext && app.playingFolderType != DLNAConstant.PlayListType.PLT_RADIO) { // Radio不自动播下一个台
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.playNextSong(false);
									
								}
							});
							
						}
					}
					// The page is refreshed once, on the transition into STOPPED, not on repeated
					// STOPPED reports.
					if (oldState != DLNAPlayerDevice.TransState.TS_STOPPED) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.handleTransportStateChanged(transState);	// 为了刷新页面上的信息
							}
						});
					}
				}
			}
		}
	}

}
