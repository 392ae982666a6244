/*
 * Keeps the local article store in step with the remote article service. Request methods build
 * paged requests from the publication timestamps already in the database, and the callback classes
 * turn each response into a batch of provider inserts, updates and deletes. List and type paging
 * record in-flight requests in flags guarded by mLock, so a repeated requestForMore is answered at
 * once with onCompleted(0) until the first one finishes. Parsing runs in an AsyncTask, and the
 * caller's Callback then gets the number of parsed items: 0 for an empty page, or -1 when parsing
 * or the batch failed. Like, dislike, favorite and user-article responses rewrite the favorite and
 * user tables rather than the article table.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Request;
import pl.velvilin.hellozdrowie.dao.logic.Response;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.provider.RelatedArticlesContract;
import pl.velvilin.hellozdrowie.util.Const;

/**
 * Data access object for articles.
 *
 */
public class ArticlesDAO extends ContentDAO {

    private static final String TAG = "ArticlesDAO";

    /**
     * Selects which table parseStatusResponse rewrites: the favorites table keyed by article id,
     * or the user-article table keyed by list position.
     */
    private static final int STATUS_FAVORITE = 0;
    private static final int STATUS_USER_ARTICLE = 1;

    /**
     * Paging spans in seconds, matching the unix-second publicate_at values; MONTH is 31 days of
     * 86400 seconds each. PAGE_TIME is the default look-back for requestForNew and the step each
     * empty-page retry applies to the from bound. USER_PAGE_TIME is the window requestForMore asks
     * for below the oldest stored article.
     */
    private static final long MONTH = 86400 * 31;
    private static final long WEEK = 669600L;
    private static final long PAGE_TIME = MONTH;
    private static final long USER_PAGE_TIME = WEEK;

    /**
     * A single column, so every timestamp query below reads publicate_at with getLong(0).
     */
    public static final String[] PROJECTION = new String[] {
        "publicate_at"
    };

    private static ArticlesDAO sInstance;

    /**
     * Lazily creates the single instance; the second null check under the class lock stops two
     * threads that both saw null from each building one.
     */
    public static ArticlesDAO getInstance() {
        if (sInstance == null) {
            synchronized (ArticlesDAO.class) {
                if (sInstance == null) {
                    sInstance = new ArticlesDAO();
                }
            }
        }

        return sInstance;
    }

    /**
     * Guards the three pending markers below; the request methods and RequestCallback.onCompleted
     * hold it while reading or changing them.
     */
    private Object mLock = new Object();
    /**
     * Set by the untyped requestForMore and cleared by RequestCallback once the final page, after
     * any retries, or an error arrives.
     */
    private boolean mPendingRequest;
    /**
     * Set only when requestForMine actually executes a request; UserRequestCallback clears it on
     * error or after parsing.
     */
    private boolean mPendingUserRequest;
    /**
     * Bit mask of type ids with a typed requestForMore in flight; an id is added with OR and
     * removed with AND NOT, so ids are treated as bit flags.
     */
    private int mPendingTypeRequest;

    private ArticlesDAO() {

    }

    /**
     * Loads the publicate_at of the oldest article shown on the main list; the LIMIT rides on the
     * sort order because CursorLoader takes no separate limit argument.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String selection = "meta_visible_on_list=1";
        String sortOrder = "publicate_at ASC LIMIT 1";
        return new CursorLoader(getContext(), ArticleContract.Article.CONTENT_URI,
                PROJECTION, selection, null, sortOrder);
    }

    @Override
    protected int getLoaderId() {
        return Const.ARTICLE_LAST_TIMESTAMP_LOADER_ID;
    }

    @Override
    protected long getGlobalLastTimestamp() {
        // A fixed unix-second value rather than one read from the database.
        return 1338415200L;
    }

    public boolean isPendingRequest() {
        synchronized (mLock) {
            return mPendingRequest;
        }
    }

    public boolean isPendingUserRequest() {
        synchronized (mLock) {
            return mPendingUserRequest;
        }
    }

    /**
     * Tests the typeId bits against the mask. For example, with types 2 and 4 pending the mask is
     * 6, so typeId 2 gives 2 & 6 = 2 and counts as pending, while typeId 1 gives 0. Any typeId
     * sharing a bit with a pending type also reads as pending.
     */
    public boolean isPendingRequest(int typeId) {
        synchronized (mLock) {
            return (mPendingTypeRequest & typeId) > 0;
        }
    }

    /**
     * The "1=1" selection matches every row, so both the user-article and favorite tables are
     * emptied; the article rows themselves stay.
     */
    @Override
    public void clearUserData() {
        ContentResolver cr = getContext().getContentResolver();
        cr.delete(ArticleContract.Article.User.CONTENT_URI, "1=1", null);
        cr.delete(ArticleContract.ArticleFavorite.CONTENT_URI, "1=1", null);
    }

    /**
     * Fetches articles newer than the main list. The from bound is the publicate_at of the newest
     * row with meta_visible_on_list=1, or now minus PAGE_TIME when there is none. No pending flag
     * is checked or set here, and the callback has no retries.
     */
    public void requestForNew(Session session, Callback callback) {
        synchronized (mLock) {
            long timestamp = System.currentTimeMillis() / 1000 - PAGE_TIME;
            ContentResolver cr = getContext().getContentResolver();

            String selection = "meta_visible_on_list=1";
            Cursor c = cr.query(ArticleContract.Article.CONTENT_URI, PROJECTION,
                    selection, null, "publicate_at DESC LIMIT 1");
            try {
                // moveToNext returns false on an empty result, which leaves the default timestamp
                // in place; the finally closes the cursor even if getLong throws.
                if (c.moveToNext()) {
                    timestamp = c.getLong(0);
                }
            } finally {
                c.close();
            }

            // The true flag makes parsed rows carry meta_visible_on_list=1, so they appear in the
            // next timestamp query.
            Request request = Request.newGetArticlesRequest(session,
                    new RequestCallback(callback, true));
            request.setFrom(timestamp);
            request.setCount(2000);
            request.executeAsync();
        }
    }

    /**
     * Pages backwards on the main list. With an oldest stored article at T, it asks for T -
     * USER_PAGE_TIME up to T - 1, so T itself is not fetched again. With no stored rows it asks
     * from now - USER_PAGE_TIME with no upper bound. Up to three empty results trigger retries in
     * RequestCallback before mPendingRequest is cleared.
     */
    public void requestForMore(Session session, Callback callback) {
        synchronized (mLock) {
            // When the end is reached or a page is already loading, the callback still gets
            // onCompleted(0), so the caller is not left waiting.
            if (isEndReached() || mPendingRequest) {
                if (callback != null) {
                    callback.onCompleted(0);
                }
                return;
            }

            // Set before the query and the request, so a concurrent caller blocked on mLock sees
            // the request as pending.
            mPendingRequest = true;

            long timestamp = 0;
            ContentResolver cr = getContext().getContentResolver();

            String selection = "meta_visible_on_list=1";
            Cursor c = cr.query(ArticleContract.Article.CONTENT_URI, PROJECTION,
                    selection, null, "publicate_at ASC LIMIT 1");
            try {
                if (c.moveToNext()) {
                    timestamp = c.getLong(0);
                }
            } finally {
                c.close();
            }

            Request request = Request.newGetArticlesRequest(session,
                    new RequestCallback(callback, true, 3));
            if (timestamp == 0) {
                timestamp = System.currentTimeMillis() / 1000;
            } else {
                request.setTo(timestamp - 1);
            }
            request.setFrom(timestamp - USER_PAGE_TIME);
            request.setCount(2000);
            request.executeAsync();
        }
    }

    /**
     * Same as requestForNew but scoped to rows tagged with this typeId; the RequestCallback
     * carries typeId so parsed rows get meta_visible_on_type_list set to it.
     */
    public void requestForNew(Session session, int typeId, Callback callback) {
        synchronized (mLock) {
            long timestamp = System.currentTimeMillis() / 1000 - PAGE_TIME;
            ContentResolver cr = getContext().getContentResolver();

            String selection = "meta_visible_on_type_list=?";
            String[] selectionArgs = new String[] {
                    String.valueOf(typeId)
            };
            Cursor c = cr.query(ArticleContract.Article.CONTENT_URI, PROJECTION,
                    selection, selectionArgs, "publicate_at DESC LIMIT 1");
            try {
                if (c.moveToNext()) {
                    timestamp = c.getLong(0);
                }
            } finally {
                c.close();
            }

            Request request = Request.newGetArticlesByTypeRequest(session, typeId,
                    new RequestCallback(callback, typeId));
            request.setFrom(timestamp);
            request.setCount(2000);
            request.executeAsync();
        }
    }

    /**
     * Pages back through one type. The to bound is the oldest tagged article's publicate_at, or
     * now when none is stored, and only 10 articles are asked for, with no from bound set here.
     */
    public void requestForMore(Session session, int typeId, Callback callback) {
        synchronized (mLock) {
            if (isEndReached() || isPendingRequest(typeId)) {
                if (callback != null) {
                    callback.onCompleted(0);
                }
                return;
            }

            // Marks this type pending; RequestCallback removes the bits again when paging ends or
            // fails.
            mPendingTypeRequest |= typeId;

            long timestamp = System.currentTimeMillis() / 1000;
            ContentResolver cr = getContext().getContentResolver();

            String selection = "meta_visible_on_type_list=?";
            String[] selectionArgs = new String[] {
                    String.valueOf(typeId)
            };
            Cursor c = cr.query(ArticleContract.Article.CONTENT_URI, PROJECTION,
                    selection, selectionArgs, "publicate_at ASC LIMIT 1");
            try {
                if (c.moveToNext()) {
                    timestamp = c.getLong(0);
                }
            } finally {
                c.close();
            }

            Request request = Request.newGetArticlesByTypeRequest(session, typeId,
                    new RequestCallback(callback, typeId, 3));
            request.setTo(timestamp);
            request.setCount(10);
            request.executeAsync();
        }
    }

    /**
     * Fetches the signed-in user's article list, at most 50 entries, and refuses to start while an
     * earlier one is running.
     */
    public void requestForMine(Session session, Callback callback) {
        synchronized (mLock) {
            if (mPendingUserRequest) {
                if (callback != null) {
                    callback.onCompleted(0);
                }
                return;
            }

            Request request = Request.newGetUserArticlesRequest(session,
                    new UserRequestCallback(callback));
            // A null request is treated as missing authorization and reported through onError. The
            // pending flag is set only after this check, so a request that never ran cannot leave
            // it true.
            if (request == null) {
                if (callback != null) {
                    callback.onError(new HelloRequestError(HelloRequestError.AUTHORIZATION_REQUIRED_CODE,
                            "Authorization required", null, null));
                }
            } else {
                request.setCount(50);
                mPendingUserRequest = true;
                request.executeAsync();
            }
        }
    }

    public void requestForArticle(Session session, int articleId) {
        requestForArticle(session, articleId, null);
    }

    /**
     * Single-article fetches use a non-list callback without retries, so rows are stored without
     * new list or type markers and no pending flag is touched.
     */
    public void requestForArticle(Session session, int articleId, Callback callback) {
        Request request = Request.newGetArticleRequest(session, articleId,
                new RequestCallback(callback, false));
        request.executeAsync();
    }

    public void requestForContent(Session session, int articleId) {
        requestForContent(session, articleId, null);
    }

    public void requestForContent(Session session, int articleId, Callback callback) {
        Request request = Request.newGetArticleContentRequest(session, articleId,
                new RequestCallback(callback, false));
        request.executeAsync();
    }

    public void requestForContent(Session session, String articleSlug) {
        requestForContent(session, articleSlug, null);
    }

    /**
     * Looks the content up by slug instead of numeric id; the response is stored the same way.
     */
    public void requestForContent(Session session, String articleSlug, Callback callback) {
        Request request = Request.newGetArticleContentRequest(session, articleSlug,
                new RequestCallback(callback, false));
        request.executeAsync();
    }

    /**
     * Replaces the local favorite table with the server's list of up to 2000 favorites; a null
     * request is reported as authorization required.
     */
    public void getUserFavoriteArticles(Session session, Callback callback) {
        Request request = Request.newGetUserFavoriteArticlesRequest(session,
                new FavoriteCallback(callback));
        if (request != null) {
            request.setCount(2000);
            request.executeAsync();
        } else {
            if (callback != null) {
                callback.onError(new HelloRequestError(HelloRequestError.AUTHORIZATION_REQUIRED_CODE,
                        "Authorization required", null, null));
            }
        }
    }

    /**
     * The favorite row is written only after the server accepts the like, inside LikeCallback;
     * dislike below removes it the same way.
     */
    public void like(Session session, int articleId, Callback callback) {
        Request request = Request.newLikeArticleRequest(session, articleId,
                new LikeCallback(articleId, true, callback));
        if (request != null) {
            request.executeAsync();
        } else {
            if (callback != null) {
                callback.onError(new HelloRequestError(HelloRequestError.AUTHORIZATION_REQUIRED_CODE,
                        "Authorization required", null, null));
            }
        }
    }

    public void dislike(Session session, int articleId, Callback callback) {
        Request request = Request.newDislikeArticleRequest(session, articleId,
                new LikeCallback(articleId, false, callback));
        if (request != null) {
            request.executeAsync();
        } else {
            if (callback != null) {
                callback.onError(new HelloRequestError(HelloRequestError.AUTHORIZATION_REQUIRED_CODE,
                        "Authorization required", null, null));
            }
        }
    }

    /**
     * Rewrites a status table from a response whose "resources" array holds objects with an "id".
     * A delete of the whole table is queued first, so the batch leaves exactly the server's list.
     * For example, ids [7, 9] give favorite rows 7 and 9, or user-article rows (_id 0, article 7)
     * and (_id 1, article 9), which keeps server order. A "count" of 0 returns before any
     * operation is built, so the table stays as it was. Returns the number of entries, or -1 if
     * parsing or the batch throws.
     */
    private int parseStatusResponse(Response response, int type) {
        try {
            JSONObject json = new JSONObject(response.getResponseMessage());
            if (json.has("count") && json.getInt("count") == 0) {
                return 0;
            }

            int count = 0;
            ContentResolver cr = getContext().getContentResolver();
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder builder;

            if (type == STATUS_FAVORITE) {
                ops.add(ContentProviderOperation.newDelete(ArticleContract.ArticleFavorite.CONTENT_URI).build());

                JSONArray related = json.optJSONArray("resources");
                if (related != null) {
                    for (int i = 0; i < related.length(); i++) {
                        JSONObject jsonObject = related.getJSONObject(i);
                        int articleId = jsonObject.getInt("id");

                        builder = ContentProviderOperation.newInsert(ArticleContract.ArticleFavorite.CONTENT_URI);
                        builder.withValue("_id", articleId);
                        ops.add(builder.build());
                    }

                    count = related.length();
                }
            } else if (type == STATUS_USER_ARTICLE) {
                ops.add(ContentProviderOperation.newDelete(ArticleContract.Article.User.CONTENT_URI).build());

                JSONArray related = json.optJSONArray("resources");
                if (related != null) {
                    for (int i = 0; i < related.length(); i++) {
                        JSONObject jsonObject = related.getJSONObject(i);
                        int articleId = jsonObject.getInt("id");

                        builder = ContentProviderOperation.newInsert(ArticleContract.Article.User.CONTENT_URI);
                        builder.withValue("_id", i);
                        builder.withValue("article_id", articleId);
                        ops.add(builder.build());
                    }

                    count = related.length();
                }
            }

            // Operations run in list order, so the table-wide delete precedes the inserts.
            cr.applyBatch("pl.hellozdrowie", ops);
            return count;
        } catch (JSONException e) {
            Log.e(TAG, "Exception occured while parsing articles status", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception occured while adding articles statuses to DB", e);
        }

        return -1;
    }

    /**
     * Stores a response of articles. "resources" may be an array, whose length becomes the count,
     * or a single object, counted as 1. Every article's operations go into one list applied at the
     * end, so nothing is applied if an exception escapes before applyBatch. Returns -1 for that
     * failure and 0 when "count" is 0.
     */
    private int parseResponse(Response response, boolean listRequest, int typeId) {
        try {
            JSONObject json = new JSONObject(response.getResponseMessage());
            if (json.has("count") && json.getInt("count") == 0) {
                return 0;
            }

            int count = 0;
            ContentResolver cr = getContext().getContentResolver();
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            JSONArray jsonArray = json.optJSONArray("resources");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    addArticle(cr, ops, jsonObject, listRequest, typeId);
                }

                count = jsonArray.length();
            } else {
                addArticle(cr, ops, json.getJSONObject("resources"), listRequest, typeId);
                count = 1;
            }

            cr.applyBatch("pl.hellozdrowie", ops);
            return count;
        } catch (JSONException e) {
            Log.e(TAG, "Exception occured while parsing articles", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception occured while adding articles to DB", e);
        }

        return -1;
    }

    /**
     * Queues the operations for one article object: an insert or update of the article row, one
     * insert or update per related reference, and one insert per page. The existence query on the
     * id URI chooses insert or update. A JSONException stops the rest of this article, but
     * operations already added to ops stay and are applied with the batch.
     */
    private static void addArticle(ContentResolver cr, List<ContentProviderOperation> ops,
                            JSONObject json, boolean listRequest, int typeId) {
        int articleId = 0;
        try {
            articleId = json.getInt("id");

            Uri articleUri = ContentUris.withAppendedId(ArticleContract.Article.CONTENT_URI, articleId);
            Cursor c = cr.query(articleUri, null, null, null, null);
            try {
                ContentProviderOperation.Builder builder;
                if (c.getCount() == 0) {
                    builder = ContentProviderOperation.newInsert(
                            ArticleContract.Article.CONTENT_URI);
                    // The server id becomes the row id on insert; updates match it through the _id
                    // selection instead.
                    builder.withValue("_id", articleId);
                } else {
                    builder = ContentProviderOperation.newUpdate(
                            ArticleContract.Article.CONTENT_URI);
                    builder.withSelection("_id=?", new String[] {
                        String.valueOf(articleId)
                    });
                }

                builder.withValue("slug", json.getString("slug"));
                builder.withValue("url", json.getString("url"));
                builder.withValue("author", json.getString("author"));
                builder.withValue("title", json.getString("title"));
                builder.withValue("lead", json.getString("lead"));
                // isNull is true both for a missing key and for JSON null, so either case skips
                // the photo value.
                if (!json.isNull("photo")) {
                    String url = json.getString("photo");
                    url = getPhotoUrl(url, 1);
                    builder.withValue("photo_url", url);
                }
                // Writes an explicit null so an update clears a category the server no longer
                // sends.
                if (!json.isNull("category_id")) {
                    builder.withValue("category_id", json.getInt("category_id"));
                } else {
                    builder.withValue("category_id", null);
                }

                builder.withValue("type_id", json.getInt("type_id"));

                builder.withValue("publicate_at", json.getLong("publicate_at"));
                builder.withValue("updated_at", json.getLong("updated_at"));

                // Markers are written only when set, so an update from a single-article fetch
                // leaves an existing list or type marker intact and the row stays on its lists
                // after being refetched.
                if (typeId > 0) {
                    builder.withValue("meta_visible_on_type_list", typeId);
                }
                if (listRequest) {
                    builder.withValue("meta_visible_on_list", 1);
                }

                ops.add(builder.build());
            } finally {
                c.close();
            }

            JSONArray related = json.optJSONArray("related");
            if (related != null) {
                for (int i = 0; i < related.length(); i++) {
                    JSONObject jsonObject = related.getJSONObject(i);
                    int targetArticleId = jsonObject.getInt("id");
                    String targetArticleTitle = jsonObject.getString("title");

                    // Finds an existing reference to the same target that is either not yet linked
                    // to an article or already linked to this one, so repeated fetches update it
                    // instead of inserting another row.
                    String selection = "target_article_id=? AND target_article_title=?"
                            + " AND (article_id IS NULL OR article_id=?)";
                    String[] selectionArgs = new String[] {
                        String.valueOf(targetArticleId), targetArticleTitle, String.valueOf(articleId)
                    };
                    Cursor relatedCursor = cr.query(RelatedArticlesContract.ArticleReference.CONTENT_URI,
                            new String[] { "_id" }, selection, selectionArgs, null);
                    try {
                        ContentProviderOperation.Builder builder;
                        // The update only sets article_id; target title, type and photo are
                        // written only when the reference row is created.
                        if (relatedCursor.moveToNext()) {
                            Uri uri = ContentUris.withAppendedId(RelatedArticlesContract.ArticleReference.CONTENT_URI,
                                    relatedCursor.getLong(0));
                            builder = ContentProviderOperation.newUpdate(uri);
                        } else {
                            builder = ContentProviderOperation.newInsert(RelatedArticlesContract.ArticleReference.CONTENT_URI);
                            builder.withValue("target_article_id", targetArticleId);
                            builder.withValue("target_article_title", targetArticleTitle);
                            builder.withValue("target_article_type_id",
                                    jsonObject.getString("type_id"));

                            if (!jsonObject.isNull("photo")) {
                                String url = jsonObject.getString("photo");
                                url = getPhotoUrl(url, 2);
                                builder.withValue("target_article_photo_url", url);
                            }
                        }

                        builder.withValue("article_id", articleId);
                        ops.add(builder.build());
                    } finally {
                        relatedCursor.close();
                    }
                }
            }

            JSONArray pages = json.optJSONArray("page");
            if (pages != null) {
                for (int i = 0; i < pages.length(); i++) {
                    JSONObject jsonObject = pages.getJSONObject(i);

                    ContentProviderOperation.Builder builder;
                    // Pages are always queued as inserts keyed by the server page id, with number
                    // holding the position in the array, starting at 0.
                    builder = ContentProviderOperation.newInsert(ArticleContract.ArticlePage.CONTENT_URI);
                    builder.withValue("_id", jsonObject.getInt("id"));
                    builder.withValue("article_id", articleId);
                    builder.withValue("number", i);
                    builder.withValue("subtitle", jsonObject.getString("subtitle"));
                    if (!jsonObject.isNull("photo")) {
                        String url = jsonObject.getString("photo");
                        url = getPhotoUrl(url, 1);
                        builder.withValue("photo_url", url);
                    }
                    if (!jsonObject.isNull("video")) {
                        builder.withValue("video_url", jsonObject.getString("video"));
                    }
                    // Replace embedded video players with linked thumbnails and strip fixed sizes
                    String content = jsonObject.getString("content");
                    // Replaces an embed iframe closed by </iframe> with a link to the watch page
                    // wrapping the 0.jpg thumbnail, using the captured id as $1. The lazy (.*?)
                    // stops at the first closing tag, so consecutive iframes are replaced one by
                    // one.
                    content = content.replaceAll("<iframe[^>]+src=\"http://www\\.youtube\\.com/embed/([A-Za-z0-9._%-]+)\"(.*?)</iframe>", "<a class=\"video\" href=\"http://www.youtube.com/watch?v=$1\"><img src=\"http://img.youtube.com/vi/$1/0.jpg\" /></a>");
                    // Covers the self-closing iframe form ending in />, which the first pattern
                    // does not match.
                    content = content.replaceAll("<iframe[^>]+src=\"http://www\\.youtube\\.com/embed/([A-Za-z0-9._%-]+)\"(.*?)/>", "<a class=\"video\" href=\"http://www.youtube.com/watch?v=$1\"><img src=\"http://img.youtube.com/vi/$1/0.jpg\" /></a>");
                    // Vimeo embeds become a link holding an empty img with id vimeo-<id>, followed
                    // by a script calling vimeoLoadingThumb with the same id.
                    content = content.replaceAll("<iframe[^>]+src=\"http://player.vimeo.com/video/([A-Za-z0-9._%-]+)\"[^<]*</iframe>", "<a class=\"video\" href=\"http://vimeo.com/m/$1\"><img id=\"vimeo-$1\" src=\"\" /></a><script type=\"text/javascript\">vimeoLoadingThumb($1);</script>");

                    // Removes fixed dimensions, quoted or not, along with leading whitespace; for
                    // example, <img width="640" src=x> becomes <img src=x>. The pattern matches
                    // such text anywhere in the content.
                    content = content.replaceAll("[\\s]*width=\"?[0-9]+\"?", "");
                    content = content.replaceAll("[\\s]*height=\"?[0-9]+\"?", "");
                    builder.withValue("content", content);

                    ops.add(builder.build());
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception occured while parsing an article with id: " + articleId, e);
        }
    }

    /**
     * Mirrors a successful like or dislike into the local favorite table: a like inserts a row
     * with the article id, and a dislike deletes it. Errors go to onError and leave the table
     * unchanged; success reports onCompleted(0).
     */
    private class LikeCallback implements Request.Callback {

        private final int mArticleId;
        private final boolean mLike;
        private final Callback mCallback;

        public LikeCallback(int articleId, boolean like, Callback callback) {
            mArticleId = articleId;
            mLike = like;
            mCallback = callback;
        }

        @Override
        public void onCompleted(Response response) {
            HelloRequestError error = response.getError();
            if (error != null) {
                if (mCallback != null) {
                    mCallback.onError(error);
                }
            } else {
                if (mLike) {
                    ContentValues values = new ContentValues();
                    values.put("_id", mArticleId);
                    getContext().getContentResolver().insert(ArticleContract.ArticleFavorite.CONTENT_URI, values);
                } else {
                    String where = "_id=" + mArticleId;
                    getContext().getContentResolver().delete(ArticleContract.ArticleFavorite.CONTENT_URI, where, null);
                }

                if (mCallback != null) {
                    mCallback.onCompleted(0);
                }
            }
        }
    }

    /**
     * Parses the favorites response in an AsyncTask. The count, or -1 when storing failed, reaches
     * the caller through onCompleted rather than onError.
     */
    private class FavoriteCallback implements Request.Callback {

        private Callback mCallback;

        public FavoriteCallback(Callback callback) {
            mCallback = callback;
        }

        @Override
        public void onCompleted(Response response) {
            HelloRequestError error = response.getError();
            if (error != null) {
                if (mCallback != null) {
                    mCallback.onError(error);
                }
            } else {
                AsyncTask<Response, Void, Integer> task = new AsyncTask<Response, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Response... params) {
                        return parseStatusResponse(params[0], STATUS_FAVORITE);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        if (mCallback != null) {
                            mCallback.onCompleted(result);
                        }
                    }
                };
                task.execute(response);
            }
        }
    }

    /**
     * Works like FavoriteCallback but rewrites the user-article table. mPendingUserRequest is
     * cleared on the error path and after parsing, so a new requestForMine can start only after
     * the previous result has been handled.
     */
    private class UserRequestCallback implements Request.Callback {

        private final Callback mCallback;

        public UserRequestCallback(Callback callback) {
            mCallback = callback;
        }

        @Override
        public void onCompleted(Response response) {
            HelloRequestError error = response.getError();
            if (error != null) {
                mPendingUserRequest = false;
                if (mCallback != null) {
                    mCallback.onError(error);
                }
            } else {
                AsyncTask<Response, Void, Integer> task = new AsyncTask<Response, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Response... params) {
                        return parseStatusResponse(params[0], STATUS_USER_ARTICLE);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        mPendingUserRequest = false;
                        if (mCallback != null) {
                            mCallback.onCompleted(result);
                        }
                    }
                };
                task.execute(response);
            }
        }
    }

    /**
     * Handles article list and detail responses: it stores them through parseResponse and retries
     * empty pages for paging requests.
     */
    private class RequestCallback implements Request.Callback {

        /**
         * A mRepeatIfEmpty above this value marks a paging request that set a pending flag; only
         * those requests clear the flags.
         */
        private static final int DO_NOT_REPEAT = -1;

        private final Callback mCallback;
        private final boolean mListRequest;
        private final int mTypeId;
        /**
         * Remaining retries, counted down on each empty page.
         */
        private int mRepeatIfEmpty;

        public RequestCallback(Callback callback, boolean listRequest) {
            mCallback = callback;
            mListRequest = listRequest;
            mRepeatIfEmpty = DO_NOT_REPEAT;
            mTypeId = 0;
        }

        public RequestCallback(Callback callback, boolean listRequest, int repeatIfEmpty) {
            mCallback = callback;
            mListRequest = listRequest;
            mRepeatIfEmpty = repeatIfEmpty;
            mTypeId = 0;
        }

        public RequestCallback(Callback callback, int typeId) {
            mCallback = callback;
            mListRequest = false;
            mRepeatIfEmpty = DO_NOT_REPEAT;
            mTypeId = typeId;
        }

        public RequestCallback(Callback callback, int typeId, int repeatIfEmpty) {
            mCallback = callback;
            mListRequest = false;
            mRepeatIfEmpty = 3;
            mTypeId = typeId;
        }

        /**
         * The error path and the AsyncTask setup run under mLock, so flag changes line up with the
         * checks in requestForMore.
         */
        @Override
        public void onCompleted(final Response response) {
            synchronized (mLock) {
                HelloRequestError error = response.getError();
                if (error != null) {
                    if (mRepeatIfEmpty > DO_NOT_REPEAT) {
                        if (mListRequest) {
                            mPendingRequest = false;
                        }
                        if (mTypeId > 0) {
                            mPendingTypeRequest &= ~mTypeId;
                        }
                    }

                    if (mCallback != null) {
                        mCallback.onError(error);
                    }
                } else {
                    AsyncTask<Response, Void, Integer> task = new AsyncTask<Response, Void, Integer>() {

                        @Override
                        protected Integer doInBackground(Response... params) {
                            return parseResponse(params[0], mListRequest, mTypeId);
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            // An empty page with retries left reissues the same Request after
                            // addToFrom(-PAGE_TIME). With 3 retries, a paging call issues at most
                            // four requests, and the pending flag stays set across all of them so
                            // no parallel page starts. A result of -1 is not retried and goes
                            // straight to the caller.
                            if (mRepeatIfEmpty > 0 && result == 0) {
                                mRepeatIfEmpty--;
                                Request request = response.getRequest();
                                request.addToFrom(-PAGE_TIME);
                                request.executeAsync();
                            } else {
                                // Clears only the flags this request set: mPendingRequest for a
                                // main-list page, or the typeId bits for a typed page.
                                if (mRepeatIfEmpty > DO_NOT_REPEAT) {
                                    if (mListRequest) {
                                        mPendingRequest = false;
                                    }
                                    if (mTypeId > 0) {
                                        mPendingTypeRequest &= ~mTypeId;
                                    }
                                }

                                if (mCallback != null) {
                                    mCallback.onCompleted(result);
                                }
                            }
                        }
                    };
                    task.execute(response);
                }
            }
        }
    }
}
