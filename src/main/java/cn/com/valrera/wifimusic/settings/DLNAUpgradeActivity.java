/*
 * Shows the current player's firmware version, checks whether a newer firmware exists, asks the
 * user to confirm, then sends a firmware-upgrade control command to the player over UDP and
 * follows its replies. Version data comes from the intent extras "new_version" and "file_name"
 * (onResume then starts the upgrade at once), from a background fetch of an XML file, or through
 * loadedVersionInfo. The single field mProgressDialog holds either the indeterminate waiting
 * dialog or the horizontal upgrade progress dialog built by onCreateDialog. handleCommandResponse
 * turns software-version and upgrade-status replies into the version label, the progress bar and,
 * on completion, an updated device version and an app exit.
 */
package cn.com.valrera.wifimusic.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.ExitApplication;
import cn.com.valrera.wifimusic.object.DLNABaseActivity;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;
import cn.com.valrera.wifimusic.upgrade.DLNAValreraProtocol;
import cn.com.valrera.wifimusic.upgrade.DLNAXmlParseUtils;
import cn.com.valrera.wifimusic.upgrade.DLNAXmlVersionInfo;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

import java.io.IOException;
import java.net.MalformedURLException;

public class DLNAUpgradeActivity extends DLNABaseActivity implements View.OnClickListener {
	/**
	 * Version and file name to install; read by wantToUpgrade, toUpgradePlayer and the completion
	 * branch of handleCommandResponse.
	 */
	private DLNAXmlVersionInfo mVersionInfo = null;
	/**
	 * Id given to showDialog and removeDialog; onCreateDialog and onPrepareDialog act on this id
	 * only.
	 */
	private final int		PROGRESS_DIALOG	=	1;
	/**
	 * Holds whichever dialog is showing, waiting or progress; both hide methods dismiss it and set
	 * it back to null so the next show builds a fresh one.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Makes the completion branch run once even if the player reports "finished" more than once.
	 */
	private boolean	mFinishedUpgrade = false;
	/**
	 * Set only when both extras arrived; onResume clears it before starting the upgrade so a later
	 * resume does not resend the command.
	 */
	private boolean	mReadyToUpgrade = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_upgrade);
		Intent intent = this.getIntent();
		String newVersion = intent.getStringExtra("new_version");
		String fileName = intent.getStringExtra("file_name");
		// With either extra missing, mVersionInfo stays null and the check button fetches the
		// remote XML instead.
		if (newVersion != null && fileName != null) {
			mVersionInfo = new DLNAXmlVersionInfo();
			mVersionInfo.setVersion(newVersion);
			mVersionInfo.setFileName(fileName);
			mReadyToUpgrade = true;
		}

		Button button = (Button) findViewById(R.id.settings_upgrade_nav_button_back);
		button.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
		button.setOnClickListener(this);
		
        TextView textView = (TextView) findViewById(R.id.settings_upgrade_nav_textview);
        textView.setText(DLNAStrings.getString(R.string.upgrade));

        DLNAPlayerDevice curPlayer = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
        if (curPlayer != null) {
        	// A known version is shown now; otherwise a version query is sent and the label is
        	// filled when a SOFTWARE_VERSION reply reaches handleCommandResponse.
        	if (curPlayer.version != null)
        		setFirmwareVersion(curPlayer.version);
        	else
        		app.getSoftwareVersion(curPlayer);
        }

        Button versionBtn = (Button)findViewById(R.id.settings_upgrade_version_button);
        versionBtn.setText(DLNAStrings.getString(R.string.check_for_updates));
        versionBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mReadyToUpgrade) {
			Log.i("WiFiMusic", "-----mReadyToUpgrade()");
			mReadyToUpgrade = false;
			toUpgradePlayer();
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.settings_upgrade_nav_button_back) {
			finish();
		} else if (id == R.id.settings_upgrade_version_button) {
			DLNAPlayerDevice curPlayer = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
			if (curPlayer != null) {
				// Only a device in DEVICE_ON status may be upgraded; with no current device the
				// click does nothing.
				if (curPlayer.status == DLNAValreraProtocol.DeviceStatus.DEVICE_ON) {
					beforeUpgrading();
				} else {
					Toast.makeText(this, DLNAStrings.getString(R.string.can_not_upgrade), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Turns every failure into a toast and a null result; an IOException whose message equals the
	 * URL gets the "can't find xml" toast, any other IOException the server message. Called from
	 * the worker thread in beforeUpgrading.
	 */
	private DLNAXmlVersionInfo getRemoteVersionInfo(String xmlFileUrl, DLNAPlayerDevice player) {
		DLNAXmlVersionInfo versionInfo = null;
		try {
			versionInfo = app.getRemoteVersionInfo(xmlFileUrl, player);
		} catch (MalformedURLException e) {
			app.showToast("Error URL !");
			e.printStackTrace();
		} catch (IOException e) {
			if (xmlFileUrl.equals(e.getMessage())) {
				app.showToast("Can't find thd xml file for upgrade !");
			} else {
				app.showToast(DLNAStrings.getString(R.string.unable_to_server));
			}
			e.printStackTrace();
		} catch (Exception e) {
			app.showToast(DLNAStrings.getString(R.string.not_found_version));
			e.printStackTrace();
		}

		return versionInfo;
	}

	private void beforeUpgrading() {
		Log.i("WiFiMusic", "-----beforeUpgrading()");
		// A version already known, from the intent or an earlier fetch, skips the network.
		if (mVersionInfo != null && mVersionInfo.getVersion() != null) {
			wantToUpgrade(mVersionInfo.getVersion());
		} else {
			final DLNAPlayerDevice curPlayer = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
			if (curPlayer != null) {
				showWaitingDialog();
				// The fetch runs off the UI thread; mVersionInfo is written there and read back
				// inside runOnUiThread after the waiting dialog is hidden.
				new Thread(new Runnable() {
					public void run() {
						final String xmlFileUrl = "http://update.example:65500/update/update.xml";
						mVersionInfo = getRemoteVersionInfo(xmlFileUrl, curPlayer);
						runOnUiThread(new Runnable() {
							public void run() {
								hideProgressDialog();
								if (mVersionInfo != null) {
									// A null result already produced a toast in
									// getRemoteVersionInfo, so only a result without a version
									// needs one here.
									if (mVersionInfo.getVersion() == null) {
										app.showToast(DLNAStrings.getString(R.string.not_found_version));
									} else {
										wantToUpgrade(mVersionInfo.getVersion());
									}
								}
							}
						});
					}
				}).start();
			}
		}
	}
	
	private void wantToUpgrade(String newVersion) {
		DLNAPlayerDevice curPlayer = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
		if (curPlayer != null) {
			final String curVersion = curPlayer.version;
			// A result of zero or below means the offered version is not newer than the player's,
			// so the user only sees the latest-version toast.
			if (DLNAXmlParseUtils.compareVersion(newVersion, curVersion) <= 0) {
				Toast.makeText(this, DLNAStrings.getString(R.string.latest_version), Toast.LENGTH_LONG).show();
				return;
			}
			
			String message = String.format("%s(%s)%s, %s",
					DLNAStrings.getString(R.string.new_version1),
					newVersion, 
					DLNAStrings.getString(R.string.new_version2),
					DLNAStrings.getString(R.string.want_to_upgrade));

			new AlertDialog.Builder(this)
			.setTitle(DLNAStrings.getString(R.string.upgrade))
			.setMessage(message)
			.setPositiveButton(DLNAStrings.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The prompt needs only a version, but confirming starts nothing unless the
					// file name is also known.
					if ((mVersionInfo != null) && (mVersionInfo.getFileName() != null)) {
						toUpgradePlayer();
					}
				}
			})
			.setNegativeButton(DLNAStrings.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
		}
	}

	public void setFirmwareVersion(String version) {
		//设置固件版本号
		TextView textView = (TextView) findViewById(R.id.settings_upgrade_version_textview);
		textView.setText(DLNAStrings.getString(R.string.firmware_version) + version);
	}

	/**
	 * Builds the FIRMWARE_UPGRADE payload, wraps it with controlCommand into a MAX_BUFFER-sized
	 * buffer addressed by the player's mode and identifier, and sends the returned length of bytes
	 * to the player's IP.
	 */
	private void upgradePlayer(String serverIP, int serverPort, String filePath) {
		DLNAPlayerDevice curPlayer = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
		if (curPlayer != null) {
			byte buffer[] = null;
			// getBytes uses the platform default charset, so the stored lengths are byte counts,
			// not character counts.
			byte[] serverIPBytes = serverIP.getBytes();
			byte[] filePathBytes = filePath.getBytes();
			// Payload: [ip length][ip][port high][port low][path length][path]
			buffer = new byte[4 + serverIPBytes.length + filePathBytes.length];
			buffer[0] = (byte)serverIPBytes.length;
			System.arraycopy(serverIPBytes, 0, buffer, 1, serverIPBytes.length);
			// Port is split big-endian: 8080 = 31*256 + 144 gives bytes 31 and 144; with an
			// 11-byte IP and a 20-byte path the buffer is 4+11+20 = 35 bytes and the path starts
			// at index 15.
			buffer[1 + serverIPBytes.length] = (byte)(serverPort / 256);
			buffer[1 + serverIPBytes.length + 1] = (byte)(serverPort % 256);
			buffer[1 + serverIPBytes.length + 2] = (byte)(filePathBytes.length);
			System.arraycopy(filePathBytes, 0, buffer, 4 + serverIPBytes.length, filePathBytes.length);
			byte[] udpBuffer = new byte[DLNAValreraProtocol.MAX_BUFFER];
			int length = DLNAValreraProtocol.controlCommand(udpBuffer, 
								DLNAValreraProtocol.ControlCommand.FIRMWARE_UPGRADE,
								curPlayer.mode,
								curPlayer.identifier,
								buffer,
								(byte)(buffer.length));
			app.sendData(udpBuffer, length, 1, curPlayer.deviceIP);
		}
	}

	public void handleCommandResponse(int controlCommand, byte[] data, int dataLen) {
		// An empty reply is dropped before data[0] is read.
		if (dataLen == 0) {
			Log.e("WiFiMusic", "dataLen = 0");
			return;
		}

		// 17: software version response, 24: upgrade status response
		if (controlCommand == DLNAValreraProtocol.ControlCommand.SOFTWARE_VERSION) {
			// The whole payload is the version text, decoded with the default charset.
			String version = new String(data, 0, dataLen);
			setFirmwareVersion(version);
		} else if (controlCommand == DLNAValreraProtocol.ControlCommand.FIRMWARE_UPGRADE) {
			final byte returnCode = data[0];
			// 2, 3, 5: failure; 6: progress report; 7: finished
			if ((returnCode == 2)
					|| (returnCode == 3)
					|| (returnCode == 5)) {
				hideProgressDialog();
				Toast.makeText(this, DLNAStrings.getString(R.string.upgrade_failed), Toast.LENGTH_LONG).show();
			} else if ((returnCode == 6)
				&& (dataLen == 2) && (mProgressDialog != null)) {
				Log.i("WiFiMusic", "---upgrade progress : " + data[1]);
				mProgressDialog.setProgress(data[1]);
			} else if (returnCode == 7) {
				if (! mFinishedUpgrade) {
					mFinishedUpgrade = true;
					// 获取当前播放设备对象，修改其version
					DLNAPlayerDevice curPlayer = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
					if (curPlayer != null) {
						// Relies on mVersionInfo still holding the version that toUpgradePlayer
						// sent.
						curPlayer.version = mVersionInfo.getVersion();
					}
					// 修改当前界面“固件版本”
					setFirmwareVersion(mVersionInfo.getVersion());
					hideProgressDialog();
					StringBuffer msgBuffer = new StringBuffer(DLNAStrings.getString(R.string.upgrade_success_1));
					msgBuffer.append("\n\n");
					msgBuffer.append(DLNAStrings.getString(R.string.upgrade_success_2));
					msgBuffer.append("\n\n");
					msgBuffer.append(DLNAStrings.getString(R.string.upgrade_success_3));
					msgBuffer.append("\n\n");
					msgBuffer.append(DLNAStrings.getString(R.string.upgrade_success_4));
					msgBuffer.append("\n\n");
					msgBuffer.append(DLNAStrings.getString(R.string.upgrade_success_5));
					// needToRestartApp is set before the non-cancelable dialog, whose only button
					// exits the whole application through ExitApplication.
					app.needToRestartApp = true;
					new AlertDialog.Builder(this)
						.setCancelable(false)
						.setTitle(DLNAStrings.getString(R.string.upgrade_success))
						.setMessage(msgBuffer.toString())
						.setPositiveButton(DLNAStrings.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Log.i("WiFiMusic", "DLNAUpgradeActivity Exit() !");
									ExitApplication.getInstance().exit();
								} 
							})
						.show();
				}
			}
		}
	}

    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
        case	PROGRESS_DIALOG: 
        	// Built only when no dialog is held; since hideProgressDialog calls removeDialog, each
        	// upgrade normally gets a new one.
        	if (mProgressDialog == null) {
        		mProgressDialog = new ProgressDialog(this);
        		mProgressDialog.setMax(100);
        		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        		mProgressDialog.setTitle(DLNAStrings.getString(R.string.upgrading));
        		mProgressDialog.setCancelable(false);
        	}
        	break;
        }
        return mProgressDialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case	PROGRESS_DIALOG: 
        	if (mProgressDialog != null) {
        		// Sets the progress back to zero each time the dialog is shown by adding the
        		// negative of its current value.
        		mProgressDialog.incrementProgressBy(-mProgressDialog.getProgress());
        	}
        	break;
        }

    }

    private void hideProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		mProgressDialog = null;
		removeDialog(PROGRESS_DIALOG); // the next upgrade builds its progress dialog anew (onCreateDialog)
	}

    protected void showWaitingDialog() {
		// Does nothing if a dialog is already held, so repeated calls never stack dialogs.
		if (mProgressDialog == null) {
			Log.i("WiFiMusic", "-----mProgressDialog == null");
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(DLNAStrings.getString(R.string.waiting));
			mProgressDialog.show();
		}
	}

	public void hideWaitingDialog() {
		if (mProgressDialog != null) {
			Log.i("WiFiMusic", "-----hideWaitingDialog");
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Hides the waiting dialog, then prompts exactly as beforeUpgrading does when a version is
	 * present; null info or a missing version ends silently.
	 */
	public void loadedVersionInfo(DLNAXmlVersionInfo newVersionInfo) {
		mVersionInfo = newVersionInfo;
		hideWaitingDialog();
		if ((mVersionInfo != null) && (mVersionInfo.getVersion() != null)) {
			wantToUpgrade(newVersionInfo.getVersion());
		}
	}

	public void toUpgradePlayer() {
		if ((mVersionInfo != null) && (mVersionInfo.getFileName() != null)) {
			// Stops the library activity's position timer first, then sends the command and shows
			// the progress dialog, which onPrepareDialog resets to zero.
			app.libraryActivity.cancelPositionTimer();
			// The player is told to fetch "/update/" plus the file name from the DLNAConstant
			// upgrade address and port.
			upgradePlayer(DLNAConstant.UPGRADE_IP, DLNAConstant.UPGRADE_PORT, ("/update/" + mVersionInfo.getFileName()));
			showDialog(PROGRESS_DIALOG);
		}
	}
}
