/*
 * Supplies the pages and tab labels for the challenge list pager. The page count comes from
 * ChallengeConsts.TAB_COUNT, and each page is a ChallengeListFragment built from its position. A
 * position's title and icon are chosen by matching it against the same three tab constants, so
 * those constants must be the positions 0 to TAB_COUNT - 1.
 */
package pl.velvilin.hellozdrowie.adapter.challenge;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.challenge.ChallengeConsts;
import pl.velvilin.hellozdrowie.fragment.challenge.ChallengeListFragment;

/**
 * Implementation of {@link FragmentPagerAdapter} which serves as an adapter for the challenge list tabs.
 *
 */
public class ChallengeFragmentPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    /**
     * Held only so getPageTitle can resolve tab title strings.
     */
    private Context mContext;

    public ChallengeFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call. The position goes to newInstance unchanged, so a
        // page index is also the tab constant that fragment receives.
        return ChallengeListFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return ChallengeConsts.TAB_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case ChallengeConsts.TAB_RECOMMENDED:
                return mContext.getString(R.string.tab_challenge_recomended);
            case ChallengeConsts.TAB_TOP10:
                return mContext.getString(R.string.tab_challenge_top10);
            case ChallengeConsts.TAB_MINE:
                return mContext.getString(R.string.tab_challenge_mine);
        }

        // Reached for any position that matches none of the three tab constants, for example if
        // TAB_COUNT were raised without adding a case here.
        throw new IllegalStateException("This should never happen");
    }

    @Override
    public int getIconResId(int index) {
        switch (index) {
            case ChallengeConsts.TAB_RECOMMENDED:
                return R.drawable.ic_recomended;
            case ChallengeConsts.TAB_TOP10:
                return R.drawable.ic_top10;
            case ChallengeConsts.TAB_MINE:
                return R.drawable.ic_mine;
        }

        // Same rule as getPageTitle: any index outside the three tab constants fails here instead
        // of returning an icon.
        throw new IllegalStateException("This should never happen");
    }

}
