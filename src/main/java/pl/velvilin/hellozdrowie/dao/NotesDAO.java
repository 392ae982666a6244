/*
 * Fetches the notes for one challenge step and replaces the step's stored notes.
 * requestForStepNotes sends the request. RequestCallback forwards errors, or runs parseResponse on
 * an AsyncTask and reports its count. parseResponse queues a delete of the step's notes followed
 * by one insert per note, then applies them as one batch. clearUserData and removeStepNotes delete
 * directly, without a batch.
 */
package pl.velvilin.hellozdrowie.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Request;
import pl.velvilin.hellozdrowie.dao.logic.Response;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;
import pl.velvilin.hellozdrowie.provider.NotesContract;

public class NotesDAO extends ContentDAO {
    private static final String TAG = "NotesDAO";
    private static NotesDAO sInstance;

    private Object mLock = new Object();

    private class RequestCallback implements Request.Callback {
        private ContentDAO.Callback mCallback;
        private int mStepId;

        public RequestCallback(ContentDAO.Callback callback, int stepId) {
            mCallback = callback;
            mStepId = stepId;
        }

        @Override
        public void onCompleted(final Response response) {
            // The lock covers only dispatch; parsing and the batch run on the AsyncTask.
            synchronized (mLock) {
                HelloRequestError error = response.getError();
                if (error != null) {
                    if (mCallback != null) {
                        mCallback.onError(error);
                    }
                } else {
                    AsyncTask<Response, Void, Integer> task = new AsyncTask<Response, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Response... params) {
                            // Returns the note count, 0 when the server reports none, or -1 on
                            // failure.
                            return parseResponse(params[0], mStepId);
                        }
    
                        @Override
                        protected void onPostExecute(Integer rowsAffected) {
                            if (mCallback != null) {
                                mCallback.onCompleted(rowsAffected);
                            }
                        }
                    };
                    task.execute(response);
                }
            }
        }
    }

    public static NotesDAO getInstance() {
        if (sInstance == null) {
            synchronized (NotesDAO.class) {
                if (sInstance == null) {
                    sInstance = new NotesDAO();
                }
            }
        }
        return sInstance;
    }

    private NotesDAO() {
        super();
    };

    @Override
    public void clearUserData() {
        ContentResolver cr = getContext().getContentResolver();
        // The always-true selection deletes every note row.
        cr.delete(NotesContract.Note.CONTENT_URI, "1=1", null);
    }

    public void requestForStepNotes(Session session, int stepId, Callback callback) {
        Request request = Request.newGetUserChallengeStepNotesRequest(session, stepId,
                new RequestCallback(callback, stepId));
        // When Request returns null nothing is sent and the callback is never called.
        if (request != null) {
            request.executeAsync();
        }
    }

    /**
     * Removes all notes associated with step.
     */
    public void removeStepNotes(int stepId) {
        ContentResolver cr = getContext().getContentResolver();
        cr.delete(NotesContract.Note.CONTENT_URI, "step_id=?", new String[] { String.valueOf(stepId) });
    }

    private int parseResponse(Response response, int stepId) {
        try {
            JSONObject json = new JSONObject(response.getResponseMessage());
            
            // An explicit zero count removes the notes stored for the step and returns.
            if (json.has("count") && json.getInt("count") == 0) {
                removeStepNotes(stepId);
                return 0;
            }
    
            ContentResolver cr = getContext().getContentResolver();
            ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
    
            /* Delete old notes from DB */
            Uri uri = ChallengeContract.ChallengeStep.CONTENT_URI.buildUpon().appendEncodedPath(String.valueOf(stepId))
                    .appendEncodedPath("notes").build();
            // Queued first, so within the batch the step's old notes are deleted before the new
            // ones are inserted.
            ops.add(ContentProviderOperation.newDelete(uri).build());
    
            /* Retrieve resources array */
            JSONArray resources = json.optJSONArray("resources");
    
            int length;
            /* array of notes or a single note object? */
            if (resources != null) {
                for (int i = 0; i < resources.length(); i++) {
                    JSONObject quoraJSON = resources.getJSONObject(i);
                    addNote(cr, ops, quoraJSON, stepId);
                }
                // Counts array entries, including any note addNote dropped.
                length = resources.length();
            } else {
                addNote(cr, ops, json.getJSONObject("resources"), stepId);
                length = 1;
            }
            cr.applyBatch("pl.hellozdrowie", ops);
            return length;
        } catch (JSONException e) {
            Log.e(TAG, "Exception occured while parsing notes", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception occured while adding notes to DB", e);
        }
        return -1;
    }

    /**
     * The step id travels in the URI, not in a column. A note missing any of its five fields is
     * logged and dropped without stopping the others.
     */
    private static void addNote(ContentResolver cr, List<ContentProviderOperation> ops, JSONObject json, int stepId) {
        try {
            Uri uri = ChallengeContract.ChallengeStep.CONTENT_URI.buildUpon().appendEncodedPath(String.valueOf(stepId))
                    .appendEncodedPath("notes").build();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
            builder.withValue("author", json.getString("author"));
            builder.withValue("author_rank", json.getString("author_rank"));
            builder.withValue("author_points", json.getString("author_points"));
            builder.withValue("created_at", json.getLong("created_at"));
            builder.withValue("note", json.getString("note"));
            ops.add(builder.build());
        } catch (JSONException e) {
            Log.e(TAG, "Exception occured while parsing note");
        }
    }
}
