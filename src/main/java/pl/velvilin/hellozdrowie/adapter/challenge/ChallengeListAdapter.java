/*
 * Turns each row of a challenge cursor into a list item. The cursor must be queried with
 * PROJECTION, because the fixed *_COLUMN indices read columns by position. newView inflates a row
 * once and stores its child views in a ViewHolder set as the view tag. bindView then fills those
 * views from the current row: title, photo, status corner, plural step and day counts, and
 * difficulty rating. It also stores whether the row is the user's own item.
 */
package pl.velvilin.hellozdrowie.adapter.challenge;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.image.ImageManagerFactory;

/**
 * {@link CursorAdapter} intended for viewing list of challenges.
 *
 */
public class ChallengeListAdapter extends CursorAdapter {

    /**
     * The part of a row's tag that is public, so code outside the adapter can read it from a list
     * item after binding. userItem is true only when meta_user_item equals exactly 1.
     */
    public static class ChallengeData {
        public boolean userItem;
    }

    /**
     * The order is a contract. Index 0 is _id, which CursorAdapter needs, and indices 1 to 7 must
     * stay in step with TITLE_COLUMN through STATUS_COLUMN below.
     */
    public static String[] PROJECTION = { 
        BaseColumns._ID,
        "title",
        "photo_url",
        "steps",
        "duration",
        "difficulty",
        "meta_user_item",
        "status"
    };

    private static final int TITLE_COLUMN = 1;
    private static final int PHOTO_COLUMN = 2;
    private static final int STEPS_COLUMN = 3;
    private static final int DURATION_COLUMN = 4;
    private static final int DIFFICULTY_COLUMN = 5;
    private static final int USER_ITEM_COLUMN = 6;
    private static final int STATUS_COLUMN = 7;

    public ChallengeListAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = LayoutInflater.from(context).inflate(R.layout.challenge_list_item, null);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.photo = (ImageView) view.findViewById(R.id.photo);
        viewHolder.corner = (ImageView) view.findViewById(R.id.corner);
        viewHolder.title = (TextView) view.findViewById(R.id.title);
        viewHolder.steps = (TextView) view.findViewById(R.id.challenge_step_count);
        viewHolder.dayCount = (TextView) view.findViewById(R.id.challenge_day_count);
        viewHolder.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
       final ViewHolder holder = (ViewHolder) view.getTag();
       final String title = cursor.getString(TITLE_COLUMN);
       final String photo = cursor.getString(PHOTO_COLUMN);

       final int meta_status = cursor.getInt(STATUS_COLUMN);
       final int steps = cursor.getInt(STEPS_COLUMN);
       final int days  = cursor.getInt(DURATION_COLUMN);
       final int level = cursor.getInt(DIFFICULTY_COLUMN);

       holder.title.setText(title);
       // The placeholder is set before the load starts, so a recycled row does not show the
       // previous row's photo while the new one arrives.
       holder.photo.setScaleType(ImageView.ScaleType.CENTER);
       holder.photo.setImageResource(R.drawable.no_image);
       ImageManagerFactory.loadPhoto(context, holder.photo, photo);
       
       // The raw status integer becomes the corner drawable's level, so the drawable in the layout
       // must choose its look by level.
       holder.corner.getDrawable().setLevel(meta_status);

       Resources r = context.getResources();
       // The count is passed twice: once to pick the plural form and once to fill the number into
       // the text. For example, 1 step takes the singular form.
       holder.steps.setText(r.getQuantityString(R.plurals.challenge_steps, steps, steps));
    holder.dayCount.setText(r.getQuantityString(R.plurals.challenge_day_count, days, days));
       // The difficulty integer is shown directly as the number of stars.
       holder.ratingBar.setRating(level);
       // Any value other than 1, including 0, leaves the flag false.
       holder.userItem = 1 == cursor.getInt(USER_ITEM_COLUMN);
    }

    /**
     * Extending ChallengeData lets one view tag hold both the cached child views and the row's
     * userItem flag.
     */
    private static class ViewHolder extends ChallengeData {
        private TextView title, steps, dayCount;
        private RatingBar ratingBar;
        private ImageView photo, corner;
    }

}
