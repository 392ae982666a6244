package pl.velvilin.hellozdrowie.challenge.local;

import android.content.Context;

/**
 * Fails a user's challenge step; the base class captures the time stamp.
 */
public class LocalChallengeActionFail extends LocalChallengeActionBase implements LocalChallengeAction
{
	public LocalChallengeActionFail(Context context, int challengeId, int userChallengeStepId)
	{
		super(context, challengeId, userChallengeStepId);
	}

	/**
	 * When the conditions hold, marks the step failed and returns OK; otherwise returns why not.
	 */
	@Override
	public int perform()
	{
		return markStepIfAllowed("user_failed");
	}

	@Override
	public void revert()
	{
		markStep("user_failed", 0);
	}
}
