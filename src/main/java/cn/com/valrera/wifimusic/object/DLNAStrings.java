/*
 * Supplies UI texts in the app's chosen language, independent of the device locale. setLanguage
 * parses one of three XML resources into a name-to-text map and swaps it in whole. getString looks
 * up a string resource's entry name in that map and falls back to the normal Android string when
 * the name is absent.
 */
package cn.com.valrera.wifimusic.object;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Texts in the app's own language. setLanguage reads res/xml/chinese, traditional or english
 * (<string name="...">text</string>) into a map keyed by the string resource's entry name.
 * getString answers from that map, and from the Android string resource before setLanguage has
 * run or for a name the file lacks.
 */
public class DLNAStrings {
	
	// Replaced whole by setLanguage, so any thread reads a complete map.
	private static volatile Map<String, String> mStrings = new HashMap<String, String>();
	
	/**
	 * Values other than the Chinese and traditional constants select English.
	 */
	public static void setLanguage(Context context, byte language) {
		int xmlId;
		switch (language) {
		case DLNAConstant.Language.LANGUAGE_CHINESE:
			xmlId = R.xml.chinese;
			break;
		case DLNAConstant.Language.LANGUAGE_TRADITIONAL:
			xmlId = R.xml.traditional;
			break;
		default:
			xmlId = R.xml.english;
			break;
		}
		Map<String, String> strings = new HashMap<String, String>();
		XmlResourceParser parser = context.getResources().getXml(xmlId);
		try {
			// Walks the pull parser's events until the document ends. Every <string> element
			// anywhere in the file is taken.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
					String name = parser.getAttributeValue(null, "name");
					// nextText reads the element's text and leaves the parser on its end tag, so
					// the loop continues after it. A repeated name keeps the last text.
					strings.put(name, parser.nextText());
				}
			}
		} catch (XmlPullParserException e) {
			Log.e(DLNAConstant.LOG_TAG, "setLanguage: " + e);
		} catch (IOException e) {
			Log.e(DLNAConstant.LOG_TAG, "setLanguage: " + e);
		} finally {
			parser.close();
		}
		// Assigned only after the map is complete, so readers see either the old map or the new
		// one, never a half-filled map.
		mStrings = strings;
	}
	
	public static String getString(int resId) {
		// Needs WiFiMusicApp's context to be set; that context supplies the resources for both the
		// lookup and the fallback.
		Resources res = WiFiMusicApp.getContext().getResources();
		// The key is the resource's entry name. R.string.app_name, for example, is looked up as
		// "app_name".
		String text = mStrings.get(res.getResourceEntryName(resId));
		return text != null ? text : res.getString(resId);
	}
}
