/*
 * Runs the app's main library screen: a grid of top-level folders and devices whose contents
 * switch among local music, internet radio and application modes held in app.MainInterface_Type,
 * with the back, settings and application buttons changing to match. On creation it loads saved
 * data, registers network and headset receivers on the shared application object, starts UDP work
 * and binds the UPnP service. Once the service is bound, searchDevices publishes a local media
 * server built from MediaStore audio, resets the device lists and repeats control-point searches
 * every ten seconds. Grid clicks open DLNAPlayListActivity or other screens with request code 0,
 * and a return with library_changed reloads the local library or browses a remote
 * ContentDirectory. Popups create, rename and delete custom lists and confirm exit, and onDestroy
 * unregisters the receivers, deletes the temporary folder and stops UPnP.
 */
package cn.com.valrera.wifimusic.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.ExitApplication;
import cn.com.valrera.wifimusic.global.HeadsetPlugReceiver;
import cn.com.valrera.wifimusic.global.NetworkConnectChangedReceiver;
import cn.com.valrera.wifimusic.object.DLNACommonActivity;
import cn.com.valrera.wifimusic.object.DLNANetworkConnectStatus;
import cn.com.valrera.wifimusic.object.DLNAPopupListViewAdapter;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;
import cn.com.valrera.wifimusic.tools.FileOperation;
import cn.com.valrera.wifimusic.upgrade.DLNAValreraProtocol;
import cn.com.valrera.wifimusic.upnp.DLNAActionCallbackContentBrowse;
import cn.com.valrera.wifimusic.upnp.DLNAContentNode;
import cn.com.valrera.wifimusic.upnp.DLNAContentTree;
import cn.com.valrera.wifimusic.upnp.DLNADeviceRegistryListener;
import cn.com.valrera.wifimusic.upnp.DLNAFixedAndroidHandler;
import cn.com.valrera.wifimusic.upnp.DLNAMediaServer;
import cn.com.valrera.wifimusic.upnp.DLNASubscriptionCallback;
import cn.com.valrera.wifimusic.upnp.DLNAUpnpService;
import cn.com.valrera.wifimusic.util.DLNADevice;
import cn.com.valrera.wifimusic.util.DLNAMusicFolder;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;
import cn.com.valrera.wifimusic.util.DLNAServerDevice;
import cn.com.privaza.ui.PrivaZaActivity;
import cn.com.veltabex.VeltabexMainActivity;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceId;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.WriteStatus;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.seamless.util.MimeType;
import org.seamless.util.logging.LoggingUtil;

// 音乐库界面
public class DLNALibraryActivity extends DLNACommonActivity implements
		OnClickListener, OnItemClickListener, OnItemLongClickListener {

	/**
	 * Static, so one server outlives this activity instance; searchDevices creates it on the first
	 * call and afterwards only moves it to a new address, comparing its stored IP with the current
	 * one.
	 */
	public static DLNAMediaServer mMediaServer = null; // 创建本地media server,单例模式

	/**
	 * Every screen launched for a result uses this code, and onActivityResult ignores results
	 * carrying any other code.
	 */
	private static final byte REQUEST_CODE = 0; // startActivityForResult请求码
	/**
	 * Both subscription fields are replaced by createSubscription and recreateSubscription, and
	 * endUpnpWorking only flags them as manually ended.
	 */
	private DLNASubscriptionCallback mAVTransportSubCallback = null; // AVTransport(代表播放器)回调函数
	private DLNASubscriptionCallback mRenderingControlSubCallback = null; // RenderingControl(代表播放器)回调函数
	/**
	 * Created in startUpnpWorking, where its null state lets the service be bound only once; it is
	 * attached to the registry when the service connects.
	 */
	private DLNADeviceRegistryListener mDeviceRegistryListener = null; // upnp服务的回调
	public DLNALibraryAdapter mLibraryAdapter = null; // 文件夹、设备用到的adapter
	/**
	 * Each popup field holds the window last built by its init method and is set to null when that
	 * window is dismissed through its buttons or the back key.
	 */
	private PopupWindow mEditTextPopupWindow = null; // 编辑文本对话框
	private PopupWindow mListViewPopupWindow = null; // 列表对话框(重命名、删除)
	private PopupWindow mTextViewPopupWindow = null; // 文本对话框(是否删除、是否退出)

	public Button library_nav_button_back = null; // 后退按钮
	public Button settingsButton = null; // 设置按钮
	public Button library_nav_button_application = null; // 跳转到启动界面按钮
	/**
	 * Result of bindService; endUpnpWorking unbinds only when this is true.
	 */
	public Boolean IsBindService = false;

	/**
	 * Message code for handler: any thread can send it to redraw the grid on the handler's thread,
	 * and it does nothing while no adapter exists.
	 */
	public static final byte LibraryAdapter_refresh = 1;

	// handler处理各种消息
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LibraryAdapter_refresh:
				if (mLibraryAdapter != null) {
					mLibraryAdapter.notifyDataSetChanged();
				}
				break;
			// Selects the song at index arg1 of the playing list, doing nothing when the list is
			// null or arg1 is past its end.
			case 3:
				Log.i("1", "msg.arg1=" + msg.arg1);
				if (app.playingSongsArray != null) {

					if (msg.arg1 < app.playingSongsArray.size()) {
						selectListSong(msg.arg1);
					}
				}

				break;

			}
		}
	};

	public GridView gridview = null; // 主界面列表,其中有文件夹、音响等

	/**
	 * Repeats control-point searches every 10000 ms; created in searchDevices only while null, and
	 * cancelled and cleared in endUpnpWorking.
	 */
	private Timer search_upnp_timer = null; // upnp搜索定时器

	// upnp服务连接回调
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i("1", "onServiceConnected1");
			mUpnpService = (AndroidUpnpService) service;
			// The registry listener is attached before searchDevices runs, so the local server and
			// every device found by the search reach it.
			mUpnpService.getRegistry().addListener(mDeviceRegistryListener);
			searchDevices();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i("1", "onServiceDisconnected1");
			// Cleared so code that checks mUpnpService for null stops using the lost service.
			mUpnpService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored on the application object first so other code can reach this screen while it
		// initialises.
		app.libraryActivity = this;

		// 当在代码中修改后打开此处以显示upnp的log
		initUpnpLog();

		setContentView(R.layout.activity_dlnalibrary);
		mViewToShowPopup = findViewById(R.id.library_layout);
		// Saved data is loaded before the controls are built; initControls reads
		// app.curBackImageID for the background.
		app.readLocalData(); // 读文件读取数据
		DLNAStrings.setLanguage(app, app.getLocalLanguage()); // 设置语言

		initControls(); // 初始化控件

		// Receivers are stored on the application object. onDestroy unregisters them and clears
		// the fields, so this activity registers them again when it is created again.
		if (app.NetworkChangedReceiver == null) {
			registerWifiReceiver();
		}

		if (app.HeadsetPlugReceiver == null) {
			registerHeadsetPlugReceiver();
		}

		// UDP work starts on the protocol's default port before UPnP; the UPnP side continues
		// later, once the service connection callback fires.
		app.mUdp.startWork(DLNAValreraProtocol.DEFAULT_PORT, true, app);
		startUpnpWorking(); // 启动upnp

	}

	private void registerWifiReceiver() { // 注册接收广播，监听网络链接状态

		// 根据网络链接状态，设置当前是否已经连接网络。
		app.isWifiConnected = DLNANetworkConnectStatus.isWifiConnected(this);

		if (app.isWifiConnected) {	
			app.connectedWiFiName = DLNANetworkConnectStatus.getWifiName(this);
			Log.i("WiFiMusic", "----- WiFiName : " + app.connectedWiFiName);
		} 

		// Listens for WiFi network-state changes, WiFi on/off changes and general connectivity
		// changes.
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); 

		app.NetworkChangedReceiver = new NetworkConnectChangedReceiver();
		registerReceiver(app.NetworkChangedReceiver, filter);
	}

	private void registerHeadsetPlugReceiver() { // 注册接收广播，监听耳机插拔

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);

		app.HeadsetPlugReceiver = new HeadsetPlugReceiver();
		registerReceiver(app.HeadsetPlugReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		app.isCurServerOffline = false;
		// On the first resume (app.isAppStarted still false) only a waiting dialog is shown when
		// WiFi is up; the load posted by searchDevices calls hideWaitingDialog. Later resumes
		// redraw the grid and restore the player bar.
		if (!app.isAppStarted) {

			if (app.isWifiConnected) {
				showWaitingDialog(0,false);
			}

		} else {
			mLibraryAdapter.notifyDataSetChanged(); // 更新设备列表
			// A valid playing index shows that song in the player bar and a negative index shows
			// app.deletedPlayingItem; an index past the end of the list leaves the bar unchanged.
			if (app.playingSong >= 0) {
				if (app.playingSongsArray.size() > app.playingSong) {
					setPlayerBarControls(app.playingSongsArray
							.get(app.playingSong));
				}
			} else {
				setPlayerBarControls(app.deletedPlayingItem);
			}
		}

		app.isAppStarted = true;
		// 重新连接后恢复暂停的upnp监听服务
		if (mUpnpService != null && mUpnpService.getRegistry().isPaused()) {
			mUpnpService.getRegistry().resume();
		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		try {

			// Each receiver field is cleared after unregistering so a later onCreate registers it
			// again; an exception from unregisterReceiver is printed and teardown continues with
			// exitApp.
			if (app.NetworkChangedReceiver != null) {
				unregisterReceiver(app.NetworkChangedReceiver); // 取消广播监听
				app.NetworkChangedReceiver = null;
			}

			if (app.HeadsetPlugReceiver != null) {
				unregisterReceiver(app.HeadsetPlugReceiver); // 取消广播监听
				app.HeadsetPlugReceiver = null;
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		exitApp();

	}

	/**
	 * Reached both from onDestroy and from the exit confirmation popup.
	 */
	public void exitApp() {
		// 删除临时文件
		File dir = new File(Environment.getExternalStorageDirectory()
				+ "/WiFiMusic");
		FileOperation.delete(dir); // 删除临时文件夹

		endUpnpWorking(); // 停止upnp服务
	}

	public void startUpnpWorking() {

		// The listener doubles as a started flag: a second call while it exists binds nothing.
		// Binding goes through the application context, and endUpnpWorking unbinds through the
		// same context.
		if (mDeviceRegistryListener == null) {
			// 启动upnp服务
			mDeviceRegistryListener = new DLNADeviceRegistryListener(app);
			IsBindService = getApplicationContext().bindService(
					new Intent(this, DLNAUpnpService.class), mServiceConnection,
					Context.BIND_AUTO_CREATE);

		}
	}

	public void endUpnpWorking() {
		// The repeating search stops with UPnP; searchDevices starts it again.
		if (search_upnp_timer != null) {
			search_upnp_timer.cancel();
			search_upnp_timer = null;
		}
		// Only the manual-end flag is set on each callback; end() is not called here, unlike in
		// createSubscription.
		if (mAVTransportSubCallback != null) {
			mAVTransportSubCallback.setManualEnded(true);
		}

		if (mRenderingControlSubCallback != null) {
			mRenderingControlSubCallback.setManualEnded(true);
		}
		// 停止upnp
		if (mUpnpService != null && mDeviceRegistryListener != null) {
			mUpnpService.getRegistry().removeListener(mDeviceRegistryListener);
		}

		if (mServiceConnection != null && IsBindService) {

			getApplicationContext().unbindService(mServiceConnection);
		}

		if (mUpnpService != null) {
			// Registry shutdown runs on a new thread so this method returns without waiting for
			// it.
			new Thread(new Runnable() {
				public void run() {
					mUpnpService.getRegistry().shutdown();
				}
			}).start();
		}
	}

	/**
	 * Called when the UPnP service connects. It rebuilds the local media server when none exists,
	 * when the WiFi name differs from app.connectedWiFiName, or when the server's IP differs from
	 * the current local address; a null WiFi name never counts as a change. Rebuild or not, it
	 * then clears all remote devices and both device lists, adds the local library back as the
	 * checked server and, with WiFi up, searches and starts the repeating search timer.
	 */
	public void searchDevices() { // 搜索设备
		Log.i("WiFiMusic", "-------------searchDevices");
		InetAddress localAddress = DLNAConstant.getLocalIpAddress(this);
		String newName = DLNANetworkConnectStatus.getWifiName(this);

		if (mMediaServer == null
				|| (newName != null && !newName
						.equals(app.connectedWiFiName))
				|| !mMediaServer.getIpAddress().equals(
						localAddress.getHostAddress())) { // 第一次搜索,创建本地server

			Log.i("WiFiMusic", "-------------mMediaServer changed !");

			// First call: the server is built on the local address and started, and a start
			// failure is only printed. On later changes the existing server is moved with
			// setAddress, and the stored WiFi name is updated only for a non-null new name.
			if (mMediaServer == null) {

				mMediaServer = new DLNAMediaServer(localAddress);

				try {
					mMediaServer.start();
				} catch (Exception e) {
					e.printStackTrace();
				}

				Log.e("DEMO", mMediaServer.isAlive() + "");
			} else {
				if (newName != null
						&& !newName.equals(app.connectedWiFiName)) { // wifi名称改变

					Log.i("WiFiMusic", "-------------wifiName : " + newName);

					app.connectedWiFiName = newName;

				}

				mMediaServer.setAddress(localAddress);
			}

			// The server's device is added to the registry on every rebuild, and a search runs at
			// once when WiFi is up.
			mUpnpService.getRegistry().addDevice(mMediaServer.getDevice());

			if (app.isWifiConnected) {

				mUpnpService.getControlPoint().search();
			}

			showWaitingDialog(0,false);
			// The MediaStore scan and library import are queued on mHandler instead of running
			// inline, behind the waiting dialog shown just before; the dialog is hidden once the
			// import finishes.
			mHandler.post(new Runnable() {
				public void run() {
					prepareMediaServer(); // 加载本地音乐

					app.importLocalLibrary(false);
					hideWaitingDialog();
					refreshActivity(true); // 刷新列表
					// 启动定时器(定时查询设备状态)
					if (app.isWifiConnected) {

						app.startCheckPlayerTimer(1000);
					}

					ExitApplication.getInstance().exitToActivity(
							DLNALibraryActivity.this); // 界面切换处理
					// Playing data is kept only for the local player with a valid playing index
					// and a first queued song that has a file path; every other case resets it and
					// disables the player bar.
					if (!app.IsLocalPlayer) {

						app.resetPlayingData(); // 清楚继续播放和自动重连数据,播放状态为停止
						setPlayerBarControls(null); // 禁用播放控制
					} else if (app.playingSong >= 0
							&& app.playingSong < app.playingSongsArray.size()
							&& app.playingSongsArray.get(0).filePath != null) {

						// When the first queued path contains "storage", each queued song takes
						// the uri and didl of the first item in folder 0 with the same mediaID, so
						// the queue uses the entries present after importLocalLibrary. Songs with
						// no match keep their old values. Example: queued mediaID 42 matching
						// folder item 7 copies item 7's uri and didl.
						if (app.playingSongsArray.get(0).filePath
								.contains("storage")) {

							for (int i = 0; i < app.playingSongsArray.size(); i++) {
								for (int k = 0; k < app.musicFolderArray
										.get(0).musicItemArray.size(); k++) {

									if (app.playingSongsArray.get(i).mediaID == app.musicFolderArray
											.get(0).musicItemArray.get(k).mediaID) {

										Log.i("1", "kkkkkkk2222222");
										app.playingSongsArray.get(i).uri = app.musicFolderArray
												.get(0).musicItemArray
												.get(k).uri;
										app.playingSongsArray.get(i).didl = app.musicFolderArray
												.get(0).musicItemArray
												.get(k).didl;
										break;
									}
								}
							}
						}

					} else {
						app.resetPlayingData(); // 清楚继续播放和自动重连数据,播放状态为停止
						setPlayerBarControls(null); // 禁用播放控制
					}

					setNavTitle();

				}
			});
		}

		// Runs on every call, rebuild or not: all remote devices are dropped for rediscovery, and
		// the local library is added first as the checked server named my_library.
		mUpnpService.getRegistry().removeAllRemoteDevices(); // 移除所有设备
		Log.i("WiFiMusic", "-----removeAllRemoteDevices()");
		app.serverDeviceArray.clear();
		app.playerDeviceArray.clear();

		// 添加本地音乐库
		DLNAServerDevice lServer = new DLNAServerDevice(mMediaServer.getDevice());
		lServer.isLocal = true;
		lServer.isChecked = true;
		lServer.customName = DLNAStrings.getString(R.string.my_library);
		mDeviceRegistryListener.deviceAdded(lServer, true);

		if (app.isWifiConnected) {

			mUpnpService.getControlPoint().search(); // 开始搜索
			// The timer is created only while null, so repeated calls don't stack schedules; its
			// first run is immediate (delay 0), then every 10 seconds, on the Timer's own thread.
			if (search_upnp_timer == null) {
				search_upnp_timer = new Timer();
				search_upnp_timer.schedule(new TimerTask() {
					@Override
					public void run() {
						Log.i("222", "Search Upnp Device...");
						mUpnpService.getControlPoint().search();
					}
				}, 0, 10000);
			}
		}
	}

	private void initControls() {
		setBackgroundImage(app.curBackImageID);

		gridview = (GridView) findViewById(R.id.library_gridview);
		mLibraryAdapter = new DLNALibraryAdapter(this, app);
		gridview.setAdapter(mLibraryAdapter);
		// A transparent selector hides the default highlight on grid items.
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridview.setOnItemClickListener(this);
		gridview.setOnItemLongClickListener(this);

		settingsButton = (Button) findViewById(R.id.library_nav_button_settings);
		settingsButton.setOnTouchListener(new DLNAViewTouchListener(this,
				R.color.button_pressed));
		settingsButton.setOnClickListener(this);
		library_nav_button_back = (Button) findViewById(R.id.library_nav_button_back);
		// Back starts hidden because the screen opens at the top level; it becomes visible when a
		// folder switches the grid into a sub-mode.
		library_nav_button_back.setVisibility(View.GONE);
		library_nav_button_back.setOnClickListener(this);

		library_nav_button_application = (Button) findViewById(R.id.library_nav_button_application);
		library_nav_button_application.setOnClickListener(this);
	}

	/**
	 * The title follows libraryType first, then the sub-mode for the local library; for a remote
	 * server it shows that server's customName, falling back to the library string when no current
	 * device is found.
	 */
	public void setNavTitle() {
		TextView titleTextView = (TextView) findViewById(R.id.library_nav_textview);
		if (app.libraryType == DLNAConstant.LibraryType.LT_NONE) { // 离线情况
			titleTextView.setText(DLNAStrings.getString(R.string.library));
		} else if (app.libraryType == DLNAConstant.LibraryType.LT_LOCAL) { // 选中我的服务器
			if (app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_LOCAL) {
				titleTextView.setText(DLNAStrings.getString(R.string.my_music));
			} else if (app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_APPLICATION) {
				titleTextView.setText(DLNAStrings.getString(R.string.Application));
			} else if (app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_RADIO) {
				titleTextView.setText(DLNAStrings.getString(R.string.net_radio));
			} else
				titleTextView.setText(DLNAStrings.getString(R.string.library));
		} else { // 选中的是远程ms服务器
			DLNADevice selServer = app.getCurrentDeviceObject(true);
			titleTextView
					.setText(selServer != null ? selServer.customName
							: DLNAStrings.getString(R.string.library));
		}
	}

	public void setBackgroundImage(int imageID) {
		parentLayout.setBackgroundResource(imageID);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single menu item has id 0, which onOptionsItemSelected matches to open the exit
		// confirmation.
		menu.add(Menu.NONE, 0, 0, DLNAStrings.getString(R.string.action_exit))
				.setIcon(R.drawable.app_exit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == 0) {
			// 点击菜单上面的Exit按钮，进行确认对话框
			initTextViewPopupWindow(DLNAStrings.getString(R.string.exit),
					DLNAStrings.getString(R.string.exit_app), -1, 1);
			mTextViewPopupWindow.showAtLocation(mViewToShowPopup,
					Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) { // 点击列表(包括文件夹数据列表和设备列表)

		// In local mode positions 0 to 5 are fixed entries and custom lists start at 6, so
		// position 8 opens musicNewListFolderArray index 2.
		if (app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_LOCAL) {

			switch (position) {
			case 0: // 全部音乐
				// All music passes folder 0's own listType, while the album and artist entries
				// below pass fixed types.
				DLNAMusicFolder allMusicFolder = app.musicFolderArray.get(0);
				Intent allMusicIntent = new Intent(this,
						DLNAPlayListActivity.class);
				allMusicIntent
						.putExtra("pos_in_folder_array",
								0);
				allMusicIntent.putExtra(
						"is_from_library", true);
				allMusicIntent.putExtra("folder_type",
						allMusicFolder.listType);
				startActivityForResult(allMusicIntent, REQUEST_CODE);
				break;
			case 1: // 专辑
				// Album and artist both open folder 0. Only folder_type (7 and 9) tells the
				// playlist screen what to show.
				DLNAMusicFolder albumFolder = app.musicFolderArray.get(0);
				Intent albumIntent = new Intent(this,
						DLNAPlayListActivity.class);
				albumIntent
						.putExtra("pos_in_folder_array",
								0);
				albumIntent.putExtra(
						"is_from_library", true);
				albumIntent.putExtra("folder_type",
						DLNAConstant.PlayListType.PLT_LOCAL_ALBUM);
				startActivityForResult(albumIntent, REQUEST_CODE);
				break;
			case 2: // 艺术家
				DLNAMusicFolder artistFolder = app.musicFolderArray.get(0);
				Intent artistIntent = new Intent(this,
						DLNAPlayListActivity.class);
				artistIntent
						.putExtra("pos_in_folder_array",
								0);
				artistIntent.putExtra(
						"is_from_library", true);
				artistIntent.putExtra("folder_type",
						DLNAConstant.PlayListType.PLT_LOCAL_ARTIST);
				startActivityForResult(artistIntent, REQUEST_CODE);
				break;
			case 3: // 我的最爱播放
				DLNAMusicFolder favoriteFolder = app.musicMyfavoriteFolderArray
						.get(0);
				Intent favoriteIntent = new Intent(this,
						DLNAPlayListActivity.class);
				favoriteIntent
						.putExtra("pos_in_folder_array",
								0);
				favoriteIntent.putExtra(
						"is_from_library", true);
				favoriteIntent.putExtra("folder_type",
						DLNAConstant.PlayListType.PLT_FAVORITE);
				startActivityForResult(favoriteIntent, REQUEST_CODE);
				break;
			case 4: // 最近播放
				DLNAMusicFolder recentFolder = app.musicRecentFolderArray
						.get(0);
				Intent recentIntent = new Intent(this,
						DLNAPlayListActivity.class);
				recentIntent
						.putExtra("pos_in_folder_array",
								0);
				recentIntent.putExtra(
						"is_from_library", true);
				recentIntent.putExtra("folder_type",
						DLNAConstant.PlayListType.PLT_RECENT);
				startActivityForResult(recentIntent, REQUEST_CODE);
				break;
			case 5: // 新建

				// The suggested name is the my_list string plus the custom list count plus one,
				// e.g. with 2 lists it ends in 3. The popup is shown 150 px above centre.
				initEditTextPopupWindow(
						DLNAStrings.getString(R.string.new_list),
						DLNAStrings.getString(R.string.my_list)
								+ (app.getCustomListCount() + 1), position,
						true);
				mEditTextPopupWindow.showAtLocation(mViewToShowPopup,
						Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0,
						-150);
				break;
			default: // 自定义列表
				DLNAMusicFolder customFolder = app.musicNewListFolderArray
						.get(position - 6);
				Intent customPlayingIntent = new Intent(this,
						DLNAPlayListActivity.class);
				customPlayingIntent.putExtra(
						"pos_in_folder_array",
						position - 6);
				customPlayingIntent.putExtra(
						"is_from_library", true);
				customPlayingIntent.putExtra("folder_type",
						DLNAConstant.PlayListType.PLT_CUSTOM);
				startActivityForResult(customPlayingIntent, REQUEST_CODE);
				break;
			}

		} else if (app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_APPLICATION) {

			// Application mode maps the grid position straight to app.ApplicationList_Chosen and
			// launches its stored intent.
			startActivity(app.ApplicationList_Chosen.get(position).intent);

		} else if(app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_RADIO) {

			// Radio layout: position 0 is the radio entry (sent with pos 1), positions 1 to n are
			// the n shoutRadioFolderArray folders (sent as position-1), n+1 is the custom radio
			// list and n+2 the radio favourites. Example with n = 3: position 2 opens shoutcast
			// folder 1, position 4 the custom list, position 5 the favourites.
			Intent intent = new Intent(this,
					DLNAPlayListActivity.class);

			intent.putExtra(
					"pos_in_folder_array",
					position-1);
			intent.putExtra("is_from_library", true);
			
			if(position == 0){
				intent.putExtra("folder_type", DLNAConstant.PlayListType.PLT_RADIO);
				intent.putExtra("pos_in_folder_array",1);
				
			}else if(position == app.shoutRadioFolderArray.size() + 1){
				intent.putExtra("folder_type", DLNAConstant.PlayListType.PLT_RADIO_CUSTOM);
				
			}else if(position == app.shoutRadioFolderArray.size() + 2){
				intent.putExtra("folder_type", DLNAConstant.PlayListType.PLT_RADIO_FAVORITE);
			}else{
				intent.putExtra("folder_type", DLNAConstant.PlayListType.PLT_SHOUTCAST);
			}
			
			startActivityForResult(intent, REQUEST_CODE);

		}else{

		
			// Top level: the grid position indexes app.musicFolderArray, and the folder's listType
			// decides whether to switch mode, open another screen or open a playlist.
			DLNAMusicFolder tFolder = app.musicFolderArray.get(position);
			
			
			
			if (tFolder.listType == DLNAConstant.PlayListType.PLT_LOCAL) {
				// A mode switch hides the settings and application buttons, shows back, retitles
				// and redraws the grid for the new mode; the back button and back key undo this.
				app.MainInterface_Type = DLNAConstant.MainInterfaceType.MIT_LOCAL;
				settingsButton.setVisibility(View.GONE);
				library_nav_button_application.setVisibility(View.GONE);
				library_nav_button_back.setVisibility(View.VISIBLE);
				setNavTitle();
				mLibraryAdapter.notifyDataSetChanged();
			} else if (tFolder.listType == DLNAConstant.PlayListType.PLT_RADIO) {
				app.MainInterface_Type = DLNAConstant.MainInterfaceType.MIT_RADIO;
				settingsButton.setVisibility(View.GONE);
				library_nav_button_application.setVisibility(View.GONE);
				library_nav_button_back.setVisibility(View.VISIBLE);
				setNavTitle();
				mLibraryAdapter.notifyDataSetChanged();
			} else if (tFolder.listType == DLNAConstant.PlayListType.PLT_APPLICATION) {

				// Application mode opens only once app.IsLoadApplication is set; until then a
				// loading toast is shown and the mode stays unchanged. In this mode the
				// application button stays visible.
				if (app.IsLoadApplication) {

					app.MainInterface_Type = DLNAConstant.MainInterfaceType.MIT_APPLICATION;
					settingsButton.setVisibility(View.GONE);
					library_nav_button_application.setVisibility(View.VISIBLE);

					library_nav_button_back.setVisibility(View.VISIBLE);
					setNavTitle();

					mLibraryAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(DLNALibraryActivity.this,
							DLNAStrings.getString(R.string.Loading_Application),
							Toast.LENGTH_SHORT).show();
				}

			} else if(tFolder.listType == DLNAConstant.PlayListType.PLT_CLASSICAL_ARCHIVES){
				/* 经典档案 */
				Intent intent = new Intent(this,PrivaZaActivity.class);
				startActivityForResult(intent, REQUEST_CODE);
			} else if (tFolder.listType == DLNAConstant.PlayListType.PLT_VELTABEX) {
				/* veltabex */
				Intent intent = new Intent(this,VeltabexMainActivity.class);
				startActivityForResult(intent, REQUEST_CODE);
			} else{
				// Any other folder type opens a playlist for musicFolderArray at this position.
				Intent intent = new Intent(this, DLNAPlayListActivity.class);
				intent.putExtra("pos_in_folder_array",
						position);
				intent.putExtra("is_from_library", true);
				intent.putExtra("folder_type",
						tFolder.listType);
				startActivityForResult(intent, REQUEST_CODE);
				
			}
			
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) { // 长按事件处理
		// Returns true only when a rename/delete popup is shown for a custom list; every other
		// press returns false, as not handled.
		boolean result = true;
		if (app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_LOCAL) {
			// Only custom lists at position 6 and above offer rename and delete, and the popup
			// gets the index into musicNewListFolderArray, not the grid position.
			if (position >= 6) {
				DLNAMusicFolder tFolder = app.musicNewListFolderArray
						.get(position - 6);
				if (tFolder.listType == DLNAConstant.PlayListType.PLT_CUSTOM) {
					// 显示列表的删除和重命名对话框
					initListViewPopupWindow(tFolder.title, position - 6);
					mListViewPopupWindow.showAtLocation(mViewToShowPopup,
							Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
							0, 0);
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} else if (app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_RADIO){
			result = false;
		}else if (app.MainInterface_Type == DLNAConstant.MainInterfaceType.MIT_APPLICATION) {
			result = false;
		} else {

			// At the top level a custom folder in musicFolderArray gets the same popup, with the
			// grid position passed as listPos.
			DLNAMusicFolder tFolder = app.musicFolderArray.get(position);
			if (tFolder.listType == DLNAConstant.PlayListType.PLT_CUSTOM) {
				// 显示列表的删除和重命名对话框
				initListViewPopupWindow(tFolder.title, position);
				mListViewPopupWindow.showAtLocation(mViewToShowPopup,
						Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0,
						0);
			} else {
				result = false;
			}

		}

		return result;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.library_nav_button_back: // 后退

			// Returns to the top level (MIT_NONE), showing settings and hiding back and
			// application, the reverse of a mode switch in onItemClick.
			app.MainInterface_Type = DLNAConstant.MainInterfaceType.MIT_NONE;
			settingsButton.setVisibility(View.VISIBLE);
			library_nav_button_back.setVisibility(View.GONE);
			library_nav_button_application.setVisibility(View.GONE);
			setNavTitle();
			mLibraryAdapter.notifyDataSetChanged();
			break;
		case R.id.library_nav_button_settings: // 跳转设置界面
			Intent intent = new Intent(this, DLNASettingsActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.library_nav_button_application:
			// The application screen is started without a result, so onActivityResult plays no
			// part.
			Intent applicationIntent = new Intent(this, DLNAApplicationActivity.class);
			startActivity(applicationIntent);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { // 跳转到下个界面后再回到本界面时处理的函数
		// Only results with data, request code 0, RESULT_FIRST_USER and library_changed true cause
		// a reload; super is called only when the request code matches.
		if (data != null) {
			if (requestCode == REQUEST_CODE) {
				app.currentActivity = this;
				if (resultCode == RESULT_FIRST_USER) {
					if (data.getBooleanExtra(
							"library_changed", false)) {
						setNavTitle();
						DLNAServerDevice device = (DLNAServerDevice) app
								.getCurrentDeviceObject(true);

						if (device != null) {

							if (device.isLocal) {
								// Local library: the import runs 100 ms later behind a waiting
								// dialog, then the grid refreshes with refreshActivity(false),
								// where startup uses true.
								showWaitingDialog(0,false);
								mHandler.postDelayed(new Runnable() { // 延迟100毫秒，保证离
									// 开别的界面后数据能加载成功

									@Override
									public void run() {
										app.importLocalLibrary(false);
										hideWaitingDialog();
										refreshActivity(false);
									}
								}, 100);
							} else {
								showWaitingDialog(20,false);

								// Remote library: clearing HasMusicSort asks a running sort to
								// stop, and the join below waits for it before the browse starts.
								app.HasMusicSort = false;
								if (app.musicFolderArray.size() > 0) {
									try {
										// Waits until the sort thread, which stops at its next
										// check of HasMusicSort, has left the lists.
										if (app.mSortThread != null) app.mSortThread.join();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

								try {
									// The browse starts at object id "0" of the server's
									// ContentDirectory service; any exception here is only
									// printed.
									Service<?, ?> service = device.device
											.findService(new UDAServiceType(
													"ContentDirectory"));

									Container rootContainer = new Container();
									rootContainer.setId("0");
									rootContainer.setTitle("Content Directory on "
											+ service.getDevice()
													.getDisplayString());

									mUpnpService
											.getControlPoint()
											.execute(
													new DLNAActionCallbackContentBrowse(
															false, service,
															rootContainer, app,
															this));

								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}

					}
				}
				super.onActivityResult(requestCode, resultCode, data);
			} 
		}
	}

	// 编辑文字对话框（包括文件夹新建、重命名）
	private void initEditTextPopupWindow(String title, String text,
			final int listPos, final boolean isNewList) {
		// Sized to 4/5 of the screen width and 1/3.2 of its height, e.g. 1080x1920 gives 864x600.
		// The window is focusable so the EditText accepts typing, and the background plus
		// outside-touchable setting let a touch outside close it.
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		View popupWindowView = getLayoutInflater().inflate(
				R.layout.popup_edittext, null, false);
		mEditTextPopupWindow = new PopupWindow(popupWindowView,
				(int) (screenWidth * 4 / 5.0), (int) (screenHeight / 3.2), true);
		mEditTextPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mEditTextPopupWindow.setOutsideTouchable(true);

		TextView titleTextView = (TextView) popupWindowView
				.findViewById(R.id.popup_edittext_title);
		titleTextView.setText(title);

		final EditText editText = (EditText) popupWindowView
				.findViewById(R.id.popup_edittext_edittext);
		editText.setText(text);
		// Places the cursor after the existing text.
		editText.setSelection(text.length());
		Button button1 = (Button) popupWindowView
				.findViewById(R.id.popup_edittext_button_ok);
		button1.setText(DLNAStrings.getString(R.string.ok));

		Button button2 = (Button) popupWindowView
				.findViewById(R.id.popup_edittext_button_cancel);
		button2.setText(DLNAStrings.getString(R.string.cancel));

		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new list takes its listID from getCustomListCount and objectID "List" plus
				// that number, is appended, and the whole array is saved under "AllList"; a rename
				// changes only the title before the same save.
				if (isNewList) { // 新建列表
					DLNAMusicFolder folder = new DLNAMusicFolder();
					folder.listType = DLNAConstant.PlayListType.PLT_CUSTOM;
					folder.imageID = R.drawable.library_list;
					folder.title = editText.getText().toString();
					folder.listID = app.getCustomListCount();
					folder.objectID = "List" + folder.listID;
					folder.saveItemsToLocal(); // a deleted list may have left songs under this number
					app.musicNewListFolderArray.add(
							app.musicNewListFolderArray.size(), folder);
					app.writeLocalData("AllList",
							app.musicNewListFolderArray);
					mLibraryAdapter.notifyDataSetChanged();
				} else { // 重命名
					DLNAMusicFolder folder = app.musicNewListFolderArray
							.get(listPos);
					folder.title = editText.getText().toString();
					app.writeLocalData("AllList",
							app.musicNewListFolderArray);
					mLibraryAdapter.notifyDataSetChanged();
				}
				mEditTextPopupWindow.dismiss();
				mEditTextPopupWindow = null;
			}
		});

		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditTextPopupWindow.dismiss();
				mEditTextPopupWindow = null;
			}
		});

		LinearLayout layout = (LinearLayout) popupWindowView
				.findViewById(R.id.popup_edittext_layout);
		// The back key's first ACTION_DOWN closes the popup; the listener still returns false.
		layout.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0) {
					mEditTextPopupWindow.dismiss();
					mEditTextPopupWindow = null;
				}
				return false;
			}
		});
	}

	// 列表对话框（包括重命名、删除）
	private void initListViewPopupWindow(String title, final int listPos) {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		View popupWindowView = getLayoutInflater().inflate(
				R.layout.popup_listview, null, false);
		mListViewPopupWindow = new PopupWindow(popupWindowView,
				(int) (screenWidth * 4 / 5.0), LayoutParams.WRAP_CONTENT, true);
		mListViewPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mListViewPopupWindow.setOutsideTouchable(true);

		TextView titleTextView = (TextView) popupWindowView
				.findViewById(R.id.popup_listview_title);
		titleTextView.setText(title);

		// Rename is row 0 and delete row 1, matching the position checks in the click handler
		// below.
		ArrayList<String> titleArray = new ArrayList<String>();
		titleArray.add(DLNAStrings.getString(R.string.rename));
		titleArray.add(DLNAStrings.getString(R.string.delete));

		ArrayList<Integer> imageArray = new ArrayList<Integer>();
		imageArray.add(R.drawable.library_rename_list);
		imageArray.add(R.drawable.library_delete_list);
		ListView listView = (ListView) popupWindowView
				.findViewById(R.id.popup_listview_listview);

		DLNAPopupListViewAdapter popupListViewAdapter = new DLNAPopupListViewAdapter(
				this, titleArray, imageArray, LayoutParams.WRAP_CONTENT);
		listView.setAdapter(popupListViewAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) { // 重命名

					// Each row closes this popup first and opens the next one for the same
					// listPos: rename opens the edit popup with the current title, delete opens
					// the confirmation with type 0.
					mListViewPopupWindow.dismiss();
					mListViewPopupWindow = null;

					DLNAMusicFolder folder = app.musicNewListFolderArray
							.get(listPos);
					initEditTextPopupWindow(
							DLNAStrings.getString(R.string.rename),
							folder.title, listPos, false);
					mEditTextPopupWindow.showAtLocation(mViewToShowPopup,
							Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
							0, -150);
				} else if (position == 1) { // 删除

					mListViewPopupWindow.dismiss();
					mListViewPopupWindow = null;

					DLNAMusicFolder tFolder = app.musicNewListFolderArray
							.get(listPos);
					initTextViewPopupWindow(
							DLNAStrings.getString(R.string.delete),
							DLNAStrings.getString(R.string.delete_list)
									+ tFolder.title + " ?", listPos, 0);
					mTextViewPopupWindow.showAtLocation(mViewToShowPopup,
							Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
							0, 0);
				}
			}
		});
		LinearLayout layout = (LinearLayout) popupWindowView
				.findViewById(R.id.popup_listview_layout);
		layout.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0) {
					mListViewPopupWindow.dismiss();
					mListViewPopupWindow = null;
				}
				return false;
			}
		});
	}

	// 文本对话框(包括是否删除和是否退出应用)
	private void initTextViewPopupWindow(String title, String text,
			final int listPos, final int type) {
		// type selects the OK action: 0 deletes the custom list at listPos, 1 exits the app, 2
		// opens the system WiFi settings. Height is 1/3.5 of the screen, e.g. 1920 gives 548.
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		View popupWindowView = getLayoutInflater().inflate(
				R.layout.popup_textview, null, false);
		mTextViewPopupWindow = new PopupWindow(popupWindowView,
				(int) (screenWidth * 4 / 5.0), (int) (screenHeight / 3.5), true);

		// Type 2 skips the background and outside-touchable settings, so that popup is not set up
		// to close on an outside touch.
		if (type != 2) {
			mTextViewPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mTextViewPopupWindow.setOutsideTouchable(true);
		}

		TextView titleTextView = (TextView) popupWindowView
				.findViewById(R.id.popup_textview_title);
		titleTextView.setText(title);

		TextView textTextView = (TextView) popupWindowView
				.findViewById(R.id.popup_textview_text);
		textTextView.setText(text);

		Button button1 = (Button) popupWindowView
				.findViewById(R.id.popup_textview_button_ok);
		button1.setText(DLNAStrings.getString(R.string.ok));

		Button button2 = (Button) popupWindowView
				.findViewById(R.id.popup_textview_button_cancel);
		button2.setText(DLNAStrings.getString(R.string.cancel));
		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (type == 0) { // 删除列表
					// After removal every later list moves down one listID, and its objectID and
					// each item's parentID are rebuilt and saved. Example: deleting index 1 of
					// List0, List1, List2 turns List2 into List1. The array is then written under
					// "AllList".
					app.musicNewListFolderArray.remove(listPos);

					for (int i = listPos; i < app.musicNewListFolderArray.size(); i++) {
						DLNAMusicFolder tFolder = app.musicNewListFolderArray
								.get(i);
						tFolder.listID--;
						tFolder.objectID = "List" + tFolder.listID;

						for (DLNAMusicItem dlnaMusicItem : tFolder.musicItemArray) {
							dlnaMusicItem.parentID = tFolder.objectID;
						}

						tFolder.saveItemsToLocal();
					}
					app.writeLocalData("AllList",
							app.musicNewListFolderArray);

					mLibraryAdapter.notifyDataSetChanged();
					mTextViewPopupWindow.dismiss();
					mTextViewPopupWindow = null;
				} else if (type == 1) { // 是否退出
					// exitApp runs before ExitApplication closes the activities, so UPnP teardown
					// starts first.
					DLNALibraryActivity.this.exitApp();
					mTextViewPopupWindow.dismiss();
					mTextViewPopupWindow = null;
					Log.i("WiFiMusic", "library exit !");
					ExitApplication.getInstance().exit();
				} else if (type == 2) { // 弹出无连接对话框是否进入wifi设置界面
					mTextViewPopupWindow.dismiss();
					mTextViewPopupWindow = null;
					startActivity(new Intent(
							Settings.ACTION_WIFI_SETTINGS));
				}
			}
		});
		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mTextViewPopupWindow.dismiss();
				mTextViewPopupWindow = null;
			}
		});
		LinearLayout layout = (LinearLayout) popupWindowView
				.findViewById(R.id.popup_textview_layout);
		layout.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0) {
					mTextViewPopupWindow.dismiss();
					mTextViewPopupWindow = null;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // 监听物理键
		// Back in a sub-mode returns to the top level and is consumed (true). At the top level it
		// hides a showing waiting dialog or else opens the exit confirmation, and either way the
		// result comes from the superclass. Other keys go straight to the superclass.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			if (app.MainInterface_Type != DLNAConstant.MainInterfaceType.MIT_NONE) {
				app.MainInterface_Type = DLNAConstant.MainInterfaceType.MIT_NONE;
				library_nav_button_back.setVisibility(View.GONE);
				library_nav_button_application.setVisibility(View.GONE);
				settingsButton.setVisibility(View.VISIBLE);
				setNavTitle();
				mLibraryAdapter.notifyDataSetChanged();
			} else {

				if (isShowingWaitingDialog()) {
					hideWaitingDialog();
				} else {

					initTextViewPopupWindow(
							DLNAStrings.getString(R.string.exit),
							DLNAStrings.getString(R.string.exit_app), -1, 1);
					mTextViewPopupWindow.showAtLocation(mViewToShowPopup,
							Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
							0, 0);
				}

				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Sends java.util.logging output through DLNAFixedAndroidHandler and sets the Cling logger to
	 * INFO.
	 */
	private void initUpnpLog() {
		// 修改log的格式Fixed Android log handler
		LoggingUtil.resetRootHandler(new DLNAFixedAndroidHandler());

		//currently enabled logger
		Logger.getLogger("org.fourthline.cling").setLevel(Level.INFO);
	}

	// 初始化服务器(加载本地音乐)
	private void prepareMediaServer() {
		// 加载根目录节点并赋初值
		DLNAContentNode rootNode = DLNAContentTree.getRootNode();
		// Rebuilds the served tree: the root holds one "Music" container with id "1" under parent
		// "0", and every usable MediaStore audio row becomes a MusicTrack in it.
		Container rootContainer = rootNode.getContainer();
		final Container audioContainer = new Container("1", "0", "Music",
				"Valrera MediaServer",
				new DIDLObject.Class(
						"object.container"), 0);

		audioContainer.setRestricted(true);
		audioContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
		// A rebuild (another network) puts this "Music" in place of the last one.
		rootContainer.getContainers().clear();
		// The child count is reset with the container list and then raised to 1 for the new Music
		// container.
		rootContainer.setChildCount(0);
		rootContainer.addContainer(audioContainer);
		rootContainer.setChildCount(rootContainer.getChildCount() + 1);
		DLNAContentTree.addNode("1", new DLNAContentNode("1", audioContainer));

		final String[] proj = { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.MIME_TYPE,
				MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.ALBUM };
		Cursor cursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				proj, null, null, null);

		String mimeType = null;
		String suffix = null;
		// A null cursor or one with no rows leaves the Music container empty.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Track ids are "audio-item-" plus the MediaStore _ID, e.g. "audio-item-42"; the
				// same id names the content node and the served URL path.
				String id = "audio-item-"
						+ cursor.getInt(cursor
								.getColumnIndex(MediaStore.Audio.Media._ID));
				String title = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				String artist = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				String filePath = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				mimeType = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
				long size = cursor.getLong(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
				long duration = cursor
						.getLong(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
				String album = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));

				if (!DLNAConstant.Enable_APE) {
					if (mimeType == null
							|| mimeType.indexOf("x-monkeys-audio") >= 0
							|| mimeType.indexOf("audio/ape") >= 0) {
						Log.i("WiFiMusic", "---------------find ape .");
						// continue in a do-while jumps to the moveToNext test, so a skipped row
						// still advances the cursor.
						continue;
					}
				}

				if (mimeType.indexOf('/') != -1) { // 根据文件类型找到对应的容器
					suffix = filePath
							.substring(filePath.lastIndexOf(".") + 1);
					String filePathAddress;
					if (suffix != null) {
						filePathAddress = "http://" + mMediaServer.getAddress()
								+ "/" + id + "." + suffix;
					} else {
						filePathAddress = "http://" + mMediaServer.getAddress()
								+ filePath;
					}

					// The MIME type is split at its first '/', e.g. audio/mpeg into audio and
					// mpeg.
					MimeType songMimeType = new MimeType(
							mimeType.substring(0, mimeType.indexOf('/')),
							mimeType.substring(mimeType.indexOf('/') + 1));
					Res songResource = new Res(songMimeType, Long.valueOf(size),
							filePathAddress);

					// Milliseconds become hours:minutes:seconds without zero padding, e.g. 3725000
					// gives 1:2:5.
					songResource
							.setDuration((duration / (1000 * 60 * 60)) + ":"
									+ (duration % (1000 * 60 * 60)
											/ (1000 * 60))
									+ ":"
									+ (duration % (1000 * 60) / 1000));
					MusicTrack musicTrack = new MusicTrack(id, "1", title,
							artist, album, new PersonWithRole(artist,
									"Performer"), songResource);
					audioContainer.addItem(musicTrack);
					audioContainer.setChildCount(audioContainer.getChildCount() + 1);

					// create node for song and pass file path for upnp streaming
					DLNAContentTree.addNode(id, new DLNAContentNode(id,
							musicTrack, filePath));
				}
			} while (cursor.moveToNext());
		}
	}

	/**
	 * Replaces both player subscriptions for curDevice: each old callback is flagged manual and
	 * ended before a new one is built for the device's AVTransport or RenderingControl service and
	 * executed on the control point. Setting the flag before end() means it is already set when
	 * ending starts.
	 */
	public void createSubscription(DLNADevice curDevice) {

		if (mAVTransportSubCallback != null) {
			Log.i("WiFiMusic", "AVTransportSubCallback End !");
			mAVTransportSubCallback.setManualEnded(true);
			mAVTransportSubCallback.end();
		}
		// 添加AVTransport播放器回调函数
		Service<?, ?> avtransportService = curDevice.device
				.findService(new UDAServiceId(
						"AVTransport"));
		mAVTransportSubCallback = new DLNASubscriptionCallback(
				avtransportService, app, true);
		mUpnpService.getControlPoint().execute(mAVTransportSubCallback);

		if (mRenderingControlSubCallback != null) {

			Log.i("WiFiMusic", "RenderingControl End !");
			mRenderingControlSubCallback.setManualEnded(true);
			mRenderingControlSubCallback.end();
		}
		// 添加RenderingControl播放器回调函数
		Service<?, ?> renderingControlService = curDevice.device
				.findService(new UDAServiceId(
						"RenderingControl"));
		mRenderingControlSubCallback = new DLNASubscriptionCallback(
				renderingControlService, app, false);
		mUpnpService.getControlPoint().execute(mRenderingControlSubCallback);
	}

	/**
	 * Rebuilds one subscription for the current player without ending the old one; after a new
	 * AVTransport subscription, playback continues through wantToPlayNextSong(false, 1) when a
	 * song index is set. Nothing happens when there is no current player.
	 */
	public void recreateSubscription(boolean isAVTransport) {
		DLNAPlayerDevice curDevice = (DLNAPlayerDevice) app
				.getCurrentDeviceObject(false);
		if (curDevice != null) {
			Service<?, ?> tService;
			if (isAVTransport) {
				Log.i("WiFiMusic", "recreateSubscription AVTransport");
				tService = curDevice.device.findService(new UDAServiceId(
						"AVTransport"));
				mAVTransportSubCallback = new DLNASubscriptionCallback(tService,
						app, true);
				mUpnpService.getControlPoint().execute(mAVTransportSubCallback);

				if (app.playingSong >= 0) {
					wantToPlayNextSong(false, 1);
				}
			} else {
				Log.i("WiFiMusic", "recreateSubscription RenderingControl");
				tService = curDevice.device.findService(new UDAServiceId(
						"RenderingControl"));
				mRenderingControlSubCallback = new DLNASubscriptionCallback(
						tService, app, false);
				mUpnpService.getControlPoint().execute(
						mRenderingControlSubCallback);
			}
		}
	}

	@Override
	public void handleTransportStateChanged(byte currentState) {
		// The base handling runs first, then the grid is redrawn.
		super.handleTransportStateChanged(currentState);
		mLibraryAdapter.notifyDataSetChanged();
	}

}
