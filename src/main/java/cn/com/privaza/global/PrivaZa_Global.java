/*
 * A process-wide singleton that holds the session's access token, login email and password, and
 * the loaded composer list. It also saves and reads the email and password through a private
 * SharedPreferences file. SetLoginData writes whatever the email and password fields hold when it
 * is called, so SetEmail and SetPassword must come first. GetLoginData reads the saved values back
 * without touching the fields.
 */
package cn.com.privaza.global;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.privaza.entity.ComposerCA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivaZa_Global {
	private static PrivaZa_Global CAInstance = null;
	private String accessToken;
	private String email;
	private String password;
	public List<ComposerCA> composerList = new ArrayList<ComposerCA>();
	
	private PrivaZa_Global() {
		
	}
	
	/**
	 * Synchronized so that two threads making the first call cannot create two instances; the
	 * other accessors are not synchronized.
	 */
	static public synchronized PrivaZa_Global GetInstance() {
		if (CAInstance == null) {
			CAInstance = new PrivaZa_Global();
		}
		
		return CAInstance;
	}
	
	public String GetAccessToken()
	{
		return this.accessToken;
	}
	
	public String GetEmail()
	{
		return this.email;
	}
	
	public String GetPassword() {
		return this.password;
	}
	
	public void SetAccessToken(String token) {
		accessToken = token;
	}
	
	public void SetEmail(String email) {
		this.email = email;
	}
	
	public void SetPassword(String password) {
		this.password = password;
	}
	
	public Map<String, String> GetLoginData(Context mContext) {
		Map<String, String> appData = new HashMap<String, String>();
		SharedPreferences settings;
		settings = mContext.getSharedPreferences(ConstantCA.LoginPreference.PreferenceName, Context.MODE_PRIVATE);
		if (settings != null) {
			String user = settings.getString(ConstantCA.LoginPreference.CAUser, null);
			String pwd = settings.getString(ConstantCA.LoginPreference.CAPassword, null);
			if (user == null || pwd == null) {
				// Returns null rather than a partial map when either value was never saved.
				// Otherwise the map has the keys "user" and "password".
				appData = null;
			} else {
				appData.put("user", user);
				appData.put("password", pwd);
			}
		} else {
			appData = null;
		}
		
		return appData;
	}
	
	public void SetLoginData(Context mContext) {
		SharedPreferences settings;
		settings = mContext.getSharedPreferences(ConstantCA.LoginPreference.PreferenceName, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor et = settings.edit();
			et.putString(ConstantCA.LoginPreference.CAUser, this.email);
			et.putString(ConstantCA.LoginPreference.CAPassword, this.password);
			// commit writes synchronously and returns only after the preference file has been
			// updated.
			et.commit();
		}
	}
}
