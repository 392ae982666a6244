/*
 * Hosts the challenge tabs in a ViewPager with a title indicator and opens on the page given by
 * the "PARAM" argument. It also adds a refresh action item to the menu. On the recommended and top
 * 10 tabs, a refresh chains two ChallengesDAO.requestForNew calls, the second sent only after the
 * first succeeds. On the mine tab it requires a valid Unipass session, then calls
 * UserChallengesDAO.requestForUserChallenges. Every callback hides the spinner through
 * mRefreshActionItem, which exists only after onCreateOptionsMenu has run.
 */
package pl.velvilin.hellozdrowie.fragment.challenge;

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

import pl.velvilin.android.common.Unipass;
import pl.velvilin.hellozdrowie.IHasMenu;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.adapter.challenge.ChallengeFragmentPagerAdapter;
import pl.velvilin.hellozdrowie.challenge.ChallengeConsts;
import pl.velvilin.hellozdrowie.dao.ChallengesDAO;
import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.UserChallengesDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.fragment.BasePagingFragment;

public class ChallengeSectionFragment extends BasePagingFragment implements
		RefreshActionItem.RefreshActionListener {

	/**
	 * Built once with the child fragment manager, so the tab fragments are children of this one;
	 * it is reused when the view is recreated.
	 */
	private ChallengeFragmentPagerAdapter mAdapter;

	private ViewPager mPager;

	/**
	 * Assigned in onCreateOptionsMenu and read by every DAO callback to stop the progress
	 * indicator.
	 */
	private RefreshActionItem mRefreshActionItem;

	@Override
	protected boolean isChildFragment() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = new ChallengeFragmentPagerAdapter(getActivity(),
				getChildFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.challange_section, container,
				false);
		mPager = (ViewPager) view.findViewById(R.id.viewpager);
		mPager.setAdapter(mAdapter);

		// A missing "PARAM" argument yields 0, the first page; getArguments must not be null here.
		int page = getArguments().getInt("PARAM");
		mPager.setCurrentItem(page);

		TitlePageIndicator titleIndicator = (TitlePageIndicator) view
				.findViewById(R.id.indicator);

		// The font is loaded from assets on each view creation and applied to the tab titles.
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),
				getString(R.string.font_oswald));
		titleIndicator.setTypeface(typeface);

		// Without this call the fragment's onCreateOptionsMenu would not run and the refresh item
		// would never exist.
		setHasOptionsMenu(true);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The touch mode is set from the page showing at start; this method does not update it
		// when the user swipes.
		int page = mPager.getCurrentItem();
		IHasMenu menu = ((IHasMenu) getActivity());
		// sliding menu touch mode: full screen on the first page, margin otherwise
		menu.setMenuTouchModeAbove(page == 0 ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_MARGIN);
	}

	@Override
	public void onResume() {
		super.onResume();

		// set proper title for decoration fragment
		getActivity().setTitle(R.string.title_challenge_start);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
		MenuItem refreshItem = menu.findItem(R.id.refresh_button);
		mRefreshActionItem = (RefreshActionItem) refreshItem.getActionView();
		mRefreshActionItem.setMenuItem(refreshItem);
		mRefreshActionItem.setProgressIndicatorType(ProgressIndicatorType.INDETERMINATE);
		mRefreshActionItem.setRefreshActionListener(this);
	}

	@Override
	public void onRefreshButtonClick(RefreshActionItem sender) {
		// This compares the pager position with the tab constant, so page indices must match the
		// ChallengeConsts tab values.
		boolean userChallenges = mPager.getCurrentItem() == ChallengeConsts.TAB_MINE;
		
		if (userChallenges) {
			Unipass unipass = Unipass.getInstance(getActivity());
			boolean userLogged = unipass.isSessionValid();
	
			// Returning before showProgress means a logged-out refresh on the mine tab shows no
			// spinner and sends no request.
			if (!userLogged) {
				return;
			}
		}
		mRefreshActionItem.showProgress(true);

		if (!userChallenges) {
			final ChallengesDAO dao = ChallengesDAO.getInstance();
			// First request with false; only its success issues the second request with true.
			// Whichever callback ends the chain, error or completion, hides the spinner.
			dao.requestForNew(Session.getActiveSession(), false,
					new ContentDAO.Callback() {
						@Override
						public void onError(HelloRequestError errors) {
							// The toast needs an attached activity, so it is skipped when the
							// fragment has been detached by the time the response arrives.
							if (ChallengeSectionFragment.this.getActivity() != null) {
								Toast.makeText(ChallengeSectionFragment.this.getActivity(),
										R.string.error_content_not_avialable, Toast.LENGTH_SHORT)
										.show();
							}
							ChallengeSectionFragment.this.mRefreshActionItem.showProgress(false);
						}
						@Override
						public void onCompleted(int count) {
							dao.requestForNew(Session.getActiveSession(), true, new ContentDAO.Callback() {
								@Override
								public void onError(HelloRequestError errors) {
									if (ChallengeSectionFragment.this.getActivity() != null) {
										Toast.makeText(ChallengeSectionFragment.this.getActivity(),
												R.string.error_content_not_avialable, Toast.LENGTH_SHORT)
												.show();
									}
									ChallengeSectionFragment.this.mRefreshActionItem.showProgress(false);
								}
								@Override
								public void onCompleted(int count) {
									ChallengeSectionFragment.this.mRefreshActionItem.showProgress(false);
								}
							});
						}
					});
		}
		else {
			// Unlike ChallengesDAO, this DAO is obtained with a context.
			final UserChallengesDAO dao = UserChallengesDAO
					.getInstance(getActivity());
			dao.requestForUserChallenges(Session.getActiveSession(),
					new ContentDAO.Callback() {
						@Override
						public void onError(HelloRequestError errors) {
							if (ChallengeSectionFragment.this.getActivity() != null) {
								Toast.makeText(ChallengeSectionFragment.this.getActivity(),
										R.string.error_content_not_avialable, Toast.LENGTH_SHORT)
										.show();
							}
							ChallengeSectionFragment.this.mRefreshActionItem.showProgress(false);
						}

						@Override
						public void onCompleted(int count) {
							ChallengeSectionFragment.this.mRefreshActionItem.showProgress(false);
						}
					});
		}
	}
}
