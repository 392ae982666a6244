/*
 * Declares column names, MIME types and the content address for note rows, appending a path
 * segment to the authority address inherited from HZContract.
 */
package pl.velvilin.hellozdrowie.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class NotesContract extends HZContract{

    protected interface NotesColumns {

        public static final String STEP_ID = "step_id";
        public static final String NOTE = "note";

        public static final String AUTHOR = "author";
        public static final String AUTHOR_POINTS = "author_points";
        public static final String AUTHOR_RANK = "author_rank";

        public static final String CREATED_AT = "created_at";
    }

    public static class Note implements BaseColumns, NotesColumns{

        public final static String CONTENT_DIRECTORY = "notes";

        public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/pl.hellozdrowie.note";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/pl.hellozdrowie.notes";

        /**
         * The address is built from CONTENT_DIRECTORY, so the URI path and the directory segment
         * are both "notes"; changing the constant changes both at once.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);

        private Note() {}
    }
}
