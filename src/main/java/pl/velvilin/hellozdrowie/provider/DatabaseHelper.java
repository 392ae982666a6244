/*
 * Builds and opens the app's single SQLite database through Android's SQLiteOpenHelper, and holds
 * the names used to query it. getInstance hands out one shared helper. When the database file is
 * first needed, onCreate turns the private create* builders into DDL strings and runs them in list
 * order, then runs the HZInitContent statements and the sequence hook. The nested interfaces spell
 * out table names, view names and table-qualified column names, and the join constants at the end
 * combine them into FROM clauses. The DDL and the column constants both concatenate the Tables
 * names, so a rename there reaches the schema and the queries together.
 */
package pl.velvilin.hellozdrowie.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name passed to SQLiteOpenHelper, which opens it under the context's database path.
     */
    private static final String DATABASE_NAME = "hellozdrowie.db";

    /**
     * Schema version handed to SQLiteOpenHelper, which rejects values below 1. Raising it sends
     * databases that already exist through onUpgrade, while a fresh install still goes through
     * onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared helper, created lazily by getInstance and kept for the life of the process.
     */
    private static DatabaseHelper sInstance = null;

    /**
     * Synchronized on the class, so two threads calling this at the same moment cannot each create
     * a helper. Only the first caller's context reaches the helper; the context argument of later
     * calls is not used.
     */
    synchronized public static DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context, DATABASE_NAME, DATABASE_VERSION);
        }
        return sInstance;
    }

    /**
     * Protected, so a subclass can supply another file name or version, while getInstance always
     * uses DATABASE_NAME and DATABASE_VERSION. The null cursor factory makes queries return the
     * default cursor type.
     */
    protected DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * SQLiteOpenHelper calls this only when the database has no schema yet, on the first
     * getReadableDatabase or getWritableDatabase. It runs inside a transaction the helper opens,
     * so an exception from any execSQL leaves no partial schema behind.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The list order places each view after the tables it selects from, for example
        // user_articles_view after articles and user_articles. It also places each table after the
        // table its foreign key names, for example notes after challenge_steps.
        List<String> ddls = new ArrayList<String>();
        ddls.add(createCategoriesTable());
        ddls.add(createFavoriteTable());
        ddls.add(createArticlesTable());
        ddls.add(createUserArticlesTable());
        ddls.add(createUserArticlesView());
        ddls.add(createArticlePagesTable());
        ddls.add(createArticleReferencesTable());
        ddls.add(createArticleContentView());
        ddls.add(createQuoraTable());
        ddls.add(createChallengesTable());
        ddls.add(createChallengesStepsTable());
        ddls.add(createUserChallengeStepsTable());
        ddls.add(createChallengesTop10View());
        ddls.add(createChallengesMineView());
        ddls.add(createStatusesTable());
        ddls.add(createNotesTable());
        // The HZInitContent statements go last, after the whole schema exists, so they can write
        // into any table above.
        ddls.add(HZInitContent.insertExampleChallenges1());
        ddls.add(HZInitContent.insertExampleChallenges2());

        // execSQL runs each string as a single statement and throws SQLException on a syntax or
        // constraint error, which aborts onCreate.
        for (String ddl : ddls) {
            db.execSQL(ddl);
        }

        // Runs only after every table and view exists.
        initializeAutoIncrementSequences(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Protected and non-final, so a subclass can override it to act on the freshly created tables;
     * here it does nothing.
     */
    protected void initializeAutoIncrementSequences(SQLiteDatabase db) {
    }

    ///
    /// DDL utils
    ///

    private String createArticleContentView() {
        // Read-only view with one row per article page, each carrying its parent article's url,
        // author, title, publication time and type. The inner JOIN drops pages whose article_id
        // matches no article, and articles with no pages. The qualified names keep apart columns
        // such as _id and photo_url that both tables define.
        return "CREATE VIEW " + Views.ARTICLE_CONTENT + " AS " +
                "SELECT " + ArticlePageColumns.CONCRETE_ARTICLE_ID + "," +
                ArticlesColumns.CONCRETE_URL + "," +
                ArticlesColumns.CONCRETE_AUTHOR + "," +
                ArticlesColumns.CONCRETE_TITLE + "," +
                ArticlesColumns.CONCRETE_PUBLICATE_AT + "," +
                ArticlesColumns.CONCRETE_TYPE_ID + "," +
                ArticlePageColumns.CONCRETE_NUMBER + "," +
                ArticlePageColumns.CONCRETE_SUBTITLE + "," +
                ArticlePageColumns.CONCRETE_PHOTO_URL + "," +
                ArticlePageColumns.CONCRETE_VIDEO_URL + "," +
                ArticlePageColumns.CONCRETE_CONTENT + " " +
                "FROM " + Tables.ARTICLE_PAGES + " " +
                "JOIN " + Tables.ARTICLES + " ON " +
                ArticlesColumns.CONCRETE_ID + "=" +
                ArticlePageColumns.CONCRETE_ARTICLE_ID + ";";
    }

    private String createChallengesStepsTable() {
        // Each step belongs to a challenge through challenge_id. time_interval and position have
        // no default, so an insert that omits either one fails.
        return "CREATE TABLE " + Tables.CHALLENGE_STEPS + " (" +
                "_id INTEGER PRIMARY KEY,"
                + "challenge_id INTEGER NOT NULL,"
                + "challenge_url TEXT NOT NULL,"
                + "name TEXT,"
                + "description TEXT,"
                + "time_interval INTEGER NOT NULL,"
                + "position INTEGER NOT NULL,"
                + " video TEXT,"
                + " FOREIGN KEY(challenge_id) REFERENCES " + Tables.CHALLENGES + "(_id)"
                + ");";
    }

    private String createChallengesTable() {
        // Flags are INTEGER columns, since SQLite has no boolean type. is_top10 and the two meta
        // columns default to 0, and the two challenge views select rows where is_top10 or
        // meta_user_item equals 1, so a challenge inserted without these columns appears in
        // neither view.
        return "CREATE TABLE " + Tables.CHALLENGES + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "slug TEXT NOT NULL,"
                + "url TEXT NOT NULL,"
                + "title TEXT NOT NULL,"
                + "lead TEXT NOT NULL,"
                + "description TEXT NOT NULL,"
                + "photo_url TEXT,"
                + "publicate_at INTEGER NOT NULL,"
                + "updated_at INTEGER NOT NULL,"
                + "is_top10 INTEGER NOT NULL DEFAULT(0),"
                + "difficulty INTEGER NOT NULL,"
                + "steps INTEGER NOT NULL,"
                + "duration TEXT NOT NULL,"
                + "meta_visible_on_list INTEGER NOT NULL DEFAULT(0),"
                + "meta_user_item INTEGER NOT NULL DEFAULT(0)"
                + ");";
    }

    private String createQuoraTable() {
        // question_id and the four target_article fields are nullable, so a row can exist without
        // a linked question or article. rate, answers_count, author_points and both meta columns
        // default to 0.
        return "CREATE TABLE " + Tables.QUORA + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "question_id INTEGER,"
                + "author TEXT NOT NULL,"
                + "author_rank TEXT NOT NULL,"
                + "author_points INTEGER NOT NULL DEFAULT(0),"
                + "content TEXT NOT NULL,"
                + "target_article_id INTEGER,"
                + "target_article_type_id INTEGER,"
                + "target_article_title TEXT,"
                + "target_article_photo_url TEXT,"
                + "rate INTEGER NOT NULL DEFAULT(0),"
                + "answers_count INTEGER NOT NULL DEFAULT(0),"
                + "created_at INTEGER NOT NULL,"
                + "meta_visible_on_list INTEGER NOT NULL DEFAULT(0),"
                + "meta_user_item INTEGER NOT NULL DEFAULT(0)"
                + ");";
    }

    private String createArticleReferencesTable() {
        // AUTOINCREMENT makes SQLite record the last _id in sqlite_sequence and never reuse one,
        // even after the highest row is deleted. article_id and challenge_id are both nullable, so
        // a row can hang off an article or off a challenge, and the two reference joins at the end
        // match it by one column or the other. target_article_type_id defaults to 1, like
        // articles.type_id.
        return "CREATE TABLE " + Tables.ARTICLE_REFERENCES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "article_id INTEGER,"
                + "challenge_id INTEGER,"
                + "target_article_id INTEGER NOT NULL,"
                + "target_article_type_id INTEGER NOT NULL DEFAULT(1),"
                + "target_article_title TEXT NOT NULL,"
                + "target_article_photo_url TEXT"
                + ");";
    }

    private String createArticlePagesTable() {
        // content has BLOB affinity, so SQLite stores each value in the storage class it was
        // inserted with, without converting text. number is required on every page.
        return "CREATE TABLE " + Tables.ARTICLE_PAGES + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "article_id INTEGER NOT NULL,"
                + "number INTEGER NOT NULL,"
                + "subtitle TEXT,"
                + "photo_url TEXT,"
                + "video_url TEXT,"
                + "content BLOB,"
                + "FOREIGN KEY(article_id) REFERENCES " + Tables.ARTICLES + "(_id)"
                + ");";
    }

    private String createArticlesTable() {
        return "CREATE TABLE " + Tables.ARTICLES + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "slug TEXT NOT NULL,"
                + "url TEXT NOT NULL,"
                + "author TEXT,"
                + "title TEXT NOT NULL,"
                + "lead TEXT NOT NULL,"
                + "photo_url TEXT,"
                + "category_id INTEGER,"
                + "type_id INTEGER NOT NULL DEFAULT(1),"
                + "publicate_at INTEGER NOT NULL,"
                + "updated_at INTEGER NOT NULL,"
                + "meta_visible_on_type_list INTEGER NOT NULL DEFAULT(0),"
                + "meta_visible_on_list INTEGER NOT NULL DEFAULT(0),"
                + "FOREIGN KEY(category_id) REFERENCES " + Tables.CATEGORIES + "(_id)"
                + ");";
    }

    private String createUserArticlesTable() {
        // Each row holds only the article_id it points at; user_articles_view fills in the
        // article's details.
        return "CREATE TABLE " + Tables.USER_ARTICLES + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "article_id INTEGER NOT NULL"
                + ");";
    }

    private String createUserArticlesView() {
        // The LEFT JOIN keeps every user_articles row. A row with article_id 42 and no article 42
        // still appears, with slug, title and the other article columns NULL. The first two
        // columns come from user_articles, so the view's _id is the user_articles id, not the
        // article id.
        return "CREATE VIEW " + Views.USER_ARTICLES + " AS "
                + "SELECT "
                + UserArticlesColumns.CONCRETE_ID + ","
                + UserArticlesColumns.CONCRETE_ARTICLE_ID + ","
                + ArticlesColumns.CONCRETE_SLUG + ","
                + ArticlesColumns.CONCRETE_URL + ","
                + ArticlesColumns.CONCRETE_AUTHOR + ","
                + ArticlesColumns.CONCRETE_TITLE + ","
                + ArticlesColumns.CONCRETE_LEAD + ","
                + ArticlesColumns.CONCRETE_PHOTO_URL + ","
                + ArticlesColumns.CONCRETE_CATEGORY_ID + ","
                + ArticlesColumns.CONCRETE_TYPE_ID + ","
                + ArticlesColumns.CONCRETE_PUBLICATE_AT + ","
                + ArticlesColumns.CONCRETE_UPDATED_AT + " "
                + "FROM " + Tables.USER_ARTICLES
                + " LEFT JOIN " + Tables.ARTICLES
                + " ON " + UserArticlesColumns.CONCRETE_ARTICLE_ID + "=" + ArticlesColumns.CONCRETE_ID
                + ";";
    }

    private String createFavoriteTable() {
        // Each row holds nothing but an _id.
        return "CREATE TABLE " + Tables.FAVORITES + " ("
                + "_id INTEGER PRIMARY KEY"
                + ");";
    }

    private String createCategoriesTable() {
        // UNIQUE(name,position) makes a second category with the same name and position fail to
        // insert. name may be NULL, and SQLite treats NULLs as distinct there, so two rows with
        // NULL name and equal position are both accepted.
        return "CREATE TABLE " + Tables.CATEGORIES + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "slug TEXT NOT NULL,"
                + "name TEXT,"
                + "position INTEGER NOT NULL, "
                + "UNIQUE(name,position)"
                + ");";
    }

    private String createChallengesTop10View() {
        // Lists challenges whose is_top10 is 1. It leaves out url and is_top10 itself, and its
        // names need no table prefix because only one table is read.
        return "CREATE VIEW " + Views.CHALLENGES_TOP10 + " AS "
                + "SELECT "
                + "_id,"
                + "slug,"
                + "title,"
                + "lead,"
                + "description,"
                + "photo_url,"
                + "publicate_at,"
                + "updated_at,"
                + "difficulty,"
                + "steps,"
                + "duration,"
                + "meta_visible_on_list,"
                + "meta_user_item "
                + "FROM " + Tables.CHALLENGES + " "
                + "WHERE is_top10=1;";
    }


    private String createChallengesMineView() {
        // Lists challenges whose meta_user_item is 1. It leaves out url and meta_user_item but
        // keeps is_top10, so a challenge with both flags set shows up in both views.
        return "CREATE VIEW " + Views.CHALLENGES_MINE + " AS "
                + "SELECT "
                + "_id,"
                + "slug,"
                + "title,"
                + "lead,"
                + "description,"
                + "photo_url,"
                + "publicate_at,"
                + "updated_at,"
                + "is_top10,"
                + "difficulty,"
                + "steps,"
                + "duration,"
                + "meta_visible_on_list "
                + "FROM " + Tables.CHALLENGES + " "
                + "WHERE meta_user_item=1;";
    }

    private String createStatusesTable() {
        // Each status row ties to a challenge by challenge_id. status defaults to 0, while
        // user_step_id and barrier_date must be given. challenge_id is not unique, so one
        // challenge can have several status rows.
        return "CREATE TABLE " + Tables.STATUSES + " ( "
                + "_id INTEGER PRIMARY KEY, "
                + "challenge_id INTEGER NOT NULL, "
                + "challenge_url TEXT, "
                + "status INTEGER NOT NULL DEFAULT(0), "
                + "user_step_id INTEGER NOT NULL, "
                + "barrier_date INTEGER NOT NULL, "
                + "FOREIGN KEY( challenge_id ) REFERENCES " + Tables.CHALLENGES + " ( _id )"
                + ");";
    }

    private String createUserChallengeStepsTable() {
        // Every column except _id is NOT NULL with no default, so an insert must supply all nine
        // values. Each row points at a challenge_steps row through step_id.
        return "CREATE TABLE " + Tables.USER_CHALLENGE_STEPS + " ( "
                + "_id INTEGER PRIMARY KEY,"
                + "step_id INTEGER NOT NULL, "
                + "created_at INTEGER NOT NULL, "
                + "updated_at INTEGER NOT NULL, "
                + "confirmed INTEGER NOT NULL, "
                + "user_failed INTEGER NOT NULL, "
                + "step_status INTEGER NOT NULL, "
                + "from_time INTEGER NOT NULL, "
                + "to_time INTEGER NOT NULL, "
                + "position INTEGER NOT NULL, "
                + "FOREIGN KEY( step_id ) REFERENCES " + Tables.CHALLENGE_STEPS + " ( _id )"
                + ");";
    }

    private String createNotesTable() {
        // AUTOINCREMENT means ids of deleted notes are never handed out again. Every field is
        // required, and each note points at a step through step_id.
        return "CREATE TABLE " + Tables.NOTES + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "step_id INTEGER NOT NULL," +
                "author TEXT NOT NULL," +
                "author_rank TEXT NOT NULL," +
                "author_points INTEGER NOT NULL," +
                "created_at INTEGER NOT NULL," +
                "note TEXT NOT NULL, " +
                "FOREIGN KEY( step_id ) REFERENCES " + Tables.CHALLENGE_STEPS + " ( _id )" +
                ")";
    }

    public interface Projections {
        /**
         * One-column projection for queries that need nothing but the row id.
         */
        public static final String[] ID = new String[]{BaseColumns._ID};
    }

    /**
     * Each CONCRETE_ constant is "table.column", for example "categories._id". This keeps it
     * unambiguous in the joins below, where several tables share _id, slug or photo_url.
     */
    public interface CategoriesColumns {
        public static final String CONCRETE_ID = Tables.CATEGORIES + "." + BaseColumns._ID;

        public static final String CONCRETE_SLUG = Tables.CATEGORIES + ".slug";
        public static final String CONCRETE_NAME = Tables.CATEGORIES + ".name";
        public static final String CONCRETE_POSITION = Tables.CATEGORIES + ".position";
    }

    /**
     * Names the single column of the favorites table.
     */
    public interface ArticlesFavoriteColumns {
        public static final String CONCRETE_ID = Tables.FAVORITES + "." + BaseColumns._ID;
    }

    /**
     * These two constants, together with ArticlesColumns, make up the select list and join
     * condition of user_articles_view.
     */
    public interface UserArticlesColumns {
        public static final String CONCRETE_ID = Tables.USER_ARTICLES + "." + BaseColumns._ID;
        public static final String CONCRETE_ARTICLE_ID = Tables.USER_ARTICLES + ".article_id";
    }

    /**
     * CONCRETE_ID, that is "articles._id", is the key that article_content, user_articles_view and
     * the article joins match on.
     */
    public interface ArticlesColumns {
        public static final String CONCRETE_ID = Tables.ARTICLES + "." + BaseColumns._ID;

        public static final String CONCRETE_SLUG = Tables.ARTICLES + ".slug";
        public static final String CONCRETE_URL = Tables.ARTICLES + ".url";
        public static final String CONCRETE_AUTHOR = Tables.ARTICLES + ".author";
        public static final String CONCRETE_TITLE = Tables.ARTICLES + ".title";
        public static final String CONCRETE_LEAD = Tables.ARTICLES + ".lead";
        public static final String CONCRETE_PHOTO_URL = Tables.ARTICLES + ".photo_url";
        public static final String CONCRETE_CATEGORY_ID = Tables.ARTICLES + ".category_id";
        public static final String CONCRETE_TYPE_ID = Tables.ARTICLES + ".type_id";
        public static final String CONCRETE_PUBLICATE_AT = Tables.ARTICLES + ".publicate_at";
        public static final String CONCRETE_UPDATED_AT = Tables.ARTICLES + ".updated_at";
        public static final String CONCRETE_META_VISIBLE_ON_TYPE_LIST = Tables.ARTICLES + ".meta_visible_on_type_list";
        public static final String CONCRETE_META_VISIBLE_ON_LIST = Tables.ARTICLES + ".meta_visible_on_list";
    }

    /**
     * CONCRETE_ARTICLE_ID is the link back to articles used by article_content and
     * ARTICLE_JOIN_ARTICLE_PAGE.
     */
    public interface ArticlePageColumns {
        public static final String CONCRETE_ID = Tables.ARTICLE_PAGES + "." + BaseColumns._ID;

        public static final String CONCRETE_ARTICLE_ID = Tables.ARTICLE_PAGES + ".article_id";
        public static final String CONCRETE_NUMBER = Tables.ARTICLE_PAGES + ".number";
        public static final String CONCRETE_SUBTITLE = Tables.ARTICLE_PAGES + ".subtitle";
        public static final String CONCRETE_PHOTO_URL = Tables.ARTICLE_PAGES + ".photo_url";
        public static final String CONCRETE_VIDEO_URL = Tables.ARTICLE_PAGES + ".video_url";
        public static final String CONCRETE_CONTENT = Tables.ARTICLE_PAGES + ".content";
    }

    /**
     * CONCRETE_ARTICLE_ID and CONCRETE_CHALLENGE_ID are the keys of the two reference joins at the
     * end.
     */
    public interface ArticleReferencesColumns {
        public static final String CONCRETE_ID = Tables.ARTICLE_REFERENCES + "." + BaseColumns._ID;

        public static final String CONCRETE_ARTICLE_ID = Tables.ARTICLE_REFERENCES + ".article_id";
        public static final String CONCRETE_CHALLENGE_ID = Tables.ARTICLE_REFERENCES + ".challenge_id";
        public static final String CONCRETE_TARGET_ARTICLE_ID = Tables.ARTICLE_REFERENCES + ".target_article_id";
        public static final String CONCRETE_TARGET_ARTICLE_TYPE_ID = Tables.ARTICLE_REFERENCES + ".target_article_type_id";
        public static final String CONCRETE_TARGET_ARTICLE_TITLE = Tables.ARTICLE_REFERENCES + ".target_article_title";
        public static final String CONCRETE_TARGET_ARTICLE_PHOTO_URL = Tables.ARTICLE_REFERENCES + ".target_article_photo_url";
    }

    /**
     * CONCRETE_TARGET_ARTICLE_PHOTO holds the target_article_photo_url column.
     */
    public interface QuoraColumns {
        public static final String CONCRETE_ID = Tables.QUORA + "." + BaseColumns._ID;

        public static final String CONCRETE_QUESTION_ID = Tables.QUORA + ".question_id";
        public static final String CONCRETE_AUTHOR = Tables.QUORA + ".author";
        public static final String CONCRETE_AUTHOR_RANK = Tables.QUORA + ".author_rank";
        public static final String CONCRETE_AUTHOR_POINTS = Tables.QUORA + ".author_points";
        public static final String CONCRETE_CONTENT = Tables.QUORA + ".content";
        public static final String CONCRETE_TARGET_ARTICLE_ID = Tables.QUORA + ".target_article_id";
        public static final String CONCRETE_TARGET_ARTICLE_TYPE_ID = Tables.QUORA + ".target_article_type_id";
        public static final String CONCRETE_TARGET_ARTICLE_TITLE = Tables.QUORA + ".target_article_title";
        public static final String CONCRETE_TARGET_ARTICLE_PHOTO = Tables.QUORA + ".target_article_photo_url";
        public static final String CONCRETE_RATE = Tables.QUORA + ".rate";
        public static final String CONCRETE_ANSWERS_COUNT = Tables.QUORA + ".answers_count";
        public static final String CONCRETE_CREATED_AT = Tables.QUORA + ".created_at";
        public static final String CONCRETE_META_VISIBLE_ON_LIST = Tables.QUORA + ".meta_visible_on_list";
        public static final String CONCRETE_META_USER_ITEM = Tables.QUORA + ".meta_user_item";
    }

    /**
     * Covers every challenges column, including url, which neither challenge view selects.
     */
    public interface ChallengesColumns {
        public static final String CONCRETE_ID = Tables.CHALLENGES + "." + BaseColumns._ID;

        public static final String CONCRETE_SLUG = Tables.CHALLENGES + ".slug";
        public static final String CONCRETE_URL = Tables.CHALLENGES + ".url";
        public static final String CONCRETE_TITLE = Tables.CHALLENGES + ".title";
        public static final String CONCRETE_LEAD = Tables.CHALLENGES + ".lead";
        public static final String CONCRETE_DESCRIPTION = Tables.CHALLENGES + ".description";
        public static final String CONCRETE_PHOTO_URL = Tables.CHALLENGES + ".photo_url";
        public static final String CONCRETE_PUBLICATE_AT = Tables.CHALLENGES + ".publicate_at";
        public static final String CONCRETE_UPDATED_AT = Tables.CHALLENGES + ".updated_at";
        public static final String CONCRETE_IS_TOP10 = Tables.CHALLENGES + ".is_top10";
        public static final String CONCRETE_DIFFICULTY = Tables.CHALLENGES + ".difficulty";
        public static final String CONCRETE_STEPS = Tables.CHALLENGES + ".steps";
        public static final String CONCRETE_DURATION = Tables.CHALLENGES + ".duration";
        public static final String CONCRETE_META_VISIBLE_ON_LIST = Tables.CHALLENGES + ".meta_visible_on_list";
        public static final String CONCRETE_META_USER_ITEM = Tables.CHALLENGES + ".meta_user_item";
    }

    /**
     * CONCRETE_CHALLENGE_ID is the key both statuses joins match on.
     */
    public interface StatusesColumns {
        public static final String CONCRETE_ID = Tables.STATUSES + "." + BaseColumns._ID;

        public static final String CONCRETE_CHALLENGE_ID = Tables.STATUSES + ".challenge_id";
        public static final String CONCRETE_CHALLENGE_URL = Tables.STATUSES + ".challenge_url";
        public static final String CONCRETE_STATUS = Tables.STATUSES + ".status";
        public static final String CONCRETE_USER_STEP_ID = Tables.STATUSES + ".user_step_id";
        public static final String CONCRETE_BARRIER_DATE = Tables.STATUSES + ".barrier_date";
    }

    /**
     * CONCRETE_ID and CONCRETE_CHALLENGE_ID are the two step-side links in USER_CHALLENGES_JOINED.
     */
    public interface ChallengeStepsColumns {
        public static final String CONCRETE_ID = Tables.CHALLENGE_STEPS + "." + BaseColumns._ID;

        public static final String CONCRETE_CHALLENGE_ID = Tables.CHALLENGE_STEPS + ".challenge_id";
        public static final String CONCRETE_CHALLENGE_URL = Tables.CHALLENGE_STEPS + ".challenge_url";
        public static final String CONCRETE_NAME = Tables.CHALLENGE_STEPS + ".name";
        public static final String CONCRETE_DESCRIPTION = Tables.CHALLENGE_STEPS + ".description";
        public static final String CONCRETE_TIME_INTERVAL = Tables.CHALLENGE_STEPS + ".time_interval";
        public static final String CONCRETE_POSITION = Tables.CHALLENGE_STEPS + ".position";
        public static final String CONCRETE_VIDEO = Tables.CHALLENGE_STEPS + ".video";

    }

    /**
     * CONCRETE_STEP_ID is the last link in USER_CHALLENGES_JOINED.
     */
    public interface UserChallengeStepsColumns {
        public static final String CONCRETE_ID = Tables.USER_CHALLENGE_STEPS + "." + BaseColumns._ID;

        public static final String CONCRETE_STEP_ID = Tables.USER_CHALLENGE_STEPS + ".step_id";
        public static final String CONCRETE_CREATED_AT = Tables.USER_CHALLENGE_STEPS + ".created_at";
        public static final String CONCRETE_UPDATED_AT = Tables.USER_CHALLENGE_STEPS + ".updated_at";
        public static final String CONCRETE_CONFIRMED = Tables.USER_CHALLENGE_STEPS + ".confirmed";
        public static final String CONCRETE_USER_FAILED = Tables.USER_CHALLENGE_STEPS + ".user_failed";
        public static final String CONCRETE_STEP_STATUS = Tables.USER_CHALLENGE_STEPS + ".step_status";
        public static final String CONCRETE_FROM_TIME = Tables.USER_CHALLENGE_STEPS + ".from_time";
        public static final String CONCRETE_TO_TIME = Tables.USER_CHALLENGE_STEPS + ".to_time";
        public static final String CONCRETE_POSITION = Tables.USER_CHALLENGE_STEPS + ".position";

    }

    /**
     * Notes reach their step through CONCRETE_STEP_ID.
     */
    public interface NotesColumns {
        public static final String CONCRETE_ID = Tables.NOTES + "." + BaseColumns._ID;

        public static final String CONCRETE_STEP_ID = Tables.NOTES + ".step_id";
        public static final String CONCRETE_AUTHOR = Tables.NOTES + ".author";
        public static final String CONCRETE_AUTHOR_RANK = Tables.NOTES + ".author_rank";
        public static final String CONCRETE_AUTHOR_POINTS = Tables.NOTES + ".author_points";
        public static final String CONCRETE_CREATED_AT = Tables.NOTES + ".created_at";
        public static final String CONCRETE_NOTE = Tables.NOTES + ".note";
    }

    /**
     * Shared by the DDL and every CONCRETE_ constant, so one edit here changes both. A database
     * that already exists keeps its old table names, because onCreate does not run again.
     */
    public interface Tables {
        public static final String CATEGORIES = "categories";
        public static final String FAVORITES = "favorites";
        public static final String ARTICLES = "articles";
        public static final String ARTICLE_PAGES = "article_pages";
        public static final String ARTICLE_REFERENCES = "article_references";
        public static final String QUORA = "quora";
        public static final String CHALLENGES = "challenges";
        public static final String CHALLENGE_STEPS = "challenge_steps";
        public static final String USER_ARTICLES = "user_articles";
        public static final String STATUSES = "statuses";
        public static final String USER_CHALLENGE_STEPS = "user_challenge_steps";
        public static final String NOTES = "notes";

    }

    /**
     * SQLite keeps tables and views in one namespace, so the view over user_articles needs a name
     * different from the table.
     */
    public interface Views {
        public static final String FAVORITE_ARTICLES = "favorite_articles";
        public static final String ARTICLE_CONTENT = "article_content";
        public static final String CHALLENGES_TOP10 = "top10_challenges";
        public static final String CHALLENGES_MINE = "my_challenges";
        public static final String USER_ARTICLES = "user_articles_view";
    }

    /**
     * Ready-made FROM clause. As an inner join it keeps only articles with at least one reference
     * row, repeated once per reference.
     */
    public static final String ARTICLE_JOIN_ARTICLE_REFERENCE = Tables.ARTICLES + " join " + Tables.ARTICLE_REFERENCES
            + " on (" + ArticlesColumns.CONCRETE_ID + "=" + ArticleReferencesColumns.CONCRETE_ARTICLE_ID + ")";
    /**
     * Same shape for challenges, matched on article_references.challenge_id.
     */
    public static final String CHALLENGE_JOIN_ARTICLE_REFERENCE = Tables.CHALLENGES + " join " + Tables.ARTICLE_REFERENCES
            + " on (" + ChallengesColumns.CONCRETE_ID + "=" + ArticleReferencesColumns.CONCRETE_CHALLENGE_ID + ")";
    /**
     * Gives one row per page of each article; articles without pages drop out.
     */
    public static final String ARTICLE_JOIN_ARTICLE_PAGE = Tables.ARTICLES + " join " + Tables.ARTICLE_PAGES
            + " on (" + ArticlesColumns.CONCRETE_ID + "=" + ArticlePageColumns.CONCRETE_ARTICLE_ID + ")";
    /**
     * Inner join on category_id, so articles whose category_id is NULL or unmatched are left out.
     */
    public static final String ARTICLE_JOIN_CATEGORY = Tables.ARTICLES + " join " + Tables.CATEGORIES
            + " on (" + ArticlesColumns.CONCRETE_CATEGORY_ID + "=" + CategoriesColumns.CONCRETE_ID + ")";
    /**
     * Every challenge appears, with the status columns NULL when it has no status row, and once
     * per status row otherwise.
     */
    public static final String CHALLENGES_LEFT_JOIN_STATUSES = Tables.CHALLENGES + " left join " + Tables.STATUSES
            + " on ( " + ChallengesColumns.CONCRETE_ID + " = " + StatusesColumns.CONCRETE_CHALLENGE_ID + " )";
    /**
     * Inner join, so only challenges with at least one status row appear, once per such row.
     */
    public static final String STATUS_JOIN_CHALLENGES = Tables.CHALLENGES + " join " + Tables.STATUSES
            + " on ( " + ChallengesColumns.CONCRETE_ID + " = " + StatusesColumns.CONCRETE_CHALLENGE_ID + " )";
    /**
     * Expands to "challenges left join challenge_steps on challenges._id =
     * challenge_steps.challenge_id left join user_challenge_steps on challenge_steps._id =
     * user_challenge_steps.step_id". A challenge with no steps still gives one row with NULL step
     * columns, and a step with two user-step rows gives two rows.
     */
    public static final String USER_CHALLENGES_JOINED = String.format("%s left join %s on %s = %s left join %s on %s = %s"
            , Tables.CHALLENGES
            , Tables.CHALLENGE_STEPS
            , ChallengesColumns.CONCRETE_ID
            , ChallengeStepsColumns.CONCRETE_CHALLENGE_ID
            , Tables.USER_CHALLENGE_STEPS
            , ChallengeStepsColumns.CONCRETE_ID
            , UserChallengeStepsColumns.CONCRETE_STEP_ID);
}
