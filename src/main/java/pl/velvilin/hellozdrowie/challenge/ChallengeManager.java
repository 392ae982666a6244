package pl.velvilin.hellozdrowie.challenge;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseArray;

import pl.velvilin.hellozdrowie.MainActivity;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;
import pl.velvilin.hellozdrowie.util.Const;
import pl.velvilin.hellozdrowie.util.Utils;

/**
 * Zarzadza stanem przyjetych wyzwan uzytkownika na podstawie danych z bazy
 */
public class ChallengeManager {
	private static final String TAG = "ChallengeManager";
	/**
	 * Created lazily with double-checked locking. Volatile makes the fully built instance visible
	 * to other threads.
	 */
	private volatile static ChallengeManager sInstance = null;
	/**
	 * Keyed by challenge id. It is static, so it outlives any one activity and is shared across
	 * activity changes.
	 */
	private static SparseArray<ChallengeStatus> sChallengesStatus = null; // lista statusow wyzwan
	
	/**
	 * The column order is fixed. ChallengeManagerProcessor reads columns by index (_id is 0, url
	 * is 8), so reordering here breaks its index constants.
	 */
	public static String[] PROJECTION_STEPS = { 
			"_id",
			"step_id",
			"confirmed",
			"user_failed",
			"from_time",
			"to_time",
			"position",
			"challenge_id",
			"url"
	};
	
	private MainActivity mMainActivity;
	private LoaderManager mMainLoaderManager;
	
	private Object mLock = new Object();

	private ChallengeManager() {
		
	}
	
	public static ChallengeManager getInstance() {
		if (sInstance == null) {
			synchronized(ChallengeManager.class) {
				if (sInstance == null) {
					sInstance = new ChallengeManager();
				}
				sChallengesStatus = new SparseArray<ChallengeStatus>();
			}
		}
		return sInstance;
	}
	
	/** Inicjalizacja na starcie 
	 * @param activity */
	public void onStart(FragmentActivity activity) {
		// A different activity destroys and replaces the loader so results reach the new
		// MainActivity. The same activity only restarts the query. Loader id 10001 must match
		// here, in onDestroy, in updateStatus and in the callback. The activity must be a
		// MainActivity because of the cast.
		if (activity != null) {
			if (mMainActivity != activity) {
				// nowy loader
				mMainActivity = (MainActivity)activity;
				
				// poprzedni loader, zniszczyc
				if (mMainLoaderManager != null) {
					mMainLoaderManager.destroyLoader(Const.USER_CHALLENGES_STATUSES_LOADER_ID);
					mMainLoaderManager = mMainActivity.getSupportLoaderManager();
					mMainLoaderManager.restartLoader(Const.USER_CHALLENGES_STATUSES_LOADER_ID, null, new ChallengeLoaderCallback());
				} else {
					mMainLoaderManager = mMainActivity.getSupportLoaderManager();
					mMainLoaderManager.initLoader(Const.USER_CHALLENGES_STATUSES_LOADER_ID, null, new ChallengeLoaderCallback());
				}
			} else {
				// lider pozostaje, rozp. nowy task
				if (mMainLoaderManager == null) {
					mMainLoaderManager = mMainActivity.getSupportLoaderManager();
					mMainLoaderManager.initLoader(Const.USER_CHALLENGES_STATUSES_LOADER_ID, null, new ChallengeLoaderCallback());
				} else {
					mMainLoaderManager.restartLoader(Const.USER_CHALLENGES_STATUSES_LOADER_ID, null, new ChallengeLoaderCallback());
				}
			}
		} else {
			Log.d(TAG, "Must init with Fragment Activity instance");
		}
	}
	
	public void onDestroy() {
		if (mMainLoaderManager != null) {
			mMainLoaderManager.destroyLoader(Const.USER_CHALLENGES_STATUSES_LOADER_ID);
			mMainLoaderManager = null;
		}
		mMainActivity = null;
		
	}
	

	/**
	 * Ponownie laduje dane wyzwan i przelicza ich stan
	 */
	public void updateStatus() {
		// Valid only between onStart and onDestroy. Outside that window the loader manager is
		// null.
		mMainLoaderManager.restartLoader(Const.USER_CHALLENGES_STATUSES_LOADER_ID, null, new ChallengeLoaderCallback());
	}
	
	private boolean updateStatus(Cursor data) {
		long now = Utils.getTimeNow()/1000; // czas w sekundach
		return updateStatus(now, data);
	}
	
	/**
	 * Uaktualnia stan wyzwan, wystawiajac flage definicji i statusa
	 * @param time
	 * @param data
	 * @return true -- w przypadku zmiany definicji lub statusu jakiegos wyzwania
	 */
	private boolean updateStatus(long time, Cursor data) {
		// Processing and saving share one lock with clearData, so a clear cannot run between the
		// status update and its save.
		synchronized(mLock) {
			boolean changed = false;
			if (data != null) {
				changed = ChallengeManagerProcessor.processUserChallenges(sChallengesStatus, data, time);
			}
			
			if (changed) {
				// A new persister per save starts with an empty operation list. Every known status
				// is written, not only the changed ones.
				ChallengeManagerPersister persister = new ChallengeManagerPersister(mMainActivity);
				persister.persistAll(sChallengesStatus);
			}
			
			return changed;
		}
	}
	
	/** Zwraca stan dla id wyzwania z listy stanow wyzwan
	 * 
	 */
	public ChallengeStatus getStatus(int id) {
		return sChallengesStatus.get(id);
	}

	/** Zwraca true jesli istnieje choc jedno wyzwanie na liscie, niezaleznie od statusu
	 * 
	 */
	public boolean isAnyChallengesTaken() {
		return sChallengesStatus.size() > 0;
	}
	
	/** Zwraca liczbe przyjetych wyzwan (na liscie), niezaleznie od statusu
	 * 
	 */
	public int countTakenChallenges() {
		return sChallengesStatus.size();
	}

	/** Wyczysci stan wyzwan
	 * 
	 */
	public void clearData() {
		synchronized(mLock) {
			sChallengesStatus.clear();
			// Without an activity there is no context to reach the provider, so only the in-memory
			// state is cleared.
			if (mMainActivity != null) {
				// usunie zapisane statusy wyzwan
				ChallengeManagerPersister persister = new ChallengeManagerPersister(mMainActivity);
				persister.clearAll();
			}
		}
	}
	
	
    
    /** Callback do pobrania danych dla kursora
     * 
     */
    private class ChallengeLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			
			Loader<Cursor> loader = null;
			Uri uri = null;
			// Only id 10001 gets a loader. Any other id returns null.
			uri = ChallengeContract.UserChallengeStep.CONTENT_URI.buildUpon().appendEncodedPath("user_challenges").build();
			
			if (id == Const.USER_CHALLENGES_STATUSES_LOADER_ID) { // status
				loader = new CursorLoader(mMainActivity, uri, PROJECTION_STEPS, null, null, null);
			}
			
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if (loader.getId() == Const.USER_CHALLENGES_STATUSES_LOADER_ID) { // status
				// A null cursor leaves both memory and storage unchanged.
				updateStatus(data);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			
		}
    	
    }
}
