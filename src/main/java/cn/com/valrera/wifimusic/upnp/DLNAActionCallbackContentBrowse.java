/*
 * Handles the reply to a UPnP ContentDirectory browse of one container and turns it into the app's
 * own list models on the UI thread. In folder mode the reply's containers replace the app-wide
 * folder list. In item mode containers and audio tracks are appended to the open playlist screen's
 * song list, and each track gets a ready-made DIDL-Lite metadata string. Item mode may then sort
 * the songs, grouping Chinese titles by a letter prefix, and build the alphabet index. Every path
 * ends by hiding the waiting dialog and then scrolling to the playing song or refreshing the
 * screen.
 */
package cn.com.valrera.wifimusic.upnp;

import android.util.Log;
import android.view.View;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.activity.DLNAPlayListActivity;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.object.DLNACommonActivity;
import cn.com.valrera.wifimusic.util.DLNAMusicFolder;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;
import cn.com.valrera.wifimusic.util.DLNAMusicItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

public class DLNAActionCallbackContentBrowse extends Browse
{

    private static Logger log = Logger.getLogger(DLNAActionCallbackContentBrowse.class.getName());
    /**
     * Selects either the folder-list branch or the song-list branch in received, and also the
     * steps that follow it.
     */
    private boolean isBrowsingItem = false;
    private WiFiMusicApp app = null;
    /**
     * Every folder and item built from the reply gets this service.
     */
    private Service<?, ?> service = null;					//父目录Service
    private DLNACommonActivity activity = null;				//当前页面
    public DLNAActionCallbackContentBrowse(boolean isBrowsingItem, Service<?, ?> service, Container container, WiFiMusicApp app, DLNACommonActivity activity)
    {

        // Requests the container's direct children with every property ("*"), starting at index 0
        // with no maximum given, sorted ascending by dc:title.
        super(service, container.getId(), BrowseFlag.DIRECT_CHILDREN, "*", 0, null, new SortCriterion(true, "dc:title"));
        this.isBrowsingItem = isBrowsingItem;
        this.app = app;
        this.activity = activity;
        this.service = service;
    }

    // 转义XML特殊字符
    private static String escapeXml(String text)
    {
        if(text == null)
            return null;
        // & is replaced first so that the & inside the entities added after it is not escaped
        // again; for example, A&B<C becomes A&amp;B&lt;C.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public void received(ActionInvocation actionInvocation, final DIDLContent didl)
    {
        log.fine("Received browse action DIDL descriptor, creating tree nodes");
 
        // All list and view changes are posted to the activity's UI thread instead of being made
        // on the thread that delivered the reply.
        activity.runOnUiThread(new Runnable(){
        	public void run(){
               
           	 	if(!isBrowsingItem){
               
           	 	// Folder mode rebuilds the shared folder list from scratch and ignores the reply's
           	 	// items.
           	 	app.musicFolderArray.clear();
                for(Container container : didl.getContainers()){
                    DLNAMusicFolder musicFolder = new DLNAMusicFolder();
                    musicFolder.listType = DLNAConstant.PlayListType.PLT_REMOTE;
                    musicFolder.imageID = R.drawable.library_folder;
                    musicFolder.title = container.getTitle();
                    musicFolder.objectID = container.getId();
                    musicFolder.service = service;
                    musicFolder.container = container;
                    app.musicFolderArray.add(musicFolder);

                }
            }
            else{
                // Item mode writes into whichever screen the app records as current and does
                // nothing if that screen is not a playlist screen; the song list is appended to,
                // not cleared.
                if(app.currentActivity != null && app.currentActivity instanceof DLNAPlayListActivity){
                    DLNAPlayListActivity playListActivity = (DLNAPlayListActivity)app.currentActivity;
                    for (Container container : didl.getContainers()) {
                        Log.i("WiFiMusic", "add child container - " + container.getTitle());
                        DLNAMusicItem item = new DLNAMusicItem();
                        item.objectID = container.getId();
                        item.parentID = container.getParentID();
                        item.title = container.getTitle();
                        // Sub-containers are added first, marked as folders, ahead of any tracks.
                        item.isFolder = true;
                        item.service = service;
                        item.content = container;
                        playListActivity.mCurSongsArray.add(item);
                    }
                    for (Item item : didl.getItems()) {
                   	 	// Only audio item classes are kept; items of any other class are skipped.
                   	 	if(item.getClazz().getValue().startsWith("object.item.audioItem")){
                            // Any exception while reading one item drops only that item, and the
                            // loop continues with the next one.
                            try {
                                DLNAMusicItem musicItem = new DLNAMusicItem();
                                musicItem.objectID = item.getId();
                                musicItem.parentID = item.getParentID();
                                musicItem.title = item.getTitle();
                                musicItem.uri = item.getFirstResource().getValue();
                                musicItem.filePath = musicItem.uri;
                                Iterator<DIDLObject.Property> properties=item.getProperties().iterator();
                                String genre=null;String album=null;String album_uri=null;
                                // Genre, album and album-art URI are picked from the item's
                                // properties by descriptor name; a missing one stays null and gets
                                // a placeholder in the metadata below.
                                while(properties.hasNext())
                                {
                                	DIDLObject.Property property=properties.next();
                                	if(property.getDescriptorName().equals("genre"))
                                		genre=property.getValue().toString();
                                	else if(property.getDescriptorName().equals("album"))
                                		album=property.getValue().toString();
                                	else if(property.getDescriptorName().equals("albumArtURI"))
                                		album_uri=property.getValue().toString();
                                	
                                }
                                Log.i("1","genre="+genre+",album="+album+",albumURI="+album_uri);
                                musicItem.album_uri = album_uri;
                                // A track whose first resource has no URI is left out of the list.
                                if(musicItem.uri != null){
                                    // The duration is kept as an int, which the formatting below
                                    // treats as seconds.
                                    musicItem.duration = DLNAConstant.getPositionInt(item.getFirstResource().getDuration());
                                    musicItem.artist = item.getCreator();
                                    // A missing creator becomes <unknown>, which the metadata
                                    // below writes as Unknown Artist.
                                    if (musicItem.artist == null) {
                                        musicItem.artist = "<unknown>";
                                    }
                                    musicItem.isFolder = false;
                                    musicItem.service = service;
                                    musicItem.content = item;
                           
                                    
                                     // The MIME type is rebuilt from the first resource's protocol
                                     // info, for example audio/mpeg, and it selects the
                                     // protocolInfo string below.
                                     String mimeType=item.getFirstResource().getProtocolInfo().getContentFormatMimeType().getType();
                                     String mimeSubtype=item.getFirstResource().getProtocolInfo().getContentFormatMimeType().getSubtype();
                                     String mime=mimeType+"/"+mimeSubtype;
                                     Log.i("1","mime="+mime);

                                      
                                     // MP3 gets an extra DLNA.ORG_PN=MP3 profile field; every
                                     // other type carries its own MIME type with the same
                                     // operation and flag fields.
                                     String protocolInfo ="";
                                     if(mime.equals("audio/mpeg"))
                                    	 protocolInfo = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
                                     else
                                    	 protocolInfo = "http-get:*:"+mime+":DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
                                     
                                    // Seconds are split into hours, minutes and seconds; for
                                    // example, 3725 gives 01:02:05.
                                    String strDuration = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                                            musicItem.duration / 3600, (musicItem.duration % 3600) / 60, musicItem.duration % 60);
                                    // Builds one self-contained DIDL-Lite document per track with
                                    // fixed ids and class musicTrack; title, URI, artist, album,
                                    // art URI and genre are escaped, and unknown values become
                                    // placeholder text.
                                    musicItem.didl =
                                            "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">" +
                                                    "<item id=\"0\" parentID=\"1\" restricted=\"1\">" +
                                                    "<dc:title>" + escapeXml(musicItem.title) + "</dc:title>" +
                                                    "<res protocolInfo=\"" + protocolInfo + "\"" + " duration=\"" + strDuration + "\"" + ">" +  escapeXml(musicItem.uri) + "</res>" +
                                                    "<upnp:artist>" + (musicItem.artist.equals("<unknown>") ? "Unknown Artist" : escapeXml(musicItem.artist)) + "</upnp:artist>" +
                                                    "<upnp:album>"+(album==null ? "Unknown Album" : escapeXml(album))+"</upnp:album>"+
                                                    "<upnp:albumArtURI>"+(album_uri==null ? "" : escapeXml(album_uri))+"</upnp:albumArtURI>"+
                                                    "<upnp:genre>"+(genre==null ? "Unknown Genre" : escapeXml(genre))+"</upnp:genre>"+
                                                    "<upnp:class>object.item.audioItem.musicTrack</upnp:class>" +
                                                    "</item>" +
                                                    "</DIDL-Lite>";
                                    playListActivity.mCurSongsArray.add(musicItem);
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                      }
                  }
               }
            }
            // The index slider is shown only when the first entry is a track; an empty list leaves
            // the slider as it was and skips sorting.
            if(isBrowsingItem && activity instanceof DLNAPlayListActivity) 
	        {
           	 	Boolean IsShowSlider=false;
           	 	ArrayList<DLNAMusicItem> currentSongs = ((DLNAPlayListActivity)activity).mCurSongsArray;
           	 	if(currentSongs.size()>0)
           	 	{
           	 		if(currentSongs.get(0).isFolder)
           	 		{  
           	 			IsShowSlider=false;
           	 			((DLNAPlayListActivity)activity).sliderview.setVisibility(View.GONE);
           	 			
           	 		}
           	 		else
           	 		{  
           	 			IsShowSlider=true;
           	 			((DLNAPlayListActivity)activity).sliderview.setVisibility(View.VISIBLE);
           	 			
           	 		}
           	 			
           	 	}
           	 	if(IsShowSlider==true)
           	 	{
           	 		// 中文标题临时加上首字母前缀，排序后再去掉
           	 		for (int i = 0; i < currentSongs.size(); i++)
                    {   
                    	DLNAMusicItem item=currentSongs.get(i);
                    	String path=item.title;
                        // Empty titles are skipped, because the first-character test needs at
                        // least one character.
                        if(path.length()==0)
                        	continue;
                        String str =path.substring(0, 1);
                        // A title that starts with a CJK ideograph in U+4E00 to U+9FA5 gets
                        // getAlphabet's result and an & put in front, so the comparator can place
                        // it among titles sorted by letter.
                        if (str.matches("[\\u4e00-\\u9fa5]+"))
                        {
                        	path = DLNAConstant.getAlphabet(path)+"&"+path;
                        	item.title=path;
                        }
                    }
                	DLNAMusicItemComparator comparator = new DLNAMusicItemComparator();
                 	Collections.sort(currentSongs, comparator);
                 	for (int i = 0; i < currentSongs.size(); i++) 
 		     		{
                 		DLNAMusicItem item=currentSongs.get(i);
 		     			String fileName = item.title;
 		     				// only the prefix added above goes: a letter and "&" before a Chinese title
 		     				if(fileName.contains("&")&&fileName.indexOf("&")==1&&fileName.length()>2&&fileName.substring(2, 3).matches("[\\u4e00-\\u9fa5]+"))
 		     				{
 		     					String str = fileName.substring(2);
 		     					item.title=str;
 		     				}
                 		
 		     		}
            	 	//加载字母
                 	((DLNAPlayListActivity)activity).SetAlphaIndexer(currentSongs);
           	 	}

                 	
	         }
            
            // The waiting dialog is hidden in every case, before the screen is scrolled or
            // refreshed.
            activity.hideWaitingDialog();
		 	if(isBrowsingItem && activity instanceof DLNAPlayListActivity){
                Log.i("WiFiMusic", "isBrowsingItem = true");
                ((DLNAPlayListActivity)activity).scrollToPlayingSong();
            }
		 	else
            {
		 		// Folder mode, or item mode outside a playlist screen, only refreshes the
		 		// activity.
		 		activity.refreshActivity(false);
            }
           }
	    });
    }

    /**
     * Intermediate browse statuses are not shown; only the final reply or a failure reaches the
     * screen.
     */
    public void updateStatus(Status status)
    {

    }
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
    {
        // On failure the dialog is closed and the existing lists are left unchanged.
        Log.i("WiFiMusic", "ContentBrowse failure : " + defaultMsg);
        activity.hideWaitingDialog();
    }
}
