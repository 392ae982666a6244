package pl.velvilin.hellozdrowie.dao.logic;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import pl.velvilin.android.common.Unipass;

/**
 * Holds the signed-in User for the app. Session state and access token are not stored here; they
 * are read from Unipass each time. The whole object is written into a Bundle by saveSession.
 */
public class Session implements Serializable {
   private final static String TAG = "Session";
   private static final String SESSION_BUNDLE_SAVE_KEY = "pl.hellozdrowie.dao.logic.Session.saveSessionKey";
   private static final long serialVersionUID = -1636438235641910766L;
   /**
    * Shared by every Session and set only once. Static fields are not serialized, so a restored
    * session uses whatever context was set first.
    */
   private static Context staticContext;
   private static Session sActiveSession;

   private User mUser;

   /**
    * Instantiates a new session with the current context. Use this method if this session will be made active.
    *
    * @param currentContext
    *           The Context to use by default for this session.
    */
   public Session(Context currentContext){
      initializeStaticContext(currentContext);
      mUser = User.load(currentContext);
   }

   public static Session getActiveSession() {
      return sActiveSession;
   }

   /**
    * Sets the active session.
    *
    * @param session
    *           The session to make active.
    */
   public static void setActiveSession(final Session session) {
      sActiveSession = session;
   }

   /**
    * Restore a Session that was saved in a Bundle.
    *
    * @param context
    *           The application context to use for the restored session.
    * @param savedSession
    *           The Bundle containing the saved session.
    * @return The restored Session, or null if it could not be restored.
    */
   public static Session restoreSession(Context context,Bundle savedSession) {
      Session session = null;

      if (savedSession != null) {
         // Sets the shared context before deserializing, so the restored session can reach Unipass
         // and preferences.
         initializeStaticContext(context);

         byte[] buffer = savedSession.getByteArray(SESSION_BUNDLE_SAVE_KEY);

         if (buffer != null) {
            ByteArrayInputStream input = new ByteArrayInputStream(buffer);
            try {
               ObjectInputStream ois = new ObjectInputStream(input);
               // mUser comes back from the serialized bytes, not from preferences. Any read
               // failure is logged and the method returns null.
               session = (Session) ois.readObject();
               initializeStaticContext(context);
            } catch (ClassNotFoundException e) {
               Log.w(TAG, "Unable to restore session", e);
            } catch (IOException e) {
               Log.w(TAG, "Unable to restore session.", e);
            }
         }
      }
      return session;
   }

   /**
    * Saves a Session into a Bundle for later use with restoreSession. Nothing is saved if the Bundle already
    * contains a session.
    *
    * @param session
    *           The Session to save.
    * @param bundle
    *           The Bundle to save it to.
    */
   public static void saveSession(Session session, Bundle bundle) {
      if (bundle != null && session != null) {
         // The first saved session wins; an existing entry under this key is never overwritten.
         if (!bundle.containsKey(SESSION_BUNDLE_SAVE_KEY)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
               ObjectOutputStream oos = new ObjectOutputStream(output);
               oos.writeObject(session);
            } catch (IOException e) {
               // The checked IOException is rethrown unchecked, so callers of saveSession need no
               // try block.
               throw new FacebookException("Unable to save session.", e);
            }
            bundle.putByteArray(SESSION_BUNDLE_SAVE_KEY, output.toByteArray());
         }
      }
   }

   private static void initializeStaticContext(Context currentContext) {
      // Only the first non-null context is kept; later calls do nothing. The application context
      // is preferred when there is one.
      if ((currentContext != null) && (staticContext == null)) {
         Context applicationContext = currentContext.getApplicationContext();
         staticContext = (applicationContext != null) ? applicationContext : currentContext;
      }
   }

   /**
    * Closes the session and removes the stored user data.
    */
   public void close() {
      // Removes the stored user from preferences, then clears the field. A second call finds mUser
      // null and does nothing.
      if (mUser != null) {
         mUser.release(staticContext);
      }
      mUser = null;
   }

   /**
    * Returns the state of this Session object.
    *
    * @return The current state of the session.
    */
   public State getSessionState() {
      Unipass unipass = Unipass.getInstance(staticContext);
      // Only ACTIVE or CLOSED is ever returned here, never CREATED.
      return unipass.isSessionValid() ? State.ACTIVE : State.CLOSED;
   }

   /**
    * Returns the User object assigned to the session
    *
    * @return User, or null if none is assigned
    */
   public User getUser() {
      return mUser;
   }

   /**
    * Sets the given User object for the session.
    *
    * @param user
    *           The User object retrieved from the API.
    */
   void setUser(User user) {
      // Passing null clears the field but leaves any previously saved preference values in place.
      mUser = user;
      if (mUser != null) {
         mUser.save(staticContext);
      }
   }

   /**
    * Returns the access token for this session object
    *
    * @return The access token
    */
   String getAccessToken() {
      Unipass unipass = Unipass.getInstance(staticContext);
      return unipass.getAccessToken();
   }

   /**
    * Returns a string representation of the Session, including the access token and the state.
    */
   @Override
   public String toString() {
      return "Session " + getSessionState() + "; access token: " + getAccessToken();
   }

   /**
    * Enumeration describing the current state of a Session.
    */
   public enum State {
      /**
       * The session has been initialized but not opened.
       */
      CREATED,
      /**
       * The session has an open token.
       */
      ACTIVE,
      /**
       * The session has been closed and cannot be used.
       */
      CLOSED,
   }
}
