/*
 * Hosts a ViewPager of article categories under a title indicator drawn in a typeface loaded from
 * the app's assets. The pager opens on the page index given in the PARAM argument. onStart picks
 * the sliding menu's touch mode from the page showing at that moment. The refresh action asks
 * ArticlesDAO for new articles and shows a spinner until either callback fires.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.manuelpeinado.refreshactionitem.ProgressIndicatorType;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;
import com.slidingmenu.lib.SlidingMenu;
import com.viewpagerindicator.TitlePageIndicator;

import pl.velvilin.hellozdrowie.IHasMenu;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.adapter.ArticleCategoriesAdapter;
import pl.velvilin.hellozdrowie.dao.ArticlesDAO;
import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Session;

public class ArticleSectionFragment extends BasePagingFragment implements RefreshActionItem.RefreshActionListener {
	
	private ViewPager mPager;
	private ArticleCategoriesAdapter mAdapter;
	private RefreshActionItem mRefreshActionItem;
	
	@Override
	protected boolean isChildFragment() 
	{
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The child fragment manager makes the category pages nested fragments of this one. The
		// adapter is built once in onCreate, so a re-created view reuses it.
		mAdapter = new ArticleCategoriesAdapter(getActivity(), getChildFragmentManager());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		View view = inflater.inflate(R.layout.article_section, container, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
        mPager = pager;
        mPager.setAdapter(mAdapter);
        // A missing PARAM reads as 0, the first page. The page is chosen after setAdapter, so the
        // pager already has pages to move to.
        int current = getArguments().getInt("PARAM");
        pager.setCurrentItem(current);
        TitlePageIndicator indicator = (TitlePageIndicator) view.findViewById(R.id.indicator);
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_oswald));
		indicator.setTypeface(typeface);
		setHasOptionsMenu(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        return view;
    }
	
	@Override
	public void onStart() 
	{
		super.onStart();
		int current = mPager.getCurrentItem();
		// The activity must implement IHasMenu, or this cast throws ClassCastException. The mode
		// is set only here, so a later page swipe does not change it through this code.
		IHasMenu activity = (IHasMenu) getActivity();
		// fullscreen touch mode (1) on the first page, margin (0) otherwise
		activity.setMenuTouchModeAbove((current == 0) ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_MARGIN);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		getActivity().setTitle(R.string.title_articles);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.main, menu);
		MenuItem item = menu.findItem(R.id.refresh_button);
		mRefreshActionItem = (RefreshActionItem) item.getActionView();
		mRefreshActionItem.setMenuItem(item);
		mRefreshActionItem.setProgressIndicatorType(ProgressIndicatorType.INDETERMINATE);
		mRefreshActionItem.setRefreshActionListener(this);
	}
	
	@Override
	public void onRefreshButtonClick(RefreshActionItem sender) 
	{
		// Unlike the user's article list, this sends the request without checking the session.
		// Both callbacks stop the spinner, and the count is unused.
		mRefreshActionItem.showProgress(true);
		ArticlesDAO dao = ArticlesDAO.getInstance();
		dao.requestForNew(Session.getActiveSession(), new ContentDAO.Callback() {
			
			@Override
			public void onError(HelloRequestError error) 
			{
				// The reply can arrive after the fragment has left its activity, and the Toast
				// needs that activity as its context.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.error_content_not_avialable, Toast.LENGTH_SHORT).show();
				}
				mRefreshActionItem.showProgress(false);
			}
			
			@Override
			public void onCompleted(int count) 
			{
				mRefreshActionItem.showProgress(false);
			}
		});
	}
}
