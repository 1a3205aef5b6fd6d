/*
 * A single shared search index over the names shown by DLNASearchActivity. startLoadContacts reads
 * the activity's current list into three parallel lists: the name, its full pinyin, and its pinyin
 * initials. parseQwertyInputSearchContacts then fills the static mSearchContacts with the matching
 * names. Callers use the changed flag to decide when the index must be rebuilt.
 */
package cn.com.valrera.wifimusic.search;

import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.util.DLNAMusicAlbum;
import cn.com.valrera.wifimusic.util.DLNAMusicArtist;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Search index over the names of DLNASearchActivity's list: album names for folder type 7, artist
 * names for 9, song titles otherwise. A name matches typed text that it contains, or that its
 * full pinyin or its pinyin initials contain (case and spaces ignored).
 */
public class ContactsHelper {
	/** The names matching the last parseQwertyInputSearchContacts input. */
	public static List<String> mSearchContacts = new ArrayList<String>();

	/**
	 * Created on first use by getInstance. Being synchronized keeps two threads from creating two
	 * instances.
	 */
	private static ContactsHelper mInstance = null;

	/**
	 * mNames, mPinyins and mInitials always have equal length, and the same index refers to the
	 * same name. addName adds to all three or to none.
	 */
	private List<String> mNames = new ArrayList<String>();
	private List<String> mPinyins = new ArrayList<String>();
	private List<String> mInitials = new ArrayList<String>();
	/**
	 * Set by callers when the source list changes, and cleared once startLoadContacts has rebuilt
	 * the index.
	 */
	private boolean mContactsChanged = false;

	public static synchronized ContactsHelper getInstance() {
		if (mInstance == null) {
			mInstance = new ContactsHelper();
		}
		return mInstance;
	}

	public void setContactsChanged(boolean changed) {
		mContactsChanged = changed;
	}

	public boolean isContactsChanged() {
		return mContactsChanged;
	}

	/**
	 * Indexes the current list at once; returns false when DLNASearchActivity has no list.
	 */
	@SuppressWarnings("unchecked")
	public boolean startLoadContacts() {
		if (DLNASearchActivity.mItemList == null) {
			return false;
		}
		// A rebuild starts empty, so names from an earlier list never linger.
		mNames.clear();
		mPinyins.clear();
		mInitials.clear();
		// The element type is chosen by folder type. A list whose contents do not match that type
		// fails with a ClassCastException during the loop.
		if (DLNASearchActivity.mFolderType == DLNAConstant.PlayListType.PLT_LOCAL_ALBUM) {
			for (DLNAMusicAlbum album : (List<DLNAMusicAlbum>) DLNASearchActivity.mItemList) {
				addName(album.album);
			}
		} else if (DLNASearchActivity.mFolderType == DLNAConstant.PlayListType.PLT_LOCAL_ARTIST) {
			for (DLNAMusicArtist artist : (List<DLNAMusicArtist>) DLNASearchActivity.mItemList) {
				addName(artist.artist);
			}
		} else {
			for (DLNAMusicItem item : (List<DLNAMusicItem>) DLNASearchActivity.mItemList) {
				addName(item.title);
			}
		}
		setContactsChanged(false);
		return true;
	}

	private void addName(String name) {
		// Null names are skipped entirely, which keeps the three lists aligned.
		if (name == null) {
			return;
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder pinyin = new StringBuilder();
		StringBuilder initials = new StringBuilder();
		// The text is lower-cased first and whitespace is dropped, so "My Song" indexes as
		// "mysong".
		for (char c : name.toLowerCase(Locale.ENGLISH).toCharArray()) {
			if (Character.isWhitespace(c)) {
				continue;
			}
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// For a character with several readings, only the first is used. "你好" gives pinyin
			// "nihao" and initials "nh". Characters with no reading, such as Latin letters or
			// digits, are copied unchanged to both.
			if (readings != null && readings.length > 0) {
				pinyin.append(readings[0]);
				initials.append(readings[0].charAt(0));
			} else {
				pinyin.append(c);
				initials.append(c);
			}
		}
		mNames.add(name);
		mPinyins.add(pinyin.toString());
		mInitials.add(initials.toString());
	}

	/**
	 * Fills mSearchContacts with the names matching input; null gives all names.
	 */
	public void parseQwertyInputSearchContacts(String input) {
		List<String> result = new ArrayList<String>();
		// Typed text keeps its spaces for the plain name match but loses them for the pinyin
		// match. With the name "你好", typing "nh" matches its initials and "ni hao" matches its
		// pinyin.
		String text = input == null ? null : input.toLowerCase(Locale.ENGLISH);
		String key = input == null ? null : text.replaceAll("\\s", "");
		for (int i = 0; i < mNames.size(); i++) {
			if (input == null || mNames.get(i).toLowerCase(Locale.ENGLISH).contains(text)
					|| mPinyins.get(i).contains(key) || mInitials.get(i).contains(key)) {
				result.add(mNames.get(i));
			}
		}
		// A new list replaces the old one rather than being refilled, so a list already handed to
		// an adapter is left unchanged.
		mSearchContacts = result;
	}
}
