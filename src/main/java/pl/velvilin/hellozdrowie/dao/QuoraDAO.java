/*
 * Keeps the local question-and-answer table in sync with the server, turning paged list,
 * user-item, answer and per-article requests into async Request calls and storing each JSON reply
 * as batched inserts or updates. Paging is driven by the content provider: the newest or oldest
 * created_at among visible rows sets the time window of the next request. RequestCallback parses
 * successful replies on an AsyncTask, may widen the window and resend once when a page is empty,
 * and reports the row count to the caller's Callback. The mPendingRequest flag, guarded by mLock,
 * keeps a second "more" request from starting while one is in flight. Write actions (question,
 * answer, promote, demote) go through QuoraCallback, which only reports success or a server-side
 * error message.
 */
package pl.velvilin.hellozdrowie.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Request;
import pl.velvilin.hellozdrowie.dao.logic.Response;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.provider.KnowledgeContract.Quora;
import pl.velvilin.hellozdrowie.util.Const;

/**
 * Singleton DAO; getInstance() must be used because the constructor is private.
 */
public class QuoraDAO extends ContentDAO {
    
    private static final String TAG = "QuoraDAO";
    
    private static final long MONTH = (31l * 24l * 60l * 60l);
    private static final long WEEK = 669600l;
    /**
     * Width in seconds of one paging window, subtracted from second-based timestamps and added
     * again on each empty-page retry.
     */
    private static final long PAGE_TIME = WEEK;
    
    private static QuoraDAO sInstance = null;
    
    /**
     * Only created_at is projected, so every cursor read here uses column index 0.
     */
    public static final String[] PROJECTION = {
        "created_at",
    };
    
    /**
     * Error code passed to callbacks when the server answered HTTP 200 but its JSON body carried
     * an "error" field.
     */
    public static final int OPERATION_DONE_BEFORE_ERROR = 12;
    
    /**
     * Creates the instance lazily; the second null check inside the class lock stops two threads
     * that both saw null from each building one.
     */
    public static QuoraDAO getInstance() {
        if (sInstance == null) {
            synchronized (QuoraDAO.class) {
                if (sInstance == null) {
                    sInstance = new QuoraDAO();
                }
            }
        }
        return sInstance;
    }
    
    /**
     * True while a requestForMore call is in flight; read and written under mLock, and cleared by
     * RequestCallback once that request finishes or fails.
     */
    private boolean mPendingRequest;
    private Object mLock = new Object();
    
    private QuoraDAO() {
        
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "meta_visible_on_list=1";
        CursorLoader loader = new CursorLoader(getContext(),
                Quora.CONTENT_URI,
                PROJECTION,
                selection,
                null,
                "created_at ASC LIMIT 1");
        return loader;
    }

    @Override
    protected int getLoaderId() {
        return Const.KNOWLEDGE_LAST_TIMESTAMP_LOADER_ID;
    }

    @Override
    public void clearUserData() {
        ContentResolver cr = getContext().getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("meta_user_item", 0);
        cr.update(Quora.CONTENT_URI, cv, null, null);
    }

    @Override
    protected long getGlobalLastTimestamp() {
        return 1340981029l;
    }
    
    public boolean isPendingRequest() {
        synchronized(mLock) {
            return mPendingRequest;        
        }
    }
    
    /**
     * Fetches items newer than the newest visible row. With no visible rows the window starts one
     * PAGE_TIME before now, in seconds; e.g. now = 1,000,000 s gives from = 1,000,000 - PAGE_TIME.
     * It does not set mPendingRequest, and its callback uses DO_NOT_REPEAT, so it never clears the
     * flag either.
     */
    public void requestForNew(Session session, Callback callback) {
        synchronized(mLock) {
            // default value
            long timestampFrom = (System.currentTimeMillis() / 1000l) - PAGE_TIME;
            // get newest record
            String selection = "meta_visible_on_list=1";
            Cursor c = getContext().getContentResolver().query(Quora.CONTENT_URI, PROJECTION, selection, null,
                    "created_at DESC LIMIT 1");
            try {
                // The query is limited to one row, so this loop runs at most once and leaves the
                // default in place when the table has no visible rows.
                while (c.moveToNext()) {
                    timestampFrom = c.getLong(0);
                }
            }
            finally {
                c.close();
            }
            
            // make a request
            Request request = Request.newGetQuorasRequest(session, new RequestCallback(callback, true, false));
            request.setFrom(timestampFrom);
            request.setCount(2000);
            request.executeAsync();
        }
    }

    /**
     * Loads the page older than the oldest visible row. A call made while another is pending, or
     * once isEndReached() is true, reports 0 at once without touching the network.
     */
    public void requestForMore(Session session, Callback callback) {
        synchronized(mLock) {
            if (mPendingRequest || isEndReached()) {
                // skip this request
                if (callback != null)
                    callback.onCompleted(0);
                return;
            }
            // Set before the request is sent; the RequestCallback built below (repeat count 1,
            // list request) is what clears it on error or final completion.
            mPendingRequest = true;
            long timestamp = 0;
            String selection = "meta_visible_on_list=1";
            Cursor c = getContext().getContentResolver().query(Quora.CONTENT_URI, PROJECTION, selection, null,
                    "created_at ASC LIMIT 1");
            try {
                while (c.moveToNext()) {
                    timestamp = c.getLong(0);
                }
            }
            finally {
                c.close();
            }

            Request request = Request.newGetQuorasRequest(session, new RequestCallback(callback, true, false, 1));
            // With no visible rows the window ends at now and has no upper bound; otherwise it
            // ends one second before the oldest row so that row is not fetched again. Example:
            // oldest row at T gives to = T - 1 and from = T - PAGE_TIME.
            if (timestamp == 0) {
                timestamp = System.currentTimeMillis() / 1000l;
            } else {
                request.setTo(timestamp - 1l);
            }
            request.setFrom(timestamp - PAGE_TIME);
            request.setCount(2000);
            request.executeAsync();
        }
    }
    
    /**
     * Fetches the signed-in user's items, starting from the newest row flagged meta_user_item, or
     * the latest 50 when none are stored yet.
     */
    public void requestForNewMine(Session session, Callback callback) {

        synchronized(mLock) {
            long timestamp = 0;
            String selection = "meta_user_item=1";
            Cursor c = getContext().getContentResolver().query(Quora.CONTENT_URI, PROJECTION, selection, null,
                    "created_at DESC LIMIT 1");
            try {
                while (c.moveToNext()) {
                    timestamp = c.getLong(0);
                }
            }
            finally {
                c.close();
            }

            Request request = Request.newGetUserQuorasRequest(session,
                                        new RequestCallback(callback, false, true, 0));

            // A null request is reported as an authorization-required error; mPendingRequest is
            // set to false here as well.
            if (request == null) {
                mPendingRequest = false;
                if (callback != null) {
                    callback.onError(new HelloRequestError(HelloRequestError.AUTHORIZATION_REQUIRED_CODE, "Authorization required", null, null));
                }
            } else {
                // First sync asks for 50 items with no start time; later syncs start at the newest
                // stored user item and allow up to 2000.
                request.setCount(50);
                if (timestamp > 0) {
                    request.setFrom(timestamp);
                    request.setCount(2000);
                }
                request.executeAsync();
            }
        }
    }    
    
    public void requestForAnswers(Session session, int quoraId) {
        requestForAnswers(session, quoraId, null);
    }
    
    /**
     * Answers are stored through parseResponse without the list or user flags, so they do not
     * change which rows the list loader shows. No lock is taken and the pending flag is left
     * alone.
     */
    public void requestForAnswers(Session session, int quoraId, Callback callback) {
        Request request = Request.newGetQuoraAnswersRequest(session, quoraId, new RequestCallback(callback, false, false));
        request.executeAsync();
    }
    
    public void requestForQuestions(Session session, int articleId) {
        requestForQuestions(session, articleId, null);
    }
    
    /**
     * Questions for one article are stored the same way as answers: upserted, but not marked
     * visible on the list.
     */
    public void requestForQuestions(Session session, int articleId, Callback callback) {
        Request request = Request.newGetArticleQuorasRequest(session, articleId, new RequestCallback(callback, false, false));
        request.executeAsync();
    }
    
    /**
     * When the Request factory returns null, the caller gets an authorization-required error
     * instead of a network call.
     */
    public void sendQuestion(Session session, int articleId, String content, Callback callback) {
        Request request = Request.newQuoraRequest(session, articleId, content, new QuoraCallback(callback));
        if (request != null) {
            request.executeAsync();
        } else {
            if (callback != null) {
                callback.onError(new HelloRequestError(HelloRequestError.AUTHORIZATION_REQUIRED_CODE, "Authorization required", null, null));
            }
        }
    }

    public void sendAnswer(Session session, int articleId, int questionId, String content, Callback callback) {
        Request request = Request.newQuoraAnswerRequest(session, articleId, questionId, content, new QuoraCallback(callback));
        if (request != null) {
            request.executeAsync();
        } else {
            if (callback != null) {
                callback.onError(new HelloRequestError(HelloRequestError.AUTHORIZATION_REQUIRED_CODE, "Authorization required", null, null));
            }
        }
    }    

    /**
     * Promote and demote share sendQuestion's pattern: a QuoraCallback for the reply, or an
     * authorization-required error when no request could be built.
     */
    public void promote(Session session, int questionId, Callback callback) {
        Request request = Request.newPromoteQuoraRequest(session, questionId, new QuoraCallback(callback));
        if (request != null) {
            request.executeAsync();
        } else {
            if (callback != null) {
                callback.onError(new HelloRequestError(HelloRequestError.AUTHORIZATION_REQUIRED_CODE, "Authorization required", null, null));
            }
        }
    }    

    public void demote(Session session, int questionId, Callback callback) {
        Request request = Request.newDemoteQuoraRequest(session, questionId, new QuoraCallback(callback));
        if (request != null) {
            request.executeAsync();
        } else {
            if (callback != null) {
                callback.onError(new HelloRequestError(HelloRequestError.AUTHORIZATION_REQUIRED_CODE, "Authorization required", null, null));
            }
        }
    }    
    
    /**
     * Handles replies to read requests: errors go straight to the caller, while success is parsed
     * off the calling thread and may trigger one wider retry.
     */
    private class RequestCallback implements Request.Callback {

        private final Callback mCallback;
        private final boolean mListRequest;
        /**
         * Remaining empty-page retries; DO_NOT_REPEAT (-1) means the request does not own
         * mPendingRequest and never clears it.
         */
        private int mRepeatIfEmpty;
        private final boolean mUserQuora;
        
        private static final int DO_NOT_REPEAT = -1;

        /**
         * Uses DO_NOT_REPEAT, so callbacks built this way never retry and never clear
         * mPendingRequest.
         */
        public RequestCallback(Callback callback, boolean listRequest, boolean myQuora) {
            mCallback = callback;
            mListRequest = listRequest;
            mRepeatIfEmpty = DO_NOT_REPEAT;
            mUserQuora = myQuora;
        }

        public RequestCallback(Callback callback, boolean listRequest, boolean myQuora, int repeatIfEmpty) {
            mCallback = callback;
            mListRequest = listRequest;
            mRepeatIfEmpty = repeatIfEmpty;
            mUserQuora = myQuora;
        }

        @Override
        public void onCompleted(final Response response) {
            synchronized(mLock) {
                HelloRequestError error = response.getError();
                if (error != null) {
                    // Only the requestForMore path (list request with a repeat count of 0 or more)
                    // clears the pending flag.
                    if (mRepeatIfEmpty > DO_NOT_REPEAT && mListRequest)
                        mPendingRequest = false;

                    if (mCallback != null)
                        mCallback.onError(error);
                    
                } else {
                    // parseResponse runs content provider queries and a batch write, so it runs in
                    // doInBackground; onPostExecute then reports or retries.
                    AsyncTask<Response, Void, Integer> task = new AsyncTask<Response, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Response... params) {
                            return parseResponse(params[0], mListRequest, mUserQuora);
                        }
                        @Override
                        protected void onPostExecute(Integer count) {  
                            // A parse failure returns -1, not 0, so it is not retried and goes to
                            // the caller as -1. Example: repeat count 1 and an empty first page
                            // move from back by PAGE_TIME, drop the count to 0 and resend the same
                            // request; a second empty page reports 0 and clears the flag.
                            if (mRepeatIfEmpty > 0 && count == 0) {
                                mRepeatIfEmpty--;
                                Request request = response.getRequest();
                                // Only the lower bound moves; any upper bound set by
                                // requestForMore stays, so the retry window grows to twice
                                // PAGE_TIME.
                                request.addToFrom(-PAGE_TIME);
                                request.executeAsync();
                            } else {
                                if (mRepeatIfEmpty > DO_NOT_REPEAT && mListRequest)
                                    mPendingRequest = false;

                                if (mCallback != null) {
                                    mCallback.onCompleted(count);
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
     * Handles replies to write requests, which are not stored locally; success always reports a
     * count of 0.
     */
    private class QuoraCallback implements Request.Callback {
        
        private Callback mCallback;
        
        public QuoraCallback(Callback callback) {
            mCallback = callback;
        }
        
        @Override
        public void onCompleted(Response response) {
            HelloRequestError error = response.getError();
            if (error != null) {
                if (mCallback != null)
                    mCallback.onError(error);
                
            } else {
                try {
                    JSONObject jResponse = new JSONObject(response.getResponseMessage());
                    // A body with an "error" key counts as failure even though the transport
                    // succeeded; the server message becomes the error text.
                    if (jResponse.has("error")) {
                        if (mCallback != null) {
                            mCallback.onError(new HelloRequestError(HttpURLConnection.HTTP_OK,
                                        OPERATION_DONE_BEFORE_ERROR,
                                        jResponse.getString("error"), null, null));
                        }
                        return;
                    }
                } catch (JSONException e) {
                    
                } 
                // A body that is not valid JSON falls through here and counts as success.
                if (mCallback != null)
                    mCallback.onCompleted(0);
            }
            
        }
        
    }
    
    /**
     * Returns 0 when the server says count is 0, -1 on any parse or database failure, and
     * otherwise the number of top-level items; answers nested in them are written but not counted.
     */
    private int parseResponse(Response response, boolean listRequest, boolean userQuora) {
        int counter = -1;
        
        try {
            JSONObject jResponse = new JSONObject(response.getResponseMessage());
            if (jResponse.has("count")) {
                if (jResponse.getInt("count") == 0)
                    return 0;
            }
            ContentResolver cr = getContext().getContentResolver();
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // "resources" may be an array of items or one object; the single-object case counts as
            // 1.
            JSONArray jAttachments = jResponse.optJSONArray("resources");
            if (jAttachments != null) {
                counter = 0;
                counter += jAttachments.length();
                for (int aIndex = 0; aIndex < jAttachments.length(); aIndex++) {
                    JSONObject jQuora = jAttachments.getJSONObject(aIndex);
                    addQuora(cr, ops, jQuora, listRequest, userQuora);
                }
            } else {
                counter = 1;
                JSONObject jQuora = jResponse.getJSONObject("resources");
                addQuora(cr, ops, jQuora, listRequest, userQuora);
            }
            // All inserts and updates from this reply are applied together in one batch, only
            // after every item has been read.
            cr.applyBatch("pl.hellozdrowie", ops);
        } catch (JSONException e) {
            Log.e(TAG, "Exception occured while parsing quoras", e);
            return -1;
        } catch (Exception e) {
            Log.e(TAG, "Exception occured while adding quoras to DB", e);
            return -1;
        }
        
        return counter; 
    }

    /**
     * Queues an upsert for one question and for each of its nested answers. Rows are looked up by
     * id first: no match gives an insert carrying _id, a match gives an update of that row.
     */
    private static void addQuora(ContentResolver cr,
            List<ContentProviderOperation> ops, JSONObject jQuora, boolean listRequest, boolean userQuora) {
        Uri createdQuoraUri;
        int id = 0;
        try {
            id = jQuora.getInt("id");
            createdQuoraUri = ContentUris.withAppendedId(Quora.CONTENT_URI, id);
            Cursor c = cr.query(createdQuoraUri, null, null, null, null);
            try {
                ContentProviderOperation.Builder builder;
                if (c.getCount() == 0) { //its either 0 or 1
                    builder = ContentProviderOperation.newInsert(Quora.CONTENT_URI);
                    builder.withValue("_id", id);
                } else {
                    builder = ContentProviderOperation.newUpdate(createdQuoraUri);
                }
                // optInt returns 0 when the key is absent, so question_id is only written for
                // items that have a positive one.
                int questionId = jQuora.optInt("question_id");
                if (questionId > 0) {
                    builder.withValue("question_id", questionId);
                }
                builder.withValue("author", jQuora.getString("author"));
                builder.withValue("author_rank", jQuora.getString("author_rank"));
                builder.withValue("author_points", jQuora.getString("author_points"));
                builder.withValue("content", jQuora.getString("content"));
                JSONObject jArticle = jQuora.getJSONObject("article");
                builder.withValue("target_article_id", jArticle.getInt("id"));
                builder.withValue("target_article_type_id", jArticle.getInt("type_id"));
                builder.withValue("target_article_title", jArticle.getString("title"));
                builder.withValue("target_article_photo_url", jArticle.getString("photo"));
                builder.withValue("rate", jQuora.getInt("rate"));
                builder.withValue("created_at", jQuora.getLong("created_at"));
                
                // answers_count is set only when an answers array is present; otherwise an update
                // keeps the stored count.
                JSONArray array = jQuora.optJSONArray("answers");
                if (array != null) {
                    builder.withValue("answers_count", array.length());
                }
                
                // The flags are only ever set to 1 here, so updating a row from another kind of
                // request never clears a flag set earlier.
                if (listRequest) {
                    builder.withValue("meta_visible_on_list", 1);
                }

                if (userQuora) {
                    builder.withValue("meta_user_item", 1);
                }
               
                // If any required field above is missing, the JSONException skips this line, so
                // nothing is queued for the item and only the log entry remains.
                ops.add(builder.build());
                
            } finally {
                c.close();
            }

            JSONArray array = jQuora.optJSONArray("answers");
            if (array == null) {
                return;
            }
            if (array.length() <= 0) {
                return;
            }
            
            // malformed answers are skipped silently
            try {
                // Each answer is stored as its own row in the same table, linked to its question
                // by question_id; values are passed as strings.
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject answer = array.getJSONObject(i);
                    
                    int aId = answer.getInt("id");
                    Uri uri = ContentUris.withAppendedId(Quora.CONTENT_URI, aId);
                    c = cr.query(uri, new String[] { "_id" }, null, null, null);
                    try {
                        ContentProviderOperation.Builder builder;
                        // moveToNext() is true only when a row with this id already exists, which
                        // turns the write into an update.
                        if (c.moveToNext()) {
                            builder = ContentProviderOperation.newUpdate(uri);
                        } else {
                            builder = ContentProviderOperation.newInsert(Quora.CONTENT_URI);
                            builder.withValue("_id", aId);
                        }
                        builder.withValue("question_id", answer.getString("question_id"));
                        builder.withValue("author", answer.getString("author"));
                        builder.withValue("author_rank", answer.getString("author_rank"));
                        builder.withValue("author_points", answer.getString("author_points"));
                        builder.withValue("content", answer.getString("content"));
                        builder.withValue("rate", answer.getString("rate"));
                        builder.withValue("created_at", answer.getString("created_at"));
                        ops.add(builder.build());
                    } finally {
                        c.close();
                    }
                } 
            } catch (JSONException e) {
                
            }
            
        } catch (JSONException e) {
            // Catches failures on the question itself; its id is 0 if the id field could not be
            // read.
            Log.e(TAG, "Exception occured while parsing an article with id: " + id, e);
        }
    }
    
}
