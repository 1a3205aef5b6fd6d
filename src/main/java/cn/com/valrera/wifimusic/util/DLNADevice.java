/*
 * Wraps a Cling device with its UDN string and display name, plus checked and local flags that
 * callers set. The name's ISO-8859-1 bytes are re-read as UTF-8, so a UTF-8 name that was decoded
 * as Latin-1 displays correctly.
 */
package cn.com.valrera.wifimusic.util;

import java.io.UnsupportedEncodingException;

import org.fourthline.cling.model.meta.Device;

public class DLNADevice {
	public String uuid = "";
	public String friendlyName = "";
	public String customName = "";
	public boolean isLocal = false;
	public boolean isChecked = false;
	public Device<?, ?, ?> device = null;
	
    public boolean justChecked = false;
	
	public DLNADevice(Device<?, ?, ?> mDevice) {
		device = mDevice;
		uuid = device.getIdentity().getUdn().getIdentifierString();
		try {
			// If a charset is unsupported, the stack trace is printed and friendlyName stays
			// empty.
			friendlyName = new String(device.getDetails().getFriendlyName().getBytes("iso8859-1"), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
