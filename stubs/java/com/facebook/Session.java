/*
 * Stand-in for the Facebook SDK 3 session, which no registry serves: a plain stand-in for a
 * sign-in service. No Facebook session is ever active.
 */
package com.facebook;

public class Session {

	private static Session sActiveSession;

	private boolean mClosed;

	public static Session getActiveSession() {
		// Always null, since nothing in this stub sets it, whereas the SDK returns the session
		// that was made active.
		return sActiveSession;
	}

	public boolean isClosed() {
		return mClosed;
	}

	public void closeAndClearTokenInformation() {
		mClosed = true;
	}
}
