/*
 * Callbacks a host activity implements so fragments can request navigation, login and logout.
 */
package pl.velvilin.hellozdrowie.fragment;

public interface MenuListener {
	public void onFragmentOpened(Class<? extends BaseFragment> targetFragment, int param);
	public void onBlankFragmentOpened(Class<? extends BaseFragment> fragment, int param);
	public void onStartLogin();
	public void onLogout();
}
