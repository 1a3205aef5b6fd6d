/*
 * Checks title search over a song list handed to DLNASearchActivity.init and loaded with
 * startLoadContacts. find runs one query and reads the static result list, which each later query
 * replaces.
 */
package cn.com.valrera.wifimusic.search;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

@RunWith(RobolectricTestRunner.class)
public class ContactsHelperTest {

	private static List<String> find(String input) {
		ContactsHelper.getInstance().parseQwertyInputSearchContacts(input);
		return ContactsHelper.mSearchContacts;
	}

	/** A name matches text it holds, or its full pinyin or pinyin initials hold (case and spaces ignored). */
	@Test
	public void namesMatchByTextFullPinyinAndInitials() {
		ArrayList<DLNAMusicItem> songs = new ArrayList<>();
		for (String title : new String[] { "Blue Hour", "晨光小夜曲", "山谷回声", "Morning Walk" }) {
			DLNAMusicItem song = new DLNAMusicItem();
			song.title = title;
			songs.add(song);
		}
		DLNASearchActivity.init(DLNAConstant.PlayListType.PLT_LOCAL, songs);
		ContactsHelper.getInstance().startLoadContacts();
		// A null query gives every title, in the list's order.
		assertEquals(List.of("Blue Hour", "晨光小夜曲", "山谷回声", "Morning Walk"), find(null));
		assertEquals(List.of("晨光小夜曲"), find("ChenGuang"));
		assertEquals(List.of("晨光小夜曲"), find("xiao ye"));
		assertEquals(List.of("山谷回声"), find("sghs"));
		assertEquals(List.of("山谷回声"), find("回声"));
		// Case is ignored: "r" is in "Hour" and in "Morning".
		assertEquals(List.of("Blue Hour", "Morning Walk"), find("r"));
		// Spaces are dropped from the query: "eh" is in "BluEHour".
		assertEquals(List.of("Blue Hour"), find("E H"));
		// No match gives an empty list, not the previous results.
		assertEquals(List.of(), find("zz"));
	}
}
