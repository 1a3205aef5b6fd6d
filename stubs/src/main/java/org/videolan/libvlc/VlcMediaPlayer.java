// Stand-in for LibVLC's VlcMediaPlayer (native, not served by any registry): plays streams through android.media.MediaPlayer.
package org.videolan.libvlc;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Like VLC it needs no prepare call and reports no completion: start() right after
 * setDataSource() plays as soon as the stream is ready, and isPlaying() stays false until then.
 */
public class VlcMediaPlayer {

	private MediaPlayer mPlayer = new MediaPlayer();
	private boolean mPrepared = false;
	private boolean mStartWanted = false;

	public VlcMediaPlayer(Context context) throws LibVlcException {
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				synchronized (VlcMediaPlayer.this) {
					mPrepared = true;
					if (mStartWanted) {
						mp.start();
					}
				}
			}
		});
	}

	public synchronized void setDataSource(String path) throws IOException {
		mPlayer.setDataSource(path);
		mPlayer.prepareAsync();
	}

	public synchronized void start() {
		mStartWanted = true;
		if (mPrepared) {
			mPlayer.start();
		}
	}

	public synchronized void pause() {
		mStartWanted = false;
		if (mPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	public synchronized void stop() {
		mStartWanted = false;
		if (mPrepared) {
			mPrepared = false;
			mPlayer.stop();
		}
	}

	public synchronized void reset() {
		mStartWanted = false;
		mPrepared = false;
		mPlayer.reset();
	}

	public synchronized void release() {
		mPrepared = false;
		mPlayer.release();
	}

	public synchronized boolean isPlaying() {
		return mPrepared && mPlayer.isPlaying();
	}
}
