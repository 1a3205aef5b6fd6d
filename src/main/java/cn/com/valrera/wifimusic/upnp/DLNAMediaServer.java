/*
 * Runs an embedded HTTP server on a fixed port and describes the phone as a UPnP MediaServer whose
 * ContentDirectory service is built from DLNAContentDirectoryService. The constructor builds the
 * Cling LocalDevice, and getAddress gives the host:port from which file URLs are formed. Requests
 * reach the five-argument serve. It maps album-art URIs to image files saved under WiFiMusic/ on
 * external storage, and it refuses any path that is neither in the content tree nor in that
 * folder. It then streams the file, honouring a single bytes= Range header. The MIME type comes
 * from the first music folder's items, or else from substrings of the path.
 */
package cn.com.valrera.wifimusic.upnp;

import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.tools.BitmapUtil;
import cn.com.valrera.wifimusic.util.DLNAMusicAlbum;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;

public class DLNAMediaServer extends NanoHTTPD {
	  private static final String deviceType = "MediaServer";
	  /**
	   * The listening port and the port in getAddress come from this one constant, so served URLs
	   * always match the socket.
	   */
	  private static final int    port = 8192;
	  /**
	   * UDADeviceType puts the type in the schemas-upnp-org namespace with this version, which is
	   * what DLNADeviceRegistryListener requires before adding a remote MediaServer.
	   */
	  private static final int    version = 1;
	  
	  private UDN  udn = null;
	  /**
	   * The field is static, so the constructor's assignment and setAddress change the address
	   * that every instance reports.
	   */
	  private static InetAddress localAddress  = null;
	  private LocalDevice localDevice = null;

	  
	  public DLNAMediaServer (InetAddress localAddress) {
		  super (port);
		  DeviceType type = new UDADeviceType (deviceType, version);
		  // one of its own for each phone (its Android ID), so that two phones on a network are two servers
		  udn = new UDN("Valrera-" + deviceType + "-" + Settings.Secure.getString(DLNAConstant.app.getContentResolver(), Settings.Secure.ANDROID_ID));
		  
		  
	      DeviceDetails details = new DeviceDetails (String.format ("Valrera(%s)", Build.MODEL),
	          new ManufacturerDetails ("Valrera", "http://www.valrera.com.cn/"),
	          new ModelDetails ("Valrera File Media Server", "Valrera File Media Server", "1.0", "http://www.valrera.com.cn/"));

	      // The binder builds the service metadata from the annotations on the class, and
	      // DefaultServiceManager creates the service instance when a control request needs it.
	      LocalService service = new AnnotationLocalServiceBinder().read (DLNAContentDirectoryService.class);
	      
	      service.setManager (new DefaultServiceManager <DLNAContentDirectoryService> (service, DLNAContentDirectoryService.class));
	      
	      // If validation fails, localDevice stays null and getDevice returns null.
	      try {
			localDevice = new LocalDevice(new DeviceIdentity(udn), type, details, service);
		} catch (ValidationException e) {
			e.printStackTrace();
		}
	      
	      this.localAddress = localAddress;
		  Log.i("WiFiMusic", "Started Http Server on port " + port);
	  }
	  
	  public LocalDevice getDevice () {
		  return localDevice;
	  }
	  
	  public String getAddress () {
	    return localAddress.getHostAddress () + ":" + port;
	  }
	  
	  public String getIpAddress () {
		    return localAddress.getHostAddress();
		  }

	  public void setAddress (InetAddress address) {
	    localAddress = address;
	  }
	 
	  
	  /**
	   * Only logs the request, then hands it to the base implementation, which parses it and calls
	   * the five-argument serve below.
	   */
	  @Override
	  public Response serve(IHTTPSession session) {
	        Method method = session.getMethod();
	        Log.e("DEMO", "Method:" + method.toString());
	        if (Method.GET.equals(method)) {
	            String params = session.getQueryParameterString();
	            Log.e("DEMO", "params:" + params);
	            Log.e("DEMO", session.getUri());
	        } else if (Method.POST.equals(method)) {
	        }
	        return super.serve(session);
	    }
	  
	  @Override
	  //uri is a local file path, or /album/<id> for album art
	  public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
	        Log.e("DEMO", "Response serve,uri=" + uri);
	        
	        Log.i("1", "headers:");
	        Iterator key = headers.keySet().iterator();
	        while(key.hasNext()) {
	        	Object k = key.next();
	        	Log.i("1", k + "=" + headers.get(k));
	        }	 
	        
	        // The album branch must end with uri pointing at a real file; otherwise the request is
	        // refused below.
	        if(uri.startsWith("/album/")) {
	        	// only the last name: the art is looked for in WiFiMusic/ and nowhere else
	        	String albumId = new File(uri).getName();
		        Log.e("DEMO", "al1=" + albumId);
		        
		        // The folder is made here so that the saved art written below has a place to go.
		        File wifiMusicDir = new File(Environment.getExternalStorageDirectory() + "/WiFiMusic");
		        if(!wifiMusicDir.exists() && !wifiMusicDir.isDirectory()) {
		        	wifiMusicDir.mkdir();
		        }
		        
		        File dest = new File(Environment.getExternalStorageDirectory() + "/WiFiMusic", albumId);
		        // Art saved earlier is used even if the album is no longer in AlbumArray.
		        if(dest.exists()) {
		        	uri = Environment.getExternalStorageDirectory() + "/WiFiMusic/" + albumId;
		        }
		        
		        //save the album art of the matching album to a file
		        Iterator<DLNAMusicAlbum> it = DLNAConstant.app.AlbumArray.iterator();
		        while(it.hasNext()) {
		        	DLNAMusicAlbum album = it.next();
		        	// Ids are compared as text, so album_id 12 matches the request "/album/12".
		        	if(String.valueOf(album.album_id).equals(albumId)) {
		        		if(album.album_art != null) {
		        			// The art is written again on each request for a known album, and uri
		        			// is switched only when the save reports success.
		        			if(BitmapUtil.saveBitmap2file(album.album_art, Environment.getExternalStorageDirectory() + "/WiFiMusic/" + albumId)) {
		        				uri = Environment.getExternalStorageDirectory() + "/WiFiMusic/" + albumId;
		        			}
		        		}
		        		// The search stops at the first album with this id, even when it has no
		        		// art.
		        		break;
		        	}
		        }//END while
		        if(uri.startsWith("/album/")) {
		        	return null;	// no such art in WiFiMusic/: not found
		        }
	        } else if(!DLNAContentTree.hasFile(uri) && !(Environment.getExternalStorageDirectory() + "/WiFiMusic").equals(new File(uri).getParent())) {
	        	return null;	// only the library's songs and the files in WiFiMusic/ are served
	        }
		      
	        FileInputStream fis = null;
	        try {
				fis = new FileInputStream(uri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	        // Returning null is how every "not found" case in this method ends.
	        if(fis == null) {
	        	Log.e("DEMO", "NOT FOUND MUSIC!");
	        	return null;
	        } else {
	        	Log.e("DEMO", "FOUND MUSIC OK!");
	        }
	
	        // An end_at of -1 means "not yet known"; it is set to the last byte once the start is
	        // accepted.
	        long start_from = 0, end_at = -1;
	        String range = headers.get("range");
			// Read before any skip, so for a local file this is the whole file length.
			long total_len = 0;
			try {
				total_len = fis.available();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        if (range != null) {
	            if (range.startsWith("bytes=")) {
	                range = range.substring("bytes=".length());
	                int minus = range.indexOf('-');
	                // The start must be present; for "bytes=100-" on a 1000-byte file the start
	                // parses to 100, the empty end throws and stays -1, the stream skips 100 bytes
	                // and end_at becomes 999.
	                if (minus > 0) {
	                    try {
	                        start_from = Long.parseLong(range.substring(0, minus));
	                        end_at = Long.parseLong(range.substring(minus + 1));
	                    } catch (NumberFormatException e) {
	                        e.printStackTrace();
	                    }
	                }
	                try {
						// A start beyond the file leaves the stream unskipped and end_at
						// unchanged.
						if (start_from >= 0 && start_from < fis.available()) {
							fis.skip(start_from);
							if (end_at < 0) {
								end_at = total_len - 1;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
	            }
	        } else {
	        	// Without a Range header the whole file is sent, from byte 0 to total_len - 1.
	        	start_from = 0;
	            end_at = total_len - 1;
	        }
			
			String mimetype = null;
			
			try {
				if(!DLNAConstant.app.musicFolderArray.isEmpty())	// none after the checked server has gone
				for(DLNAMusicItem item : DLNAConstant.app.musicFolderArray.get(0).musicItemArray) {
					if(item.filePath.equals(uri)) {
						mimetype = item.mimeType;
					}
				}
		        // If no library item matches, the type comes from substrings of the path, and
		        // audio/mpeg is the default.
		        if(mimetype != null) {
			        Log.i("1", "mimeType=" + mimetype);
					// The length passed is the count of bytes left after the skip, e.g. 900 for a
					// 1000-byte file requested from byte 100.
					return new Response(Response.Status.OK, mimetype, fis, fis.available(), start_from, end_at, total_len);
		        } else if(uri.contains("album")) {
		        	return new Response(Response.Status.OK, "image/jpeg", fis, fis.available(), start_from, end_at, total_len);
		        } else if(uri.contains(".m3u")) {
		        	return new Response(Response.Status.OK, "audio/x-mpegurl", fis, fis.available(), start_from, end_at, total_len);
		        } else if(uri.contains(".ape")) {
		        	return new Response(Response.Status.OK, "application/octet-stream", fis, fis.available(), start_from, end_at, total_len);
		        } else {
		        	return new Response(Response.Status.OK, "audio/mpeg", fis, fis.available(), start_from, end_at, total_len);
		        }
			} catch (IOException e) {
				e.printStackTrace();
		        return new Response(Response.Status.OK, "audio/mpeg", fis, 1, -1, -1, -1);
			}
		}
	  
}
