/*
 * Shows one question's answers as list rows, each with its rating, the author's rank badge, a
 * relative date and the answer text. It also has promote and demote buttons. newView inflates a
 * row, caches its views in a ViewHolder and gives each button a listener. bindView fills the
 * cached views from the cursor row and stores the answer id in the tags of both buttons. A click
 * sends a promote or demote request through QuoraDAO. When the request succeeds, the answers for
 * mQuestionId are requested again. When it fails, a toast shows an error message.
 */
package pl.velvilin.hellozdrowie.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.QuoraDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.util.DateTimeUtils;

public class AnswerListAdapter extends CursorAdapter {

    /**
     * These indexes are positions in PROJECTION, so the cursor must be queried with exactly that
     * projection, in that order.
     */
    private static final int ID_COLUMN = 0;
    private static final int RATE_COLUMN = 1;
    private static final int AUTHOR_COLUMN = 2;
    private static final int AUTHOR_POINTS_COLUMN = 3;
    private static final int AUTHOR_RANK_COLUMN = 4;
    private static final int CONTENT_COLUMN = 5;
    private static final int CREATED_AT_COLUMN = 6;
    public static String[] PROJECTION = {"_id", "rate", "author",
            "author_points", "author_rank", "content", "created_at"};

    /**
     * Kept so that a successful vote can request a fresh answer list for the same question.
     */
    private final int mQuestionId;

    public AnswerListAdapter(Context context, Cursor cursor, int questionId) {
        super(context, cursor, 0);
        mQuestionId = questionId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.knowledge_answer_list_item, viewGroup, false);
        ViewHolder vh = new ViewHolder();

        vh.actionPromote = view.findViewById(R.id.action_promote);
        vh.actionDemote = view.findViewById(R.id.action_demote);
        vh.rate = (TextView) view.findViewById(R.id.rate);
        vh.author = (TextView) view.findViewById(R.id.author);
        vh.authorRank = (TextView) view.findViewById(R.id.author_rank);
        vh.date = (TextView) view.findViewById(R.id.date);
        vh.content = (TextView) view.findViewById(R.id.content);

        view.setTag(vh);
        // The listeners are attached once per inflated row and reused when the row is recycled.
        // The answer they act on comes from the button tag, which bindView refreshes.
        vh.actionPromote.setOnClickListener(new RateOnClickListener(true));
        vh.actionDemote.setOnClickListener(new RateOnClickListener(false));

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();

        int quoraId = cursor.getInt(ID_COLUMN);
        int rate = cursor.getInt(RATE_COLUMN);
        // Uppercasing with Locale.ENGLISH keeps the result independent of the device's default
        // locale.
        String author = cursor.getString(AUTHOR_COLUMN).toUpperCase(Locale.ENGLISH);
        int authorPoints = cursor.getInt(AUTHOR_POINTS_COLUMN);
        String authorRank = cursor.getString(AUTHOR_RANK_COLUMN).toUpperCase(Locale.ENGLISH);
        String content = cursor.getString(CONTENT_COLUMN);
        long date = cursor.getLong(CREATED_AT_COLUMN);

        // Every row shares its listener instances, so the tag is the only way onClick learns which
        // answer was tapped.
        vh.actionPromote.setTag(quoraId);
        vh.actionDemote.setTag(quoraId);

        vh.rate.setText(String.valueOf(rate));
        vh.author.setText(author);
        // Black text is used only for points in the range (50, 150]. For example, 50 gives white,
        // 100 gives black, 150 gives black and 151 gives white.
        if (authorPoints > 50 && authorPoints <= 150) {
            vh.authorRank.setTextColor(Color.BLACK);
        } else {
            vh.authorRank.setTextColor(Color.WHITE);
        }
        // The authorRank string is already uppercase, so this check relies on equalsIgnoreCase. An
        // expert shows only the rank, with the background level fixed at 1000000. Anyone else
        // shows the rank followed by the points, and the level equals the points; for example, 120
        // points gives level 120.
        if ("ekspert".equalsIgnoreCase(authorRank)) {
            vh.authorRank.setText(authorRank);
            vh.authorRank.getBackground().setLevel(1000000);
        } else {
            vh.authorRank.setText(authorRank + " " + authorPoints);
            vh.authorRank.getBackground().setLevel(authorPoints);
        }
        vh.content.setText(content);
        // created_at is multiplied by 1000 before the call, so a stored 1700000000 is passed as
        // 1700000000000. The multiplication is done in long arithmetic because date is a long.
        vh.date.setText(DateTimeUtils.getTimeDiffString(context, 1000 * date));
    }

    private class RateOnClickListener implements View.OnClickListener {

        /**
         * One callback instance per listener. On success it does not update the row itself; it
         * asks QuoraDAO to fetch the question's answers again.
         */
        private ContentDAO.Callback mCallback = new ContentDAO.Callback() {
            @Override
            public void onCompleted(int startId) {
                QuoraDAO quoraDAO = QuoraDAO.getInstance();
                quoraDAO.requestForAnswers(Session.getActiveSession(), mQuestionId);
            }

            @Override
            public void onError(HelloRequestError error) {
                // The no-internet message is the default. The code-specific messages replace it,
                // and the OPERATION_DONE_BEFORE_ERROR check runs last, so it wins if both codes
                // match.
                int errorMessage = R.string.error_action_failed_no_internet;
                if (error.getErrorCode() == HelloRequestError.AUTHORIZATION_REQUIRED_CODE) {
                    errorMessage = R.string.error_authorization_required;
                }
                if (error.getErrorCode() == QuoraDAO.OPERATION_DONE_BEFORE_ERROR) {
                    errorMessage = R.string.error_operation_done_before;
                }
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            }
        };

        private boolean mPromote;


        private RateOnClickListener(boolean promotion) {
            mPromote = promotion;
        }

        @Override
        public void onClick(View v) {
            // The tag was set as an Integer in bindView, so unboxing it here gives the answer's
            // _id.
            int id = (Integer) v.getTag();
            QuoraDAO quoraDAO = QuoraDAO.getInstance();
            if (mPromote) {
                quoraDAO.promote(Session.getActiveSession(), id, mCallback);
            } else {
                quoraDAO.demote(Session.getActiveSession(), id, mCallback);
            }
        }
    }

    static class ViewHolder {
        private View actionPromote;
        private View actionDemote;
        private TextView rate;
        private TextView author;
        private TextView authorRank;
        private TextView date;
        private TextView content;
    }

}
