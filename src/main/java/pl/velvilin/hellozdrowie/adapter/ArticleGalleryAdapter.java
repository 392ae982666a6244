/*
 * Binds gallery rows from a cursor built with PROJECTION. newView inflates the item layout, and
 * bindView fills it from the cursor's current row, so the column constants must follow the
 * PROJECTION order. The article id and page number indexes are public for callers that read those
 * columns from the same cursor; the adapter itself shows only the photo and the subtitle.
 */
package pl.velvilin.hellozdrowie.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.image.ImageManagerFactory;

/**
 * One row per photo page of a gallery: the photo and its caption.
 */
public class ArticleGalleryAdapter extends CursorAdapter {

    /**
     * The order of the names fixes the index constants below, so reordering or inserting a name
     * shifts them all. The first column must be _id, because CursorAdapter requires it for row
     * ids.
     */
    public static String[] PROJECTION = {"_id", "article_id", "number", "subtitle", "photo_url"};

    public static final int ARTICLE_ID_COLUMN = 1;
    public static final int NUMBER_COLUMN = 2;
    private static final int SUBTITLE_COLUMN = 3;
    private static final int PHOTO_COLUMN = 4;

    public ArticleGalleryAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return LayoutInflater.from(context).inflate(R.layout.article_gallery_item, viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        // No view holder is kept, so every bind looks the child views up again. The photo URL
        // string from column 4 goes to ImageManagerFactory together with the target view.
        ImageManagerFactory.loadPhoto(context, photo, cursor.getString(PHOTO_COLUMN));
        ((TextView) view.findViewById(R.id.subtitle)).setText(cursor.getString(SUBTITLE_COLUMN));
    }
}
