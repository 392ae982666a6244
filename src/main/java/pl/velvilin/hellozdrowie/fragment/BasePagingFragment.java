/*
 * Subclasses put a ViewPager with id viewpager in their layout. setCurrentPage moves that pager,
 * and does nothing before the view exists or after it is destroyed.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;

import pl.velvilin.hellozdrowie.R;

/**
 * A fragment whose content is the @id/viewpager pager of its layout.
 */
public abstract class BasePagingFragment extends BaseFragment {

	/**
	 * Moves the pager to the given page.
	 */
	public void setCurrentPage(int page) {
		View view = getView();
		if (view != null) {
			ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
			pager.setCurrentItem(page);
		}
	}
}
