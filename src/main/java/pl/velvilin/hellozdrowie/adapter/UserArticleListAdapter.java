/*
 * Lists a user's articles, where a row may hold only an article id until its details are fetched.
 * A row whose title is null counts as a placeholder. isEnabled disables it, and bindView shows a
 * progress indicator and asks ArticlesDAO for that article. Rows with a title show the title, the
 * lead and a photo, which is loaded by URL when one is present. getItemId reports the article_id
 * column, so click ids refer to articles rather than to local rows.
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
import pl.velvilin.hellozdrowie.dao.ArticlesDAO;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.image.ImageManagerFactory;

public class UserArticleListAdapter extends CursorAdapter {

    /**
     * The indexes start at 1 because _id sits at index 0 in PROJECTION and is not read by these
     * methods.
     */
    public static final int ARTICLE_ID_COLUMN = 1;
    public static final int TYPE_ID_COLUMN = 2;
    public static final int TITLE_COLUMN = 3;
    public static final int PHOTO_COLUMN = 4;
    public static final int LEAD_COLUMN = 5;

    public static String[] PROJECTION = {"_id", "article_id",
            "type_id", "title",
            "photo_url", "lead"};

    public UserArticleListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when the data is invalid, there is no cursor or the position cannot be
        // reached. Otherwise it returns article_id instead of _id.
        if (mDataValid && mCursor != null) {
            if (mCursor.moveToPosition(position)) {
                return mCursor.getLong(ARTICLE_ID_COLUMN);
            }
        }

        return 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.article_list_item, null);
        ViewHolder vh = new ViewHolder();
        vh.progress = view.findViewById(R.id.progress_icon);
        vh.photo = (ImageView) view.findViewById(R.id.photo);
        vh.title = (TextView) view.findViewById(R.id.title);
        vh.lead = (TextView) view.findViewById(R.id.lead);
        view.setTag(vh);
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled = false;
        if (mDataValid && mCursor != null) {
            // A row is enabled only when its title column is non-null, so placeholder rows cannot
            // be selected.
            mCursor.moveToPosition(position);
            enabled = !mCursor.isNull(TITLE_COLUMN);
        }

        return enabled;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();
        String title = cursor.getString(TITLE_COLUMN);
        String photo = cursor.getString(PHOTO_COLUMN);
        String lead = cursor.getString(LEAD_COLUMN);

        // A new article request is issued every time a placeholder row is bound, including when it
        // scrolls back into view.
        if (title == null) {
            vh.showProgress();
            ArticlesDAO articlesDAO = ArticlesDAO.getInstance();
            articlesDAO.requestForArticle(Session.getActiveSession(), cursor.getInt(ARTICLE_ID_COLUMN));
        } else {
            vh.showContent();
            vh.title.setText(title);
            ImageView photoView = vh.photo;
            // Rows are recycled, so the photo is first reset to no_image with CENTER scaling. This
            // keeps an earlier row's image from showing while the new photo loads, or when there
            // is no photo URL.
            photoView.setScaleType(ImageView.ScaleType.CENTER);
            photoView.setImageResource(R.drawable.no_image);
            if (photo != null) {
                ImageManagerFactory.loadPhoto(context, vh.photo, photo);
            } else {
                photoView.setImageResource(R.drawable.default_mid);
            }
            vh.lead.setText(lead);
        }
    }

    private static class ViewHolder {
        private View progress;
        private ImageView photo;
        private TextView title;
        private TextView lead;

        /**
         * showProgress and showContent set visibility on all four views, so a recycled row never
         * keeps a mix of the two states.
         */
        private void showProgress() {
            progress.setVisibility(View.VISIBLE);
            photo.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            lead.setVisibility(View.GONE);
        }

        private void showContent() {
            progress.setVisibility(View.GONE);
            photo.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            lead.setVisibility(View.VISIBLE);
        }
    }
}
