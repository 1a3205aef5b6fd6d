/*
 * Looks up one track's genre in the device's external media store by querying the genres sub-path
 * under the track's id, and returns the first genre name found or null.
 */
package cn.com.valrera.wifimusic.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MusicGenres {

	public static String getGenre(Context mContext, long audioId){  
	       Uri uri = Uri.parse("content://media/external/audio/media/"+audioId+"/genres");               
	       ContentResolver res = mContext.getContentResolver();  
	       String genre = null;//流派  
	       Cursor c = null;  
	       try {  
	           c = res.query(uri, new String[]{MediaStore.Audio.GenresColumns.NAME}, null, null, null);  
	           // Only the first row is read, so a track with no genre gives null and a track with
	           // several gives just the first.
	           if(c.moveToFirst()){  
	               genre = c.getString(c.getColumnIndex(MediaStore.Audio.GenresColumns.NAME));  
	           }  
	       } finally{  
	           if(c != null){  
	               c.close(); //cursor必须关闭    
	           }  
	       }  
	       return genre;  
	}  
}
