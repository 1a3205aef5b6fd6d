package cn.com.valrera.wifimusic.upnp;

public class DLNANanoHTTPD extends NanoHTTPD2{ 

	public DLNANanoHTTPD(int port) {
		super(port);
	}

}
