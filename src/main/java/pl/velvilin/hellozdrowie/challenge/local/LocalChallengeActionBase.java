/*
 * Guards and applies a change to the user's step row. It checks the network, then the Unipass
 * session, then the challenge state, and only then writes a flag column through the content
 * resolver. The time is captured once at construction, so the barrier check uses creation time,
 * not call time.
 */
package pl.velvilin.hellozdrowie.challenge.local;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.hellozdrowie.challenge.ChallengeManager;
import pl.velvilin.hellozdrowie.challenge.ChallengeStatus;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;
import pl.velvilin.hellozdrowie.util.Utils;

public abstract class LocalChallengeActionBase
{
	protected final Context mContext;
	protected final int mChallengeId;
	protected final int mUserChallengeStepId;
	/**
	 * Compared against the barrier date multiplied by 1000, so it is in milliseconds.
	 */
	protected final long mTime;

	/**
	 * Precondition failures are negative, OK is 1 and a wrong challenge state is 0; callers here
	 * compare only against OK.
	 */
	public static final int ERR_NO_NET = -1;
	public static final int ERR_NOT_LOGGED = -2;
	
	public static final int OK = 1;
	public static final int ERR_CHALLENGE_STATE_ERROR = 0;

	public LocalChallengeActionBase(Context context, int challengeId, int userChallengeStepId)
	{
		mContext = context;
		mChallengeId = challengeId;
		mUserChallengeStepId = userChallengeStepId;
		mTime = Utils.getTimeNow();
	}

	public String toString()
	{
		return "LocalChallengeActionBase [mChallengeId=" + mChallengeId
				+ ", mUserChallengeStepId=" + mUserChallengeStepId
				+ ", for mTime=" + Utils.getStringDate(mTime) + "]";
	}
	
	/**
	 * The network check wins: offline and logged out yields ERR_NO_NET. When both pass, the result
	 * is OK or ERR_CHALLENGE_STATE_ERROR.
	 */
	protected int checkConditions()
	{
		int ret = 0;
		boolean netConn = Utils.isInternetConnection(mContext);
		Unipass unipass = Unipass.getInstance(mContext);
		boolean sessionVal = unipass.isSessionValid();
		
		if(netConn)
		{
			if(sessionVal)
			{
				ret = checkChallengeState();
			}
			else
			{
				ret = ERR_NOT_LOGGED;
			}
		}
		else
		{
			ret = ERR_NO_NET;
		}

		return ret;
	}

	/**
	 * When the conditions hold, sets the flag column of the user's step and returns OK; otherwise
	 * returns why not.
	 */
	protected int markStepIfAllowed(String column)
	{
		int status = checkConditions();
		if (status == OK) {
			markStep(column, 1);
		}
		return status;
	}

	/**
	 * Sets one flag column (confirmed or user_failed) of the user's step in the provider.
	 */
	protected void markStep(String column, int value)
	{
		ContentValues values = new ContentValues();
		values.put(column, value);
		// The step id is appended to the URI and no selection is passed, so the update targets
		// that single row.
		Uri uri = ContentUris.withAppendedId(ChallengeContract.UserChallengeStep.CONTENT_URI, mUserChallengeStepId);
		mContext.getContentResolver().update(uri, values, null, null);
	}

	private int checkChallengeState()
	{
		// A null status yields ERR_CHALLENGE_STATE_ERROR. For example, barrier 1000 becomes
		// 1,000,000 ms, and an mTime of 1,000,000 already fails.
		ChallengeStatus cs = ChallengeManager.getInstance().getStatus(mChallengeId);
		
		// valid only for the active challenge (status 3) on its current step, before the barrier date (in seconds)
		boolean valid = cs != null && cs.getCurrentUserStepId() == mUserChallengeStepId
				&& cs.getChallengeStatus() == ChallengeStatus.PENDING
				&& mTime < (cs.getBarierDate() * 1000L);
		
		return valid ? OK : ERR_CHALLENGE_STATE_ERROR;
	}
}
