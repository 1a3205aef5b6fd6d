package cn.com.valrera.wifimusic.global;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.activity.DLNALibraryActivity;
import cn.com.valrera.wifimusic.activity.DLNAPlayListActivity;
import cn.com.valrera.wifimusic.activity.DLNASettingsActivity;
import cn.com.valrera.wifimusic.activity.LrcShowActivity;
import cn.com.valrera.wifimusic.object.DLNABaseActivity;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.service.MediaService;
import cn.com.valrera.wifimusic.settings.DLNAPairActivity;
import cn.com.valrera.wifimusic.settings.DLNAPlayerDeviceActivity;
import cn.com.valrera.wifimusic.settings.DLNAUpgradeActivity;
import cn.com.valrera.wifimusic.tools.AbtainAlbumImage;
import cn.com.valrera.wifimusic.tools.AbtainAppInfo;
import cn.com.valrera.wifimusic.tools.MusicGenres;
import cn.com.valrera.wifimusic.upgrade.DLNAValreraProtocol;
import cn.com.valrera.wifimusic.upgrade.DLNAUdp;
import cn.com.valrera.wifimusic.upgrade.DLNAUdpListener;
import cn.com.valrera.wifimusic.upgrade.DLNAXmlParseUtils;
import cn.com.valrera.wifimusic.upgrade.DLNAXmlVersionInfo;
import cn.com.valrera.wifimusic.util.AppInfo;
import cn.com.valrera.wifimusic.util.DLNADevice;
import cn.com.valrera.wifimusic.util.DLNAMusicAlbum;
import cn.com.valrera.wifimusic.util.DLNAMusicArtist;
import cn.com.valrera.wifimusic.util.DLNAMusicFolder;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;
import cn.com.valrera.wifimusic.util.DLNAMusicItemComparator;
import cn.com.valrera.wifimusic.util.DLNANetRadioType;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;
import cn.com.valrera.wifimusic.util.DLNAServerDevice;
import cn.com.privaza.global.PrivaZa_Global;

import com.qihoo.linker.logcollector.LogCollector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.binary.Base64;

/**
 * As the Application object it lives for the whole process, so its public fields act as state
 * shared by activities, service callbacks, Timer threads and worker threads, none of which lock
 * around it; it also receives speaker replies as the DLNAUdpListener.
 */
public class WiFiMusicApp extends Application implements DLNAUdpListener
{
	/**
	 * Set in onCreate, so it is null until the application has been created.
	 */
	public static Context context;
	/**
	 * Created in onCreate, which runs on the main thread, so Runnables posted to it run on the
	 * main thread.
	 */
	private static Handler handler;
	/**
	 * Recorded in onCreate, so it is the main thread's id and callers can compare it with their
	 * own thread id.
	 */
	private static int mainThreadId;
	
	public static Context getContext()
	{
		return context;
	}
	
	public static int getMainThreadId()
	{
		return mainThreadId;
	}

	public static Handler getHandle()
	{
		return handler;
	}
	
	/**
	 * Must be set before importLocalLibrary, which runs its media query through it, and before
	 * updateBackgroundImage, which calls it directly.
	 */
	public DLNALibraryActivity libraryActivity = null;
	/**
	 * The activity that showToast, the waiting dialog, handleCommandResponse and the upgrade
	 * prompt post to with runOnUiThread; those calls need it to be non-null.
	 */
	public DLNABaseActivity currentActivity = null;	
	public byte language = DLNAConstant.Language.LANGUAGE_CHINESE;			// 语言  1中文 2繁体  3英语			
	public int curBackImageID = 0;	
	
	/**
	 * Filled by readLocalData from the serialized "ServerName" and "PlayerName" entries; putAll
	 * adds to whatever the maps already hold.
	 */
	public Map<String, String> savedServerNameMap = new HashMap<String, String>();
	public Map<String, String> savedPlayerNameMap = new HashMap<String, String>();
	/**
	 * The value "LocalDevice" makes readLocalData choose local playback;
	 * writeLocalData("CurPlayerUUID") stores this field as it stands.
	 */
	public String savedCurPlayerUUID = null;
	
	public byte playMode = DLNAConstant.PlayMode.PM_ORDER_PLAY;
	
	/**
	 * The current server or player is the first entry with isChecked set; lookups by uuid, index
	 * or IP all walk these lists in order.
	 */
	public ArrayList<DLNAServerDevice> serverDeviceArray = new ArrayList<DLNAServerDevice>();
	public ArrayList<DLNAPlayerDevice> playerDeviceArray = new ArrayList<DLNAPlayerDevice>();
	/**
	 * importLocalLibrary always adds the local song folder first, and MusicItemSort, the list
	 * reconciliation and itemID numbering all work on index 0.
	 */
	public ArrayList<DLNAMusicFolder> musicFolderArray = new ArrayList<DLNAMusicFolder>();	
	/**
	 * Filled once by import_shoutcastRadio with seven folders whose order updateLanguage depends
	 * on when it retitles them by index.
	 */
	public ArrayList<DLNAMusicFolder> shoutRadioFolderArray = new ArrayList<DLNAMusicFolder>();	
	public ArrayList<DLNAMusicFolder> musicAddListFolderArray = new ArrayList<DLNAMusicFolder>();
	public ArrayList<DLNAMusicFolder> musicNewListFolderArray = new ArrayList<DLNAMusicFolder>();
	public ArrayList<DLNAMusicFolder> musicRecentFolderArray = new ArrayList<DLNAMusicFolder>();
	public ArrayList<DLNAMusicFolder> musicMyfavoriteFolderArray = new ArrayList<DLNAMusicFolder>();
	public ArrayList<DLNAMusicFolder> musicFolderArray_china_radio = new ArrayList<DLNAMusicFolder>();	
	public ArrayList<DLNAMusicFolder> radioMyfavoriteFolderArray = new ArrayList<DLNAMusicFolder>();
	public ArrayList<DLNAMusicFolder> radioCustomFolderArray = new ArrayList<DLNAMusicFolder>();
	
	/**
	 * Playback position state; -1 and null mean nothing is playing, which is the state
	 * resetPlayingData restores.
	 */
	public int playingFolderPos = -1;
	public ArrayList<DLNAMusicItem> playingSongsArray = null;	
	public int playingSong = -1;
	public String PlayingSongTitle = "";
	public String playingListTitle = null;
	public DLNAMusicFolder playingFolder = null;				
	public int playingFolderType = -1;
	public int playingRecentPos = -1;		
	public DLNAMusicItem deletedPlayingItem = null;	
	public DLNAUdp mUdp = new DLNAUdp();
	
	/**
	 * mProgressDialog is the single waiting dialog, mDialogTimer hides it on timeout,
	 * mIsCallingHide tells a hide caused by a reply from one caused by the timeout, and
	 * mCurrentCommand is the SET command whose failure the timeout reports.
	 */
	private Timer mShutdownTimer = null;
	private ProgressDialog mProgressDialog = null;
	private Timer mDialogTimer = null;
	private boolean mIsCallingHide = false;
	private int mCurrentCommand = 0;
	public byte libraryType = DLNAConstant.LibraryType.LT_LOCAL;
	public DLNAMusicItem currentRemoteItem = null;
	public boolean isCurServerOffline = false;
	
	/**
	 * The two times are recorded when the check-player timer starts; the timer task itself does
	 * not read them.
	 */
	private Timer mCheckPlayerTimer = null;
	private long mStartCheckPlayerTime = 0;
	private long mLastCheckPlayerTime = 0;
	public boolean needToRestartApp = false;
	public boolean isWifiConnected = false;
	public boolean isAppStarted = false;
	public boolean isAppBackgroud = false;

		public String connectedWiFiName = null;

	public ArrayList<DLNANetRadioType> radioTypeArray = new ArrayList<DLNANetRadioType>();
	public ArrayList<DLNANetRadioType> radioTypeArray_china = new ArrayList<DLNANetRadioType>();
	private Timer mStatusTimer = null;
	public ArrayList<DLNAMusicAlbum> AlbumArray = new ArrayList<DLNAMusicAlbum>();
	public ArrayList<DLNAMusicArtist> ArtistArray = new ArrayList<DLNAMusicArtist>();
	public ArrayList<AppInfo> ApplicationList = new ArrayList<AppInfo>();
	public ArrayList<AppInfo> ApplicationList_Chosen = new ArrayList<AppInfo>();	
	public ArrayList<String> ApplicationList_Chosen_Lable = new ArrayList<String>();
		
	public int MainInterface_Type = DLNAConstant.MainInterfaceType.MIT_NONE;
	private String LogUpdateURL = "http://vendor.example:8080/log/wifimusic/";
			
	public BroadcastReceiver NetworkChangedReceiver=null;	
	public BroadcastReceiver HeadsetPlugReceiver=null;		
	public Boolean IsLoadApplication = false; 
	public MediaService mService = null;
	public ServiceConnection mServiceConnection=null;
	public Boolean IsLocalPlayer = true;
	public int PreLocalVolume = 30;
	public int PauseVolume = 0;
	public int PauseMaxVolume = 0;
	public Boolean IsLocalMute = false;	
	/**
	 * Volatile so the sort thread sees at once when importLocalLibrary clears it.
	 */
	public volatile Boolean HasMusicSort = false;	
	public Thread mSortThread = null; // the last MusicItemSort thread
			
	public int LocalVolume;
	
	/**
	 * Lyric files are looked for in an "lrc" folder at the root of external storage.
	 */
	public String lrcPath = Environment.getExternalStorageDirectory()+"/lrc";
	
	public LrcShowActivity lrcactivity = null;
		
public String currentLRCTitle = "";
	
public PrivaZa_Global CAInstance = PrivaZa_Global.GetInstance();
	
	@Override 
    public void onCreate() 
    { 
    	super.onCreate(); 
		      	
    	// Statics are filled before anything else so code started from the binding below can
    	// already use them.
    	context = getApplicationContext();
    	handler = new Handler();
		mainThreadId = android.os.Process.myTid();	
		// Starts log collection with this app's upload address before the media service is bound.
		LogCollector.init(getApplicationContext(), LogUpdateURL, null);				 	      
		// mService stays null until onServiceConnected runs, so callers must allow for null; on
		// disconnect only a log is written and mService keeps its last reference.
		mServiceConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			mService = ((MediaService.Mbinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			Log.i("1", "onServiceDisconnected");
		}
		};

		// BIND_AUTO_CREATE creates MediaService if it is not running; the bind result is only
		// logged.
		Intent iservice=new Intent(this, MediaService.class);
		Log.i("1", "bindservice1="+bindService(iservice, mServiceConnection, BIND_AUTO_CREATE));
		
	}
	
		
		 
	public void runUiThread()
	{
		
	
	}
	
	/**
	 * With hasImportLocalMusic true it only sets libraryType and logs; otherwise it clears and
	 * rebuilds every library list, reconciles saved playlists against the current media store, and
	 * starts MusicItemSort. It runs synchronously on the caller's thread, including the media
	 * query and the join on the previous sort thread.
	 */
	public void importLocalLibrary(boolean hasImportLocalMusic){	
		libraryType = DLNAConstant.LibraryType.LT_LOCAL;	
		Log.i("1", "importlocalibrary1...");
					if (!hasImportLocalMusic){
			// Background helpers such as artwork loading, genre lookup and app listing reach this
			// instance through DLNAConstant.app, so it is set before they can be started.
			DLNAConstant.app = this;		
			// Clearing the flag first makes a running sort thread return at its next check, so the
			// join below does not wait for a full sort.
			HasMusicSort = false;		

			if (musicFolderArray.size()>0){
				// the sort thread stops at its next check of HasMusicSort; the lists below are its lists
				try { if (mSortThread != null) mSortThread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
				
			}
			musicFolderArray.clear();
			musicAddListFolderArray.clear();
			musicMyfavoriteFolderArray.clear();
			radioMyfavoriteFolderArray.clear();
			musicFolderArray_china_radio.clear();
			musicNewListFolderArray.clear();	
			musicRecentFolderArray.clear();
			
		// Album bitmaps are recycled before the album list is dropped to free their pixel memory;
		// the null and isRecycled checks keep a bitmap from being recycled twice.
		for (int i=0; i<AlbumArray.size(); i++)	
			{
			if (AlbumArray.get(i).album_art!=null)
				{
					
				if ((!AlbumArray.get(i).album_art.isRecycled()))
				{				
				AlbumArray.get(i).album_art.recycle();
				AlbumArray.get(i).album_art=null;
				
				}
			}
			}
		AlbumArray.clear();
		ArtistArray.clear();
				
						
		// The radio directory folders do not depend on the media store, so they are built only on
		// the first import of the process.
		if (shoutRadioFolderArray.size()==0){
			shoutRadioFolderArray.clear();
			import_shoutcastRadio();
		}
			
			// 创建本地音乐列表
				
			DLNAMusicFolder localFolder = new DLNAMusicFolder();
			// The local folder's objectID "Music" matches the parentID given to every song below,
			// and it is added to musicFolderArray before any other folder so that it sits at index
			// 0.
			localFolder.listType=DLNAConstant.PlayListType.PLT_LOCAL;		
			localFolder.imageID=R.drawable.library_local;	
			localFolder.title = DLNAStrings.getString(R.string.my_music);
			localFolder.objectID = "Music";  
			musicFolderArray.add(localFolder);					
						
			// 读出本地音乐列表中的所有歌曲
			String[] cursor_cols=
			{
						MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.MIME_TYPE,
						MediaStore.Audio.Media.SIZE,
						MediaStore.Audio.Media.DURATION,
						MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.ALBUM_ID
			};
			
		    // managedQuery ties the cursor to libraryActivity's lifecycle; a null or empty result
		    // leaves the local folder empty and the rest of the import still runs.
		    Cursor cursor = libraryActivity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,  cursor_cols, null,  null,null);
		    if(cursor != null && cursor.moveToFirst())
		    {
		    	do {
					try{
						 // The media store _ID becomes the item's object name, which is used in
						 // the item's URI below.
						 String objectID = "audio-item-"+cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
						 String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
						 String creator = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
						 String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
						 String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
						 long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
						 String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
						 String album_id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
									
						// When APE support is off, APE files are skipped by MIME type; continue
						// inside the do-while jumps to the moveToNext condition, so skipping a row
						// does not end the loop.
						if (!DLNAConstant.Enable_APE) {
							if ((mimeType.indexOf("x-monkeys-audio") >= 0) || (mimeType.indexOf("audio/ape") >= 0)){
								Log.i("WiFiMusic", "---------------find ape .");
								continue;
							}
						}
						
						// Rows without a title, artist or file path are left out entirely.
						if ((title == null) || (creator == null)
								|| (filePath == null)) {
							continue;
						}
						Log.i("1", "title="+title+" ,artist="+creator+" ,album="+album+" ,album_id="+album_id+",filePath="+filePath);

						DLNAMusicItem musicItem=new DLNAMusicItem();
						musicItem.parentID = "Music";   
						musicItem.title = title;
						musicItem.artist = creator;
						musicItem.filePath = filePath;
						// Media store durations are in milliseconds and are truncated to whole
						// seconds, e.g. 245900 becomes 245.
						musicItem.duration = (int)(duration/1000);
						musicItem.mimeType = mimeType;	
						musicItem.mediaID = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
							
						String strFormat = musicItem.filePath.substring(musicItem.filePath.lastIndexOf(".")+1);
						if (strFormat!=null) {
							musicItem.uri = "http://"+DLNALibraryActivity.mMediaServer.getAddress()+"/"+objectID+"."+strFormat;
						}else {
							musicItem.uri = "http://"+DLNALibraryActivity.mMediaServer.getAddress()+filePath;	
						}	
					
						String protocolInfo = "";
					
						// MP3 files get the DLNA MP3 profile name; every other type carries only
						// its MIME type with the same operation and flag fields.
						if (mimeType.equals("audio/mpeg")) { 	
							protocolInfo = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
						} else {
							protocolInfo = "http-get:*:"+mimeType+":DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
						}
						
						// Seconds are written as hh:mm:ss, e.g. 245 gives 0 hours, (245 % 3600) /
						// 60 = 4 minutes and 245 % 60 = 5 seconds, so "00:04:05".
						String strDuration = String.format(Locale.ENGLISH, "%02d:%02d:%02d",musicItem.duration/3600, (musicItem.duration%3600)/60, (musicItem.duration%60));
						String album_uri = "http://"+DLNALibraryActivity.mMediaServer.getAddress()+"/album/"+album_id;
						// Builds the DIDL-Lite metadata sent to renderers; the genre is written as
						// "Unknown Genre" here and replaced later by the sort thread, which
						// rebuilds everything from the genre element onward.
						StringBuilder DIDL = new StringBuilder("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
						DIDL.append("<item id=\"0\" parentID=\"1\" restricted=\"1\">");
						DIDL.append("<dc:title>"+title+"</dc:title>");
						DIDL.append("<res protocolInfo=\""+protocolInfo+"\"").append(" duration=\""+strDuration+"\"").append(">"+musicItem.uri+"</res>");
						// The placeholder "<unknown>" is replaced by "Unknown Artist" only in the
						// metadata; musicItem.artist keeps the original value for grouping.
						DIDL.append("<upnp:artist>"+(creator.equals("<unknown>")? "Unknown Artist" : creator)+"</upnp:artist>");		
						
						DIDL.append("<upnp:album>"+album+"</upnp:album>");
						DIDL.append("<upnp:albumArtURI>"+album_uri+"</upnp:albumArtURI>");
						DIDL.append("<upnp:genre>"+"Unknown Genre"+"</upnp:genre>");

						DIDL.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>");
						DIDL.append("</item>");
						DIDL.append("</DIDL-Lite>");
						musicItem.didl = DIDL.toString();
							
						// The song joins the local folder before album and artist grouping, so a
						// failure in the grouping below leaves it listed in the folder but under
						// no album or artist.
						localFolder.musicItemArray.add(musicItem);
																			
						// Albums are matched by exact name with a linear search, first to create a
						// missing album and then to add the song, so each song costs two passes
						// over AlbumArray.
						boolean found = false;							
						for(DLNAMusicAlbum item : AlbumArray) {
							if(album.equals(item.album)){
							found = 	true; break;
							}
						} 
						if (!found) {
							DLNAMusicAlbum musicAlbum=new DLNAMusicAlbum();
							musicAlbum.album = album;
							// album_id is parsed as an integer; a parse failure throws and the
							// rest of this row is skipped by the catch below.
							musicAlbum.album_id=Integer.parseInt(album_id);
							AlbumArray.add(musicAlbum);
						}
						for(DLNAMusicAlbum item : AlbumArray) {
							if(album.equals(item.album)) {
							item.MusicItem.add(musicItem);
							break;
							}
						}							
						// Artists are grouped the same way as albums, by exact artist name.
						found = false;
						for(DLNAMusicArtist item : ArtistArray) {
							if(creator.equals(item.artist)){
							found = 	true; break;
							}
						} 
						if (!found) {
							DLNAMusicArtist musicartist=new DLNAMusicArtist();
							musicartist.artist = creator;
							ArtistArray.add(musicartist);
						}							
						for(DLNAMusicArtist item : ArtistArray) {
							if(creator.equals(item.artist)) {
							item.MusicItem.add(musicItem);
							break;
							}
						
							
						}
							
					}catch (Exception e){
						// Any failure ends processing of this row only; the loop continues with
						// the next row.
						e.printStackTrace();
					}
		    	} while (cursor.moveToNext());
		    }
									
		// ----> create Net Radio tree
						
							
		DLNAMusicFolder radioFolder = new DLNAMusicFolder();
		// The radio folder lists each world radio type as a sub-folder whose title and objectID
		// are both the type name.
		radioFolder.listType = DLNAConstant.PlayListType.PLT_RADIO;
		radioFolder.imageID=R.drawable.library_radio;
		radioFolder.title = DLNAStrings.getString(R.string.net_radio);
		radioFolder.objectID = "Radio";					
						
		for(DLNANetRadioType radioType: radioTypeArray){
			DLNAMusicItem radioItem = new DLNAMusicItem();
			radioItem.isFolder=true;
			radioItem.parentID = radioFolder.objectID;
			radioItem.title = radioType.getType();
			radioItem.objectID = radioType.getType();
			radioFolder.musicItemArray.add(radioItem);
			}
						
		musicFolderArray.add(radioFolder);

		// When China radio types exist, one extra sub-folder for them is appended after all world
		// types.
		if (	radioTypeArray_china.size() > 0){
			DLNAMusicItem radioItem = new DLNAMusicItem();
			radioItem.isFolder=true;
			radioItem.parentID = radioFolder.objectID;
			radioItem.title = "中国/China";
			radioItem.objectID = "中国/China";
			radioFolder.musicItemArray.add(radioItem);
			}
	
			
		// A second folder with the same title and objectID holds the China types themselves, but
		// it is kept in its own list rather than in musicFolderArray.
		radioFolder = new DLNAMusicFolder();
		radioFolder.listType = DLNAConstant.PlayListType.PLT_RADIO;
		radioFolder.imageID=R.drawable.library_radio;
		radioFolder.title = DLNAStrings.getString(R.string.net_radio);
		radioFolder.objectID = "Radio";	
		
		
			
		for(DLNANetRadioType radioType: radioTypeArray_china){
			DLNAMusicItem radioItem = new DLNAMusicItem();
			radioItem.isFolder=true;
			radioItem.parentID = radioFolder.objectID;
			radioItem.title = radioType.getType();
			radioItem.objectID = radioType.getType();
			radioFolder.musicItemArray.add(radioItem);
			}
							
		musicFolderArray_china_radio.add(radioFolder);
		// <---- create Net Radio tree 完成
						
						
		// 读出音乐收藏列表
		DLNAMusicFolder favFolder = new DLNAMusicFolder();
		// The favorites folder is loaded from what was saved, then checked against the songs now
		// in the media store.
		favFolder.listType = DLNAConstant.PlayListType.PLT_FAVORITE;
		favFolder.imageID=R.drawable.library_favorite;
		favFolder.title = DLNAStrings.getString(R.string.favorites);
		favFolder.objectID = "Favorite";	
		favFolder.readItemsFromLocal();
						
		//将收藏中已经被删除的歌曲从收藏列表里删除
				
		musicMyfavoriteFolderArray.add(favFolder);
					
		// Each saved favorite is looked up in the local folder; a match takes the local item's
		// itemID, uri and didl, so it plays through the current server address, and both copies
		// are flagged as favorite. A favorite that no longer exists is removed and k is stepped
		// back so the item shifted into its slot is not skipped, e.g. removing index 2 of
		// [a,b,c,d] moves d to index 2, which the loop then visits. The folder is saved only when
		// something was removed.
		boolean hasRemovedItem = false;
		for (int k=0; k<favFolder.musicItemArray.size(); k++) {
			DLNAMusicItem musicItem = favFolder.musicItemArray.get(k);
			DLNAMusicItem findedItem = localFolder.getMusicItem(musicItem);
			if (findedItem != null){
			musicItem.isFavorite = true;
			findedItem.isFavorite = true;
			musicItem.itemID = findedItem.itemID;
			musicItem.uri = findedItem.uri;
			musicItem.didl = findedItem.didl;
			}else{
				favFolder.musicItemArray.remove(k);
				k--;
				hasRemovedItem = true;
			}
		}
		if (hasRemovedItem) {
			favFolder.saveItemsToLocal();
		}
						
		DLNAMusicFolder recFolder = new DLNAMusicFolder();
		recFolder.listType = DLNAConstant.PlayListType.PLT_RECENT;
		recFolder.imageID=R.drawable.library_recent;
		recFolder.title = DLNAStrings.getString(R.string.recent);
		recFolder.objectID = "Recent";	
		recFolder.readItemsFromLocal();
		musicRecentFolderArray.add(recFolder);
					
		// Recent songs are reconciled the same way, without the favorite flag.
		hasRemovedItem = false;
		for (int k=0; k<recFolder.musicItemArray.size(); k++) {
			DLNAMusicItem musicItem = recFolder.musicItemArray.get(k);
			DLNAMusicItem findedItem = localFolder.getMusicItem(musicItem);
			if (findedItem != null){
				musicItem.itemID = findedItem.itemID;
				musicItem.uri = findedItem.uri;
				musicItem.didl = findedItem.didl;
			}else{
				recFolder.musicItemArray.remove(k);
				k--;
				hasRemovedItem = true;
			}
		}
		if (hasRemovedItem) {
			recFolder.saveItemsToLocal();
		}
				
				
	// The "new list" entry only offers creating a list; it gets no objectID and loads no items.
	DLNAMusicFolder newFolder = new DLNAMusicFolder();
		newFolder.listType = DLNAConstant.PlayListType.PLT_NEW_LIST;	
		newFolder.title = DLNAStrings.getString(R.string.new_list);
		newFolder.imageID = R.drawable.library_add_list;						
		musicAddListFolderArray.add(newFolder);
				
		//在源里读出所有的自建列表
		ArrayList<DLNAMusicFolder> allListFolder = readAllLocalList();
		if (allListFolder != null) {
			for (DLNAMusicFolder listFolder : allListFolder) {
				if (listFolder.listType==DLNAConstant.PlayListType.PLT_CUSTOM){
					listFolder.readItemsFromLocal();	
					if (listFolder.musicItemArray == null) {
						listFolder.musicItemArray = new ArrayList<DLNAMusicItem>();	
					}
					musicNewListFolderArray.add(listFolder);
					hasRemovedItem = false;
					for (int k=0; k<listFolder.musicItemArray.size(); k++) {
						DLNAMusicItem musicItem = listFolder.musicItemArray.get(k);
						DLNAMusicItem findedItem = localFolder.getMusicItem(musicItem);
						if (findedItem != null){
							musicItem.itemID = findedItem.itemID;
							musicItem.uri = findedItem.uri;
							musicItem.didl = findedItem.didl;
						}else{
							listFolder.musicItemArray.remove(k);
							k--;
							hasRemovedItem = true;
						}
					}
					if (hasRemovedItem) {
						listFolder.saveItemsToLocal();
					}
				}	
			}
		}
						
		// After the local and radio folders, musicFolderArray gets these two fixed entries and
		// then the application entry, in this order.
		DLNAMusicFolder veltabex = new DLNAMusicFolder();
		veltabex.listType = DLNAConstant.PlayListType.PLT_VELTABEX;
		veltabex.imageID=R.drawable.veltabex_icon;
		veltabex.title = "Veltabex";
		veltabex.objectID = "Veltabex";	
		musicFolderArray.add(veltabex);	
						
		DLNAMusicFolder privaza = new DLNAMusicFolder();
		privaza.listType = DLNAConstant.PlayListType.PLT_CLASSICAL_ARCHIVES;
		privaza.imageID=R.drawable.privaza_icon;
		privaza.title = "Classical Archives";
		privaza.objectID = "PrivaZa";			
		musicFolderArray.add(privaza);
						
						
						
		DLNAMusicFolder appFolder = new DLNAMusicFolder();
		appFolder.listType = DLNAConstant.PlayListType.PLT_APPLICATION;
		appFolder.imageID=R.drawable.nav_button_application;
		appFolder.title = DLNAStrings.getString(R.string.Application);
		appFolder.objectID = "Application";	
		musicFolderArray.add(appFolder);				
			
						
		//配置收藏电台列表				
			
		DLNAMusicFolder MyfavoriteFolder = new DLNAMusicFolder();
		// Radio favorites and custom radio entries are loaded as saved, without reconciliation,
		// since they are not media store songs.
		MyfavoriteFolder.listType = DLNAConstant.PlayListType.PLT_RADIO_FAVORITE;
		MyfavoriteFolder.imageID=R.drawable.library_favorite;
		MyfavoriteFolder.title = DLNAStrings.getString(R.string.Radio_favorite);
		MyfavoriteFolder.objectID = "RadioFavorite";	
		MyfavoriteFolder.readItemsFromLocal();
		radioMyfavoriteFolderArray.add(MyfavoriteFolder);
						
		DLNAMusicFolder customFolder = new DLNAMusicFolder();
		customFolder.listType = DLNAConstant.PlayListType.PLT_RADIO_CUSTOM;
		customFolder.imageID=R.drawable.library_add_list;
		customFolder.title = DLNAStrings.getString(R.string.Radio_custom_title);
		customFolder.objectID = "RadioCustom";	
		customFolder.readItemsFromLocal();
		radioCustomFolderArray.add(customFolder);	
		
		
		// Set back to true just before the new sort thread starts so its checks pass; any older
		// thread has already been joined above.
		HasMusicSort = true;
		 MusicItemSort();
						
					
					}
					Log.i("1", "importlocalibrary6...");	
	
	}




	/**
	 * Adds the seven radio directory folders in a fixed order; updateLanguage retitles them by
	 * index 0 to 6, so their count and order must stay in step with it. Every folder uses objectID
	 * "0" and differs only in the query address it holds, and the last two share the same address.
	 */
	public void import_shoutcastRadio(){
		DLNAMusicFolder shoutToplistFolder = new DLNAMusicFolder();
		shoutToplistFolder.title = DLNAStrings.getString(R.string.Radio_Top);	
		Log.i("1", "title====="+shoutToplistFolder.title);
		shoutToplistFolder.objectID = "0";	
		shoutToplistFolder.shoutcast_uri = "http://api.shoutcast.com/legacy/Top500?k=YOUR_SHOUTCAST_API_KEY&limit=100";
		shoutRadioFolderArray.add(shoutToplistFolder);
		
		DLNAMusicFolder shoutCategoryFolder = new DLNAMusicFolder();
		shoutCategoryFolder.title = DLNAStrings.getString(R.string.Radio_Location);		
		shoutCategoryFolder.objectID = "0";	
		shoutCategoryFolder.shoutcast_uri = "http://api.shoutcast.com/genre/secondary?parentid=134&k=YOUR_SHOUTCAST_API_KEY&f=xml"; 
		shoutRadioFolderArray.add(shoutCategoryFolder);
		
		DLNAMusicFolder shouttalklistFolder = new DLNAMusicFolder();
		shouttalklistFolder.title = DLNAStrings.getString(R.string.Radio_Talk);	
		shouttalklistFolder.objectID = "0";	
		shouttalklistFolder.shoutcast_uri = "http://api.shoutcast.com/genre/secondary?parentid=282&k=YOUR_SHOUTCAST_API_KEY&f=xml"; 
		shoutRadioFolderArray.add(shouttalklistFolder);
						
		DLNAMusicFolder shoutPopularFolder = new DLNAMusicFolder();
		shoutPopularFolder.title = DLNAStrings.getString(R.string.Radio_Music);	
		shoutPopularFolder.objectID = "0";	
		shoutPopularFolder.shoutcast_uri = "http://api.shoutcast.com/legacy/stationsearch?k=YOUR_SHOUTCAST_API_KEY&search=music&limit=300";
		shoutRadioFolderArray.add(shoutPopularFolder);	
						
		DLNAMusicFolder shoutgenrelistFolder = new DLNAMusicFolder();
		shoutgenrelistFolder.title = DLNAStrings.getString(R.string.Radio_Genres);	
		shoutgenrelistFolder.objectID = "0";	
		shoutgenrelistFolder.shoutcast_uri = "http://api.shoutcast.com/genre/primary?k=YOUR_SHOUTCAST_API_KEY&f=xml";
		shoutRadioFolderArray.add(shoutgenrelistFolder);
						
		DLNAMusicFolder shoutAllgenrelistFolder = new DLNAMusicFolder();
		shoutAllgenrelistFolder.title = DLNAStrings.getString(R.string.Radio_AllGenres);	
		shoutAllgenrelistFolder.objectID = "0";	
		shoutAllgenrelistFolder.shoutcast_uri = "http://api.shoutcast.com/legacy/genrelist?k=YOUR_SHOUTCAST_API_KEY";
		shoutRadioFolderArray.add(shoutAllgenrelistFolder);		
						
		DLNAMusicFolder shoutSearchFolder = new DLNAMusicFolder();
		shoutSearchFolder.title = DLNAStrings.getString(R.string.Radio_search);	
		shoutSearchFolder.objectID = "0";	
		shoutSearchFolder.shoutcast_uri = "http://api.shoutcast.com/legacy/genrelist?k=YOUR_SHOUTCAST_API_KEY";
		shoutRadioFolderArray.add(shoutSearchFolder);	
		
		
	}
	
	
	/**
	 * Lists installed applications on a worker thread; IsLoadApplication is false while it runs
	 * and becomes true only on success, so an exception leaves it false. A saved label is matched
	 * by exact equality with each app's label, and a label saved twice adds the same app twice to
	 * ApplicationList_Chosen.
	 */
	public void import_application(){
						
	
								
		new Thread() { 
			public void run () {  
			try  {         
				IsLoadApplication = false;
				ApplicationList.clear();
				ApplicationList_Chosen.clear();
				ArrayList<String> chosenLabels = readApplicationList();
				AbtainAppInfo appinfo = new AbtainAppInfo(DLNAConstant.app);	
				appinfo.Abtain(ApplicationList);
				if (chosenLabels!=null) {
					for(AppInfo app: ApplicationList)
						{			    					
					for(String chosenLabel: chosenLabels)
						{
						if (app.appLabel.equals(chosenLabel)){
							app.Ischosen = true;
							ApplicationList_Chosen.add(app);								
						}
							
						}
						}
				}			
			 // The library screen is told to refresh only when it is the current activity, at
			 // least one app is chosen and no main interface type is set yet.
			 if ((currentActivity instanceof DLNALibraryActivity) && (ApplicationList_Chosen.size()>0) && (MainInterface_Type==DLNAConstant.MainInterfaceType.MIT_NONE)) 
			 {
				                    Message msg = new Message();
				                    msg.what = DLNALibraryActivity.LibraryAdapter_refresh;			                    
				                    ((DLNALibraryActivity )currentActivity).handler.sendMessage(msg);
								
			 }
			 IsLoadApplication = true;		   
				 
					}  catch (Exception e)  {  
					e.printStackTrace();  
					}  
			}
			}.start();
		
	}

	/**
	 * Loads album artwork for every album on a new thread; the sort thread also loads artwork at
	 * its end, so either call can overwrite album_art.
	 */
	public void import_Albumbmp(){
								
			
								
		new Thread() { 
			public void run () {     
			for(DLNAMusicAlbum item : AlbumArray) 
							{
			 item.album_art=	AbtainAlbumImage.getArtwork( DLNAConstant.app, (long) 0, item.album_id, false,false);
						}
					}
			}.start();
		}

	
	
	/**
	 * Starts the sort as a new thread stored in mSortThread, so importLocalLibrary can join it.
	 * The thread sorts the local songs, fills genres into their metadata, renumbers itemID, sorts
	 * albums, the songs of each album, artists and the songs of each artist, then loads album art
	 * and notifies the playlist screen. Between stages it returns as soon as HasMusicSort is
	 * false, leaving whatever the finished stages changed.
	 */
	public void MusicItemSort()
		{
	            
		                     
		mSortThread = new Thread() { 
			 
			public void run () 
			{     
                   
			Log.i("1", "enter MusicItemSort");
			if (!HasMusicSort)
				{
				return;
				}
	  	    // Titles starting with a character in the common CJK ideograph range get
	  	    // DLNAConstant.getAlphabet's result and "&" put in front, so the comparator sorts them
	  	    // by that prefix among the other titles; empty titles are skipped.
	  	    for(DLNAMusicItem musicItem: musicFolderArray.get(0).musicItemArray ){
							if (!HasMusicSort)
							{
							return;
							}
  	    	String str = ""; 
  	    	str = musicItem.title;
  	    	if (str.length()==0) continue;				
	
            if (str.substring(0,1).matches("[\\u4e00-\\u9fa5]+"))
            	{
            	str=DLNAConstant.getAlphabet(str)+"&"+str;
            	musicItem.title = str;
            	}
	 	    }
			// The comparator is applied to the prefixed titles, so its order depends on these
			// temporary prefixes.
			DLNAMusicItemComparator itemComp = new DLNAMusicItemComparator();
			Collections.sort(musicFolderArray.get(0).musicItemArray,itemComp);
			if (!HasMusicSort)
				{
				return;
				}
			// The prefix is removed only where "&" sits at index 1 and a CJK character follows it,
			// i.e. where a one-character prefix was added; for a prefixed title "X&title",
			// substring(2) gives back "title". Titles whose own text contains "&" elsewhere are
			// left as they are.
			for(DLNAMusicItem musicItem : musicFolderArray.get(0).musicItemArray ){
  	    	String str = musicItem.title;
  	    	String strText = "";
  	    	if(str.contains("&"))
 			{
  	    	if (str.indexOf("&")==1 && str.length()>2 && str.substring(2, 3).matches("[\\u4e00-\\u9fa5]+")) // only the prefix added before the sort
  	    		{
  	    		strText = str.substring(2);
  	    		musicItem.title = strText;
  	    		}
 			}
			}
			if (!HasMusicSort)
				{
				return;
				}
			// Songs with mediaID 0 are skipped; for the others the metadata is cut at the genre
			// element and the tail rebuilt with the looked-up genre, so the class and closing tags
			// must match those written in importLocalLibrary.
			for(DLNAMusicItem musicItem : musicFolderArray.get(0).musicItemArray)
				{
				 if (!HasMusicSort) return;
				 if (musicItem.mediaID==0) continue;
				   
				 String genre = MusicGenres.getGenre(DLNAConstant.app,musicItem.mediaID);
				 if (genre!=null)
				 	{
				 	int genreIndex = musicItem.didl.indexOf("<upnp:genre>");
				    	if(genreIndex!=-1)
				    	{
				    	String strDidl = musicItem.didl.substring(0,genreIndex);
				    	strDidl = strDidl+"<upnp:genre>"+(genre == null? "Unknown Genre" : genre)+"</upnp:genre>"+
						"<upnp:class>object.item.audioItem.musicTrack</upnp:class>"+
						"</item>"+
						"</DIDL-Lite>";
				    	musicItem.didl = strDidl;
				    	}
				 	
			    }
					}		
  	    	// After sorting, songs are numbered from 0 in display order, e.g. the third song gets
  	    	// itemID 2; the size is re-read on every pass, so a list emptied meanwhile just ends
  	    	// the loop.
  	    	int index = 0;
					if (!HasMusicSort)
						{
						return;
						}
			if (musicFolderArray.size()==0)
				{
				return;
				}
				for (int i=0; (musicFolderArray.size()>0)&&(i<musicFolderArray.get(0).musicItemArray.size()); i++)
					{
						DLNAMusicItem item = musicFolderArray.get(0).musicItemArray.get(i);
							
				item.itemID =index++;
				}
							
				if (!HasMusicSort)
					{
					return;
					}
					if (musicFolderArray.size()==0)
					{
					return;
					}
		// Album names get the same prefix, sort and strip steps as song titles.
		for(DLNAMusicAlbum musicAlbum: AlbumArray ){
				String str = ""; 
				str = musicAlbum.album;
			    if (str.length()==0) continue;									
           	    if (str.substring(0,1).matches("[\\u4e00-\\u9fa5]+"))
		 			{
                 	 str=DLNAConstant.getAlphabet(str) + "&" + str;
                  	 musicAlbum.album = str;
                 	 }
							}
					
		DLNAMusicItemComparator itemComp1 = new DLNAMusicItemComparator();
	    	Collections.sort(AlbumArray,itemComp1);
						
			if (!HasMusicSort)
				{
				return;
				}
							
				for(DLNAMusicAlbum musicAlbum :  AlbumArray){
					String str = musicAlbum.album;
	  			String strText = "";
	  			if(str.contains("&"))
	 			{
  	    		if (str.indexOf("&")==1 && str.length()>2 && str.substring(2, 3).matches("[\\u4e00-\\u9fa5]+")) // only the prefix added before the sort
  	    			{
  	    			strText = str.substring(2);
  	    			musicAlbum.album = strText;
	  				}
				}
				}
			if (!HasMusicSort)
				{
				return;
				}
						
							
			// The songs in each album are the same objects as in the local folder, so their titles
			// are prefixed, sorted and stripped again here, and the result is shared with every
			// list that holds them.
			for(DLNAMusicAlbum item : AlbumArray)
			{
					for(DLNAMusicItem musicItem :  item.MusicItem ){
						String str = musicItem.title;
						if (str.length()==0) continue;				
						if (str.substring(0,1).matches("[\\u4e00-\\u9fa5]+"))
							 {
                            str=DLNAConstant.getAlphabet(str) +  "&" + str;
                            musicItem.title = str;
                            }
					}
							
					DLNAMusicItemComparator itemComp2 = new DLNAMusicItemComparator();
					Collections.sort(item.MusicItem,itemComp2);
					if (!HasMusicSort)
						{
						return;
						}
					for(DLNAMusicItem musicItem :  item.MusicItem){
						  String str = musicItem.title;
						  String strText = "";
						 if(str.contains("&"))
				 			{
			  	    	if (str.indexOf("&")==1 && str.length()>2 && str.substring(2, 3).matches("[\\u4e00-\\u9fa5]+")) // only the prefix added before the sort
			  	    		{
			  	    		strText = str.substring(2);
			  	    		musicItem.title = strText;
			  	    		}
				 			}
								}
							}
					if (!HasMusicSort)
						{
						return;
						}
					// Artist names go through the same prefix, sort and strip steps.
					for(DLNAMusicArtist musicArtist :  ArtistArray ){
					String str = musicArtist.artist;
					if (str.length()==0) continue;				
					if (str.substring(0,1).matches("[\\u4e00-\\u9fa5]+"))
					 {
                    str=DLNAConstant.getAlphabet(str) +  "&" + str;
                    musicArtist.artist = str;
                    }
				}
					DLNAMusicItemComparator itemComp3 = new DLNAMusicItemComparator();
					Collections.sort(ArtistArray,itemComp3);
					if (!HasMusicSort)
						{
						return;
						}
			     for(DLNAMusicArtist musicArtist :  ArtistArray){
					 String str = musicArtist.artist;
					  String strText = "";
					 if(str.contains("&"))
			 			{
		  	    	if (str.indexOf("&")==1 && str.length()>2 && str.substring(2, 3).matches("[\\u4e00-\\u9fa5]+")) // only the prefix added before the sort
		  	    		{
		  	    		strText = str.substring(2);
		  	    		musicArtist.artist = strText;
		  	    		}
			 			}
							}
						
				// The songs of each artist are sorted the same way as those of each album.
				for(DLNAMusicArtist item : ArtistArray)
				{
							for(DLNAMusicItem musicItem :  item.MusicItem){
					 String str = musicItem.title;
					if (str.length()==0) continue;				
					 if (str.substring(0,1).matches("[\\u4e00-\\u9fa5]+"))
					 
					 {
                      str=DLNAConstant.getAlphabet(str) + "&" + str;
                      musicItem.title = str;
                      }
										}
					 		 		
					DLNAMusicItemComparator itemComp2 = new DLNAMusicItemComparator();
					Collections.sort(item.MusicItem,itemComp2);
					if (!HasMusicSort)
					{
					return;
					}
					for(DLNAMusicItem musicItem :  item.MusicItem)
							{
					    	 String str = musicItem.title;
					    	String strText = "";
					    	if(str.contains("&"))
							{
					        if (str.indexOf("&")==1 && str.length()>2 && str.substring(2, 3).matches("[\\u4e00-\\u9fa5]+")) // only the prefix added before the sort
					        {
					        strText = str.substring(2);
					        musicItem.title = strText;
					        }
							}
								}
								}
					// Artwork is loaded one album at a time, with the flag checked before and
					// after each load so a new import stops it between albums.
					for(DLNAMusicAlbum item : AlbumArray)
					{
					if (!HasMusicSort)
						{
						return;
						}
					 item.album_art=AbtainAlbumImage.getArtwork( DLNAConstant.app, (long) 0, item.album_id, false,false);
					if (!HasMusicSort)
						{
						return;
						}
					 }
					
		    // The playlist screen is sent message 4 only when it is current and its adapter
		    // exists; other screens are not notified.
		    if (currentActivity!=null && (currentActivity instanceof DLNAPlayListActivity) && (((DLNAPlayListActivity) currentActivity).mPlayListAdapter != null))		    		    	
    		{
                    Message msg = new Message();
                    msg.what = 4;			                    
                    ((DLNAPlayListActivity) currentActivity).handler.sendMessage(msg);
    		}											
	Log.i("1", "exit MusicItemSort");
			}
					};
		mSortThread.start();
		}		
	 
	/**
	 * Relies on importLocalLibrary having run: the seven radio directory folders and the radio
	 * favorite and custom folders are read by fixed index, and get throws if they are missing. The
	 * title-by-type loop covers only the types listed; other folders keep their titles. The
	 * language is persisted at the end through writeLocalData.
	 */
	public void updateLanguage(byte lang)
	{
		language = lang;		

		DLNAStrings.setLanguage(this, lang);
		
		for (DLNAMusicFolder folder : musicFolderArray) {
			if (folder.listType == DLNAConstant.PlayListType.PLT_RADIO) {
				folder.title = DLNAStrings.getString(R.string.net_radio);
			}
			if (folder.listType == DLNAConstant.PlayListType.PLT_LOCAL) {
				folder.title = DLNAStrings.getString(R.string.my_music);
			} 
			else if (folder.listType == DLNAConstant.PlayListType.PLT_FAVORITE) {
				folder.title = DLNAStrings.getString(R.string.favorites);
			} 
			else if (folder.listType == DLNAConstant.PlayListType.PLT_RECENT) {
				folder.title = DLNAStrings.getString(R.string.recent);
			} 
			else if (folder.listType == DLNAConstant.PlayListType.PLT_NEW_LIST) {
				folder.title = DLNAStrings.getString(R.string.new_list);
			}
			else if (folder.listType == DLNAConstant.PlayListType.PLT_APPLICATION) {
				folder.title = DLNAStrings.getString(R.string.Application);
			}
			
			
		}
		
		shoutRadioFolderArray.get(0).title = DLNAStrings.getString(R.string.Radio_Top);
		shoutRadioFolderArray.get(1).title = DLNAStrings.getString(R.string.Radio_Location);
		shoutRadioFolderArray.get(2).title = DLNAStrings.getString(R.string.Radio_Talk);
		shoutRadioFolderArray.get(3).title = DLNAStrings.getString(R.string.Radio_Music);
		shoutRadioFolderArray.get(4).title = DLNAStrings.getString(R.string.Radio_Genres);	
		shoutRadioFolderArray.get(5).title = DLNAStrings.getString(R.string.Radio_AllGenres);		
		shoutRadioFolderArray.get(6).title = DLNAStrings.getString(R.string.Radio_search);
		
	

		radioMyfavoriteFolderArray.get(0).title =DLNAStrings.getString(R.string.Radio_favorite);
		radioCustomFolderArray.get(0).title = DLNAStrings.getString(R.string.Radio_custom_title);
				
		// The checked media server, if any, gets the translated name for the local library.
		DLNADevice localServer = getCurrentDeviceObject(true);
		if (localServer != null) {
			localServer.customName = DLNAStrings.getString(R.string.my_library);
		}
			
		writeLocalData("Language", null);
		}
	
	/**
	 * libraryActivity must be set, since the image is applied to it before the choice is saved.
	 */
	public void updateBackgroundImage(int imageId){
		curBackImageID = imageId;
		libraryActivity.setBackgroundImage(imageId);
		writeLocalData("CuBackImageID", null);		
	}
	
	/**
	 * A stored value of -1, also the default when nothing is stored, means no saved choice, so the
	 * system locale decides: exactly "zh_CN" gives simplified Chinese, "zh_TW" traditional Chinese
	 * and anything else English, e.g. "zh_HK" gives English. The result is kept in the field but
	 * not written back.
	 */
	public byte getLocalLanguage(){
		
		SharedPreferences shared = getSharedPreferences("LocalData", MODE_PRIVATE);		
		byte language = (byte)shared.getInt("Language", -1);
		if (language == -1){
			Configuration config = getResources().getConfiguration();   
			String strLang = config.locale.toString();
			
			if (strLang.equalsIgnoreCase("zh_CN")){
				language = DLNAConstant.Language.LANGUAGE_CHINESE;
			}
			else if (strLang.equalsIgnoreCase("zh_TW")){
				language = DLNAConstant.Language.LANGUAGE_TRADITIONAL;
			}
			else {
				language = DLNAConstant.Language.LANGUAGE_ENGLISH;
			}				
		}
		
		this.language = language;
		
		return language;
	}
	
	/**
	 * Missing keys fall back to the first background image and play mode 0; local playback is
	 * chosen only when the saved player UUID is exactly "LocalDevice", so with no saved player
	 * IsLocalPlayer becomes false.
	 */
	public void readLocalData()
	{		
		SharedPreferences shared = getSharedPreferences("LocalData", MODE_PRIVATE);		//	从本地数据库中读出数据	
		
		curBackImageID = shared.getInt("CuBackImageID", R.drawable.activity_background1);	
		playMode = (byte)shared.getInt("PlayMode", 0);
		savedCurPlayerUUID = shared.getString("CurPlayerUUID", null);
		if (savedCurPlayerUUID != null && savedCurPlayerUUID.equals("LocalDevice")){
			IsLocalPlayer = true;
		}
		else {
			IsLocalPlayer = false;
		}
		
		Object objectRead = readLocalObjectData(shared,"ServerName");
		if (objectRead != null) {
			this.savedServerNameMap.putAll((HashMap<String, String>) objectRead);
		}
		
		objectRead = readLocalObjectData(shared,"PlayerName");
		if (objectRead != null) {
			this.savedPlayerNameMap.putAll((HashMap<String, String>) objectRead);
		}
	}
	
	/**
	 * Returns null when the key is missing or cannot be read; the cast is unchecked, so a value of
	 * another type fails only where the caller uses its elements.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<DLNAMusicFolder> readAllLocalList()
	{		
		SharedPreferences shared = getSharedPreferences("LocalData", MODE_PRIVATE);		//	从本地数据库中读出数据
		Object objectRead = readLocalObjectData(shared,"AllList");
		return (ArrayList<DLNAMusicFolder>)objectRead;
	}
		
	/**
	 * Same null and cast rules as readAllLocalList.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> readApplicationList()
	{		
		SharedPreferences shared = getSharedPreferences("LocalData", MODE_PRIVATE);		//	从本地数据库中读出数据
		Object objectRead = readLocalObjectData(shared,"ApplicationLableList");
		return (ArrayList<String>)objectRead;
	}

	/**
	 * The four known keys write the matching field and ignore objectToWrite; any other key stores
	 * the serialized object, or nothing when it is null, though the commit still runs. Returns the
	 * result of the synchronous commit.
	 */
	public boolean writeLocalData(String key, Object objectToWrite)
	{		
		SharedPreferences shared = getSharedPreferences("LocalData", MODE_PRIVATE);		//	将数据写入到本地数据库中
		
		SharedPreferences.Editor editor = shared.edit();		
		if (key.equals("Language"))
		{
			editor.putInt(key, language);
		}
		else if (key.equals("CuBackImageID"))
		{
			editor.putInt(key, curBackImageID);
		}
		else if (key.equals("PlayMode"))
		{
			editor.putInt(key, playMode);
		}
		else if (key.equals("CurPlayerUUID"))
		{
			editor.putString(key, savedCurPlayerUUID);
		}		
		else if (objectToWrite != null) {
			writeLocalObjectData(editor,shared,key, objectToWrite);
		}
		return editor.commit();
	}
	
	/**
	 * Reverses writeLocalObjectData by Base64-decoding the string and reading one serialized
	 * object; a missing key or any stream or class error gives null, with the error only printed.
	 */
	public Object readLocalObjectData(SharedPreferences shared, String key) {
		String objectBase64 = shared.getString(key, null);
		Object o = null;
		if (objectBase64 != null) {
			byte[] objectBytes = Base64.decodeBase64(objectBase64.getBytes());
			ByteArrayInputStream bais = new ByteArrayInputStream(objectBytes);
			try {
				ObjectInputStream ois = new ObjectInputStream(bais);
				o = ois.readObject();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return o;
	}
	
	/**
	 * The object and everything it refers to must be Serializable; on IOException nothing is put,
	 * so the committed file keeps the key's previous value.
	 */
	private void writeLocalObjectData(SharedPreferences.Editor editor, SharedPreferences shared,
			String key, Object objToWrite) {	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(objToWrite);
			String objectBase64 = new String(Base64.encodeBase64(baos
					.toByteArray()));
			editor.putString(key, objectBase64);
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("WiFiMusic", e.toString());
		}
	}
	
	/**
	 * Returns the first device in the chosen list with this uuid, or null when none matches.
	 */
	public DLNADevice getDeviceObjectByUUID(boolean isServer, String uuid)
	{
		ArrayList<? extends DLNADevice> list = isServer 
				? serverDeviceArray
				: playerDeviceArray;
				
		for (DLNADevice dev : list){
			if (dev.uuid.equals(uuid)){
				return dev;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the position within serverDeviceArray or playerDeviceArray, or -1 when absent;
	 * unlike getCurrentDeviceIndex it adds no offset for the local player.
	 */
	public int getDeviceIndexByUUID(boolean isServer, String uuid)
	{
		int pos = 0;
		
		ArrayList<? extends DLNADevice> list = isServer 
				? serverDeviceArray
				: playerDeviceArray;
				
		for (DLNADevice dev : list){
			if (dev.uuid.equals(uuid)){
				return pos;
			}
			
			pos++;
		}
		
		return -1;
	}
	
	/**
	 * A null IP returns null without searching; otherwise the first player with the same IP is
	 * returned.
	 */
	public DLNAPlayerDevice getPlayerDeviceByIP(String devIP)
	{
		
		if (devIP != null){
			for (DLNAPlayerDevice dev : playerDeviceArray)
			{
				if (devIP.equals(dev.deviceIP)) {
					return dev;
				}
			}
		}			
		return null;		
	}

	/**
	 * Returns the first checked device; for players it returns null whenever local playback is
	 * selected, even if a player is checked.
	 */
	public DLNADevice getCurrentDeviceObject(boolean isServer)
	{
		DLNADevice selectedDev = null;
		if (IsLocalPlayer && !isServer) {
			return selectedDev;
		}
		ArrayList<? extends DLNADevice> list = isServer 
				? serverDeviceArray
				: playerDeviceArray;
				
		for (DLNADevice dev : list)
		{
			if (dev.isChecked) {
				selectedDev = dev;
				break;
			}
		}
		
		return selectedDev;
	}	
	
	/**
	 * Player indexes are shifted by one because index 0 stands for the local player, e.g. with
	 * players [A, B] and B checked the loop finds 1 and the method returns 2; local playback
	 * returns 0 and no checked device returns -1.
	 */
	public int getCurrentDeviceIndex(boolean isServer)
	{
		int pos = 0;
		int result = -1;
		
		if (!isServer && IsLocalPlayer) {
			return 0;
		}
		
		ArrayList<? extends DLNADevice> list = isServer 
				? serverDeviceArray
				: playerDeviceArray;
				
		for (DLNADevice dev : list)
		{
			if (dev.isChecked) {
				result = pos;
				break;
			}
			pos++;
		}
		
		if (!isServer && result >= 0) {
			result++;
		}
		
		return result;
	}
	
	/**
	 * With local playback or no checked player the state is TS_OTHER.
	 */
	public byte getCurrentPlayerState()
	{
		DLNAPlayerDevice dev = (DLNAPlayerDevice)getCurrentDeviceObject(false);
		return (dev == null) ? DLNAPlayerDevice.TransState.TS_OTHER : dev.transportState;
	}	

	/**
	 * Counts custom lists in musicNewListFolderArray only.
	 */
	public int getCustomListCount()
	{
		int count = 0;
		for (DLNAMusicFolder folder : musicNewListFolderArray) {
			if (folder.listType == DLNAConstant.PlayListType.PLT_CUSTOM) {
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Favorite, recent, radio favorite and radio custom lists are taken from index 0 of their own
	 * lists, which importLocalLibrary must have filled; other types are searched in
	 * musicFolderArray, where a custom list must also match listID. Returns null when nothing
	 * matches.
	 */
	public DLNAMusicFolder getPlayList(byte listType, int listID)
	{
		DLNAMusicFolder trackFolder = null;
		
		if (listType == DLNAConstant.PlayListType.PLT_FAVORITE) {
			trackFolder = this.musicMyfavoriteFolderArray.get(0);
		}
		else if (listType == DLNAConstant.PlayListType.PLT_RECENT) {
			trackFolder = this.musicRecentFolderArray.get(0);
		}
		
		else if (listType == DLNAConstant.PlayListType.PLT_RADIO_FAVORITE){
			trackFolder = this.radioMyfavoriteFolderArray.get(0);
		}
		else if (listType == DLNAConstant.PlayListType.PLT_RADIO_CUSTOM){
			trackFolder = this.radioCustomFolderArray.get(0);
		}
		
		else {
			for (DLNAMusicFolder folder : musicFolderArray) {
				if (folder.listType == listType) {
					if (folder.listType == DLNAConstant.PlayListType.PLT_CUSTOM) {
						if (folder.listType == DLNAConstant.PlayListType.PLT_CUSTOM && folder.listID == listID) {
							trackFolder = folder;
							break;
						}
					}
					else {
						trackFolder = folder;
						break;
					}
				}
			}
		}
		
		return trackFolder;
		
	}
	
	public void resetPlayingData()
	{
		Log.i("WiFiMusic", "-----resetPlayingData()");
		playingSong = -1;
		PlayingSongTitle = "";
		playingRecentPos = -1;
		playingFolderPos = -1;
		playingSongsArray = null;
		playingListTitle = null;
		playingFolder = null;
		deletedPlayingItem = null;
	}
	
	/**
	 * The toast is posted to currentActivity's UI thread, so this can be called from Timer threads
	 * as long as currentActivity is set.
	 */
	public void showToast(final String text){
		currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {

				Toast.makeText(currentActivity, text, Toast.LENGTH_LONG).show();
			}			
		});		
	}
	
	/**
	 * Does nothing while a check is already running; otherwise polls every period ms from now
	 * until the player list is non-empty, then announces and starts status polling if a player is
	 * checked, and stops itself either way.
	 */
	public void startCheckPlayerTimer(int period){
		if (mCheckPlayerTimer == null) {			
			Calendar calendar = Calendar.getInstance();
			mStartCheckPlayerTime = calendar.getTimeInMillis();
			mLastCheckPlayerTime = mStartCheckPlayerTime;
			
			mCheckPlayerTimer = new Timer();						
			mCheckPlayerTimer.schedule(new TimerTask() {	
				@Override
				public void run() {	
					if (playerDeviceArray.size() > 0){
						DLNAPlayerDevice curDevice = (DLNAPlayerDevice)getCurrentDeviceObject(false);
						if (curDevice != null){
							showToast(DLNAStrings.getString(R.string.found_Player)+curDevice.friendlyName);
							
							startStatusTimer();
						}
						cancelCheckPlayerTimer();
					}	
				}				
			}, 0, period);
		}
	}
	
	public void cancelCheckPlayerTimer(){
		if (mCheckPlayerTimer != null) {
			mCheckPlayerTimer.cancel();
			mCheckPlayerTimer = null;
		}
	}
	
	/**
	 * Sends the buffer timeNum times to deviceIP; a null IP is only logged. For a SET command it
	 * records the command for a possible timeout failure report and opens the waiting dialog with
	 * a 5-second timeout, at most once per call however many times it sends.
	 */
	public void sendData(byte[] sendBuf,int sendLen,int timeNum,String deviceIP){
		byte cmdType=DLNAValreraProtocol.CommandType.QUERY_CMD;
		boolean sendwait = false;
		int command=0;
		
		if(deviceIP == null) 
		{
			Log.e("WiFiMusic", "deviceIP == null");
		}
		else 
		{
		for(int i = timeNum; i>0;i--)
			{
					mUdp.sendData(sendBuf,sendLen,deviceIP);
				// A command value is computed from the first two buffer bytes and compared with
				// the known control commands.
				command = (sendBuf[0] & 0xff) * 256 + sendBuf[1] & 0xff;
						if(command==DLNAValreraProtocol.ControlCommand.DEVICE_STATUS)
						{
							// For these commands byte 9 is the first payload byte, which the
							// builders below set to QUERY_CMD or SET_CMD; TIMING_CANCEL always
							// counts as SET.
							cmdType= sendBuf[9];
			}
				else if(command==DLNAValreraProtocol.ControlCommand.DEVICE_NAME)
				{
				cmdType= sendBuf[9];
				}
				else if(command==DLNAValreraProtocol.ControlCommand.TIMING_SETTINGS)
				{
				cmdType= sendBuf[9];
			}
				else if(command==DLNAValreraProtocol.ControlCommand.TIMING_CANCEL)
				{
				cmdType= DLNAValreraProtocol.CommandType.SET_CMD;
			}
			// type 8 is a control command that waits for a device response
			if(cmdType==DLNAValreraProtocol.CommandType.SET_CMD)
			{
				mCurrentCommand=command;
					}
			if (cmdType==DLNAValreraProtocol.CommandType.SET_CMD&&sendwait==false)
			{
				showWaitingDialog(5,false);
						sendwait = true;
			}
				}		}
	}
	
	/**
	 * Queries status with a one-byte QUERY payload and mode and identifier 0, which works for a
	 * device whose mode is not yet known.
	 */
	public void getDeviceStatus(String deviceIP, int timeNum){
		byte[] sendBuf = new byte[DLNAValreraProtocol.MAX_BUFFER];		
		byte[] data = new byte[1];		
		data[0] = DLNAValreraProtocol.CommandType.QUERY_CMD;
		int sendLen = DLNAValreraProtocol.controlCommand(sendBuf, DLNAValreraProtocol.ControlCommand.DEVICE_STATUS, 0, (byte)0, data, (byte)data.length);
		sendData(sendBuf, sendLen, timeNum, deviceIP);
	}	
	
	/**
	 * The version request carries no payload; its reply is handled in onUdpReceiveData, which then
	 * checks for an upgrade.
	 */
	public void getSoftwareVersion(DLNAPlayerDevice curDevice)
	{
		Log.i("WiFiMusic", "getSoftwareVersion");
		
		byte[] sendBuf = new byte[DLNAValreraProtocol.MAX_BUFFER];		
		int sendLen = DLNAValreraProtocol.controlCommand(sendBuf, DLNAValreraProtocol.ControlCommand.SOFTWARE_VERSION,
				curDevice.mode, curDevice.identifier, null, (byte)0);
						
		sendData(sendBuf, sendLen, 1, curDevice.deviceIP);
	}
	
	/**
	 * Queries the shutdown timer with a one-byte QUERY payload, sent once.
	 */
	public void getTimeToShutDownInfo(DLNAPlayerDevice curDevice)
	{
		Log.i("WiFiMusic", "getTimeToShutDownInfo");
		
		byte[] sendBuf = new byte[DLNAValreraProtocol.MAX_BUFFER];		
		byte[] data = new byte[1];		
		data[0] = DLNAValreraProtocol.CommandType.QUERY_CMD;		
		int sendLen = DLNAValreraProtocol.controlCommand(sendBuf, DLNAValreraProtocol.ControlCommand.TIMING_SETTINGS, 
				curDevice.mode, curDevice.identifier, data, (byte)data.length);	

		sendData(sendBuf, sendLen, 1, curDevice.deviceIP);
	}
	
	/**
	 * The payload is SET_CMD, the name's GBK byte length, then the bytes, e.g. a name of 2 GBK
	 * bytes gives a 4-byte payload; a name that cannot be encoded is only printed and nothing is
	 * sent.
	 */
	public void renameCurPlayer(DLNAPlayerDevice curDevice, String newName)
	{		
		if (curDevice != null) {
			Log.i("WiFiMusic", "renameCurPlayer : "+newName);	
			
			try {
				byte[] bytesName = newName.getBytes("gbk");		
				
				byte[] sendBuf = new byte[DLNAValreraProtocol.MAX_BUFFER];				
				byte[] data = new byte[2+bytesName.length];
				data[0] = DLNAValreraProtocol.CommandType.SET_CMD;
				data[1] = (byte)bytesName.length;
				System.arraycopy(bytesName, 0, data, 2, bytesName.length);				
				
				int sendLen = DLNAValreraProtocol.controlCommand(sendBuf, DLNAValreraProtocol.ControlCommand.DEVICE_NAME,
						curDevice.mode, curDevice.identifier, data, (byte)data.length);				
				sendData(sendBuf, sendLen, 1, curDevice.deviceIP);
				
			} catch (UnsupportedEncodingException e) {				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on currentActivity's UI thread and hands the result to it only if it is one of the four
	 * screens that handle command replies, each taking its own subset of the arguments; on any
	 * other screen the result is dropped.
	 */
	public void handleCommandResponse(final int command, final byte cmdType, final boolean isSuccess, final byte[] data, final int dataLen)
	{		
		currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {				
				if (currentActivity instanceof DLNASettingsActivity) {
					DLNASettingsActivity activity = (DLNASettingsActivity)currentActivity;
					activity.handleCommandResponse(command, cmdType, isSuccess, data, dataLen);
				}
				else if (currentActivity instanceof DLNAPlayerDeviceActivity) {
					DLNAPlayerDeviceActivity activity = (DLNAPlayerDeviceActivity)currentActivity;
					activity.handleCommandResponse(command, isSuccess);					
				}
				else if (currentActivity instanceof DLNAUpgradeActivity) {
					DLNAUpgradeActivity activity = (DLNAUpgradeActivity)currentActivity;
					activity.handleCommandResponse(command, data, dataLen);
				}
				else if (currentActivity instanceof DLNAPairActivity) {
					DLNAPairActivity activity = (DLNAPairActivity)currentActivity;
					activity.handleCommandResponse(command, data, dataLen);
				}				
			}		
		});		
	}
	
	/**
	 * Does nothing while already running; every period ms it queries the shutdown timer of the
	 * current player while that player is on, and once it is off marks timeToShutdown -2 and stops
	 * itself. With no current player the task keeps running without doing anything.
	 */
	public void startTimingShutdownTimer(int period){
		if (mShutdownTimer == null) {			
			mShutdownTimer = new Timer();						
			mShutdownTimer.schedule(new TimerTask() {	
				@Override
				public void run() {			
					DLNAPlayerDevice dev = (DLNAPlayerDevice)getCurrentDeviceObject(false);
					if (dev != null){
						if (dev.status == DLNAValreraProtocol.DeviceStatus.DEVICE_ON){
							getTimeToShutDownInfo(dev);
						}
						else {
							dev.timeToShutdown = -2;
							cancelTimingShutdownTimer();
						}
					}
						
				}				
			}, 0, period);
		}
	}
	
	/**
	 * Cancelling and clearing the reference lets startTimingShutdownTimer create a new timer
	 * later.
	 */
	public void cancelTimingShutdownTimer(){
		if (mShutdownTimer != null) {
			mShutdownTimer.cancel();
			mShutdownTimer = null;
		}
	}
	
	/**
	 * One-shot: hides the dialog once after duration ms; a timer already pending is left as it is.
	 */
	public void startWaitingDialogTimer(int duration){
		if (mDialogTimer == null) {			
			mDialogTimer = new Timer();						
			mDialogTimer.schedule(new TimerTask() {	
				@Override
				public void run() {		
					Log.i("WiFiMusic", "hideWaitingDialog !");
					hideWaitingDialog();							
				}				
			}, duration);
		}
	}
	
	public void cancelWaitingDialogTimer(){
		if (mDialogTimer != null) {
			mDialogTimer.cancel();
			mDialogTimer = null;
		}
	}
	
	/**
	 * Does nothing when a dialog already exists; a positive duration is in seconds and starts the
	 * timeout timer, e.g. 5 from sendData gives 5000 ms.
	 */
	protected void showWaitingDialog(final int duration, final boolean cancelable)
	{		
		if (mProgressDialog == null){
			currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mProgressDialog = new ProgressDialog(currentActivity);
					mProgressDialog.setCancelable(cancelable);
					mProgressDialog.setMessage(DLNAStrings.getString(R.string.waiting));
					mProgressDialog.show();
					
					if (duration > 0) {
						startWaitingDialogTimer(duration*1000);
					}		
				}				
			});
		}	
	}
	
	/**
	 * Dismisses on the UI thread and cancels the timeout; unless a reply set mIsCallingHide first,
	 * the hide counts as a timeout and the recorded command is reported as failed.
	 */
	public void hideWaitingDialog()
	{
		if (mProgressDialog != null) {
			currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {		
					mProgressDialog.dismiss();
					mProgressDialog = null;
					cancelWaitingDialogTimer();
					
					// hidden by the timeout rather than by a response: report failure
					if (!mIsCallingHide)
					{
						handleCommandResponse(mCurrentCommand, DLNAValreraProtocol.CommandType.SET_CMD, false, null, 0);
					}
					else {
						mIsCallingHide = false;
					}
					
					mCurrentCommand = 0;
				}
			});
		}		
	}
	
	/**
	 * Reply layout as read here: bytes 0 and 1 give the command, byte 6 the result bits, bytes 3
	 * and 4 the device mode and identifier, byte 8 the payload length, and the payload starts at
	 * byte 9.
	 */
	@Override
	public void onUdpReceiveData(byte[] revData, int revLen, String deviceIP) {		
		
		// Short, missing or over-long packets are ignored before any byte is read.
		if (revData == null || revLen < 10 || revLen > revData.length) {
			return;
		}
		
		int dataType = (revData[0] & 0xff) * 256 + revData[1] & 0xff;
		
		// Only bits 1 to 4 of byte 6 are kept, and a zero result means success.
		byte cmdResult = (byte) (revData[6] & 0x1e);

		int dataLen = revData[8] & 0xff;		
		
		// The payload must fit in the packet, e.g. revLen 10 allows a payload length of at most 1.
		if (9 + dataLen > revLen) {
			return;
		}
						
		if (revLen>=10)
		{
			// A 10-byte reply is taken as the answer to a SET command and a longer one as the
			// answer to a query.
			byte cmdType = (revLen==10) ? DLNAValreraProtocol.CommandType.SET_CMD : DLNAValreraProtocol.CommandType.QUERY_CMD;
			
			switch (dataType) {
			case DLNAValreraProtocol.ControlCommand.DEVICE_STATUS: 	
			case DLNAValreraProtocol.ControlCommand.DEVICE_NAME:
			case DLNAValreraProtocol.ControlCommand.SOFTWARE_VERSION:
			case DLNAValreraProtocol.ControlCommand.TIMING_SETTINGS:		
			case DLNAValreraProtocol.ControlCommand.FIRMWARE_UPGRADE:	
			case DLNAValreraProtocol.ControlCommand.TIMING_CANCEL:
				// Device commands are handled only for a player already in playerDeviceArray with
				// this IP; replies from unknown IPs are dropped.
				DLNAPlayerDevice playerDevice = getPlayerDeviceByIP(deviceIP);				
				if (playerDevice != null)
				{					
					// A SET reply is forwarded with its result, then hides the waiting dialog as a
					// reply rather than a timeout.
					if (cmdType == DLNAValreraProtocol.CommandType.SET_CMD){
						byte[] data = null;
						if (dataLen>0) {
							data = new byte[dataLen];
							System.arraycopy(revData, 9, data, 0, dataLen);
						}						
						handleCommandResponse(dataType, cmdType, (cmdResult==0), data, dataLen);
												
						if (dataType == DLNAValreraProtocol.ControlCommand.DEVICE_STATUS && cmdResult == 0){
							// After a successful status change the dialog stays up 2 more seconds,
							// and this callback's thread waits that long.
							try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
						}						
						// Set before hiding so hideWaitingDialog does not report a failure.
						mIsCallingHide = true;
						hideWaitingDialog();
					}
					else {						
						if (dataType == DLNAValreraProtocol.ControlCommand.DEVICE_STATUS){
							if (cmdResult == 0 && dataLen == 1){
								playerDevice.status = revData[9];
								// The mode is byte 3 shifted left 4 bits joined with the high
								// nibble of byte 4, and the identifier is the low nibble of byte
								// 4, e.g. bytes 0x12 and 0x34 give mode 0x123 (291) and identifier
								// 4.
								playerDevice.mode = ((revData[3]  & 0xff) << 4) | (((revData[4]  & 0xff) & 0xf0) >> 4);
								playerDevice.identifier = (byte)((revData[4]  & 0xff) & 0xf);	
								// The first status reply after a player is checked also requests
								// its version and shutdown timer, and then clears justChecked so
								// this happens once.
								if  (playerDevice.justChecked){
									playerDevice.timeToShutdown = (playerDevice.status == DLNAValreraProtocol.DeviceStatus.DEVICE_OFF) ? -2 : -1;
									
									getSoftwareVersion(playerDevice);									
									getTimeToShutDownInfo(playerDevice);	
									playerDevice.justChecked = false;									
								}	
								
								byte[] data = new byte[dataLen];
								System.arraycopy(revData, 9, data, 0, dataLen);
							
								handleCommandResponse(dataType, cmdType, true, data, dataLen);
							}
						}
						else if (dataType == DLNAValreraProtocol.ControlCommand.TIMING_SETTINGS)
						{
							if (cmdResult == 0 && dataLen == 4) {
								// A first time byte of 0xFF is acted on only while the shutdown
								// timer runs: the device is marked off, the timer stopped and a
								// DEVICE_STATUS reply with DEVICE_OFF is passed on to the screen.
								if (revData[10] == -1) {
									if (mShutdownTimer != null){
										playerDevice.timeToShutdown = -1;
										playerDevice.status = DLNAValreraProtocol.DeviceStatus.DEVICE_OFF;
										cancelTimingShutdownTimer();																		
											byte[] shutdownData = new byte[1];
											shutdownData[0] = DLNAValreraProtocol.DeviceStatus.DEVICE_OFF;
											handleCommandResponse(DLNAValreraProtocol.ControlCommand.DEVICE_STATUS, cmdType, true, shutdownData, shutdownData.length);																	
									}
								}
								else {
									// Bytes 10 to 12 are hours, minutes and seconds, e.g. 1, 30
									// and 15 give 3600 + 1800 + 15 = 5415 seconds; the first such
									// reply starts polling every second.
									playerDevice.timeToShutdown = (revData[10] & 0xff)*3600 + (revData[11] & 0xff)*60 + (revData[12] & 0xff);
									Log.i("WiFiMusic",revData[10]+":"+revData[11]+":"+revData[12]);
									if (mShutdownTimer == null){
										startTimingShutdownTimer(1000);
									}
								}
								
								// Timer data is passed to the screen only for the checked player.
								if (playerDevice.isChecked) {
									byte[] timerData = new byte[dataLen];
									System.arraycopy(revData, 9, timerData, 0, dataLen);

									handleCommandResponse(dataType, cmdType, true, timerData, dataLen);
								}								
							}
						}
						else if (dataType == DLNAValreraProtocol.ControlCommand.SOFTWARE_VERSION)
						{
							// Byte 9 is the version string's length and the string starts at byte
							// 10, so it must fit, e.g. length 5 needs revLen of at least 15; the
							// bytes are decoded with the platform's default charset.
							if  (cmdResult == 0 && revData[9] >= 0 && 10 + revData[9] <= revLen) {
								String strVer = new String(revData, 10, revData[9]);									
								playerDevice.version = strVer;
								
								byte[] data = new byte[revData[9]];
								System.arraycopy(revData, 10, data, 0, revData[9]);
								handleCommandResponse(dataType, cmdType, true, data, revData[9]);
							
								// Each version reply starts an upgrade check against the newly
								// stored version.
								loadUpgradeXml();
							}
						}
						else if (dataType == DLNAValreraProtocol.ControlCommand.FIRMWARE_UPGRADE) {
							if (cmdResult == 0){
								byte[] data = new byte[dataLen];
								System.arraycopy(revData, 9, data, 0, dataLen);
								handleCommandResponse(dataType, cmdType, true, data, dataLen);
							}								
						}						
					}
				}
				break;
			// Pairing replies are forwarded whatever the IP, since the device may not be in
			// playerDeviceArray yet.
			case DLNAValreraProtocol.ControlCommand.REQUEST_PAIR:
			case DLNAValreraProtocol.ControlCommand.GET_ROUTER_NAME:
			case DLNAValreraProtocol.ControlCommand.START_PAIR:
			{
				byte[] data = null;
				if (dataLen>0) {
					data = new byte[dataLen];
					System.arraycopy(revData, 9, data, 0, dataLen);
				}				
				handleCommandResponse(dataType, cmdType, (cmdResult==0), data, dataLen);
				break;
			}			
			default:
				break;
			}
		}		
	}
	

	
	/**
	 * Linear lookup by exact type name; null when absent.
	 */
	public DLNANetRadioType getNetRadioType(String type){
		for (DLNANetRadioType radioType : radioTypeArray){
			if (radioType.getType().equals(type)){
				return radioType;
			}
		}
		
		return null;
	}
	
	/**
	 * Same lookup over the China radio types.
	 */
	public DLNANetRadioType getNetRadioType_china(String type){
		for (DLNANetRadioType radioType : radioTypeArray_china){
			if (radioType.getType().equals(type)){
				return radioType;
			}
		}
		
		return null;
	}
	
	/**
	 * Restarts polling: one status query is sent at once, and the timer's first run at delay 0
	 * sends another, then every 2 seconds until no current player remains.
	 */
	public void startStatusTimer()
	{
		if (mStatusTimer != null) {
			cancelStatusTimer();
		}

		DLNAPlayerDevice curPlayer = (DLNAPlayerDevice)getCurrentDeviceObject(false);
		if (curPlayer != null){	
				getDeviceStatus(curPlayer.deviceIP, 1);
				
				mStatusTimer = new Timer();						
				mStatusTimer.schedule(new TimerTask() {	
					@Override
					public void run() {		
						DLNAPlayerDevice curPlayer = (DLNAPlayerDevice)getCurrentDeviceObject(false);
						if (curPlayer != null) {
							getDeviceStatus(curPlayer.deviceIP, 1);
						}else {
							cancelStatusTimer();
						}							
					}				
				}, 0, 2000);	
		}
	}
	
	public void cancelStatusTimer()
	{
		if (mStatusTimer != null) {
			mStatusTimer.cancel();
			mStatusTimer = null;
		}
	}
	
	/**
	 * Returns null without any network access when either argument is null; otherwise downloads
	 * the XML with a 10-second connect timeout and parses it for this player's version, mode and
	 * identifier. The stream is closed even when parsing throws, and errors reach the caller.
	 */
	public DLNAXmlVersionInfo getRemoteVersionInfo(String xmlUrl, DLNAPlayerDevice curPlayer)
			throws Exception {
		DLNAXmlVersionInfo versionInfo = null; 
		if (xmlUrl != null && curPlayer != null){
			URL url = new URL(xmlUrl);		        						        
	        HttpURLConnection conn = (HttpURLConnection)url.openConnection();	        
	        conn.setConnectTimeout(10 * 1000);	
	        
	        InputStream inputStream = conn.getInputStream();	   
	   
	        String rootName = "WiFiSpeaker";
	        try {
	        	versionInfo = DLNAXmlParseUtils.parseXml(inputStream, rootName, 
	        			curPlayer.version, curPlayer.mode, curPlayer.identifier); 
	        } finally {
	        	inputStream.close();
	        }
		}
		
        return versionInfo;
	}
	
	/**
	 * Needs a Wi-Fi connection and a current player; the download runs on a new thread and any
	 * error is only printed.
	 */
	public void loadUpgradeXml()
	{			
		if (isWifiConnected) {
			final DLNAPlayerDevice curPlayer = (DLNAPlayerDevice)getCurrentDeviceObject(false);
			if (curPlayer != null)
			{						
				new Thread(new Runnable(){
					public void run(){
						try {
							String xmlUri = "http://vendor.example:65500/update/update.xml";
							final DLNAXmlVersionInfo versionInfo = getRemoteVersionInfo(xmlUri, curPlayer);
							
							// The prompt appears only when the remote version compares greater
							// than the player's version.
							if (versionInfo != null && DLNAXmlParseUtils.compareVersion(versionInfo.getVersion(), curPlayer.version) > 0)
							{								
								currentActivity.runOnUiThread(new Runnable(){
									public void run(){	
										String msg = String.format("%s(%s)%s, %s", DLNAStrings.getString(R.string.new_version1), 
												versionInfo.getVersion(), DLNAStrings.getString(R.string.new_version2),	DLNAStrings.getString(R.string.want_to_upgrade));												
										// Accepting opens the upgrade screen with the new version
										// and file name as extras; cancelling just closes the
										// dialog.
										new AlertDialog.Builder(currentActivity).setTitle(DLNAStrings.getString(R.string.upgrade)).setMessage(msg)
										.setPositiveButton(DLNAStrings.getString(R.string.ok), new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int whichButton) {
												Intent intent = new Intent(currentActivity, DLNAUpgradeActivity.class);
												intent.putExtra("new_version", versionInfo.getVersion());
												intent.putExtra("file_name", versionInfo.getFileName());
												currentActivity.startActivity(intent);
											}
										})
										.setNegativeButton(DLNAStrings.getString(R.string.cancel), new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										}).show();									
									}
								});	
							}									
													
						} catch (Exception e) {							
							e.printStackTrace();
						}					
					}			
				}).start();							
			}
		}
	}
	
}
