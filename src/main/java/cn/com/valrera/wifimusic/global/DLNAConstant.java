/*
 * Central store for the app's shared byte codes (list types, play modes, media types, languages),
 * name strings used as keys and list names, and a static reference to the running application
 * object. Its static helpers turn those codes into display text or image resources and map DLNA
 * transport states to the player's own state codes. They also convert between seconds and clock
 * text, and between dp and px. Other helpers read the installed version name, find the device's
 * local IP address and take the pinyin initial of a Chinese string. None of the helpers keeps
 * state between calls.
 */
package cn.com.valrera.wifimusic.global;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.fourthline.cling.support.model.TransportState;

public class DLNAConstant
{
	public static final String LOG_TAG = "WiFiMusic";
	public static final String LOG_SHOUTCAST = "SHOUTCAST";
	public static final Boolean Enable_APE = true;// 是否启用APE播放
	/**
	 * Shared application instance; ExitApplication.exit reads its service connection without a
	 * null check, so this must be set before exit is called.
	 */
	public static WiFiMusicApp app = null;
	/**
	 * Fixed counts for the local-music sort options and the settings screen's sections and items.
	 */
	public static final int LOCAL_MUSIC_SORT_COUNT = 3;
	public static final int SETTINGS_SECTIONS_COUNT = 5;
	public static final int SETTINGS_ITEMS_COUNT = 9;

	public static final int UPGRADE_PORT = 65500;
	public static final String UPGRADE_IP = "203.0.113.10";
	public static final String UPGRADE_XML_URL = "http://update-server.example:65500/update/update.xml";
	public static final String UPGRADE_APK_URL = "http://update-server.example:65500/update/wifimusic.apk";

	public final static class MainInterfaceType
	{
		/**
		 * Codes for which main screen is active, with 0 meaning none.
		 */
		public final static byte MIT_NONE = 0;

		public final static byte MIT_LOCAL = 1;

		public final static byte MIT_APPLICATION = 2;

		public final static byte MIT_RADIO = 3;
	}

	public final static class PlayListType
	{
		/**
		 * Codes 0 to 16 for every kind of play list; each value is distinct, so any one can be
		 * stored or compared as a single byte.
		 */
		public final static byte PLT_RADIO = 0;// 网络列表
		public final static byte PLT_LOCAL = 1;// 本地列表
		public final static byte PLT_REMOTE = 2;// 远端列表
		public final static byte PLT_FAVORITE = 3;// 收藏列表
		public final static byte PLT_RECENT = 4;// 最近列表
		public final static byte PLT_CUSTOM = 5;// 自定义列表
		public final static byte PLT_NEW_LIST = 6;// 新建列表
		public final static byte PLT_LOCAL_ALBUM = 7;// 按专辑信息分类列表
		public final static byte PLT_LOCAL_ALBUM_LIST = 8;// 某一专辑列表
		public final static byte PLT_LOCAL_ARTIST = 9;// 按艺术家信息分类列表
		public final static byte PLT_LOCAL_ARTIST_LIST = 10;// 某一艺术家列表
		public final static byte PLT_APPLICATION = 11;// 应用列表
		public final static byte PLT_SHOUTCAST = 12;// 第三方应用shoutcast列表
		public final static byte PLT_RADIO_FAVORITE = 13;// 收藏列表
		public final static byte PLT_RADIO_CUSTOM = 14;// 自定义列表
		public final static byte PLT_CLASSICAL_ARCHIVES = 15;// 第三方应用古典列表
		public final static byte PLT_VELTABEX = 16;// Veltabex
	}

	public final static class LibraryType
	{
		/**
		 * Codes for where a media library lives, with 0 meaning none.
		 */
		public final static byte LT_NONE = 0;

		public final static byte LT_LOCAL = 1;

		public final static byte LT_REMOTE = 2;
	}

	public final static class PlayMode
	{
		/**
		 * 顺序播放
		 */
		public final static byte PM_ORDER_PLAY = 0;

		/**
		 * 列表循环
		 */
		public final static byte PM_LIST_LOOP = 1;

		/**
		 * 随机播放
		 */
		public final static byte PM_RANDOM_PLAY = 2;

		/**
		 * 单曲循环
		 */
		public final static byte PM_SINGLE_LOOP = 3;

		/**
		 * 播放模式数目
		 */
		public final static byte PM_COUNT = 4;
	}

	public final static class MediaType
	{
		public final static byte LMT_DEFAULT = 0;

		public final static byte LMT_ALLMUSIC = 1;

		public final static byte LMT_ALBUM = 2;

		public final static byte LMT_ARTIST = 3;

		/**
		 * The codes skip values, so they are not contiguous and cannot be used as array indexes.
		 */
		public final static byte LMT_ALBUM_SONG = 10;

		public final static byte LMT_ARTIST_SONG = 11;

		public final static byte LMT_SHOUTCAST = 15;

		public final static byte LMT_CLASSICAL_ARCHIVES = 16;

		public static final byte LMT_VELTABEX = 17;
	}

	public final static class Language
	{
		/**
		 * Codes start at 1, so LANGUAGE_COUNT also equals the highest code.
		 */
		public final static byte LANGUAGE_CHINESE = 1;

		public final static byte LANGUAGE_TRADITIONAL = 2;

		public final static byte LANGUAGE_ENGLISH = 3;

		public final static byte LANGUAGE_COUNT = 3;
	}

	public final static class LocalString
	{
		/**
		 * Fixed key strings; a changed value no longer matches data written under the old one.
		 */
		public final static String LS_LOCAL_DATA = "LocalData";

		public final static String LS_LIST_PREFIX = "Local";

		public final static String LS_PLAY_MODE = "PlayMode";

		public final static String LS_ALL_LIST = "AllList";

		public final static String LS_APPLICATION_LIST = "ApplicationList";

		public final static String LS_APPLICATION_LABLE_LIST = "ApplicationLableList";

		public final static String LS_FAVOURITE_LIST = "FavouriteList";

		public final static String LS_CUSTOM_LIST = "CustomList";

		public final static String LS_RECENT_LIST = "RecentList";

		public final static String LS_CUR_PLAYER_UUID = "CurPlayerUUID";

		public final static String LS_CUR_BACK_IMAGE_ID = "CuBackImageID";

		public final static String LS_RADIO_FAVOURITE_LIST = "RadioFavouriteList";

		public final static String LS_RADIO_CUSTOM = "RadioCustomList";
		public final static String LS_LANGUAGE = "Language";
		public final static String LS_LOCAL_DEVICE = "LocalDevice";
		public final static String LS_PLAYER_NAME = "PlayerName";
		public final static String LS_SERVER_NAME = "ServerName";
	}

	public final static class LocalListName
	{
		/**
		 * Names of the built-in play lists.
		 */
		public final static String LLN_LOCAL = "Music";

		public final static String LLN_FAVORITE = "Favorite";

		public final static String LLN_CUSTOM = "List";

		public final static String LLN_RECENT = "Recent";

		public final static String LLN_APPLICATION = "Application";

		public final static String LLN_SHOUTCAST = "Shoutcast";

		public final static String LLN_RADIO_FAVORITE = "RadioFavorite";

		public final static String LLN_RADIO_CUSTOM = "RadioCustom";

		public final static String LLN_RADIO = "Radio";

		public final static String LLN_CLASSICAL_ARCHIVES = "PrivaZa";

		public static final String LLN_VELTABEX = "Veltabex";

	}

	/**
	 * Gives the language's own name for a known code; any other code, 0 included, returns
	 * "Unknown".
	 */
	public static String getLanguageName(byte language)
	{
		String identity = "Unknown";
		switch (language)
		{
		case Language.LANGUAGE_CHINESE:
		{
			identity = "简体中文";
			break;
		}
		case Language.LANGUAGE_TRADITIONAL:
		{
			identity = "繁體中文";
			break;
		}
		case Language.LANGUAGE_ENGLISH:
		{
			identity = "English";
			break;
		}
		}
		return identity;
	}

	/**
	 * The default before the switch means an out-of-range mode, such as PM_COUNT, shows the
	 * order-play text rather than failing.
	 */
	public static String getPlayModeName(byte mode)
	{
		String modeName = DLNAStrings.getString(R.string.order_play);
		switch (mode)
		{
		case PlayMode.PM_ORDER_PLAY:
		{
			modeName = DLNAStrings.getString(R.string.order_play);
			break;
		}
		case PlayMode.PM_LIST_LOOP:
		{
			modeName = DLNAStrings.getString(R.string.list_loop);
			break;
		}
		case PlayMode.PM_RANDOM_PLAY:
		{
			modeName = DLNAStrings.getString(R.string.random_play);
			break;
		}
		case PlayMode.PM_SINGLE_LOOP:
		{
			modeName = DLNAStrings.getString(R.string.single_loop);
			break;
		}
		}
		return modeName;
	}

	/**
	 * As with the mode name, any unknown mode falls back to the order-play icon.
	 */
	public static int getPlayModeImageId(byte mode)
	{
		int imgId = R.drawable.playmode_order;
		switch (mode)
		{
		case PlayMode.PM_ORDER_PLAY:
		{
			imgId = R.drawable.playmode_order;
			break;
		}
		case PlayMode.PM_LIST_LOOP:
		{
			imgId = R.drawable.playmode_list_loop;
			break;
		}
		case PlayMode.PM_RANDOM_PLAY:
		{
			imgId = R.drawable.playmode_random;
			break;
		}
		case PlayMode.PM_SINGLE_LOOP:
		{
			imgId = R.drawable.playmode_single_loop;
			break;
		}
		}
		return imgId;
	}

	/**
	 * Matches the UPnP AVTransport state names without regard to case; any other name,
	 * TRANSITIONING included, gives TS_OTHER. The argument must not be null, since
	 * equalsIgnoreCase is called on it.
	 */
	public static byte getTransportStateByString(String strState)
	{
		byte state = DLNAPlayerDevice.TransState.TS_OTHER;
		if (strState.equalsIgnoreCase("PLAYING"))
		{
			state = DLNAPlayerDevice.TransState.TS_PLAYING;
		}
		else if (strState.equalsIgnoreCase("PAUSED_PLAYBACK"))
		{
			state = DLNAPlayerDevice.TransState.TS_PAUSED;
		}
		else if (strState.equalsIgnoreCase("STOPPED"))
		{
			state = DLNAPlayerDevice.TransState.TS_STOPPED;
		}

		return state;
	}

	/**
	 * Same mapping as the string version, but from the Cling enum; any state other than the three
	 * listed gives TS_OTHER.
	 */
	public static byte getTransportStateByState(TransportState tState)
	{
		byte state = DLNAPlayerDevice.TransState.TS_OTHER;
		if (tState == TransportState.PLAYING)
		{
			state = DLNAPlayerDevice.TransState.TS_PLAYING;
		}
		else if (tState == TransportState.PAUSED_PLAYBACK)
		{
			state = DLNAPlayerDevice.TransState.TS_PAUSED;
		}
		else if (tState == TransportState.STOPPED)
		{
			state = DLNAPlayerDevice.TransState.TS_STOPPED;
		}

		return state;
	}

	/**
	 * Formats a count of seconds as clock text. The hour field appears only from 3600 seconds up:
	 * 3725 gives "01:02:05", while 125 gives "02:05".
	 */
	public static String getPositionText(int target)
	{
		String text;

		if (target / 3600 >= 1)
		{
			text = String.format(Locale.ENGLISH, "%02d:%02d:%02d", target / 3600, (target % 3600) / 60,
					(target % 60));
		}
		else
		{
			text = String.format(Locale.ENGLISH, "%02d:%02d", (target % 3600) / 60, (target % 60));
		}
		return text;
	}

	/**
	 * Parses "H:MM:SS" text back to whole seconds; the seconds field may have a fraction, which is
	 * cut off. "01:02:05.5" gives 3600 + 120 + 5 = 3725. Null gives 0. The text must have at least
	 * three colon-separated numeric fields, or indexing or number parsing throws.
	 */
	public static int getPositionInt(String target)
	{
		int position = 0;
		if (target != null)
		{
			String[] stringArray = target.split(":");
			position = Integer.valueOf(stringArray[0]) * 3600 + Integer.valueOf(stringArray[1]) * 60
					+ (int) Float.valueOf(stringArray[2]).floatValue();
		}
		return position;
	}

	public static int dip2px(Context context, float dpValue)
	{
		// Adding 0.5 before the int cast rounds a positive result to the nearest pixel: 3 dp at
		// density 1.5 is 4.5, plus 0.5 gives 5.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue)
	{
		// The inverse of dip2px, rounding the same way.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Returns the versionName of this package, or null if it cannot be read.
	 */
	public static String getAppVersion(Context context)
	{
		String appVersionName = null;
		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo pif = pm.getPackageInfo(context.getPackageName(), 0);
			appVersionName = pif.versionName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			appVersionName = null;
		}

		return appVersionName;
	}

	public static InetAddress getLocalIpAddress(Context context)
	{
		InetAddress ip = null;
		// On API level 7 and below, scans every network interface and returns the first address
		// that is not loopback, which may be IPv6. Null is returned if none is found or the scan
		// fails.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
		{
			try
			{
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				while (en.hasMoreElements())
				{
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
					{
						ip = enumIpAddr.nextElement();
						if (!ip.isLoopbackAddress())
						{
							return ip;
						}
					}
				}
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}
			// no non-loopback address found
			ip = null;
		}
		else
		{
			// On later versions, only the Wi-Fi connection's address is used.
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddr = wifiInfo.getIpAddress();
			String ipStr = String.format(Locale.ENGLISH, "%d.%d.%d.%d", (ipAddr & 0xff), (ipAddr >> 8 & 0xff),
					(ipAddr >> 16 & 0xff), (ipAddr >> 24 & 0xff));
			try
			{
				// A dotted numeric literal is parsed directly, without a name lookup.
				ip = InetAddress.getByName(ipStr);
			}
			catch (UnknownHostException e)
			{
				e.printStackTrace();
				ip = null;
			}
			return ip;
		}

		return ip;
	}

	// 获取中文拼音首字母
	public static String getAlphabet(String str)
	{
		// Lower case without tone marks, so a character such as 音 gives "yin" and the result is
		// "y".
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		String pinyin = "";
		try
		{
			// Only the first character is read, and for a character with several readings only the
			// first reading is used. The string must not be empty.
			pinyin = PinyinHelper.toHanyuPinyinStringArray(str.charAt(0), format)[0].substring(0, 1);
		}
		catch (BadHanyuPinyinOutputFormatCombination e)
		{
			e.printStackTrace();
		}

		return pinyin;
	}
}
