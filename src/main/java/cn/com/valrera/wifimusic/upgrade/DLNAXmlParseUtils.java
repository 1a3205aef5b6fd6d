/*
 * Finds the update-list entry for one product, mode and identifier, and compares version strings
 * so that callers can tell whether an entry is newer than what they run. parseXml walks the stream
 * with a pull parser and stops at the first match. compareVersion stands alone and works only on
 * the two strings.
 */
package cn.com.valrera.wifimusic.upgrade;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads update.xml, which holds one element per product entry, named after the product:
 * <pre>
 * &lt;update&gt;
 * 	&lt;WiFiMusic mode="1" identifier="1" version="1.0" fileName="wifimusic.apk"/&gt;
 * 	&lt;WiFiSpeaker mode="1" identifier="2" version="2.1.0" fileName="speaker_1_2.bin"/&gt;
 * &lt;/update&gt;
 * </pre>
 * The app is the entry "WiFiMusic" with mode 1 and identifier 1; each speaker firmware is an entry
 * "WiFiSpeaker" for the mode and identifier of the speakers it fits.
 */
public class DLNAXmlParseUtils {

	/**
	 * Returns the first entry named rootName whose mode and identifier match, or null when there is none.
	 * curVersion is the caller's version; callers compare it with the result themselves.
	 */
	public static DLNAXmlVersionInfo parseXml(InputStream inputStream, String rootName, String curVersion,
			int mode, byte identifier) throws IOException {
		try {
			// Parse errors are rethrown as IOException, so callers deal with one exception type.
			// The stream is not closed here.
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(inputStream, "utf-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// Mode and identifier are compared as decimal text, so an attribute "01" does not
				// match mode 1, and a missing attribute never matches. identifier is a byte and
				// prints signed: 200 cast to byte reads "-56".
				if (event == XmlPullParser.START_TAG && parser.getName().equals(rootName)
						&& String.valueOf(mode).equals(parser.getAttributeValue(null, "mode"))
						&& String.valueOf(identifier).equals(parser.getAttributeValue(null, "identifier"))) {
					DLNAXmlVersionInfo versionInfo = new DLNAXmlVersionInfo();
					// A missing version or fileName attribute leaves that field null in the
					// result.
					versionInfo.setVersion(parser.getAttributeValue(null, "version"));
					versionInfo.setFileName(parser.getAttributeValue(null, "fileName"));
					return versionInfo;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
		return null;
	}

	/**
	 * Compares two versions such as "1.10.0" and "1.9.2" part by part, each part as a number (a missing part counts
	 * as 0, null as no version): below 0 when a is older, 0 when the same, above 0 when a is newer.
	 */
	public static int compareVersion(String a, String b) {
		String[] x = (a == null ? "" : a).split("\\."), y = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Leading zeros are dropped, so "010" equals "10" and "0" becomes "". A longer digit
			// run is then the larger number, and runs of equal length compare as text. Example:
			// "1.10.0" against "1.9.2": the first parts tie, and "10" is longer than "9", so the
			// result is 1. A missing part is "", so "1.0" equals "1.0.0" and "1.0.1" is newer than
			// "1.0".
			String p = i < x.length ? x[i].replaceFirst("^0+", "") : "", q = i < y.length ? y[i].replaceFirst("^0+", "") : "";
			// Only the sign of d matters. It is either a length difference or a character
			// difference, not -1 or 1.
			int d = (p.length() != q.length()) ? p.length() - q.length() : p.compareTo(q);
			if (d != 0)
				return d;
		}
		return 0;
	}
}
