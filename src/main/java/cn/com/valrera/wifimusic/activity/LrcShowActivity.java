/*
 * Shows the lyrics of the song being played and keeps the highlighted line in step with playback.
 * Loading goes through LyricLoadHelper. A local file named after the song title under app.lrcPath
 * is read directly. If there is none, LyricDownloadAsyncTask fetches a file and passes its path to
 * the helper. The helper reports back through mLyricListener: onLyricLoaded fills the adapter and
 * syncs to the current play position, and onLyricSentenceChanged moves the highlight and scroll.
 * Outside code feeds the play time in through refreshSeekProgress.
 * DLNAConstant.app.currentLRCTitle is shared state that lets a finished download be dropped when
 * another title has been requested since.
 */
package cn.com.valrera.wifimusic.activity;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.lyrics.LyricDownloadManager;
import cn.com.valrera.wifimusic.lyrics.LyricLoadHelper;
import cn.com.valrera.wifimusic.lyrics.LyricSentence;
import cn.com.valrera.wifimusic.object.DLNACommonActivity;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.service.MediaConstant;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

import java.io.File;
import java.util.List;

public class LrcShowActivity extends DLNACommonActivity {
	TextView nolrcText;
	ImageView lrc_delete;
	/**
	 * Replaced by a fresh instance in every cleanLyric call.
	 */
	LyricDownloadManager lycManager;// 下载歌词
	/**
	 * Set true just before a download starts; set false when the background search returns and in
	 * cleanLyric.
	 */
	private boolean mIsLyricDownloading = false;

	ListView lrc_listview;
	private LyricAdapter mLyricAdapter;
	LyricLoadHelper mLyricLoadHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores this page on the shared app object, where other code can reach it.
		app.lrcactivity = this;
		setContentView(R.layout.lrcview2);
		// Inherited anchor view that initTextViewPopupWindow centres its popup on.
		mViewToShowPopup = findViewById(R.id.lrc_layout);
		
		initControls();
		
		// If no song is shown, shownSong gives null and loadLyric returns at once, leaving the
		// empty hint.
		loadLyric(shownSong());
	}
	
	// With no playing index (the song left its list) the page follows the song the player still shows.
	private DLNAMusicItem shownSong() {
		// A negative index means the playing song was removed from the list; the player still
		// shows app.deletedPlayingItem.
		return app.playingSong >= 0 ? app.playingSongsArray.get(app.playingSong) : app.deletedPlayingItem;
	}
	
	private void initControls() {
		mLyricLoadHelper = new LyricLoadHelper();
		lycManager = new LyricDownloadManager(this);
		// The listener is registered before any loadLyric call so that the first load's callbacks
		// arrive.
		mLyricLoadHelper.setLyricListener(mLyricListener);
		
		lrc_listview = (ListView) findViewById(R.id.lrc_listview);
		nolrcText = (TextView) findViewById(R.id.nolrctextview);
		mLyricAdapter = new LyricAdapter(this); 
		lrc_listview.setAdapter(mLyricAdapter);
		lrc_delete = (ImageView) findViewById(R.id.lrc_delete);
		lrc_delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Deleting is offered only while lyrics are loaded; -1 and 1 are the list position
				// and the type passed to the popup.
				if (mLyricLoadHelper.getLyricSentences() != null) {
					Log.i("1", "Click lrc_delete!");
					initTextViewPopupWindow(DLNAStrings.getString(R.string.lrc_delete_title1),
							DLNAStrings.getString(R.string.lrc_delete_title2), -1, 1);
				}
			}
		});
		
		// Starting state is the tappable empty hint; onLyricLoaded swaps in the list and delete
		// button.
		nolrcText.setVisibility(View.VISIBLE);
		nolrcText.setText(DLNAStrings.getString(R.string.nolrc_tips));
		lrc_listview.setVisibility(View.GONE);
		lrc_delete.setVisibility(View.GONE);
		nolrcText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("1", "Click to search LRC");
				showLrcDialog();
			}
		});
		lrc_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on missing or out-of-range lines are ignored before indexing.
				if(mLyricLoadHelper.getLyricSentences() == null) {
					return;
				}
				if(position >= mLyricLoadHelper.getLyricSentences().size()) {
					return;
				}
				long time = mLyricLoadHelper.getLyricSentences().get(position).getStartTime();
				Log.i("1", "LRC,index=" + position + ",time=" + time);
				if (app.IsLocalPlayer) {
					if (DLNAConstant.app.mService.GetPlayStatus() == MediaConstant.playstatus.playing || DLNAConstant.app.mService.GetPlayStatus() == MediaConstant.playstatus.pause) {
						// Locally the seek happens only while playing or paused, and only within
						// the track: with a 240 s duration the limit is 240000 ms, so a line
						// starting at 245000 ms is ignored.
						if(time < 0 || time >= DLNAConstant.app.mService.GetPlayDuration()*1000L) {
							return;
						}
						((DLNAPlayerActivity) app.currentActivity).setPlayerPosition((int)time/1000);//模拟拖动
					}
				} else {
					((DLNAPlayerActivity) app.currentActivity).setPlayerPosition((int)time/1000);
				}
			}
		});
	}

	private void showLrcDialog() {
		final View view = View.inflate(this, R.layout.lrc_dialog, null);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int screenWidth = metric.widthPixels; // 屏幕宽度（像素）
		// The dialog is kept 40 px narrower than the screen width.
		view.setMinimumWidth(screenWidth - 40);// 设置尺寸
		
		final Dialog dialog = new Dialog(this, R.style.lrc_dialog);
		final Button okBtn = (Button) view.findViewById(R.id.ok_btn);
		final Button cancleBtn = (Button) view.findViewById(R.id.cancel_btn);
		final EditText artistEt = (EditText) view.findViewById(R.id.artist_tv);
		final EditText musicEt = (EditText) view.findViewById(R.id.music_tv);
		TextView searchTv = (TextView) view.findViewById(R.id.lrc_dialog_search);
		TextView artistTv = (TextView) view.findViewById(R.id.lrc_dialog_artist);
		TextView titleTv = (TextView) view.findViewById(R.id.lrc_dialog_title);
		
		artistTv.setText(DLNAStrings.getString(R.string.lrc_dialog_artist));
		titleTv.setText(DLNAStrings.getString(R.string.lrc_dialog_title));
		searchTv.setText(DLNAStrings.getString(R.string.lrc_dialog_search));
		okBtn.setText(DLNAStrings.getString(R.string.ok));
		cancleBtn.setText(DLNAStrings.getString(R.string.cancel));
		
		DLNAMusicItem song = shownSong();
		artistEt.setText(song.artist);
		musicEt.setText(song.title);
		View.OnClickListener btnListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v == okBtn) {
					String artist = artistEt.getText().toString().trim();
					String music = musicEt.getText().toString().trim();
					// Both trimmed fields must be non-empty; otherwise a toast is shown and the
					// dialog stays open.
					if (!TextUtils.isEmpty(artist) && !TextUtils.isEmpty(music)) {
						mIsLyricDownloading = true;
						// The typed title becomes the current one, so onPostExecute accepts this
						// task's result, whose mTitle is that same title.
						DLNAConstant.app.currentLRCTitle = music;
						new LyricDownloadAsyncTask().execute(music, artist);
						dialog.dismiss();
					} else {
						Toast.makeText(LrcShowActivity.this,
								DLNAStrings.getString(R.string.lrc_dialog_empty),
								Toast.LENGTH_SHORT).show();
					}
				} else if (v == cancleBtn) {
					dialog.dismiss();
				}
			}
		};
		okBtn.setOnClickListener(btnListener);
		cancleBtn.setOnClickListener(btnListener);
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Resets the page to the empty state and drops lyrics held by the adapter; loadLyric calls it
	 * before every new load.
	 */
	public void cleanLyric() {
		lycManager = new LyricDownloadManager(this);
		mIsLyricDownloading = false;
		mLyricAdapter.setLyric(null);
		mLyricAdapter.notifyDataSetChanged();
		nolrcText.setVisibility(View.VISIBLE);
		lrc_listview.setVisibility(View.GONE);
		lrc_delete.setVisibility(View.GONE);
	}
	
	public void loadLyric(DLNAMusicItem playingSong) {
		if (playingSong == null) {
			return;
		}
		// A zero duration is treated as a radio stream; it returns before cleanLyric, so whatever
		// lyrics were shown stay.
		if (playingSong.duration == 0) {
			Log.i("1", "RADIO,No LRC...");
			return;
		}
		cleanLyric();
		// The file name uses only the title, so two songs with the same title share one lyric
		// file.
		String lyricFilePath = app.lrcPath + "/" + playingSong.title + ".lrc";
		File lyricfile = new File(lyricFilePath);
		if (lyricfile.exists()) {
			Log.i("1", "loadLyric()--->本地有歌词，直接读取");
			DLNAConstant.app.currentLRCTitle = playingSong.title;
			mLyricLoadHelper.loadLyric(lyricFilePath);
		} else {
			mIsLyricDownloading = true;
			DLNAConstant.app.currentLRCTitle = playingSong.title;
			new LyricDownloadAsyncTask()
					.execute(playingSong.title, playingSong.artist);
		}
	}

	/**
	 * Takes the time in milliseconds and forwards it only when lyrics are loaded; the helper
	 * decides whether the sentence changed.
	 */
	public void refreshSeekProgress(int curTime) {
		if (mLyricLoadHelper.getLyricSentences() != null) {
			Log.i("1", "refreshSeekProgress=" + curTime/1000);
			
			mLyricLoadHelper.notifyTime(curTime);
		}
	}

	// 歌词
	private LyricLoadHelper.LyricListener mLyricListener = new LyricLoadHelper.LyricListener() {
		@Override
		public void onLyricSentenceChanged(int indexOfCurSentence) {
			Log.i("1", "onLyricSentenceChanged--->当前句子索引=" + indexOfCurSentence);
			
			mLyricAdapter.setCurrentSentenceIndex(indexOfCurSentence);
			mLyricAdapter.notifyDataSetChanged();
			
			int index = lrc_listview.getFirstVisiblePosition();
			Log.i("1","lrc_listview.getSelectedItemPosition()=" + index
							+ ",indexOfCurSentence="+ indexOfCurSentence);
			// 跳到当前歌词的前5句
			lrc_listview.setSelection(indexOfCurSentence > 5 ? indexOfCurSentence - 5
						: 0);
		}

		@Override
		public void onLyricLoaded(List<LyricSentence> lyricSentences, int indexOfCurSentence) {
			Log.i("1", "onLyricLoaded");
			// A null or empty list puts back the empty hint instead of showing a blank list.
			if (lyricSentences != null && lyricSentences.size() > 0) {
				mLyricAdapter.setLyric(lyricSentences);
				mLyricAdapter.setCurrentSentenceIndex(indexOfCurSentence);
				mLyricAdapter.notifyDataSetChanged();
				
				lrc_listview.setVisibility(View.VISIBLE);
				lrc_delete.setVisibility(View.VISIBLE);
				nolrcText.setVisibility(View.GONE);
				if (app.IsLocalPlayer) {
					if (app.mService.GetPlayStatus() == MediaConstant.playstatus.playing || 
						app.mService.GetPlayStatus() == MediaConstant.playstatus.pause) {
						// The service position is treated as seconds and turned into milliseconds
						// for refreshSeekProgress, matching how the duration check above scales
						// seconds.
						int positon = (int) app.mService.GetPlayPosition();
						
						refreshSeekProgress(positon*1000);
					}
				} else {
					// remote player
					DLNAPlayerDevice playerDevice = (DLNAPlayerDevice) app.getCurrentDeviceObject(false);
					if(playerDevice != null) {
						refreshSeekProgress(playerDevice.position*1000);
					}
				}
			} else {
				nolrcText.setVisibility(View.VISIBLE);
				lrc_delete.setVisibility(View.GONE);
				lrc_listview.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * The popup takes 4/5 of the screen width and 1/3.5 of its height, for example 864 x 548 px on
	 * a 1080 x 1920 screen.
	 */
	private void initTextViewPopupWindow(String title, String text, int listPos, int type) {
		int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        
        View popupWindowView = getLayoutInflater().inflate(R.layout.popup_textview, null, false);      
        final PopupWindow mTextViewPopupWindow = new PopupWindow(popupWindowView, (int)(screenWidth*4/5.0), (int)(screenHeight/3.5), true);
        // Only types other than 2 get a background and outside-touch dismissal, because a
        // PopupWindow needs a background for outside touches to close it.
        if(type != 2) {
        	mTextViewPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        	mTextViewPopupWindow.setOutsideTouchable(true);
        }
         
        TextView titleTextView = (TextView) popupWindowView.findViewById(R.id.popup_textview_title);
        titleTextView.setText(title);
        TextView textTextView = (TextView) popupWindowView.findViewById(R.id.popup_textview_text);
        textTextView.setText(text);
        
        Button okButton = (Button)popupWindowView.findViewById(R.id.popup_textview_button_ok);
        okButton.setText(DLNAStrings.getString(R.string.ok)); 
        Button cancelButton = (Button)popupWindowView.findViewById(R.id.popup_textview_button_cancel);
        cancelButton.setText(DLNAStrings.getString(R.string.cancel)); 
        okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If the lyrics went away while the popup was open, OK only closes it.
				if (mLyricLoadHelper.getLyricSentences() == null) {
					mTextViewPopupWindow.dismiss();
					return;
				}
				
				// A negative playingSong still passes this check, and shownSong then uses the
				// deleted item.
				if(app.playingSongsArray != null && 
						app.playingSong < app.playingSongsArray.size()) {
					DLNAMusicItem song = shownSong();
					String lyricFilePath = app.lrcPath + "/"+ song.title + ".lrc";
					File lyricfile = new File(lyricFilePath);
					// The page is cleared before the file is deleted, and only when the file
					// exists.
					if(lyricfile.exists()) {
						cleanLyric();
						lyricfile.delete();
					}
				}
				
				mTextViewPopupWindow.dismiss();
			}
		});
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTextViewPopupWindow.dismiss();
			}
		});
        
        LinearLayout layout = (LinearLayout)popupWindowView.findViewById(R.id.popup_textview_layout);
        layout.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
						mTextViewPopupWindow.dismiss();
					}
				}
				// Returning false lets the back key event carry on to normal handling after the
				// popup is dismissed.
				return false;
			}
		});
        
        mTextViewPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, 0);
	}
	
	// 搜索歌词
	class LyricDownloadAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * The title this task searched for, compared against the current title when the result
		 * arrives.
		 */
		private String mTitle;

		@Override
		protected String doInBackground(String... params) {
			mTitle = params[0];
			// Passes the title in both the first and third places along with the artist; a null
			// result means nothing was found and onPostExecute ignores it.
			String lyricFilePath = lycManager.searchLyricFromWeb(params[0], params[1], params[0]);
			mIsLyricDownloading = false;
			return lyricFilePath;
		}

		@Override
		protected void onPostExecute(String result) {
			// A download for a title the page has left since (another song) is not shown.
			if (result != null && mTitle.equals(DLNAConstant.app.currentLRCTitle)) {
				mLyricLoadHelper.loadLyric(result);
			}
		}
	}
}
