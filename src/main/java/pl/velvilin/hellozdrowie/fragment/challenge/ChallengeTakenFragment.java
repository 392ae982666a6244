/*
 * Shows one taken challenge: a header with its title and photo above an expandable list of its
 * steps, plus a share action. Two cursor loaders feed the header and the step adapter, each keyed
 * by a fixed id plus the challenge id from the arguments. The details cursor is kept so the share
 * intent can be rebuilt whenever the menu is invalidated. Step actions arrive through the listener
 * methods, which show a progress overlay and call the DAO; AsyncRequestCallback then hides the
 * overlay and collapses or expands groups.
 */
package pl.velvilin.hellozdrowie.fragment.challenge;

import android.content.ContentUris;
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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.adapter.challenge.ChallengeStepCursorAdapter;
import pl.velvilin.hellozdrowie.challenge.ChallengeConsts;
import pl.velvilin.hellozdrowie.challenge.ChallengeManager;
import pl.velvilin.hellozdrowie.challenge.ChallengeStatus;
import pl.velvilin.hellozdrowie.dao.NotesDAO;
import pl.velvilin.hellozdrowie.dao.UserChallengesDAO;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.fragment.BaseFragment;
import pl.velvilin.hellozdrowie.fragment.FragmentListener;
import pl.velvilin.hellozdrowie.image.ImageManagerFactory;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;
import pl.velvilin.hellozdrowie.util.Const;

public class ChallengeTakenFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ChallengeTakenFragmentListener {
    private static final String TAG = "ChallengeTakenFragment";
    
    /**
     * Indexes into PROJECTION: 1 is title, 2 is photo_url and 3 is url; column 0 holds _id and is
     * not read here.
     */
    private static final int TITLE_COLUMN = 1;
    private static final int PHOTO_COLUMN = 2;
    private static final int URL_COLUMN = 3;
    
    /**
     * Columns of the challenge details query; their order must match the *_COLUMN indexes above.
     */
    private static String[] PROJECTION = {
        "_id",
        "title",
        "photo_url",
        "url"
    };
    
    private ExpandableListView mListView;
    private View mProgressDark;
    /**
     * Created in onCreate with no cursor; the step loader later gives it its group cursor.
     */
    private CursorTreeAdapter mAdapter;
    /**
     * Its tag holds the HeaderHolder filled in onLoadFinished.
     */
    private View mHeaderView;
    /**
     * Last details cursor that had at least one row, read by createShareIntent; null while none
     * has loaded or after that loader is reset.
     */
    private Cursor mChallengeCursor;

    @Override
    protected boolean isChildFragment() {
        return false;
    }
    
    /**
     * Reads the challenge id stored under "PARAM", so the arguments must be set before any
     * lifecycle call; Bundle.getInt yields 0 if the key is missing. Every loader id and DAO call
     * here is built from this value.
     */
    private int getChallengeId(){
        Bundle args = getArguments();
        return args.getInt("PARAM");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Create an empty adapter
        mAdapter = new ChallengeStepCursorAdapter(this, null);  

        Bundle args = getArguments();
        int cId = getChallengeId();
        LoaderManager loaderManager = getLoaderManager();
        // Loader ids: challenge details and challenge steps, offset by the challenge id
        loaderManager.restartLoader(Const.CHALLENGE_LOADER_ID + cId, args, this);
        loaderManager.restartLoader(Const.CHALLENGE_STEP_LOADER_ID + cId, args, this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.challenge_taken, container, false);     
        
        ExpandableListView listView = (ExpandableListView)view.findViewById(android.R.id.list);
        this.mListView = listView;
        mProgressDark = view.findViewById(R.id.progress_dark);
        
        // Inflated with the list as parent only for layout params; addHeaderView does the
        // attaching.
        View header = inflater.inflate(R.layout.challenge_taken_header, listView, false);
        this.mHeaderView = header;
        
        HeaderHolder holder = new HeaderHolder();
        holder.photo = (ImageView) header.findViewById(R.id.photo);
        holder.title = (TextView) header.findViewById(R.id.title);
        header.setTag(holder);
        // The header is added before setAdapter, which older ListView versions require for headers
        // to show.
        listView.addHeaderView(header);
        
        listView.setAdapter(mAdapter);
        
        // Makes the activity call onCreateOptionsMenu, where the share item is set up.
        setHasOptionsMenu(true);
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        return view;
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        
        int cId = getChallengeId();
        LoaderManager loaderManager = getLoaderManager();
        // Uses the same id sums as onCreate, so both of this challenge's loaders are removed
        // together.
        loaderManager.destroyLoader(Const.CHALLENGE_LOADER_ID + cId);
        loaderManager.destroyLoader(Const.CHALLENGE_STEP_LOADER_ID + cId);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        getActivity().setTitle(R.string.title_challenges);
        
        // Session no longer active - leave this screen
        Session session = Session.getActiveSession();
        // Checked on each resume, so a session change made elsewhere takes effect when the user
        // comes back here.
        if(!Session.State.ACTIVE.equals(session.getSessionState())){
            getActivity().onBackPressed();
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.share_button);
        ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
        // On the first call mChallengeCursor is usually still null and the fallback link is used;
        // onLoadFinished invalidates the menu so this runs again with the loaded url.
        Intent shareIntent = createShareIntent(mChallengeCursor);
        provider.setShareIntent(shareIntent);
    }
    
    /**
     * Builds a plain-text ACTION_SEND intent with the share title as subject and puts the same
     * link into both EXTRA_TEXT and a "link" extra: the url column of the first row when the
     * cursor has rows, otherwise a fixed address.
     */
    private Intent createShareIntent(Cursor cursor){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, 
                getString(R.string.action_share_title));
        
        if(cursor != null && cursor.getCount() != 0){
            // The cursor may have been moved by earlier reads, so it is rewound before column 3 is
            // read.
            cursor.moveToFirst();
            String url = cursor.getString(URL_COLUMN);
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            shareIntent.putExtra("link", url);
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, "http://www.sample-site.example/");
            shareIntent.putExtra("link", "http://www.sample-site.example/");
        }
        return shareIntent;
    }

    /*************************************************************************
     * 
     * Loaders 
     * 
     ************************************************************************/

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for an id that matches neither loader.
        CursorLoader cursorLoader = null;
        
        int cId = getChallengeId();
        // Ids are compared against the same sums used in onCreate, so only this challenge's two
        // loaders are built here.
        if(id == Const.CHALLENGE_LOADER_ID + cId){
            // Details about challenge
            Uri uri = ContentUris.withAppendedId(ChallengeContract.Challenge.CONTENT_URI, cId);
            cursorLoader = new CursorLoader(getActivity(), uri, PROJECTION, null, null, null);
        } else if(id == Const.CHALLENGE_STEP_LOADER_ID + cId){
            // Details about challenge steps
            Uri uri = ContentUris.withAppendedId(ChallengeContract.Status.CONTENT_URI, cId);
            // Appends the encoded segment "user_challenges" after the challenge id; rows are
            // sorted by step position so list groups follow step order.
            uri = uri.buildUpon().appendEncodedPath("user_challenges").build();
            cursorLoader = new CursorLoader(getActivity(), uri, ChallengeStepCursorAdapter.PROJECTION_STEPS, null, null, 
                    "user_challenge_steps.position ASC");
        }
        
        return cursorLoader;
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        int cId = getChallengeId();

        if(id == Const.CHALLENGE_LOADER_ID + cId){
            // Details about challenge
            if(data.moveToFirst()){
                HeaderHolder holder = (HeaderHolder)mHeaderView.getTag();
                holder.title.setText(data.getString(TITLE_COLUMN));
                ImageManagerFactory.loadPhoto(getActivity(), holder.photo, data.getString(PHOTO_COLUMN));
                
                this.mChallengeCursor = data;
                // Update menu options, fill share intent
                getSherlockActivity().invalidateOptionsMenu();
                
                // Only a details cursor with a row marks the data as loaded; step results never
                // do.
                setDataLoaded();
            } else {
                this.mChallengeCursor = null;
            }
        } else if(id == Const.CHALLENGE_STEP_LOADER_ID + cId){
            // Details about current step status
            ChallengeManager manager = ChallengeManager.getInstance();
            // Without a ChallengeManager status for this challenge the new step cursor is not
            // handed to the adapter, which keeps its previous cursor.
            ChallengeStatus status = manager.getStatus(getChallengeId());
            
            if(status == null){
                return;
            }
            
            // Request notes for steps up to the current one
            NotesDAO dao = NotesDAO.getInstance();
            Session session = Session.getActiveSession();
            
            // Worked example: with current step position 2 and five step rows, notes are requested
            // for rows 0, 1 and 2, removed for rows 3 and 4, and groups 2, 3 and 4 are expanded.
            int current = status.getCurrentStepPosition();
            int i = 0;
            // a cursor delivered again has been read already
            data.moveToPosition(-1);
            // The moveToNext check stops early when there are fewer than current + 1 rows; column
            // 1 of each step row is the value passed to the notes DAO.
            while(i <= current && data.moveToNext()){
                dao.requestForStepNotes(session, data.getInt(1), null);
                ++i;
            }
            
            // Clear remaining notes
            while(data.moveToNext()){
                dao.removeStepNotes(data.getInt(1));
            }
            
            // Set adapter content
            mAdapter.setGroupCursor(data);
            
            // Expand remaining steps
            for(i = current; i < data.getCount(); ++i){
                // Groups before the current position keep their state; each group from current
                // onward is expanded.
                mListView.expandGroup(i);
            }
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called for either loader; it always clears the step list, and the details loader's
        // reset lets go of the cursor kept for sharing.
        mAdapter.setGroupCursor(null);
        if (loader.getId() == Const.CHALLENGE_LOADER_ID + getChallengeId()) {
            this.mChallengeCursor = null;
        }
    }
    
    /*************************************************************************
     * 
     * ChallengeTakenFragmentListener implementation 
     * 
     ************************************************************************/

    @Override
    public void onConfirmStep(int userStepId, int groupPosition) {
        // The overlay stays visible until the callback's onCompleted or onError hides it.
        onProgressStart();
        
        UserChallengesDAO dao = UserChallengesDAO.getInstance(getActivity());
        // On success the callback collapses the group at groupPosition, the step just confirmed.
        dao.confirmChallengeStep(getChallengeId(), userStepId, 
                new AsyncRequestCallback(groupPosition, R.string.challenge_error_confirm));
    }

    @Override
    public void onFailStep(int userStepId) {
        onProgressStart();
        
        UserChallengesDAO dao = UserChallengesDAO.getInstance(getActivity());
        // The one-argument callback uses NONE, so on success only the overlay is hidden and groups
        // are untouched.
        dao.failChallengeStep(userStepId, 
                new AsyncRequestCallback(R.string.challenge_error_fail));
    }

    @Override
    public void onRestartChallenge() {
        onProgressStart();
        
        UserChallengesDAO dao = UserChallengesDAO.getInstance(getActivity());
        // EXPAND_ALL makes the callback open every step group once the restart succeeds.
        dao.restartChallenge(getChallengeId(), 
                new AsyncRequestCallback(AsyncRequestCallback.EXPAND_ALL, R.string.challenge_error_restart));
    }

    @Override
    public void onNewChallengePressed() {
        FragmentListener listener = getFragmentListener();
        // Leaves this screen first, then asks the host to open the challenge section on its
        // recommended tab.
        listener.onBackPressed();
        listener.onFragmentOpened(ChallengeSectionFragment.class, ChallengeConsts.TAB_RECOMMENDED);
    }
    
    /*************************************************************************
     * 
     * Utility methods 
     * 
     ************************************************************************/

    /**
     * Should be called when ANY operation is started, to disable 
     * user interface elements, and indicate to user that something
     * is happening.
     */
    protected void onProgressStart(){
        // mProgressDark is set only in onCreateView, so before that this call does nothing.
        if(mProgressDark != null){
            mProgressDark.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Should be called when ALL operations finished, to enable 
     * user interface elements, and indicate to user that operations
     * finished.
     */
    protected void onProgressStop(){
        if(mProgressDark != null){
            mProgressDark.setVisibility(View.GONE);
        }
    }
    
    /*************************************************************************
     * 
     * AsyncRequestCallback
     * 
     ************************************************************************/
    
    private class AsyncRequestCallback implements UserChallengesDAO.ViewCallback {
        
        /**
         * Both markers are negative, so neither clashes with a real group position, which is 0 or
         * more.
         */
        private static final int NONE = -1;
        private static final int EXPAND_ALL = -2;
        
        /**
         * Holds a group position, NONE or EXPAND_ALL.
         */
        private final int groupToCollapse;
        private final int errorMsgId;
        
        public AsyncRequestCallback(int errorMsgId){
            this.groupToCollapse = NONE;
            this.errorMsgId = errorMsgId;
        }
        
        public AsyncRequestCallback(int groupPosition, int errorMsgId){
            this.groupToCollapse = groupPosition;
            this.errorMsgId = errorMsgId;
        }
        
        @Override
        public void onCompleted() {
            onProgressStop();
            
            // Only real positions pass: NONE (-1) and EXPAND_ALL (-2) both fail. With five groups,
            // position 3 collapses group 3, while position 5 is out of range and the list selects
            // item 5 instead.
            if(groupToCollapse > NONE){
                if(groupToCollapse < mAdapter.getGroupCount()){
                    mListView.collapseGroup(groupToCollapse);
                } else {
                    mListView.setSelection(groupToCollapse);
                }
            }

            // Expands each group the adapter reports at the moment the request completes.
            if(groupToCollapse == EXPAND_ALL){
                // Expand all steps
                for(int i = 0; i < mAdapter.getGroupCount(); ++i){
                    mListView.expandGroup(i);
                }
            }
        }
        @Override
        public void onError() {
            onProgressStop();
            // Shows the message chosen for this operation at construction; the list is left
            // unchanged.
            Toast.makeText(getActivity(), errorMsgId, Toast.LENGTH_SHORT).show();
        }
    }
    
    /*************************************************************************
     * 
     * HeaderHolder 
     * 
     ************************************************************************/

    private class HeaderHolder {
        /**
         * Header views looked up once in onCreateView and kept as the header's tag, so
         * onLoadFinished fills them without searching the view tree.
         */
        private ImageView photo;
        private TextView title;
    }
}
