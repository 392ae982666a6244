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
