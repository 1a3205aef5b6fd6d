/*
 * Keeps one GENA subscription to a renderer's AVTransport or RenderingControl service and turns
 * its events into app state. Cling calls established, failed, ended, eventReceived and
 * eventsMissed. A failure or an unexpected end asks the library activity to rebuild a subscription
 * of the same kind. LastChange events from the current player are parsed with the parser for that
 * service. Transport states go to the foreground common activity or to the library activity, while
 * mute and volume are stored on the shared DLNAPlayerDevice and pushed to the player screen on its
 * UI thread.
 */
package cn.com.valrera.wifimusic.upnp;

import android.util.Log;

import cn.com.valrera.wifimusic.activity.DLNAPlayerActivity;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.object.DLNACommonActivity;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

import java.util.Map;

import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlVariable;

public class DLNASubscriptionCallback extends SubscriptionCallback {
	private WiFiMusicApp app = null;
	/**
	 * Chooses the log wording and which LastChange parser and variables eventReceived uses; true
	 * means AVTransport, false means RenderingControl.
	 */
	private boolean isAVTransport = true;
	/**
	 * When set, ended does not ask for a new subscription, so a deliberate cancel is not undone by
	 * an automatic resubscribe.
	 */
	private boolean isManualEnded = false;
	
	public DLNASubscriptionCallback( Service<?, ?> service, WiFiMusicApp app, boolean isAVT) {
        super(service);
        this.app = app;
        isAVTransport = isAVT;
    }
	
	/**
	 * Call with true before ending the subscription on purpose; otherwise ended treats the end as
	 * unexpected and resubscribes.
	 */
	public void setManualEnded(boolean manualEnded) {
		isManualEnded = manualEnded;
	}

	@Override
    protected void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
		if (isAVTransport)
			Log.i("WiFiMusic", "AVTransport SubscriptionCallback ended : " + reason);
		else
			Log.i("WiFiMusic", "RenderingControl SubscriptionCallback ended : " + reason);
		
		// Resubscribe only when the end was neither caused by the device leaving the network nor
		// requested through setManualEnded. For example, a subscription that lapses while the
		// device is still present is recreated.
		if ((reason != CancelReason.DEVICE_WAS_REMOVED)&&(isManualEnded==false)) {
			app.libraryActivity.recreateSubscription(isAVTransport);
		}
    }

    @Override
    protected void established(GENASubscription sub) {
    	if (isAVTransport)
    		Log.i("WiFiMusic", "AVTransport Established: " + sub.getSubscriptionId());
    	else
    		Log.i("WiFiMusic", "RenderingControl Established: " + sub.getSubscriptionId());
    }

    @Override
    protected void failed(GENASubscription sub, UpnpResponse response, Exception ex, String defaultMsg) {
    	if (isAVTransport)
    		Log.i("WiFiMusic", "Subscription failed AVTransport : " + createDefaultFailureMessage(response, ex));
    	else
    		Log.i("WiFiMusic", "Subscription failed RenderingControl : " + createDefaultFailureMessage(response, ex));
    	// Unlike ended, a failure always triggers a new subscription attempt, whatever the cause.
    	app.libraryActivity.recreateSubscription(isAVTransport);
    }

    @Override
    protected void eventReceived(GENASubscription sub) {
    	DLNAPlayerDevice curPlayer = (DLNAPlayerDevice)app.getCurrentDeviceObject(false);
    	// Events from any device other than the current player are dropped, so an older
    	// subscription cannot overwrite the current player's mute, volume or state.
    	if ((curPlayer == null) || (!sub.getService().getDevice().equals(curPlayer.device))) {
    		Log.i("WiFiMusic", "SubscriptionCallback --- is not current player!");
    		return;
    	}
    	
        Map<String, StateVariableValue> values = sub.getCurrentValues();
        // Both services report their changes through the single LastChange variable, an XML
        // document that lists changed variables per instance.
        StateVariableValue lastChangeValue = values.get("LastChange");
        if (lastChangeValue != null) {
            LastChange lastChange;
            if (isAVTransport) {
            	try {
            		lastChange = new LastChange(new AVTransportLastChangeParser(), lastChangeValue.toString());
            	} catch (Exception ex) {
            		Log.i("WiFiMusic", "Error parsing LastChange event content: " + ex);
            		// An event that cannot be parsed is logged and ignored; the subscription
            		// itself stays active.
            		return;
            	}
            	
            	// Only instance 0 is read, which is the default UPnP AV instance.
            	AVTransportVariable.TransportState stateValue = lastChange.getEventedValue(0, AVTransportVariable.TransportState.class);
                if (stateValue != null) {
                	Log.i("WiFiMusic", "State is : " + stateValue.getValue());
                	// Converts the transport state string to the app's byte code before it is
                	// dispatched.
                	byte state = DLNAConstant.getTransportStateByState(stateValue.getValue());
                	// The foreground activity handles the change when it is a DLNACommonActivity;
                	// otherwise the library activity receives it.
                	if (app.currentActivity instanceof DLNACommonActivity) {
                		DLNACommonActivity commonActivity = (DLNACommonActivity)app.currentActivity;
                		commonActivity.handlePlayerStateChanged(state);
                	}
                	else {
                		app.libraryActivity.handlePlayerStateChanged(state);
                	}
                }
                else
                	Log.i("WiFiMusic", "State is null ! ");
            }
            else {
            	try {
            		lastChange = new LastChange(new RenderingControlLastChangeParser(), lastChangeValue.toString());
            	} catch (Exception ex) {
            		Log.i("WiFiMusic", "Error parsing LastChange event content: " + ex);
           		 	return;
            	}
            	
            	// Mute and volume are read from the same event, and either may be absent, because
            	// LastChange lists only the values that changed.
            	RenderingControlVariable.Mute muteValue = lastChange.getEventedValue(0, RenderingControlVariable.Mute.class);
            	RenderingControlVariable.Volume volumeValue = lastChange.getEventedValue(0, RenderingControlVariable.Volume.class);
                if (muteValue != null) {
                	try {
                		boolean isMute = muteValue.getValue().getMute();
                		Log.i("WiFiMusic", "mute : " + isMute);
                		// Only a real change updates the stored value and the UI, so repeated
                		// events with the same mute state cause no redraw.
                		if (curPlayer.isMute != isMute) {
                			curPlayer.isMute = isMute;
                			if (app.currentActivity instanceof DLNAPlayerActivity) {
                				final DLNAPlayerActivity playerActivity = (DLNAPlayerActivity)app.currentActivity;
                				// View changes belong on the UI thread, so the update is posted
                				// there rather than run on the thread delivering the event.
                				playerActivity.runOnUiThread(new Runnable() {
                					@Override
                					public void run() {
                						playerActivity.setPlayerMuteControls(curPlayer.isMute);
                					}
				              	});
				        	}
                		}
                	}
                	catch(Exception e)	{
                		e.printStackTrace();
                	}  
                }
                else
                	Log.i("WiFiMusic", "RenderingControl : " + lastChangeValue.toString());
                if (volumeValue != null) {
                	try {
                		int volume = volumeValue.getValue().getVolume();
                		Log.i("WiFiMusic", "volume : " + volume);
                		// Same pattern as mute: store and redraw only when the reported volume
                		// differs from the stored one.
                		if (curPlayer.volume != volume) {
                			curPlayer.volume = volume;
                			if (app.currentActivity instanceof DLNAPlayerActivity) {
                				final DLNAPlayerActivity playerActivity = (DLNAPlayerActivity)app.currentActivity;
                				playerActivity.runOnUiThread(new Runnable() {
                					@Override
                					public void run() {
                						playerActivity.setPlayerVolumeControls(curPlayer.volume);
                					}
				              	});
				        	}
                		}
                	}
                	catch(Exception e)	{
                		e.printStackTrace();
                	}  
                } 
            }
            
        }
        else
        	Log.i("WiFiMusic", "Status is null : " + values.toString());
    }

    @Override
    protected void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
    	// Missed events are only logged; no resubscribe or state refresh follows.
    	Log.i("WiFiMusic", "Missed events: " + numberOfMissedEvents + " - " + sub);
    }
    
}
