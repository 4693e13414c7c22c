/*
 * Static helpers that store and read session data in one private SharedPreferences file. A session
 * counts as logged in when an API key is stored. Access and refresh tokens live beside it, and the
 * API v2 values (login flag, user id, token) are only read here. Each write opens an editor and
 * uses commit, which writes synchronously; its boolean result is ignored. destroySession clears
 * the whole file, tokens included.
 */
package com.torvirel.wepopp.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionHelpers {
	
	public static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	
	public static final String ANDROID_DEVICE_TOKEN = "registration_id";
	
	// Shared pref mode
	public static final int PRIVATE_MODE = 0;
	
	// Sharedpref file name
	public static final String PREF_NAME = "WePoppSessionPref";

	public static final String NOTIFIABILITY = "Notif";
	public static final int NOTIFIABLE_OK = 0;
	public static final int NOTIFIABLE_FAIL = 1;
	public static final int NOTIFIABLE_UNCHECKED = 2;
	public static int isNotifiable;
	
    /**
     * The key is private, and the methods here only read it, so checkLoginForAPIV2 returns false
     * unless another class writes this flag under the same name.
     */
    private static final String IS_LOGIN = "IsLoggedIn";
    
	public static final String KEY_API_KEY = "WePoppApiKey";
	
	public static final String KEY_GOOGLE_ACCESS_TOKEN = "GoogleAccessToken";
	
	public static final String KEY_GOOGLE_REFRESH_TOKEN = "GoogleRefreshToken";
	
	/**
	 * Create login session
	 * */
	public static void createSession(String apiKey, Context wpContext){
		// Get Shared preferences
        SharedPreferences pref = wpContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
		SharedPreferences.Editor editor = pref.edit();
		// Storing wepoppApiKey in pref
		editor.putString(KEY_API_KEY, apiKey);
		// commit changes
		editor.commit();
	}	
	/**
	 * Get stored session data
	 * */
	public static String getApiKey(Context wpContext){
		SharedPreferences pref = wpContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
		// Returns null when no key has been stored or after destroySession.
		return pref.getString(SessionHelpers.KEY_API_KEY, null);
	}

	
	/**
	 * Clear session details
	 * */
	public static void destroySession(Context wpContext){
		// Get Shared preferences
        SharedPreferences pref = wpContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
		SharedPreferences.Editor editor = pref.edit();
		// Clearing all data from Shared Preferences
		editor.clear();
		// commit changes
		editor.commit();
	}
	
	/**
	 * Logged in when an API key is stored
	 * */
	public static boolean checkLogin(Context wpContext)
	{
		// Any stored non-null value counts as logged in; the key's content is not checked.
		return (getApiKey(wpContext) != null);
	}
	
	
	/**
	 * Both tokens are written in one commit, so a reader never sees one updated without the other.
	 */
	public static void setGoogleSession(String accessToken, String refreshToken, Context wpContext){
		// Get Shared preferences
        SharedPreferences pref = wpContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_GOOGLE_ACCESS_TOKEN, accessToken);
		editor.putString(KEY_GOOGLE_REFRESH_TOKEN, refreshToken);
		editor.commit();
	}	
	public static String getGoogleAccessToken(Context wpContext){
		SharedPreferences pref = wpContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
		return pref.getString(SessionHelpers.KEY_GOOGLE_ACCESS_TOKEN,null);
	}
	public static String getGoogleRefreshToken(Context wpContext){
		SharedPreferences pref = wpContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
		return pref.getString(SessionHelpers.KEY_GOOGLE_REFRESH_TOKEN,null);
	}
	/**
	 * Unlike the other helpers this is an instance method, so callers need a SessionHelpers
	 * object; it removes only the two token keys and leaves the API key and login state in place.
	 */
	public void clearGmailSession(Context wpContext) {
		SharedPreferences pref = wpContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(SessionHelpers.KEY_GOOGLE_ACCESS_TOKEN);
		editor.remove(SessionHelpers.KEY_GOOGLE_REFRESH_TOKEN);
		editor.commit();
	}
	
	public static boolean checkLoginForAPIV2(Context wpContext)
	{	
		SharedPreferences pref = wpContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
		return pref.getBoolean(IS_LOGIN, false);
	}
	public static long APIV2userId(Context wpContext)
	{	
		SharedPreferences pref = wpContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
		// Returns -1 when no user id is stored.
		return pref.getLong("UserId", -1);
	}
	public static String APIV2userToken(Context wpContext)
	{	
		SharedPreferences pref = wpContext.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
		// Returns null when no token is stored.
		return pref.getString("UserToken", null);
	}
}
