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

	@Override
	public int perform()
	{
		return 0;
	}

	@Override
	public void revert()
	{
	}
}
