/*
 * Shows the steps of a taken challenge as expandable groups, with each step's notes as its
 * children. Group rows come from the cursor passed in, which must follow PROJECTION_STEPS.
 * Children load asynchronously. getChildrenCursor returns null and restarts a loader whose id is a
 * base id plus the group position. onCreateLoader builds that step's notes query, and
 * onLoadFinished removes the base to give the cursor to the right group. bindGroupView asks
 * ChallengeManager for the challenge status to set each step's icon level and its visible panels.
 * Button clicks are passed to the parent fragment's listener methods.
 */
package pl.velvilin.hellozdrowie.adapter.challenge;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.challenge.ChallengeManager;
import pl.velvilin.hellozdrowie.challenge.ChallengeStatus;
import pl.velvilin.hellozdrowie.fragment.challenge.ChallengeTakenFragment;
import pl.velvilin.hellozdrowie.fragment.challenge.ChallengeTakenFragmentListener;
import pl.velvilin.hellozdrowie.image.ImageManagerFactory;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;
import pl.velvilin.hellozdrowie.util.Const;
import pl.velvilin.hellozdrowie.util.DateTimeUtils;

/**
 * Implementation of {@link CursorTreeAdapter} intended for viewing the steps of a taken challenge,
 * with the notes of each step as its children.
 *
 */
public class ChallengeStepCursorAdapter extends CursorTreeAdapter
    implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The column order fixes STEP_ID_COLUMN through PHOTO_URL_COLUMN below. Index 0, _id, is also
     * read as USER_STEP_ID_COLUMN.
     */
    public static final String[] PROJECTION_STEPS = { 
        "_id",
        "step_id",
        "name",
        "description",
        "challenge_id",
        "video",
        "photo_url"
    };

    public static final int STEP_ID_COLUMN = 1;
    private static final int NAME_COLUMN = 2;
    private static final int DESCRIPTION_COLUMN = 3;
    private static final int CHALLENGE_ID_COLUMN = 4;
    private static final int VIDEO_COLUMN = 5;
    private static final int PHOTO_URL_COLUMN = 6;

    /**
     * The column order fixes the NOTE_*_COLUMN indices below.
     */
    private static final String[] PROJECTION_NOTES = {
        "_id",
        "author",
        "author_rank",
        "author_points",
        "created_at",
        "note"
    };

    private static final String EXTRA_STEP_ID = "EXTRA_STEP_ID";
    private static final int NOTE_ID_COLUMN = 0;
    private static final int NOTE_AUTHOR_COLUMN = 1;
    private static final int NOTE_AUTHOR_RANK_COLUMN = 2;
    private static final int NOTE_AUTHOR_POINTS_COLUMN = 3;
    private static final int NOTE_CREATED_AT_COLUMN = 4;
    private static final int NOTE_COLUMN = 5;

    /**
     * Reads the group row's _id, which is used as the user step id carried by the confirm and fail
     * buttons.
     */
    private static final int USER_STEP_ID_COLUMN = 0;

    private Context mContext;
    private LoaderManager mLoaderManager;
   
    private ChallengeTakenFragmentListener mParentFragment;

    /**
     * autoRequery is false. The parent fragment serves three roles: its activity supplies the
     * context, its LoaderManager runs the note loaders, and it receives button events through
     * ChallengeTakenFragmentListener.
     */
    public ChallengeStepCursorAdapter(ChallengeTakenFragment parentFragment, Cursor c) {
        super(c, parentFragment.getActivity(), false);
        mContext = parentFragment.getActivity();
        mParentFragment = parentFragment;
        mLoaderManager = parentFragment.getLoaderManager();
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        final int stepId = groupCursor.getInt(STEP_ID_COLUMN);

        // The group position, not the step id, goes into the loader id, because onLoadFinished can
        // recover only that position from the id.
        final int gPos = groupCursor.getPosition();
        // For example, the third group uses the base plus 2. Each group takes its own id above the
        // base, so no other loader in the fragment may use ids in that range.
        final int loaderId = Const.CHALLENGE_STEP_NOTES_LOADER_ID + gPos;

        final Bundle args = new Bundle();
        args.putInt(EXTRA_STEP_ID, stepId);

        // restartLoader drops any earlier loader with this id and runs a fresh query for the step
        // whose id is passed in the arguments.
        mLoaderManager.restartLoader(loaderId, args, this);
        // Null tells CursorTreeAdapter the children are not ready yet. They arrive later through
        // setChildrenCursor in onLoadFinished.
        return null;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final int stepId = args.getInt(EXTRA_STEP_ID);

        // For example, step id 12 gives CONTENT_URI/12/notes.
        Uri uri = ChallengeContract.ChallengeStep.CONTENT_URI
            .buildUpon()
            .appendEncodedPath(String.valueOf(stepId))
            .appendEncodedPath("notes")
            .build();

        // Notes are sorted newest first, so the first child row is the latest note.
        return new CursorLoader(mContext, uri, PROJECTION_NOTES, null, null,
            "created_at DESC");
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Reverses the id built in getChildrenCursor: an id of base + 2 returns the cursor to
        // group 2.
        setChildrenCursor(loader.getId() - Const.CHALLENGE_STEP_NOTES_LOADER_ID, data);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // not-used
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        // Inflating with the parent but without attaching keeps the layout params from the row
        // layout.
        View view = LayoutInflater.from(context).inflate(R.layout.challenge_taken_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.stepTitle = (TextView) view.findViewById(R.id.title);
        holder.stepInfo = (TextView) view.findViewById(R.id.info);
        holder.videoContainer =  view.findViewById(R.id.video_container);
        holder.video = (ImageView) view.findViewById(R.id.video);
        holder.description = (TextView) view.findViewById(R.id.description);
        holder.actionPanel = (ViewGroup) view.findViewById(R.id.action_panel);
        holder.confirmPanel = view.findViewById(R.id.challenge_panel_confirm);
        holder.failedBtn =  view.findViewById(R.id.challenge_btn_fail);
        holder.confirmedBtn =  view.findViewById(R.id.challenge_btn_confirm);
        holder.restartBtn =  view.findViewById(R.id.challenge_btn_restart);
        holder.newBtn =  view.findViewById(R.id.challenge_btn_new);
        view.setTag(holder);

        // assign event listeners
        holder.videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read from the tag that bindGroupView sets only when a video is
                // available. Otherwise the container stays hidden.
                final String intentData = (String) v.getTag();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentData));
                mContext.startActivity(intent);
            }
        });

        holder.confirmedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unpacks the tag built in bindGroupView. For example, user step 42 at position 3
                // was stored as 42003, giving 42003 / 1000 = 42 and 42003 % 1000 = 3. This works
                // only while the position is below 1000, and the second value is what passedAt
                // holds.
                final int tagValue = (Integer) v.getTag();
                final int userStepId = tagValue / 1000;
                final int passedAt = tagValue % 1000;

                mParentFragment.onConfirmStep(userStepId, passedAt);
            }
        });

        holder.failedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the confirm button, this tag holds only the user step id.
                final int userStepId = (Integer) v.getTag();
                mParentFragment.onFailStep(userStepId);
            }
        });

        holder.restartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParentFragment.onRestartChallenge();
            }
        });

        holder.newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParentFragment.onNewChallengePressed();
            }
        });

        return view;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        // change background
        if (cursor.isFirst()) {
            view.setBackgroundResource(R.drawable.challenge_bar_top_bg);
        } else if (!isExpanded && cursor.isLast()) {
            view.setBackgroundResource(R.drawable.challenge_bar_bottom_bg);
        } else {
            view.setBackgroundResource(R.drawable.challenge_bar_bg);
        }

        final ChallengeManager manager = ChallengeManager.getInstance();
        final int challengeId = cursor.getInt(CHALLENGE_ID_COLUMN);
        final ChallengeStatus status = manager.getStatus(challengeId);
        final int currentStepPosition = status.getCurrentStepPosition();
        final int currentChallengeStatus = status.getChallengeStatus();

        final int currentPosition = cursor.getPosition();

        // Steps before the current one get 2. The current step takes the challenge status unless
        // that status is CONFIRMED. All other steps get 3. For example, with current position 2
        // and a PENDING challenge, rows 0 and 1 get 2, row 2 gets PENDING, and rows 3 and up get
        // 3.
        final int stepStatus;
        if (currentPosition < currentStepPosition) {
            stepStatus = 2;
        } else if (currentPosition == currentStepPosition && currentChallengeStatus != ChallengeStatus.CONFIRMED) {
            stepStatus = currentChallengeStatus;
        } else {
            stepStatus = 3;
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.stepTitle.setText(cursor.getString(NAME_COLUMN));
        // Sets the level of the title's left compound drawable, so the layout must give the title
        // a left drawable or this line fails.
        holder.stepTitle.getCompoundDrawables()[0].setLevel(stepStatus);
        holder.description.setText(cursor.getString(DESCRIPTION_COLUMN));
        holder.description.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        final boolean isCurrentStep = currentPosition == currentStepPosition;
        // All four flags need the current step. Because the current step's stepStatus equals the
        // challenge status unless that status is CONFIRMED, these checks in effect test the
        // challenge status.
        final boolean isPending = currentChallengeStatus == ChallengeStatus.PENDING && isCurrentStep;
        final boolean isFailOrRepeat = (stepStatus == ChallengeStatus.TIMEOUT || stepStatus == ChallengeStatus.FAILED_BY_USER) && isCurrentStep;
        final boolean isConfirmed = stepStatus == ChallengeStatus.DONE && isCurrentStep;

        // Every panel and button is shown only while the group is expanded. Within the action
        // panel, the flags pick which control appears.
        holder.actionPanel.setVisibility(isExpanded && isCurrentStep ? View.VISIBLE : View.GONE);
        holder.confirmPanel.setVisibility(isExpanded && isPending ? View.VISIBLE : View.GONE);
        holder.restartBtn.setVisibility(isExpanded && isFailOrRepeat ? View.VISIBLE : View.GONE);
        holder.newBtn.setVisibility(isExpanded && isConfirmed ? View.VISIBLE : View.GONE);

        // video
        final boolean hasVideo = !cursor.isNull(VIDEO_COLUMN) &&
            (currentPosition < currentStepPosition || isPending);

        if (hasVideo) {
            // The video container's click listener reads this tag as the URL to open.
            holder.videoContainer.setTag(cursor.getString(VIDEO_COLUMN));
            ImageManagerFactory.loadPhoto(context, holder.video, cursor.getString(PHOTO_URL_COLUMN));
        }
        holder.videoContainer.setVisibility(isExpanded && hasVideo ? View.VISIBLE : View.GONE);

        if (isCurrentStep) {
            // Button tags are refreshed only for the current step, the only row whose action panel
            // can be visible.
            final int userStepId = cursor.getInt(USER_STEP_ID_COLUMN);
            // user step id and position packed into one tag
            holder.confirmedBtn.setTag(userStepId * 1000 + currentPosition);
            // The fail handler needs only the user step id, so no position is packed in.
            holder.failedBtn.setTag(userStepId);
        }

        if (isCurrentStep) {
            holder.stepInfo.setVisibility(View.VISIBLE);
            // The status object fills the info text itself, and only the current step shows it.
            status.prepareInfoTextView(holder.stepInfo);
        } else {
            holder.stepInfo.setVisibility(View.GONE);
        }
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.challenge_taken_note_item, parent, false);

        NoteHolder holder = new NoteHolder();
        holder.caption = (TextView) view.findViewById(R.id.notes_caption);
        holder.author = (TextView) view.findViewById(R.id.author);
        holder.authorRank = (TextView) view.findViewById(R.id.author_rank);
        holder.date = (TextView) view.findViewById(R.id.date);
        holder.note = (TextView) view.findViewById(R.id.content);
        view.setTag(holder);

        return view;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        final int authorPoints = cursor.getInt(NOTE_AUTHOR_POINTS_COLUMN);
        final String authorRank = cursor.getString(NOTE_AUTHOR_RANK_COLUMN);

        final NoteHolder holder  = (NoteHolder) view.getTag();
        // The caption shows only above the first note of a group, which is the newest note.
        holder.caption.setVisibility(cursor.isFirst() ? View.VISIBLE : View.GONE);
        // Locale.US keeps the upper-casing independent of the device locale.
        holder.author.setText(cursor.getString(NOTE_AUTHOR_COLUMN).toUpperCase(Locale.US));
        // String.valueOf turns a null rank into the text "null". For example, rank "Pro" with 120
        // points shows "Pro 120".
        holder.authorRank.setText(new StringBuilder(String.valueOf(authorRank))
            .append(" ")
            .append(authorPoints)
            .toString());

        // rank background is picked by the author's points
        if (authorPoints > 50 && authorPoints <= 150) {
            // Points from 51 to 150 get black text and all other values get white. For example,
            // 100 is black and 200 is white.
            holder.authorRank.setTextColor(0xFF000000);
        } else {
             holder.authorRank.setTextColor(0xFFFFFFFF);
        }
        // The point count becomes the background drawable's level, so that drawable must define
        // its ranges in points.
        holder.authorRank.getBackground().setLevel(authorPoints);

        // Multiplying by 1000 treats created_at as seconds and passes milliseconds on to
        // getTimeDiffString.
        final long time_ago = cursor.getLong(NOTE_CREATED_AT_COLUMN) * 1000;
        holder.date.setText(DateTimeUtils.getTimeDiffString(context, time_ago));
        holder.note.setText(cursor.getString(NOTE_COLUMN));
    }

    /**
     * Caches a note row's views in its tag so bindChildView avoids repeated lookups.
     */
    private class NoteHolder {
        private TextView caption, author, authorRank, date, note;
    }

    /**
     * Caches a step row's views. newGroupView attaches the click listeners to them once, and
     * bindGroupView only changes their tags and visibility.
     */
    private class ViewHolder {
        private TextView stepTitle, stepInfo, description;
        private ImageView video;
        private View videoContainer, failedBtn, confirmedBtn, restartBtn, newBtn;
        private View confirmPanel;

        private ViewGroup actionPanel;
    }
}
