/*
 * Shows one song or station list and lets the user play, favorite, organize and search it.
 * onCreate picks the list from the intent extras and the lists held by app: a library folder, an
 * album or artist index or its songs, favorites, recent, custom lists, radio folders, or a remote
 * item opened from a parent screen. initControls binds that list to a DLNAPlayListAdapter, and
 * binding DLNAUpnpService leads to onServiceConnected, which starts a remote content browse, a
 * station loading thread or the station search popup. Worker threads report back through the
 * public handler. Playback state is shared with app (playingSongsArray, playingSong,
 * PlayingSongTitle), so row indexes here must be kept in step with it whenever a list is edited.
 */
package cn.com.valrera.wifimusic.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.customView.sliderbar;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.object.DLNACommonActivity;
import cn.com.valrera.wifimusic.object.DLNAPopupListViewAdapter;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;
import cn.com.valrera.wifimusic.search.ContactsHelper;
import cn.com.valrera.wifimusic.search.DLNASearchActivity;
import cn.com.valrera.wifimusic.service.MediaConstant;
import cn.com.valrera.wifimusic.service.MediaControl;
import cn.com.valrera.wifimusic.shoutcast.SHOUTcastRadio;
import cn.com.valrera.wifimusic.shoutcast.ShoutcastConnection;
import cn.com.valrera.wifimusic.shoutcast.ShoutcastDownFile;
import cn.com.valrera.wifimusic.upnp.DLNAActionCallbackContentBrowse;
import cn.com.valrera.wifimusic.upnp.DLNAUpnpService;
import cn.com.valrera.wifimusic.util.DLNAMusicFolder;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;
import cn.com.valrera.wifimusic.util.DLNANetRadio;
import cn.com.valrera.wifimusic.util.DLNANetRadioType;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;
import cn.com.valrera.wifimusic.util.UIUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.support.model.container.Container;

/**
 * Acts as its own click, item click, long click and slider letter listener. onClick dispatches on
 * the view id, while the item handlers branch on the mFolderType and LocalMusic_Type values chosen
 * in onCreate.
 */
public class DLNAPlayListActivity extends DLNACommonActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        sliderbar.OnTouchingLetterChangedListener {
    /**
     * Set to true once the user confirms an unfavorite in the text popup. After that, unfavoriting
     * inside a favorites folder goes straight to changeFavorite without asking again. Nothing in
     * this class sets it back to false, so it lasts for the life of the activity instance.
     */
    private boolean mHasShowedConfirm = false;
    /** 是否来自下级分类目录列表 */
    private boolean mIsFromLibrary = false;
    /** 当前正在播放的歌曲下标 */
    public int mPlayingItem = -1;
    /** 当前正在播放的歌曲名 */
    public String mPlayingItemTitle = "";
    /** 当前分类目录列表下标 */
    private int mCurFolderPos = -1;
    /** 当前分类目录对象 */
    private DLNAMusicFolder mCurMusicFolder = null;
    /** 当前分类目录中的歌曲列表 */
    public ArrayList<DLNAMusicItem> mCurSongsArray = null;
    /** 当前远程服务器的目录项 */
    private DLNAMusicItem mCurMusicItem = null;
    /** 歌曲操作列表 */
    private PopupWindow mListViewPopupWindow = null;
    /** 二次确认提示语 */
    private PopupWindow mTextViewPopupWindow = null;
    /** 歌曲列表适配器 */
    public DLNAPlayListAdapter mPlayListAdapter = null;
    /** 歌曲列表 */
    public ListView mListView = null;
    /** 播放设备图标按钮 */
    private Button mPlayerButton = null;
    /** 列表操作的子列表指针数组 */
    private ArrayList<Integer> mListToAdd = new ArrayList<Integer>();

    /**
     * Playlist type read from the folder_type extra, which defaults to PLT_LOCAL when absent. It
     * holds -1 only until onCreate reads it. It decides which list is loaded, which nav button is
     * shown, how clicks and long clicks behave, and it is passed unchanged to child screens opened
     * for folder rows.
     */
    public byte mFolderType = -1;
    /**
     * Stays 0 unless onCreate picks LMT_ALBUM, LMT_ALBUM_SONG, LMT_ARTIST, LMT_ARTIST_SONG or
     * LMT_SHOUTCAST. initControls uses it to choose the adapter's source list. onItemClick uses it
     * to open an album or artist sublist instead of playing. scrollToPlayingSong uses it to skip
     * the two index views.
     */
    public int LocalMusic_Type = 0;
    /**
     * True only for the last shoutcast folder (position 6). Then the search popup is shown instead of
     * a station list being loaded.
     */
    public Boolean IsRadioSearch = false;

    /**
     * Letter bar beside the list. Its listener, the overlay and the letter index are set up only
     * when initControls decides the slider is shown.
     */
    public sliderbar sliderview = null;
    /**
     * Maps a lowercased first letter to the row where a run of titles with that letter starts. For
     * a Chinese first character, the letter comes from DLNAConstant.getAlphabet. SetAlphaIndexer
     * builds the map and onTouchingLetterChanged reads it. The map stays null when the slider is
     * not set up.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Large letter floated over the window while the slider is touched. initOverlay adds it to the
     * WindowManager, OverlayThread hides it one second after the last letter, and onDestroy
     * removes it.
     */
    private TextView overlay;
    /**
     * A Runnable posted on handler, not a real thread. Removing it before each re-post keeps at
     * most one hide pending.
     */
    private OverlayThread overlayThread;
    /**
     * Created at the end of initControls. It backs showLoadingDialog and hideLoadingDialog, which
     * therefore must not run before initControls.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only in initOverlay. onDestroy uses it to detach the overlay, and only does so when
     * overlay is not null.
     */
    WindowManager windowManager;

    /** whether the service has been bound */
    public Boolean IsBindService = false;

    /**
     * Fills mCurMusicFolder and mCurSongsArray from the is_from_library, folder_type and
     * pos_in_folder_array extras plus lists held by app, then builds the views and binds the UPnP
     * service. Any exception during the selection, such as an out-of-range position, finishes the
     * activity before initControls runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlnaplaylist);
        // Anchor view for every showAtLocation call in this class. It has to be looked up after
        // setContentView, or findViewById finds nothing.
        mViewToShowPopup = findViewById(R.id.playlist_layout);

        Intent intent = getIntent();
        mIsFromLibrary = intent.getBooleanExtra("is_from_library", false);
        // folder_type is read as a byte, so senders must put a byte extra. A missing extra falls
        // back to PLT_LOCAL.
        mFolderType = intent.getByteExtra("folder_type", DLNAConstant.PlayListType.PLT_LOCAL);
        // 获取当前目录的列表下标
        mCurFolderPos = intent.getIntExtra("pos_in_folder_array", 0);
        try {
            if (mIsFromLibrary) {
                // 读取当前下标的目录
                if (app.musicFolderArray.size() == 0) {
                    // With an empty musicFolderArray the screen closes at once. This check comes
                    // before every branch, so even favorites and radio folders, which read other
                    // arrays, close here when musicFolderArray is empty.
                    Log.i("WiFiMusic", "-------------app.musicFolderArray.size() == 0");
                    finish();
                    return;
                } else {
                    // Album index view. Each row is a bare DLNAMusicItem holding only the album
                    // name, one per app.AlbumArray entry and in the same order. That order lets a
                    // tapped row number double as the album position passed on by onItemClick.
                    if (mFolderType == DLNAConstant.PlayListType.PLT_LOCAL_ALBUM) {
                        LocalMusic_Type = DLNAConstant.MediaType.LMT_ALBUM;
                        Log.i("1", "entern PLT_LOCAL_ALBUM");
                        setNavTitle(DLNAStrings.getString(R.string.Album));
                        mCurMusicFolder = app.musicFolderArray.get(0);

                        mCurSongsArray = new ArrayList<DLNAMusicItem>();
                        for (int i = 0; i < app.AlbumArray.size(); i++) {
                            DLNAMusicItem mitem = new DLNAMusicItem();
                            mitem.title = app.AlbumArray.get(i).album;
                            mCurSongsArray.add(mitem);
                        }
                    } else if (mFolderType == DLNAConstant.PlayListType.PLT_LOCAL_ALBUM_LIST) {
                        // Songs of one album. mCurFolderPos is the album's index, given as the
                        // tapped row by onItemClick or as Search_num - 1 by onResume.
                        // mCurSongsArray refers to the album's own MusicItem list, so edits made
                        // here change that list.
                        LocalMusic_Type = DLNAConstant.MediaType.LMT_ALBUM_SONG;
                        Log.i("1", "entern PLT_LOCAL_ALBUM_LIST");
                        setNavTitle(app.AlbumArray.get(mCurFolderPos).album);
                        mCurSongsArray = app.AlbumArray.get(mCurFolderPos).MusicItem;
                        mCurMusicFolder = app.musicFolderArray.get(0);
                    } else if (mFolderType == DLNAConstant.PlayListType.PLT_LOCAL_ARTIST) {
                        // Artist index view, built the same way as the album index. Rows line up
                        // one to one with app.ArtistArray.
                        LocalMusic_Type = DLNAConstant.MediaType.LMT_ARTIST;
                        Log.i("1", "entern PLT_LOCAL_ARTIST");
                        setNavTitle(DLNAStrings.getString(R.string.Artist));
                        mCurMusicFolder = app.musicFolderArray.get(0);

                        mCurSongsArray = new ArrayList<DLNAMusicItem>();
                        for (int i = 0; i < app.ArtistArray.size(); i++) {
                            DLNAMusicItem mitem = new DLNAMusicItem();
                            mitem.title = app.ArtistArray.get(i).artist;
                            mCurSongsArray.add(mitem);
                        }
                    } else if (mFolderType == DLNAConstant.PlayListType.PLT_LOCAL_ARTIST_LIST) {
                        // Songs of one artist, taken from app.ArtistArray at mCurFolderPos, with
                        // the same indexing as the album song list.
                        LocalMusic_Type = DLNAConstant.MediaType.LMT_ARTIST_SONG;
                        Log.i("1", "entern PLT_LOCAL_ARTIST_LIST");
                        setNavTitle(app.ArtistArray.get(mCurFolderPos).artist);
                        mCurSongsArray = app.ArtistArray.get(mCurFolderPos).MusicItem;
                        mCurMusicFolder = app.musicFolderArray.get(0);
                    } else if (mFolderType == DLNAConstant.PlayListType.PLT_FAVORITE) {
                        // Favorites, recent and custom lists point straight at the folder's
                        // musicItemArray. Rows removed or added through this screen therefore
                        // change the stored folder, which saveItemsToLocal then persists.
                        mCurMusicFolder = app.musicMyfavoriteFolderArray.get(0);
                        mCurSongsArray = app.musicMyfavoriteFolderArray.get(0).musicItemArray;
                        setNavTitle(mCurMusicFolder.title);
                    } else if (mFolderType == DLNAConstant.PlayListType.PLT_RECENT) {
                        mCurMusicFolder = app.musicRecentFolderArray.get(0);
                        mCurSongsArray = app.musicRecentFolderArray.get(0).musicItemArray;
                        setNavTitle(mCurMusicFolder.title);
                    } else if (mFolderType == DLNAConstant.PlayListType.PLT_CUSTOM) {
                        mCurMusicFolder = app.musicNewListFolderArray.get(mCurFolderPos);
                        mCurSongsArray = app.musicNewListFolderArray.get(mCurFolderPos).musicItemArray;
                        setNavTitle(mCurMusicFolder.title);
                    } else if (mFolderType == DLNAConstant.PlayListType.PLT_SHOUTCAST) {
                        LocalMusic_Type = DLNAConstant.MediaType.LMT_SHOUTCAST;
                        // An out-of-range folder position closes the screen through backToParent.
                        // bindService has not run yet at this point, so IsBindService is still
                        // false and only finish takes effect.
                        if (mCurFolderPos >= app.shoutRadioFolderArray.size()) {
                            backToParent();
                            return;
                        } else {
                            mCurMusicFolder = app.shoutRadioFolderArray.get(mCurFolderPos);

                            // The last position (6 of 7 folders) is the search entry. Its list
                            // stays empty until a query is entered.
                            if (mCurFolderPos == app.shoutRadioFolderArray.size() - 1) {
                                IsRadioSearch = true;
                                setNavTitle(DLNAStrings.getString(R.string.Radio_search));
                            } else {
                                setNavTitle(mCurMusicFolder.title);
                            }
                            // The station list stays empty here. onServiceConnected, or the OK
                            // button of the search popup, starts a ShoutcastConnection thread that
                            // receives this activity.
                            mCurSongsArray = new ArrayList<DLNAMusicItem>();
                        }
                    } else if (mFolderType == DLNAConstant.PlayListType.PLT_RADIO_CUSTOM) {
                        // Custom and favorite radio lists use the first folder of their arrays,
                        // and their rows are that folder's own items.
                        mCurMusicFolder = app.radioCustomFolderArray.get(0);
                        mCurSongsArray = mCurMusicFolder.musicItemArray;
                        setNavTitle(mCurMusicFolder.title);
                    } else if (mFolderType == DLNAConstant.PlayListType.PLT_RADIO_FAVORITE) {
                        mCurMusicFolder = app.radioMyfavoriteFolderArray.get(0);
                        mCurSongsArray = mCurMusicFolder.musicItemArray;
                        setNavTitle(mCurMusicFolder.title);
                    } else {
                        // Any other type, including PLT_LOCAL and PLT_RADIO, indexes
                        // musicFolderArray by mCurFolderPos.
                        mCurMusicFolder = app.musicFolderArray.get(mCurFolderPos);
                        // 标题
                        if (mFolderType == DLNAConstant.PlayListType.PLT_RADIO) {
                            setNavTitle(DLNAStrings.getString(R.string.Radio_Internet));
                        } else {
                            setNavTitle(mCurMusicFolder.title);

                        }

                        // A local library shows the folder's own items. For a remote library the
                        // list starts empty and waits for the content browse started in
                        // onServiceConnected.
                        if (app.libraryType == DLNAConstant.LibraryType.LT_LOCAL) {
                            mCurSongsArray = mCurMusicFolder.musicItemArray;

                        } else {
                            mCurSongsArray = new ArrayList<DLNAMusicItem>();
                        }
                    }
                }

            } else {
                // 远程列表
                mCurMusicItem = app.currentRemoteItem;
                // Remote or nested list. The item to open is handed over through
                // app.currentRemoteItem, which selectMusicItem, selectRadio or onItemClick set
                // right before startActivity. Without that item, or without its title, the screen
                // closes.
                if (mCurMusicItem == null || mCurMusicItem.title == null) {
                    backToParent();
                    return;
                }

                setNavTitle(mCurMusicItem.title);

                mCurSongsArray = new ArrayList<DLNAMusicItem>();

                // Nested station folder. Folder 0 of musicFolderArray becomes mCurMusicFolder, so
                // the listType checks in the favorite and menu code have a folder to read.
                if (mFolderType == DLNAConstant.PlayListType.PLT_SHOUTCAST) {
                    mCurMusicFolder = app.musicFolderArray.get(0);
                    LocalMusic_Type = DLNAConstant.MediaType.LMT_SHOUTCAST;
                }
                if (mFolderType == DLNAConstant.PlayListType.PLT_RADIO) {
                    // Internet radio subfolder. Stations are looked up in app by this screen's
                    // title, and the isChinaRadio extra chooses which lookup is used. The 中国/China
                    // title itself maps to a prebuilt list instead.
                    mCurMusicFolder = app.musicFolderArray.get(1);
                    Boolean isChinaRadio = intent.getBooleanExtra("isChinaRadio", false);

                    if (mCurMusicItem.title.equals("中国/China"))
                        mCurSongsArray = app.musicFolderArray_china_radio.get(0).musicItemArray;
                    else {
                        DLNANetRadioType radioType = null;
                        if (isChinaRadio == false)
                            radioType = app.getNetRadioType(mCurMusicItem.title);
                        else
                            radioType = app.getNetRadioType_china(mCurMusicItem.title);

                        // A title with no matching radio type leaves the list empty rather than
                        // failing.
                        if (radioType != null) {
                            for (DLNANetRadio radio : radioType.getRadioList()) {
                                DLNAMusicItem item = new DLNAMusicItem();
                                // parentID takes the radio type. A non-null parentID sends the
                                // station down the first branch of handleTransportStateChanged.
                                // filePath copies the uri so the phone's own player can play the
                                // station.
                                item.parentID = radioType.getType();
                                item.title = radio.getName();
                                item.uri = radio.getUrl();
                                item.filePath = item.uri;

                                // Every station gets the same fixed protocolInfo, whatever the
                                // stream really carries.
                                String protocol = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
                                // Gives the fixed duration 99:99:99 for every station.
                                // Locale.ENGLISH keeps the digits ASCII whatever the device locale
                                // is.
                                String strDuration = String.format(Locale.ENGLISH, "%02d:%02d:%02d", 99, 99, 99);

                                // DIDL-Lite metadata that goes to a renderer with the uri. The
                                // title and uri pass through TextUtils.htmlEncode so that
                                // characters such as & or < cannot break the XML. For example, a
                                // uri ending in a=1&b=2 is written as a=1&amp;b=2 inside res.
                                item.didl = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"0\" parentID=\"1\" restricted=\"1\"><dc:title>"
                                        + TextUtils.htmlEncode(item.title)
                                        + "</dc:title><res protocolInfo=\""
                                        + protocol
                                        + "\" duration=\""
                                        + strDuration
                                        + "\">" + TextUtils.htmlEncode(item.uri) + "</res><upnp:artist>Unknown Artist</upnp:artist>"
                                        + "<upnp:class>object.item.audioItem.musicTrack</upnp:class></item></DIDL-Lite>";

                                mCurSongsArray.add(item);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Finishing and returning here keeps initControls and bindService from running on
            // half-set state.
            e.printStackTrace();
            finish();
            return;
        }

        // initControls must come after the selection above, because it reads LocalMusic_Type,
        // mFolderType and mCurSongsArray.
        initControls();

        // initConnection for upnpservice
        // this statement will lead to a onServiceConnected(ComponentName
        // className, IBinder service) callback
        IsBindService = getApplicationContext().bindService(
                new Intent(this, DLNAUpnpService.class),
                mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Service Connection
    // -----------------------------------------------------------------------------------------------------------------
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Runs on the main thread after the bind succeeds, and stores mUpnpService before any
        // control point call. Remote libraries browse either the library folder's container or the
        // container of the item that opened this screen, each behind the waiting dialog. Station
        // folders then either show the search popup or start a loading thread.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mUpnpService = (AndroidUpnpService) service;
            Log.i("WiFiMusic", "onServiceConnected");
            if (app.libraryType == DLNAConstant.LibraryType.LT_REMOTE) {
                // 开启异步任务进行子目录内容浏览，通过浏览结果更新列表
                if (mIsFromLibrary) {
                    // 远程媒体库的目录列表
                    showWaitingDialog(20, false);
                    mUpnpService.getControlPoint().execute(new DLNAActionCallbackContentBrowse(true,
                                                                                               mCurMusicFolder.service,
                                                                                               mCurMusicFolder.container,
                                                                                               app,
                                                                                               DLNAPlayListActivity.this));

                } else {
                    // 远程媒体库的歌曲列表
                    showWaitingDialog(20, false);
                    // The cast assumes the item that opened this screen is a container. Only
                    // folder rows lead here through selectMusicItem and selectRadio.
                    mUpnpService.getControlPoint().execute(new DLNAActionCallbackContentBrowse(true,
                                                                                               mCurMusicItem.service,
                                                                                               (Container) mCurMusicItem.content,
                                                                                               app,
                                                                                               DLNAPlayListActivity.this));

                }

            }

            if (mFolderType == DLNAConstant.PlayListType.PLT_SHOUTCAST) {
                // 中国电台

                if (IsRadioSearch) {
                    // Showing the popup is posted on mHandler rather than done here.
                    // showPopWindowRunnable waits until the layout has a size.
                    initEditTextPopupWindow(DLNAStrings.getString(R.string.Radio_search), DLNAStrings.getString(R.string.Radio_search_tips));
                    mHandler.post(showPopWindowRunnable);
                } else {
                    showWaitingDialog(20, false);
                    // A library folder loads from its shoutcast_uri. A nested folder loads from
                    // the uri of the row that opened it.
                    if (mIsFromLibrary) {
                        // 中国广播下面的各种类型搜索跳到这里
                        Thread chinaradio = new Thread(new ShoutcastConnection(app.shoutRadioFolderArray
                                                                                       .get(mCurFolderPos).shoutcast_uri,
                                                                               app,
                                                                               DLNAPlayListActivity.this));
                        // ShoutcastConnection runs off the main thread and is given this activity,
                        // so its results come back through this activity.
                        chinaradio.start();
                    } else {
                        // 从上个界面的列表跳到这里
                        showWaitingDialog(20, false);
                        Thread chinaradio = new Thread(new ShoutcastConnection(mCurMusicItem.uri,
                                                                               app,
                                                                               DLNAPlayListActivity.this));
                        chinaradio.start();

                    }
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the service reference is cleared. IsBindService keeps its value, so onDestroy
            // still unbinds.
            mUpnpService = null;
            Log.i("WiFiMusic", "onServiceDisconnected");
        }
    };

    @Override
    protected void onDestroy() {
        // The overlay was added straight to the WindowManager, so it has to be removed by hand.
        // Errors are caught so the unbind and super.onDestroy still run.
        try {
            if (overlay != null) {
                windowManager.removeViewImmediate(overlay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A screen that closes another way than backToParent (offline server, the system) still
        // lets go of the service here.
        if (IsBindService) {
            getApplicationContext().unbindService(mServiceConnection);
            IsBindService = false;
        }

        super.onDestroy();
    }

    /**
     * Binds the list and the nav buttons once the list has been chosen. The adapter gets
     * app.AlbumArray or app.ArtistArray for the two index views. For album or artist songs it gets
     * the same list onCreate put in mCurSongsArray. For every other type it gets mCurSongsArray.
     */
    private void initControls() {

        // 设置背景图片
        setBackgroundImage(app.curBackImageID);

        // 歌曲列表
        mListView = (ListView) findViewById(R.id.playlist_listview);
        if (LocalMusic_Type == DLNAConstant.MediaType.LMT_ALBUM) {
            Log.i("1", "entern PLT_LOCAL_ALBUM2");
            mPlayListAdapter = new DLNAPlayListAdapter(app, this, app.AlbumArray, LocalMusic_Type);
        } else if (LocalMusic_Type == DLNAConstant.MediaType.LMT_ALBUM_SONG) {
            Log.i("1", "entern PLT_LOCAL_ALBUM_LIST2");
            mPlayListAdapter = new DLNAPlayListAdapter(app,
                                                       this,
                                                       app.AlbumArray.get(mCurFolderPos).MusicItem,
                                                       LocalMusic_Type);
        } else if (LocalMusic_Type == DLNAConstant.MediaType.LMT_ARTIST) {
            Log.i("1", "entern PLT_LOCAL_ARTIST2");
            mPlayListAdapter = new DLNAPlayListAdapter(app, this, app.ArtistArray, LocalMusic_Type);
        } else if (LocalMusic_Type == DLNAConstant.MediaType.LMT_ARTIST_SONG) {
            Log.i("1", "entern PLT_LOCAL_ARTIST_LIST2");
            mPlayListAdapter = new DLNAPlayListAdapter(app,
                                                       this,
                                                       app.ArtistArray.get(mCurFolderPos).MusicItem,
                                                       LocalMusic_Type);
        } else {
            mPlayListAdapter = new DLNAPlayListAdapter(app, this, mCurSongsArray, LocalMusic_Type);
        }
        mListView.setAdapter(mPlayListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // Only local library lists try to scroll to the playing row at start-up. Remote lists are
        // still empty at this point.
        if (mIsFromLibrary && (app.libraryType == DLNAConstant.LibraryType.LT_LOCAL)) {
            scrollToPlayingSong();
        }

        // 顶部返回按钮
        Button backButton = (Button) findViewById(R.id.playlist_nav_button_back);
        backButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        backButton.setOnClickListener(this);

        // 播放设备按钮
        Button playerButton = (Button) findViewById(R.id.playlist_nav_button_player);
        playerButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        playerButton.setOnClickListener(this);
        // The button is stored before updatePlayerButton, which does nothing while mPlayerButton
        // is null.
        mPlayerButton = playerButton;
        updatePlayerButton();
        // 搜索按钮
        Button test_search_Button = (Button) findViewById(R.id.test_search_Button01);
        test_search_Button.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        test_search_Button.setOnClickListener(this);
        // 自定义电台
        Button customRadio_button = (Button) findViewById(R.id.playlist_custom_radio);
        customRadio_button.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        customRadio_button.setOnClickListener(this);

        // 根据目录种类决定显示自定义电台按钮或查找按钮
        if (mFolderType == DLNAConstant.PlayListType.PLT_RADIO_CUSTOM) {
            customRadio_button.setVisibility(View.VISIBLE);
            test_search_Button.setVisibility(View.GONE);
        } else {
            test_search_Button.setVisibility(View.VISIBLE);
            customRadio_button.setVisibility(View.GONE);
        }

        sliderview = (sliderbar) findViewById(R.id.playlist_searchbar);
        Boolean IsShowSlider = false;
        // For a local library only plain song lists and album or artist song lists show the
        // slider, while index views and playlists hide it. For a remote library IsShowSlider is
        // always true, and the bar keeps the visibility its layout gives it.
        if (app.libraryType == DLNAConstant.LibraryType.LT_LOCAL) {
            Log.i("1", "mFolderType=" + mFolderType);
            if (mFolderType == DLNAConstant.PlayListType.PLT_LOCAL || mFolderType == DLNAConstant.PlayListType.PLT_LOCAL_ALBUM_LIST
                    || mFolderType == DLNAConstant.PlayListType.PLT_LOCAL_ARTIST_LIST) {

                IsShowSlider = true;
                sliderview.setVisibility(View.VISIBLE);
            } else {

                IsShowSlider = false;
                sliderview.setVisibility(View.GONE);

            }

        } else {
            IsShowSlider = true;
        }
        // alphaIndexer, overlay and overlayThread exist only after this branch has run.
        // onTouchingLetterChanged and SetAlphaIndexer rely on them.
        if (IsShowSlider) {
            // 在确定显示 sliderview 的情况下
            sliderview.setOnTouchingLetterChangedListener(this);

            overlayThread = new OverlayThread();
            initOverlay();
            alphaIndexer = new HashMap<String, Integer>();
            // For lists filled later, such as remote or station lists, the index starts empty
            // here. SetAlphaIndexer is public, so it can be run again on the filled list.
            SetAlphaIndexer(mCurSongsArray);
        }

        // 加载、链接等待进度条
        progressDialog = UIUtil.getProgressDialog(this);
    }

    /**
     * Records, for each run of rows that share a first letter, the row where the run starts. A
     * Chinese first character is mapped through DLNAConstant.getAlphabet, and other characters are
     * used as they are. Both sides are lowercased before comparing with the row before. Example:
     * Apple, apricot, Bee give a→0 and b→2. A letter that comes back after another letter is
     * overwritten with its later start.
     */
    public void SetAlphaIndexer(ArrayList<DLNAMusicItem> mCurSongsArray) {

        // Cleared first, so running it again replaces the old index instead of merging with it.
        alphaIndexer.clear();// 开始是没有数据的，必须先清楚

        // A null or empty list leaves the map empty, and the slider then jumps nowhere.
        if (mCurSongsArray != null && mCurSongsArray.size() > 0) {
            for (int i = 0; i < mCurSongsArray.size(); i++) {
                Log.i("1", String.format("mCurSongsArray.get(%d).title=%s", i, mCurSongsArray.get(i).title));

                // Takes the first UTF-16 unit of the title, so every title must be non-null and
                // non-empty here or substring throws.
                String alphabet = mCurSongsArray.get(i).title.substring(0, 1);
                // Matches one character from U+4E00 to U+9FA5, the common CJK ideographs.
                if (alphabet.matches("[\\u4e00-\\u9fa5]+")) {// 如果是中文，要获取相应的拼音

                    String currentStr = DLNAConstant.getAlphabet(mCurSongsArray.get(i).title);

                    if (i >= 1) {
                        String kk = mCurSongsArray.get(i - 1).title.substring(0, 1);

                        if (kk.matches("[\\u4e00-\\u9fa5]+")) { // p1中文，p2中文
                            String aa = DLNAConstant.getAlphabet(mCurSongsArray.get(i - 1).title);
                            if (!aa.toLowerCase().equals(currentStr.toLowerCase())) {
                                alphaIndexer.put(currentStr.toLowerCase(), i);
                            }
                        } else { // p1英文，p2中文
                            // The previous row starts with a non-Chinese character, so its raw
                            // first character is compared with the current mapped letter. For
                            // example, a row starting with B followed by a Chinese title whose
                            // letter is b starts no new run.
                            if (!kk.toLowerCase().equals(currentStr.toLowerCase())) {
                                alphaIndexer.put(currentStr.toLowerCase(), i);
                            }
                        }

                    } else {
                        // Row 0 always starts a run for its letter.
                        alphaIndexer.put(currentStr.toLowerCase(), i);
                    }

                } else { // 英文
                    String currentStr = alphabet;
                    if (i >= 1) {
                        String previewStr = mCurSongsArray.get(i - 1).title.substring(0, 1);
                        // Mirror case: the previous title is Chinese and is mapped to its letter
                        // before comparing with this plain first character.
                        if (previewStr.matches("[\\u4e00-\\u9fa5]+")) { // p1为中文，p2为英文
                            String aa = DLNAConstant.getAlphabet(mCurSongsArray.get(i - 1).title);
                            if (!aa.toLowerCase().equals(currentStr.toLowerCase())) {
                                alphaIndexer.put(currentStr.toLowerCase(), i);
                            }
                        } else { // p1，p2都英文
                            if (!previewStr.toLowerCase().equals(currentStr.toLowerCase())) {
                                alphaIndexer.put(currentStr.toLowerCase(), i);
                            }
                        }
                    } else {
                        alphaIndexer.put(currentStr.toLowerCase(), i);
                    }
                }
            }

        }
        for (String key : alphaIndexer.keySet()) {
            Log.i("1", "alphaindex:" + key + "=" + String.valueOf(alphaIndexer.get(key)));
        }
    }

    /**
     * Adds the overlay letter as its own application window. It is not focusable and not
     * touchable, so touches pass through to the list and slider below. TRANSLUCENT lets its
     * background blend with the list. It starts invisible and only onTouchingLetterChanged shows
     * it.
     */
    private void initOverlay() {
        overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                       LayoutParams.WRAP_CONTENT,
                                                                       LayoutParams.TYPE_APPLICATION,
                                                                       LayoutParams.FLAG_NOT_FOCUSABLE
                                                                               | LayoutParams.FLAG_NOT_TOUCHABLE,
                                                                       PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }

    /**
     * Jumps the list to the start row stored for the touched letter and flashes that letter. # has
     * no index entry but is accepted when the first title starts with neither a CJK character nor
     * an ASCII letter, and it then selects row 0. Example: a first title of 1999 and s = # select
     * row 0. Letters with no entry do nothing.
     */
    @Override
    public void onTouchingLetterChanged(String s) {
        Log.i("1", "sliderbar,onTouchingLetterChanged,s=" + s);

        if (mCurSongsArray != null && mCurSongsArray.size() != 0) {
            if (alphaIndexer.get(s.toLowerCase()) != null
                    || (s.equals("#") && (!mCurSongsArray.get(0).title.substring(0, 1).matches("[\\u4e00-\\u9fa5]+") && !mCurSongsArray.get(0).title
                            .substring(0, 1).matches("[a-zA-Z]")))) {
                int positon;
                if (alphaIndexer.get(s.toLowerCase()) == null) {
                    positon = 0;
                } else {
                    positon = alphaIndexer.get(s.toLowerCase());
                }
                mListView.setSelection(positon);
                overlay.setText(s);
                overlay.setVisibility(View.VISIBLE);
                // Removing the pending hide first restarts the one-second delay for each new
                // letter, so the overlay stays up while the finger moves.
                handler.removeCallbacks(overlayThread);
                // 延迟一秒后执行，让overlay为不可见
                handler.postDelayed(overlayThread, 1000);

            }
        }

    }

    /**
     * Runs on handler's main thread, so changing the overlay's visibility here is allowed.
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            overlay.setVisibility(View.GONE);

        }

    }

    // -----------------------------------------------------------------------------------------------------------------
    // 处理子线程发来的消息
    // -----------------------------------------------------------------------------------------------------------------
    public Handler handler = new Handler() {
        // Receives messages from worker threads that hold this activity. what 1 hides the waiting
        // dialog. what 3 starts a station, with arg1 as the row and arg2 as the release mode for
        // selectRadio. what 4 redraws the adapter from its current data. Other codes are ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case 1: {
                hideWaitingDialog();

            }
                break;

            case 3: {
                Log.i("1", "msg.arg1=" + msg.arg1 + ",msg.arg2" + msg.arg2);
                if (mCurSongsArray != null && mCurSongsArray.size() > 0) {
                    // An arg1 past the end falls back to row 0 instead of throwing. An empty or
                    // null list ignores the message.
                    if (msg.arg1 < mCurSongsArray.size()) {
                        selectRadio(mCurSongsArray.get(msg.arg1), msg.arg1, msg.arg2);
                    } else {
                        selectRadio(mCurSongsArray.get(0), 0, msg.arg2);
                    }
                }

            }
                break;

            case 4:
                mPlayListAdapter.notifyDataSetChanged();
                break;
            }
        }
    };

    /**
     * Retries on mHandler every 5 ms until the layout has a non-zero size, then shows the search
     * popup centered and 150 px above the middle. This waits until the window has been laid out
     * before showing the popup.
     */
    Runnable showPopWindowRunnable = new Runnable() {
        @Override
        public void run() {
            View view = findViewById(R.id.playlist_layout);

            if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {

                mEditTextPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, -150);
                mHandler.removeCallbacks(this);

            } else {
                mHandler.postDelayed(this, 5);
            }
        }
    };

    /**
     * Shared by the search popup and the custom station editor. Each dismiss path sets it back to
     * null, so it refers only to the popup currently open.
     */
    private PopupWindow mEditTextPopupWindow = null;

    // -----------------------------------------------------------------------------------------------------------------
    // Setup Popup Windows
    // -----------------------------------------------------------------------------------------------------------------
    private void initEditTextPopupWindow(String title, String tips) {
        // Search popup sized to four fifths of the screen width and 1/3.2 of its height; for
        // example, 1080×1920 gives 864×600. OK with a non-empty query starts a station search
        // thread. Cancel and Back also leave this screen through backToParent.
        int width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 4 / 5.0);
        int height = (int) (getWindowManager().getDefaultDisplay().getHeight() / 3.2);

        View contentView = getLayoutInflater().inflate(R.layout.popup_edittext, null, false);
        // A focusable popup lets the EditText take keyboard input. The BitmapDrawable background
        // together with setOutsideTouchable lets a touch outside the popup dismiss it.
        mEditTextPopupWindow = new PopupWindow(contentView, width, height, true);
        mEditTextPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mEditTextPopupWindow.setOutsideTouchable(true);
        TextView text = (TextView) contentView.findViewById(R.id.popup_edittext_title);
        text.setText(title);

        final EditText editText = (EditText) contentView.findViewById(R.id.popup_edittext_edittext);
        editText.setHint(tips);

        Button buttonOk = (Button) contentView.findViewById(R.id.popup_edittext_button_ok);
        buttonOk.setText(DLNAStrings.getString(R.string.ok));
        Button buttonCancel = (Button) contentView.findViewById(R.id.popup_edittext_button_cancel);
        buttonCancel.setText(DLNAStrings.getString(R.string.cancel));

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty query is ignored and the popup stays open.
                if (editText.getText().length() >= 1) {
                    DLNASearchActivity.closeKeyboard(DLNAPlayListActivity.this, editText);

                    showWaitingDialog(20, false);
                    // The query becomes the nav title, and getNavTitle later stores it as
                    // app.playingListTitle when a result is played.
                    setNavTitle(editText.getText().toString());

                    try {
                        // The query is URL-encoded as UTF-8, so spaces and non-ASCII text survive;
                        // for example, rock pop becomes rock+pop. The limit parameter caps the
                        // results at 300.
                        String Uri_search = "http://api.shoutcast.com/legacy/stationsearch?k=YOUR_SHOUTCAST_API_KEY&search="
                                + URLEncoder.encode(editText.getText().toString(), "UTF-8") + "&limit=300";

                        Thread chinaradio = new Thread(new ShoutcastConnection(Uri_search,
                                                                               app,
                                                                               DLNAPlayListActivity.this));
                        chinaradio.start();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    mEditTextPopupWindow.dismiss();
                    mEditTextPopupWindow = null;
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditTextPopupWindow.dismiss();
                mEditTextPopupWindow = null;
                backToParent();
            }
        });

        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.popup_edittext_layout);
        // Back on the popup content closes the popup and this screen. Returning false lets the
        // event go on.
        layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View layout, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    mEditTextPopupWindow.dismiss();
                    mEditTextPopupWindow = null;
                    backToParent();
                }
                return false;
            }
        });
    }

    // 自定义国际电台列表
    private void initCustomRadioPopupWindow(String title, final int listPos, final boolean isNewList) {
        // Editor for a custom station. With isNewList the fields start empty with hints, and Save
        // appends a new station. Otherwise the fields show the station at listPos and Save
        // rewrites it in place. Sized to 4/4.5 of the width and 1/2.8 of the height; for example,
        // 1080×1920 gives 960×685.
        int width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 4 / 4.5);
        int height = (int) (getWindowManager().getDefaultDisplay().getHeight() / 2.8);

        View contentView = getLayoutInflater().inflate(R.layout.popup_customradio, null, false);
        mEditTextPopupWindow = new PopupWindow(contentView, width, height, true);
        mEditTextPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mEditTextPopupWindow.setOutsideTouchable(true);
        DLNAMusicItem item = null;

        if (!isNewList) {
            // An out-of-range listPos returns before any field or button is set up.
            if (listPos < mCurSongsArray.size()) {
                item = mCurSongsArray.get(listPos);
            } else {
                return;
            }
        }

        TextView title_text01 = (TextView) contentView.findViewById(R.id.popup_edittext_title);
        title_text01.setText(title);

        final EditText editName = (EditText) contentView.findViewById(R.id.popup_editname);
        if (isNewList) {
            editName.setHint(DLNAStrings.getString(R.string.Radio_custom_name_tips));
        } else {
            editName.setText(item.title);
        }
        final EditText editURL = (EditText) contentView.findViewById(R.id.popup_editurl);
        if (isNewList) {
            editURL.setHint(DLNAStrings.getString(R.string.Radio_custom_url_tips));
        } else {
            editURL.setText(item.uri);
        }

        Button buttonOk = (Button) contentView.findViewById(R.id.popup_edittext_button_ok);
        buttonOk.setText(DLNAStrings.getString(R.string.save));
        Button buttonCancel = (Button) contentView.findViewById(R.id.popup_edittext_button_cancel);
        buttonCancel.setText(DLNAStrings.getString(R.string.cancel));

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both name and url are required. Otherwise Save does nothing and the editor stays
                // open.
                if (editName.getText().length() >= 1 && editURL.getText().length() >= 1) {

                    DLNAMusicItem item = null;
                    if (isNewList) {
                        item = new DLNAMusicItem();

                        item.title = editName.getText().toString();
                        item.uri = editURL.getText().toString();
                        // Only spaces are escaped, as %20; for example, a/my radio becomes
                        // a/my%20radio. Other characters are kept as typed.
                        item.uri = item.uri.replaceAll(" ", "%20");
                        // New stations go straight into the custom radio folder. In a
                        // PLT_RADIO_CUSTOM screen that folder's list is mCurSongsArray, so the
                        // redraw below shows the new row.
                        app.radioCustomFolderArray.get(0).musicItemArray.add(item);
                    } else {
                        item = mCurSongsArray.get(listPos);

                        item.title = editName.getText().toString();
                        item.uri = editURL.getText().toString();
                        item.uri = item.uri.replaceAll(" ", "%20");

                    }

                    // A non-null parentID sends the station down the first branch of
                    // handleTransportStateChanged, the same as for other stations.
                    item.parentID = "0";
                    // the phone's player plays filePath, as for the other stations
                    item.filePath = item.uri;

                    String protocol = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
                    String strDuration = String.format(Locale.ENGLISH, "%02d:%02d:%02d", 99, 99, 99);

                    // 用户输入需转义后再写入DIDL
                    item.didl = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"0\" parentID=\"1\" restricted=\"1\"><dc:title>"
                            + TextUtils.htmlEncode(item.title)
                            + "</dc:title><res protocolInfo=\""
                            + protocol
                            + "\" duration=\""
                            + strDuration
                            + "\">"
                            + TextUtils.htmlEncode(item.uri)
                            + "</res><upnp:artist>Unknown Artist</upnp:artist><upnp:class>object.item.audioItem.musicTrack</upnp:class></item></DIDL-Lite>";

                    // Persists the whole custom folder, after either an add or an edit.
                    app.radioCustomFolderArray.get(0).saveItemsToLocal();
                    mEditTextPopupWindow.dismiss();
                    mEditTextPopupWindow = null;

                    mPlayListAdapter.notifyDataSetChanged();
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the editor and stays on this screen, unlike the search popup.
                mEditTextPopupWindow.dismiss();
                mEditTextPopupWindow = null;
            }
        });

        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.popup_edittext_layout);
        layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View layout, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    mEditTextPopupWindow.dismiss();
                    mEditTextPopupWindow = null;
                }
                return false;
            }
        });
    }

    /**
     * Runs on every return from a child screen or the search screen. An offline server closes this
     * screen. A pending DLNASearchActivity.Search_num (a 1-based row, 0 for none) opens the album
     * or artist sublist for index views, or plays that row otherwise, and is reset so it acts only
     * once. Then the player bar and the playing row are refreshed.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (app.isCurServerOffline == true) {
            finish();
        } else {
            if (DLNASearchActivity.Search_num > 0) {
                if (mFolderType == DLNAConstant.PlayListType.PLT_LOCAL_ALBUM) {

                    Intent intent = new Intent(this, DLNAPlayListActivity.class);

                    // Search_num is 1-based, so subtracting one gives the index into
                    // app.AlbumArray or app.ArtistArray, matching the arrays
                    // DLNASearchActivity.init was given.
                    intent.putExtra("pos_in_folder_array", (DLNASearchActivity.Search_num - 1));
                    intent.putExtra("is_from_library", true);
                    intent.putExtra("folder_type", DLNAConstant.PlayListType.PLT_LOCAL_ALBUM_LIST);
                    startActivity(intent);

                    DLNASearchActivity.Search_num = 0;
                    return;
                } else if (mFolderType == DLNAConstant.PlayListType.PLT_LOCAL_ARTIST) {

                    Intent intent = new Intent(this, DLNAPlayListActivity.class);

                    intent.putExtra("pos_in_folder_array", (DLNASearchActivity.Search_num - 1));
                    intent.putExtra("is_from_library", true);
                    intent.putExtra("folder_type", DLNAConstant.PlayListType.PLT_LOCAL_ARTIST_LIST);
                    startActivity(intent);

                    DLNASearchActivity.Search_num = 0;
                    return;
                }

                else {
                    // Search_num - 1 indexes mCurSongsArray directly, so the search list must keep
                    // this list's order. DLNASearchActivity.init was given mCurSongsArray for this
                    // case.
                    selectMusicItem(mCurSongsArray.get(DLNASearchActivity.Search_num - 1),
                                    DLNASearchActivity.Search_num - 1);

                    DLNASearchActivity.Search_num = 0;

                }

            }

            // With a stale or negative playing index, the player bar shows app.deletedPlayingItem,
            // the song removed while it was playing.
            if (app.playingSong >= 0 && app.playingSongsArray.size() > app.playingSong) {
                setPlayerBarControls(app.playingSongsArray.get(app.playingSong));
            } else {
                setPlayerBarControls(app.deletedPlayingItem);
            }

            Boolean IsNeedRePaint = false;
            // The playing index and title are copied from app so that this screen's rows match the
            // current playback. The list only scrolls when the row at that index has the same
            // title, since app.playingSong indexes the playing list, which may not be this list.
            if (app.playingSong >= 0) {
                mPlayingItem = app.playingSong;
                mPlayingItemTitle = app.PlayingSongTitle;
                Log.i("WiFiMusic", "mPlayingItem : " + mPlayingItem);

                mPlayListAdapter.notifyDataSetChanged();
                IsNeedRePaint = true;
                if (mListView.getItemAtPosition(mPlayingItem) != null) {
                    Log.i("1", "mPlayingItem=" + mPlayingItem);

                    String rowTitle = ((DLNAMusicItem) mListView.getItemAtPosition(mPlayingItem)).title;
                    Log.i("1", "title=" + rowTitle);

                    if (rowTitle.equals(mPlayingItemTitle)) {
                        mListView.setSelection(mPlayingItem);

                    }
                }
            }

            // Radio favorite lists are redrawn even when nothing is playing.
            if ((!IsNeedRePaint) && mFolderType == DLNAConstant.PlayListType.PLT_RADIO_FAVORITE) {
                mPlayListAdapter.notifyDataSetChanged();
            }

        }

    }

    // -----------------------------------------------------------------------------------------------------------------
    // Common variable methods
    // -----------------------------------------------------------------------------------------------------------------
    public void setNavTitle(String title) {
        // The nav title also serves as the playing list name, read back through getNavTitle by
        // selectMusicItem and selectRadio.
        TextView navTitle = (TextView) findViewById(R.id.playlist_nav_textview);
        navTitle.setText(title);
    }

    public String getNavTitle() {
        TextView navTitle = (TextView) findViewById(R.id.playlist_nav_textview);
        return navTitle.getText().toString();
    }

    public void setBackgroundImage(int res) {
        // parentLayout is an inherited field. The resource comes from app.curBackImageID in
        // initControls.
        parentLayout.setBackgroundResource(res);
    }

    public void updatePlayerButton() {
        // The null check covers calls made before initControls has stored the button. The gray
        // icon means no player device is known.
        if (mPlayerButton != null) {
            int res = R.drawable.nav_button_player_gray;
            if (app.playerDeviceArray.size() > 0) {
                res = R.drawable.nav_button_player;
            }
            mPlayerButton.setBackgroundResource(res);
        }
    }

    /**
     * Handles a new transport state using the inherited mCurrentValue and mCurrentOperating. Once
     * a newly started song is confirmed playing, the playing index and title are committed to both
     * this screen and app. Confirmation comes from TS_PLAYING for a renderer, or from mService
     * reporting playing for the phone's player. Local non-radio songs also go into the recent
     * list. The superclass then handles the state.
     */
    @Override
    public void handleTransportStateChanged(byte newState) {
        if (mCurrentValue >= 0 && app.playingSongsArray != null && app.playingSongsArray.size() > mCurrentValue) {
            DLNAMusicItem curItem = app.playingSongsArray.get(mCurrentValue);
            if (curItem.parentID != null && !curItem.isFolder) {
                // Reads as (renderer and TS_PLAYING) or (local player and mService playing),
                // combined with a new-song operation. Any other state only redraws the list.
                if (mCurrentOperating == OPER_PLAY_NEW_SONG && (!app.IsLocalPlayer && newState == DLNAPlayerDevice.TransState.TS_PLAYING ||
                    app.IsLocalPlayer && app.mService.GetPlayStatus() == MediaConstant.playstatus.playing)) {

                    mPlayingItem = app.playingSong = mCurrentValue;
                    mPlayingItemTitle = app.PlayingSongTitle = curItem.title;

                    Log.i("1", "mPlayingItem=" + mPlayingItem);
                    // Add to recent list
                    if (app.libraryType == DLNAConstant.LibraryType.LT_LOCAL && app.playingFolderType != DLNAConstant.PlayListType.PLT_RADIO
                        && app.playingFolderType != DLNAConstant.PlayListType.PLT_SHOUTCAST
                        && app.playingFolderType != DLNAConstant.PlayListType.PLT_RADIO_FAVORITE) { // 警告，电台播放的时候
                        DLNAMusicFolder recentList = app.getPlayList(DLNAConstant.PlayListType.PLT_RECENT, -1);
                        recentList.addMusicItem(curItem, true);

                        // When this screen is the recent list, adding the song puts it at the
                        // front of the list. So all indexes are reset to 0, and the old row is
                        // kept in app.playingRecentPos.
                        if (mCurMusicFolder != null && mCurMusicFolder.listType == DLNAConstant.PlayListType.PLT_RECENT) {
                            app.playingRecentPos = mCurrentValue;
                            mCurrentValue = 0;
                            app.playingSong = 0;
                            mPlayingItem = 0;
                            mPlayingItemTitle = app.PlayingSongTitle = curItem.title;
                        }
                    }

                    mPlayListAdapter.notifyDataSetChanged();
                    // Scroll list to playing song
                    if (!mPressedItem) {
                        mListView.setSelection(mPlayingItem);
                    }
                }
                else {

                    Log.i("1", "kkkkkkkkkkkk22222,status=" + app.mService.GetPlayStatus());

                    mPlayListAdapter.notifyDataSetChanged();
                }
            }
            else if (curItem != null && mCurrentOperating == OPER_PLAY_NEW_SONG && (newState == 1 || app.IsLocalPlayer
                                                                                       && app.mService.GetPlayStatus() == MediaConstant.playstatus.playing)) {

                // Items without a parentID, or folder items, are only recorded in the recent list.
                // This screen's playing row is not changed. The reset to 0 here checks
                // app.playingFolder, not the folder shown.
                if (app.libraryType == DLNAConstant.LibraryType.LT_LOCAL && app.playingFolderType != DLNAConstant.PlayListType.PLT_RADIO
                    && app.playingFolderType != DLNAConstant.PlayListType.PLT_SHOUTCAST
                    && app.playingFolderType != DLNAConstant.PlayListType.PLT_RADIO_FAVORITE) {

                    DLNAMusicFolder recentList = app.getPlayList(DLNAConstant.PlayListType.PLT_RECENT, -1);
                    recentList.addMusicItem(curItem, true);
                    if (app.playingFolder != null && app.playingFolder.listType == DLNAConstant.PlayListType.PLT_RECENT) {
                        app.playingRecentPos = mCurrentValue;
                        mCurrentValue = 0;
                        app.playingSong = 0;
                    }
                    if (mCurMusicFolder != null && mCurMusicFolder.listType == DLNAConstant.PlayListType.PLT_RECENT) {
                        mPlayListAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        Log.i("1", "handleTransportStateChanged");
        super.handleTransportStateChanged(newState);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Music Changes Methods
    // -----------------------------------------------------------------------------------------------------------------
    private void changeFavorite(int listPos, Button favoriteButton) {
        // Toggles the favorite state of row listPos and updates its star. In a favorites folder,
        // unfavoriting the playing row first clears the playing index and moves the song to
        // app.deletedPlayingItem, because the whole favorites list is redrawn after the change.
        // Radio folder types go through changeRadioFavoriteState and all others through
        // changeFavoriteState.
        DLNAMusicItem song = mCurSongsArray.get(listPos);
        // 我的最爱列表的情况
        if (mCurMusicFolder.listType == DLNAConstant.PlayListType.PLT_FAVORITE || mCurMusicFolder.listType == DLNAConstant.PlayListType.PLT_RADIO_FAVORITE) {
            // 只有在我的最爱中才会执行
            if (mPlayingItem == listPos && song.isFavorite == true) {// 正在播放的歌曲取消最爱，重设list
                app.playingSong = -1;
                mPlayingItem = -1;
                app.PlayingSongTitle = "";
                mPlayingItemTitle = "";

                app.deletedPlayingItem = song;
                setPlayerBarControls(app.deletedPlayingItem);
            }

        }
        if (mFolderType == DLNAConstant.PlayListType.PLT_SHOUTCAST || mFolderType == DLNAConstant.PlayListType.PLT_RADIO
            || mFolderType == DLNAConstant.PlayListType.PLT_RADIO_FAVORITE || mFolderType == DLNAConstant.PlayListType.PLT_RADIO_CUSTOM) {
            changeRadioFavoriteState(song);
        } else {
            changeFavoriteState(song);
        }

        // 如果改变的是我的最爱列表项，要刷新整个列表
        if (mCurMusicFolder.listType == DLNAConstant.PlayListType.PLT_FAVORITE || mCurMusicFolder.listType == DLNAConstant.PlayListType.PLT_RADIO_FAVORITE) {
            mPlayListAdapter.notifyDataSetChanged();
        } else {
            // 表示不是上述状态的话，只改变收藏按钮的背景图即可
            int res = song.isFavorite ? R.drawable.playlist_favorite_checked : R.drawable.playlist_favorite;
            favoriteButton.setBackgroundResource(res);

        }
    }

    /**
     * Opens a folder row as a child screen, or plays a song row. A folder reaches the child
     * through app.currentRemoteItem and keeps this screen's folder type. A song needs a player,
     * otherwise a toast asks the user to pick one. Tapping the song already playing, matched by
     * the same title and uri, toggles play and pause instead of restarting it.
     */
    private void selectMusicItem(DLNAMusicItem selItem, final int row) {
        if (selItem.isFolder) {
            // 选择的是目录
            Intent intent = new Intent(this, DLNAPlayListActivity.class);
            intent.putExtra("is_from_library", false);
            intent.putExtra("folder_type", mFolderType);
            if (mCurMusicItem != null) {// 在list-list-list的过程中，应执行
                // Tells the child which radio lookup to use for its title. It is true only when
                // this screen itself was opened for the 中国/China item.
                if (mCurMusicItem.title.equals("中国/China"))
                    intent.putExtra("isChinaRadio", true);
                else
                    intent.putExtra("isChinaRadio", false);
            }
            app.currentRemoteItem = selItem;
            startActivity(intent);

        } else {
            // 没有数字播放设备 或者 'DLNA_local_player'
            if (app.playerDeviceArray.size() <= 0 && !app.IsLocalPlayer) {
                Toast.makeText(DLNAPlayListActivity.this, DLNAStrings.getString(R.string.select_player),
                               Toast.LENGTH_SHORT).show();
            } else if (app.getCurrentDeviceIndex(false) < 0) {
                Toast.makeText(DLNAPlayListActivity.this, DLNAStrings.getString(R.string.select_player),
                               Toast.LENGTH_SHORT).show();
            } else {

                Boolean IsTheSameSongAsBefore = false;
                // The bounds check lets a stale playing index count as "nothing playing" instead
                // of throwing.
                if (app.playingSongsArray != null && app.playingSong >= 0 && app.playingSong < app.playingSongsArray.size()) {
                    DLNAMusicItem musicItem = app.playingSongsArray.get(app.playingSong);
                    if (musicItem != null && selItem.title.equals(musicItem.title) && selItem.uri.equals(musicItem.uri)) {
                        IsTheSameSongAsBefore = true;
                    }

                }

                if (IsTheSameSongAsBefore) {
                    playPauseSong();
                }

                if (!IsTheSameSongAsBefore) {
                    // This list becomes the playing list by reference, so later edits of
                    // mCurSongsArray also change app.playingSongsArray. app.playingFolder is only
                    // replaced when the list came from the library.
                    app.playingSongsArray = mCurSongsArray;
                    app.playingListTitle = getNavTitle();
                    app.playingFolderPos = mCurFolderPos;

                    if (mIsFromLibrary) {
                        app.playingFolder = mCurMusicFolder;
                    }

                    app.playingFolderType = mFolderType;

                    // For the phone's player the row and title are committed at once. For a
                    // renderer they are set in handleTransportStateChanged once playback is
                    // confirmed.
                    if (app.IsLocalPlayer) {
                        app.PlayingSongTitle = mCurSongsArray.get(row).title;
                        app.playingSong = row;
                    }

                    readyPlayingSong(row);

                }

            }
        }
    }

    /**
     * Same flow as selectMusicItem, for stations started through handler message 3. A releasemode
     * of 0, or no playing list yet, makes this list the playing list. Any other value keeps the
     * current playing list and only passes row to readyPlayingSong.
     */
    private void selectRadio(DLNAMusicItem selItem, final int row, int releasemode) {
        if (selItem.isFolder) {
            // 选择的是目录
            Intent intent = new Intent(this, DLNAPlayListActivity.class);
            intent.putExtra("is_from_library", false);
            intent.putExtra("folder_type", mFolderType);
            if (mCurMusicItem != null) {// 在list-list-list的过程中，应执行
                if (mCurMusicItem.title.equals("中国/China"))
                    intent.putExtra("isChinaRadio", true);
                else
                    intent.putExtra("isChinaRadio", false);
            }
            app.currentRemoteItem = selItem;
            startActivity(intent);

        } else if (app.playerDeviceArray.size() > 0 || app.IsLocalPlayer) {

            if (app.getCurrentDeviceIndex(false) < 0) {
                Toast.makeText(DLNAPlayListActivity.this, DLNAStrings.getString(R.string.select_player),
                               Toast.LENGTH_SHORT).show();
                // The waiting dialog shown before the station download is hidden, because nothing
                // will start.
                hideWaitingDialog();
            } else {
                Boolean IsTheSameSongAsBefore = false;
                if (app.playingSongsArray != null && app.playingSong >= 0 && app.playingSong < app.playingSongsArray.size()) {
                    DLNAMusicItem musicItem = app.playingSongsArray.get(app.playingSong);
                    if (musicItem != null && selItem.title.equals(musicItem.title) && selItem.uri.equals(musicItem.uri)) {
                        IsTheSameSongAsBefore = true;
                    }

                }

                if (IsTheSameSongAsBefore) {
                    playPauseSong();
                }

                if (!IsTheSameSongAsBefore) {
                    // 需要时更新播放列表
                    if (releasemode == 0 || (app.playingSongsArray == null)) {
                        app.playingSongsArray = mCurSongsArray;
                        app.playingListTitle = getNavTitle();
                        app.playingFolderPos = mCurFolderPos;

                        if (mIsFromLibrary) {
                            app.playingFolder = mCurMusicFolder;
                        }

                        app.playingFolderType = mFolderType;
                    }

                    readyPlayingSong(row);

                }

            }
        }
    }

    /**
     * Skips the two index views. The playing index is only taken over when the playing song's
     * title equals the title of mCurMusicItem, which is null for library lists. The list only
     * scrolls when the row at that index has the same title.
     */
    public void scrollToPlayingSong() {
        Boolean IsNeedRePaint = false;

        if (LocalMusic_Type != DLNAConstant.MediaType.LMT_ALBUM && LocalMusic_Type != DLNAConstant.MediaType.LMT_ARTIST) {

            if (app.playingSong >= 0 && app.playingSong < app.playingSongsArray.size()) {
                DLNAMusicItem musicItem = app.playingSongsArray.get(app.playingSong);

                if (mCurMusicItem != null && musicItem.title.equals(mCurMusicItem.title)) {
                    mPlayingItem = app.playingSong;
                    mPlayingItemTitle = app.PlayingSongTitle;
                    IsNeedRePaint = true;

                }

            }

            mPlayListAdapter.notifyDataSetChanged();
            if (IsNeedRePaint && mListView.getItemAtPosition(mPlayingItem) != null) {
                String rowTitle = ((DLNAMusicItem) mListView.getItemAtPosition(mPlayingItem)).title;
                if (rowTitle.equals(mPlayingItemTitle))
                    mListView.setSelection(mPlayingItem);
            }
        }
    }

    /**
     * The service is unbound before finishing. A failed unbind is caught so finish() always runs.
     * IsBindService is reset, so neither a second call nor onDestroy unbinds again.
     */
    private void backToParent() {
        try {
            if (IsBindService) {
                getApplicationContext().unbindService(mServiceConnection);
                IsBindService = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        // Row controls carry their row index as an Integer view tag, which the row cases below
        // cast and use to index mCurSongsArray.
        final int id = view.getId();
        switch (id) {

        case R.id.playlist_nav_button_back:
            // The loading dialog and its MediaControl timer are stopped before leaving.
            hideLoadingDialog();
            backToParent();
            break;

        case R.id.playlist_nav_button_player: {
            showPlayerList();
        }
            break;

        case R.id.playlist_custom_radio: {
            // create edit dialog
            initCustomRadioPopupWindow(app.radioCustomFolderArray.get(0).title, 0, true);

            mEditTextPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, 0);
        }
            break;

        case R.id.playlist_item_layout_left:
        {
            // Unfavoriting inside a favorites folder asks for confirmation until the first
            // confirmation sets mHasShowedConfirm. The favorite button is looked up inside the
            // tapped layout, so changeFavorite can update its icon.
            int listPos = (Integer) view.getTag();
            DLNAMusicItem musicItem = mCurSongsArray.get(listPos);
            // The following code is to confirm the operation for unfavorite
            if ((mCurMusicFolder.listType == DLNAConstant.PlayListType.PLT_FAVORITE || mCurMusicFolder.listType == DLNAConstant.PlayListType.PLT_RADIO_FAVORITE)
                && !mHasShowedConfirm && musicItem.isFavorite) {
                initTextViewPopupWindow(musicItem.title,
                                        DLNAStrings.getString(R.string.sure_to_favorite),
                                        listPos,
                                        (Button) view.findViewById(R.id.playlist_item_button_favorite));
                mTextViewPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, 0);
            } else {
                changeFavorite(listPos, (Button) view.findViewById(R.id.playlist_item_button_favorite));
            }
        }
            break;

        case R.id.playlist_item_layout_right: // Fall through
        case R.id.playlist_item_button_drop_down: {
            // Both the right side of the row and its drop-down button open the song menu for that
            // row.
            int listPos = (Integer) view.getTag();
            final DLNAMusicItem musicItem = mCurSongsArray.get(listPos);
            initListViewPopupWindow(musicItem.title, true, listPos);
            mListViewPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, 0);
        }
            break;

        case R.id.playlist_item_button_favorite: {
            int listPos = (Integer) view.getTag();
            DLNAMusicItem musicItem = mCurSongsArray.get(listPos);
            if ((mCurMusicFolder.listType == DLNAConstant.PlayListType.PLT_FAVORITE || mCurMusicFolder.listType == DLNAConstant.PlayListType.PLT_RADIO_FAVORITE)
                && !mHasShowedConfirm && musicItem.isFavorite) {
                initTextViewPopupWindow(musicItem.title,
                                        DLNAStrings.getString(R.string.sure_to_favorite),
                                        listPos,
                                        (Button) view);
                mTextViewPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, 0);
            } else {
                changeFavorite(listPos, (Button) view);
            }
        }
            break;

        case R.id.test_search_Button01: {
            // The search screen is fed through the static init: the album or artist arrays for
            // index views, mCurSongsArray otherwise. An empty list stops here. Otherwise
            // ContactsHelper is flagged as changed and started, and the main thread sleeps in 5 ms
            // steps until the flag clears. Then DLNASearchActivity opens, and onResume reads its
            // Search_num.
            if (mFolderType == DLNAConstant.PlayListType.PLT_LOCAL_ALBUM) {
                DLNASearchActivity.init(mFolderType, app.AlbumArray);
            } else if (mFolderType == DLNAConstant.PlayListType.PLT_LOCAL_ARTIST) {
                DLNASearchActivity.init(mFolderType, app.ArtistArray);
            } else {
                DLNASearchActivity.init(mFolderType, mCurSongsArray);
            }
            if (mCurSongsArray == null || mCurSongsArray.size() == 0) {
                Log.i("1", "Search:mCurSongsArray error");
                break;
            }

            ContactsHelper.getInstance().setContactsChanged(true);

            boolean issuccess = ContactsHelper.getInstance().startLoadContacts();
            if (issuccess == true) {

                // 等待搜索数据加载完成
                while (ContactsHelper.getInstance().isContactsChanged() == true) {
                    try {

                        Thread.sleep(5);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(this, DLNASearchActivity.class);
                startActivity(intent);
            }
        }
            break;

        default:
            break;
        }
    }

    // Creates list operation dialog for main list item when long clicked
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int row, long id) {
        // Custom radio rows open the edit and delete menu. Local song lists open the add and
        // remove menu; index views and radio types are excluded. Returning true consumes the long
        // press, and every other case returns false.
        if (mFolderType == DLNAConstant.PlayListType.PLT_RADIO_CUSTOM) {

            // In a PLT_RADIO_CUSTOM screen the row indexes the custom folder directly, which is
            // the same list as mCurSongsArray.
            DLNAMusicItem musicItem = app.radioCustomFolderArray.get(0).musicItemArray.get(row);
            initCustomListViewPopupWindow(musicItem.title, row);
            mListViewPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, 0);
            return true;
        } else if (app.libraryType == DLNAConstant.LibraryType.LT_LOCAL && mFolderType != DLNAConstant.PlayListType.PLT_LOCAL_ALBUM && mFolderType != DLNAConstant.PlayListType.PLT_LOCAL_ARTIST
            && mFolderType != DLNAConstant.PlayListType.PLT_SHOUTCAST && mFolderType != DLNAConstant.PlayListType.PLT_RADIO
            && mFolderType != DLNAConstant.PlayListType.PLT_RADIO_FAVORITE && mFolderType != DLNAConstant.PlayListType.PLT_RADIO_CUSTOM) {
            DLNAMusicItem musicItem = mCurSongsArray.get(row);
            initListViewPopupWindow(musicItem.title, true, row);
            mListViewPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, 0);
            return true;
        }
        return false;
    }

    /**
     * Index rows open a child screen for the album or artist at that row. Station rows that are
     * not folders toggle the station already playing, or create a ShoutcastDownFile for the
     * station's download uri named after its id plus .m3u, behind the waiting dialog. Station
     * folders open a child screen, and every other row goes to selectMusicItem. mPressedItem is
     * set first.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int row, long id) {
        mPressedItem = true;

        if (LocalMusic_Type == DLNAConstant.MediaType.LMT_ALBUM) {
            Log.i("1", "onItemClick:Album");

            Intent intent = new Intent(this, DLNAPlayListActivity.class);

            intent.putExtra("pos_in_folder_array", row);
            intent.putExtra("is_from_library", true);
            intent.putExtra("folder_type", DLNAConstant.PlayListType.PLT_LOCAL_ALBUM_LIST);
            startActivity(intent);

        } else if (LocalMusic_Type == DLNAConstant.MediaType.LMT_ARTIST) {
            Log.i("1", "onItemClick:ARTIST");

            Intent intent = new Intent(this, DLNAPlayListActivity.class);

            intent.putExtra("pos_in_folder_array", row);
            intent.putExtra("is_from_library", true);
            intent.putExtra("folder_type", DLNAConstant.PlayListType.PLT_LOCAL_ARTIST_LIST);
            startActivity(intent);
        }

        else {
            if (mCurSongsArray.get(row).MediaType == DLNAConstant.MediaType.LMT_SHOUTCAST) {

                if (mCurSongsArray.get(row).isFolder == false) {

                    // Stations are only started when a current device is selected. Otherwise a
                    // toast asks for one.
                    if (app.getCurrentDeviceIndex(false) >= 0) {

                        Boolean IsTheSameSongAsBefore = false;
                        if (app.playingSongsArray != null && app.playingSong >= 0
                            && app.playingSong < app.playingSongsArray.size()) {
                            DLNAMusicItem musicItem = app.playingSongsArray.get(app.playingSong);
                            DLNAMusicItem selItem = mCurSongsArray.get(row);
                            if (musicItem != null && selItem.title.equals(musicItem.title)
                                && selItem.uri.equals(musicItem.uri)) {
                                IsTheSameSongAsBefore = true;
                            }

                        }

                        if (IsTheSameSongAsBefore) {
                            playPauseSong();
                        } else {
                            showWaitingDialog(20, false);

                            // A row with MediaType LMT_SHOUTCAST is taken to be a SHOUTcastRadio,
                            // which carries the station id and download uri.
                            SHOUTcastRadio struct = (SHOUTcastRadio) mCurSongsArray.get(row);

                            ShoutcastDownFile shoutcastDownFile = new ShoutcastDownFile(app,
                                                                                        this,
                                                                                        struct.shoutRadio_id
                                                                                                + ".m3u",
                                                                                        struct.shoutRadio_downloadUri,
                                                                                        row,
                                                                                        false);

                        }

                    } else {
                        Toast.makeText(this, DLNAStrings.getString(R.string.select_player), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Intent intent = new Intent(this, DLNAPlayListActivity.class);
                    intent.putExtra("is_from_library", false);
                    intent.putExtra("folder_type", mFolderType);
                    app.currentRemoteItem = mCurSongsArray.get(row);
                    startActivity(intent);

                }
            } else {
                Log.i("1", "onItemClick:pos=" + row + "title=" + mCurSongsArray.get(row).title);
                selectMusicItem(mCurSongsArray.get(row), row);
            }
        }
    }

    /**
     * Builds one of two menus. With isHandleItem true it is the song menu: row 0 is add to list,
     * and row 1, remove from list, appears only inside a custom list. With false it lists every
     * custom list, and mListToAdd keeps their listIDs so that a menu row maps back to its folder.
     */
    private void initListViewPopupWindow(String title, boolean isHandleItem, final int listPos) {
        int width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 4 / 5.0);

        View contentView = getLayoutInflater().inflate(R.layout.popup_listview, null, false);
        mListViewPopupWindow = new PopupWindow(contentView, width, LayoutParams.WRAP_CONTENT, true);
        mListViewPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mListViewPopupWindow.setOutsideTouchable(true);

        TextView text = (TextView) contentView.findViewById(R.id.popup_listview_title);
        text.setText(title);

        ArrayList<String> listData = new ArrayList<String>();
        ArrayList<Integer> listImage = new ArrayList<Integer>();

        if (isHandleItem) {
            listData.add(DLNAStrings.getString(R.string.add_to_list));
            listImage.add(R.drawable.playlist_add_to_list);

            if (mCurMusicFolder == null) {
                Log.i("12", "mCurMusicFolder == null");
                return;
            }

            if (mCurMusicFolder.listType == DLNAConstant.PlayListType.PLT_CUSTOM) {
                listData.add(DLNAStrings.getString(R.string.remove_from_list));
                listImage.add(R.drawable.library_delete_list);
            }
        } else {
            // Rebuilt each time, so the menu rows and mListToAdd stay index for index.
            mListToAdd.clear();
            for (DLNAMusicFolder folder : app.musicNewListFolderArray) {
                if (folder.listType == DLNAConstant.PlayListType.PLT_CUSTOM) {
                    listData.add(folder.title);
                    listImage.add(R.drawable.playlist_list);
                    mListToAdd.add(folder.listID);
                }
            }
        }

        ListView listView = (ListView) contentView.findViewById(R.id.popup_listview_listview);
        listView.setAdapter(new DLNAPopupListViewAdapter(this, listData, listImage, LayoutParams.WRAP_CONTENT));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int row, long id) {
                if (!isHandleItem) {
                    // 列表处理
                    mListViewPopupWindow.dismiss();

                    // The menu row maps to a listID through mListToAdd, and the folder is then
                    // found by that ID.
                    int listId = mListToAdd.get(row);
                    for (DLNAMusicFolder folder : app.musicNewListFolderArray) {
                        if (folder.listType == DLNAConstant.PlayListType.PLT_CUSTOM && folder.listID == listId) {
                            DLNAMusicItem song = mCurSongsArray.get(listPos);
                            Log.i("WiFiMusic", "filePath = " + song.filePath);

                            boolean added = folder.addMusicItem(song, true);

                            // Modify playing list
                            if (added && app.playingSong >= 0 && app.playingFolder != null
                                && app.playingFolder.listType == DLNAConstant.PlayListType.PLT_CUSTOM && app.playingFolder.listID == listId) {

                                // When the song is added to the list that is playing, it goes in
                                // at the front of that very list, so the playing index is moved up
                                // by one. A song the list already holds is not added again, and
                                // with no playing index (the playing song was removed) there is
                                // nothing to move.
                                app.playingSong = app.playingSong + 1;
                                // Reads the title again at the moved index. This assumes
                                // app.playingSongsArray is the same list object as the folder that
                                // just received the song.
                                app.PlayingSongTitle = app.playingSongsArray.get(app.playingSong).title;
                            }

                            break;
                        }
                    }
                } else {
                    // 歌曲处理
                    if (row == 0) {
                        // Add to list clicked
                        mListViewPopupWindow.dismiss();
                        // The song menu is replaced by the list chooser for the same row, and both
                        // reuse mListViewPopupWindow.
                        initListViewPopupWindow(DLNAStrings.getString(R.string.add_to_list), false, listPos);
                        mListViewPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, 0);
                    } else if (row == 1) {
                        // Remove from list clicked
                        mListViewPopupWindow.dismiss();
                        if (mCurMusicFolder.listType == DLNAConstant.PlayListType.PLT_CUSTOM) {

                            // Removing a row shifts later rows up by one, so the playing index is
                            // adjusted before the remove. The playing row itself clears the index
                            // and goes to app.deletedPlayingItem, while a removed row before it
                            // decrements the index. Example: with row 5 playing, removing row 2
                            // gives 4, and removing row 7 leaves 5.
                            if (mPlayingItem == listPos) {

                                app.deletedPlayingItem = mCurSongsArray.get(listPos);

                                // Remove from playing folder when it is playing
                                // item
                                mPlayingItem = app.playingSong = -1;
                                mPlayingItemTitle = app.PlayingSongTitle = "";
                            } else if (mPlayingItem > listPos) {

                                // Adjust index for playing item for a folder
                                // when it is not playing it
                                app.playingSong--;
                                mPlayingItem = app.playingSong;
                                mPlayingItemTitle = "";

                            }

                            // The row is removed from the folder's own list, then the folder is
                            // saved and the list redrawn.
                            mCurSongsArray.remove(listPos);
                            mCurMusicFolder.saveItemsToLocal();
                            mPlayListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });

        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.popup_listview_layout);
        layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View layout, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                    mListViewPopupWindow.dismiss();
                }
                return false;
            }
        });
    }

    // 自定义国际电台列表弹窗口
    private void initCustomListViewPopupWindow(String title, final int listPos) {
        // Edit and delete menu for a custom station. Row 0 reopens the station in
        // initCustomRadioPopupWindow, and row 1 removes it from the custom folder and saves. The
        // menu is dismissed and set to null before either action.
        int width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 4 / 5.0);

        View contentView = getLayoutInflater().inflate(R.layout.popup_listview, null, false);
        mListViewPopupWindow = new PopupWindow(contentView, width, LayoutParams.WRAP_CONTENT, true);
        mListViewPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mListViewPopupWindow.setOutsideTouchable(true);
        TextView text = (TextView) contentView.findViewById(R.id.popup_listview_title);
        text.setText(title);
        ArrayList<String> listData = new ArrayList<String>();
        listData.add(DLNAStrings.getString(R.string.edit));
        listData.add(DLNAStrings.getString(R.string.delete));
        ArrayList<Integer> listImage = new ArrayList<Integer>();
        listImage.add(R.drawable.library_rename_list);
        listImage.add(R.drawable.library_delete_list);

        ListView listView = (ListView) contentView.findViewById(R.id.popup_listview_listview);
        listView.setAdapter(new DLNAPopupListViewAdapter(this, listData, listImage, LayoutParams.WRAP_CONTENT));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int row, long id) {
                if (row == 0) {// 编辑
                    mListViewPopupWindow.dismiss();
                    mListViewPopupWindow = null;
                    initCustomRadioPopupWindow(DLNAStrings.getString(R.string.edit), listPos, false);

                    mEditTextPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, 0);
                } else if (row == 1) {// 删除
                    mListViewPopupWindow.dismiss();
                    mListViewPopupWindow = null;
                    DLNAMusicItem musicItem = app.radioCustomFolderArray.get(0).musicItemArray.get(listPos);

                    // 删除自定义电台列表中的选项，若在我的最爱中有，也要在我的最爱中删除。
                    DLNAMusicItem the_radio = null;
                    Boolean IsMyFavorite = false;

                    // Before the station leaves the custom list, any radio favorite with the same
                    // title and uri loses its favorite state through changeRadioFavoriteState. The
                    // remove at listPos comes after this, so listPos still points at the deleted
                    // station during the search. The favorite may be this very item, so its flag is
                    // left for changeRadioFavoriteState to turn off.

                    // 若电台列表的选项在我的最爱中存在，则将之在我的最爱中删除
                    for (DLNAMusicItem radio : app.radioMyfavoriteFolderArray.get(0).musicItemArray) {
                        if (musicItem.title.equals(radio.title) && musicItem.uri.equals(radio.uri)) {
                            IsMyFavorite = true;
                            the_radio = radio;
                            break;
                        }
                    }

                    if (IsMyFavorite == true) {
                        changeRadioFavoriteState(the_radio);
                    }

                    // The remove comes after the favorite search, so listPos still points at the
                    // deleted station while it is matched against the favorites.
                    app.radioCustomFolderArray.get(0).musicItemArray.remove(listPos);
                    app.radioCustomFolderArray.get(0).saveItemsToLocal();// 删除后保存到本地
                    mPlayListAdapter.notifyDataSetChanged();

                }
            }
        });

        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.popup_listview_layout);
        layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View layout, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                    mListViewPopupWindow.dismiss();
                    mListViewPopupWindow = null;
                }
                return false;
            }
        });
    }

    /**
     * Confirmation popup for unfavoriting in a favorites folder. OK applies changeFavorite to the
     * same row and button and sets mHasShowedConfirm, and Cancel only dismisses. Height is 1/3.5
     * of the screen; for example, 1920 gives 548.
     */
    private void initTextViewPopupWindow(String title, String text, final int listPos, final Button favoriteButton) {
        int width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 4 / 5.0);
        int height = (int) (getWindowManager().getDefaultDisplay().getHeight() / 3.5);

        View contentView = getLayoutInflater().inflate(R.layout.popup_textview, null, false);
        mTextViewPopupWindow = new PopupWindow(contentView, width, height, true);
        mTextViewPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mTextViewPopupWindow.setOutsideTouchable(true);

        TextView textTitle = (TextView) contentView.findViewById(R.id.popup_textview_title);
        textTitle.setText(title);
        TextView content = (TextView) contentView.findViewById(R.id.popup_textview_text);
        content.setText(text);

        Button buttonOk = (Button) contentView.findViewById(R.id.popup_textview_button_ok);
        buttonOk.setText(DLNAStrings.getString(R.string.ok));
        Button buttonCancel = (Button) contentView.findViewById(R.id.popup_textview_button_cancel);
        buttonCancel.setText(DLNAStrings.getString(R.string.cancel));

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the change, because changeFavorite may redraw the
                // whole favorites list.
                mTextViewPopupWindow.dismiss();
                changeFavorite(listPos, favoriteButton);
                mHasShowedConfirm = true;
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextViewPopupWindow.dismiss();
            }
        });

        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.popup_textview_layout);
        layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View layout, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                    mTextViewPopupWindow.dismiss();
                }
                return false;
            }
        });
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Common Music List Operation Methods
    // -----------------------------------------------------------------------------------------------------------------
    public void cancelTime(Timer timer) {
        // Null-safe. Cancelling drops any task on the timer that has not run yet.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Dismisses the loading dialog only if it is showing, and cancels the Timer that
     * MediaControl.getTimer returns.
     */
    public void hideLoadingDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        cancelTime(MediaControl.getTimer());
    }

    /**
     * Shows the dialog and schedules its dismissal 2000 ms later on a new Timer. hideLoadingDialog
     * cancels MediaControl's timer, not this one.
     */
    public void showLoadingDialog() {
        progressDialog.show();

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                progressDialog.dismiss();

            }
        }, 2000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press, not a repeat, closes the waiting dialog if it is showing,
        // otherwise it leaves through backToParent. In both cases the event is still passed to the
        // superclass, and its result is returned.
        boolean retValue = true;

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
            && (event.getRepeatCount() == 0)) {
            if (isShowingWaitingDialog()) {
                hideWaitingDialog();
            } else {
                backToParent();
            }
            retValue = super.onKeyDown(keyCode, event);
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;

    }

}
