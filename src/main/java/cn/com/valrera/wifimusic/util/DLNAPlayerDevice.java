/*
 * Extends the device wrapper with a renderer's playback state: mute, volume and its range,
 * transport state, position, duration, mode and host address. The address is the host of the
 * device's base URL, or the host of the descriptor URL when there is no base URL.
 */
package cn.com.valrera.wifimusic.util;

import android.util.Log;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;

public class DLNAPlayerDevice extends DLNADevice {	
	public boolean isMute;
	public int volume;
	public int maxVolume = 100;
	public int minVolume = 0;
	
	public String version;

	/**
	 * Starts at INVALID_STATUS (-1) until a real status is set.
	 */
	public byte status = INVALID_STATUS;
	public static final byte INVALID_STATUS = -1;
	
	public byte transportState;
	
	public int position;
	public int trackDuration;
	
	public int timeToShutdown = -2;
	public String deviceIP;
	
	public int mode;
	
	public byte identifier;
	
	public static final class TransState
	{
		public static final byte TS_STOPPED = 0;
		public static final byte TS_PLAYING = 1;
		public static final byte TS_PAUSED = 2;
		public static final byte TS_OTHER = 3;
	}
	
	public DLNAPlayerDevice(Device<?, ?, ?> mDevice) {
		super(mDevice);
		if(device.getDetails().getBaseURL() != null)
			deviceIP = device.getDetails().getBaseURL().getHost();
		else {
			Log.i("222","getBaseURL error:deviceIP=" +((RemoteDevice)mDevice).getIdentity().getDescriptorURL().getHost());
			deviceIP = ((RemoteDevice)device).getIdentity().getDescriptorURL().getHost();
		}
	}
}
