/*
 * Callbacks the hosting activity implements so fragments can navigate, report themselves, and
 * trigger login or logout.
 */
package pl.velvilin.hellozdrowie.fragment;

public interface FragmentListener {
	void onFragmentOpened(Class<? extends BaseFragment> fragmentClass, int param);

	void onBackPressed();

	void onStartLogin();

	void onLogout();

	void onFragmentChanged(BaseFragment fragment);
}
