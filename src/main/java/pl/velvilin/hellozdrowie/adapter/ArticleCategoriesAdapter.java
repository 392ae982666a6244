/*
 * Builds one page per article category, plus a leading "all categories" page. The constructor
 * reads the categories from the provider once, sorted by position, into two parallel arrays of ids
 * and names. getItem, getCount and getPageTitle index those arrays by page position, so later
 * changes to the categories are not seen by the adapter.
 */
package pl.velvilin.hellozdrowie.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.fragment.ArticleListFragment;
import pl.velvilin.hellozdrowie.provider.ArticleContract;

public class ArticleCategoriesAdapter extends FragmentPagerAdapter {

    private int[] mCategoryIds;
    private String[] mCategoryNames;

    public ArticleCategoriesAdapter(Context context, FragmentManager fm) {
        super(fm);

        ContentResolver cr = context.getContentResolver();
        String[] projection = {"_id", "name",};
        Cursor c = cr.query(ArticleContract.Category.CONTENT_URI, projection, null, null, "position"
                + " ASC");
        try {
            // Both arrays get one extra slot, and index 0 holds the "all" page with id 0. With 3
            // categories the arrays have length 4, and categories fill indexes 1 to 3.
            mCategoryIds = new int[c.getCount() + 1];
            mCategoryIds[0] = 0; // all categories
            mCategoryNames = new String[c.getCount() + 1];
            mCategoryNames[0] = context.getString(R.string.category_all);

            int i = 1;
            while (c.moveToNext()) {
                mCategoryIds[i] = c.getInt(0);
                mCategoryNames[i] = c.getString(1);
                i++;
            }
        } finally {
            // The cursor is closed in finally, so it is released even if filling the arrays
            // throws.
            c.close();
        }
    }

    @Override
    public Fragment getItem(int position) {
        ArticleListFragment fragment = ArticleListFragment.getInstance(mCategoryIds[position]);
        return fragment;
    }

    @Override
    public int getCount() {
        // Counts the "all" page too, so the count is the number of categories plus one.
        return mCategoryIds.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mCategoryNames[position];
    }
}
