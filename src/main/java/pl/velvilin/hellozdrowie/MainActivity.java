/*
 * Hosts one content area with a left sliding menu and routes every navigation request from
 * fragments and the menu through openFragment. On create it makes sure a Session is active, sets
 * up an action bar with a custom title view and initializes the DAO singletons. On first creation
 * only, it installs MenuFragment and opens DashboardFragment. Fragments report the one on screen
 * through onFragmentChanged, and openFragment uses that to avoid rebuilding the same screen.
 * onStop sends an ALARM_START broadcast, and onStart cancels each challenge's pending alarm intent
 * and notification.
 */
package pl.velvilin.hellozdrowie;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.List;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.hellozdrowie.challenge.ChallengeManager;
import pl.velvilin.hellozdrowie.dao.ArticlesDAO;
import pl.velvilin.hellozdrowie.dao.ChallengesDAO;
import pl.velvilin.hellozdrowie.dao.NotesDAO;
import pl.velvilin.hellozdrowie.dao.QuoraDAO;
import pl.velvilin.hellozdrowie.dao.UserChallengesDAO;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.fragment.BaseFragment;
import pl.velvilin.hellozdrowie.fragment.BasePagingFragment;
import pl.velvilin.hellozdrowie.fragment.DashboardFragment;
import pl.velvilin.hellozdrowie.fragment.FragmentListener;
import pl.velvilin.hellozdrowie.fragment.MenuFragment;
import pl.velvilin.hellozdrowie.fragment.MenuListener;
import pl.velvilin.hellozdrowie.notification.AlarmPerformer;
import pl.velvilin.hellozdrowie.notification.INotificationAlarm;
import pl.velvilin.hellozdrowie.notification.NotificationHelper;

public class MainActivity extends SlidingFragmentActivity implements IHasMenu, FragmentListener, MenuListener, INotificationAlarm {

	private static final String TAG = "MainActivity";

	/**
	 * Set only through onFragmentChanged; while null, openFragment always builds a new fragment.
	 */
	private BaseFragment mCurrentFragment;
	private TextView mTitleView;
	private ActionBar mActionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setBehindContentView(R.layout.fragment_menu);

		// Keeps the active session, else restores it from saved state, else creates a new one;
		// onSaveInstanceState writes it back.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
		}

		// Initialize action bar
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setLogo(R.drawable.ic_menu);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setHomeButtonEnabled(true);

		// Inflated without a parent, so layout params are set by hand; onTitleChanged writes the
		// activity title into it.
		mTitleView = (TextView) LayoutInflater.from(this).inflate(R.layout.action_bar_title, null);
		mTitleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mActionBar.setCustomView(mTitleView);

		// Initialize DAO
		ArticlesDAO.getInstance().init(this);
		ChallengesDAO.getInstance().init(this);
		QuoraDAO.getInstance().init(this);
		NotesDAO.getInstance().init(this);
		UserChallengesDAO.getInstance(this).init(this);

		customizeSlidingMenu();

		// Only on first creation. After a restore, the fragment manager re-adds the menu and
		// content fragments itself, and the restored menu is made the open listener again.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			MenuFragment menu = new MenuFragment();

			// Enable menu
			ft.replace(R.id.menu, menu);
			ft.commit();

			// The menu fragment is told when the sliding menu opens.
			getSlidingMenu().setOnOpenListener(menu);

			// The dashboard starts with history reset and param 0.
			onBlankFragmentOpened(DashboardFragment.class, 0);
		} else {
			getSlidingMenu().setOnOpenListener((MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pending alarms and their notifications are cleared before the challenge manager starts.
		onAlarmKill();
		ChallengeManager.getInstance().onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		onAlarmSet();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session.saveSession(Session.getActiveSession(), outState);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		mTitleView.setText(title);
	}

	@Override
	public void onFragmentChanged(BaseFragment fragment) {
		mCurrentFragment = fragment;
	}

	@Override
	public void onFragmentOpened(Class<? extends BaseFragment> targetFragment, int param) {
		openFragment(targetFragment, param, false);
	}

	@Override
	public void onBlankFragmentOpened(Class<? extends BaseFragment> targetFragment, int param) {
		openFragment(targetFragment, param, true);
	}

	private void openFragment(Class<? extends Fragment> targetFragment, int param, boolean resetHistory) {
		// Exact class comparison, so a subclass of the showing fragment counts as a different
		// screen.
		if (mCurrentFragment != null && mCurrentFragment.getClass().equals(targetFragment)) {
			// If fragment is fragment list and provided ID is different - we
			// are still in the same category of fragments.
			// We don't need to recreate them completely, we just switch to
			// other item.
			if (mCurrentFragment instanceof BasePagingFragment) {
				// so if provided fragment is fragment with pages
				// set current page and return
				BasePagingFragment current = (BasePagingFragment) mCurrentFragment;
				current.setCurrentPage(param);
				showContent();
				return;
			} else if (mCurrentFragment.getArguments().getInt("PARAM") == param) {
				// if this is the same fragment and the same parameter -
				// do nothing
				showContent();
				return;
			}
		}

		// Every fragment built here carries "PARAM", the key the same-parameter check above reads.
		Bundle args = new Bundle();
		args.putInt("PARAM", param);

		Fragment fragment = Fragment.instantiate(this, targetFragment.getName());
		fragment.setArguments(args);

		if (resetHistory) {
			// Pops everything down to and including "id_0", the first entry ever added, so the new
			// fragment becomes the bottom of history; with no such entry nothing is popped.
			getSupportFragmentManager().popBackStackImmediate("id_" + 0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (!resetHistory) {
			// Names are "id_" plus the current count: with 2 entries on the stack the next is
			// "id_2", so the first is always "id_0".
			ft.addToBackStack("id_" + getSupportFragmentManager().getBackStackEntryCount());
		}

		ft.replace(R.id.content, fragment);
		// Allows navigation even after state has been saved; such a change may be lost on restore.
		ft.commitAllowingStateLoss();

		showContent();
	}

	@Override
	public void onStartLogin() {
		// redirect user to login page
		showContent();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	@Override
	public void onLogout() {
		// Order: Unipass logout, app session close, Facebook session clear, then user data in each
		// DAO and in the challenge manager.
		Unipass unipass = Unipass.getInstance(this);
		unipass.logout(this);

		Session.getActiveSession().close();

		// Close facebook session as well
		com.facebook.Session session = com.facebook.Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}

		ArticlesDAO.getInstance().clearUserData();
		ChallengesDAO.getInstance().clearUserData();
		QuoraDAO.getInstance().clearUserData();
		UserChallengesDAO.getInstance(this).clearUserData();
		NotesDAO.getInstance().clearUserData();
		ChallengeManager.getInstance().clearData();

		showContent();

		// reload fragment
		if (mCurrentFragment != null) {
			// Called directly so the fragment re-runs its resume logic against the cleared user
			// data.
			mCurrentFragment.onResume();
		}
	}

	private void customizeSlidingMenu() {
		SlidingMenu menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		// Dragging works on the whole window behind, and the content above can be swiped from
		// anywhere to open the menu.
		menu.setTouchModeBehind(SlidingMenu.SLIDING_WINDOW);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setBehindWidthRes(R.dimen.sliding_menu_width);
		menu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
		menu.setFadeDegree(0.35f);
	}

	@Override
	public void setMenuTouchModeAbove(int mode) {
		getSlidingMenu().setTouchModeAbove(mode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			//if action bar shows "up" button
			//then do not toggle sliding menu
			//we should go back instead of sliding
			if ((mActionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0) {
				toggle();
			} else {
				//before jump to parent screen turn off "up"
				//button for parent screen
				mActionBar.setDisplayHomeAsUpEnabled(false);
				onBackPressed();
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ChallengeManager.getInstance().onDestroy();
	}

	@Override
	public void onAlarmSet() {
		// Challenge status is refreshed before the ALARM_START broadcast, which carries
		// FROM_APP_CLOSE true.
		ChallengeManager.getInstance().updateStatus();
		Intent broadcast = new Intent();
		broadcast.putExtra("FROM_APP_CLOSE", true);
		broadcast.setAction("pl.velvilin.hellozdrowie.notification.ALARM_START");
		sendBroadcast(broadcast);
	}

	@Override
	public void onAlarmKill() {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Cancelling a PendingIntent only matches one created from an equal intent with the same
		// request code, so this targets AlarmPerformer with no extras.
		Intent i = new Intent(this, AlarmPerformer.class);
		eraseNotifications(am, nm, i);
	}

	private void eraseNotifications(AlarmManager am, NotificationManager nm, Intent i) {
		List<NotificationHelper.NotificationData> notifications = NotificationHelper.getNotifications(this, 0, true);
		PendingIntent pi;
		for (NotificationHelper.NotificationData nd : notifications) {
			// Request code and notification id are both the challenge id; FLAG_CANCEL_CURRENT
			// cancels any matching PendingIntent before alarm cancel runs.
			pi = PendingIntent.getBroadcast(this, nd.challengeId, i, PendingIntent.FLAG_CANCEL_CURRENT);
			am.cancel(pi);
			nm.cancel("HZ_NOTIFICATIONS", nd.challengeId);
		}
	}

}
