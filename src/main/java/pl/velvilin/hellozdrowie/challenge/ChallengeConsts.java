/*
 * Constants for the challenge tabs: a key for the selected tab, the tab count and each tab's
 * index.
 */
package pl.velvilin.hellozdrowie.challenge;

public class ChallengeConsts {

	public static final String SELECTED_TAB = "SELECTED_TAB";

	public static final int TAB_COUNT = 3;
	
	public static final int TAB_RECOMMENDED = 0;
	public static final int TAB_TOP10 = 1;
	public static final int TAB_MINE = 2;
}
