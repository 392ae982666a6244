/*
 * Fetches challenges from the server and stores them through the content provider. Each request
 * method builds a Request carrying a RequestCallback. On success, the callback parses the JSON on
 * an AsyncTask, queues operations through addChallenge and applies them as one batch. It then
 * either resends the request for an earlier range when a paging result is empty, or reports the
 * count to the caller's Callback. mPendingRequest, guarded by mLock, stops a second requestForMore
 * while one is in flight, and init must be called first because every database path uses
 * getContext.
 */
package pl.velvilin.hellozdrowie.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.util.ArrayList;
import java.util.List;

import pl.velvilin.hellozdrowie.challenge.ChallengeParser;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Request;
import pl.velvilin.hellozdrowie.dao.logic.Response;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.model.Challenge;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;
import pl.velvilin.hellozdrowie.util.Const;

/**
 * Singleton DAO class used to fetch Challenge-related data either from network
 * and querying DB content.
 */
public class ChallengesDAO extends BaseChallengesDAO {
    private static final String TAG = "ChallengesDAO";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile ChallengesDAO sInstance;

    /**
     * Single column, because ContentDAO.onLoadFinished reads column 0 as the timestamp.
     */
    public static final String[] PROJECTION = new String[] {
        "publicate_at"
    };

    private static final long MONTH = 2678400L;
    /**
     * Passed negated to Request.addToFrom before each retry of an empty page.
     */
    private static final long PAGE_TIME = 2 * MONTH;

    /**
     * Set only by a non-top-10 requestForMore and cleared only by that request's callback chain,
     * on error or once it stops retrying.
     */
    private boolean mPendingRequest;
    private Object mLock = new Object();

    private class RequestCallback implements Request.Callback {
        private ContentDAO.Callback mCallback;
        private boolean mTop10;
        private boolean mListRequest;
        /**
         * Retries left for empty results. DO_NOT_REPEAT disables both retrying and clearing
         * mPendingRequest, and requestForMore passes 100, so one call may send up to 101 requests.
         */
        private int mRepeatIfEmpty;

        private static final int DO_NOT_REPEAT = -1;

        public RequestCallback(ContentDAO.Callback callback, boolean top10, boolean listRequest) {
            mCallback = callback;
            mTop10 = top10;
            mListRequest = listRequest;
            mRepeatIfEmpty = DO_NOT_REPEAT;
        }

        // XXX if listRequest = false and repeatIfEmpty > -1 then
        // something is wrong.
        public RequestCallback(ContentDAO.Callback callback, boolean top10, boolean listRequest, int repeatIfEmpty) {
            mCallback = callback;
            mTop10 = top10;
            mListRequest = listRequest;
            mRepeatIfEmpty = repeatIfEmpty;
        }

        @Override
        public void onCompleted(final Response response) {
            // The lock covers only dispatch; parsing and the database batch run later on the
            // AsyncTask.
            synchronized (mLock) {
                HelloRequestError error = response.getError();
                if (error != null) {
                    // An error ends the paging chain, so the pending flag is released before the
                    // caller is told.
                    if (mRepeatIfEmpty > DO_NOT_REPEAT && mListRequest) {
                        mPendingRequest = false;
                    }
                    if (mCallback != null) {
                        mCallback.onError(error);
                    }
                } else {
                    AsyncTask<Response, Void, Integer> task = new AsyncTask<Response, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Response... params) {
                            // Kept off the main thread because it parses JSON and issues provider
                            // queries and a batch.
                            return handleChallengesResponse(response, mTop10, mListRequest);
                        }

                        @Override
                        protected void onPostExecute(Integer rowCount) {
                            // Retries only a genuinely empty page. A failed parse returns -1,
                            // which skips the retry and reaches onCompleted as the row count. A
                            // retry shifts the response's own Request by PAGE_TIME and sends it
                            // again.
                            if (mRepeatIfEmpty > 0 && rowCount == 0) {
                                mRepeatIfEmpty--;
                                Request request = response.getRequest();
                                request.addToFrom(-PAGE_TIME);
                                request.executeAsync();
                            } else {
                                if (mRepeatIfEmpty > DO_NOT_REPEAT && mListRequest) {
                                    mPendingRequest = false;
                                }
                                if (mCallback != null) {
                                    mCallback.onCompleted(rowCount);
                                }
                            }
                        }
                    };
                    task.execute(response);
                }
            }
        }
    }

    /**
     * Does not set the Context; init must run before any request or query method.
     */
    public static ChallengesDAO getInstance() {
        if (sInstance == null) {
            synchronized (ChallengesDAO.class) {
                if (sInstance == null) {
                    sInstance = new ChallengesDAO();
                }
            }
        }
        return sInstance;
    }

    private ChallengesDAO() {};

    @Override
    protected int getLoaderId() {
        return Const.CHALLENGE_LAST_TIMESTAMP_LOADER_ID;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads only the oldest challenge stored by a list request, by appending LIMIT 1 to the
        // sort order. ContentDAO compares its timestamp with getGlobalLastTimestamp.
        String selection = "meta_visible_on_list=1";
        return new CursorLoader(getContext(), ChallengeContract.Challenge.CONTENT_URI, PROJECTION, selection,
                null, "publicate_at ASC LIMIT 1");
    }

    @Override
    protected long getGlobalLastTimestamp() {
        // onLoadFinished marks the end reached once the oldest listed challenge is at or before
        // this value.
        return 1338588000L;
    }

    public boolean isPendingRequest() {
        synchronized (mLock) {
            return mPendingRequest;
        }
    }

    /**
     * Sends new challenges request.
     * Request has no <code>from</code> value
     * set if there are <code>0</code> challenges in DB or
     * <code>from</code> value equal to the newest challenge
     * <code>publicate_at</code> otherwise.
     *
     * @param top10 whether to retrieve challenges from top 10 or all
     */
    public void requestForNew(Session session, boolean top10, final Callback callback) {
        synchronized (mLock) {
            long timestamp = 0;
            String[] projection = new String[] { "publicate_at" };
            Cursor c = getContext().getContentResolver().query(ChallengeContract.Challenge.CONTENT_URI, projection,
                    "meta_visible_on_list=1", null,
                    "publicate_at DESC LIMIT 1");
            try {
                // With no listed challenges the timestamp stays 0.
                if (c.moveToNext()) {
                    timestamp = c.getLong(0);
                }
            } finally {
                c.close();
            }
    
            // Top-10 requests ignore the timestamp and neither set nor clear mPendingRequest.
            if (top10) {
                Request.newGetChallengesTop10Request(session, new RequestCallback(callback, true, true)).executeAsync();
            } else {
                Request request = Request.newGetChallengesRequest(session, new RequestCallback(callback, false, true));
                // An empty list asks for 5 challenges. Otherwise, with newest stored time T, it
                // sends from=T with a cap of 2000.
                request.setCount(5);
                if (timestamp > 0) {
                    request.setFrom(timestamp);
                    request.setCount(2000);
                }
                request.executeAsync();
            }
        }
    }

    /**
     * Sends more challenges request. Calculates the time interval having
     * <code>timestamp</code> set to the oldest challenge publicate_at.
     */
    public void requestForMore(Session session, boolean top10, final Callback callback) {
        synchronized (mLock) {
            // Non-top-10 calls report 0 immediately when the end is reached or a page is still
            // loading, the same value an empty page gives.
            if (!top10 && (isEndReached() || mPendingRequest)) {
                if (callback != null) {
                    callback.onCompleted(0);
                }
            } else {
                if (top10) {
                    Request.newGetChallengesTop10Request(session, new RequestCallback(callback, true, false)).executeAsync();
                } else {
                    mPendingRequest = true;
                    long timestamp = 0;
                    String[] projection = new String[] { "publicate_at" };
                    Cursor c = getContext().getContentResolver().query(ChallengeContract.Challenge.CONTENT_URI, projection,
                            "meta_visible_on_list=1", null,
                            "publicate_at ASC LIMIT 1");
                    try {
                        if (c.moveToNext()) {
                            timestamp = c.getLong(0);
                        }
                    } finally {
                        c.close();
                    }

                    // 100 retries with listRequest true, so empty pages are retried and this chain
                    // clears mPendingRequest when it ends.
                    Request request = Request.newGetChallengesRequest(session, new RequestCallback(callback, false, true, 100));
                    if (timestamp == 0) {
                        timestamp = System.currentTimeMillis() / 1000;
                    } else {
                        // Asks only for challenges strictly older than the oldest stored one; with
                        // none stored, no to bound is set.
                        request.setTo(timestamp - 1L);
                    }
                    request.setCount(5);
                    request.executeAsync();
                }
            }
        }
    }

    public void requestForChallenge(Session session, int challengeId) {
        requestForChallenge(session, challengeId, null);
    }

    /**
     * Single-challenge fetch with both flags false. An existing row keeps its list and top-10
     * flags, and a new row gets neither; callback may be null.
     */
    public void requestForChallenge(Session session, int challengeId, Callback callback) {
        Request request = Request.newGetChallengeRequest(session,
                challengeId, new RequestCallback(callback, false, false));
        request.executeAsync();        
    }

    public void requestForChallenge(Session session, String challengeSlug) {
        requestForChallenge(session, challengeSlug, null);
    }

    public void requestForChallenge(Session session, String challengeSlug, Callback callback) {
        Request request = Request.newGetChallengeRequest(session,
                challengeSlug, new RequestCallback(callback, false, false));
        request.executeAsync();
    }

    /**
     * Parses the body with Jackson and queues every challenge without the user flag. It applies
     * the batch on the pl.hellozdrowie authority and returns the number parsed. Any failure,
     * including the batch, is logged and yields -1, while a challenge that failed inside
     * addChallenge still counts.
     */
    public int handleChallengesResponse(Response response, boolean top10, boolean listRequest) {
        try {
            ContentResolver cr = getContext().getContentResolver();
            ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
            
                /* String from response */
                String jsonStr = response.getResponseMessage();
                
                JsonFactory f = new JsonFactory();
                JsonParser jp = f.createParser(jsonStr);
                List<Challenge> challenges = ChallengeParser.parseChallenges(jp);
                jp.close();
                for (Challenge challenge : challenges) {
                    addChallenge(cr, ops, challenge, false, top10, listRequest);
                }
            cr.applyBatch("pl.hellozdrowie", ops);
            return challenges.size();
        } catch (Exception e) {
            Log.e(TAG, "Exception occured while adding user challenges to DB", e);
        }
        return -1;
    }
}
