/*
 * Runs Cling's Android UPnP service under the app's own service class.
 */
package cn.com.valrera.wifimusic.upnp;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;

public class DLNAUpnpService extends AndroidUpnpServiceImpl {

}
