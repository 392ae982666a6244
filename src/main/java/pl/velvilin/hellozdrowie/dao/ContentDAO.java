/*
 * Shared base for the DAO singletons. It holds the Context given to init, which must be called
 * before anything uses getContext. Subclasses with a positive loader id also get a cursor loader,
 * and the first row's column 0 of its result is compared with getGlobalLastTimestamp to set the
 * end-reached flag. getPhotoUrl derives size variants of a photo URL by inserting a suffix before
 * the last dot.
 */
package pl.velvilin.hellozdrowie.dao;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;

/**
 * Super class for DAO classes.
 */
public abstract class ContentDAO implements LoaderManager.LoaderCallbacks<Cursor> {
    private Context mContext;
    private boolean mEndReached;

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_MID = 1;
    public static final int TYPE_SMALL = 2;
    public static final int TYPE_THUMBNAIL = 3;

    public void init(FragmentActivity activity) {
        mContext = activity;
        // The base id is 0, so only subclasses overriding getLoaderId get a loader; restartLoader
        // starts a fresh load on every init.
        if (getLoaderId() > 0) {
            activity.getSupportLoaderManager().restartLoader(getLoaderId(), null, this);
        }
    }

    public void clearUserData() {}

    protected int getLoaderId() {
        return 0;
    }
    protected long getGlobalLastTimestamp() {
        return 0;
    }

    public boolean isEndReached() {
        return mEndReached;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Interface used to report the result of some operation initiated
     * by DAO class.
     */
    public interface Callback {
        /**
         * Defines what to do in case of error.
         */
        void onError(HelloRequestError error);
        /**
         * Defines what to do in case of success.
         * 
         * @param rowsAffected number of rows affected
         */
        void onCompleted(int rowsAffected);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor leaves mEndReached unchanged.
        if (data.moveToNext()) {
            long timestamp = data.getLong(0);
            // With global timestamp G, an oldest row at G or earlier marks the end.
            mEndReached = timestamp <= getGlobalLastTimestamp();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mEndReached = false;
    }

    /**
     * Returns photo url of specified {@code type}.
     */
    public static String getPhotoUrl(String url, int type) {
        // TYPE_MID turns photos/x.jpg into photos/x_mid.jpg, and TYPE_NORMAL returns the URL as
        // given. A URL with no dot makes lastIndexOf return -1, and append then throws.
        if (type != TYPE_NORMAL) {
            StringBuilder result = new StringBuilder();
            result.append(url, 0, url.lastIndexOf('.'));
            switch (type) {
            case TYPE_MID:
                result.append("_mid");
                break;
            case TYPE_SMALL:
                result.append("_small");
                break;
            case TYPE_THUMBNAIL:
                result.append("_thumb");
                break;
            }
            result.append(url.substring(url.lastIndexOf('.')));
            url = result.toString();
        }
        return url;
    }
}
