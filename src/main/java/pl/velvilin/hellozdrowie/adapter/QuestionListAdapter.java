/*
 * Shows the list of questions, each with its text, a relative creation date and its number of
 * answers. newView inflates a row and caches its three text views in a ViewHolder. bindView reads
 * the current cursor row by the column constants and fills those views.
 */
package pl.velvilin.hellozdrowie.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.util.DateTimeUtils;

public class QuestionListAdapter extends CursorAdapter {

    /**
     * These indexes match the order of PROJECTION, which the cursor must be queried with.
     */
    public static final int ID_COLUMN = 0;
    public static final int CONTENT_COLUMN = 1;
    public static final int CREATED_AT_COLUMN = 2;
    public static final int ANSWERS_COUNT_COLUMN = 3;

    public static String[] PROJECTION = {"_id", "content", "created_at",
            "answers_count"};

    public QuestionListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // The layout is inflated with a null parent, so its root layout parameters are not
        // resolved against the list.
        View view = LayoutInflater.from(context).inflate(R.layout.knowledge_list_item, null);
        ViewHolder vh = new ViewHolder();
        vh.question = (TextView) view.findViewById(R.id.question);
        vh.date = (TextView) view.findViewById(R.id.date);
        vh.number = (TextView) view.findViewById(R.id.number);
        view.setTag(vh);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();
        String question = cursor.getString(CONTENT_COLUMN);
        long date = cursor.getLong(CREATED_AT_COLUMN);
        // The answer count is read as a string and shown as it is, without formatting.
        String number = cursor.getString(ANSWERS_COUNT_COLUMN);

        vh.question.setText(question);
        // created_at is multiplied by 1000 before the call, so a stored 1700000000 becomes
        // 1700000000000.
        vh.date.setText(DateTimeUtils.getTimeDiffString(context, 1000 * date));
        vh.number.setText(number);
    }

    static class ViewHolder {
        private TextView question;
        private TextView date;
        private TextView number;
    }

}
