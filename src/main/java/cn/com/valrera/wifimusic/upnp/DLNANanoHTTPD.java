/*
 * A NanoHTTPD subclass that only passes its port to the base constructor.
 */
package cn.com.valrera.wifimusic.upnp;

public class DLNANanoHTTPD extends NanoHTTPD{ 

	public DLNANanoHTTPD(int port) {
		super(port);
	}

}
