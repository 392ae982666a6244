/*
 * Fills article rows from a cursor built with PROJECTION. newView inflates a row once and stores
 * its child views in a ViewHolder set as the view's tag. bindView, which CursorAdapter calls for
 * new and recycled rows alike, reads that holder back and writes the current row's title, lead and
 * photo. The two steps depend on each other: a view not made by newView has no holder tag.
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
 * Rows of articles: photo, title and lead. The row id is the article id.
 */
public class ArticleListAdapter extends CursorAdapter {

    /**
     * Column 1 is the type id, which the lists read to open galleries.
     */
    public static String[] PROJECTION = {"_id", "type_id", "title", "photo_url", "lead"};

    /**
     * These index into PROJECTION and must follow its order, so changing the array means updating
     * them as well.
     */
    private static final int TITLE_COLUMN = 2;
    private static final int PHOTO_COLUMN = 3;
    private static final int LEAD_COLUMN = 4;

    public ArticleListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.article_list_item, viewGroup, false);
        ViewHolder vh = new ViewHolder();
        vh.photo = (ImageView) view.findViewById(R.id.photo);
        vh.title = (TextView) view.findViewById(R.id.title);
        vh.lead = (TextView) view.findViewById(R.id.lead);
        view.setTag(vh);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();
        vh.title.setText(cursor.getString(TITLE_COLUMN));
        vh.lead.setText(cursor.getString(LEAD_COLUMN));
        // The scale type is reset on every bind because rows are recycled. A setting left on the
        // view by an earlier bind would otherwise carry over to the next article.
        vh.photo.setScaleType(ImageView.ScaleType.CENTER);
        ImageManagerFactory.loadPhoto(context, vh.photo, cursor.getString(PHOTO_COLUMN));
    }

    /**
     * Holds a row's child views, so bindView avoids findViewById calls while the list scrolls.
     */
    private static class ViewHolder {
        private ImageView photo;
        private TextView title;
        private TextView lead;
    }
}
