/*
 * Holds one playlist's items and stores them under a key derived from its list type. The list type
 * picks a parent ID such as Music, Recent or List plus listID. That ID both tags added items and
 * names the key Local_<parentID>, so a list type without a parent ID can neither add nor save. New
 * items go to the front; the Recent list instead moves a repeated item to the front and keeps at
 * most 50. The items are transient for Java serialization and are kept through saveItemsToLocal
 * instead.
 */
package cn.com.valrera.wifimusic.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.com.valrera.wifimusic.global.DLNAConstant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.container.Container;

public class DLNAMusicFolder implements Serializable {
	private static final long serialVersionUID = 1L;
	public byte listType = 0;
	public int listID = -1;
	public String objectID = null;
	public int imageID = 0;
	public String title = null;
	public String shoutcast_uri = null;
	public transient ArrayList<DLNAMusicItem> musicItemArray = new ArrayList<DLNAMusicItem>();
	public transient Service<?, ?> service = null;
	public transient Container container = null;
	
	/**
	 * Matches by filePath only. An item with a null filePath never matches, so it is always
	 * treated as new.
	 */
	public DLNAMusicItem getMusicItem(DLNAMusicItem newItem) {
		DLNAMusicItem ret = null;
		for (DLNAMusicItem item : musicItemArray) {
			if ((item.filePath != null)&&(item.filePath.equals(newItem.filePath))) {
				ret = item;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns true once the item is in place and, if requested, saved. Returns false for a
	 * duplicate outside Recent, an unknown list type or a failed save. Example: re-adding a song
	 * to a full Recent list of 50 moves it to index 0 and the list stays at 50; a new song makes
	 * 51, and the last item is dropped.
	 */
	public boolean addMusicItem(DLNAMusicItem newItem, boolean toSaveItem) {
		boolean ret = false;
		
		DLNAMusicItem addItem = getMusicItem(newItem);
		if (addItem == null) {
			addItem = newItem;
			String parentID = getListParentID();
			if (parentID == null)
				return ret;
			
			addItem.parentID = parentID;
			musicItemArray.add(0, addItem);
		}
		else {
			// recent list: move an existing item to the front
			if (listType == DLNAConstant.PlayListType.PLT_RECENT) {
				musicItemArray.remove(addItem);
				musicItemArray.add(0, addItem);
			}
			else
				return ret;
		}
		
		// the recent list keeps at most 50 items
		if ((listType == DLNAConstant.PlayListType.PLT_RECENT)&&(musicItemArray.size() > 50))
				musicItemArray.remove(musicItemArray.size()-1);
		
		if (toSaveItem) {
			ret = saveItemsToLocal();
		}
		else
			ret = true;
		
		return ret;
	}
	
	/**
	 * Matches on title and uri together and returns the index of the removed item, or -1 if none
	 * matched. It returns right after removing, so only the first match is removed.
	 */
	public int removeMusicItem(DLNAMusicItem removeItem, boolean toSave) {
		int ret = 0;
		
		for (DLNAMusicItem item : musicItemArray) {
			if (item.title.equals(removeItem.title)&&item.uri.equals(removeItem.uri)) {
				musicItemArray.remove(item);
				if (toSave) {
					saveItemsToLocal();
				}
				return ret;
			}
			ret++;
		}
		
		return -1;
	}
	
	public boolean saveItemsToLocal() {
		String listLocal = getListLocalString();
		if (listLocal == null)
			return false;
		else
			return DLNAConstant.app.writeLocalData(listLocal, musicItemArray);
	}
	
	/**
	 * Returns true whenever the list type has a storage key, even if nothing was stored. The
	 * current items are replaced only when stored data was found.
	 */
	public boolean readItemsFromLocal() {
		boolean ret = false;
		
		String listLocal = getListLocalString();
		if (listLocal != null) {
			Log.i("1", "readItemsFromLocal,localString="+listLocal);
			SharedPreferences sharedPreferences = DLNAConstant.app.getSharedPreferences(
    			"LocalData", Context.MODE_PRIVATE);
			Object readObject = DLNAConstant.app.readLocalObjectData(sharedPreferences, listLocal);
			if (readObject != null)
				musicItemArray = (ArrayList<DLNAMusicItem>)readObject;
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Any list type not listed here yields null, which makes adds and saves fail.
	 */
	private String getListParentID() {
		String parentID = null;
		switch (listType) {
    	case DLNAConstant.PlayListType.PLT_LOCAL: // audio folder
    		parentID = "Music";
    		break;
    	case DLNAConstant.PlayListType.PLT_FAVORITE: // favorite
    		parentID = "Favorite";
    		break;
    	case DLNAConstant.PlayListType.PLT_RECENT: // recent
    		parentID = "Recent";
    		break;
    	case DLNAConstant.PlayListType.PLT_CUSTOM: // user list
    		parentID = "List" + listID;
    		break;
    	case DLNAConstant.PlayListType.PLT_RADIO_FAVORITE: // radio favorite
    		parentID = "RadioFavorite";
    		break;
    	case DLNAConstant.PlayListType.PLT_RADIO_CUSTOM: // radio custom
    		parentID = "RadioCustom";
    		break;
    	default:
    		break;
		}
		
		return parentID;
	}
	
	/**
	 * Example: a custom list with listID 3 gets the key Local_List3.
	 */
	private String getListLocalString() {
		String listLocal = null;
		
		String parentID = getListParentID();
		if (parentID != null)
			listLocal = String.format(Locale.ENGLISH, "%s_%s", "Local" , parentID);
		
		return listLocal;
	}
}
