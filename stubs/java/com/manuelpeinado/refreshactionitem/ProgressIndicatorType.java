/*
 * Stand-in for the RefreshActionItem library, which no registry serves: the kinds of progress
 * indicator the action view can show.
 */
package com.manuelpeinado.refreshactionitem;

public enum ProgressIndicatorType {
	INDETERMINATE, PIE
}
