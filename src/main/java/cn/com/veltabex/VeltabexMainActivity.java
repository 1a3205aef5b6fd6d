/*
 * Runs one screen per level of a music catalogue browser: genres, a genre's recommendation lists,
 * album lists, an album's tracks and album search results. The level and the tapped row arrive as
 * intent extras, and each tap starts a new instance of the same activity one level deeper. The
 * child reads the parent's current genre, recommendation or album through app.currentActivity or
 * the VeltabexAccount singleton. AsyncTasks call VeltabexAccount on a worker thread, write results
 * into shared lists that the adapters already hold, and then invalidate the adapter. On the track
 * level, a tap fetches the stream URL when missing, builds DIDL-Lite metadata and hands the item
 * to the shared playback state.
 */
package cn.com.veltabex;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.ExitApplication;
import cn.com.valrera.wifimusic.object.DLNACommonActivity;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;
import cn.com.valrera.wifimusic.search.DLNASearchActivity;
import cn.com.valrera.wifimusic.tools.BitmapUtil;
import cn.com.valrera.wifimusic.upnp.DLNAUpnpService;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.fourthline.cling.android.AndroidUpnpService;

/**
 * onCreate, initControls, onItemClick and onDestroy all branch on VeltabexWindow, so a new level
 * or a renumbered one has to be handled in each of them.
 */
public class VeltabexMainActivity extends DLNACommonActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public int VeltabexWindow = 0; // 0: genre list, 1: recommendations of a genre, 2: album list,
									// 3: track list, 4: search results
    public VeltabexGenre CurrentGenre;
    /**
     * Null on a track screen opened from search results, because level 4 never sets it; onCreate
     * uses that null to pick the search album list instead of a recommendation's list.
     */
    public VeltabexRecommendation CurrentRecommendation;
    public VeltabexAlbum CurrentAlbum;
    /**
     * Index of the last tapped track on level 3; GetTrackURL_AsyncTask compares its own snapshot
     * against it to drop replies for a track that is no longer the latest tap.
     */
    public int CurrentTrack_Position ;
    /**
     * Row index in the parent screen's list, used to pick this screen's item from the parent's
     * data.
     */
    public int ParentClickPostion = 0;
    public ListView qb_listview;
    /**
     * Created in initControls before any task starts, so every task's onPreExecute and
     * onPostExecute and onResume can call notify on it.
     */
    BaseAdapter qb_adapter ;
    
    /**
     * Built only on level 3 from CurrentAlbum.TrackList, in the same order, so a list position
     * indexes both; it is null until GetTrack_AsyncTask fills it.
     */
    public ArrayList<DLNAMusicItem> mCurSongsArray = null;
    /**
     * Result of bindService; onDestroy unbinds only when it is true.
     */
    public Boolean IsBindService=false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qb_nav_button_back:
                finish();
                return;
            case R.id.qb_nav_button_player:
                showPlayerList();
                return;
            // The search screen opens only after login has stored an auth token; before that, the
            // tap does nothing.
            case R.id.qb_search_button:
            	if(VeltabexAccount.GetInstance().GetUserAuthToken()!=null)
            	{
	                Intent intent = new Intent(this, VeltabexMainActivity.class);
	                intent.putExtra("VeltabexWindow", 4);
	                intent.putExtra("ParentClickPostion", 0);
	                startActivity(intent);
            	}
                
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Parent state is resolved first because setContentView, the title and initControls all
        // read CurrentGenre, CurrentRecommendation or CurrentAlbum.
        super.onCreate(savedInstanceState);
        // Read the window level and the clicked position passed by the parent screen
        Intent intent = getIntent();
        VeltabexWindow = intent.getIntExtra("VeltabexWindow", 0);
        ParentClickPostion = intent.getIntExtra("ParentClickPostion", 0);
        Log.i("1", "VeltabexWindow=" + VeltabexWindow + ",ParentClickPostion=" + ParentClickPostion);
        if (VeltabexWindow == 1) {
            // The genre comes from the shared genre list at the tapped row; its recommendations
            // were filled by GetGenreList_AsyncTask, so level 1 needs no fetch of its own.
            CurrentGenre = VeltabexAccount.GetInstance().GetGenreList().get(ParentClickPostion);
        }
        if (VeltabexWindow == 2) {
            // Reads the parent screen's state through app.currentActivity, which must still be the
            // launching VeltabexMainActivity when this runs.
            CurrentGenre = ((VeltabexMainActivity) app.currentActivity).CurrentGenre;
            // Each recommendation object keeps its own albumList, so albums fetched once stay
            // cached on it for later visits.
            CurrentRecommendation = CurrentGenre.GetrecommendationList().get(ParentClickPostion);
        }
        if (VeltabexWindow == 3) {
            CurrentGenre = ((VeltabexMainActivity) app.currentActivity).CurrentGenre;
            CurrentRecommendation = ((VeltabexMainActivity) app.currentActivity).CurrentRecommendation;
            // A level 2 parent has a recommendation and a level 4 parent does not; for example,
            // tapping row 2 on the search screen gives the third album of the shared search list.
            if (CurrentRecommendation != null) {
                CurrentAlbum = CurrentRecommendation.albumList.get(ParentClickPostion);
            } else {
                CurrentAlbum = VeltabexAccount.GetInstance().GetSearchAlbumList().get(ParentClickPostion);
            }
        }

        if (VeltabexWindow == 4) {
            // Results of an earlier search are cleared so a new search screen starts empty until
            // its query returns.
            VeltabexAccount.GetInstance().GetSearchAlbumList().clear();
        }

        // Only the track level uses the layout with the album header views that initControls
        // fills.
        if (VeltabexWindow == 3)
            setContentView(R.layout.activity_veltabex_track);
        else
            setContentView(R.layout.activity_veltabex_main);

        mViewToShowPopup = findViewById(R.id.qb_layout);

        setBackgroundImage(app.curBackImageID);

        if (VeltabexWindow == 0) setNavTitle("Veltabex");
        else if (VeltabexWindow == 1) setNavTitle(CurrentGenre.name);
        else if (VeltabexWindow == 2) setNavTitle(CurrentRecommendation.name);
        else if (VeltabexWindow == 3) {
            setNavTitle(CurrentAlbum.title);
        } else if (VeltabexWindow == 4) setNavTitle(DLNAStrings.getString(R.string.search_title));

        // Must run before any task below, because those tasks touch qb_adapter in onPreExecute.
        initControls();
        //bind DLNAUpnpService
        IsBindService=getApplicationContext().bindService(new Intent(this, DLNAUpnpService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        if (VeltabexWindow == 0) {
        	// Login tries in-memory credentials first, then saved login data, and only asks the
        	// user when neither exists.
        	if(VeltabexAccount.GetInstance().GetUser()!=null && VeltabexAccount.GetInstance().GetPassword()!=null)//user password not null,sign in directly
        		new Login_AsyncTask().execute(VeltabexAccount.GetInstance().GetUser(),VeltabexAccount.GetInstance().GetPassword());
        	else
        	{
        		Map<String, String> loginMap=VeltabexAccount.GetInstance().GetLoginData(this);
        		if(loginMap!=null)
        		{
        			VeltabexAccount.GetInstance().SetUser(loginMap.get("user"));
        			VeltabexAccount.GetInstance().SetPassword(loginMap.get("password"));
        			new Login_AsyncTask().execute(VeltabexAccount.GetInstance().GetUser(),VeltabexAccount.GetInstance().GetPassword());
        		}
        		else
        		{
        			// Posted through handler after 50 ms instead of shown inline, so the dialog
        			// appears after onCreate has returned.
        			handler.postDelayed(new Runnable() {
        				@Override
        				public void run() {           		
        					showLoginDialog(false);
        				}
        			}, 50);
        		}
        	}
        }
        else if (VeltabexWindow == 2) {
            // Levels 2 and 3 fetch their lists on entry; each task's onPreExecute skips the
            // network when the cached list is already filled.
            new GetAlbumList_AsyncTask().execute("");
        }
        else if (VeltabexWindow == 3) {
            new GetTrack_AsyncTask().execute("");
        }
        else if (VeltabexWindow == 4) {
            // Level 4 shows nothing until the user enters a query in this dialog.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSearchDialog();
                }
            }, 50);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Album bitmaps on the album and search screens are recycled and set to null, so a later
        // track screen sees a null small image and loads it again in initControls.
        if (VeltabexWindow == 2) {
            for (int i = 0; i < CurrentRecommendation.albumList.size(); i++) {
                if (CurrentRecommendation.albumList.get(i).image.smallbmp != null && !CurrentRecommendation.albumList.get(i).image.smallbmp.isRecycled()) {
                    CurrentRecommendation.albumList.get(i).image.smallbmp.recycle();
                    CurrentRecommendation.albumList.get(i).image.smallbmp = null;
                }
                if (CurrentRecommendation.albumList.get(i).image.largebmp != null && !CurrentRecommendation.albumList.get(i).image.largebmp.isRecycled()) {
                    CurrentRecommendation.albumList.get(i).image.largebmp.recycle();
                    CurrentRecommendation.albumList.get(i).image.largebmp = null;
                }
            }
        }
        if (VeltabexWindow == 4) {
            for (int i = 0; i < VeltabexAccount.GetInstance().GetSearchAlbumList().size(); i++) {
                if (VeltabexAccount.GetInstance().GetSearchAlbumList().get(i).image.smallbmp != null && !VeltabexAccount.GetInstance().GetSearchAlbumList().get(i).image.smallbmp.isRecycled()) {
                    VeltabexAccount.GetInstance().GetSearchAlbumList().get(i).image.smallbmp.recycle();
                    VeltabexAccount.GetInstance().GetSearchAlbumList().get(i).image.smallbmp = null;
                }
                if (VeltabexAccount.GetInstance().GetSearchAlbumList().get(i).image.largebmp != null && !VeltabexAccount.GetInstance().GetSearchAlbumList().get(i).image.largebmp.isRecycled()) {
                    VeltabexAccount.GetInstance().GetSearchAlbumList().get(i).image.largebmp.recycle();
                    VeltabexAccount.GetInstance().GetSearchAlbumList().get(i).image.largebmp = null;
                }
            }
        }
        // Unbinding errors are printed and ignored so that destruction still completes.
        try{
            if(IsBindService)
            	getApplicationContext().unbindService(mServiceConnection);
        }catch (Exception e) {
        	e.printStackTrace();
		}
    }

    @Override
    // When returning to this interface, you must refresh the playback interface
    protected void onResume() {
        super.onResume();
        // Rows are redrawn on every return because playback may have changed while another screen
        // was on top.
        qb_adapter.notifyDataSetChanged();
        // The playing item is used only when playingSong is a valid index; for example,
        // playingSong 3 with a three-item array falls back to deletedPlayingItem.
        if ((app.playingSong >= 0) && (app.playingSongsArray.size() > app.playingSong)) {
            setPlayerBarControls(app.playingSongsArray.get(app.playingSong));
        } else {
            setPlayerBarControls(app.deletedPlayingItem);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single menu entry has id 0, which onOptionsItemSelected matches.
        menu.add(0, 0, 0, "Veltabex Account").setIcon(R.drawable.veltabex_account);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 0 is the "Veltabex Account" entry; it opens the dialog in change-account mode, which
        // leaves this screen open on cancel.
        if (item.getItemId() == 0) {
            showLoginDialog(true);
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public void setBackgroundImage(int imageID)
    {
        parentLayout.setBackgroundResource(imageID);
    }

    /**
     * With IsChangeAccount false, OK logs in here and Cancel closes this screen; with true, OK
     * returns to the library screen and drops the genre list, and Cancel only closes the dialog.
     */
    private void showLoginDialog(Boolean IsChangeAccount) {
        View view = View.inflate(this, R.layout.veltabex_login_dialog, null);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int screenWidth = metric.widthPixels;
        // The dialog is 80 pixels narrower than the screen; for example, a 1080-pixel-wide display
        // gives a minimum width of 1000.
        view.setMinimumWidth(screenWidth - 80);

        final Dialog dialog = new Dialog(this, R.style.lrc_dialog);

        final Button okBtn = (Button) view.findViewById(R.id.ok_btn);
        final Button cancleBtn = (Button) view.findViewById(R.id.cancel_btn);
        final EditText user = (EditText) view.findViewById(R.id.username);
        final EditText Password = (EditText) view.findViewById(R.id.password);

        user.setText(VeltabexAccount.GetInstance().GetUser());

        okBtn.setText(DLNAStrings.getString(R.string.ok));
        cancleBtn.setText(DLNAStrings.getString(R.string.cancel));

        // Until OK is pressed, GetPassword returns null, so a level 0 onCreate in that time falls
        // back to the saved login data.
        VeltabexAccount.GetInstance().SetPassword(null);

        View.OnClickListener btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == okBtn) {
                    String m_user = user.getText().toString();
                    String m_password = Password.getText().toString();
                    if (m_user.length() > 0 && m_password.length() > 0) {
                        VeltabexAccount.GetInstance().SetUser(m_user);
                        // The password is stored as the MD5 string from stringToMD5, and that hash
                        // is what Login receives. Clearing the token is needed because
                        // Login_AsyncTask skips the login whenever a token is present.
                        VeltabexAccount.GetInstance().SetPassword(VeltabexAccount.stringToMD5(m_password));
                        VeltabexAccount.GetInstance().SetUserAuthToken(null);
                        dialog.dismiss();
                        if (IsChangeAccount == false) {
                            new Login_AsyncTask().execute(VeltabexAccount.GetInstance().GetUser(), VeltabexAccount.GetInstance().GetPassword());
                        }
                        else {
                        	ExitApplication.getInstance().exitToActivity(app.libraryActivity);
                            // With an empty genre list and no token, the next level 0 screen logs
                            // in again and then reloads the genres.
                            VeltabexAccount.GetInstance().GetGenreList().clear();
                        }
                    }
                    else {
                        Toast.makeText(VeltabexMainActivity.this, "User and Password can't be empty!", Toast.LENGTH_SHORT).show();
                    }

                }
                else if (v == cancleBtn) {

                    dialog.dismiss();
                    if (IsChangeAccount == false)
                        finish();
                }
            }
        };
        okBtn.setOnClickListener(btnListener);
        cancleBtn.setOnClickListener(btnListener);

        dialog.setContentView(view);
        // The back key cannot dismiss the dialog, so the user has to press one of the two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showSearchDialog() {
        View view = View.inflate(this, R.layout.popup_edittext, null);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Get screen size, dialog width is 4/4.5 of the screen width, height is 1/2.8 of the screen height

        int mScreenWidth = metric.widthPixels;
        int mScreenHeight = metric.heightPixels;
        // On a 1080 by 1920 display the minimum size is 960 wide (4320 / 4.5) and 685 high (1920 /
        // 2.8, truncated).
        view.setMinimumWidth((int) (mScreenWidth * 4 / 4.5));
        view.setMinimumHeight((int) (mScreenHeight / 2.8));

        final Dialog dialog = new Dialog(this, R.style.lrc_dialog);

        TextView titleTextView = (TextView) view.findViewById(R.id.popup_edittext_title);
        titleTextView.setText(DLNAStrings.getString(R.string.VeltabexSearch_title));

        final EditText editText = (EditText) view.findViewById(R.id.popup_edittext_edittext);
        editText.setHint(DLNAStrings.getString(R.string.Radio_search_tips));

        Button okButton = (Button) view.findViewById(R.id.popup_edittext_button_ok);
        okButton.setText(DLNAStrings.getString(R.string.ok));
        Button cancelButton = (Button) view.findViewById(R.id.popup_edittext_button_cancel);
        cancelButton.setText(DLNAStrings.getString(R.string.cancel));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty query leaves the dialog open; a valid one also becomes the screen
                // title.
                if (editText.getText().length() >= 1) {
                    DLNASearchActivity.closeKeyboard(VeltabexMainActivity.this, editText);
                    new GetSearchAlbumList_AsyncTask().execute(new String[]{editText.getText().toString()});
                    setNavTitle(editText.getText().toString());
                    dialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the whole search screen, since it has no results to show without a
                // query.
                dialog.dismiss();
                finish();
            }
        });

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void setNavTitle(String title) {
        TextView titleTextView = (TextView) findViewById(R.id.qb_nav_textview);
        titleTextView.setText(title);
    }

    void initControls() {
    	
        qb_listview = (ListView) findViewById(R.id.qb_listview);
        // Levels 0 and 1 share one adapter class, and levels 2 and 4 share the album adapter. The
        // tasks later clear and refill these same list objects rather than replacing them, which
        // is why notifyDataSetInvalidated is enough to show new data.
        if (VeltabexWindow == 0)
            qb_adapter = new VeltabexMainAdapter(this, VeltabexAccount.GetInstance().GetGenreList());
        else if (VeltabexWindow == 1)
            qb_adapter = new VeltabexMainAdapter(this, CurrentGenre.GetrecommendationList());
        else if (VeltabexWindow == 2) {
            qb_adapter = new VeltabexAlbumAdapter(this, CurrentRecommendation.albumList);
        } else if (VeltabexWindow == 3) {
            // The track adapter receives only the activity, unlike the others, which receive a
            // list.
            qb_adapter = new VeltabexTrackAdapter(this);
        } else if (VeltabexWindow == 4)
            qb_adapter = new VeltabexAlbumAdapter(this, VeltabexAccount.GetInstance().GetSearchAlbumList());
        qb_listview.setAdapter(qb_adapter);
        qb_listview.setOnItemClickListener(this);

        Button backButton = (Button) findViewById(R.id.qb_nav_button_back);
        backButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        backButton.setOnClickListener(this);

        Button playerButton = (Button) findViewById(R.id.qb_nav_button_player);
        playerButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        playerButton.setOnClickListener(this);

        // The search bar is made visible only on the top level.
        if (VeltabexWindow == 0) {
            Button qb_search_button = (Button) findViewById(R.id.qb_search_button);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.searchLayout);

            qb_search_button.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
            qb_search_button.setOnClickListener(this);
            layout.setVisibility(View.VISIBLE);
        }
        if (VeltabexWindow == 3) {
            TextView qb_track_album_title = (TextView) findViewById(R.id.qb_track_album_title);
            TextView qb_track_album_artist = (TextView) findViewById(R.id.qb_track_album_artist);
            TextView qb_track_album_albuminfo = (TextView) findViewById(R.id.qb_track_album_albuminfo);
            TextView qb_track_album_trackinfo = (TextView) findViewById(R.id.qb_track_album_trackinfo);
            qb_track_album_title.setText(CurrentAlbum.title);
            qb_track_album_artist.setText(CurrentAlbum.artist.name);
            // The album line reads as the formatted release date followed by the genre name,
            // separated by a bar.
            String albuminfo = VeltabexAccount.getDateToString(CurrentAlbum.released_at) + " | " + CurrentAlbum.genre.name;
            qb_track_album_albuminfo.setText(albuminfo);
            // Duration is split as minutes:seconds, e.g. 2745 gives "45:45" and 305 gives "5:05".
            String trackinfo = CurrentAlbum.tracks_count + " Tracks" + " | " + CurrentAlbum.duration / 60 + ":" + String.format(Locale.ENGLISH, "%02d", CurrentAlbum.duration % 60);
            qb_track_album_trackinfo.setText(trackinfo);

            final ImageView imageview = (ImageView) findViewById(R.id.qb_track_image);

            if (CurrentAlbum.image.smallbmp != null) {
                imageview.setImageBitmap(CurrentAlbum.image.smallbmp);
                // The background takes the top-right pixel of the small cover (x = width - 1, y =
                // 0). Each text colour subtracts fixed offsets per channel and takes the absolute
                // value, which keeps every channel within 0 to 255. For example, a pixel (200, 50,
                // 30) gives a title colour of (100, 110, 70).
                int color = BitmapUtil.GetBitmap_pixel_ColorValue(CurrentAlbum.image.smallbmp, CurrentAlbum.image.smallbmp.getWidth() - 1, 0);
                int colorR = Color.red(color);
                int colorG = Color.green(color);
                int colorB = Color.blue(color);
                LinearLayout layout = (LinearLayout) findViewById(R.id.qb_track_layout);
                layout.setBackgroundColor(color);
                qb_track_album_title.setTextColor(Color.rgb(Math.abs(colorR - 100), Math.abs(colorG - 160), Math.abs(colorB - 100)));
                qb_track_album_artist.setTextColor(Color.rgb(Math.abs(colorR - 160), Math.abs(colorG - 100), Math.abs(colorB - 100)));
                qb_track_album_albuminfo.setTextColor(Color.rgb(Math.abs(colorR - 100), Math.abs(colorG - 100), Math.abs(colorB - 160)));
                qb_track_album_trackinfo.setTextColor(Color.rgb(Math.abs(colorR - 80), Math.abs(colorG - 120), Math.abs(colorB - 180)));
            } else {
                // Get the image in the background to avoid jams in the interface
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(50);
                            // The download runs off the UI thread and receives the album, the
                            // parent row and 0.
                            HttpOperationQB.GetImage(VeltabexMainActivity.this, CurrentAlbum, ParentClickPostion, 0);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each level opens a new instance one level deeper with the tapped row. Levels 2 and 4
        // both open level 3, which then picks its album source by whether CurrentRecommendation is
        // null.
        if (VeltabexWindow == 0) {
            Intent intent = new Intent(this, VeltabexMainActivity.class);
            intent.putExtra("VeltabexWindow", 1);
            intent.putExtra("ParentClickPostion", position);
            startActivity(intent);
        } else if (VeltabexWindow == 1) {
            Intent intent = new Intent(this, VeltabexMainActivity.class);
            intent.putExtra("VeltabexWindow", 2);
            intent.putExtra("ParentClickPostion", position);
            startActivity(intent);
        } else if (VeltabexWindow == 2 || VeltabexWindow == 4) {
            Intent intent = new Intent(this, VeltabexMainActivity.class);
            intent.putExtra("VeltabexWindow", 3);
            intent.putExtra("ParentClickPostion", position);
            startActivity(intent);
        } else if (VeltabexWindow == 3) {
            // Stored before any task starts, so GetTrackURL_AsyncTask captures this position when
            // it is constructed.
            CurrentTrack_Position = position;
            // A track without a URL has it fetched first, and only when a player is available; the
            // same player checks as in selectMusicItem run here, so no URL request is made without
            // a player.
            if (CurrentAlbum.TrackList.get(position).TrackUrl == null) {
                if (app.playerDeviceArray.size() <= 0 && app.IsLocalPlayer == false) {
                    Toast.makeText(this, DLNAStrings.getString(R.string.select_player), Toast.LENGTH_SHORT).show();
                }
                else if (app.getCurrentDeviceIndex(false) < 0) {
                    Toast.makeText(this, DLNAStrings.getString(R.string.select_player), Toast.LENGTH_SHORT).show();
                }
                else {
                    new GetTrackURL_AsyncTask().execute(CurrentAlbum.TrackList.get(position).id);
                }
            } else {
                // A track whose URL is already known goes straight to selection, using the
                // matching entry of mCurSongsArray.
                selectMusicItem(mCurSongsArray.get(position), position);
            }
        }
    }

    /**
     * A player is required: either a device exists or the local player is on, and the current
     * device index must be 0 or more. Otherwise a toast asks the user to select one.
     */
    private void selectMusicItem(DLNAMusicItem selItem, int row) {
        if (app.playerDeviceArray.size() <= 0 && app.IsLocalPlayer == false) {
            Toast.makeText(this, DLNAStrings.getString(R.string.select_player), Toast.LENGTH_SHORT).show();
        }
        else if (app.getCurrentDeviceIndex(false) < 0) {
            Toast.makeText(this, DLNAStrings.getString(R.string.select_player), Toast.LENGTH_SHORT).show();
        }
        else {
            Boolean found = false;
            if (app.playingSongsArray != null && app.playingSong >= 0 && app.playingSong < app.playingSongsArray.size()) {
                final DLNAMusicItem item = app.playingSongsArray.get(app.playingSong);
                // The same title and URI as the playing item count as the same song, so tapping it
                // toggles play or pause instead of restarting it.
                if (item != null && selItem.title.equals(item.title) && selItem.uri.equals(item.uri)) {
                    found = true;
                    playPauseSong();
                }
            }

            if (!found) {
                // The playing list takes the mCurSongsArray reference itself, not a copy, so later
                // URL updates to its items also show in the playing list.
                app.playingSongsArray = mCurSongsArray;
                app.playingFolderType = DLNAConstant.PlayListType.PLT_VELTABEX;
                app.playingListTitle = CurrentAlbum.title;
                // For the local player, the index and title are set before readyPlayingSong runs.
                if (app.IsLocalPlayer == true) {
                    app.PlayingSongTitle = mCurSongsArray.get(row).title;
                    app.playingSong = row;
                }
                readyPlayingSong(row);
            }
        }
    }

    // Escapes text placed into DIDL-Lite XML; null stays null
    private static String xmlEscape(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Created during activity construction on the main thread, so every runnable posted to it runs
     * on the UI thread.
     */
    Handler handler = new Handler() {};
    
    /**
     * mUpnpService is null until the service connects and becomes null again on disconnect.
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
     * Loads the genre list once per process state; GetrecommendationList data for level 1 is built
     * here, not fetched.
     */
    class GetGenreList_AsyncTask extends AsyncTask<String, Void, List<VeltabexGenre>> {
        VeltabexMainActivity currentactivity = VeltabexMainActivity.this;

        protected void onPreExecute() {
            super.onPreExecute();
            // When genres already exist, the task is cancelled before it runs, so AsyncTask calls
            // onCancelled instead of onPostExecute.
            if (VeltabexAccount.GetInstance().GetGenreList().size() > 0) {
                qb_adapter.notifyDataSetInvalidated();
                this.cancel(true);
            } else {
				handler.postDelayed(new Runnable() {
					public void run() {           		
						showWaitingDialog(20,false);        	
	        		}
	        	}, 50);

            }
        }

        @Override
        protected List<VeltabexGenre> doInBackground(String... params) {
            List<VeltabexGenre> genreList = VeltabexAccount.GetInstance().HTTP_GetGenres();
            return genreList;
        }

        protected void onPostExecute(List<VeltabexGenre> result) {
            // Results are applied only while this screen is still the current activity; otherwise
            // they are dropped and the waiting dialog is left to whichever screen is current.
            if (app.currentActivity.equals(currentactivity)) {
            	hideWaitingDialog();
                if ((result != null) && (result.size() > 0)) {
                    VeltabexAccount.GetInstance().GetGenreList().clear();
                    // A synthetic "All genres" entry with id 0 is put first, so server genres
                    // start at row 1 and id 0 is what HTTP_GetAlbums later receives for it.
                    VeltabexGenre genre = new VeltabexGenre();
                    genre.SetId(0);
                    genre.SetName("All genres");
                    VeltabexAccount.GetInstance().GetGenreList().add(genre);
                    VeltabexAccount.GetInstance().GetGenreList().addAll(result);

                    for (int i = 0; i < VeltabexAccount.GetInstance().GetGenreList().size(); i++) {
                        // Each genre's list is cleared first so a repeated load does not add a
                        // second set.
                        VeltabexAccount.GetInstance().GetGenreList().get(i).GetrecommendationList().clear();
                        // Every genre gets the same six recommendations; name is the row label and
                        // type is the key passed to HTTP_GetAlbums on level 2.
                        for (int k = 0; k < 6; k++) {
                            VeltabexRecommendation recommendation = new VeltabexRecommendation();
                            switch (k) {
                                case 0:
                                    recommendation.name = "New";
                                    recommendation.type = "new-releases";
                                    break;
                                case 1:
                                    recommendation.name = "Most Listened";
                                    recommendation.type = "most-streamed";
                                    break;
                                case 2:
                                    recommendation.name = "Best sellers";
                                    recommendation.type = "best-sellers";
                                    break;
                                case 3:
                                    recommendation.name = "Press awards";
                                    recommendation.type = "press-awards";
                                    break;
                                case 4:
                                    recommendation.name = "Selected by Veltabex";
                                    recommendation.type = "editor-picks";
                                    break;
                                case 5:
                                    recommendation.name = "Veltabex Playlists";
                                    recommendation.type = "most-featured";
                                    break;
                            }
                            VeltabexAccount.GetInstance().GetGenreList().get(i).GetrecommendationList().add(recommendation);
                        }
                    }
                    Log.i("1", "GetGenreList.size=" + VeltabexAccount.GetInstance().GetGenreList().size());
                    qb_adapter.notifyDataSetInvalidated();

                }

            }
        }
    }

    class GetAlbumList_AsyncTask extends AsyncTask<String, Void, List<VeltabexAlbum>> {
        VeltabexMainActivity currentactivity = VeltabexMainActivity.this;

        protected void onPreExecute() {
            super.onPreExecute();
            // A recommendation whose albums were already loaded is shown from cache without a
            // request.
            if (CurrentRecommendation.albumList.size() > 0) {
                qb_adapter.notifyDataSetInvalidated();
                this.cancel(true);
            } else {
				handler.postDelayed(new Runnable() {
					public void run() {           		
						showWaitingDialog(20,false);        	
	        		}
	        	}, 50);

            }
        }

        @Override
        protected List<VeltabexAlbum> doInBackground(String... params) {
            // Uses the genre id, which is 0 for "All genres", and the recommendation type set in
            // GetGenreList_AsyncTask.
            List<VeltabexAlbum> albumList = VeltabexAccount.GetInstance().HTTP_GetAlbums(CurrentGenre.GetId(), CurrentRecommendation.type);
            return albumList;
        }

        protected void onPostExecute(List<VeltabexAlbum> result) {
            if (app.currentActivity.equals(currentactivity)) {
            	hideWaitingDialog();
                // A null or empty result keeps the existing list, so the screen stays empty after
                // the waiting dialog is hidden.
                if ((result != null) && (result.size() > 0)) {
                    Log.i("1", "albumList.size=" + result.size());
                    CurrentRecommendation.albumList.clear();
                    CurrentRecommendation.albumList.addAll(result);
                    qb_adapter.notifyDataSetInvalidated();

                }

            }
        }
    }

    class GetSearchAlbumList_AsyncTask extends AsyncTask<String, Void, List<VeltabexAlbum>> {
        VeltabexMainActivity currentactivity = VeltabexMainActivity.this;

        protected void onPreExecute() {
            super.onPreExecute();
			// Unlike the other tasks, search has no cache check and shows the dialog directly,
			// because it is started from a button tap.
			showWaitingDialog(20,false);
        }

        @Override
        protected List<VeltabexAlbum> doInBackground(String... params) {
            List<VeltabexAlbum> albumList = VeltabexAccount.GetInstance().HTTP_GetSearchAlbums(params[0]);
            return albumList;
        }

        protected void onPostExecute(List<VeltabexAlbum> result) {
            if (app.currentActivity.equals(currentactivity)) {
            	hideWaitingDialog();
                // An empty result leaves the previous contents of the shared search list in place.
                if ((result != null) && (result.size() > 0)) {
                    Log.i("1", "search_albumList.size=" + result.size());
                    VeltabexAccount.GetInstance().GetSearchAlbumList().clear();
                    VeltabexAccount.GetInstance().GetSearchAlbumList().addAll(result);
                    qb_adapter.notifyDataSetInvalidated();

                }

            }
        }
    }

    class GetTrack_AsyncTask extends AsyncTask<String, Void, List<VeltabexTrack>> {
        VeltabexMainActivity currentactivity = VeltabexMainActivity.this;
        protected void onPreExecute() {
            super.onPreExecute();
            if (CurrentAlbum.TrackList.size() > 0) {
                // The copy shares the track objects, so mCurSongsArray and TrackList hold the same
                // items in the same order; this needs each VeltabexTrack to be a DLNAMusicItem.
                mCurSongsArray=new ArrayList<DLNAMusicItem>(CurrentAlbum.TrackList);

                qb_adapter.notifyDataSetInvalidated();
                this.cancel(true);
            } else {
				handler.postDelayed(new Runnable() {
					public void run() {           		
						showWaitingDialog(20,false);        	
	        		}
	        	}, 50);

            }
        }

        @Override
        protected List<VeltabexTrack> doInBackground(String... params) {
            List<VeltabexTrack> trackList = VeltabexAccount.GetInstance().HTTP_GetTracks(CurrentAlbum.id);
            return trackList;
        }

        protected void onPostExecute(List<VeltabexTrack> result) {
            if (app.currentActivity.equals(currentactivity)) {
            	hideWaitingDialog();
                if ((result != null) && (result.size() > 0)) {
                    Log.i("1", "albumList.size=" + result.size());
                    CurrentAlbum.TrackList.clear();
                    CurrentAlbum.TrackList.addAll(result);
                    // Because the copy shares the objects, the writes in the loop below also
                    // update the tracks in TrackList.
                    mCurSongsArray = new ArrayList<DLNAMusicItem>(CurrentAlbum.TrackList);
                  
                    for (int i = 0; i < CurrentAlbum.TrackList.size(); i++) {
                    	
                        // Each track gets a reference back to its album, and its title, artist
                        // (the performer's name) and duration are set for the player.
                        CurrentAlbum.TrackList.get(i).album=CurrentAlbum;
                       
                        mCurSongsArray.get(i).title=CurrentAlbum.TrackList.get(i).title;
                        mCurSongsArray.get(i).artist=CurrentAlbum.TrackList.get(i).performer.name;
                        mCurSongsArray.get(i).duration=CurrentAlbum.TrackList.get(i).duration;
                    }
                    qb_adapter.notifyDataSetInvalidated();

                }

            }
        }
    }

    class GetTrackURL_AsyncTask extends AsyncTask<Integer, Void, VeltabexTrackURl> {
        VeltabexMainActivity currentactivity = VeltabexMainActivity.this;
        /**
         * Snapshot of the tapped row at construction. If row 2 is tapped and then row 5 before row
         * 2's reply arrives, row 2's reply is dropped and row 5's is applied.
         */
        int Track_Position = CurrentTrack_Position;

        protected void onPreExecute() {
            super.onPreExecute();
            handler.postDelayed(new Runnable() {
    			@Override
    			public void run() {           		
    				showWaitingDialog(20,false);        	
        		}
        	}, 50);

        }

        @Override
        protected VeltabexTrackURl doInBackground(Integer... params) {
            VeltabexTrackURl veltabexTrackURl = VeltabexAccount.GetInstance().HTTP_GetTrackUrl(5, params[0]);
            return veltabexTrackURl;
        }

        protected void onPostExecute(VeltabexTrackURl result) {
            // A stale reply is dropped without hiding the waiting dialog, leaving that to the
            // newer request.
            if (app.currentActivity.equals(currentactivity) && (Track_Position == CurrentTrack_Position)) {
                if (result != null) {
                    // The URL is cached on the track, so a later tap on the same row skips this
                    // request.
                    CurrentAlbum.TrackList.get(CurrentTrack_Position).TrackUrl = result;
                    mCurSongsArray.get(CurrentTrack_Position).uri=CurrentAlbum.TrackList.get(CurrentTrack_Position).TrackUrl.url;
                    mCurSongsArray.get(CurrentTrack_Position).filePath=CurrentAlbum.TrackList.get(CurrentTrack_Position).uri;
                    mCurSongsArray.get(CurrentTrack_Position).mimeType=CurrentAlbum.TrackList.get(CurrentTrack_Position).TrackUrl.mime_type;
                    

                    DLNAMusicItem musicItem = mCurSongsArray.get(CurrentTrack_Position);  
                    
                    String protocolInfo, strDuration;
                    
                    
                    // MP3 gets the MP3 profile name in protocolInfo; other MIME types carry only
                    // the operation and flags fields.
                    if(musicItem.mimeType.equals("audio/mpeg"))
                    	protocolInfo = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
                    else
                    	protocolInfo = ("http-get:*:" + musicItem.mimeType + ":" + "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    
                    // Seconds become hh:mm:ss; for example, 3725 gives 01:02:05.
                    strDuration = String.format(Locale.ENGLISH, "%02d:%02d:%02d", musicItem.duration/3600, musicItem.duration%3600/60, musicItem.duration%60);  		
            		
                    // The metadata is built only after the URL is known, because the res element
                    // carries it. Each text value passes through xmlEscape, and an artist of
                    // "<unknown>" is written as "Unknown Artist".
                    musicItem.didl = "<DIDL-Lite" 						
            							 +" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " 
            							 +"xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" "
            							 +"xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">"
            							 +"<item id=\"0\" parentID=\"1\" restricted=\"1\">"
            							 +"<dc:title>" + xmlEscape(musicItem.title) + "</dc:title>"
            							 +"<res protocolInfo=\"" + protocolInfo +"\"" 
            							 +" duration=\"" + strDuration +"\"" + ">" 															
            							 +xmlEscape(musicItem.uri)
            							 +"</res>"
            							 +"<upnp:artist>" + xmlEscape((musicItem.artist.equals("<unknown>")) ? "Unknown Artist" : musicItem.artist) + "</upnp:artist>"
            							 +"<upnp:album>" + xmlEscape(CurrentAlbum.title) + "</upnp:album>" 
            							 +"<upnp:albumArtURI>" + xmlEscape(CurrentAlbum.image.largeUrl) + "</upnp:albumArtURI>"
            							 +"<upnp:genre>" + xmlEscape(CurrentAlbum.genre.name) +"</upnp:genre>"
            							 +"<upnp:class>object.item.audioItem.musicTrack</upnp:class>" 									
            							 +"</item>"
            							 +"</DIDL-Lite>";
            		
            		
                    
                    // Uses the same position the reply was checked against, so the selected item
                    // is the one that just received its URL.
                    selectMusicItem(mCurSongsArray.get(CurrentTrack_Position), CurrentTrack_Position);
                } else {
                    // With a URL the dialog stays until the song plays; without one it goes now.
                    hideWaitingDialog();
                }

            }
        }
    }

    /**
     * Logs in, then starts the genre load. If a token already exists, the login is skipped and
     * genres are fetched only when the list is empty.
     */
    class Login_AsyncTask extends AsyncTask<String, Void, String> {
        VeltabexMainActivity currentactivity = VeltabexMainActivity.this;

        protected void onPreExecute() {
            super.onPreExecute();
            if (VeltabexAccount.GetInstance().GetUserAuthToken() != null) {
                if (VeltabexAccount.GetInstance().GetGenreList().size() == 0)
                    new GetGenreList_AsyncTask().execute();
                this.cancel(true);
            } else {
				handler.postDelayed(new Runnable() {
					public void run() {           		
						showWaitingDialog(20,false);        	
	        		}
	        	}, 50);

            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Login returns the auth token on success, and null is treated as a failure.
            String result = VeltabexAccount.GetInstance().Login(params[0], params[1]);
            return result;
        }

        protected void onPostExecute(String result) {
            if (app.currentActivity.equals(currentactivity)) {
            	hideWaitingDialog();
                if (result != null) {
                    // On success the token is stored and the login data saved before the genre
                    // task starts.
                    VeltabexAccount.GetInstance().SetUserAuthToken(result);
                    Log.e("1", "Veltabex login succeed");
                    VeltabexAccount.GetInstance().SetLoginData(VeltabexMainActivity.this);//if login succeed,remember the login data
                    new GetGenreList_AsyncTask().execute();
                }
                else {
                    Toast.makeText(VeltabexMainActivity.this, "Login failed,please try Again!", Toast.LENGTH_SHORT).show();
                    // A failed login reopens the dialog in non-change mode, so Cancel there closes
                    // this screen.
                    showLoginDialog(false);
                }

            }
        }
    }

}
