/*
 * Drives pairing of the current player device with a router: a button press sends REQUEST_PAIR,
 * and the reply gives the number of routers the player can see. Their names are then requested one
 * at a time, and a one-second timer keeps re-requesting any that have not arrived. Once every name
 * is in, the waiting dialog closes and the names appear in a popup list. Tapping a name opens a
 * password popup, which sends START_PAIR. Replies come back through handleCommandResponse, which
 * fills the name list and moves the flow along, so the timers, the popups and that handler all
 * share mRouterNameArray.
 */
package cn.com.valrera.wifimusic.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.ExitApplication;
import cn.com.valrera.wifimusic.object.DLNABaseActivity;
import cn.com.valrera.wifimusic.object.DLNAPopupListViewAdapter;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;
import cn.com.valrera.wifimusic.upgrade.DLNAValreraProtocol;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/** 
 * Pairing UI class, to pair player device to router 
 */
public class DLNAPairActivity extends DLNABaseActivity implements View.OnClickListener
{
	/**
	 * Repeating poll timer; it is non-null only while router names are still being collected.
	 */
	private Timer			mCheckRouterNameTimer = null; 				// check router name timer
	private Timer			mDialogTimer 		= null;					// hides waiting dialog when fired
	private ProgressDialog mProgressDialog 		= null;
	/**
	 * Slot i holds the name of router number i+1; an empty string marks a name not yet received.
	 */
	private ArrayList<String> mRouterNameArray 	= null;
	private PopupWindow mPopupWindow 			= null;
	/**
	 * Non-null only while the password popup exists; OK, Cancel and Back all reset it to null.
	 */
	private PopupWindow mEditTextPopupWindow 	= null;
	private View mViewToShowPopup 				= null;
	/**
	 * Read again when the START_PAIR reply arrives, to put the chosen router's name in the success
	 * message.
	 */
	private int mClickIndex 					= 0;				// clicked list view index
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings_pair);
		mViewToShowPopup = findViewById(R.id.settings_pair_layout);
		
		Button btnBack = (Button) findViewById(R.id.settings_pair_nav_button_back);
		btnBack.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));//设置背景颜色
		btnBack.setOnClickListener(this);
		
		TextView textView = (TextView) findViewById(R.id.settings_pair_nav_textview);
		textView.setText(DLNAStrings.getString(R.string.pairing_router));
		
		DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) app.getCurrentDeviceObject(false);//获取当前正在使用的设备

		Button btnSelectRouter = (Button) findViewById(R.id.settings_pair_button);
		btnSelectRouter.setText(DLNAStrings.getString(R.string.select_router));
		btnSelectRouter.setOnClickListener(this);
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		cancelCheckRouterNameTimer();		// no more router name requests, nor a list, once the screen is gone
		cancelWaitingDialogTimer();
	}

	
	/**
	 * Button click listener
	 */
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.settings_pair_nav_button_back)			// back button click
		{
			finish();
		}
		else if (id == R.id.settings_pair_button)				// select router button click
		{
			// The device is looked up again at click time; with no current device the click does
			// nothing.
			DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) app.getCurrentDeviceObject(false);
			if (curPlayer != null)
			{
				// Pairing is only requested from a device whose status is DEVICE_ON; any other
				// status shows a toast instead.
				if (curPlayer.status == DLNAValreraProtocol.DeviceStatus.DEVICE_ON)
				{
					// waiting dialog shows for 10 seconds at most, and is not cancelable
					showWaitingDialog(10, false);
					requestPairing(curPlayer);
				}
				else
					Toast.makeText(this, DLNAStrings.getString(R.string.can_not_pair), Toast.LENGTH_LONG).show();
			}
		}
	}
	

	/*===============================================================================
     *	Timer methods
     ===============================================================================*/
	/**
	 * start check router name timer
	 */
	private void startCheckRouterNameTimer(int during)
	{
		// A second REQUEST_PAIR reply does not start a second timer; the running one goes on
		// polling the rebuilt list.
		if (mCheckRouterNameTimer == null)
		{
			mCheckRouterNameTimer = new Timer();
			
			mCheckRouterNameTimer.schedule(new TimerTask() 
			{
				@Override
				public void run() 
				{
					// Timer ticks run on a background thread, so the list check and the popups are
					// handed to the UI thread.
					runOnUiThread(new Runnable() 			// UI thread
					{
						public void run()
						{
							// getIdleRoutersName re-sends a request for every empty slot and
							// returns true while any remain. With three routers where names 1 and
							// 3 have arrived, a tick asks for name 2 only; the first tick that
							// finds no gaps stops polling and shows the list.
							if (!getIdleRoutersName())
							{
								cancelCheckRouterNameTimer();	// cancel timer
								
								hideWaitingDialog();			// hide waiting dialog
								showRouterNameList();			// show router name list
							}
						}
					});
				}
			}, during, during);											// delay during, interval during ms
		}
	}
	
	
	/**
	 * cancel check router name timer
	 */
	private void cancelCheckRouterNameTimer() 
	{
		if (mCheckRouterNameTimer != null)
		{
			// A cancelled Timer cannot be reused, so the field is cleared and the next start
			// builds a new one.
			mCheckRouterNameTimer.cancel();
			mCheckRouterNameTimer = null;
		}
	}	


	
	
	
	/** 
	 * waiting dialog show 
	 */
	private void showWaitingDialog(final int timeout, final boolean cancelable)
	{
		// A call made while a dialog already exists is ignored, including its timeout.
		if (mProgressDialog == null)
        {
			runOnUiThread(new Runnable()
	        {
				public void run()
				{
					mProgressDialog = new ProgressDialog(DLNAPairActivity.this);		
			    	mProgressDialog.setCancelable(cancelable);   //if true, user can dismis it by click away
			    	mProgressDialog.setMessage(DLNAStrings.getString(R.string.waiting));	// wait	
			    	mProgressDialog.show();
			    	
			    	// The timeout is given in seconds: 10 becomes a 10000 ms one-shot timer. Zero
			    	// or less leaves the dialog up until hideWaitingDialog runs.
			    	if (timeout > 0)
			    		startWaitingDialogTimer(timeout * 1000);
				}
	        });
        }
	}
	
	
	/** 
	 * waiting dialog hide 
	 */
	private void hideWaitingDialog()
	{
		// Does nothing when no dialog is showing, so a reply and the timeout may both call it.
		if (mProgressDialog != null)
        {
			runOnUiThread(new Runnable()
	        {
				public void run()
				{
					if (mProgressDialog == null)		// hidden meanwhile (a reply, or the timer)
						return;
					mProgressDialog.dismiss();
					mProgressDialog = null;
					
					// When a reply hides the dialog first, this stops the pending timeout from
					// firing later.
					cancelWaitingDialogTimer();
				}
	        });
        }
	}
	
	
	/**
	 * start waiting dialog timer
	 */
	private void startWaitingDialogTimer(int during)
	{
		if (mDialogTimer == null)
		{
			// One-shot timer: it fires once after the delay and never repeats.
			mDialogTimer = new Timer();
			mDialogTimer.schedule(new TimerTask() 
			{
				@Override
				public void run() 
				{
					Log.i("WiFiMusic", "----hideWaitingDialog !");
					// Only the dialog is hidden here; the router-name poll timer goes on running
					// on its own.
					hideWaitingDialog();
					
				}
			}, during);											// delay during
		}
	}
	
	
	/**
	 * cancel waiting dialog timer
	 */
	private void cancelWaitingDialogTimer() 
	{
		if (mDialogTimer != null)
		{
			mDialogTimer.cancel();
			mDialogTimer = null;
		}
	}	
	


	/*===============================================================================
     *	Popup window methods
     ===============================================================================*/
	/**
	 * initialize popup window
	 */
	private void initPopupWindow()
	{
		int width = getWindowManager().getDefaultDisplay().getWidth();
		// The count is zero when no REQUEST_PAIR reply has built the list yet.
		int count = (mRouterNameArray == null) ? 0 : mRouterNameArray.size();	// list view item count
		
		// Popup Window Layout Params
		View layoutView = getLayoutInflater().inflate(R.layout.popup_listview, null, false);//获取控件
		// Width is four fifths of the display, e.g. 1080 px gives 864. Up to six rows, the height
		// wraps its content; beyond that it is fixed at 347 dp so the list scrolls.
		mPopupWindow = new PopupWindow(layoutView, 
									   (int) (width * 4.0 / 5.0), 
									   ((count <= 6) ? ViewGroup.LayoutParams.WRAP_CONTENT : DLNAConstant.dip2px(this, 347)),
									   true);	
		// With a background drawable set, touches outside the popup dismiss it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		
		// Popup Window Title
		TextView titleView = (TextView) layoutView.findViewById(R.id.popup_listview_title);
		titleView.setText(DLNAStrings.getString(R.string.router_list) +"(" + count + ")");
		
		// Popup Window Items
		ArrayList<Integer> images = new ArrayList<Integer>();
		// One wifi icon per row, so the icon list matches the names list in length.
		for (int i = 0; i < count; i++)
			images.add(R.drawable.wifi);
		
		// Popup Window ListView
		ListView listView = (ListView) layoutView.findViewById(R.id.popup_listview_listview);
		listView.setAdapter(new DLNAPopupListViewAdapter(this, mRouterNameArray, images,
							ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Popup Window ListView Item Click Listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The list is closed first so that only the password popup is on screen.
				mPopupWindow.dismiss();
				
				mClickIndex = position;
				
				// EditText window initialize and show
				initEditTextPopupWindow(mRouterNameArray.get(position));
				// Centered on the layout, 150 px above its middle.
				mEditTextPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, -150);
			}
		});
		
		// Linear Layout Key Listener
		LinearLayout linearLayout = (LinearLayout) layoutView.findViewById(R.id.popup_listview_layout);
		linearLayout.setOnKeyListener(new View.OnKeyListener() 
		{
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event)
	        {
	            // Reacts only to the first press of Back; returning false leaves the event
	            // unconsumed.
	            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
	            {
	            	mPopupWindow.dismiss();
	            }
	            return false;
	        }
	    });
	}
	
	
	/**
	 * initialize edit text popup window
	 */
	private void initEditTextPopupWindow(String title)
	{
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();

		View layoutView = getLayoutInflater().inflate(R.layout.popup_edittext, null, false);
		// Sized from the display, e.g. 1080x1920 gives 864x600.
		mEditTextPopupWindow = new PopupWindow(layoutView, 
											   (int) (width * 4.0 / 5.0), 
											   (int) (height / 3.2), 
											   true);
		mEditTextPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mEditTextPopupWindow.setOutsideTouchable(true);
		
		final TextView titleView = (TextView) layoutView.findViewById(R.id.popup_edittext_title);
		titleView.setText(title);
		final EditText editText = (EditText) layoutView.findViewById(R.id.popup_edittext_edittext);
		editText.setHint(DLNAStrings.getString(R.string.password));
		Button btnOk = (Button) layoutView.findViewById(R.id.popup_edittext_button_ok);
		btnOk.setText(DLNAStrings.getString(R.string.ok));
		Button btnCancel = (Button) layoutView.findViewById(R.id.popup_edittext_button_cancel);
		btnCancel.setText(DLNAStrings.getString(R.string.cancel));
		
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A password under 8 characters is refused with a toast, and no START_PAIR is
				// sent.
				if (editText.getText().toString().length() < 8)
					app.showToast(DLNAStrings.getString(R.string.password_length));
				else
				{
					DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) app.getCurrentDeviceObject(false);
					if (curPlayer != null)
						startPairing(curPlayer, titleView.getText().toString(), editText.getText().toString());
				}
				
				// The popup closes whatever the outcome. The router list was already dismissed, so
				// after a refused password the flow restarts from the select-router button.
				mEditTextPopupWindow.dismiss();
				mEditTextPopupWindow = null;
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mEditTextPopupWindow.dismiss();
				mEditTextPopupWindow = null;
			}
		});
	
		// Linear Layout Key Listener
		LinearLayout linearLayout = (LinearLayout) layoutView.findViewById(R.id.popup_edittext_layout);
		linearLayout.setOnKeyListener(new View.OnKeyListener() 
		{
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event)
	        {
	            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
	            {
	            	// Same teardown as Cancel.
	            	mEditTextPopupWindow.dismiss();
	            	mEditTextPopupWindow = null;
	            }
	            return false;
	        }
	    });
	}


	/**
	 * show router name list as pop up window
	 */
	private void showRouterNameList()
	{
		// The popup is anchored to the root layout found in onCreate.
		if (mViewToShowPopup != null)
		{
			initPopupWindow();
			mPopupWindow.showAtLocation(mViewToShowPopup, Gravity.CENTER, 0, 0);
		}
	}
	
	
	/*===============================================================================
     *	Send data to player device methods
     ===============================================================================*/
	private void requestPairing(DLNAPlayerDevice curPlayer)
	{
		// REQUEST_PAIR carries no payload (null data, length 0); the reply arrives through
		// handleCommandResponse.
		byte[] buf = new byte[DLNAValreraProtocol.MAX_BUFFER];
		int len = DLNAValreraProtocol.controlCommand(buf, 
				DLNAValreraProtocol.ControlCommand.REQUEST_PAIR, curPlayer.mode, curPlayer.identifier, null, (byte)0);
		app.sendData(buf, len, 1, curPlayer.deviceIP);
	}
	
	
	private void getRouterName(DLNAPlayerDevice curPlayer, byte num)
	{
		byte[] buf = new byte[DLNAValreraProtocol.MAX_BUFFER];
		// The one-byte payload is the 1-based router number; the reply echoes that number in its
		// first byte.
		byte[] data = new byte[1];
		data[0] = num;
		int len = DLNAValreraProtocol.controlCommand(buf, 
				DLNAValreraProtocol.ControlCommand.GET_ROUTER_NAME, curPlayer.mode, curPlayer.identifier, data, (byte)data.length);
		app.sendData(buf, len, 1, curPlayer.deviceIP);
	}

	
	private void startPairing(DLNAPlayerDevice curPlayer, String name, String password)
	{
		byte[] buf = new byte[DLNAValreraProtocol.MAX_BUFFER];
		// getBytes uses the platform default charset, so lengths are in encoded bytes, not
		// characters.
		byte[] nameBuf = name.getBytes();
		byte[] passwordBuf = password.getBytes();
		// Each string gets a one-byte length prefix. For name "home" and an 8-byte password: 14
		// bytes, with data[0]=4, name in 1..4, data[5]=8, password in 6..13.
		byte[] data = new byte[1 + nameBuf.length + 1 + passwordBuf.length];
		data[0] = (byte)nameBuf.length;
		System.arraycopy(nameBuf, 0, data, 1, nameBuf.length);
		data[1 + nameBuf.length] = (byte)passwordBuf.length;
		System.arraycopy(passwordBuf, 0, data, (2 + nameBuf.length), passwordBuf.length);
		
		int len = DLNAValreraProtocol.controlCommand(buf, 
				DLNAValreraProtocol.ControlCommand.START_PAIR, curPlayer.mode, curPlayer.identifier, data, (byte)data.length);
		app.sendData(buf, len, 1, curPlayer.deviceIP);
	}

	
	/**
	 * If have idle routers name(not obtained), need to obtain them
	 */
	private boolean getIdleRoutersName()
	{
		// True when at least one request was sent, which tells the poll timer to keep going.
		boolean needCheck = false;
		if (mRouterNameArray != null && mRouterNameArray.size() > 0)
		{			
			DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) app.getCurrentDeviceObject(false);
			if (curPlayer != null)
			{
				int count = mRouterNameArray.size();
				// i is the router number the device uses (from 1); its name sits at slot i-1.
				for (byte i = 1; i <= count; i++)
				{
					// A name that arrives empty leaves its slot looking unfilled, so it is
					// requested again on each tick.
					if (mRouterNameArray.get(i - 1).length() == 0)
					{
						getRouterName(curPlayer, i);
						needCheck = true; 			// give continuous check
					}
				}
			}
		}
	
		return needCheck;
	}
	
	
	/*===============================================================================
     *	Response data from player device methods
     ===============================================================================*/
	/**
	 * Handle commmand response recieved from player device
	 */
	public void handleCommandResponse(int cmd, byte[] dataBuf, int dataLen)
	{
		// A zero-length reply is logged and dropped, whatever the command.
		if (dataLen == 0)
        {
			Log.e("WiFiMusic", "dataLen = 0");
        }
		else
        {
			if (cmd == DLNAValreraProtocol.ControlCommand.REQUEST_PAIR)			// network configration
			{
				// A first byte of -1 means the player is in AP mode; no list is built, and the
				// dialog closes.
				if(dataBuf[0] == -1)		// AP mode, return -1
				{
					hideWaitingDialog();
					Toast.makeText(this, DLNAStrings.getString(R.string.ap_mode), Toast.LENGTH_LONG).show();
				}
				else		// start cycle check router name list
				{
					// Any previous list is emptied and refilled with one empty slot per router.
					if (mRouterNameArray != null)
						mRouterNameArray.clear();
					else
						mRouterNameArray = new ArrayList<String>();
					
					// With 0, or a negative count other than -1, no slots are added. The first
					// tick then finds no gaps and shows an empty list titled with (0).
					byte routerNum = dataBuf[0];
					for (byte i = 1; i <= routerNum; i++)
					{
						mRouterNameArray.add("");
					}
					
					// The first round of name requests goes out at once; the timer repeats them
					// from one second on.
					getIdleRoutersName();
					
					startCheckRouterNameTimer(1000);			// check routers again every second
				}
			}
			else if (cmd == DLNAValreraProtocol.ControlCommand.GET_ROUTER_NAME)		// router name
			{
				// The layout is number, length, then name bytes. For dataLen 7 with length 5,
				// 2+5=7 passes. A negative length, or one that runs past dataLen or the buffer, is
				// dropped.
				if (dataLen < 2 || dataBuf[1] < 0 || 2 + dataBuf[1] > Math.min(dataLen, dataBuf.length))
				{
					Log.e("WiFiMusic", "invalid router name data, dataLen = " + dataLen);
					return;
				}
				byte routerNum = dataBuf[0];
				byte routerNameLen = dataBuf[1];
				String routerName = new String(dataBuf, 2, routerNameLen);
				Log.i("WiFiMusic", "routerNum = " + routerNum + ", name = " + routerName + ", count = "
						+ (mRouterNameArray == null ? 0 : mRouterNameArray.size()));
				// A router number outside 1..size is ignored, such as a late reply for a larger
				// earlier list.
				if (mRouterNameArray != null && routerNum >= 1 && mRouterNameArray.size() >= routerNum)
					mRouterNameArray.set(routerNum - 1, routerName);	// set as same index as router name
			}
			else if (cmd == DLNAValreraProtocol.ControlCommand.START_PAIR)		// connect router communication
			{
				hideWaitingDialog();
				// A first byte of 0 means success; any other value shows the failure toast.
				if (dataBuf[0] == 0)								// connection successfully
				{
					StringBuffer buffer = new StringBuffer(DLNAStrings.getString(R.string.pair_successful_1));
					buffer.append("\n\n");
					buffer.append(DLNAStrings.getString(R.string.pair_successful_2));
					buffer.append(mRouterNameArray.get(mClickIndex));
					buffer.append(".\n\n");
					buffer.append(DLNAStrings.getString(R.string.pair_successful_3));
					
					app.needToRestartApp = true;
					
					// The dialog cannot be cancelled, so its OK button, which exits the
					// application through ExitApplication, is the only way out.
					new AlertDialog.Builder(this).setCancelable(false)
						.setTitle(DLNAStrings.getString(R.string.pair_successful))			// successfully
						.setMessage(buffer.toString())
						.setPositiveButton(DLNAStrings.getString(R.string.ok), new DialogInterface.OnClickListener() //ok
						{ 
							public void onClick(DialogInterface dialog, int whichButton)
							{ 
								Log.i("WiFiMusic", "DLNAPairActivity Exit() !");
								ExitApplication.getInstance().exit();
							}
						}).show();
				}
				else
					Toast.makeText(this, DLNAStrings.getString(R.string.pair_failed), Toast.LENGTH_LONG).show(); //fail
			}
		}
	}

}
