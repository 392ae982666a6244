/*
 * Wraps a Request in an AsyncTask. onPreExecute runs before the background work and gives the
 * request a main-looper handler if it has none. doInBackground then runs the request on a worker
 * thread through one of Request's blocking execute methods. It uses the overload that takes the
 * stored connection when the task was built with one. The Response returned becomes the task's
 * result.
 */
package pl.velvilin.hellozdrowie.dao.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;

/**
 * Runs a Request off the UI thread. The request's callback runs once, through its callback
 * handler, which is the UI thread's unless the caller set another.
 */
public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {

    private final HttpURLConnection mConnection;
    private final Request mRequest;

    public RequestAsyncTask(Request request) {
        this(null, request);
    }

    public RequestAsyncTask(HttpURLConnection connection, Request request) {
        mConnection = connection;
        mRequest = request;
    }

    @Override
    protected void onPreExecute() {
        // This is set before doInBackground starts, so the request already has a handler for its
        // callback when it runs on the worker thread.
        if (mRequest.getCallbackHandler() == null) {
            mRequest.setCallbackHandler(new Handler(Looper.getMainLooper()));
        }
    }

    @Override
    protected Response doInBackground(Void... params) {
        // Both calls run the request's callback themselves.
        if (mConnection == null) {
            return Request.executeAndWait(mRequest);
        }
        return Request.executeConnectionAndWait(mConnection, mRequest);
    }

    /**
     * Runs the task on AsyncTask's shared thread pool instead of the default serial executor, so
     * several requests can run in parallel. It returns this for chaining.
     */
    RequestAsyncTask executeOnSettingsExecutor() {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
        return this;
    }

    @Override
    public String toString() {
        return "RequestAsyncTask: " + mRequest;
    }
}
