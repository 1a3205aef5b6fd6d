/*
 * Marks a wrapped device as a media server; adds nothing beyond DLNADevice.
 */
package cn.com.valrera.wifimusic.util;

import org.fourthline.cling.model.meta.Device;

public class DLNAServerDevice extends DLNADevice {
		
	public DLNAServerDevice(Device<?, ?, ?> mDevice) {
		super(mDevice);
	}
}
