/*
 * Orders music items, albums or artists by title, album or artist name using a Chinese-locale
 * Collator, so Chinese names follow Chinese collation. The type of the first argument decides
 * which field is compared, and the second argument must have the same type. For any other type it
 * returns 1.
 */
package cn.com.valrera.wifimusic.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class DLNAMusicItemComparator implements Comparator
{
//实现了一个music比较器，利用该比较器来对list中的music进行排序
@Override
public int compare(Object obj1, Object obj2)
{
	//实现对于中文的排序比较  
        Comparator<Object> cmp = Collator.getInstance(Locale.CHINA);
        if (obj1 instanceof DLNAMusicItem) {
        	DLNAMusicItem m1 = (DLNAMusicItem) obj1;
        	DLNAMusicItem m2 = (DLNAMusicItem) obj2;
            return cmp.compare(m1.title, m2.title);
        }
        else if (obj1 instanceof DLNAMusicAlbum) {
        	DLNAMusicAlbum m1 = (DLNAMusicAlbum) obj1;
        	DLNAMusicAlbum m2 = (DLNAMusicAlbum) obj2;
            return cmp.compare(m1.album, m2.album);
        }
        else if (obj1 instanceof DLNAMusicArtist) {
        	DLNAMusicArtist m1 = (DLNAMusicArtist) obj1;
        	DLNAMusicArtist m2 = (DLNAMusicArtist) obj2;
            return cmp.compare(m1.artist, m2.artist);
        }
        
	return 1;
}
}
