/*
 * Drives the now-playing screen for the song that the shared app object marks as playing. It can
 * target the phone's own music stream or a remote renderer, and most decisions branch on
 * app.IsLocalPlayer. onCreate binds the UPnP service and calls initControls, which routes the
 * clicks of its buttons to onClick and fills the title, position bar, volume slider, artwork and
 * lyrics pager from app state. After that, the controls are refreshed by the public set*Controls
 * methods, by Handler messages and by two timers. One timer hides the volume panel after seven
 * idle seconds. The other copies system volume changes into the slider every half second in local
 * mode. onDestroy stops the local volume timer, unbinds the service if still bound and tears down
 * the hosted lyrics activity.
 */
package cn.com.valrera.wifimusic.activity;

import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.object.DLNACommonActivity;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;
import cn.com.valrera.wifimusic.service.MediaConstant;
import cn.com.valrera.wifimusic.tools.AbtainAlbumImage;
import cn.com.valrera.wifimusic.tools.BitmapByte;
import cn.com.valrera.wifimusic.tools.BitmapUtil;
import cn.com.valrera.wifimusic.upnp.DLNAUpnpService;
import cn.com.valrera.wifimusic.util.DLNAMusicAlbum;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;
import cn.com.veltabex.HttpOperationQB;
import cn.com.veltabex.VeltabexTrack;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.fourthline.cling.android.AndroidUpnpService;

public class DLNAPlayerActivity extends DLNACommonActivity implements View.OnClickListener, GestureDetector.OnGestureListener {
    /**
     * Built in onCreate with this activity as its listener, so the fling callback arrives in
     * onFling below.
     */
    private GestureDetector detector;

    /**
     * Last position the user dragged the position bar to. It is sent to the player only when the
     * drag ends, not at every intermediate step.
     */
    protected int mSeekBarLastChangedValue = 0;
    /**
     * Time in epoch milliseconds of the last interaction with the volume panel. The hide timer
     * measures the seven-second idle period from this value, so updating it keeps the panel open.
     */
    protected long mLastTouchVolumeLayoutTime = 0;
    /**
     * Exists only while the volume panel is shown. showVolumeLayout creates it when opening the
     * panel and cancels and clears it when closing.
     */
    protected Timer mVolumeLayoutTimer = null;
    private RelativeLayout mVolumeLayout = null;
    private RelativeLayout mTitleLayout = null;
    private RelativeLayout mWrapperLayout = null;
    private Button modeButton;
    private Button prevButton;
    /**
     * Holds the result of bindService. Both backToParent and onDestroy check it and reset it, so
     * the service is unbound at most once whichever path closes the screen.
     */
    public Boolean IsBindService = false;

    /**
     * Handler message codes for album art results. Codes 1 (hide the waiting dialog) and 3 (select
     * list song arg1) are handled as bare numbers.
     */
    public static final int HANDLE_ALBUM_IMAGE_OK = 5;
    public static final int HANDLE_ALBUM_IMAGE_FAIL = 6;

    /**
     * Hosts LrcShowActivity inside this screen so its window can be shown as a ViewPager page. It
     * is created in onCreate before initControls needs it and destroyed in onDestroy.
     */
    LocalActivityManager lacmanager = null;

    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity, and
     * handleMessage can touch views directly. Background work reports back here by message code.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hideWaitingDialog();
                    break;
                case 3:
                    Log.i("1", "msg.arg1=" + msg.arg1);
                    selectListSong(msg.arg1);
                    break;
                case HANDLE_ALBUM_IMAGE_FAIL: {
                    ImageView wrapperImage = (ImageView) findViewById(R.id.player_wrapper_imageview);
                    ImageView wrapperImage_album = (ImageView) findViewById(R.id.player_wrapper_imageview_album);
                    // Clearing the tag matters because the OK branch skips a bitmap whose title
                    // already equals the tag. With the tag cleared, a later success for the same
                    // title is displayed again instead of being ignored.
                    wrapperImage_album.setTag("");
                    wrapperImage.setVisibility(View.VISIBLE);
                    wrapperImage_album.setVisibility(View.INVISIBLE);
                    wrapperImage.setBackgroundResource(R.drawable.player_wrapper);
                }
                break;
                case HANDLE_ALBUM_IMAGE_OK: {
                    String path = msg.getData().getString("imagepath");
                    String title = msg.getData().getString("title");
                    Log.i("1", "HANDLE_ALBUM_IMAGE,path=" + path + ",title=" + title);
                    // A result is dropped when it is incomplete or arrives for a song that is no
                    // longer playing. For example, art for song A that arrives after the user
                    // skipped to song B fails the title check below and leaves the view unchanged.
                    if (path == null || title == null)
                        break;
                    if (app.playingSong < 0 || app.playingSong >= app.playingSongsArray.size())
                        break;
                    if (!app.playingSongsArray.get(app.playingSong).title.equals(title))
                        break;

                    Bitmap bmp = BitmapUtil.ReadBitmapfromfile(path);
                    ImageView wrapperImage = (ImageView) findViewById(R.id.player_wrapper_imageview);
                    ImageView wrapperImage_album = (ImageView) findViewById(R.id.player_wrapper_imageview_album);

                    // The tag records which title's art is showing. A second OK message for the
                    // same title leaves the view as it is. A null bitmap, for example from an
                    // unreadable file, changes nothing.
                    if (bmp != null && (wrapperImage_album.getTag() == null || !wrapperImage_album.getTag().equals(title))) {
                        wrapperImage_album.setTag(title);
                        wrapperImage_album.setVisibility(View.VISIBLE);
                        wrapperImage.setVisibility(View.INVISIBLE);
                        wrapperImage_album.setImageBitmap(bmp);
                    }
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come first so findViewById works. The LocalActivityManager must be
        // created and dispatched before initControls, because getView starts the lyrics activity
        // through it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlnaplayer);
        lacmanager = new LocalActivityManager(this, true);
        lacmanager.dispatchCreate(savedInstanceState);
        mViewToShowPopup = findViewById(R.id.player_layout);
        // Binds through the application context, and both unbind paths also use the application
        // context, so the connection is released against the same context that created it.
        IsBindService = getApplicationContext().bindService(new Intent(this, DLNAUpnpService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        initControls();
        detector = new GestureDetector(this);
    }

    private void initControls() {
        // May be null when no remote device is selected. Each use below substitutes 0, false or
        // the default icon in that case.
        DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) app.getCurrentDeviceObject(false);

        setNavTitle();

        Button backButton = (Button) findViewById(R.id.player_nav_button_back);
        backButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        backButton.setOnClickListener(this);

        Button playerButton = (Button) findViewById(R.id.player_nav_button_player);
        playerButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        playerButton.setOnClickListener(this);


        mVolumeLayout = (RelativeLayout) findViewById(R.id.player_layout_volume);
        mVolumeLayout.setVisibility(View.INVISIBLE);

        mWrapperLayout = (RelativeLayout) findViewById(R.id.player_layout_wrapper);
        mWrapperLayout.setOnClickListener(this);

        SeekBar volSeekBar = (SeekBar) findViewById(R.id.player_seebar_volume);
        // The slider range differs by mode. Locally it is 0 up to the music stream's maximum, as
        // set in InitAudioLocalData. For a remote device it is fixed at 0 to 100.
        if (app.IsLocalPlayer) {
            InitAudioLocalData();
            setAudioLocalVolTimer();
        } else {
            volSeekBar.setMax(100);
            setPlayerVolumeControls(curPlayer == null ? 0 : curPlayer.volume);
        }

        volSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Volume is sent once, when the finger lifts, rather than for every step of the drag.
            // Refreshing the touch time then keeps the panel open for another seven seconds.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (app.IsLocalPlayer) {
                    setStreamVolume(seekBar.getProgress());
                } else
                    setPlayerVolume(seekBar.getProgress());

                mLastTouchVolumeLayoutTime = Calendar.getInstance().getTimeInMillis();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only programmatic changes reach this branch, for example the local volume timer
                // reacting to the hardware volume keys. Such a change opens the panel, or restarts
                // its idle countdown if the panel is already visible, so the user sees the new
                // level.
                if (!fromUser) {
                    if (mVolumeLayout.getVisibility() == View.VISIBLE)
                        mLastTouchVolumeLayoutTime = Calendar.getInstance().getTimeInMillis();
                    else
                        showVolumeLayout();
                }
            }
        });

        mTitleLayout = (RelativeLayout) findViewById(R.id.player_layout_title);
        mTitleLayout.setOnClickListener(this);

        Button favoriteButton = (Button) findViewById(R.id.player_button_favorite);
        favoriteButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        favoriteButton.setOnClickListener(this);
        // The favorite button is hidden for the remote, classical archives and Veltabex playlist
        // types and shown for all other types.
        favoriteButton.setVisibility((app.playingFolderType == DLNAConstant.PlayListType.PLT_REMOTE || app.playingFolderType == DLNAConstant.PlayListType.PLT_CLASSICAL_ARCHIVES || app.playingFolderType == DLNAConstant.PlayListType.PLT_VELTABEX) ? View.INVISIBLE : View.VISIBLE);

        Button muteButton = (Button) findViewById(R.id.player_button_mute);
        muteButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        muteButton.setOnClickListener(this);

        alubm_image_change();

        modeButton = (Button) findViewById(R.id.player_button_playmode);
        modeButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        modeButton.setOnClickListener(this);

        prevButton = (Button) findViewById(R.id.player_button_prev);
        prevButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        prevButton.setOnClickListener(this);

        Button playButton = (Button) findViewById(R.id.player_button_play);
        playButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        playButton.setOnClickListener(this);

        Button nextButton = (Button) findViewById(R.id.player_button_next);
        nextButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        nextButton.setOnClickListener(this);

        Button listButton = (Button) findViewById(R.id.player_button_playlist);
        listButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        listButton.setOnClickListener(this);


        SeekBar posSeekBar = (SeekBar) findViewById(R.id.player_seebar_position);

        if (app.IsLocalPlayer) {
            // Locally, a position is shown only while the service reports playing or paused. Any
            // other status resets the bar and both labels to 0.
            if (app.mService.GetPlayStatus() != MediaConstant.playstatus.playing && app.mService.GetPlayStatus() != MediaConstant.playstatus.pause)
                setPlayerPostionControls(0, 0);
            else
                setPlayerPostionControls((int) app.mService.GetPlayPosition(), (int) app.mService.GetPlayDuration());
        } else {
            setPlayerPostionControls(curPlayer == null ? 0 : curPlayer.position, curPlayer == null ? 0 : curPlayer.trackDuration);
        }

        posSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A max of 0 means there is no duration, for example when nothing is loaded.
                // Seeking is then skipped so the player is never sent a position inside an empty
                // range.
                if (seekBar.getMax() > 0)
                    setPlayerPosition(mSeekBarLastChangedValue);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar.getMax() > 0 && fromUser)
                    mSeekBarLastChangedValue = progress;
            }
        });

        // An index of -1 means no playing entry. In that case deletedPlayingItem, which
        // clickFavoriteButton sets when the playing song is unfavorited out of a favorites list,
        // keeps the bar showing that song.
        if (app.playingSong >= 0) {
            DLNAMusicItem song = app.playingSongsArray.get(app.playingSong);
            setPlayerBarControls(song);
        } else if (app.deletedPlayingItem != null) {
            setPlayerBarControls(app.deletedPlayingItem);
        }

        // The lyrics pager is built only for non-radio playlist types. Page 0 is a placeholder
        // whose tap toggles the volume panel, reached through the app's current activity. Page 1
        // is LrcShowActivity's window, embedded through the local activity manager.
        if (app.playingFolderType != DLNAConstant.PlayListType.PLT_RADIO && app.playingFolderType != DLNAConstant.PlayListType.PLT_SHOUTCAST && app.playingFolderType != DLNAConstant.PlayListType.PLT_RADIO_FAVORITE && app.playingFolderType != DLNAConstant.PlayListType.PLT_RADIO_CUSTOM) {
            // 歌词
            ViewPager viewPager = (ViewPager) findViewById(R.id.lrc_viewpager);
            viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
            ArrayList<View> viewlist = new ArrayList<View>();

            View v = View.inflate(this, R.layout.lrcview1, null);
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.lrcview_nolrc);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("WiFiMusic", "Click to showVolumeLayout !");
                    ((DLNAPlayerActivity) DLNAConstant.app.currentActivity).showVolumeLayout();
                }
            });
            viewlist.add(v);
            Intent lrcIntent = new Intent(this, LrcShowActivity.class);
            viewlist.add(getView("B", lrcIntent));
            viewPager.setAdapter(new MyPagerAdapter(viewlist));
            viewPager.setCurrentItem(0);
        }
    }

    private View getView(String id, Intent intent) {
        // Starts the activity under the given id in the local manager, or returns the one already
        // running under that id. The window's decor view is returned so it can be added to the
        // pager like any other view.
        return lacmanager.startActivity(id, intent).getDecorView();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_nav_button_back:
                backToParent();
                break;
            case R.id.player_nav_button_player:
                showPlayerList();
                break;
            case R.id.player_layout_wrapper:
                Log.i("WiFiMusic", "click !");
                showVolumeLayout();
                break;
            case R.id.player_button_favorite:
                clickFavoriteButton((Button) v);
                break;
            case R.id.player_button_mute: {
                DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) app.getCurrentDeviceObject(false);
                // Mute hides the volume panel and flips the current mute state. Locally the state
                // comes from app.IsLocalMute, remotely from the device's isMute. With no remote
                // device the tap only hides the panel.
                mVolumeLayout.setVisibility(View.GONE);
                if (app.IsLocalPlayer)
                    setPlayerMute(!app.IsLocalMute);
                else if (curPlayer != null)
                    setPlayerMute(!curPlayer.isMute);
            }
            break;
            case R.id.player_button_playmode:
                changePlayMode();
                break;
            case R.id.player_button_prev:
                playPrevSong(true);
                break;
            case R.id.player_button_play:
                playPauseSong();
                break;
            case R.id.player_button_next:
                playNextSong(true);
                break;
            case R.id.player_button_playlist:
                showPlayingList();
                break;
            case R.id.player_layout_volume:
                Log.i("WiFiMusic", "touch volume layout ! ");
                // Any touch on the panel restarts its seven-second idle countdown without toggling
                // its visibility.
                mLastTouchVolumeLayoutTime = Calendar.getInstance().getTimeInMillis();
                break;
            default:
                break;
        }
    }

    /**
     * The title is the phone's model name in local mode. For a remote device, customName is used
     * when its status is INVALID_STATUS and friendlyName otherwise. The title is empty when no
     * device is selected.
     */
    public void setNavTitle() {
        TextView titleTextView = (TextView) findViewById(R.id.player_nav_textview);
        DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) app.getCurrentDeviceObject(false);
        if (app.IsLocalPlayer) {
            titleTextView.setText(Build.MODEL);
        } else if (curPlayer == null) {
            titleTextView.setText("");
        } else {
            titleTextView.setText(curPlayer.status == DLNAPlayerDevice.INVALID_STATUS ? curPlayer.customName : curPlayer.friendlyName);
        }
    }

    /**
     * Toggles between the volume panel and the title bar. Opening the panel starts a timer that
     * ticks at once and then every 1000 ms. A tick that finds at least 7000 ms since the last
     * touch posts this method back to the UI thread, where the visible branch hides the panel and
     * cancels the timer. Example: touches at 0 s and at 3 s mean the panel closes on the first
     * tick at or after 10 s.
     */
    public void showVolumeLayout() {
        if (mVolumeLayout.getVisibility() == View.INVISIBLE) {
            mVolumeLayout.setVisibility(View.VISIBLE);
            mTitleLayout.setVisibility(View.INVISIBLE);
            mLastTouchVolumeLayoutTime = Calendar.getInstance().getTimeInMillis();
            mVolumeLayoutTimer = new Timer();
            mVolumeLayoutTimer.schedule(new TimerTask() {
                public void run() {
                    long nowTime = Calendar.getInstance().getTimeInMillis();
                    if (nowTime - mLastTouchVolumeLayoutTime >= 7000)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showVolumeLayout();
                            }
                        });
                }
            }, 0, 1000);
        } else {
            mVolumeLayout.setVisibility(View.INVISIBLE);
            mTitleLayout.setVisibility(View.VISIBLE);
            if (mVolumeLayoutTimer != null) {
                mVolumeLayoutTimer.cancel();
                mVolumeLayoutTimer = null;
            }
        }
    }

    public void setPlayerMuteControls(boolean isMute) {
        Button muteButton = (Button) findViewById(R.id.player_button_mute);
        muteButton.setBackgroundResource(isMute ? R.drawable.player_mute : R.drawable.player_not_mute);
    }

    /**
     * The max is set to 100 again here because this method serves the remote 0–100 scale,
     * including when onPlayerChanged switches devices.
     */
    public void setPlayerVolumeControls(int volume) {
        SeekBar volSeekBar = (SeekBar) findViewById(R.id.player_seebar_volume);
        volSeekBar.setMax(100);
        volSeekBar.setProgress(volume);
    }

    public void setPlayerPostionControls(int target, int duration) {
        // Radio and stream playlist types have no meaningful position. For them the bar and both
        // time labels are hidden, although their values are still written.
        int visibility = (((app.playingFolderType == DLNAConstant.PlayListType.PLT_RADIO || app.playingFolderType == DLNAConstant.PlayListType.PLT_SHOUTCAST || app.playingFolderType == DLNAConstant.PlayListType.PLT_RADIO_FAVORITE || app.playingFolderType == DLNAConstant.PlayListType.PLT_RADIO_CUSTOM)) ? View.INVISIBLE : View.VISIBLE);
        SeekBar posSeekBar = (SeekBar) findViewById(R.id.player_seebar_position);
        posSeekBar.setMax(duration);
        posSeekBar.setProgress(target);
        posSeekBar.setVisibility(visibility);

        TextView posTextView = (TextView) findViewById(R.id.player_textview_position);
        posTextView.setTextColor(0xffffffff);
        posTextView.setText(DLNAConstant.getPositionText(target));
        posTextView.setVisibility(visibility);

        TextView durTextView = (TextView) findViewById(R.id.player_textview_duration);
        durTextView.setTextColor(0xffffffff);
        durTextView.setText(DLNAConstant.getPositionText(duration));
        durTextView.setVisibility(visibility);
    }

    /**
     * Picks the mode, play/pause, favorite and mute icons for the given song and fills the title
     * and artist. A null song gives empty texts, the play icon and the unchecked favorite.
     * Locally, every service status other than playing shows the play icon. Remotely, the pause
     * icon appears only for TS_PLAYING with both a song and a device present.
     */
    public void setPlayerBarControls(DLNAMusicItem song) {
        DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) app.getCurrentDeviceObject(false);

        int modeImageId;
        int stateImageId;
        int favImageId;
        int muteImageId;

        if (app.IsLocalPlayer) {
            modeImageId = DLNAConstant.getPlayModeImageId(app.playMode);
            if (app.mService.GetPlayStatus() != MediaConstant.playstatus.playing)
                stateImageId = R.drawable.player_play;
            else
                stateImageId = R.drawable.player_pause;
            favImageId = (song != null && song.isFavorite ? R.drawable.player_favorite_checked : R.drawable.player_favorite);
            muteImageId = (!app.IsLocalMute ? R.drawable.player_not_mute : R.drawable.player_mute);
        } else {
            modeImageId = DLNAConstant.getPlayModeImageId(app.playMode);
            stateImageId = (song != null && curPlayer != null && curPlayer.transportState == DLNAPlayerDevice.TransState.TS_PLAYING ? R.drawable.player_pause : R.drawable.player_play);
            favImageId = (song != null && curPlayer != null && song.isFavorite ? R.drawable.player_favorite_checked : R.drawable.player_favorite);
            muteImageId = (curPlayer != null && curPlayer.isMute ? R.drawable.player_mute : R.drawable.player_not_mute);
        }
        TextView titleTV = (TextView) findViewById(R.id.player_textview_title);
        titleTV.setText(song == null ? "" : song.title);

        // Artwork is chosen from app.playingSong, not from the song argument. When the bar shows
        // deletedPlayingItem, the artwork therefore follows the playing index rather than that
        // item.
        alubm_image_change();
        TextView artistTV = (TextView) findViewById(R.id.player_textview_artist);
        artistTV.setText(song == null ? "" : song.artist);

        Button favoriteButton = (Button) findViewById(R.id.player_button_favorite);
        favoriteButton.setBackgroundResource(favImageId);

        Button muteButton = (Button) findViewById(R.id.player_button_mute);
        muteButton.setBackgroundResource(muteImageId);

        modeButton = (Button) findViewById(R.id.player_button_playmode);
        modeButton.setBackgroundResource(modeImageId);

        Button stateButton = (Button) findViewById(R.id.player_button_play);
        stateButton.setBackgroundResource(stateImageId);
    }

    /**
     * The order of checks differs between the two branches. While a song is playing, the "is it a
     * favorite inside a favorites list" test runs before the state change. It moves the song out
     * of the playing index, setting -1 in the app and in an open play list screen, and parks it in
     * deletedPlayingItem. The parked branch runs the same test after the change. If the item is a
     * favorite again, the index is set to 0 and the parked item is cleared. The icon reads
     * isFavorite after the change call.
     */
    private void clickFavoriteButton(Button favBtn) {

        if (app.playingSong >= 0) {
            DLNAMusicItem song = app.playingSongsArray.get(app.playingSong);

            if (song.isFavorite && (song.parentID.equals("Favorite") || song.parentID.equals("RadioFavorite"))) {
                Log.i("1", "clickFavoriteButton1");
                app.playingSong = -1;
                if (app.currentActivity != null) {
                    if (app.currentActivity instanceof DLNAPlayListActivity) {
                        DLNAPlayListActivity playListActivity = (DLNAPlayListActivity) app.currentActivity;
                        playListActivity.mPlayingItem = -1;
                    }
                }
                app.deletedPlayingItem = song;
            }

            // A null filePath selects the radio favorite path. Songs with a file go through the
            // regular favorite path.
            if (song.filePath == null) {
                Log.i("1", "clickFavoriteButton2");
                changeRadioFavoriteState(song);
            } else
                changeFavoriteState(song);
            favBtn.setBackgroundResource(song.isFavorite ? R.drawable.player_favorite_checked : R.drawable.player_favorite);
        } else if (app.deletedPlayingItem != null) {
            if (app.deletedPlayingItem.filePath == null)
                changeRadioFavoriteState(app.deletedPlayingItem);
            else
                changeFavoriteState(app.deletedPlayingItem);
            favBtn.setBackgroundResource(app.deletedPlayingItem.isFavorite ? R.drawable.player_favorite_checked : R.drawable.player_favorite);

            if (app.deletedPlayingItem.isFavorite && (app.deletedPlayingItem.parentID.equals("Favorite") || app.deletedPlayingItem.parentID.equals("RadioFavorite"))) {
                app.playingSong = 0;
                if (app.currentActivity != null) {
                    if (app.currentActivity instanceof DLNAPlayListActivity) {
                        DLNAPlayListActivity playListActivity = (DLNAPlayListActivity) app.currentActivity;
                        playListActivity.mPlayingItem = 0;
                    }
                }
                app.deletedPlayingItem = null;
            }
        }
    }

    private void backToParent() {
        try {
            // The unbind is guarded by the flag and wrapped in try/catch, so a failed unbind still
            // lets finish() run.
            if (IsBindService) {
                getApplicationContext().unbindService(mServiceConnection);
                IsBindService = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Only the first back press counts, since repeats are ignored. If the waiting dialog is
        // showing, it is dismissed and the screen stays. Otherwise the screen unbinds and
        // finishes. Both cases still pass the key to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (isShowingWaitingDialog())
                hideWaitingDialog();
            else
                backToParent();
            ret = super.onKeyDown(keyCode, event);
        } else
            ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    public void onPlayerChanged(DLNAPlayerDevice newPlayer, DLNAPlayerDevice oldPlayer) {
        super.onPlayerChanged(newPlayer, oldPlayer);
        // Title and volume slider are refreshed only on an actual switch of device. A notification
        // about the same device changes neither.
        if (newPlayer != oldPlayer) {
            setNavTitle();
            setPlayerVolumeControls(newPlayer.volume);
        }
    }

    private void changePlayMode() {
        // Cycles through the modes and wraps. With PM_COUNT equal to n, mode n-1 becomes 0. The
        // new mode is saved through writeLocalData under "PlayMode" and announced with a toast.
        app.playMode += 1;
        app.playMode %= DLNAConstant.PlayMode.PM_COUNT;
        app.writeLocalData("PlayMode", null);
        Toast.makeText(this, DLNAConstant.getPlayModeName(app.playMode), Toast.LENGTH_SHORT).show();
        modeButton.setBackgroundResource(DLNAConstant.getPlayModeImageId(app.playMode));
    }

    public void handleTransportStateChanged(byte newState) {
        super.handleTransportStateChanged(newState);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings count only inside a vertical band of the wrapper layout. The start must lie
        // between 75 px below its top and 50 px above its bottom, and the end between 100 px below
        // its top and 75 px above its bottom. A fling outside that band is consumed with no
        // action.
        if (e1.getY() < mWrapperLayout.getTop() + 75 || e1.getY() > mWrapperLayout.getBottom() - 50 || e2.getY() < mWrapperLayout.getTop() + 100 || e2.getY() > mWrapperLayout.getBottom() - 75) {
            return true;
        }

        // The threshold is 150 dp converted to pixels, so the required swipe length is the same
        // physical size on any screen density. For example, where 150 dp is 300 px, a swipe from
        // y=400 to y=750 moves 350 px down and plays the next song.
        int minDistance = DLNAConstant.dip2px(this, 150);
        if (e2.getY() - e1.getY() > minDistance) {
            playNextSong(true);
        } else if (e2.getY() - e1.getY() < minDistance * -1) {
            playPrevSong(true);
        } else {
            Log.i("WiFiMusic", "just click !");
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Stores the bound service in the inherited mUpnpService while connected and clears it when
     * the connection drops.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            mUpnpService = (AndroidUpnpService) service;
            Log.i("WiFiMusic", "onServiceConnected");
        }

        public void onServiceDisconnected(ComponentName className) {
            mUpnpService = null;
            Log.i("WiFiMusic", "onServiceDisconnected");
        }

    };

    /**
     * Chooses the artwork in a fixed order. First, a remote library song with an album URI is
     * fetched remotely. Then radio types get the radio picture. Veltabex tracks get their album's
     * large bitmap, fetched if missing. Other playing songs get the art of the local album
     * containing their title. With no playing song the default picture is shown.
     */
    public void alubm_image_change() {
        ImageView wrapperImage = (ImageView) findViewById(R.id.player_wrapper_imageview);
        ImageView wrapperImage_album = (ImageView) findViewById(R.id.player_wrapper_imageview_album);

        // With library type 2 and an album URI, the image is fetched remotely and this call
        // changes no view. With no playing index there is no song to fetch for.
        if (app.libraryType == DLNAConstant.LibraryType.LT_REMOTE && app.playingSong >= 0) {
            DLNAMusicItem song = app.playingSongsArray.get(app.playingSong);
            if (song != null && song.album_uri != null) {
                AbtainAlbumImage.GetRemoteImage(song);
                return;
            } else if (song.album_uri == null) {
                Log.i("1", "song.album_uri == null");
            }
        }

        if (app.playingFolderType == DLNAConstant.PlayListType.PLT_RADIO || app.playingFolderType == DLNAConstant.PlayListType.PLT_SHOUTCAST || app.playingFolderType == DLNAConstant.PlayListType.PLT_RADIO_FAVORITE || app.playingFolderType == DLNAConstant.PlayListType.PLT_RADIO_CUSTOM) {
            wrapperImage.setVisibility(View.VISIBLE);
            wrapperImage_album.setVisibility(View.INVISIBLE);
            wrapperImage.setBackgroundResource(R.drawable.player_wrapper_radio);
        } else if (app.playingFolderType == DLNAConstant.PlayListType.PLT_VELTABEX) {
            wrapperImage_album.setVisibility(View.VISIBLE);
            wrapperImage.setVisibility(View.INVISIBLE);
            // Veltabex items are read as VeltabexTrack. A cached large bitmap is shown at once.
            // Otherwise a fetch thread starts unless IsGettingLargeBitmap says a fetch is already
            // under way.
            if (((VeltabexTrack) app.playingSongsArray.get(app.playingSong)).album.image.largebmp != null)
                wrapperImage_album.setImageBitmap(((VeltabexTrack) app.playingSongsArray.get(app.playingSong)).album.image.largebmp);
            else {
                if (!((VeltabexTrack) app.playingSongsArray.get(app.playingSong)).album.image.IsGettingLargeBitmap)
                    new Thread(new Runnable() {
                        public void run() {
                            Log.i("1", "Veltabex,image OKaaaa...");
                            // When this screen is not yet the app's current activity, the thread
                            // waits 100 ms once before fetching. It does not check again.
                            if (DLNAConstant.app.currentActivity != DLNAPlayerActivity.this) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // app.playingSong is read when the thread runs, not when it was
                            // started. If the song changed in between, the album of the newer song
                            // is requested.
                            HttpOperationQB.GetImage(DLNAPlayerActivity.this, ((VeltabexTrack) app.playingSongsArray.get(app.playingSong)).album, app.playingSong, 1);
                        }
                    }).start();
            }
        } else if (app.playingSong >= 0) {
            Log.i("1", "app.playingSong=" + app.playingSong);
            DLNAMusicItem song = app.playingSongsArray.get(app.playingSong);
            Boolean found = false;
            int index = -1;
            if (song != null) {
                Log.i("1", "app.playingSong1");
                // Linear search over the albums. index counts the albums visited, and both loops
                // stop at the first title match. Matching is by title only, so a title that exists
                // in two albums resolves to the first. Example: albums [A, B] with the song only
                // in B gives index 1. With no match, found stays false and index is never read.
                for (DLNAMusicAlbum album : app.AlbumArray) {
                    index++;
                    for (DLNAMusicItem item : album.MusicItem) {
                        if (item.title.equals(song.title)) {
                            found = true;
                            break;
                        }
                    }
                    if (found)
                        break;
                }
            }
            if (found) {
                Log.i("1", "app.playingSong2");
                if (app.AlbumArray.get(index).album_art != null) {
                    Log.i("1", "app.playingSong3");
                    wrapperImage_album.setVisibility(View.VISIBLE);
                    wrapperImage.setVisibility(View.INVISIBLE);
                    wrapperImage_album.setImageBitmap(app.AlbumArray.get(index).album_art);
                } else {
                    Log.i("1", "app.playingSong4");
                    wrapperImage.setVisibility(View.VISIBLE);
                    wrapperImage_album.setVisibility(View.INVISIBLE);
                    // The default picture is set as an image bitmap here. The handler's failure
                    // branch instead sets it as a background resource on the same view.
                    wrapperImage.setImageBitmap(BitmapByte.DrawableToBitmap(getResources().getDrawable(R.drawable.player_wrapper)));
                }
            } else {
                Log.i("1", "app.playingSong3");
                wrapperImage.setVisibility(View.VISIBLE);
                wrapperImage_album.setVisibility(View.INVISIBLE);
                wrapperImage.setImageBitmap(BitmapByte.DrawableToBitmap(getResources().getDrawable(R.drawable.player_wrapper)));
            }
        } else {
            wrapperImage.setVisibility(View.VISIBLE);
            wrapperImage_album.setVisibility(View.INVISIBLE);
            wrapperImage.setImageBitmap(BitmapByte.DrawableToBitmap(getResources().getDrawable(R.drawable.player_wrapper)));
        }
    }

    /**
     * Obtained in InitAudioLocalData. setStreamVolume and the local volume timer both use it, and
     * initControls runs InitAudioLocalData before starting that timer.
     */
    AudioManager audioManager;

    public void InitAudioLocalData() {
        SeekBar volSeekBar = (SeekBar) findViewById(R.id.player_seebar_volume);
        int currentVolume;
        if (audioManager == null)
            audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volSeekBar.setProgress(currentVolume);
        app.LocalVolume = currentVolume;
        // Both the current and previous volume start at the system value. The mute flag means a
        // volume of 0, not a separate muted state.
        app.PreLocalVolume = currentVolume;

        if (app.LocalVolume > 0)
            app.IsLocalMute = false;
        else
            app.IsLocalMute = true;
    }

    public void setStreamVolume(int vol) {
        // Flag 0 changes the stream without the system's own volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);

        // The previous level is kept before the new one is stored. Example: going from 5 to 0
        // leaves PreLocalVolume 5, LocalVolume 0, IsLocalMute true and the mute icon shown.
        app.PreLocalVolume = app.LocalVolume;
        app.LocalVolume = vol;

        if (app.LocalVolume > 0)
            app.IsLocalMute = false;
        else
            app.IsLocalMute = true;

        SeekBar volSeekBar = (SeekBar) findViewById(R.id.player_seebar_volume);
        Button muteButton = (Button) findViewById(R.id.player_button_mute);
        muteButton.setBackgroundResource(vol == 0 ? R.drawable.player_mute : R.drawable.player_not_mute);

        volSeekBar.setProgress(vol);
    }

    Timer audioVolTimer;

    /**
     * Starts only once per activity because of the null check. Every 500 ms it compares the system
     * music volume with app.LocalVolume. It skips a tick while the fade thread is adjusting
     * volume, so the slider does not follow fade steps. Differences are applied on the UI thread
     * and only in local mode. Example: a hardware key raising the volume from 7 to 8 sets
     * PreLocalVolume 7 and LocalVolume 8 and moves the slider. That programmatic change in turn
     * opens the volume panel.
     */
    public void setAudioLocalVolTimer() {
        if (audioVolTimer == null) {
            audioVolTimer = new Timer();
            audioVolTimer.schedule(new TimerTask() {
                public void run() {
                    if (DLNAConstant.app.mService.GetMediaControl().mAudioFadeThread.IsAdjustingVolume)
                        return;

                    final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (app.LocalVolume != currentVolume)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (app.IsLocalPlayer) {
                                    app.PreLocalVolume = app.LocalVolume;
                                    app.LocalVolume = currentVolume;
                                    if (app.LocalVolume > 0)
                                        app.IsLocalMute = false;
                                    else
                                        app.IsLocalMute = true;

                                    SeekBar volSeekBar = (SeekBar) findViewById(R.id.player_seebar_volume);
                                    volSeekBar.setProgress(currentVolume);
                                }
                            }
                        });
                }
            }, 0, 500); // 0.5s
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the polling thread, which would otherwise keep posting slider updates
        // for a destroyed screen.
        if (audioVolTimer != null) {
            audioVolTimer.cancel();
            audioVolTimer = null;
        }
        // Closed another way than backToParent (back over the waiting dialog, the system), the
        // screen still lets go of the service here.
        if (IsBindService) {
            getApplicationContext().unbindService(mServiceConnection);
            IsBindService = false;
        }
        // The lyrics page hosted in the pager goes with the screen.
        lacmanager.dispatchDestroy(isFinishing());
        app.lrcactivity = null;
    }

    /**
     * Serves a fixed list of prebuilt views. instantiateItem adds the view to the pager and
     * returns the view itself as the page key, which is why isViewFromObject compares by identity.
     * destroyItem removes it, but the list keeps it, so a page that returns is the same instance.
     * Pager state is neither saved nor restored.
     */
    public class MyPagerAdapter extends PagerAdapter {

        List<View> list = new ArrayList<View>();

        public MyPagerAdapter(ArrayList<View> list) {
            super();
            // The list passed in replaces the initial empty one, and the adapter keeps a reference
            // to it rather than a copy.
            this.list = list;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager pViewPager = ((ViewPager) container);
            pViewPager.removeView(list.get(position));
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ViewPager pViewPager = ((ViewPager) container);
            pViewPager.addView(list.get(position));
            return list.get(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

    }

}
