/*
 * Declares the column names, MIME types and content address for question-and-answer rows served
 * through the app's content provider, building on the authority address inherited from HZContract.
 */
package pl.velvilin.hellozdrowie.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class KnowledgeContract extends HZContract {

    /**
     * Column names shared by both row classes below. AUTHOR, AUTHOR_POINTS, AUTHOR_RANK and
     * CREATED_AT hold the same strings as in NotesContract.
     */
    protected interface QuoraColumns {

        public static final String QUESTION_ID = "question_id";
        public static final String ANSWERS_COUNT = "answers_count";
        public static final String CONTENT = "content";
        public static final String RATE = "rate";

        public static final String AUTHOR = "author";
        public static final String AUTHOR_POINTS = "author_points";
        public static final String AUTHOR_RANK = "author_rank";

        public static final String CREATED_AT = "created_at";


    }

    public static class Quora implements BaseColumns, HZContract.MetaListColumns, HZContract.MetaUserColumns, QuoraColumns, RelatedArticlesContract.ArticleReferenceColumns {

        public final static String CONTENT_DIRECTORY = "answers";

        public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/pl.hellozdrowie.quora";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/pl.hellozdrowie.quoras";

        /**
         * The path segment is the literal "quoras", not CONTENT_DIRECTORY, which is "answers".
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "quoras");

        private Quora() {}
    }

    /**
     * Has no URI or MIME types, only a path segment. The private constructors here and in Quora
     * keep these classes from being instantiated.
     */
    public static class ArticleQuoras implements BaseColumns, QuoraColumns {

        public final static String CONTENT_DIRECTORY = "quoras";

        private ArticleQuoras() {}
    }
}
