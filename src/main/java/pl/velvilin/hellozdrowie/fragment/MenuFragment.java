/*
 * Builds the sliding side menu and turns each tap into a call on the hosting activity, which must
 * implement MenuListener or attachment fails. Fixed entries get their listeners in onCreateView.
 * Article categories come from a CursorLoader: its rows become subitems, and the loader is
 * destroyed once it has delivered them. Most entries go through onBlankFragmentOpened with a
 * target fragment class and an int parameter, such as a category position, a tab or a type id.
 * About and Settings go through onFragmentOpened instead. Each time the menu opens, the
 * login/logout label and the Settings entry are refreshed from the current session.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.slidingmenu.lib.SlidingMenu;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.challenge.ChallengeConsts;
import pl.velvilin.hellozdrowie.dao.CategoriesDAO;
import pl.velvilin.hellozdrowie.fragment.challenge.ChallengeSectionFragment;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.util.Const;

public class MenuFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SlidingMenu.OnOpenListener {
    
    /**
     * Parent to which onLoadFinished appends one subitem per category row; onLoaderReset empties
     * it.
     */
    private ViewGroup mCategoriesContainer;
    /**
     * Host activity captured in onAttach; every click listener below forwards to it.
     */
    private MenuListener mFragmentListener;
    private TextView mLogoutItem;
    private View mSettings;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is rethrown with the activity's name, so a host without MenuListener fails
            // when the fragment is attached rather than on the first click.
            mFragmentListener = (MenuListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MenuListener");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so it comes before the categories loader started there.
        CategoriesDAO.init(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sliding_menu, container, false);
        
        v.findViewById(R.id.menu_dashboard)
                .setOnClickListener(new NoHistoryItemListener(DashboardFragment.class));
        v.findViewById(R.id.menu_health_styles)
                .setOnClickListener(
                        new NoHistoryItemListener(ArticleSectionFragment.class, 7));
        v.findViewById(R.id.menu_challange)
        .setOnClickListener(new NoHistoryItemListener(ChallengeSectionFragment.class));
        v.findViewById(R.id.menu_challange_top10)
        .setOnClickListener(new NoHistoryItemListener(ChallengeSectionFragment.class, ChallengeConsts.TAB_TOP10));
        v.findViewById(R.id.menu_challange_mine)
        .setOnClickListener(new NoHistoryItemListener(ChallengeSectionFragment.class, ChallengeConsts.TAB_MINE));
        v.findViewById(R.id.menu_articles)
                .setOnClickListener(new NoHistoryItemListener(ArticleSectionFragment.class));
        mCategoriesContainer = (ViewGroup) v.findViewById(R.id.menu_article_categories);
        // Uses the activity's loader manager and a shared id; because onLoadFinished destroys this
        // loader, a later initLoader with this id starts a new query.
        getSherlockActivity().getSupportLoaderManager().initLoader(Const.CATEGORIES_LOADER_ID, null, this);
        v.findViewById(R.id.menu_mine).setOnClickListener(new NoHistoryItemListener(ArticleMineFragment.class));
        v.findViewById(R.id.menu_blogs)
                .setOnClickListener(new NoHistoryItemListener(ArticleTypeListFragment.class, ArticleContract.TYPE_ID_BLOG));
        v.findViewById(R.id.menu_gallery)
                .setOnClickListener(new NoHistoryItemListener(ArticleTypeListFragment.class, ArticleContract.TYPE_ID_GALLERY));
        v.findViewById(R.id.menu_knowledge)
                .setOnClickListener(new NoHistoryItemListener(KnowledgeListFragment.class));
        v.findViewById(R.id.menu_knowledge_mine)
                .setOnClickListener(new NoHistoryItemListener(KnowledgeMineFragment.class));
        
        // Unlike the entries above, About and Settings go through onFragmentOpened with parameter
        // 0.
        v.findViewById(R.id.menu_about).setOnClickListener(new WithHistoryItemListener(AboutFragment.class));
        // Kept as a field so onOpen can hide it when nobody is signed in.
        mSettings = v.findViewById(R.id.menu_settings);
        mSettings.setOnClickListener(new WithHistoryItemListener(SettingsFragment.class));
        
        mLogoutItem = (TextView) v.findViewById(R.id.menu_login_logout);
        mLogoutItem.setOnClickListener(new LogoutItemListener());
        return v;
    }
    
    @Override
    public void onOpen() {
        // Runs on every opening of the menu, so the label and Settings visibility follow logins or
        // logouts made since the last opening.
        Unipass unipass = Unipass.getInstance(getActivity());
        boolean userLogged = unipass.isSessionValid();
        if (userLogged) {
            mLogoutItem.setText(R.string.sliding_menu_logout);
        } else {
            mLogoutItem.setText(R.string.sliding_menu_login);
        }
        
        // GONE rather than INVISIBLE, so the hidden entry takes no space.
        mSettings.setVisibility(userLogged ? View.VISIBLE : View.GONE);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only position and name are read, at column indexes 0 and 1 in onLoadFinished; rows
        // arrive sorted by position.
        String[] projection = { "position", "name" };
        return new CursorLoader(getActivity(), ArticleContract.Category.CONTENT_URI, projection, null, null, "position");
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ViewGroup categoriesContainer = mCategoriesContainer;
        TextView item;
        // An empty cursor adds nothing; continue inside this do-while still reaches moveToNext, so
        // a skipped row does not end the loop.
        if (data.moveToFirst()) {
            do {
                int position = data.getInt(0);
                // category 7 already has its own menu entry
                if (position == 7) {
                    continue;
                }
                String categoryName = data.getString(1);
                item = (TextView) getActivity().getLayoutInflater().inflate(R.layout.sliding_menu_subitem,
                        categoriesContainer, false);
                item.setText(categoryName);
                // Sets the level of the left compound drawable to the category position, for
                // example level 3 for position 3.
                item.getCompoundDrawables()[0].setLevel(position);
                // The position is also the parameter handed to the article section.
                item.setOnClickListener(new NoHistoryItemListener(ArticleSectionFragment.class, position));
                categoriesContainer.addView(item);
            } while (data.moveToNext());
        }
        // Once its rows are used the loader is dropped, so it no longer delivers updates for this
        // container.
        getSherlockActivity().getSupportLoaderManager().destroyLoader(Const.CATEGORIES_LOADER_ID);
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removes every category subitem added by onLoadFinished.
        mCategoriesContainer.removeAllViews();
    }
    
    /**
     * Opens its target through onBlankFragmentOpened; param stays 0 when the one-argument
     * constructor is used.
     */
    private class NoHistoryItemListener implements View.OnClickListener {
        
        private Class<? extends BaseFragment> targetFragment;
        
        private int param = 0;
        
        public NoHistoryItemListener(Class<? extends BaseFragment> targetFragment) {
            this.targetFragment = targetFragment;
        }
        
        public NoHistoryItemListener(Class<? extends BaseFragment> targetFragment, int param) {
            this.targetFragment = targetFragment;
            this.param = param;
        }
        
        @Override
        public void onClick(View v) {
            mFragmentListener.onBlankFragmentOpened(targetFragment, param);
        }
        
    }
    
    /**
     * Opens its target through onFragmentOpened, always with parameter 0.
     */
    private class WithHistoryItemListener implements View.OnClickListener {
        private Class<? extends BaseFragment> targetFragment;
        
        public WithHistoryItemListener(Class<? extends BaseFragment> targetFragment) {
            this.targetFragment = targetFragment;
        }
        
        @Override
        public void onClick(View v) {
            mFragmentListener.onFragmentOpened(targetFragment, 0);
        }
        
    }
    
    /**
     * Checks the session at tap time rather than trusting the label: a valid session logs out,
     * otherwise login starts.
     */
    private class LogoutItemListener implements View.OnClickListener {
        
        @Override
        public void onClick(View v) {
            Unipass unipass = Unipass.getInstance(getActivity());
            if (unipass.isSessionValid()) {
                mFragmentListener.onLogout();
                return;
            }
            mFragmentListener.onStartLogin();
        }
        
    }
    
    /**
     * Opens its target with parameter 0 when the session is valid, and starts login instead
     * otherwise.
     */
    private class LoginNeededItemListener implements View.OnClickListener {
        
        private Class<? extends BaseFragment> targetFragment;
        
        public LoginNeededItemListener(Class<? extends BaseFragment> targetFragment) {
            this.targetFragment = targetFragment;
        }
        
        @Override
        public void onClick(View v) {
            Unipass unipass = Unipass.getInstance(getActivity());
            if (unipass.isSessionValid()) {
                mFragmentListener.onFragmentOpened(targetFragment, 0);
            } else {
                mFragmentListener.onStartLogin();
            }
        }
    }
}
