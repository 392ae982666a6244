package pl.velvilin.hellozdrowie.challenge.local;

import android.content.Context;

/**
 * Confirms a user's challenge step; the base class captures the time stamp.
 */
public class LocalChallengeActionConfirm extends LocalChallengeActionBase implements LocalChallengeAction
{
	public LocalChallengeActionConfirm(Context context, int challengeId, int userChallengeStepId)
	{
		super(context, challengeId, userChallengeStepId);
	}

	/**
	 * When the conditions hold, marks the step confirmed and returns OK; otherwise returns why not.
	 */
	@Override
	public int perform()
	{
		return markStepIfAllowed("confirmed");
	}

	@Override
	public void revert()
	{
		markStep("confirmed", 0);
	}
}
