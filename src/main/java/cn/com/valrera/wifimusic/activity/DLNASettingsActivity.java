/*
 * Builds and runs the settings screen: a nine-row list of labels with detail text, launched
 * sub-screens, and power and sleep-timer controls for the current player device. onCreate inflates
 * the layout and calls initListView, which fills one map per row and binds them to a
 * DLNASettingsAdapter. updateListView rewrites those same maps in place after a sub-screen
 * returns. Row taps open sub-screens for a result, and onActivityResult folds their extras back
 * into this screen, the library screen and the shared app object. The status and timing row
 * buttons send control commands and update the adapter at once. handleCommandResponse then keeps
 * that state on success or rolls it back on failure.
 */
package cn.com.valrera.wifimusic.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.object.DLNABaseActivity;
import cn.com.valrera.wifimusic.object.DLNAPopupListViewAdapter;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;
import cn.com.valrera.wifimusic.settings.DLNAAboutActivity;
import cn.com.valrera.wifimusic.settings.DLNABackgroundActivity;
import cn.com.valrera.wifimusic.settings.DLNALanguageActivity;
import cn.com.valrera.wifimusic.settings.DLNAPairActivity;
import cn.com.valrera.wifimusic.settings.DLNAPlayerDeviceActivity;
import cn.com.valrera.wifimusic.settings.DLNAServerDeviceActivity;
import cn.com.valrera.wifimusic.settings.DLNAUpgradeActivity;
import cn.com.valrera.wifimusic.upgrade.DLNAValreraProtocol;
import cn.com.valrera.wifimusic.util.DLNADevice;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class DLNASettingsActivity extends DLNABaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    
    /**
     * Every sub-screen is started with this one code, so onActivityResult tells the screens apart
     * by result code and extras, not by request code.
     */
    private static final byte REQUEST_CODE = (byte) 0;
    
    private DLNASettingsAdapter mListAdapter = null;
    private ListView mListView = null;
    private List<Map<String, Object>> mAdapterItemList = null;
    private List<String> mAdapterHeaderList = null;
    
    /**
     * Set once a sub-screen reports a library change and never cleared, so backToParent forwards
     * the change however many sub-screens were visited afterwards.
     */
    private boolean mLibraryChanged = false;
    
    /**
     * Rebuilt from scratch by initPopupWindow on each showTimingList call; the popup item and
     * back-key listeners dismiss whichever instance this field holds.
     */
    private PopupWindow mPopupWindow = null;
    /**
     * Anchor view for the timing popup; showTimingList does nothing while it is null.
     */
    private View mViewToShowPopup = null;
    
    /**
     * Row indexes into both detail arrays and the adapter's item list, and the positions
     * onItemClick and onClick compare against; the label arrays list their strings in this same
     * order.
     */
    public static final byte ITEM_LIBRARY    = 0;
    public static final byte ITEM_PLAYER     = 1;
    public static final byte ITEM_STATUS     = 2;
    public static final byte ITEM_TIMING     = 3;
    public static final byte ITEM_UPGRADE    = 4;
    public static final byte ITEM_PAIR       = 5;
    public static final byte ITEM_BACKGROUND = 6;
    public static final byte ITEM_LANGUAGE   = 7;
    public static final byte ITEM_ABOUT      = 8;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_dlnasettings);
        // Looked up before initControls so the popup anchor exists before any row button can be
        // pressed.
        mViewToShowPopup = findViewById(R.id.settings_layout);
        
        initControls();
        
    }
    
    private void initControls() {
        setNavTitle();
        
        Button button = (Button)findViewById(R.id.settings_nav_button_back);
        button.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
        button.setOnClickListener(this);
        
        initListView();
    }
    
    public void setNavTitle() {
        TextView textView = (TextView)findViewById(R.id.settings_nav_textview);
        textView.setText(DLNAStrings.getString(R.string.settings));
    }
    
    /**
     * The adapter holds references to mAdapterItemList and mAdapterHeaderList, so later edits to
     * these maps show after notifyDataSetChanged without a new adapter.
     */
    private void initListView() {
        mListView = (ListView)findViewById(R.id.settings_listview);
        
        String[] adapterItemText = new String[]{
                DLNAStrings.getString(R.string.library),
                DLNAStrings.getString(R.string.player),
                DLNAStrings.getString(R.string.status),
                DLNAStrings.getString(R.string.timing),
                DLNAStrings.getString(R.string.upgrade),
                DLNAStrings.getString(R.string.pairing_router),
                DLNAStrings.getString(R.string.background),
                DLNAStrings.getString(R.string.language),
                DLNAStrings.getString(R.string.about),
        };
        
        // value
        DLNADevice curServer = app.getCurrentDeviceObject(true);
        // The false argument selects the player rather than the server, and the cast assumes that
        // object is a DLNAPlayerDevice.
        DLNAPlayerDevice curPlayer = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
        String[] adapterItemdetails = new String[DLNAConstant.SETTINGS_ITEMS_COUNT];
        adapterItemdetails[ITEM_LIBRARY] = (curServer != null) ? curServer.customName : "";
        // A player whose status equals INVALID_STATUS shows its custom name, any other shows its
        // friendly name, and an empty string is shown when no player is selected.
        adapterItemdetails[ITEM_PLAYER] = (curPlayer != null)
                ?((curPlayer.status == DLNAPlayerDevice.INVALID_STATUS)
                        ? curPlayer.customName : curPlayer.friendlyName)
                : "";
        adapterItemdetails[ITEM_STATUS] = "";
        adapterItemdetails[ITEM_TIMING] = "";
        adapterItemdetails[ITEM_UPGRADE] = "";
        adapterItemdetails[ITEM_PAIR] = "";
        adapterItemdetails[ITEM_BACKGROUND] = "";
        adapterItemdetails[ITEM_LANGUAGE] = (DLNAConstant.getLanguageName(app.language));
        // The about row shows the version label with the app version appended to it.
        adapterItemdetails[ITEM_ABOUT] = DLNAStrings.getString(R.string.version) + DLNAConstant.getAppVersion(this);
        // listview item
        mAdapterItemList = new ArrayList<Map<String, Object>>();
        // Reads index i of both arrays, so SETTINGS_ITEMS_COUNT must not exceed the nine labels or
        // this loop throws ArrayIndexOutOfBoundsException.
        for(int i=0; i<DLNAConstant.SETTINGS_ITEMS_COUNT; ++i) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("item_text",adapterItemText[i]);
            map.put("item_details",adapterItemdetails[i]);
            mAdapterItemList.add(map);
        }
        // listview header
        mAdapterHeaderList = new ArrayList<String>();
        // Every header is an empty string, one per row.
        for(int i=0; i<DLNAConstant.SETTINGS_ITEMS_COUNT; ++i) {
            mAdapterHeaderList.add("");
        }
        mListAdapter = new DLNASettingsAdapter(mAdapterItemList, this, mAdapterHeaderList, app);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
    }
    
    /**
     * Refreshes labels and details after a sub-screen returns, for example after a language
     * change. It needs initListView to have run first, since mListAdapter is used without a null
     * check.
     */
    public void updateListView() {
        // Skips the rewrite unless the list holds exactly one map per item; the adapter is still
        // notified either way.
        if(mAdapterItemList!=null && mAdapterItemList.size()==DLNAConstant.SETTINGS_ITEMS_COUNT) {
            String[] adapterItemText = new String[]{
                    DLNAStrings.getString(R.string.library),
                    DLNAStrings.getString(R.string.player),
                    DLNAStrings.getString(R.string.status),
                    DLNAStrings.getString(R.string.timing),
                    DLNAStrings.getString(R.string.upgrade),
                    DLNAStrings.getString(R.string.pairing_router),
                    DLNAStrings.getString(R.string.background),
                    DLNAStrings.getString(R.string.language),
                    DLNAStrings.getString(R.string.about),
            };
            
            // value
            DLNADevice curServer = app.getCurrentDeviceObject(true);
            DLNAPlayerDevice curPlayer = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
            String[] adapterItemdetails = new String[DLNAConstant.SETTINGS_ITEMS_COUNT];
            adapterItemdetails[ITEM_LIBRARY] = (curServer != null) ? curServer.customName : "";
            adapterItemdetails[ITEM_PLAYER] = (curPlayer != null)
                    ?((curPlayer.status == DLNAPlayerDevice.INVALID_STATUS)
                            ? curPlayer.customName : curPlayer.friendlyName)
                    : "";
            adapterItemdetails[ITEM_STATUS] = "";
            adapterItemdetails[ITEM_TIMING] = "";
            adapterItemdetails[ITEM_UPGRADE] = "";
            adapterItemdetails[ITEM_PAIR] = "";
            adapterItemdetails[ITEM_BACKGROUND] = "";
            adapterItemdetails[ITEM_LANGUAGE] = (DLNAConstant.getLanguageName(app.language));
            adapterItemdetails[ITEM_ABOUT] = DLNAStrings.getString(R.string.version) + DLNAConstant.getAppVersion(this);
            
            // Edits the existing maps instead of replacing them so the adapter, which shares this
            // list, sees the new values.
            for (int i = 0; i < DLNAConstant.SETTINGS_ITEMS_COUNT; i++) {
                Map<String, Object> itemMap = mAdapterItemList.get(i);
                itemMap.put("item_text", adapterItemText[i]);
                itemMap.put("item_details", adapterItemdetails[i]);
            }
        }
        
        Log.i("WiFiMusic", "-----notifyDataSetChanged : 2");
        mListAdapter.notifyDataSetChanged();
    }
    
    /**
     * When nothing changed the result is left unset, which the parent receives as RESULT_CANCELED;
     * otherwise it gets RESULT_FIRST_USER with library_changed set to true.
     */
    private void backToParent() {
        if(mLibraryChanged) {
            Intent intent = getIntent();
            intent.putExtra("library_changed", true);
            setResult(RESULT_FIRST_USER, intent);
        }
        finish();
    }
    
    @Override
    public void onClick(android.view.View v) {
        int id = v.getId();
        if(id == R.id.settings_nav_button_back) {
            backToParent();
        } else if(id == R.id.settings_item_button) {
            // The adapter stores the row index as the button's tag; the cast throws if that tag is
            // missing or not an Integer.
            int position = (Integer)v.getTag();
            DLNAPlayerDevice curPlayer = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
            if(curPlayer == null) {
                return;
            }
            if (position == ITEM_STATUS) {
                //--发送命令 [开机/关机]--
                byte[] buf = new byte[DLNAValreraProtocol.MAX_BUFFER];
                // Sends the opposite of what the button shows, so a button that reads on sends
                // DEVICE_OFF, and the adapter switches its icon before any reply arrives.
                int status = mListAdapter.getStatusBtnIsOn() ? DLNAValreraProtocol.DeviceStatus.DEVICE_OFF : DLNAValreraProtocol.DeviceStatus.DEVICE_ON;
                byte[] param = new byte[]{ (byte)0x08, (byte)status };
                int len = DLNAValreraProtocol.controlCommand(buf, DLNAValreraProtocol.ControlCommand.DEVICE_STATUS, curPlayer.mode, curPlayer.identifier, param, (byte)param.length);
                app.sendData(buf, len, 1, curPlayer.deviceIP);
                //--处理图标--
                mListAdapter.handleStatusChanged((byte)status);
            } else if (position == ITEM_TIMING) {
                // With no timer running this opens the duration picker; with one running it
                // cancels the timer on the device and locally in the same step.
                if (!mListAdapter.getTimingBtnIsOn()) {
                    showTimingList();
                } else {
                    byte[] buf = new byte[DLNAValreraProtocol.MAX_BUFFER];
                    byte[] param = new byte[]{ 0 };
                    // A failure of this command in handleCommandResponse restarts
                    // the timer stopped below.
                    int len = DLNAValreraProtocol.controlCommand(buf, DLNAValreraProtocol.ControlCommand.TIMING_CANCEL, curPlayer.mode, curPlayer.identifier, param, (byte)param.length);
                    app.sendData(buf, len, 1, curPlayer.deviceIP);
                    // -1 is the same value handleCommandResponse uses after a successful cancel.
                    mListAdapter.handleTimingChanged(-1);
                    app.cancelTimingShutdownTimer();
                }
            }
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
        // The status and timing rows leave cls null and open nothing, because their buttons act
        // through onClick.
        Class<?> cls = null;
        switch (position) {
            case ITEM_LIBRARY:
                cls = DLNAServerDeviceActivity.class;
                break;
            case ITEM_PLAYER:
                cls = DLNAPlayerDeviceActivity.class;
                break;
            case ITEM_STATUS:
                break;
            case ITEM_TIMING:
                break;
            case ITEM_UPGRADE:
                cls = DLNAUpgradeActivity.class;
                break;
            case ITEM_PAIR:
                cls = DLNAPairActivity.class;
                break;
            case ITEM_BACKGROUND:
                cls = DLNABackgroundActivity.class;
                break;
            case ITEM_LANGUAGE:
                cls = DLNALanguageActivity.class;
                break;
            case ITEM_ABOUT:
                cls = DLNAAboutActivity.class;
                break;
            default:
                break;
        }
        if(cls != null) {
            Intent intent = new Intent(this, cls);
            // Started for a result so onActivityResult can pick up library, player and language
            // changes.
            startActivityForResult(intent, REQUEST_CODE);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A sub-screen that finishes without a data intent is ignored entirely, including its
        // result code.
        if(intent==null || requestCode!=REQUEST_CODE) {
            return;
        }
        // Points the app's current activity back at this screen now that the sub-screen has
        // closed.
        app.currentActivity = DLNASettingsActivity.this;
        switch (resultCode) {
            // Library changes come back as RESULT_CANCELED with a flag; this only records the
            // flag, and backToParent passes it to the parent later.
            case RESULT_CANCELED:
                if(intent.getBooleanExtra("library_changed", false)) {
                    mLibraryChanged = true;
                }
                updateListView();
                break;
            case RESULT_FIRST_USER:
                if(intent.getBooleanExtra("player_changed", false)) {
                    int newPlayer = intent.getIntExtra("new_player", -1);
                    int oldPlayer = intent.getIntExtra("old_player", -1);
                    Log.i("1", "newPlayer=" + newPlayer + ",oldPlayer=" + oldPlayer);
                    // new_player and old_player are indexes into app.playerDeviceArray, and -1
                    // means absent. A new player stops any local playback before the library
                    // screen is told, and an old index below 0 is passed on as null.
                    if(newPlayer >= 0) {
                        if(app.IsLocalPlayer) {
                            app.IsLocalPlayer = false;
                            app.mService.Stop();
                        }
                        app.libraryActivity.playerChanged(app.playerDeviceArray.get(newPlayer),
                                                          oldPlayer<0?null:app.playerDeviceArray.get(oldPlayer));
                    }
                }
                updateListView();
                break;
            // Result code 7 with language_changed set reloads the title and row text here and the
            // title on the library screen.
            case 7:
                if(intent.getBooleanExtra("language_changed", false)) {
                    setNavTitle();
                    updateListView();
                    app.libraryActivity.setNavTitle();
                }
                break;
            default:
                break;
        }
        
        // The superclass is called only after this screen's handling, and not at all when the
        // early return above is taken.
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // A first back-key press finishes through backToParent so the library flag reaches the
        // parent before the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            backToParent();
            result = super.onKeyDown(keyCode, event);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    /**
     * Converts an H:M:S or M:S split into seconds, for example "01:30:05" gives 3600+1800+5 = 5405
     * and "30:00" gives 1800. Any other part count returns 0, and non-numeric parts throw
     * NumberFormatException.
     */
    int timeToSeconds(String[] hour) {
        int second = 0;
        if (hour.length == 3) {
            second = Integer.parseInt(hour[0]) * 3600 + Integer.parseInt(hour[1]) * 60 + Integer.parseInt(hour[2]);
        } else if (hour.length == 2) {
            second = Integer.parseInt(hour[0]) * 60 + Integer.parseInt(hour[1]);
        }
        return second;
    }
    
    /**
     * Builds a fresh popup on each call and centres it on the settings layout.
     */
    public void showTimingList() {
        if (mViewToShowPopup != null) {
            initPopupWindow();
            mPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, 0);
        }
    }
    
    /**
     * Handles replies to the commands sent from this screen: DEVICE_STATUS, TIMING_SETTINGS
     * and TIMING_CANCEL.
     */
    public void handleCommandResponse(int cmd, byte cmdType, boolean isSuccess, byte[] param, int len) {
        // On success the adapter state set by onClick is kept and copied into the player object;
        // on failure, SET commands are rolled back.
        if (isSuccess) {
            if (cmd == DLNAValreraProtocol.ControlCommand.DEVICE_STATUS) {// 开关
                // A query reply only redraws the list, since the adapter already holds the values.
                if (cmdType == DLNAValreraProtocol.CommandType.QUERY_CMD) {
                    Log.i("WiFiMusic", "-----notifyDataSetChanged : 1");
                    mListAdapter.notifyDataSetChanged();
                } else {
                    DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) app.getCurrentDeviceObject(false);
                    if (curPlayer != null) {
                        // The button state, already switched by onClick, becomes the device
                        // status. On gives a timeToShutdown of -1 and off gives -2 with the local
                        // timer stopped, and the timing row is redrawn from that value.
                        curPlayer.status = mListAdapter.getStatusBtnIsOn() ? DLNAValreraProtocol.DeviceStatus.DEVICE_ON : DLNAValreraProtocol.DeviceStatus.DEVICE_OFF;
                        if (curPlayer.status == DLNAValreraProtocol.DeviceStatus.DEVICE_ON) {
                            curPlayer.timeToShutdown = -1;
                        } else {
                            curPlayer.timeToShutdown = -2;
                            app.cancelTimingShutdownTimer();
                        }
                        mListAdapter.handleTimingChanged(curPlayer.timeToShutdown);
                    }
                }
            } else if (cmd == DLNAValreraProtocol.ControlCommand.TIMING_SETTINGS) {// 设置
                DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) app.getCurrentDeviceObject(false);
                if (curPlayer != null) {
                    if (cmdType == DLNAValreraProtocol.CommandType.QUERY_CMD) {
                        mListAdapter.handleTimingChanged(curPlayer.timeToShutdown);
                    } else {
                        // The device keeps no copy of the chosen duration here, so it is read back
                        // from the timing row text set by the popup, for example "90:00" gives
                        // 5400 seconds, before the one-second countdown starts.
                        curPlayer.timeToShutdown = timeToSeconds(mListAdapter.getTimingTextView().getText().toString().split(":"));
                        app.startTimingShutdownTimer(1000);
                    }
                }
            } else if (cmd == DLNAValreraProtocol.ControlCommand.TIMING_CANCEL) {// 取消
                DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) app.getCurrentDeviceObject(false);
                if (curPlayer != null) {
                    curPlayer.timeToShutdown = -1;
                }
                mListAdapter.handleTimingChanged(-1);
                app.cancelTimingShutdownTimer();
            }
        } else {
            Log.i("WiFiMusic", "handleCommandResponse failed !");
            if (cmdType == DLNAValreraProtocol.CommandType.SET_CMD) {
                if (cmd == DLNAValreraProtocol.ControlCommand.DEVICE_STATUS) {// 开关
                    // Computed from the current button state the same way as in onClick, so the
                    // icon is passed the status opposite to the one it now shows.
                    int status = mListAdapter.getStatusBtnIsOn() ? DLNAValreraProtocol.DeviceStatus.DEVICE_OFF : DLNAValreraProtocol.DeviceStatus.DEVICE_ON;
                    mListAdapter.handleStatusChanged((byte) status);
                } else if (cmd == DLNAValreraProtocol.ControlCommand.TIMING_SETTINGS || cmd == DLNAValreraProtocol.ControlCommand.TIMING_CANCEL) {
                    // Only a failed cancel restarts the timer, undoing the
                    // cancelTimingShutdownTimer call made in onClick; then the timing row is
                    // redrawn from the player's stored timeToShutdown.
                    if(cmd == DLNAValreraProtocol.ControlCommand.TIMING_CANCEL) {
                        app.startTimingShutdownTimer(1000);
                    }
                    DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) app.getCurrentDeviceObject(false);
                    if (curPlayer != null) {
                        mListAdapter.handleTimingChanged(curPlayer.timeToShutdown);
                    }
                }
            }
        }
        
    }
    
    private void initPopupWindow() {
        // Durations in minutes offered by the popup; the item click handler indexes this list by
        // the tapped position.
        final ArrayList<Integer> minList = new ArrayList<Integer>();
        minList.add(10);
        minList.add(20);
        minList.add(30);
        minList.add(60);
        minList.add(90);

        // The popup is four fifths of the screen width, for example 864 pixels on a 1080-pixel
        // display.
        int width = (int) (this.getWindowManager().getDefaultDisplay().getWidth() * 4 / 5.0);
        int itemcount = minList.size();
        // With five entries the height is WRAP_CONTENT; a fixed 347 dp height is used only above
        // six entries.
        int height = itemcount > 6 ? DLNAConstant.dip2px(this, 347.0F) : ViewGroup.LayoutParams.WRAP_CONTENT;
        
        LayoutInflater layoutInflater = this.getLayoutInflater();
        View popupWindowView = layoutInflater.inflate(R.layout.popup_listview, null, false);
        // Focusable, with a background set, so an outside tap or the back key can dismiss it.
        mPopupWindow = new PopupWindow(popupWindowView, width, height, true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        
        TextView title = (TextView) popupWindowView.findViewById(R.id.popup_listview_title);
        title.setText(DLNAStrings.getString(R.string.timing));
        ArrayList<String> listData = new ArrayList<String>();
        ArrayList<Integer> listImage = new ArrayList<Integer>();

        for (int i = 0; i < minList.size(); i++) {
            String text;
            // English puts "after" before the number; any other language puts it after the number
            // and the minute word.
            if (app.language == DLNAConstant.Language.LANGUAGE_ENGLISH) {
                text = DLNAStrings.getString(R.string.after) + " " + minList.get(i) + " " + DLNAStrings.getString(R.string.minute); 
            } else { 
                text = minList.get(i) + DLNAStrings.getString(R.string.minute) + DLNAStrings.getString(R.string.after);
            }
            listData.add(text);
            listImage.add(R.drawable.timing);
        }
        ListView listview = (ListView) popupWindowView.findViewById(R.id.popup_listview_listview);
        listview.setAdapter(new DLNAPopupListViewAdapter(this, listData, listImage, -2));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
                // The popup closes on every tap, even when no player is selected and no command is
                // sent.
                mPopupWindow.dismiss();
                DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) app.getCurrentDeviceObject(false);
                if (curPlayer != null) {
                    int i = position;
                    int m = minList.get(i);
                    byte[] buf = new byte[DLNAValreraProtocol.MAX_BUFFER];
                    // The minutes are sent as an hour byte and a minute byte, so 90 gives 1 and
                    // 30, and 10 gives 0 and 10.
                    byte[] param = new byte[]{ 0x08, 0x00, (byte)(m/60), (byte)(m%60), 0x00 };
                    int len = DLNAValreraProtocol.controlCommand(buf, DLNAValreraProtocol.ControlCommand.TIMING_SETTINGS, curPlayer.mode, curPlayer.identifier, param, (byte)param.length);
                    app.sendData(buf, len, 1, curPlayer.deviceIP);
                    // The timing row shows the chosen duration at once, for example 90 minutes
                    // becomes 5400 seconds, before the device replies.
                    mListAdapter.handleTimingChanged(m * 60);
                }
            }
        });

        LinearLayout popuplayout = (LinearLayout) popupWindowView.findViewById(R.id.popup_listview_layout);
        // Returning false leaves the key event unconsumed, so other handlers still receive the
        // back press after dismissal.
        popuplayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    mPopupWindow.dismiss();
                }
                return false;
            }
        });
    }
}
