package cn.com.valrera.wifimusic.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import cn.com.valrera.wifimusic.activity.DLNAPlayListActivity;
import cn.com.valrera.wifimusic.activity.DLNAPlayerActivity;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.object.DLNACommonActivity;
import cn.com.valrera.wifimusic.util.UIUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.VlcMediaPlayer;

public class MediaControl {
    /**
     * Path last started by Prepare; empty until then, so the first Play takes the load branch. Its
     * prefix decides which player Pause, Stop and the fade setters act on.
     */
    String playPath = "";
    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private VlcMediaPlayer mVlcMediaPlayer;
    /**
     * Starts at 0, which matches no MediaConstant.playstatus code, until the first play or stop
     * sets it.
     */
    private int playStatus;
    public AudioFadeThread mAudioFadeThread = new AudioFadeThread();
    /**
     * Static polling timer of the latest stream start; getTimer returns null until a stream has
     * been played.
     */
    private static Timer timer;
    public static Timer getTimer() {
        if(timer == null)
            return null;
        return timer;
    }
    public MediaControl(Context context) {
        mContext = context;
        mMediaPlayer = new MediaPlayer();
        try {
            mVlcMediaPlayer = new VlcMediaPlayer(mContext);
        } catch (LibVlcException e) {
            e.printStackTrace();
        }
        // Started here so the fade loop lives as long as this object; it only acts once a setter
        // gives it a volume.
        mAudioFadeThread.start();
        
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playCompletion();
            }
        });
    }

    /**
     * Called when MediaPlayer finishes a track: marks stop, reports it, then advances to the next
     * song on the UI thread through the front DLNACommonActivity, or the library activity when
     * another screen is in front. Nothing advances when no activity is current.
     */
    private void playCompletion() {
        playStatus = MediaConstant.playstatus.stop;
        NotifyActivity();
        WiFiMusicApp app = ((WiFiMusicApp) mContext);
        if (app.currentActivity != null) {
            final DLNACommonActivity activity;
            if (app.currentActivity instanceof DLNACommonActivity) {
                activity = (DLNACommonActivity) app.currentActivity;
            } else {
                activity = app.libraryActivity;
            }
            app.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.playNextSong(false);
                }
            });
        }
    }

    /**
     * Returns false only when a previous load is still preparing; an exception is printed and
     * still yields true.
     */
    public Boolean Play(String path) {
        try {
            Log.i("1", "MediaControl:Play...");
            // Same path and not stopped: this is a pause/resume toggle, by whichever player plays
            // it. Anything else loads the path anew.
            if (playPath.equals(path)&&playStatus!=MediaConstant.playstatus.stop) {
                // Either player counts, so a stream playing in VLC is paused by this branch too.
                if (mMediaPlayer.isPlaying() || mVlcMediaPlayer.isPlaying()) {
                    playStatus = MediaConstant.playstatus.pause;
                    // Current and maximum music volume are saved as the fade start level and as
                    // the thresholds the fade loop reads.
                    DLNAConstant.app.PauseMaxVolume = ((AudioManager) mContext
                            .getSystemService(Context.AUDIO_SERVICE))
                            .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    DLNAConstant.app.PauseVolume = ((AudioManager) mContext
                            .getSystemService(Context.AUDIO_SERVICE))
                            .getStreamVolume(AudioManager.STREAM_MUSIC);
                    mAudioFadeThread.setFadeVolume_pause(DLNAConstant.app.PauseVolume);
                } else {
                    playStatus = MediaConstant.playstatus.playing;
                    DLNAConstant.app.PauseMaxVolume = ((AudioManager) mContext
                            .getSystemService(Context.AUDIO_SERVICE))
                            .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    DLNAConstant.app.PauseVolume = ((AudioManager) mContext
                            .getSystemService(Context.AUDIO_SERVICE))
                            .getStreamVolume(AudioManager.STREAM_MUSIC);
                    mAudioFadeThread.setFadeVolume_play(DLNAConstant.app.PauseVolume);
                }

                // VLC is paused or resumed directly here; MediaPlayer is paused or started by the
                // fade thread instead.
                if (mVlcMediaPlayer.isPlaying()) {
                    mVlcMediaPlayer.pause();
                } else if (playPath.startsWith("mms://") || playPath.startsWith("http://")) {
                    mVlcMediaPlayer.start();
                }
                NotifyActivity();
            } else {
                NotifyActivity_loadlrc();
                
                // A second load while one is still preparing is refused.
                if (playStatus == MediaConstant.playstatus.prepare)
                    return false;
                playStatus = MediaConstant.playstatus.prepare;
                // Cancels the player screen's position timer before the track changes.
                if(DLNAConstant.app.currentActivity instanceof DLNAPlayerActivity)
                {
                    ((DLNACommonActivity)DLNAConstant.app.currentActivity).cancelPositionTimer();
                }
                if (path.startsWith("mms://") || path.startsWith("http://")) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                        mMediaPlayer.reset();
                    }
                    // Stream path: the status goes to stop, and Prepare then sets prepare and
                    // playing itself.
                    playStatus = MediaConstant.playstatus.stop;
                    mVlcMediaPlayer.stop();
                    mVlcMediaPlayer.reset();
                } else {
                    if (mVlcMediaPlayer.isPlaying()) {
                        mVlcMediaPlayer.stop();
                        mVlcMediaPlayer.reset();
                    }
                    // Non-stream path: MediaPlayer is stopped and reset in every case, so
                    // setDataSource in Prepare finds it idle.
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                }
                Thread.sleep(50);
                Prepare(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Refused while preparing. Streams are paused in VLC at once; for other paths the fade thread
     * lowers the volume and pauses MediaPlayer when it reaches zero.
     */
    public Boolean Pause() {
        Log.i("1", "MediaControl:Pause...");
        if (playStatus == MediaConstant.playstatus.prepare)
            return false;
        if (playPath.startsWith("mms://") || playPath.startsWith("http://")) {
            mVlcMediaPlayer.pause();
        }
        playStatus = MediaConstant.playstatus.pause;
        DLNAConstant.app.PauseMaxVolume = ((AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE))
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        DLNAConstant.app.PauseVolume = ((AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE))
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioFadeThread.setFadeVolume_pause(DLNAConstant.app.PauseVolume);
        NotifyActivity();
        return true;
    }

    /**
     * Acts on MediaPlayer only, not on VLC. A seek while paused also resumes playback at once,
     * without fading; the seek-complete listener is set again on each call and reports the state
     * when the seek ends.
     */
    public long Seek(long mSec) {
        Log.i("1", "Seek,mSec=" + mSec);
        mMediaPlayer.seekTo((int) mSec);
        if (playStatus == MediaConstant.playstatus.pause) {
            mMediaPlayer.start();
            playStatus = MediaConstant.playstatus.playing;
        }
        mMediaPlayer
                .setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    public void onSeekComplete(MediaPlayer mp) {
                        Log.i("1", "SeekComplete...");
                        NotifyActivity();
                    }
                });
        return mSec;
    }

    /**
     * Stops only the player matching playPath's prefix, without reset; Play resets before the next
     * load.
     */
    public Boolean Stop() {
        Log.i("1", "MediaControl:Stop...");
        playStatus = MediaConstant.playstatus.stop;
        if (playPath.startsWith("mms://") || playPath.startsWith("http://")) {
            mVlcMediaPlayer.stop();
        } else {
            mMediaPlayer.stop();
        }
        NotifyActivity();
        return true;
    }

    /**
     * For non-stream paths the prepared callback starts playback only if the status is still
     * prepare, so a Stop or Pause in between keeps the track from starting. Streams are started at
     * once, without waiting for a prepared event.
     */
    public void Prepare(final String path) {
        Log.i("1", "MediaControl:Prepare,path=" + path);
        if (!path.startsWith("mms://") && !path.startsWith("http://")) {
            try {
                // If this or the listener setup throws, the status goes to stop and no load is
                // started.
                mMediaPlayer.setDataSource(path);
                mMediaPlayer
                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                if (playStatus == MediaConstant.playstatus.prepare) {
                                    playPath = path;
                                    mp.start();
                                    playStatus = MediaConstant.playstatus.playing;
                                    NotifyActivity();
                                }

                            }
                        });
                // Returns at once; onPrepared runs when loading ends and only then updates
                // playPath.
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("1", "Prepare error!");
                playStatus = MediaConstant.playstatus.stop;
            }
        } else {
            try {
                // An exception from setDataSource is printed and VLC is started anyway.
                mVlcMediaPlayer.setDataSource(path);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            playStatus = MediaConstant.playstatus.prepare;
            if (playStatus == MediaConstant.playstatus.prepare) {
                playPath = path;
                mVlcMediaPlayer.start();
                playStatus = MediaConstant.playstatus.playing;
                NotifyActivity();
                WiFiMusicApp app = ((WiFiMusicApp) mContext);
                // The cast needs a DLNACommonActivity in front while a stream is loaded.
                DLNACommonActivity activity = (DLNACommonActivity)app.currentActivity;
                activity.refreshActivity(true);
                // The loading dialog below belongs to the play-list screen; other screens go without it.
                if (!(app.currentActivity instanceof DLNAPlayListActivity))
                    return;
                final DLNAPlayListActivity playListActivity = (DLNAPlayListActivity)app.currentActivity;
                timer = new Timer();
                // The task cancels its own timer: the field may hold a later stream's by then.
                final Timer streamTimer = timer;
                // First run after 200 ms, then every 2 s. While this path is still current and VLC
                // is not yet playing, each run shows the loading dialog; once VLC plays, the task
                // waits 2 s more, cancels its timer and hides the dialog. If another path has been
                // started meanwhile, it cancels and hides at once.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {   
                        if(path.equals(playPath)){
                            if(!mVlcMediaPlayer.isPlaying()){   
                                UIUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        playListActivity.showLoadingDialog();
                                    }
                                });
                            }else{
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                streamTimer.cancel();
                                UIUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        playListActivity.hideLoadingDialog();
                                    }
                                });
                            }
                        }
                        else{
                            streamTimer.cancel();
                            UIUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    playListActivity.hideLoadingDialog();
                                }
                            });
                        }
                        
                    }
                }, 200, 2000);//两秒循环调用一次
                
                UIUtil.runOnUiThread(new Runnable() { 
                    @Override
                    public void run() {
                        // Hands this timer to the play-list screen through cancelTime, on the UI
                        // thread.
                        playListActivity.cancelTime(streamTimer);
                    }
                });
                
            }
        }
    }

    public int GetPlayStatus() {
        return playStatus;
    }

    /**
     * Duration and position, in milliseconds, come from MediaPlayer only, never from VLC.
     */
    public long GetPlayDuration() {
        return mMediaPlayer.getDuration();
    }

    public long GetPlayPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    /**
     * Sends the status to the front screen if it is a DLNACommonActivity, else to the library
     * activity, hiding its waiting dialog first; then updates the service notification with the
     * front activity.
     */
    public void NotifyActivity() {
        byte transState = (byte) GetPlayStatus();
        WiFiMusicApp app = ((WiFiMusicApp) mContext);
        if (app.currentActivity instanceof DLNACommonActivity) {
            DLNACommonActivity activity = (DLNACommonActivity) app.currentActivity;
            activity.hideWaitingDialog();
            activity.handlePlayerStateChanged(transState);
        } else {
            app.libraryActivity.hideWaitingDialog();
            app.libraryActivity.handlePlayerStateChanged(transState);
        }

        app.mService.updateNotification(app.currentActivity);
    }
    /**
     * Reloads lyrics for the entry of app.playingSongsArray at index app.playingSong, only while
     * the player screen is in front and a lyric activity exists; Play calls it at the start of
     * each new load.
     */
    public void NotifyActivity_loadlrc() {
        WiFiMusicApp app = ((WiFiMusicApp) mContext);
        if (app.currentActivity instanceof DLNAPlayerActivity && app.lrcactivity !=null) {
            
            app.lrcactivity.runOnUiThread(new Runnable() {
                public void run() {

                    app.lrcactivity.loadLyric(app.playingSongsArray.get(app.playingSong));
                        }
                });
        }

    }
    /**
     * Acts only when the front screen is a DLNACommonActivity, and passes true, whereas the
     * automatic advance in playCompletion passes false.
     */
    public void playPre() {
        WiFiMusicApp app = ((WiFiMusicApp) mContext);
        if (app.currentActivity instanceof DLNACommonActivity) {
            DLNACommonActivity activity = (DLNACommonActivity) app.currentActivity;
            activity.playPrevSong(true);
        }
    }
    public void playNext() {
        WiFiMusicApp app = ((WiFiMusicApp) mContext);
        if (app.currentActivity instanceof DLNACommonActivity) {
            DLNACommonActivity activity = (DLNACommonActivity) app.currentActivity;
            activity.playNextSong(true);
        }
    }
    /**
     * Releases both players; neither can be used after this.
     */
    public void exit() {
        mMediaPlayer.release();
        mVlcMediaPlayer.release();
    }

    /**
     * 音量渐变线程
     * 
     */
    public class AudioFadeThread extends Thread {
        /**
         * FadeVolume is the volume being stepped, with 0 meaning no fade runs; FadeVolume_Pause is
         * the level restored after a fade-out; FadeVolume_Play is the fade-in target, 0 when none;
         * sleepTimer is the delay before the next loop turn.
         */
        private int FadeVolume = 0, FadeVolume_Pause = 0, FadeVolume_Play = 0,
                sleepTimer = 1000;
        /**
         * Public flag, true while a fade is stepping.
         */
        public boolean IsAdjustingVolume = false;
        AudioManager mAudioManager = null;

        /**
         * Called with the volume saved just before. A second call while a fade-out runs ends it at
         * once: the saved volume is restored and the player paused.
         */
        synchronized void setFadeVolume_pause(int volume) {
            // A stream plays in VLC, which pauses and starts at once: MediaPlayer has nothing to
            // fade or pause (in its idle state that is an error, which it reports as a completion).
            if (playPath.startsWith("mms://") || playPath.startsWith("http://"))
                return;
            // A zero volume has nothing to fade (0 is the "no fade" marker): the player pauses at once.
            if (volume == 0) {
                mMediaPlayer.pause();
                return;
            }
            if (FadeVolume != 0) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        FadeVolume_Pause, 0);
                mMediaPlayer.pause();
                FadeVolume = 0;
                IsAdjustingVolume = false;
            } else {
                Log.i("1", "sleepTimer setFadeVolume_pause:" + volume);
                FadeVolume = volume;
                FadeVolume_Pause = volume;
                // Wakes the loop from its idle sleep so the fade starts without waiting up to 5 s.
                this.interrupt();
            }
        }

        /**
         * Mirrors setFadeVolume_pause: a call during a fade-in jumps to the target volume and
         * starts the player. FadeVolume is reset to 0 so the ramp starts from silence, which also
         * drops any fade-out under way.
         */
        synchronized void setFadeVolume_play(int volume) {
            if (playPath.startsWith("mms://") || playPath.startsWith("http://"))
                return;
            if (volume == 0) {
                mMediaPlayer.start();
                return;
            }
            if (FadeVolume_Play != 0) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        FadeVolume_Play, 0);
                mMediaPlayer.start();
                FadeVolume_Play = 0;
                IsAdjustingVolume = false;
            } else {
                Log.i("1", "sleepTimer setFadeVolume_play:" + volume);
                FadeVolume = 0;
                FadeVolume_Play = volume;
                this.interrupt();
            }
        }

        /**
         * Loops forever: with no fade it sleeps 5 s per turn; each fade step sets the music volume
         * and sleeps for a shorter step delay, and an interrupt from a setter cuts the current
         * sleep short.
         */
        @Override
        public void run() {

            // Obtained on this thread, so the setters' jump branches can use mAudioManager only
            // after run has begun.
            mAudioManager = (AudioManager) mContext
                    .getSystemService(Context.AUDIO_SERVICE);
            Log.e("Audio", "AudioFadeThread run...");
            while (true) {
                sleepTimer = 5000;
                // Fade-out steps only while the status stays pause. With a maximum under 20 steps
                // shrink near zero; e.g. maximum 15 and volume 12 go 12, 9, 6, 4, 3, 2, 1, 0. With
                // a maximum of 20 or more, volume 30 goes 22, 14, 11, 8, 6, 4, 3, 2, 1, 0.
                if (FadeVolume > 0&&playStatus==MediaConstant.playstatus.pause) {
                    IsAdjustingVolume = true;
                    if (DLNAConstant.app.PauseMaxVolume < 20) {
                        if (FadeVolume >= DLNAConstant.app.PauseMaxVolume - 6) {
                            FadeVolume -= 3;
                            sleepTimer = 150;
                        } else if (FadeVolume >= DLNAConstant.app.PauseMaxVolume
                                - 6 - 4) {
                            FadeVolume -= 2;
                            sleepTimer = 150;
                        } else if (FadeVolume >= DLNAConstant.app.PauseMaxVolume
                                - 6 - 4 - 2) {
                            FadeVolume -= 1;
                            sleepTimer = 100;
                        } else {
                            FadeVolume -= 1;
                            sleepTimer = 80;
                        }
                    } else {
                        if (FadeVolume > 20) {
                            FadeVolume -= 8;
                            sleepTimer = 100;
                        } else if (FadeVolume >= 10) {
                            FadeVolume -= 3;
                            sleepTimer = 150;
                        } else if (FadeVolume >= 5) {
                            FadeVolume -= 2;
                            sleepTimer = 100;
                        } else {
                            FadeVolume -= 1;
                            sleepTimer = 80;
                        }
                    }
                    if (FadeVolume <= 0)
                        FadeVolume = 0;
                    try {
                        Log.i("1", "FadeVolume" + FadeVolume + ",MaxVolume="
                                + DLNAConstant.app.PauseMaxVolume);
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                FadeVolume, 0);
                        // At zero the player is paused and the volume set back to the saved level,
                        // so the next track does not start silent.
                        if (FadeVolume == 0) {
                            mMediaPlayer.pause();
                            mAudioManager.setStreamVolume(
                                    AudioManager.STREAM_MUSIC, FadeVolume_Pause,
                                    0);
                            IsAdjustingVolume = false;
                        }
                        Thread.sleep(sleepTimer);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (FadeVolume_Play > 0&&playStatus==MediaConstant.playstatus.playing) {
                    IsAdjustingVolume = true;
                    // A fade-in from silence mutes the stream before starting the player, then
                    // raises it step by step.
                    if (FadeVolume == 0) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                0, 0);
                        mMediaPlayer.start();
                    }
                    // Same step table upward; e.g. maximum 15 and target 12 go 1, 2, 3, 4, 5, 7,
                    // 9, 12.
                    if (DLNAConstant.app.PauseMaxVolume < 20) {
                        if (FadeVolume >= DLNAConstant.app.PauseMaxVolume - 6) {
                            FadeVolume += 3;
                            sleepTimer = 200;
                        } else if (FadeVolume >= DLNAConstant.app.PauseMaxVolume
                                - 6 - 4) {
                            FadeVolume += 2;
                            sleepTimer = 150;
                        } else if (FadeVolume >= DLNAConstant.app.PauseMaxVolume
                                - 6 - 4 - 2) {
                            FadeVolume += 1;
                            sleepTimer = 120;
                        } else {
                            FadeVolume += 1;
                            sleepTimer = 100;
                        }
                    } else {
                        if (FadeVolume > 20) {
                            FadeVolume += 8;
                            sleepTimer = 100;
                        } else if (FadeVolume >= 10) {
                            FadeVolume += 3;
                            sleepTimer = 150;
                        } else if (FadeVolume >= 5) {
                            FadeVolume += 2;
                            sleepTimer = 120;
                        } else {
                            FadeVolume += 1;
                            sleepTimer = 100;
                        }

                    }
                    // The last step is capped at the target, which also clears FadeVolume_Play and
                    // so ends the fade-in branch.
                    if (FadeVolume >= FadeVolume_Play) {
                        FadeVolume = FadeVolume_Play;
                        FadeVolume_Play = 0;
                    }
                    try {
                        Log.i("1", "FadeVolume" + FadeVolume + ",MaxVolume="
                                + DLNAConstant.app.PauseMaxVolume);
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                FadeVolume, 0);
                        // Reaching the saved volume resets FadeVolume to 0, the idle marker.
                        if (FadeVolume == DLNAConstant.app.PauseVolume) {
                            FadeVolume = 0;
                            IsAdjustingVolume = false;
                        }
                        Thread.sleep(sleepTimer);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                try {
                    // Idle wait of 5 s, or the last step delay when a fade was left by its guard;
                    // a setter's interrupt ends it early.
                    Thread.sleep(sleepTimer);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
