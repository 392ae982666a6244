/*
 * Stand-in for the Unipass sign-in library (pl.velvilin.android.common), a sign-in service that
 * cannot be had here. It keeps the access token in SharedPreferences: a session is valid while a
 * token is stored.
 */
package pl.velvilin.android.common;

import android.content.Context;
import android.content.SharedPreferences;

public class Unipass {

	private static final String PREFS = "unipass";
	private static final String KEY_TOKEN = "access_token";

	private static Unipass sInstance;

	private final SharedPreferences mPrefs;

	private Unipass(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized Unipass getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Unipass(context);
		}
		return sInstance;
	}

	public boolean isSessionValid() {
		return getAccessToken() != null;
	}

	public String getAccessToken() {
		return mPrefs.getString(KEY_TOKEN, null);
	}

	void setAccessToken(String token) {
		mPrefs.edit().putString(KEY_TOKEN, token).commit();
	}

	public void logout(Context context) {
		mPrefs.edit().remove(KEY_TOKEN).commit();
	}
}
