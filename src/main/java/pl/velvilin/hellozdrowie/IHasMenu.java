/*
 * Implemented by MainActivity, which forwards the mode to its sliding menu's above-content touch
 * mode.
 */
package pl.velvilin.hellozdrowie;

public interface IHasMenu {

	void setMenuTouchModeAbove(int mode);

}
