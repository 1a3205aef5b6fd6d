/*
 * Collects fixed strings and codes: the preference file and key names for saved login data,
 * request URLs for the catalog service, and byte codes for the page an activity is showing.
 */
package cn.com.privaza.global;

public class ConstantCA {
	static public class LoginPreference {
		final static String PreferenceName = "CAData";
		final static String CAUser = "CAUser";
		final static String CAPassword = "CAPassword";
	}

	public class HttpUrl {
		final static public String BaseUrl = "https://secure.privaza.com/ajax/cma-api-2.json?";
		final static public String ImageBaseUrl = "https://secure.privaza.com/";
		final static public String Get_Creators = HttpUrl.BaseUrl + "action=creators";
		/**
		 * Each of these prefixes ends with an open query parameter, so the caller appends the
		 * composer, category or work id directly to the string.
		 */
		final static public String Get_Categories_By_ComposerId = HttpUrl.BaseUrl + "mode=library&action=work&composer_id=";
		final static public String Get_Categories_By_Category_Id = HttpUrl.BaseUrl + "mode=library&action=work&category_id=";
		final static public String Get_Performance_By_Category_Id = HttpUrl.BaseUrl + "mode=library&action=perf&work_id=";
		/**
		 * A stream request is built as Head + performance id + End + access token; for example,
		 * Head + "42" + End + token.
		 */
		final static public String Get_Performance_By_PerformanceId_Head = HttpUrl.BaseUrl + "action=get_stream&performance_id=";
		final static public String Get_Performance_By_PerformanceId_End = "&sp=7" + "&access_token=";
	}
    
    public class ActivityCurrentPageType {
    	final static public byte PT_COMPOSER = 1;
    	final static public byte PT_CategoriesC = 2;
    	final static public byte PT_CategoriesW = 3;
    	final static public byte PT_Track = 4;
    }
}
