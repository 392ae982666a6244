/*
 * Exposes the app's SQLite tables through content uris. A static UriMatcher turns each uri into an
 * integer code, and query, getType, insert, update and delete switch on that code. The switch
 * picks a table or join, a column map and any id or slug read from the path. Reads build an
 * SQLiteQueryBuilder and register the cursor for change notification. Writes go through a
 * per-thread HZTransaction kept in a ThreadLocal. insert, update and delete join any transaction
 * already open on the thread, so bulkInsert and applyBatch can run many writes in one transaction,
 * yield periodically, and send change notifications once when they end.
 */
package pl.velvilin.hellozdrowie.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Provider for Hello Zdrowie data.
 */
public class HZProvider extends ContentProvider {

    /**
     * Tag for the error that onCreate logs when initialize throws.
     */
    public static final String TAG = "HZProvider";

    /**
     * Set once by initialize. query and the three ...InTransaction methods copy it into
     * mLocalDatabaseHelper for the calling thread before any helper method reads it.
     */
    private DatabaseHelper mDatabaseHelper;
    /**
     * Number of inserts bulkInsert performs between attempts to yield the database; see the
     * counter in bulkInsert.
     */
    private static final int BULK_INSERTS_PER_YIELD_POINT = 50;
    /**
     * Cap on operations applyBatch accepts between yield-allowed operations; the check in
     * applyBatch throws OperationApplicationException when the count reaches it.
     */
    private static final int MAX_OPERATIONS_PER_YIELD_POINT = 500;
    /**
     * Milliseconds passed as the sleep-after-yield delay to yieldIfContendedSafely in yield.
     */
    protected static final int SLEEP_AFTER_YIELD_DELAY = 4000;

    /**
     * Tag of the database the transactions are serialized on.
     */
    private static final String DB_TAG = "hellozdrowie";

    /**
     * db helper we are currently serializing on
     */
    private SQLiteOpenHelper mSerializeOnDbHelper;

    /**
     * The tag for the db helper that we are currently serializing on.
     */
    private String mSerializeDbTag;

    /**
     * If in a transaction the current transaction object for the
     * transaction. If not in a transaction this is null.
     */
    private final ThreadLocal<HZTransaction> mTransactionHolder = new ThreadLocal<HZTransaction>();

    /**
     * Convenience variable which holds the {@link #mDatabaseHelper}, used for store and retrieve data.
     */
    private final ThreadLocal<DatabaseHelper> mLocalDatabaseHelper = new ThreadLocal<DatabaseHelper>();

    /**
     * Per-thread scratch set of uris that endTransaction notifies. getUriSet creates it lazily,
     * and every caller clears it before filling it, so each thread reuses a single set.
     */
    private final ThreadLocal<HashSet<Uri>> mSetHolder = new ThreadLocal<HashSet<Uri>>();

    /**
     * Scratch ContentValues that every insert helper clears and refills with the caller's values
     * before writing. It is one instance shared by all calls on this provider.
     */
    private final ContentValues mValues = new ContentValues();
    /**
     * Scratch one-slot argument array. It is reused by the id-only branches of updateInTransaction
     * and by every single-row update helper, each of which writes a row id into slot 0.
     */
    private final String[] mSelectionArgs1 = new String[1];
    /**
     * Scratch two-slot array for the article id and page number in the ARTICLE_ID_PAGE_NUMBER
     * update branch when the caller gives no selection.
     */
    private final String[] mSelectionArgs2 = new String[2];

    /**
     * Maps content uris to the codes below. It is filled in the static block at the end of the
     * class and returns NO_MATCH for any uri not registered there.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Match codes returned by sUriMatcher. Each code is a case label in one or more of query,
     * getType, insertInTransaction, deleteInTransaction and updateInTransaction. A code that a
     * given switch does not list falls into that switch's default branch. Only the distinctness of
     * the values matters to the switches.
     */
    private static final int CATEGORIES = 1000;
    private static final int CATEGORY_ID = 1001;
    private static final int CATEGORY_SLUG = 1002;

    private static final int ARTICLES = 1010;
    private static final int USER_ARTICLES = 1025;
    private static final int ARTICLES_IN_CATEGORY_ID = 1020;
    private static final int ARTICLES_IN_CATEGORY_SLUG = 1021;
    private static final int ARTICLE_ID = 1011;
    private static final int ARTICLE_SLUG = 1012;
    private static final int ARTICLE_ID_RELATED = 1013;
    private static final int ARTICLE_SLUG_RELATED = 1014;
    private static final int ARTICLE_ID_PAGES = 1030;
    private static final int ARTICLE_SLUG_PAGES = 1031;
    private static final int ARTICLE_ID_PAGE_NUMBER = 1032;
    private static final int ARTICLE_SLUG_PAGE_NUMBER = 1033;
    private static final int ARTICLE_ID_CONTENT = 1034;
    private static final int ARTICLE_SLUG_CONTENT = 1035;


    private static final int ARTICLE_ID_QUORAS = 1510;

    private static final int PAGES = 1040;
    private static final int PAGE_ID = 1041;

    private static final int ARTICLE_REFERENCES = 1050;
    private static final int ARTICLE_REFERENCE_ID = 1051;

    private static final int FAVORITES = 1060;
    private static final int FAVORITE_ID = 1061;

    private static final int QUORAS = 1500;
    private static final int QUORA_ID = 1501;
    private static final int QUORA_ID_ANSWERS = 1502;

    private static final int CHALLENGES = 2001;
    private static final int CHALLENGE_ID = 2002;
    private static final int CHALLENGE_SLUG = 2003;
    private static final int CHALLENGE_TOP10 = 2030;
    private static final int CHALLENGE_ID_RELATED = 2010;
    private static final int CHALLENGE_SLUG_RELATED = 2011;
    private static final int CHALLENGE_ID_STEPS = 2021;
    private static final int CHALLENGE_ID_STEP_ID = 2022;
    private static final int CHALLENGE_ID_USER_STEPS = 2023;

    private static final int CHALLENGES_WITH_STATUS = 2040;

    private static final int USER_CHALLENGES = 3020;

    private static final int STEPS = 3001;
    private static final int STEP_ID = 3002;
    private static final int STEP_ID_NOTES = 3003;

    private static final int USER_STEPS = 3010;
    private static final int USER_STEP_ID = 3011;
    private static final int USER_STEP_ID_NOTES = 3013;

    private static final int STATUSES = 3100;
    private static final int STATUS_ID = 3101;

    private static final int STATUS_PENDING_CHALLENGES = 3150;
    private static final int STATUS_USER_CHALLENGES = 3151;

    private static final int NOTES = 4000;
    private static final int NOTES_ID = 4001;

    /**
     * Column maps passed to SQLiteQueryBuilder.setProjectionMap and built in the static block.
     * Once a map is set, a null projection selects every mapped column, and each requested column
     * name is resolved through the map.
     */
    private static final ProjectionMap sCategoryColumns;
    private static final ProjectionMap sArticleColumns;
    private static final ProjectionMap sUserArticlesColumns;
    private static final ProjectionMap sArticleJoinCategoryColumns;
    private static final ProjectionMap sArticlePageColumns;
    private static final ProjectionMap sArticleJoinArticlePageColumns;
    private static final ProjectionMap sArticleContentColumns;
    private static final ProjectionMap sArticleReferenceColumns;
    private static final ProjectionMap sFavoritesColumns;
    private static final ProjectionMap sQuoraColumns;
    private static final ProjectionMap sArticleJoinArticleReferenceColumns;
    private static final ProjectionMap sChallengeColumns;
    private static final ProjectionMap sChallengeStepColumns;
    private static final ProjectionMap sUserChallengeStepColumns;
    private static final ProjectionMap sUserChallengesColumns;
    private static final ProjectionMap sChallengeStepJoinUserChallengeStepColumns;
    private static final ProjectionMap sStatusesColumns;
    private static final ProjectionMap sStatusesJoinChallengesColumns;
    private static final ProjectionMap sChallengesLeftJoinStatusesColumns;
    private static final ProjectionMap sChallengeJoinArticleReferenceColumns;
    private static final ProjectionMap sNotesColumns;
    private static final ProjectionMap sCountProjectionMap;

    /**
     * Source of the helper that initialize stores. Because the method is protected, a subclass can
     * override it to supply another DatabaseHelper.
     */
    protected DatabaseHelper getDatabaseHelper(final Context context) {
        return DatabaseHelper.getInstance(context);
    }

    /**
     * Records the helper and tag that startTransaction uses to open a database transaction. While
     * the helper is null, startTransaction still creates HZTransaction objects but starts nothing
     * on any database.
     */
    public void setDbHelperToSerializeOn(SQLiteOpenHelper dbOpenHelper, String dbTag) {
        mSerializeOnDbHelper = dbOpenHelper;
        mSerializeDbTag = dbTag;
    }

    /**
     * Initializes the content provider when it is created.
     */
    @Override
    public boolean onCreate() {
	    boolean initializeSuccess = false;
        // A RuntimeException thrown while obtaining the helper is logged and turned into a false
        // return instead of escaping onCreate.
        try {
	        initializeSuccess = initialize();
        } catch (RuntimeException e) {
	        Log.e(TAG, "Cannot start provider", e);
        }
        return initializeSuccess;
	}

    private boolean initialize() {
        // The helper is fetched first because the next two steps store it: once in this thread's
        // ThreadLocal and once as the serialize target for later transactions.
        mDatabaseHelper = getDatabaseHelper(getContext());
        // This fills the ThreadLocal only for the thread running onCreate. Other threads get their
        // copy when query or a write method sets it again.
        mLocalDatabaseHelper.set(mDatabaseHelper);
        // yield later asks the transaction for the database under DB_TAG, which is the same tag
        // registered here.
        setDbHelperToSerializeOn(mDatabaseHelper, DB_TAG);
	    return true;
    }

     /**
     * Queries the database and returns the cursor to the result set.
     *
     * @param uri           the URI to query.
     * @param projection    list of columns to put into the cursor, null all columns are included.
     * @param selection     a selection clause, omit the "where" clause itself.
     * @param sortOrder     how to order the rows, formatted as an SQL ORDER BY clause, null sort order is undefined.
     * @return              the cursor.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, String[] selectionArgs,
                        String sortOrder) {
        // Set on every call because query may run on a thread other than the one that ran
        // onCreate, where the ThreadLocal would still be empty and get() would return null.
        mLocalDatabaseHelper.set(mDatabaseHelper);
        // Reads use the readable database and never touch the HZTransaction machinery that the
        // write methods go through.
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // The code selects the table, column map and extra WHERE below. A uri that matches nothing
        // reaches the default branch with no table set on the builder.
        final int match = sUriMatcher.match(uri);

        switch (match) {
            //###################################################################
            // Categories
            case CATEGORIES: {
                // Collection routes add no WHERE of their own, so only the caller's selection
                // filters the rows.
                qb.setTables("categories");
                qb.setProjectionMap(sCategoryColumns);
                break;
            }
            case CATEGORY_ID: {
                final long id = ContentUris.parseId(uri);
                qb.setTables("categories");
                qb.setProjectionMap(sCategoryColumns);
                qb.appendWhere("_id=?");
                // The appended _id=? sits before the caller's selection in the builder's WHERE, so
                // its value must be the first argument. For categories/4 with caller args {"2"},
                // insertSelectionArgs yields {"4","2"}.
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(id));
                break;
            }
            case CATEGORY_SLUG: {
                final String slug  = uri.getLastPathSegment();
                qb.setTables("categories");
                qb.setProjectionMap(sCategoryColumns);
                qb.appendWhere("slug=?");
                selectionArgs = insertSelectionArgs(selectionArgs, slug);
                break;
            }

            //###################################################################
            // Articles
            case ARTICLES: {
                qb.setTables("articles");
                qb.setProjectionMap(sArticleColumns);
                break;
            }
            case USER_ARTICLES: {
                // Reads the user_articles_view view, while insert, update and delete on this uri
                // work on the user_articles table.
                qb.setTables("user_articles_view");
	            qb.setProjectionMap(sUserArticlesColumns);
                break;
            }
            case ARTICLES_IN_CATEGORY_ID: {
                // parseId reads the last path segment, so articles/category/3 filters on
                // category_id 3.
                final long categoryId = ContentUris.parseId(uri);
                qb.setTables("articles");
                qb.setProjectionMap(sArticleColumns);
                qb.appendWhere("category_id=?");
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(categoryId));
                break;
            }
            case ARTICLES_IN_CATEGORY_SLUG: {
                String slug  = uri.getLastPathSegment();
                // Filtering by category slug needs the categories table, so articles is joined to
                // it. The join map binds every output name to an articles.-qualified column, which
                // keeps names such as _id that could exist in both tables unambiguous.
                qb.setTables("articles join categories on (articles.category_id=categories._id)");
                qb.setProjectionMap(sArticleJoinCategoryColumns);
                // Qualified with categories. because the articles table also has a slug column.
                qb.appendWhere("categories.slug=?");
                selectionArgs = insertSelectionArgs(selectionArgs, slug);
                break;
            }
            case ARTICLE_ID: {
                final long id = ContentUris.parseId(uri);
                qb.setTables("articles");
                qb.setProjectionMap(sArticleColumns);
                qb.appendWhere("_id=?");
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(id));
                break;
            }
            case ARTICLE_SLUG: {
                final String slug  = uri.getLastPathSegment();
                qb.setTables("articles");
                qb.setProjectionMap(sArticleColumns);
                qb.appendWhere("slug=?");
                selectionArgs = insertSelectionArgs(selectionArgs, slug);
	            break;
            }
            case ARTICLE_ID_RELATED: {
	            // The segments of articles/12/related are articles, 12 and related, so index 1
	            // holds the article id. The # in the pattern guarantees the text is numeric.
	            final long articleId = Long.parseLong(uri.getPathSegments().get(1));
	            qb.setTables("article_references");
	            qb.setProjectionMap(sArticleReferenceColumns);
	            qb.appendWhere("article_id=?");
	            selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(articleId));
	            break;
            }
            case ARTICLE_SLUG_RELATED: {
	            final String articleSlug = uri.getPathSegments().get(1);
	            // A slug does not give the article id directly, so articles is joined to
	            // article_references and filtered on articles.slug. The join map takes every
	            // output column from article_references.
	            qb.setTables("articles join article_references on (articles._id=article_references.article_id)");
	            qb.setProjectionMap(sArticleJoinArticleReferenceColumns);
	            qb.appendWhere("articles.slug=?");
	            selectionArgs = insertSelectionArgs(selectionArgs, articleSlug);
	            break;
            }

            case ARTICLE_ID_PAGES: {
	            // No default sortOrder is set, so pages come back in whatever order the caller
	            // asks for, or in an undefined order.
	            final long articleId = Long.parseLong(uri.getPathSegments().get(1));
	            qb.setTables("article_pages");
	            qb.setProjectionMap(sArticlePageColumns);
	            qb.appendWhere("article_id=?");
	            selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(articleId));
	            break;
            }
            case ARTICLE_SLUG_PAGES: {
	            final String articleSlug = uri.getPathSegments().get(1);
	            qb.setTables("articles join article_pages on (articles._id=article_pages.article_id)");
	            qb.setProjectionMap(sArticleJoinArticlePageColumns);
	            qb.appendWhere("articles.slug=?");
	            selectionArgs = insertSelectionArgs(selectionArgs, articleSlug);
	            break;
            }
            case ARTICLE_ID_PAGE_NUMBER: {
                final long articleId = Long.parseLong(uri.getPathSegments().get(1));
                // For articles/12/pages/3, index 1 gives the article id 12 and index 3 gives the
                // page number 3. Both are prepended in the same order as the two placeholders.
                final int pageNumber = Integer.parseInt(uri.getPathSegments().get(3));
                qb.setTables("article_pages");
                qb.setProjectionMap(sArticlePageColumns);
                qb.appendWhere("article_id=? AND number=?");
                selectionArgs = insertSelectionArgs(selectionArgs,
                        String.valueOf(articleId),
                        String.valueOf(pageNumber));
                break;
            }
            case ARTICLE_SLUG_PAGE_NUMBER: {
                final String articleSlug = uri.getPathSegments().get(1);
                final int pageNumber = Integer.parseInt(uri.getPathSegments().get(3));
                qb.setTables("articles join article_pages on (articles._id=article_pages.article_id)");
                qb.setProjectionMap(sArticleJoinArticlePageColumns);
                // number is left unqualified here, while the join map still takes every output
                // column from article_pages.
                qb.appendWhere("articles.slug=? AND number=?");
                selectionArgs = insertSelectionArgs(selectionArgs, articleSlug,
                        String.valueOf(pageNumber));
                break;
            }
            case ARTICLE_ID_CONTENT: {
                final long articleId = Long.parseLong(uri.getPathSegments().get(1));
                // article_content is read through its own column map, which has no _id entry.
                qb.setTables("article_content");
                qb.setProjectionMap(sArticleContentColumns);
                qb.appendWhere("article_id=?");
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(articleId));
                break;
            }
            case ARTICLE_SLUG_CONTENT: {
                // Content requested by slug is refused with an exception that names the id-based
                // uri, so no cursor is returned.
                throw new UnsupportedOperationException(
                        "Use content://pl.hellozdrowie/article/:article_id/content to obtain article content");
            }

            //###################################################################
            // Article pages
            case PAGES: {
                qb.setTables("article_pages");
                qb.setProjectionMap(sArticlePageColumns);
                break;
            }
            case PAGE_ID: {
                final long id = ContentUris.parseId(uri);
                qb.setTables("article_pages");
                qb.setProjectionMap(sArticlePageColumns);
                qb.appendWhere("_id=?");
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(id));
                break;
            }

            //###################################################################
            // Article references
            case ARTICLE_REFERENCES: {
	            qb.setTables("article_references");
	            qb.setProjectionMap(sArticleReferenceColumns);
	            break;
            }
            case ARTICLE_REFERENCE_ID: {
	            final long id = ContentUris.parseId(uri);
	            qb.setTables("article_references");
	            qb.setProjectionMap(sArticleReferenceColumns);
	            qb.appendWhere("_id=?");
	            selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(id));
	            break;
            }

            //###################################################################
            // Favorites
            case FAVORITES: {
                qb.setTables("favorites");
                qb.setProjectionMap(sFavoritesColumns);
                break;
            }
            case FAVORITE_ID: {
                final long id = ContentUris.parseId(uri);
                qb.setTables("favorites");
                qb.setProjectionMap(sFavoritesColumns);
                qb.appendWhere("_id=?");
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(id));
                break;
            }

            //###################################################################
            // Quoras
            case QUORAS: {
	            qb.setTables("quora");
	            qb.setProjectionMap(sQuoraColumns);
                // The plain collection lists only rows whose question_id is null. Rows that carry
                // a question_id are reached through quoras/#/answers.
                qb.appendWhere("question_id IS NULL");
	            break;
            }
            case QUORA_ID: {
	            final long id = ContentUris.parseId(uri);
	            qb.setTables("quora");
	            qb.setProjectionMap(sQuoraColumns);
	            qb.appendWhere("_id=?");
	            selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(id));
	            break;
            }
            case QUORA_ID_ANSWERS: {
	            // In quoras/5/answers the 5 sits at index 1, and it is matched against
	            // question_id, not _id.
	            final long questionId = Long.parseLong(uri.getPathSegments().get(1));
	            qb.setTables("quora");
	            qb.setProjectionMap(sQuoraColumns);
	            qb.appendWhere("question_id=?");
	            selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(questionId));
	            break;
            }
            case ARTICLE_ID_QUORAS: {
                final long articleId = Long.parseLong(uri.getPathSegments().get(1));
                qb.setTables("quora");
                qb.setProjectionMap(sQuoraColumns);
                // Both conditions apply, so this returns rows for that target article whose
                // question_id is null. One argument fills the single placeholder.
                qb.appendWhere("target_article_id=? AND question_id IS NULL");
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(articleId));
                break;
            }

            //###################################################################
            // Challenges
            case CHALLENGES: {
                qb.setTables("challenges");
                qb.setProjectionMap(sChallengeColumns);
                break;
            }
            case CHALLENGE_ID: {
                final long challengeId = ContentUris.parseId(uri);
                qb.setTables("challenges");
                qb.setProjectionMap(sChallengeColumns);
                qb.appendWhere("_id=?");
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(challengeId));
                break;
            }
            case CHALLENGE_SLUG: {
                final String slug  = uri.getPathSegments().get(1);
                qb.setTables("challenges");
                qb.setProjectionMap(sChallengeColumns);
                qb.appendWhere("slug=?");
                selectionArgs = insertSelectionArgs(selectionArgs, slug);
                break;
            }
            case CHALLENGE_ID_RELATED: {
	            // Related entries for a challenge come from the article_references rows whose
	            // challenge_id equals the id at index 1.
	            final long challengeId = Long.parseLong(uri.getPathSegments().get(1));
	            qb.setTables("article_references");
	            qb.setProjectionMap(sArticleReferenceColumns);
	            qb.appendWhere("challenge_id=?");
	            selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(challengeId));
	            break;
            }
            case CHALLENGE_SLUG_RELATED: {
                final String challengeSlug = uri.getPathSegments().get(1);
                // Mirrors ARTICLE_SLUG_RELATED: challenges supplies the slug filter and
                // article_references supplies every output column.
                qb.setTables("challenges join article_references on (challenges._id=article_references.challenge_id)");
                qb.setProjectionMap(sChallengeJoinArticleReferenceColumns);
                qb.appendWhere("challenges.slug=?");
                selectionArgs = insertSelectionArgs(selectionArgs, challengeSlug);
                break;
            }
            case CHALLENGE_ID_STEPS: {
                final long challengeId = Long.parseLong(uri.getPathSegments().get(1));
                qb.setTables("challenge_steps");
                qb.setProjectionMap(sChallengeStepColumns);
                qb.appendWhere("challenge_id=? ");
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(challengeId));
                break;
            }

            case CHALLENGE_ID_STEP_ID: {
                final long challengeId = Long.parseLong(uri.getPathSegments().get(1));
                // challenges/5/steps/9 gives challenge 5 at index 1 and step 9 at index 3. Both
                // must hold on the same row, so a step of another challenge is not returned.
                final long stepId = Long.parseLong(uri.getPathSegments().get(3));
                qb.setTables("challenge_steps");
                qb.setProjectionMap(sChallengeStepColumns);
                qb.appendWhere("challenge_id=? AND _id=?");
                selectionArgs = insertSelectionArgs(selectionArgs,
                        String.valueOf(challengeId),
                        String.valueOf(stepId));
                break;
            }

	        case CHALLENGE_ID_USER_STEPS:
            case STATUS_USER_CHALLENGES: {
                // Both uris carry a number at index 1: challenges/#/user_steps and
                // statuses/#/user_challenges. In both cases that number is matched against
                // challenge_id.
                final long challengeId = Long.parseLong(uri.getPathSegments().get(1));

                // The joined source is named by a DatabaseHelper constant. Its map takes step
                // progress columns from user_challenge_steps, step details from challenge_steps
                // and photo_url from challenges.
                qb.setTables(DatabaseHelper.USER_CHALLENGES_JOINED);
                qb.setProjectionMap(sChallengeStepJoinUserChallengeStepColumns);
                qb.appendWhere("challenge_id=? ");
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(challengeId));
                break;
            }

            case CHALLENGE_TOP10: {
                // top10_challenges is read with the plain challenge map, so a null projection
                // selects every challenge column from it.
                qb.setTables("top10_challenges");
                qb.setProjectionMap(sChallengeColumns);
                break;
            }

            case CHALLENGES_WITH_STATUS: {
                // A left join keeps challenges that have no statuses row, and for those rows
                // status comes back null. A challenge with several status rows appears once per
                // row.
                qb.setTables("challenges left join statuses on ( challenges._id = statuses.challenge_id )");
                qb.setProjectionMap(sChallengesLeftJoinStatusesColumns);
                break;
            }

            //###################################################################
            // Challenge steps
            case STEPS: {
                qb.setTables("challenge_steps");
                qb.setProjectionMap(sChallengeStepColumns);
                break;
            }

            case STEP_ID: {
                final long stepId = Long.parseLong(uri.getPathSegments().get(1));
                qb.setTables("challenge_steps");
                qb.setProjectionMap(sChallengeStepColumns);
                qb.appendWhere("_id=?");
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(stepId));
                break;
            }

            case STEP_ID_NOTES:
            case USER_STEP_ID_NOTES: {
	            // Notes are selected by the step_id taken from index 1 of the path.
	            final long stepId = Long.parseLong(uri.getPathSegments().get(1));
                qb.setTables("notes");
                qb.setProjectionMap(sNotesColumns);
                qb.appendWhere("step_id=?");
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(stepId));
                break;
            }


            //###################################################################
            // User challenge steps
	        case USER_STEPS: {
		        qb.setTables("user_challenge_steps");
		        qb.setProjectionMap(sUserChallengeStepColumns);
		        break;
	        }
            case USER_STEP_ID: {
                final long stepId = Long.parseLong(uri.getPathSegments().get(1));
                qb.setTables("user_challenge_steps");
                qb.setProjectionMap(sUserChallengeStepColumns);
                qb.appendWhere("_id=?");
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(stepId));
                break;
            }
            case USER_CHALLENGES: {
                qb.setTables(DatabaseHelper.USER_CHALLENGES_JOINED);
                qb.setProjectionMap(sUserChallengesColumns);
                // Only rows whose challenge has meta_user_item equal to 1 are included.
                qb.appendWhere("challenges.meta_user_item = 1 ");
                // Any sortOrder from the caller is replaced. The format produces " challenges._id
                // DESC, challenges.publicate_at DESC, user_challenge_steps.position ASC ", which
                // keeps each challenge's rows together with its steps in position order.
                sortOrder = String.format(" %s DESC, %s DESC, %s ASC ", "challenges._id",
                        "challenges.publicate_at", "user_challenge_steps.position");
                break;
            }

            //###################################################################
            // Challenge statuses
            case STATUSES: {
                qb.setTables("statuses");
                qb.setProjectionMap(sStatusesColumns);
                break;
            }
            case STATUS_ID: {
                final long statusId = Long.parseLong(uri.getPathSegments().get(1));
                qb.setTables("statuses");
                qb.setProjectionMap(sStatusesColumns);
                qb.appendWhere("_id=?");
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(statusId));
                break;
            }
            case STATUS_PENDING_CHALLENGES: {
                qb.setTables("challenges join statuses on ( challenges._id = statuses.challenge_id )");
                qb.setProjectionMap(sStatusesJoinChallengesColumns);
                // Uses a fixed filter on status 3 and a fixed order by barrier_date ascending; the
                // caller's sortOrder is discarded.
                qb.appendWhere("status = 3");
                sortOrder = "barrier_date ASC";
                break;
            }


            //###################################################################
            // Challenge step notes
            case NOTES: {
                qb.setTables("notes");
                qb.setProjectionMap(sNotesColumns);
                break;
            }
            case NOTES_ID: {
                final long noteId = Long.parseLong(uri.getPathSegments().get(1));
                qb.setTables("notes");
                qb.setProjectionMap(sNotesColumns);
                qb.appendWhere("_id=?");
                selectionArgs = insertSelectionArgs(selectionArgs, String.valueOf(noteId));
                break;
            }
            default:
                break;
        }
        // Hands the prepared builder, together with the possibly rewritten arguments and sort
        // order, to the private overload that runs it.
        return query(uri, db, qb, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Sub-routine for {@link #query} that runs the prepared builder and
     * registers the notification uri on the resulting cursor.
     */
    private Cursor query(final Uri uri,
                           final SQLiteDatabase db,
                           final SQLiteQueryBuilder builder, final String[] projection, final String selection,
                           final String[] selectionArgs, final String sortOrder) {
        // A projection of exactly {"_count"} swaps in sCountProjectionMap, so that name resolves
        // to COUNT(*) over the rows left by the route's WHERE and the caller's selection. Any
        // other projection keeps the route's own map.
        if ((projection != null) && (projection.length == 1) && ("_count".equals(projection[0]))) {
            builder.setProjectionMap(sCountProjectionMap);
        }

        // Run the query
        final Cursor cursor = builder.query(db, projection, selection, selectionArgs,
                null /* groupBy */, null /* having */, sortOrder);

        // SQLiteQueryBuilder.query returns null when no table was set, as happens for an unmatched
        // uri. The notification uri is therefore set only on a real cursor, which then also hears
        // changes notified for descendant uris such as articles/5 when it watches articles.
        if (cursor != null) {
            // Tell the cursor what uri to watch, so it knows when its source data changes.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * Returns the content-provider-style MIME types of the various
     * types accessible through this content provider.
     */
    @Override
    public String getType(final Uri uri) {
        // Only the routes listed get a MIME type. All others return null, including the slug,
        // favorites, references, challenge, step, user step and status routes.
        String result = null;

        final int match = sUriMatcher.match(uri);

        switch (match) {

            // Categories
            case CATEGORIES:
                result = "vnd.android.cursor.dir/pl.hellozdrowie.categories";
                break;
            case CATEGORY_ID:
                result = "vnd.android.cursor.item/pl.hellozdrowie.category";
                break;

            // Articles
            case ARTICLES:
            case ARTICLES_IN_CATEGORY_ID:
            // Related lists share the articles directory type with the article collection routes.
            case ARTICLE_ID_RELATED:
	            result = "vnd.android.cursor.dir/pl.hellozdrowie.articles";
	            break;
            case ARTICLE_ID:
	            result = "vnd.android.cursor.item/pl.hellozdrowie.article";
	            break;

            // Pages
            case PAGES:
            case ARTICLE_ID_PAGES:
                result = "vnd.android.cursor.dir/pl.hellozdrowie.article.pages";
                break;
            case PAGE_ID:
            // The page id route and the article-plus-page-number route each name a single page, so
            // they share the item type.
            case ARTICLE_ID_PAGE_NUMBER:
                result = "vnd.android.cursor.item/pl.hellozdrowie.article.page";
                break;

            // Quoras
            case QUORAS:
                result = "vnd.android.cursor.dir/pl.hellozdrowie.quoras";
                break;
            case QUORA_ID:
                result = "vnd.android.cursor.item/pl.hellozdrowie.quora";
                break;
            // An answer list and an article's quora list are both lists, so they reuse the quora
            // directory type.
            case QUORA_ID_ANSWERS:
            case ARTICLE_ID_QUORAS:
                result = "vnd.android.cursor.dir/pl.hellozdrowie.quoras";
                break;

            // Notes
            case NOTES:
	        case STEP_ID_NOTES:
            case USER_STEP_ID_NOTES:
                result = "vnd.android.cursor.dir/pl.hellozdrowie.notes";
                break;
            case NOTES_ID:
                result = "vnd.android.cursor.item/pl.hellozdrowie.note";
                break;
            default:
                result = null;
                break;
        }

        return result;
    }

    /**
     * Lazily creates one HashSet per thread and keeps it in mSetHolder, so repeated writes on a
     * thread reuse the same set instead of allocating a new one.
     */
    private HashSet<Uri> getUriSet() {
        HashSet<Uri> set = mSetHolder.get();
        if (set == null) {
            set = new HashSet<Uri>();
            mSetHolder.set(set);
        }
        return set;
    }

    /**
     * Returns the uri unchanged; every uri put into the notification set passes through here.
     */
    private static Uri trimUri(Uri uri) {
        return uri;
    }

    /**
     * Inserts a row into the database identified by the provided Uri.
     *
     * @param uri           the Uri to insert.
     * @param values        the values to insert.
     * @return              the ID of the new row.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // startTransaction(false) returns the thread's open transaction when one exists. An insert
        // issued inside bulkInsert or applyBatch therefore joins that batch instead of starting
        // its own.
        final HZTransaction transaction = startTransaction(false);
        try {
            final Uri result = insertInTransaction(uri, values);
            // A null result means no row was written. The transaction is marked dirty, which is
            // what later triggers notifications, only when a row id came back.
            if (result != null) {
                transaction.markDirty();
            }
            // markSuccessful and endTransaction both receive false, identifying this as a
            // single-call caller rather than a batch.
            transaction.markSuccessful(false);
            return result;
        } finally {
            // In finally so the thread's transaction holder is cleared even when the insert
            // throws. Inside a batch this call returns early and leaves the batch open.
            endTransaction(uri, false);
        }
    }

    /**
     * Removes rows that match the provided Uri.
     *
     * @param uri           Uri to select the rows to delete.
     * @param selection     optional WHERE clause to further refine the selection.
     * @param selectionArgs optional values to replace '?'s in the selection string.
     * @return              the number of deleted rows.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final HZTransaction transaction = startTransaction(false);
        try {
            final int deleted = deleteInTransaction(uri, selection, selectionArgs);
            // Only a positive count marks the transaction dirty, so deleting zero rows sends no
            // change notification.
            if (deleted > 0) {
                transaction.markDirty();
            }
            transaction.markSuccessful(false);
            return deleted;
        } finally {
            endTransaction(uri, false);
        }
    }

    /**
     * Updates rows identified by the provided Uri.
     *
     * @param uri           Uri to select the rows to update.
     * @param values        the new values.
     * @param selection     optional WHERE clause to further refine the selection.
     * @param selectionArgs optional values to replace '?'s in the selection string.
     * @return              the number of updated rows.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        final HZTransaction transaction = startTransaction(false);
        try {
            final int updated = updateInTransaction(uri, values, selection, selectionArgs);
            // An update that matched no rows leaves the transaction clean and notifies no
            // observer.
            if (updated > 0) {
                transaction.markDirty();
            }
            transaction.markSuccessful(false);
            return updated;
        } finally {
            endTransaction(uri, false);
        }
    }

    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        // Opens a batch transaction before the loop. Each insert call below finds it through
        // startTransaction, and its own endTransaction returns early without finishing it.
        final HZTransaction transaction = startTransaction(true);
        final int numValues = values.length;
        try {
            int opCount = 0;
            for (int i = 0; i < numValues; i++) {
                // Goes through the public insert, which routes by uri and marks the shared
                // transaction dirty only when a row is written. The returned uri is not checked.
                insert(uri, values[i]);
                // The counter resets at each yield point, so a yield is attempted after every 50
                // inserts. With 120 values, it runs after the 50th and the 100th insert and not
                // after the last 20.
                if (++opCount >= BULK_INSERTS_PER_YIELD_POINT) {
                    opCount = 0;
                    try {
                        // If yield throws, the transaction is flagged with markYieldFailed before
                        // the exception reaches finally.
                        yield(transaction);
                    } catch (RuntimeException re) {
                        transaction.markYieldFailed();
                        throw re;
                    }
                }
            }
            // Reached only when every insert and yield completed without throwing.
            transaction.markSuccessful(true);
            // Returns the array length, which also counts elements for which insert returned null.
            return numValues;
        } finally {
            // callerIsBatch true lets endTransaction finish the batch and notify the bulk uri
            // once, provided some insert marked it dirty.
            endTransaction(uri, true);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
                                            throws OperationApplicationException {
        // ypCount counts yields that actually happened and is reported in the overflow exception.
        // opCount counts operations since the start or since the last yield-allowed operation.
        int ypCount = 0;
        int opCount = 0;
        // Batch transaction. Each operation's apply calls back into insert, update or delete on
        // this provider, and those calls join the batch through startTransaction.
        final HZTransaction transaction = startTransaction(true);
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Checked before the operation runs, and the counter restarts at 0 on each
                // yield-allowed operation. The 500th operation counted since the start or since
                // the last reset therefore throws before it is applied.
                if (++opCount >= MAX_OPERATIONS_PER_YIELD_POINT) {
                    throw new OperationApplicationException("Too many content provider operations between "
                            + "yield points. The maximum number of operations per yield point is "
                            + MAX_OPERATIONS_PER_YIELD_POINT, ypCount);
                }
                final ContentProviderOperation operation = operations.get(i);
                // The first operation never yields because nothing has run yet. Later operations
                // yield only when the caller marked them yield-allowed.
                if (i > 0 && operation.isYieldAllowed()) {
                    opCount = 0;
                    boolean yielded;
                    try {
                        // yield returns false when no database is registered under DB_TAG or when
                        // yieldIfContendedSafely does not yield, so only real yields raise
                        // ypCount.
                        yielded = yield(transaction);
                    } catch (RuntimeException re) {
                        transaction.markYieldFailed();
                        throw re;
                    }
                    if (yielded) {
                        ypCount++;
                    }
                }
                // Earlier results are passed along so an operation can back-reference ids produced
                // by operations before it in the same batch.
                results[i] = operation.apply(this, results, i);
            }
            transaction.markSuccessful(true);
            return results;
        } finally {
            // Runs even when an operation threw. The set is refilled with the uri of every
            // operation, replacing whatever the nested single-uri endTransaction calls left in it.
            final HashSet<Uri> changed = getUriSet();
            changed.clear();
            for (ContentProviderOperation operation : operations) {
                changed.add(trimUri(operation.getUri()));
            }
            // Notifications for all collected uris go out only if some operation marked the
            // transaction dirty; after that the batch is finished and the holder cleared.
            endTransaction(changed, true);
        }
    }

    /**
     * Returns the thread's open transaction if there is one; otherwise creates one with the given
     * batch flag and stores it. Nested calls therefore share the outer caller's transaction and
     * its batch flag.
     */
    private HZTransaction startTransaction(boolean callerIsBatch) {
        HZTransaction transaction = mTransactionHolder.get();
        if (transaction == null) {
            transaction = new HZTransaction(callerIsBatch);
            // A database transaction starts only when a helper to serialize on was set. initialize
            // sets it, so normally the writable database is registered under mSerializeDbTag.
            if (mSerializeOnDbHelper != null) {
                transaction.startTransactionForDb(mSerializeOnDbHelper.getWritableDatabase(), mSerializeDbTag);
            }
            mTransactionHolder.set(transaction);
        }
        return transaction;
    }

    /**
     * Single-uri form: it refills the thread's set with just this uri and then delegates to the
     * set form.
     */
    private void endTransaction(Uri uri, boolean callerIsBatch) {
        HashSet<Uri> changed = getUriSet();
        changed.clear();
        changed.add(trimUri(uri));
        endTransaction(changed, callerIsBatch);
    }

    /**
     * Returns at once when the thread holds no transaction.
     */
    private void endTransaction(HashSet<Uri> changed, boolean callerIsBatch) {
        final HZTransaction transaction = mTransactionHolder.get();
        if (transaction == null) {
            return;
        }

        // A non-batch caller inside a batch must not end it. The outer bulkInsert or applyBatch
        // does that later with callerIsBatch true.
        if (transaction.isBatch() && !callerIsBatch) {
            return;
        }
        try {
            // Notifications go out before finish, and only when the transaction is dirty. Because
            // the set holds each uri once, every distinct uri is notified once.
            if (transaction.isDirty()) {
                for (Uri uri : changed) {
                    notifyChange(uri);
                }
            }
            // finish receives the caller's batch flag. If it or a notification throws, the holder
            // is still cleared below.
            transaction.finish(callerIsBatch);
        } finally {
            // Clearing the holder makes the next write on this thread start a fresh transaction
            // instead of reusing the finished one.
            mTransactionHolder.set(null);
        }
    }

    /**
     * Protected, so it can be overridden. Passing a null observer excludes no registered observer,
     * and false for syncToNetwork requests no network sync.
     */
    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null, false);
    }

    /**
     * Looks up the database registered under DB_TAG. It returns false without yielding when there
     * is none, and otherwise returns whether yieldIfContendedSafely gave way to another thread.
     */
    protected boolean yield(HZTransaction transaction) {
        final SQLiteDatabase db = transaction.getDbForTag(DB_TAG);
        return db != null && db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
    }

    /**
     * Routes a single insert by uri code to a helper that writes one row and returns its row id.
     * Codes without an insert route get -1.
     */
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        // Refilled here because the insert helpers read the helper only through the ThreadLocal,
        // and this call may run on any thread.
        mLocalDatabaseHelper.set(mDatabaseHelper);
        final int match = sUriMatcher.match(uri);
        long id = 0;

        switch (match) {
            case CATEGORIES:
                id = insertCategory(uri, values);
                break;

            case ARTICLES:
                id = insertArticle(uri, values);
                break;

            case USER_ARTICLES:
                id = insertUserArticle(uri, values);
                break;

            case PAGES:
                id = insertArticlePage(uri, values);
                break;

            case ARTICLE_REFERENCES:
	            id = insertArticleReference(uri, values);
	            break;

	        case FAVORITES:
		        id = insertFavorite(uri, values);
		        break;

	        case QUORAS:
		        id = insertQuora(uri, values);
		        break;

            case CHALLENGES:
                id = insertChallenge(uri, values);
                break;

            case STEPS:
                id = insertChallengeStep(uri, values);
                break;

            case STEP_ID_NOTES:
            case USER_STEP_ID_NOTES: {
				// For a step's notes uri, the step id at index 1 is written into the caller's own
				// ContentValues as step_id, overriding any step_id already there, before the
				// shared note insert below.
				final long stepId = Long.parseLong(uri.getPathSegments().get(1));
                values.put("step_id", stepId);
            }
            // falls through: the note is stored with the step id taken from the uri
            case NOTES:
                id = insertNote(uri, values);
                break;

            case USER_STEPS:
                id = insertUserChallengeStep(uri, values);
                break;

            case STATUSES:
                id = insertStatus(uri, values);
                break;

            default:
                // An id of -1 here becomes a null uri in the return below, the same as a failed
                // write.
                id = -1;
                break;
        }

        // insert and replace return -1 when the row cannot be written, as does a uri with no
        // insert, which becomes a null result. Otherwise the new id is appended to the called uri,
        // so "notes" with id 42 gives "notes/42".
        return (id < 0) ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * Copies the caller's values into the shared mValues and writes them with replace. A row that
     * clashes on a unique key such as _id is deleted and the new one inserted. Returns the new row
     * id, or -1 when SQLite rejects the row.
     */
    private long insertCategory(Uri uri, ContentValues values) {
        long id;
        mValues.clear();
        mValues.putAll(values);

        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();

        id = db.replace("categories", null, mValues);

        return id;
    }

    /**
     * Same copy-then-replace pattern for articles, so sending an article whose key is already
     * stored replaces the stored row.
     */
    private long insertArticle(Uri uri, ContentValues values) {
        long id;
        mValues.clear();
        mValues.putAll(values);

        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();

        id = db.replace("articles", null, mValues);

        return id;
    }

	/**
	 * Writes to the user_articles table, not to the view that query reads for the same uri.
	 */
	private long insertUserArticle(Uri uri, ContentValues values) {
        long id;
        mValues.clear();
        mValues.putAll(values);

        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();

        id = db.replace("user_articles", null, mValues);

        return id;
    }

    /**
     * Uses insert rather than replace. A row that clashes with an existing key is not written and
     * -1 comes back, which insertInTransaction turns into a null uri.
     */
    private long insertArticlePage(Uri uri, ContentValues values) {
        long id;
        mValues.clear();
        mValues.putAll(values);

        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();

        id = db.insert("article_pages", null, mValues);

        return id;
    }

    /**
     * Also uses insert, so a duplicate key yields -1 instead of replacing the stored reference.
     */
    private long insertArticleReference(Uri uri, ContentValues values) {
        long id;
        mValues.clear();
        mValues.putAll(values);

        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();

        id = db.insert("article_references", null, mValues);

        return id;
    }

    /**
     * Also uses insert, so re-adding a favorite whose key already exists returns -1 and leaves the
     * stored row as it is.
     */
    private long insertFavorite(Uri uri, ContentValues values) {
        long id;
        mValues.clear();
        mValues.putAll(values);

        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();

        id = db.insert("favorites", null, mValues);

        return id;
    }

    /**
     * Uses replace, so questions and answers sent again with a known key overwrite the stored row.
     */
    private long insertQuora(Uri uri, ContentValues values) {
        long id;
        mValues.clear();
        mValues.putAll(values);

        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();

        id = db.replace("quora", null, mValues);

        return id;
    }

    /**
     * Uses replace for challenges, matching the article and category helpers.
     */
    private long insertChallenge(Uri uri, ContentValues values) {
        long id;
        mValues.clear();
        mValues.putAll(values);

        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();

        id = db.replace("challenges", null, mValues);

        return id;
    }

    /**
     * Uses replace, so a step with an existing key is swapped for the new values.
     */
    private long insertChallengeStep(Uri uri, ContentValues values) {
        long id;
        mValues.clear();
        mValues.putAll(values);

        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();

        id = db.replace("challenge_steps", null, mValues);

        return id;
    }

    /**
     * Uses replace, so writing a status with an existing key overwrites it instead of failing.
     */
    private long insertStatus(Uri uri, ContentValues values) {
        long id;
        mValues.clear();
        mValues.putAll(values);

        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();

        id = db.replace("statuses", null, mValues);

        return id;
    }

	/**
	 * Also serves the notes-of-a-step uris, whose step_id has already been put into values by
	 * insertInTransaction.
	 */
	private long insertNote(Uri uri, ContentValues values) {
		long id;
		mValues.clear();
		mValues.putAll(values);

		final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();

		id = db.replace("notes", null, mValues);

		return id;
	}

    /**
     * Uses replace, so a user step row with an existing key is overwritten.
     */
    private long insertUserChallengeStep(Uri uri, ContentValues values) {
        long id;
        mValues.clear();
        mValues.putAll(values);

        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();

        id = db.replace("user_challenge_steps", null, mValues);

        return id;
    }

    /**
     * For collection uris, deletes first collect the ids that match the caller's selection and
     * then delete each row through a per-table helper, summing the counts. Single-row uris delete
     * by the id in the path and ignore the selection.
     */
    private int deleteInTransaction(final Uri uri, final String selection, final String[] selectionArgs) {
        // Refilled because the delete helpers read the database only through the ThreadLocal.
        mLocalDatabaseHelper.set(mDatabaseHelper);
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        // Stays 0 for unmatched uris, which delete nothing and report 0.
        int count = 0;
        long categoryId;
        long articleId;
        long pageId;
        long articleReferenceId;
        long quoraId;
        long challengeId;

        switch (match) {
            case CATEGORIES: {
                // A null selection selects every row, so delete on the bare categories uri removes
                // all of them one by one.
                final Cursor c = db.query("categories",
                        new String[]{"_id"}, selection, selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        categoryId = c.getLong(0);
                        count += deleteCategory(categoryId);
                    }
                } finally {
                    // Closed in finally so the cursor is released even if a delete helper throws.
                    c.close();
                }
                break;
            }
            case CATEGORY_ID: {
                // The caller's selection plays no part for an id uri.
                categoryId = ContentUris.parseId(uri);
                count = deleteCategory(categoryId);
                break;
            }

            case ARTICLES: {
                final Cursor c = db.query("articles",
                        new String[]{"_id"}, selection, selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        articleId = c.getLong(0);
                        count += deleteArticle(articleId);
                    }
                } finally {
                    c.close();
                }
                break;
            }
            // Ids are read from the user_articles table itself, not from the view used by query.
            case USER_ARTICLES: {
                final Cursor c = db.query("user_articles",
                        new String[]{"_id"}, selection, selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        long id = c.getLong(0);
                        count += deleteUserArticle(id);
                    }
                } finally {
                    c.close();
                }
                break;
            }
	        case ARTICLE_ID_RELATED: {
		        // Deleting through the related-articles uri is refused with an exception.
		        throw new UnsupportedOperationException("Deleting related articles is not supported");
	        }
            case ARTICLES_IN_CATEGORY_ID: {
                // The category id from the path is written into the selection text itself, so
                // selectionArgs pass through unchanged and still line up with the caller's
                // placeholders.
                final Cursor c = db.query("articles",
                        new String[]{"_id"}, appendCategoryIdToSelection(uri, selection),
                        selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        articleId = c.getLong(0);
                        count += deleteArticle(articleId);
                    }
                } finally {
                    c.close();
                }
                break;
            }
            case ARTICLE_ID: {
                articleId = ContentUris.parseId(uri);
                count = deleteArticle(articleId);
                break;
            }
            case ARTICLE_ID_PAGES: {
                // Restricts the page ids to the article at index 1 before the caller's own filter
                // is applied.
                final Cursor c = db.query("article_pages",
                        new String[]{"_id"}, appendArticleIdToSelection(uri, selection),
                        selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        pageId = c.getLong(0);
                        count += deleteArticlePage(pageId);
                    }
                } finally {
                    c.close();
                }
                break;
            }

            case PAGES: {
                final Cursor c = db.query("article_pages",
                        new String[]{"_id"}, selection, selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        pageId = c.getLong(0);
                        count += deleteArticlePage(pageId);
                    }
                } finally {
                    c.close();
                }
                break;
            }
            case PAGE_ID: {
                pageId = ContentUris.parseId(uri);
                count = deleteArticlePage(pageId);
                break;
            }
            case ARTICLE_ID_PAGE_NUMBER: {
                // For articles/7/pages/2, the article id 7 comes from index 1 and the page number
                // 2 comes from the last segment via parseId. The two-argument deleteArticlePage
                // matches both.
                final long articleId2 = Long.parseLong(uri.getPathSegments().get(1));
                final long pageNumber = ContentUris.parseId(uri);
                count = deleteArticlePage(articleId2, pageNumber);
                break;
            }

            case ARTICLE_REFERENCES: {
                final Cursor c = db.query("article_references",
                        new String[]{"_id"}, selection, selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        articleReferenceId = c.getLong(0);
                        count += deleteArticleReference(articleReferenceId);
                    }
                } finally {
                    c.close();
                }
                break;
            }
            case ARTICLE_REFERENCE_ID: {
                articleReferenceId = ContentUris.parseId(uri);
                count = deleteArticleReference(articleReferenceId);
                break;
            }

            case FAVORITES: {
                final Cursor c = db.query("favorites",
                        new String[]{"_id"}, selection, selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        articleId = c.getLong(0);
                        count += deleteFavorite(articleId);
                    }
                } finally {
                    c.close();
                }
                break;
            }
            case FAVORITE_ID: {
                articleId = ContentUris.parseId(uri);
                count = deleteFavorite(articleId);
                break;
            }

            case QUORAS: {
                final Cursor c = db.query("quora",
                        new String[]{"_id"}, selection, selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        quoraId = c.getLong(0);
                        count += deleteQuora(quoraId);
                    }
                } finally {
                    c.close();
                }
                break;
            }
            case QUORA_ID: {
                quoraId = ContentUris.parseId(uri);
                count = deleteQuora(quoraId);
                break;
            }

            case CHALLENGES: {
                final Cursor c = db.query("challenges",
                        new String[]{"_id"}, selection, selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        challengeId = c.getLong(0);
                        count += deleteChallenge(challengeId);
                    }
                } finally {
                    c.close();
                }
                break;
            }
            case CHALLENGE_ID: {
                challengeId = ContentUris.parseId(uri);
                count = deleteChallenge(challengeId);
                break;
            }


            case STEPS: {
                final Cursor c = db.query("challenge_steps",
                        new String[]{"_id"}, selection, selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        long challengeStepId = c.getLong(0);
                        count += deleteChallengeStep(challengeStepId);
                    }
                } finally {
                    c.close();
                }
                break;
            }
            case STEP_ID: {
                long challengeStepId = ContentUris.parseId(uri);
                count = deleteChallengeStep(challengeStepId);
                break;
            }

	        case USER_STEP_ID_NOTES:
            case STEP_ID_NOTES: {
                // Notes are limited to the step id in the path by appendStepIdToSelection, and the
                // caller's filter is added after it.
                final Cursor c = db.query("notes",
                        new String[]{"_id"}, appendStepIdToSelection(uri, selection),
                        selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        long noteId = c.getLong(0);
                        count += deleteNote(noteId);
                    }
                } finally {
                    c.close();
                }
                break;
            }

            case USER_STEPS: {
                final Cursor c = db.query("user_challenge_steps",
                        new String[]{"_id"}, selection, selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        long userChallengeStepId = c.getLong(0);
                        count += deleteUserChallengeStep(userChallengeStepId);
                    }
                } finally {
                    c.close();
                }
                break;
            }
            case USER_STEP_ID: {
				final long challengeStepId = ContentUris.parseId(uri);
                count = deleteUserChallengeStep(challengeStepId);
                break;
            }

            case STATUSES: {
                final Cursor c = db.query("statuses",
                        new String[]{"_id"}, selection, selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        long statusId = c.getLong(0);
                        count += deleteStatus(statusId);
                    }
                } finally {
                    c.close();
                }
                break;
            }
            case STATUS_ID: {
                long challengeStatusId = ContentUris.parseId(uri);
                count = deleteStatus(challengeStatusId);
                break;
            }

            case NOTES: {
                final Cursor c = db.query("notes",
                        new String[]{"_id"}, selection, selectionArgs, null, null, null);

                try {
                    while (c.moveToNext()) {
                        long noteId = c.getLong(0);
                        count += deleteNote(noteId);
                    }
                } finally {
                    c.close();
                }
                break;
            }
            case NOTES_ID: {
                long noteId = ContentUris.parseId(uri);
                count = deleteNote(noteId);
                break;
            }
            default:
                count = 0;
                break;
        }

        return count;
    }

    // Transform the selection to include an ID in the provided Uri.
    private String appendCategoryIdToSelection(final Uri uri, final String selection) {
        // For articles/category/3 with selection "type_id=?", returns "category_id=3 AND
        // (type_id=?)". A null or empty selection gives just "category_id=3". The parentheses keep
        // an OR in the caller's text from escaping the id filter.
        final long categoryId = ContentUris.parseId(uri);

        final StringBuilder selectionSb = new StringBuilder();

        selectionSb.append("category_id=");
        selectionSb.append(Long.toString(categoryId));

        if (!TextUtils.isEmpty(selection)) {
            selectionSb.append(" AND (");
            selectionSb.append(selection);
            selectionSb.append(')');
        }

        return selectionSb.toString();
    }

    private String appendArticleIdToSelection(final Uri uri, final String selection) {
        // Takes the id from index 1 because the path ends in pages, not in the id.
        // articles/12/pages with selection "number>?" gives "article_id=12 AND (number>?)".
        final long articleId = Long.parseLong(uri.getPathSegments().get(1));

        final StringBuilder selectionSb = new StringBuilder();

        selectionSb.append("article_id=");
        selectionSb.append(Long.toString(articleId));

        if (!TextUtils.isEmpty(selection)) {
            selectionSb.append(" AND (");
            selectionSb.append(selection);
            selectionSb.append(')');
        }

        return selectionSb.toString();
    }

	private String appendStepIdToSelection(final Uri uri, final String selection) {
		// The step id comes from index 1 of paths such as steps/9/notes. With no selection the
		// result is just "step_id=9".
		final long stepId = Long.parseLong(uri.getPathSegments().get(1));

		final StringBuilder selectionSb = new StringBuilder();

		selectionSb.append("step_id=");
		selectionSb.append(Long.toString(stepId));

		if (!TextUtils.isEmpty(selection)) {
			selectionSb.append(" AND (");
			selectionSb.append(selection);
			selectionSb.append(')');
		}

		return selectionSb.toString();
	}

    /**
     * Prepends the given args to a user provided set of selection args.
     */
    private String[] insertSelectionArgs(String[] selectionArgs, String... arg) {
        // For caller args {"a","b"} and arg {"4"}, the result is {"4","a","b"}. The route's values
        // go first because the clauses they fill are placed before the caller's selection.
        if (selectionArgs != null) {
            final int newLength = selectionArgs.length + arg.length;
            final String[] newSelectionArgs = new String[newLength];
            System.arraycopy(arg, 0, newSelectionArgs, 0, arg.length);
            System.arraycopy(selectionArgs, 0, newSelectionArgs, arg.length, selectionArgs.length);
            selectionArgs = newSelectionArgs;
        } else {
            // With no caller args, the varargs array itself is returned, holding only the route's
            // values.
            selectionArgs = arg;
        }

        return selectionArgs;
    }

    /************************************************************************************
     * Delete helpers
     */
    private int deleteCategory(final long categoryId) {
        // Each single-row delete helper removes the rows whose _id equals the given id in its own
        // table and returns how many were removed. It reads the database through
        // mLocalDatabaseHelper, which the caller has already filled.
        int count;
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        // The id is a long, so concatenating it produces only digits and an optional minus sign,
        // and no argument array is needed.
        final String whereClause = "_id=" + categoryId;
        count = db.delete("categories", whereClause, null);

        return count;
    }

    private int deleteArticle(final long articleId) {
        int count;
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        final String whereClause = "_id=" + articleId;
        count = db.delete("articles", whereClause, null);

        return count;
    }

    /**
     * Deletes from the user_articles table, the same table that the user-articles delete route
     * queries for ids.
     */
    private int deleteUserArticle(long id) {
	    int count;
	    final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
	    final String whereClause = "_id=" + id;
	    count = db.delete("user_articles", whereClause, null);

	    return count;
    }

    private int deleteArticlePage(final long pageId) {
        int count;
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        final String whereClause = "_id=" + pageId;
        count = db.delete("article_pages", whereClause, null);

        return count;
    }

    /**
     * Unlike the id helpers, this one matches on article_id and page number through placeholders.
     * Its argument array comes from insertSelectionArgs with null, giving {articleId, number}.
     */
    private int deleteArticlePage(long articleId, long number) {
        int count;
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        final String whereClause = "article_id=? AND number=?";
        String[] selectionArgs = insertSelectionArgs(null, String.valueOf(articleId), String.valueOf(number));
        count = db.delete("article_pages", whereClause, selectionArgs);

        return count;
    }

    private int deleteArticleReference(final long articleReferenceId) {
        int count;
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        final String whereClause = "_id=" + articleReferenceId;
        count = db.delete("article_references", whereClause, null);

        return count;
    }

    private int deleteFavorite(final long articleId) {
        int count;
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        final String whereClause = "_id=" + articleId;
        count = db.delete("favorites", whereClause, null);

        return count;
    }

    private int deleteQuora(final long quoraId) {
        int count;
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        final String whereClause = "_id=" + quoraId;
        count = db.delete("quora", whereClause, null);

        return count;
    }

    private int deleteChallenge(final long challengeId) {
        int count;
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        final String whereClause = "_id=" + challengeId;
        count = db.delete("challenges", whereClause, null);

        return count;
    }

    private int deleteChallengeStep(final long challengeStepId) {
        int count;
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        final String whereClause = "_id=" + challengeStepId;
        count = db.delete("challenge_steps", whereClause, null);

        return count;
    }

    private int deleteStatus(final long statusId) {
        int count;
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        final String whereClause = "_id=" + statusId;
        count = db.delete("statuses", whereClause, null);

        return count;
    }

    private int deleteUserChallengeStep(final long userChallengeStepId) {
        int count;
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        final String whereClause = "_id=" + userChallengeStepId;
        count = db.delete("user_challenge_steps", whereClause, null);

        return count;
    }

	private int deleteNote(final long noteId) {
		int count;
		final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
		final String whereClause = "_id=" + noteId;
		count = db.delete("notes", whereClause, null);

		return count;
	}


    /**
     * Updates records in the database with the specified values.
     * 
     * @param uri the URI to update.
     * @param values the new column values.
     * @param selection a filter to apply to rows before updating, null all rows are updated.
     * @param selectionArgs you may include ?s in selection, which will be replaced by the values
     *                      from selectionArgs */
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Refilled because the update helpers read the database only through the ThreadLocal.
        // Unmatched uris update nothing and return 0.
        mLocalDatabaseHelper.set(mDatabaseHelper);
        int count = 0;
        final int match = sUriMatcher.match(uri);
        switch (match) {

            // Update content
            case CATEGORIES: {
                // Collection routes pass the caller's selection through unchanged.
                count = updateCategories(values, selection, selectionArgs);
                break;
            }

            case CATEGORY_ID: {
                final long categoryId = ContentUris.parseId(uri);
                // With a caller selection, the id clause is placed in front and its value
                // prepended to the args. For example, categories/4 with "name=?" and {"x"} becomes
                // "_id=? AND (name=?)" with {"4","x"}.
                if (selection != null) {
                    final String[] selectionArgs2 = insertSelectionArgs(selectionArgs, String.valueOf(categoryId));
                    final String selection2 = "_id=? AND (" + selection + ")";
                    count = updateCategories(values, selection2, selectionArgs2);
                } else {
                    // Without a selection, the shared one-slot array carries the id instead of a
                    // newly allocated one.
                    mSelectionArgs1[0] = String.valueOf(categoryId);
                    count = updateCategories(values, "_id=?", mSelectionArgs1);
                }
                break;
            }

            case ARTICLES: {
                count = updateArticles(values, selection, selectionArgs);
                break;
            }
            case ARTICLE_ID: {
                final long articleId = ContentUris.parseId(uri);
                if (selection != null) {
                    final String[] selectionArgs2 = insertSelectionArgs(selectionArgs, String.valueOf(articleId));
                    final String selection2 = "_id=? AND (" + selection + ")";
                    count = updateArticles(values, selection2, selectionArgs2);
                } else {
                    mSelectionArgs1[0] = String.valueOf(articleId);
                    count = updateArticles(values, "_id=?", mSelectionArgs1);
                }
                break;
            }

            case USER_ARTICLES: {
                count = updateUserArticles(values, selection, selectionArgs);
                break;
            }

            case PAGES: {
                count = updateArticlePages(values, selection, selectionArgs);
                break;
            }
            case ARTICLE_ID_PAGES: {
                final long articleId = Long.parseLong(uri.getPathSegments().get(1));
                if (selection != null) {
                    final String[] selectionArgs2 = insertSelectionArgs(selectionArgs, String.valueOf(articleId));
                    final String selection2 = "article_id=? AND (" + selection + ")";
                    count = updateArticlePages(values, selection2, selectionArgs2);
                } else {
                    mSelectionArgs1[0] = String.valueOf(articleId);
                    count = updateArticlePages(values, "article_id=?",
                            mSelectionArgs1);
                }
                break;
            }
            case ARTICLE_ID_PAGE_NUMBER: {
                final long articleId = Long.parseLong(uri.getPathSegments().get(1));
                // articles/7/pages/2 gives article 7 from index 1 and page 2 from parseId of the
                // last segment.
                final long pageNumber = ContentUris.parseId(uri);
                if (selection != null) {
                    final String[] selectionArgs2 = insertSelectionArgs(selectionArgs, String.valueOf(articleId),
                            String.valueOf(pageNumber));
                    final String selection2 = "article_id=? AND number=? AND (" + selection + ")";
                    count = updateArticlePages(values, selection2, selectionArgs2);
                } else {
                    mSelectionArgs2[0] = String.valueOf(articleId);
                    mSelectionArgs2[1] = String.valueOf(pageNumber);
                    count = updateArticlePages(values, "article_id=? AND number=?", mSelectionArgs2);
                }
                break;
            }
            case PAGE_ID: {
                final long pageId = ContentUris.parseId(uri);
                if (selection != null) {
                    final String[] selectionArgs2 = insertSelectionArgs(selectionArgs, String.valueOf(pageId));
                    final String selection2 = "_id=? AND (" + selection + ")";
                    count = updateArticlePages(values, selection2, selectionArgs2);
                } else {
                    mSelectionArgs1[0] = String.valueOf(pageId);
                    count = updateArticlePages(values, "_id=?", mSelectionArgs1);
                }
                break;
            }

            case ARTICLE_REFERENCES: {
                count = updateArticleReferences(values, selection, selectionArgs);
                break;
            }
            case ARTICLE_REFERENCE_ID: {
                final long articleReferenceId = ContentUris.parseId(uri);
                if (selection != null) {
                    final String[] selectionArgs2 = insertSelectionArgs(selectionArgs, String.valueOf(articleReferenceId));
                    final String selection2 = "_id=? AND (" + selection + ")";
                    count = updateArticleReferences(values, selection2, selectionArgs2);
                } else {
                    mSelectionArgs1[0] = String.valueOf(articleReferenceId);
                    count = updateArticleReferences(values, "_id=?", mSelectionArgs1);
                }
                break;
            }

            case FAVORITES: {
                count = updateFavorites(values, selection, selectionArgs);
                break;
            }
            case FAVORITE_ID: {
                final long favoritesId = ContentUris.parseId(uri);
                if (selection != null) {
                    final String[] selectionArgs2 = insertSelectionArgs(selectionArgs, String.valueOf(favoritesId));
                    final String selection2 = "_id=? AND (" + selection + ")";
                    count = updateFavorites(values, selection2, selectionArgs2);
                } else {
                    mSelectionArgs1[0] = String.valueOf(favoritesId);
                    count = updateFavorites(values, "_id=?", mSelectionArgs1);
                }
                break;
            }

            case QUORAS: {
                count = updateQuoras(values, selection, selectionArgs);
                break;
            }
            case QUORA_ID: {
                final long quoraId = ContentUris.parseId(uri);
                if (selection != null) {
                    final String[] selectionArgs2 = insertSelectionArgs(selectionArgs, String.valueOf(quoraId));
                    final String selection2 = "_id=? AND (" + selection + ")";
                    count = updateQuoras(values, selection2, selectionArgs2);
                } else {
                    mSelectionArgs1[0] = String.valueOf(quoraId);
                    count = updateQuoras(values, "_id=?", mSelectionArgs1);
                }
                break;
            }


            case CHALLENGES: {
                count = updateChallenges(values, selection, selectionArgs);
                break;
            }
            case CHALLENGE_ID: {
                final long challengeId = ContentUris.parseId(uri);
                if (selection != null) {
                    final String[] selectionArgs2 = insertSelectionArgs(selectionArgs, String.valueOf(challengeId));
                    final String selection2 = "_id=? AND (" + selection + ")";
                    count = updateChallenges(values, selection2, selectionArgs2);
                } else {
                    mSelectionArgs1[0] = String.valueOf(challengeId);
                    count = updateChallenges(values, "_id=?", mSelectionArgs1);
                }
                break;
            }

            case STEPS: {
                count = updateChallengeSteps(values, selection, selectionArgs);
                break;
            }
            case STEP_ID: {
                final long stepId = ContentUris.parseId(uri);
                if (selection != null) {
                    final String[] selectionArgs2 = insertSelectionArgs(selectionArgs, String.valueOf(stepId));
                    final String selection2 = "_id=? AND (" + selection + ")";
                    count = updateChallengeSteps(values, selection2, selectionArgs2);
                } else {
                    mSelectionArgs1[0] = String.valueOf(stepId);
                    count = updateChallengeSteps(values, "_id=?", mSelectionArgs1);
                }
                break;
            }

            case USER_STEPS: {
                count = updateUserChallengeSteps(values, selection, selectionArgs);
                break;
            }
            case USER_STEP_ID: {
                final long stepId = ContentUris.parseId(uri);
                if (selection != null) {
                    final String[] selectionArgs2 = insertSelectionArgs(selectionArgs, String.valueOf(stepId));
                    final String selection2 = "_id=? AND (" + selection + ")";
                    count = updateUserChallengeSteps(values, selection2, selectionArgs2);
                } else {
                    mSelectionArgs1[0] = String.valueOf(stepId);
                    count = updateUserChallengeSteps(values, "_id=?", mSelectionArgs1);
                }
                break;
            }

            case STATUSES: {
                count = updateStatuses(values, selection, selectionArgs);
                break;
            }
            case STATUS_ID: {
                final long statusId = ContentUris.parseId(uri);
                if (selection != null) {
                    final String[] selectionArgs2 = insertSelectionArgs(selectionArgs, String.valueOf(statusId));
                    final String selection2 = "_id=? AND (" + selection + ")";
                    count = updateStatuses(values, selection2, selectionArgs2);
                } else {
                    mSelectionArgs1[0] = String.valueOf(statusId);
                    count = updateStatuses(values, "_id=?", mSelectionArgs1);
                }
                break;
            }

            case NOTES: {
                count = updateNotes(values, selection, selectionArgs);
                break;
            }
            case NOTES_ID: {
                final long noteId = ContentUris.parseId(uri);
                if (selection != null) {
                    final String[] selectionArgs2 = insertSelectionArgs(selectionArgs, String.valueOf(noteId));
                    final String selection2 = "_id=? AND (" + selection + ")";
                    count = updateNotes(values, selection2, selectionArgs2);
                } else {
                    mSelectionArgs1[0] = String.valueOf(noteId);
                    count = updateNotes(values, "_id=?", mSelectionArgs1);
                }
                break;
            }
            // Unmatched codes, and codes without an update route such as the slug and join routes,
            // leave count at 0.
            default:
                break;
        }
        return count;
    }

    /*******************************************************************************************************************
     * Update helpers
     */
    private int updateCategories(ContentValues values, String selection, String[] selectionArgs) {
        // Collection update helpers query the ids that match the selection, update each row by id,
        // and return how many ids were visited, regardless of what each single update reported.
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        int count = 0;
        final Cursor cursor = db.query("categories", DatabaseHelper.Projections.ID, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long categoryId = cursor.getLong(0);
                updateCategory(db, categoryId, values);
                count++;
            }

        } finally {
            cursor.close();
        }
        return count;
    }

    private int updateCategory(SQLiteDatabase db, long categoryId, ContentValues values) {

        // Writes the id into mSelectionArgs1 and updates only that row. The other single-row
        // update helpers follow the same shape for their own tables.
        mSelectionArgs1[0] = Long.toString(categoryId);
        final String selection = "categories._id = ?";
        int count = db.update("categories", values, selection, mSelectionArgs1);

        return count;
    }

    private int updateArticles(ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        int count = 0;
        final Cursor cursor = db.query("articles", DatabaseHelper.Projections.ID, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long articleId = cursor.getLong(0);
                updateArticle(db, articleId, values);
                count++;
            }

        } finally {
            cursor.close();
        }
        return count;
    }

    private int updateArticle(SQLiteDatabase db, long articleId, ContentValues values) {

        mSelectionArgs1[0] = Long.toString(articleId);
        final String selection = "articles._id = ?";
        int count = db.update("articles", values, selection, mSelectionArgs1);

        return count;
    }

	private int updateUserArticles(ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
		int count = 0;
		final Cursor cursor = db.query("user_articles", DatabaseHelper.Projections.ID, selection, selectionArgs, null, null, null);
		try {
			while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
				updateUserArticle(db, id, values);
				count++;
			}

		} finally {
			cursor.close();
		}
		return count;
	}

	private int updateUserArticle(SQLiteDatabase db, long id, ContentValues values) {

		mSelectionArgs1[0] = Long.toString(id);
		final String selection = "user_articles._id = ?";
		int count = db.update("user_articles", values, selection, mSelectionArgs1);

		return count;
	}

    private int updateArticlePages(ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        int count = 0;
        final Cursor cursor = db.query("article_pages", DatabaseHelper.Projections.ID, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long pageId = cursor.getLong(0);
                updateArticlePage(db, pageId, values);
                count++;
            }

        } finally {
            cursor.close();
        }
        return count;
    }

    private int updateArticlePage(SQLiteDatabase db, long pageId, ContentValues values) {

        mSelectionArgs1[0] = Long.toString(pageId);
        final String selection = "article_pages._id = ?";
        int count = db.update("article_pages", values, selection, mSelectionArgs1);

        return count;
    }

    private int updateArticleReferences(ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        int count = 0;
        final Cursor cursor = db.query("article_references", DatabaseHelper.Projections.ID, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long articleReferenceId = cursor.getLong(0);
                updateArticleReference(db, articleReferenceId, values);
                count++;
            }

        } finally {
            cursor.close();
        }
        return count;
    }

    private int updateArticleReference(SQLiteDatabase db, long articleReferenceId, ContentValues values) {

        mSelectionArgs1[0] = Long.toString(articleReferenceId);
        final String selection = "article_references._id = ?";
        int count = db.update("article_references", values, selection, mSelectionArgs1);

        return count;
    }

    private int updateFavorites(ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        int count = 0;
        final Cursor cursor = db.query("favorites", DatabaseHelper.Projections.ID, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long articleId = cursor.getLong(0);
                updateFavorite(db, articleId, values);
                count++;
            }

        } finally {
            cursor.close();
        }
        return count;
    }

    private int updateFavorite(SQLiteDatabase db, long articleId, ContentValues values) {

        mSelectionArgs1[0] = Long.toString(articleId);
        final String selection = "favorites._id = ?";
        int count = db.update("favorites", values, selection, mSelectionArgs1);

        return count;
    }

    private int updateQuoras(ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        int count = 0;
        final Cursor cursor = db.query("quora", DatabaseHelper.Projections.ID, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long quoraId = cursor.getLong(0);
                updateQuora(db, quoraId, values);
                count++;
            }

        } finally {
            cursor.close();
        }
        return count;
    }

    private int updateQuora(SQLiteDatabase db, long quoraId, ContentValues values) {

        mSelectionArgs1[0] = Long.toString(quoraId);
        final String selection = "quora._id = ?";
        int count = db.update("quora", values, selection, mSelectionArgs1);

        return count;
    }

    private int updateChallenges(ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        int count = 0;
        final Cursor cursor = db.query("challenges", DatabaseHelper.Projections.ID, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long challengeId = cursor.getLong(0);
                updateChallenge(db, challengeId, values);
                count++;
            }

        } finally {
            cursor.close();
        }
        return count;
    }

    private int updateChallenge(SQLiteDatabase db, long challengeId, ContentValues values) {

        mSelectionArgs1[0] = Long.toString(challengeId);
        final String selection = "challenges._id = ?";
        int count = db.update("challenges", values, selection, mSelectionArgs1);

        return count;
    }

    private int updateChallengeSteps(ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        int count = 0;
        final Cursor cursor = db.query("challenge_steps", DatabaseHelper.Projections.ID, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long challengeStepId = cursor.getLong(0);
                updateChallengeStep(db, challengeStepId, values);
                count++;
            }

        } finally {
            cursor.close();
        }
        return count;
    }

    /**
     * Single-row update for statuses; updateStatuses below calls it once per matched id.
     */
    private int updateStatus(SQLiteDatabase db, long statusId, ContentValues values) {

        mSelectionArgs1[0] = Long.toString(statusId);
        final String selection = "statuses._id = ?";
        int count = db.update("statuses", values, selection, mSelectionArgs1);

        return count;
    }

    private int updateStatuses(ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        int count = 0;
        final Cursor cursor = db.query("statuses", DatabaseHelper.Projections.ID, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long statusId = cursor.getLong(0);
                updateStatus(db, statusId, values);
                count++;
            }

        } finally {
            cursor.close();
        }
        return count;
    }

    private int updateUserChallengeSteps(ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        int count = 0;
        final Cursor cursor = db.query("user_challenge_steps", DatabaseHelper.Projections.ID, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long userStepId = cursor.getLong(0);
                updateUserChallengeStep(db, userStepId, values);
                count++;
            }

        } finally {
            cursor.close();
        }
        return count;
    }

    private int updateChallengeStep(SQLiteDatabase db, long stepId, ContentValues values) {

        mSelectionArgs1[0] = Long.toString(stepId);
        final String selection = "challenge_steps._id = ?";
        int count = db.update("challenge_steps", values, selection, mSelectionArgs1);

        return count;
    }

    private int updateUserChallengeStep(SQLiteDatabase db, long stepId, ContentValues values) {

        mSelectionArgs1[0] = Long.toString(stepId);
        final String selection = "user_challenge_steps._id = ?";
        int count = db.update("user_challenge_steps", values, selection, mSelectionArgs1);

        return count;
    }

    private int updateNotes(ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mLocalDatabaseHelper.get().getWritableDatabase();
        int count = 0;
        final Cursor cursor = db.query("notes", DatabaseHelper.Projections.ID, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long noteId = cursor.getLong(0);
                updateNote(db, noteId, values);
                count++;
            }

        } finally {
            cursor.close();
        }
        return count;
    }

    private int updateNote(SQLiteDatabase db, long noteId, ContentValues values) {

        mSelectionArgs1[0] = Long.toString(noteId);
        final String selection = "notes._id = ?";
        int count = db.update("notes", values, selection, mSelectionArgs1);

        return count;
    }

    /**
     * Parses the query string of a URI, and looks for a specific
     * key.
     */
    static String getQueryParameter(Uri uri, String parameter) {
        // Scans the raw encoded query for the parameter name at the start of a name. For
        // "a=1&ab=2" and "ab", the hit at index 4 follows '&', the index moves past the name to 6
        // where '=' sits, and the value "2" runs to the end.
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }

        int queryLength = query.length();
        int parameterLength = parameter.length();

        int index = 0;
        do {
            index = query.indexOf(parameter, index);
            // No further occurrence means the parameter is absent, so null is returned.
            if (index == -1) {
                return null;
            }
            // make sure we are at the start of the name and that the name is
            // followed by an equal sign
            if (index > 0) {
                char ch = query.charAt(index-1);
                // A hit inside a longer name, such as "b" inside "ab=2", is skipped by moving past
                // it and searching again.
                if (ch != '?' && ch != '&') {
                    index += parameterLength;
                    continue;
                }
            }
            index += parameterLength;
            // A name at the very end of the query has no value, so null is returned.
            if (queryLength == index) {
                return null;
            }
            // If the name is followed by anything other than '=', the loop searches again from
            // just after it.
            if (query.charAt(index) == '=') {
                index++;
                break;
            }
        } while (true);

        // The value ends at the next '&' or at the end of the query, and Uri.decode turns percent
        // escapes back into characters.
        int ampIndex = query.indexOf('&', index);
        String value = ampIndex == -1
                ? query.substring(index)
                : query.substring(index, ampIndex);
        return Uri.decode(value);
    }

	static{
        /** Category static map*/
        sCategoryColumns = ProjectionMap.builder()
                .add("_id")
                .add("name")
                .add("position")
                .build();

        /** Article static map*/
        sArticleColumns = ProjectionMap.builder()
                .add("_id")
                .add("slug")
                .add("url")
                .add("author")
                .add("title")
                .add("lead")
                .add("photo_url")
                .add("category_id")
                .add("type_id")
                .add("publicate_at")
                .add("updated_at")
                .add("meta_visible_on_type_list")
                .add("meta_visible_on_list")
                .build();

	    /** Declaring user articles columns*/
	    sUserArticlesColumns = ProjectionMap.builder()
			    .add("_id")
			    .add("article_id")
			    .add("slug")
			    .add("url")
			    .add("author")
			    .add("title")
			    .add("lead")
			    .add("photo_url")
			    .add("category_id")
			    .add("type_id")
			    .add("publicate_at")
			    .add("updated_at")
			    .build();

        /** JOIN - Article+Category static map*/
        sArticleJoinCategoryColumns = ProjectionMap.builder()
                .add("_id", "articles._id")
                .add("slug", "articles.slug")
                .add("url", "articles.url")
                .add("author", "articles.author")
                .add("title", "articles.title")
                .add("lead", "articles.lead")
                .add("photo_url", "articles.photo_url")
                .add("category_id", "articles.category_id")
                .add("type_id", "articles.type_id")
                .add("publicate_at", "articles.publicate_at")
                .add("updated_at", "articles.updated_at")
                .add("meta_visible_on_type_list", "articles.meta_visible_on_type_list")
                .add("meta_visible_on_list", "articles.meta_visible_on_list")
                .build();

        /** Article pages static map*/
        sArticlePageColumns = ProjectionMap.builder()
                .add("_id")
                .add("article_id")
                .add("number")
                .add("subtitle")
                .add("photo_url")
                .add("video_url")
                .add("content")
                .build();

        /** JOIN - Article+ArticlePage static map*/
        sArticleJoinArticlePageColumns = ProjectionMap.builder()
                .add("_id", "article_pages._id")
                .add("article_id", "article_pages.article_id")
                .add("number", "article_pages.number")
                .add("subtitle", "article_pages.subtitle")
                .add("photo_url", "article_pages.photo_url")
                .add("video_url", "article_pages.video_url")
                .add("content", "article_pages.content")
                .build();

        /** Declaring article content columns*/
        sArticleContentColumns = ProjectionMap.builder()
		        .add("article_id")
		        .add("url")
		        .add("author")
		        .add("title")
		        .add("publicate_at")
		        .add("type_id")
                .add("number")
                .add("subtitle")
                .add("photo_url")
                .add("video_url")
		        .add("content")
                .build();

		/** Declaring articles references columns*/
		sArticleReferenceColumns = ProjectionMap.builder()
				.add("_id")
				.add("target_article_type_id")
				.add("target_article_id")
				.add("article_id")
				.add("challenge_id")
				.add("target_article_title")
				.add("target_article_photo_url")
				.build();

	    /** Declaring favorites table columns*/
	    sFavoritesColumns = ProjectionMap.builder()
			    .add("_id")
			    .build();

		/** Declaring quoras columns*/
		sQuoraColumns = ProjectionMap.builder()
				.add("_id")
				.add("question_id")
				.add("target_article_id")
				.add("target_article_type_id")
				.add("target_article_title")
				.add("target_article_photo_url")
				.add("author")
				.add("author_rank")
				.add("author_points")
				.add("content")
				.add("answers_count")
				.add("rate")
				.add("created_at")
				.add("meta_visible_on_list")
				.add("meta_user_item")
				.build();

        /** JOIN - Article+ArticleReference static map*/
		sArticleJoinArticleReferenceColumns = ProjectionMap.builder()
				.add("_id", "article_references._id")
				.add("target_article_type_id", "article_references.target_article_type_id")
				.add("target_article_id", "article_references.target_article_id")
				.add("article_id", "article_references.article_id")
				.add("challenge_id", "article_references.challenge_id")
				.add("target_article_title", "article_references.target_article_title")
				.add("target_article_photo_url", "article_references.target_article_photo_url")
				.build();

		/** Declaring challenges table columns*/
        sChallengeColumns = ProjectionMap.builder()
                .add("_id")
                .add("url")
                .add("title")
                .add("lead")
                .add("description")
                .add("photo_url")
                .add("publicate_at")
                .add("updated_at")
                .add("steps")
                .add("duration")
                .add("difficulty")
                .add("meta_visible_on_list")
                .add("meta_user_item")
                .build();

        /** Declaring challenges steps table columns*/
        sChallengeStepColumns = ProjectionMap.builder()
                .add("_id")
                .add("challenge_id")
                .add("challenge_url")
                .add("name")
                .add("description")
                .add("position")
                .add("time_interval")
                .add("video")
                .add("_id")
                .build();

		/** Declaring user challenges table columns*/
	    sUserChallengeStepColumns = ProjectionMap.builder()
			    .add("_id")
			    .add("step_id")
			    .add("created_at")
			    .add("updated_at")
			    .add("confirmed")
			    .add("user_failed")
			    .add("step_status")
			    .add("from_time")
			    .add("to_time")
			    .add("position")
			    .build();

		/** JOIN - Userchallenges static map*/
	    sUserChallengesColumns = ProjectionMap.builder()
			    .add("_id", "user_challenge_steps._id")
			    .add("step_id", "user_challenge_steps.step_id")
                .add("confirmed", "user_challenge_steps.confirmed")
                .add("user_failed", "user_challenge_steps.user_failed")
                .add("from_time", "user_challenge_steps.from_time")
                .add("to_time", "user_challenge_steps.to_time")
                .add("position", "user_challenge_steps.position")
			    .add("challenge_id", "challenge_steps.challenge_id")
				.add("challenge_url", "challenge_steps.challenge_url")
				.add("url", "challenges.url")
			    .build();

        /** JOIN - ChallengeSteps+UserChallengeSteps static map*/
        sChallengeStepJoinUserChallengeStepColumns = ProjectionMap.builder()
                .add("_id", "user_challenge_steps._id")
                .add("step_id", "user_challenge_steps.step_id")
                .add("created_at", "user_challenge_steps.created_at")
                .add("updated_at", "user_challenge_steps.updated_at")
                .add("confirmed", "user_challenge_steps.confirmed")
                .add("user_failed", "user_challenge_steps.user_failed")
                .add("step_status", "user_challenge_steps.step_status")
                .add("from_time", "user_challenge_steps.from_time")
                .add("to_time", "user_challenge_steps.to_time")
                .add("position", "user_challenge_steps.position")
                .add("challenge_id", "challenge_steps.challenge_id")
                .add("challenge_url", "challenge_steps.challenge_url")
                .add("name", "challenge_steps.name")
                .add("time_interval", "challenge_steps.time_interval")
                .add("video", "challenge_steps.video")
                .add("description", "challenge_steps.description")
                .add("photo_url", "challenges.photo_url")
                .build();

	    /** Statuses static map*/
	    sStatusesColumns = ProjectionMap.builder()
			    .add("_id", "statuses._id")
			    .add("challenge_id", "statuses.challenge_id")
			    .add("challenge_url", "statuses.challenge_url")
			    .add("status", "statuses.status")
			    .add("user_step_id", "statuses.user_step_id")
				.add("barrier_date", "statuses.barrier_date")
			    .build();

        /** JOIN - Challenge+Status static map*/
        sStatusesJoinChallengesColumns = ProjectionMap.builder()
                .add("_id", "challenges._id")
                .add("title", "challenges.title")
                .add("photo_url", "challenges.photo_url")
                .add("status", "statuses.status")
                .add("barrier_date", "statuses.barrier_date")
                .build();

        /** LEFT JOIN - Challenges+Statuses static map*/
	    sChallengesLeftJoinStatusesColumns = ProjectionMap.builder()
			    .add("_id", "challenges._id")
				.add("url", "challenges.url")
			    .add("title", "challenges.title")
			    .add("lead", "challenges.lead")
			    .add("description")
			    .add("photo_url", "challenges.photo_url")
			    .add("publicate_at", "challenges.publicate_at")
			    .add("updated_at", "challenges.updated_at")
			    .add("steps", "challenges.steps")
			    .add("duration", "challenges.duration")
			    .add("difficulty", "challenges.difficulty")
                .add("meta_visible_on_list", "challenges.meta_visible_on_list")
			    .add("meta_user_item", "challenges.meta_user_item")
                .add("status", "statuses.status")
			    .build();

        /** JOIN - Challenge+ArticleReference static map*/
        sChallengeJoinArticleReferenceColumns = ProjectionMap.builder()
                .add("_id", "article_references._id")
                .add("target_article_type_id", "article_references.target_article_type_id")
                .add("target_article_id", "article_references.target_article_id")
                .add("article_id", "article_references.article_id")
                .add("challenge_id", "article_references.challenge_id")
                .add("target_article_title", "article_references.target_article_title")
                .add("target_article_photo_url", "article_references.target_article_photo_url")
                .build();

	    /** Notes static map*/
	    sNotesColumns = ProjectionMap.builder()
			    .add("_id")
			    .add("step_id")
			    .add("author")
			    .add("author_rank")
			    .add("author_points")
			    .add("created_at")
				.add("note")
			    .build();


        // Used only by query's _count shortcut: the single name _count is bound to the expression
        // COUNT(*). In the join maps above, each name is given with a table-qualified column
        // because the joined tables share names such as _id and photo_url.
        sCountProjectionMap = ProjectionMap.builder()
                .add("_count", "COUNT(*)")
                .build();
    }

	static{
		// Registration order matters. At each path segment the matcher takes the first child
		// pattern that fits, in the order added, so patterns registered earlier win. Thus
		// categories/4 gives CATEGORY_ID and categories/diet gives CATEGORY_SLUG.
		sUriMatcher.addURI("pl.hellozdrowie", "categories", CATEGORIES);
		sUriMatcher.addURI("pl.hellozdrowie", "categories/#", CATEGORY_ID);
		// Likewise, articles/user, articles/category, challenges/top and challenges/statuses are
		// registered before the * routes under the same parent, so those words are never read as
		// slugs.
		sUriMatcher.addURI("pl.hellozdrowie", "categories/*", CATEGORY_SLUG);

		// /articles
		sUriMatcher.addURI("pl.hellozdrowie", "articles", ARTICLES);

		// /articles/user
		sUriMatcher.addURI("pl.hellozdrowie", "articles/user", USER_ARTICLES);

		// /articles/category/#
		sUriMatcher.addURI("pl.hellozdrowie", "articles/category/#", ARTICLES_IN_CATEGORY_ID);

		// /articles/category/*
		sUriMatcher.addURI("pl.hellozdrowie", "articles/category/*", ARTICLES_IN_CATEGORY_SLUG);

		// /articles/#
		sUriMatcher.addURI("pl.hellozdrowie", "articles/#", ARTICLE_ID);

		// /articles/#/related
		sUriMatcher.addURI("pl.hellozdrowie", "articles/#/related", ARTICLE_ID_RELATED);

		// /articles/#/pages
		sUriMatcher.addURI("pl.hellozdrowie", "articles/#/pages", ARTICLE_ID_PAGES);

		// /articles/#/pages/#
		sUriMatcher.addURI("pl.hellozdrowie", "articles/#/pages/#", ARTICLE_ID_PAGE_NUMBER);

		// /articles/#/content
		sUriMatcher.addURI("pl.hellozdrowie", "articles/#/content", ARTICLE_ID_CONTENT);

		// /articles/#/quoras
		sUriMatcher.addURI("pl.hellozdrowie", "articles/#/quoras", ARTICLE_ID_QUORAS);

		// /articles/*
		sUriMatcher.addURI("pl.hellozdrowie", "articles/*", ARTICLE_SLUG);

        // /articles/*/related
        sUriMatcher.addURI("pl.hellozdrowie", "articles/*/related", ARTICLE_SLUG_RELATED);

		// /articles/*/pages
		sUriMatcher.addURI("pl.hellozdrowie", "articles/*/pages", ARTICLE_SLUG_PAGES);

		// /articles/*/pages/#
		sUriMatcher.addURI("pl.hellozdrowie", "articles/*/pages/#", ARTICLE_SLUG_PAGE_NUMBER);

		// /articles/*/content
		sUriMatcher.addURI("pl.hellozdrowie", "articles/*/content", ARTICLE_SLUG_CONTENT);

		// /pages
		sUriMatcher.addURI("pl.hellozdrowie", "pages", PAGES);

		// /pages/#
		sUriMatcher.addURI("pl.hellozdrowie", "pages/#", PAGE_ID);

		// /relations
		sUriMatcher.addURI("pl.hellozdrowie", "relations", ARTICLE_REFERENCES);

		// /relations/#
		sUriMatcher.addURI("pl.hellozdrowie", "relations/#", ARTICLE_REFERENCE_ID);

		// /favorites
		sUriMatcher.addURI("pl.hellozdrowie", "favorites", FAVORITES);

		// /favorites/#
		sUriMatcher.addURI("pl.hellozdrowie", "favorites/#", FAVORITE_ID);

		// /quoras
		sUriMatcher.addURI("pl.hellozdrowie", "quoras", QUORAS);

		// /quoras/#
		sUriMatcher.addURI("pl.hellozdrowie", "quoras/#", QUORA_ID);

		// /quoras/#/answers
		sUriMatcher.addURI("pl.hellozdrowie", "quoras/#/answers", QUORA_ID_ANSWERS);

		// /challenges
		sUriMatcher.addURI("pl.hellozdrowie", "challenges", CHALLENGES);

		// /challenges/#
		sUriMatcher.addURI("pl.hellozdrowie", "challenges/#", CHALLENGE_ID);

		// /challenges/#/related
		sUriMatcher.addURI("pl.hellozdrowie", "challenges/#/related", CHALLENGE_ID_RELATED);

		// /challenges/#/steps
		sUriMatcher.addURI("pl.hellozdrowie", "challenges/#/steps", CHALLENGE_ID_STEPS);

		// /challenges/#/steps/#
		sUriMatcher.addURI("pl.hellozdrowie", "challenges/#/steps/#", CHALLENGE_ID_STEP_ID);

		// /challenges/#/user_steps
		sUriMatcher.addURI("pl.hellozdrowie", "challenges/#/user_steps", CHALLENGE_ID_USER_STEPS);

		// /challenges/top
		sUriMatcher.addURI("pl.hellozdrowie", "challenges/top", CHALLENGE_TOP10);

		// /challenges/statuses
		sUriMatcher.addURI("pl.hellozdrowie", "challenges/statuses", CHALLENGES_WITH_STATUS);

		// /challenges/*
		sUriMatcher.addURI("pl.hellozdrowie", "challenges/*", CHALLENGE_SLUG);

		// /challenges/*/related
		sUriMatcher.addURI("pl.hellozdrowie", "challenges/*/related", CHALLENGE_SLUG_RELATED);

		// /steps
		sUriMatcher.addURI("pl.hellozdrowie", "steps", STEPS);

		// /steps/#
		sUriMatcher.addURI("pl.hellozdrowie", "steps/#", STEP_ID);

		// /steps/#/notes
		sUriMatcher.addURI("pl.hellozdrowie", "steps/#/notes", STEP_ID_NOTES);

		// /user_steps
		sUriMatcher.addURI("pl.hellozdrowie", "user_steps", USER_STEPS);

		// /user_steps/#
		sUriMatcher.addURI("pl.hellozdrowie", "user_steps/#", USER_STEP_ID);

		// /user_steps/user_challenges
		sUriMatcher.addURI("pl.hellozdrowie", "user_steps/user_challenges", USER_CHALLENGES);

		// /notes
		sUriMatcher.addURI("pl.hellozdrowie", "notes", NOTES);

		// /notes/#
		sUriMatcher.addURI("pl.hellozdrowie", "notes/#", NOTES_ID);

		// /statuses
		sUriMatcher.addURI("pl.hellozdrowie", "statuses", STATUSES);

		// /statuses/#
		sUriMatcher.addURI("pl.hellozdrowie", "statuses/#", STATUS_ID);

		// /statuses/#/user_challenges
		sUriMatcher.addURI("pl.hellozdrowie", "statuses/#/user_challenges", STATUS_USER_CHALLENGES);

		// /statuses/pending_challenges
		sUriMatcher.addURI("pl.hellozdrowie", "statuses/pending_challenges", STATUS_PENDING_CHALLENGES);

	}
}
