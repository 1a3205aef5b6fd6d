/*
 * Keeps the app's lists of media servers and players in step with the UPnP devices that Cling's
 * registry reports appearing and disappearing. The four registry callbacks sort devices by type
 * name and hand them to deviceAdded or deviceRemoved, with a flag that selects the server list or
 * the player list. Both methods post their work to the library activity's UI thread, where they
 * change the lists on WiFiMusicApp and refresh whichever screen is current. A returning player
 * that was last in use is checked and subscribed to again. Removing the checked server clears the
 * library and the playback state, and removing the checked player starts a new device search.
 */
package cn.com.valrera.wifimusic.upnp;

import android.util.Log;

import cn.com.valrera.wifimusic.activity.DLNAPlayListActivity;
import cn.com.valrera.wifimusic.activity.DLNAPlayerActivity;
import cn.com.valrera.wifimusic.activity.DLNASettingsActivity;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.settings.DLNAPlayerDeviceActivity;
import cn.com.valrera.wifimusic.settings.DLNAServerDeviceActivity;
import cn.com.valrera.wifimusic.util.DLNADevice;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;
import cn.com.valrera.wifimusic.util.DLNAServerDevice;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

public class DLNADeviceRegistryListener extends DefaultRegistryListener {
	/**
	 * All lists, saved names and activities are reached through this object, so it and its
	 * libraryActivity must be set before Cling delivers any device event.
	 */
	private WiFiMusicApp app = null;
	
	public DLNADeviceRegistryListener(WiFiMusicApp app) {
		this.app = app;
	}
	
    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
    }

    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        // Only remote adds check the namespace; the removal callbacks match on the type name
        // alone, and a UUID that is not in a list leaves that list unchanged.
        if(device.getType().getNamespace().equals("schemas-upnp-org")) {
        	if(device.getType().getType().equals("MediaServer")) {
        		// The boolean tells deviceAdded and deviceRemoved which list to use: true for the
        		// server list, false for the player list.
        		deviceAdded(new DLNAServerDevice(device), true);
        	} else if(device.getType().getType().equals("MediaRenderer")) {
        		deviceAdded(new DLNAPlayerDevice(device), false);
        	}
        }
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
    	if(device.getType().getType().equals("MediaServer")) {
    		Log.i("WiFiMusic", "---- remove remote MediaServer");
        	deviceRemoved(new DLNAServerDevice(device), true);
    	} else if(device.getType().getType().equals("MediaRenderer")) {
    		Log.i("WiFiMusic", "---- remove remote MediaRenderer");
        	deviceRemoved(new DLNAPlayerDevice(device), false);
    	}
    }

    @Override
    public void localDeviceAdded(Registry registry, LocalDevice device) {
    	// A local MediaServer is only logged and never put in the server list, so
    	// localDeviceRemoved finds no server entry for it by UUID.
    	if(device.getType().getType().equals("MediaServer")) {
    		Log.i("WiFiMusic", "---- add local MediaServer");
    	} else if(device.getType().getType().equals("MediaRenderer")) {//local device is dlnadevice
        	deviceAdded(new DLNAPlayerDevice(device), false);
        } else {
        	Log.i("WiFiMusic", "other device : " + device.getDetails().getFriendlyName());
        }
    }

    @Override
    public void localDeviceRemoved(Registry registry, LocalDevice device) {
    	if(device.getType().getType().equals("MediaServer")) {
        	deviceRemoved(new DLNAServerDevice(device), true);
    	} else if(device.getType().getType().equals("MediaRenderer")) {
        	deviceRemoved(new DLNAPlayerDevice(device), false);
    	}
    }
    
    public void deviceAdded(final DLNADevice dev, final boolean isServer) {
		// The runnable is posted to the UI thread because the list adapters read these arrays and
		// the views may only be touched from that thread.
		app.libraryActivity.runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				// The index is looked up before the list changes; a value of 0 or more means this
				// UUID is already listed and is being announced again.
				int pos = app.getDeviceIndexByUUID(isServer, dev.uuid);
				
				if(!dev.isLocal) {
					//restore last user input name
					String name = null;
					if(isServer) {
						name = app.savedServerNameMap.get(dev.uuid);
					} else {
						name = app.savedPlayerNameMap.get(dev.uuid);
					}
					// If the user once renamed the device with UUID "abc" to "Kitchen", customName
					// becomes "Kitchen"; with no saved name it falls back to friendlyName.
					dev.customName = name == null ? dev.friendlyName : name;
				}
				
				if(isServer) {
			        Log.i("WiFiMusic", "added Server : " + dev.friendlyName);
					// Replacing the entry at the same index keeps the list order and the on-screen
					// position of a device that re-announces itself.
					if(pos >= 0) {
						app.serverDeviceArray.remove(pos);
						app.serverDeviceArray.add(pos, (DLNAServerDevice) dev);
					} else {
						app.serverDeviceArray.add((DLNAServerDevice) dev);
					}
					if(app.currentActivity != null && app.currentActivity instanceof DLNAServerDeviceActivity) { 
						DLNAServerDeviceActivity activity = (DLNAServerDeviceActivity) app.currentActivity;
						activity.mServerAdapter.notifyDataSetChanged();
					} 
				} else {
			        Log.i("WiFiMusic", "added Render : " + dev.friendlyName);
					//the last saved player comes back: select it again
					if(app.savedCurPlayerUUID != null && app.savedCurPlayerUUID.equals(dev.uuid) && !DLNAConstant.app.IsLocalPlayer) {
						dev.isChecked = true;
						dev.justChecked = true;
						app.startCheckPlayerTimer(1000);
					}
					
					// For a new player the index is its tail slot, e.g. a list of 3 gets the
					// device at index 3; this is the index that updateListView receives.
					int devicePos = pos;
					if(pos >= 0) {
						app.playerDeviceArray.remove(pos);
						app.playerDeviceArray.add(pos, (DLNAPlayerDevice) dev);
					} else {
						app.playerDeviceArray.add((DLNAPlayerDevice) dev);
						devicePos = app.playerDeviceArray.size() - 1;//get tail pos for add new player
					}
					
					// Only one screen is refreshed; the settings screen is refreshed only when the
					// added player is the checked one.
					if(app.currentActivity != null && app.currentActivity instanceof DLNAPlayerDeviceActivity) {
						DLNAPlayerDeviceActivity activity = (DLNAPlayerDeviceActivity) app.currentActivity;
						activity.updateListView(dev.isChecked, devicePos);//update player list
					} else if(app.currentActivity != null && app.currentActivity instanceof DLNASettingsActivity && dev.isChecked) {
						DLNASettingsActivity activity = (DLNASettingsActivity) app.currentActivity;
						activity.updateListView();//update player list
					} else if(app.currentActivity != null && app.currentActivity instanceof DLNAPlayListActivity) {
						DLNAPlayListActivity activity = (DLNAPlayListActivity) app.currentActivity;
						activity.updatePlayerButton();
					}
					//create subscription
					if(dev.isChecked) {
				        // A player seen for the first time gets a new subscription; a known one
				        // that comes back has both subscriptions recreated instead.
				        if(pos < 0) {//add new device
				        	app.libraryActivity.createSubscription(dev);
				        } else {
				        	Log.i("WiFiMusic", "Subscription again !!!");
				        	app.libraryActivity.recreateSubscription(true);
					        app.libraryActivity.recreateSubscription(false);
				        }
					}
					
					// The status is requested for every added player, whether or not it is
					// checked.
					app.getDeviceStatus(((DLNAPlayerDevice) dev).deviceIP, 2);
				}
			}
		});
    }

    public void deviceRemoved(final DLNADevice device, final boolean isServer) {
		app.libraryActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean isDeviceChecked = false;
				// Both lookups run before anything is removed, so devicePos is the index the
				// device held, or -1 if it was never listed.
				DLNADevice existDevice = app.getDeviceObjectByUUID(isServer, device.uuid);//getDevice from array
				int devicePos = app.getDeviceIndexByUUID(isServer, device.uuid);
				
				if(existDevice != null) {
					if(isServer) {
						// Losing the checked server empties the library: its type, its folders,
						// the playing data and the player bar are reset, and then the list adapter
						// is told to redraw.
						if(existDevice.isChecked) {
							app.libraryType = DLNAConstant.LibraryType.LT_NONE;
							app.libraryActivity.setNavTitle();
							app.musicFolderArray.clear();
							
							app.resetPlayingData();
							app.libraryActivity.setPlayerBarControls(null);
									
							app.libraryActivity.mLibraryAdapter.notifyDataSetChanged();
						}
					}
					if(existDevice.isChecked) {
						isDeviceChecked = true;
					}
					
					// existDevice is the list's own object, so remove(Object) takes out exactly
					// that entry and not the new wrapper built by the callback.
					if(isServer)
						app.serverDeviceArray.remove(existDevice);
					else
						app.playerDeviceArray.remove(existDevice);
				}
				
		        if(isServer) {
			        Log.i("WiFiMusic", "remove server" + device.friendlyName);
			        if(app.currentActivity instanceof DLNAServerDeviceActivity) {
			        	DLNAServerDeviceActivity acitvity = (DLNAServerDeviceActivity) app.currentActivity;
			        	// This keeps the selection on the same device after the list shifts: with
			        	// mLastPosition 4, removing index 2 gives 3, removing index 4 gives -1,
			        	// and removing index 5 leaves 4.
			        	if(acitvity.mLastPosition == devicePos) {
			        		acitvity.mLastPosition = -1;
			        	} else if(devicePos >= 0 && acitvity.mLastPosition > devicePos) {
			        		acitvity.mLastPosition--;
			        	}
			        	acitvity.updateListView(true, acitvity.mLastPosition);
			        }
			        
			        // If the checked server vanishes while its playlist or the player screen is
			        // open, the flag is set and that screen is closed.
			        if(isDeviceChecked && (app.currentActivity instanceof DLNAPlayListActivity || app.currentActivity instanceof DLNAPlayerActivity)) {
			        	app.isCurServerOffline = true;
			        	app.currentActivity.finish();
			        }
				} else {
			        Log.i("WiFiMusic", "------remove render" + device.friendlyName);
			        // When the checked player is gone, its position timer is stopped before the
			        // new search.
			        if(isDeviceChecked) {
			        	app.libraryActivity.cancelPositionTimer();
			        	//current player removed, search devices again
			        	app.libraryActivity.searchDevices();
			        }
				}
			}
		});
    }
}
