/*
 * Holds a user's profile, filled either from a JSON object or from the app's default
 * SharedPreferences, and writes it back there under fixed "user_" keys. save, load and release
 * must use the same key names; Session calls load when it is built, save when a user is set and
 * release when it is closed. load returns null until a save has written "user_uuid", so a stored
 * user exists only between a save and a release.
 */
package pl.velvilin.hellozdrowie.dao.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
   private static final long serialVersionUID = 4877192943349361355L;

   private String mUuid;
   private String mFirstName;
   private String mLastName;
   private String mUserName;
   private String mName;
   private String mPhotoUrl;
   private int mPoints;
   private String mRank;

   /**
    * Each getString or getInt throws JSONException when its key is absent, so a partial JSON
    * object yields no User at all.
    */
   public User(JSONObject json) throws JSONException {
      mUuid = json.getString("uuid");
      mFirstName = json.getString("first_name");
      mLastName = json.getString("last_name");
      mUserName = json.getString("username");
      mName = json.getString("name");
      mPhotoUrl = json.getString("photo");
      mPoints = json.getInt("points");
      mRank = json.getString("rank");
   }

   /**
    * Used only by load, which fills the fields directly.
    */
   private User() {
   }

   /**
    * @return UUID of the user
    */
   public String getUuid() {
      return mUuid;
   }

   /**
    * @return First name of the user
    */
   public String getFirstName() {
      return mFirstName;
   }

   /**
    * @return Last name of the user
    */
   public String getLastName() {
      return mLastName;
   }

   /**
    * @return User name of the user
    */
   public String getUserName() {
      return mUserName;
   }

   /**
    * @return Full name of the user
    */
   public String getName() {
      return mName;
   }

   /**
    * @return URL of the user profile image
    */
   public String getPhotoUrl() {
      return mPhotoUrl;
   }

   /**
    * @return Number of points that user have colected
    */
   public int getPoints() {
      return mPoints;
   }

   public String getRank() {
      return mRank;
   }

   void save(Context context) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putString("user_uuid", mUuid);
      editor.putString("user_first_name", mFirstName);
      editor.putString("user_last_name", mLastName);
      editor.putString("user_user_name", mUserName);
      editor.putString("user_name", mName);
      editor.putString("user_photo", mPhotoUrl);
      editor.putInt("user_points", mPoints);
      editor.putString("user_rank", mRank);
      // commit writes synchronously, so a load right after save sees the new values.
      editor.commit();
   }

   static User load(Context context) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      if (sharedPref == null) {
         return null;
      }
      // Only the uuid key decides whether a stored user exists; any other missing field falls back
      // to null, and points fall back to 0.
      if (!sharedPref.contains("user_uuid")) {
         return null;
      }
      User user = new User();
      user.mUuid = sharedPref.getString("user_uuid", null);
      user.mFirstName = sharedPref.getString("user_first_name", null);
      user.mLastName = sharedPref.getString("user_last_name", null);
      user.mUserName = sharedPref.getString("user_user_name", null);
      user.mName = sharedPref.getString("user_name", null);
      user.mPhotoUrl = sharedPref.getString("user_photo", null);
      user.mPoints = sharedPref.getInt("user_points", 0);
      user.mRank = sharedPref.getString("user_rank", null);
      return user;
   }

   /**
    * Removes the same eight keys that save writes, so a later load returns null.
    */
   public void release(Context context) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.remove("user_uuid");
      editor.remove("user_first_name");
      editor.remove("user_last_name");
      editor.remove("user_user_name");
      editor.remove("user_name");
      editor.remove("user_photo");
      editor.remove("user_points");
      editor.remove("user_rank");
      editor.commit();
   }
}
