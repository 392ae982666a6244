/*
 * Builds, sends and completes calls to a fixed REST API. Static factory methods set a path on a
 * new Request, plus an optional id, slug, action, status flag or form body. getUrl turns those
 * fields into the address, toHttpConnection opens and configures the connection and writes any
 * POST body, and Response.fromHttpConnection reads the reply. executeAndWait does all of this on
 * the calling thread and then runs the callback, either directly or through the callback handler;
 * executeAsync hands the request to RequestAsyncTask instead. Factories for user-specific actions
 * return null unless the session is ACTIVE, so callers must check the result.
 */
package pl.velvilin.hellozdrowie.dao.logic;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import pl.velvilin.hellozdrowie.dao.exception.HelloException;

public class Request {

    private static final String ANSWER = "answer";
    private static final String ANSWERS = "answers";
    private static final String ARTICLE = "article";
    private static final String ARTICLES = "articles";
    private static final String ARTICLE_ID = "article_id=";
    private static final String CATEGORIES = "categories";
    private static final String CATEGORY = "category";
    private static final String CHALLENGE = "challenge";
    private static final String CHALLENGES = "challenges";
    private static final String CONTENT = "content=";
    public static final int TYPE_BLOG = 2;
    public static final int TYPE_GALLERY = 5;

    private static final String URL_PREFIX = "https://www.portal.example/api/";

    private static final String PATH_SEPARATOR = "/";
    private static final String PATH_PARAM = "?";
    private static final String PATH_AND = "&";

    private static final String TYPE = "type_id=";
    private static final String TOKEN = "access_token=";
    private static final String USER = "user";
    private static final String FROM = "from=";
    private static final String TO = "to=";
    private static final String COUNT = "per_page=";
    private static final String RELATED = "related";
    private static final String FAVORITE = "favorite";
    private static final String QUORA = "quora";
    private static final String QUORAS = "quoras";
    private static final String LIKE = "like";
    private static final String TOP_10 = "top";
    private static final String DISLIKE = "dislike";
    private static final String NEW = "new";
    private static final String PROMOTE = "promote";
    private static final String DEMOTE = "demote";
    private static final String NOTES = "notes";
    private static final String START = "start";
    private static final String RESTART = "restart";
    private static final String FAILED = "failed";
    private static final String STATUS = "status=1";

    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String CONTENT_LENGTH_HEADER = "Content-Length";

    /**
     * Built lazily on first use by getUserAgent and shared by all requests.
     */
    private static volatile String userAgent;

    private static final String USER_AGENT_BASE = "HelloAndroidSDK";

    /**
     * Path segments after the fixed prefix; getUrl appends the id or slug and then the action to
     * it.
     */
    private String mPath;
    private HttpMethod mHttpMethod;
    /**
     * Optional last path segment, for example like or answers.
     */
    private String mAction;
    /**
     * mType, mFrom, mTo and mCount become query parameters only when greater than 0, so 0 means
     * not set.
     */
    private int mType;
    private long mFrom;
    private long mTo;
    private Session mSession;
    /**
     * An id above 0 takes precedence over mSlug in the path.
     */
    private int mId;
    private String mSlug;
    private int mCount;
    /**
     * When true, getUrl adds status=1 as the first query parameter.
     */
    private boolean mStatus;
    /**
     * Form-encoded body, written only for POST requests.
     */
    private String mContent;
    private Callback mCallback;
    /**
     * Null means runCallbacks calls the callback on the thread that finished the request.
     */
    private Handler mCallbackHandler;
    private int mTimeoutInMilliseconds;


    /**
     * 15 seconds, applied to both the connect timeout and the read timeout.
     */
    private static final int DEFAULT_TIMEOUT = 15000;

    /**
     * Protected, so requests normally come from the static factories. Every new request starts
     * with the 15 s timeout, and a null method becomes GET.
     */
    protected Request(Session session, String path, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mPath = path;
        mCallback = callback;
        mTimeoutInMilliseconds = DEFAULT_TIMEOUT;
        setHttpMethod(httpMethod);
    }

    public final HttpMethod getHttpMethod() {
        return mHttpMethod;
    }
    public final void setHttpMethod(HttpMethod httpMethod) {
        mHttpMethod = (httpMethod != null) ? httpMethod : HttpMethod.GET;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Sets the handler that should be used to call the onCompleted callback.
     *
     * @param callbackHandler the handler to use, or null to call the callback directly.
     */
    public void setCallbackHandler(Handler callbackHandler) {
        this.mCallbackHandler = callbackHandler;
    }

    /**
     * Gets the handler that should be used to call the onCompleted callback.
     */
    public Handler getCallbackHandler() {
        return this.mCallbackHandler;
    }

    /**
     * Sets the String representation of the contents of the Request.
     *
     * @param content the parameter to set
     */
    public void setContent(String content) { mContent = content; }

    private void setId(int id) { mId = id; }

    private void setSlug(String slug) { mSlug = slug; }

    private void setAction(String action) { mAction = action; }

    private void setStatus(boolean status) { mStatus = status; }

    public void setType(int type) { mType = type; }

    public void setFrom(long from) { mFrom = from; }

    /**
     * Shifts the from value by a delta instead of replacing it; for example, from 10 followed by
     * addToFrom(10) gives from=20 in the next URL.
     */
    public void addToFrom(long from) { mFrom+=from; }

    public void setTo(long to) { mTo = to; }

    public void addToTo(long to) { mTo+=to; }

    public void setCount(int count) { mCount = count; }

    /**
     * Returns the timeout, in milliseconds, that will be used to make the HTTP request. This will not update
     * the timeout used in an in-progress request.
     *
     * @return the timeout, in milliseconds, that will be used to make the HTTP request.
     */
    public int getTimeout() {
        return mTimeoutInMilliseconds;
    }

    /**
     * Sets the timeout, in milliseconds, that will be used to make the HTTP request. This will not update
     * the timeout used in an in-progress request.
     *
     * @param timeoutInMilliseconds the timeout, in milliseconds, that will be used to make the HTTP request.
     */
    public void setTimeout(int timeoutInMilliseconds) {
        // 0 is accepted; HttpURLConnection treats a zero timeout as no timeout.
        if (timeoutInMilliseconds < 0) {
            throw new IllegalArgumentException("Argument timeoutInMilliseconds must be >= 0.");
        }
        this.mTimeoutInMilliseconds = timeoutInMilliseconds;
    }
    /**
     * Builds prefix plus path, then /id or /slug, then /action, then a query of status, type, to,
     * from and count, each followed by &. The token comes last, only when the session is ACTIVE.
     * Example: newGetArticleRequest with id 7 and an active session gives
     * .../api/article/7?status=1&access_token= followed by the token; without an active session
     * the URL ends in status=1&.
     */
    private String getUrl() {

        StringBuilder result = new StringBuilder(URL_PREFIX + mPath);

        if(mId>0)
            result.append(PATH_SEPARATOR + mId);
        else if(mSlug!=null)
            result.append(PATH_SEPARATOR + mSlug);

        if(mAction!=null)
            result.append(PATH_SEPARATOR + mAction);

        // ? is always appended, so a request with no query fields and no token ends in a bare ?.
        result.append(PATH_PARAM);

        if(mStatus)
            result.append(STATUS + PATH_AND);

        if(mType>0)
            result.append(TYPE + mType + PATH_AND);

        if(mTo>0)
            result.append(TO + mTo + PATH_AND);

        if(mFrom>0)
            result.append(FROM+mFrom + PATH_AND);

        if(mCount>0)
            result.append(COUNT+mCount + PATH_AND);



        // The token is added only for an ACTIVE session; in any other state the request goes out
        // without it.
        if (mSession != null && Session.State.ACTIVE.equals(mSession.getSessionState())) {

            result.append(TOKEN + mSession.getAccessToken());

        }

        return result.toString();

    }

    public Session getSession() {
        return mSession;
    }

    public static Request newGetCategoriesRequest(Session session, Callback callback) {

        Request request = new Request(session, CATEGORIES, HttpMethod.GET, callback);

        return request;
    }

    public static Request newGetArticlesRequest(Session session, Callback callback) {

        Request request = new Request(session, ARTICLES, HttpMethod.GET, callback);

        return request;
    }

    /**
     * Returns null unless the session is ACTIVE; otherwise the URL is user/articles?status=1&
     * followed by the token.
     */
    public static Request newGetUserArticlesRequest(Session session, Callback callback) {

        Request request = null;

        if (session != null && Session.State.ACTIVE.equals(session.getSessionState())) {

            request = new Request(session, USER, HttpMethod.GET, callback);

            request.setAction(ARTICLES);

            request.setStatus(true);

        }

        return request;
    }

    /**
     * Unlike the user-articles factory, this one does not check the session, so with an inactive
     * session the URL user/favorite carries no token.
     */
    public static Request newGetUserFavoriteArticlesRequest(Session session, Callback callback) {

        Request request = new Request(session, USER, HttpMethod.GET, callback);

        request.setAction(FAVORITE);

        request.setStatus(true);

        return request;
    }

    public static Request newGetArticlesByTypeRequest(Session session, int typeId, Callback callback) {

        Request request = new Request(session, ARTICLES, HttpMethod.GET, callback);

        request.setType(typeId);

        return request;

    }

    /**
     * The category id goes in the path as articles/category/<id>; getUrl drops an id of 0 or
     * below, leaving articles/category.
     */
    public static Request newGetArticlesRequest(Session session, int categoryId, Callback callback) {

        Request request = new Request(session, ARTICLES + PATH_SEPARATOR + CATEGORY, HttpMethod.GET, callback);

        request.setId(categoryId);

        return request;

    }

    /**
     * Builds article/<id>/related.
     */
    public static Request newGetArticlesRelatedToRequest(Session session, int articleId, Callback callback) {

        Request request = new Request(session, ARTICLE, HttpMethod.GET, callback);

        request.setId(articleId);

        request.setAction(RELATED);

        return request;

    }

    public static Request newGetArticleRequest(Session session, int articleId, Callback callback) {

        Request request = new Request(session, ARTICLE, HttpMethod.GET, callback);

        request.setId(articleId);

        request.setStatus(true);

        return request;
    }

    /**
     * Same path as newGetArticleRequest, but without status=1.
     */
    public static Request newGetArticleContentRequest(Session session, int articleId, Callback callback) {

        Request request = new Request(session, ARTICLE, HttpMethod.GET, callback);

        request.setId(articleId);

        return request;
    }

    /**
     * The slug reaches the path only because mId stays 0.
     */
    public static Request newGetArticleContentRequest(Session session, String articleSlug, Callback callback) {

        Request request = new Request(session, ARTICLE, HttpMethod.GET, callback);

        request.setSlug(articleSlug);

        return request;
    }

    /**
     * Sends POST article/<id>/like with no body; returns null unless the session is ACTIVE.
     */
    public static Request newLikeArticleRequest(Session session, int articleId, Callback callback) {

        Request request = null;

        if(session!=null && Session.State.ACTIVE.equals(session.getSessionState())) {
            request = new Request(session,ARTICLE, HttpMethod.POST,callback);
            request.setId(articleId);
            request.setAction(LIKE);
        }

        return request;
    }

    /**
     * Same as the like request, with dislike as the action.
     */
    public static Request newDislikeArticleRequest(Session session, int articleId, Callback callback) {

        Request request = null;

        if(session!=null && Session.State.ACTIVE.equals(session.getSessionState())) {
            request = new Request(session,ARTICLE, HttpMethod.POST,callback);
            request.setId(articleId);
            request.setAction(DISLIKE);

        }

        return request;
    }

    /**
     * Builds user/quora; returns null unless the session is ACTIVE.
     */
    public static Request newGetUserQuorasRequest(Session session, Callback callback) {

        Request request = null;

        if(session!=null && Session.State.ACTIVE.equals(session.getSessionState())){
            request = new Request(session,USER,HttpMethod.GET,callback);
            request.setAction(QUORA);
        }

        return request;
    }

    public static Request newGetQuorasRequest(Session session, Callback callback) {

        Request request = new Request(session,QUORAS,HttpMethod.GET,callback);

        return request;
    }

    /**
     * Builds quoras/article/<id>.
     */
    public static Request newGetArticleQuorasRequest(Session session, int articleId, Callback callback) {

        Request request = new Request(session, QUORAS+PATH_SEPARATOR+ARTICLE, HttpMethod.GET, callback);

        request.setId(articleId);

        return request;

    }

    /**
     * Builds quora/<id>/answers.
     */
    public static Request newGetQuoraAnswersRequest(Session session, int quoraId, Callback callback) {

        Request request = new Request(session, QUORA, HttpMethod.GET, callback);

        request.setId(quoraId);

        request.setAction(ANSWERS);

        return request;

    }

    /**
     * Sends POST quora/<id>/promote and returns null unless the session is ACTIVE; the demote
     * factory below differs only in the action.
     */
    public static Request newPromoteQuoraRequest(Session session, int quoraId, Callback callback) {

        Request request = null;

        if(session!=null && Session.State.ACTIVE.equals(session.getSessionState())){

            request = new Request(session, QUORA, HttpMethod.POST, callback);

            request.setId(quoraId);

            request.setAction(PROMOTE);

        }

        return request;
    }

    public static Request newDemoteQuoraRequest(Session session, int quoraId, Callback callback) {

        Request request = null;

        if(session!=null && Session.State.ACTIVE.equals(session.getSessionState())){

            request = new Request(session, QUORA, HttpMethod.POST, callback);

            request.setId(quoraId);

            request.setAction(DEMOTE);
        }

        return request;
    }

    /**
     * Sends POST quora/new with the body article_id=<id>&content=<encoded question>; for example,
     * article 3 and the question "a b" give article_id=3&content=a+b.
     */
    public static Request newQuoraRequest(Session session, int articleId, String question, Callback callback) {

        Request request = null;

        if(session!=null && Session.State.ACTIVE.equals(session.getSessionState())){

            request = new Request(session, QUORA, HttpMethod.POST, callback);

            request.setAction(NEW);

            request.setContent(ARTICLE_ID+articleId+PATH_AND+CONTENT+encodeFormValue(question));
        }

        return request;
    }

    /**
     * Sends POST quora/<questionId>/answer with the same body layout as newQuoraRequest.
     */
    public static Request newQuoraAnswerRequest(Session session, int articleId, int questionId, String answer, Callback callback) {

        Request request = null;

        if(session!=null && Session.State.ACTIVE.equals(session.getSessionState())){

            request = new Request(session, QUORA, HttpMethod.POST, callback);

            request.setId(questionId);

            request.setAction(ANSWER);

            request.setContent(ARTICLE_ID+articleId+PATH_AND+CONTENT+encodeFormValue(answer));

        }

        return request;
    }

    // Form-encodes a user-supplied value so it cannot add or break body parameters.
    private static String encodeFormValue(String value) {
        // String.valueOf turns a null value into the text null, so encode never receives null.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback to the raw value is not
            // expected to run.
            return String.valueOf(value);
        }
    }

    /**
     * Takes a UserCallback so the reply is parsed into a User and stored on the session; returns
     * null unless the session is ACTIVE.
     */
    public static Request newGetUserRequest(Session session, UserCallback callback) {

        Request request;

        if (session != null && Session.State.ACTIVE.equals(session.getSessionState())) {
            request = new Request(session, USER, HttpMethod.GET, callback);
        } else {
            request = null;
        }

        return request;
    }


    public static Request newGetChallengesRequest(Session session, Callback callback) {

        Request request = new Request(session,CHALLENGES, HttpMethod.GET, callback);

        return request;

    }

    /**
     * Same path as newGetChallengesRequest, plus status=1.
     */
    public static Request newGetStatusChallengeRequest(Session session, Callback callback) {

        Request request = new Request(session,CHALLENGES, HttpMethod.GET, callback);

        request.setStatus(true);

        return request;

    }

    /**
     * Builds user/challenges; returns null unless the session is ACTIVE.
     */
    public static Request newGetUserChallengesRequest(Session session, Callback callback) {

        Request request;

        if (session != null && Session.State.ACTIVE.equals(session.getSessionState())) {
            request = new Request(session, USER+PATH_SEPARATOR+CHALLENGES, HttpMethod.GET, callback);
        } else {
            request = null;
        }

        return request;
    }


    /**
     * Builds challenges/top.
     */
    public static Request newGetChallengesTop10Request(Session session, Callback callback) {

        Request request = new Request(session, CHALLENGES+PATH_SEPARATOR+TOP_10, HttpMethod.GET, callback);

        return request;
    }

    public static Request newGetChallengeRequest(Session session, int challangeId, Callback callback) {

        Request request = new Request(session, CHALLENGE, HttpMethod.GET, callback);

        request.setId(challangeId);

        return request;
    }


    /**
     * Builds notes/<stepId>; returns null unless the session is ACTIVE.
     */
    public static Request newGetUserChallengeStepNotesRequest(Session session, int stepId, Callback callback) {

        Request request = null;

        if(session!=null && Session.State.ACTIVE.equals(session.getSessionState())){

            request = new Request(session, NOTES, HttpMethod.GET, callback);

            request.setId(stepId);
        }

        return request;
    }

    public static Request newGetChallengeRequest(Session session, String challengeSlug, Callback callback) {

        Request request = new Request(session, CHALLENGE, HttpMethod.GET, callback);

        request.setSlug(challengeSlug);

        return request;
    }

    /**
     * Starting a challenge is a step start with step_id 0.
     */
    public static Request newStartChallengeRequest(Session session, long challengeId, Callback callback) {

        return newStartChallengeStepRequest(session, challengeId, 0, callback);
    }

    /**
     * The ids do not go in the query. The text challenge_id=<c>&step_id=<s> is Base64-encoded and
     * becomes the last path segment after challenge/start; for example, challenge 5 gives
     * challenge_id=5&step_id=0 before encoding.
     */
    public static Request newStartChallengeStepRequest(Session session, long challengeId, long step_id, Callback callback) {

        String encodedString = encodeChallengeStep(challengeId,step_id);

        Request request = new Request(session, CHALLENGE + PATH_SEPARATOR + START + PATH_SEPARATOR + encodedString, HttpMethod.POST, callback);

        return request;
    }

    private static String encodeChallengeStep(long challengeId, long step_id){
        String toEncode = "challenge_id="+challengeId+"&step_id="+step_id;
        String encoded = encode(toEncode);

        return encoded;
    }


    /**
     * Converts the text to UTF-8 bytes and then to Base64 with NO_WRAP, so the result has no line
     * breaks and stays in one path segment.
     */
    private static String encode(String toEncode) {
        byte[] byteArray = null;
        try {
            byteArray = toEncode.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        String encodedString = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        return encodedString;
    }

    /**
     * Builds challenge/failed/ followed by the Base64 of step_id=<s>.
     */
    public static Request newFailedChallengeStepRequest(Session session, long step_id, Callback callback) {

        String encodedString = encodeStep(step_id);

        Request request = new Request(session, CHALLENGE + PATH_SEPARATOR + FAILED + PATH_SEPARATOR + encodedString, HttpMethod.POST, callback);

        return request;
    }

    /**
     * Builds challenge/restart/ followed by the Base64 of challenge_id=<c>.
     */
    public static Request newRestartChallengeRequest(Session session, long challengeId, Callback callback) {

        String encodedString = encodeChallenge(challengeId);

        Request request = new Request(session, CHALLENGE + PATH_SEPARATOR + RESTART + PATH_SEPARATOR + encodedString, HttpMethod.POST, callback);

        return request;
    }

    private static String encodeChallenge(long challengeId){

        String toEncode = "challenge_id="+challengeId;
        String encoded = encode(toEncode);

        return encoded;
    }

    private static String encodeStep(long stepId){
        String toEncode = "step_id="+stepId;
        String encoded = encode(toEncode);

        return encoded;
    }

    public final Response executeAndWait() {
        return executeAndWait(this);
    }

    public final RequestAsyncTask executeAsync() {
        return executeAsync(this);
    }

    /**
     * Receives the finished Response, on the callback handler's thread if one is set, otherwise on
     * the thread that ran the request.
     */
    public interface Callback {

        void onCompleted(Response response);
    }

    public static abstract class UserCallback implements Callback {
        /**
         * Final, so subclasses implement only the two-argument form. For a reply without an error,
         * the body is parsed as a JSON object into a User, stored on the response's session and
         * passed on. For an error reply or JSON that cannot be parsed, the user is null.
         */
        @Override
        public final void onCompleted(Response response) {
            try {
                if (response != null && response.getError() == null) {
                    JSONObject graphObject = new JSONObject(response.getResponseMessage());
                    User user= new User(graphObject);
                    response.getSession().setUser(user);
                    onCompleted(user, response);
                } else {
                    onCompleted(null, response);
                }
            } catch (JSONException e) {
                onCompleted(null, response);
            }
        }
        /**
         * Receives the parsed User or null, plus the raw Response for inspecting the error.
         */
        public abstract void onCompleted(User user, Response response);
    }

    /**
     * Executes a request on the current thread and waits for completion.
     *
     * This should only be called if you have transitioned off the UI thread.
     *
     *
     * @param request
     *            the Request to execute
     *
     * @return the resulting Response
     */

    public static Response executeAndWait(Request request) {

        // Fails fast on null before any connection is built.
        Validate.notNull(request, "request");

        HttpURLConnection connection;
        Response response;

        // Failures while building the URL or body never reach the caller as exceptions: they
        // become an error Response, and the callback still runs.
        try {
            connection = toHttpConnection(request);
        } catch (Exception ex) {
            response = Response.constructErrorResponses(request, null, new HelloException(ex));
            runCallbacks(request, response);
            return response;
        }

        // Reads the reply, disconnects and runs the callback before returning.
        response = executeConnectionAndWait(connection, request);

        return response;

    }

    /**
     * Asynchronously executes a request on a background thread. Preferably, call
     * executeAsync() instead.
     * Returns a RequestAsyncTask, which performs the request asynchronously.
     *
     * @param request the Request to execute
     * @return a RequestAsyncTask that is executing the request
     */
    public static RequestAsyncTask executeAsync(Request request) {

        Log.d("Request", "Calling: " + request);

        Validate.notNull(request, "request");

        // The task runs the request away from the calling thread; the returned task has already
        // been started.
        RequestAsyncTask asyncTask = new RequestAsyncTask(request);

        asyncTask.executeOnSettingsExecutor();

        return asyncTask;

    }

    /**
     * Builds the URL, opens the connection with its headers, then sets the method, timeouts and
     * any POST body. Any failure is rethrown as HelloException, and a half-built connection is
     * disconnected first.
     */
    public static HttpURLConnection toHttpConnection(Request requests) {

        URL url;

        try {
            url = new URL(requests.getUrl());
        } catch (MalformedURLException e) {
            throw new HelloException("could not construct URL for request", e);
        }

        HttpURLConnection connection = null;
        try {
            connection = createConnection(url);

            serializeToUrlConnection(requests, connection);
        } catch (IOException e) {
            Utility.disconnectQuietly(connection);
            throw new HelloException("could not construct request body", e);
        } catch (JSONException e) {
            Utility.disconnectQuietly(connection);
            throw new HelloException("could not construct request body", e);
        }

        return connection;
    }

    public static Response executeConnectionAndWait(HttpURLConnection connection, Request requests) {
        // fromHttpConnection turns I/O, JSON and HelloException failures into an error Response
        // instead of throwing, so the disconnect and the callback still run.
        Response response = Response.fromHttpConnection(connection, requests);

        // The body has already been read into a string, so the connection can be released before
        // the callback runs.
        Utility.disconnectQuietly(connection);

        runCallbacks(requests, response);

        return response;
    }

    public static RequestAsyncTask executeConnectionAsync(HttpURLConnection connection, Request request) {
        return executeConnectionAsync(null, connection, request);
    }

    /**
     * Overwrites any handler already set on the request, even with null.
     */
    public static RequestAsyncTask executeConnectionAsync(Handler callbackHandler,
                                                          HttpURLConnection connection, Request request) {
        Validate.notNull(connection, "connection");

        RequestAsyncTask asyncTask = new RequestAsyncTask(connection, request);
        request.setCallbackHandler(callbackHandler);
        asyncTask.executeOnSettingsExecutor();

        return asyncTask;
    }

    /**
     * mCallback is read only when the runnable runs, so if the callback is replaced before a
     * posted runnable executes, the new one is called. With a handler the call is queued with post
     * and this method returns at once; without one it runs on the current thread.
     */
    static void runCallbacks(final Request request, final Response response) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (request.mCallback != null) {
                    request.mCallback.onCompleted(response);
                }
            }
        };

        Handler callbackHandler = request.getCallbackHandler();
        if (callbackHandler == null) {
            // Run directly
            runnable.run();
        } else {
            callbackHandler.post(runnable);
        }
    }

    /**
     * Sets the user agent, the form content type and a Basic Authorization header built from fixed
     * API credentials on every connection; serializeToUrlConnection sets the method, timeouts and
     * body later.
     */
    static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection;
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty(USER_AGENT_HEADER, getUserAgent());
        connection.setRequestProperty(CONTENT_TYPE_HEADER, getMimeContentType());
        // Add Authorization header
        String auth = "API_USER:API_PASSWORD";
        String base64 = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        connection.setRequestProperty("Authorization", "Basic "+base64);

        return connection;
    }

    private static String getMimeContentType() {
        return "application/x-www-form-urlencoded";
    }

    private static String getUserAgent(){
        if (userAgent == null) {
            // Produces HelloAndroidSDK.1.
            userAgent = String.format("%s.%d", USER_AGENT_BASE,1);
        }

        return userAgent;
    }

    /**
     * Must run before the connection connects. The request method and headers can only be set
     * beforehand, and opening the output stream for POST commits them.
     */
    final static void serializeToUrlConnection(Request request,
                                    HttpURLConnection connection) throws IOException, JSONException {

        HttpMethod connectionHttpMethod = request.mHttpMethod;

        // Uses the enum constant's name, for example POST, as the HTTP method.
        connection.setRequestMethod(connectionHttpMethod.name());

        connection.setConnectTimeout(request.getTimeout());

        connection.setReadTimeout(request.getTimeout());

        // Only POST writes a body; GET and DELETE send the query string alone and ignore mContent.
        boolean isPost = connectionHttpMethod == HttpMethod.POST;

        if (isPost) {
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // With no content, an empty body is still sent with length 0 by opening and closing
            // the output stream.
            if (request.mContent == null) {
                connection.setRequestProperty(CONTENT_LENGTH_HEADER, Integer.toString(0));
                connection.getOutputStream().close();
            } else {
                connection.setRequestProperty(CONTENT_LENGTH_HEADER, Integer.toString(request.mContent.getBytes().length));
                // The body is written as UTF-8 bytes, and the stream is closed in finally even if
                // the write fails.
                final DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                try {
                    dos.write(request.mContent.getBytes("UTF-8"));
                } finally {
                    dos.close();
                }
            }
        }
    }

    /**
     * Returns the full URL, including the query and the token.
     */
    @Override
    public String toString() {
        return this.getUrl();
    }

}
