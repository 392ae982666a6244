package pl.velvilin.hellozdrowie.challenge.local;

import android.content.Context;

/**
 * Static helpers that build a confirm or fail action and run it once. They reduce its status to a
 * boolean, so callers cannot tell an offline, logged-out or wrong-state refusal apart.
 */
public class LocalChallengeActionPerformer
{
	public static boolean confirmStep(Context ctx, int challengeId, int userChallengeStepId)
	{
		LocalChallengeAction act = new LocalChallengeActionConfirm(ctx, challengeId, userChallengeStepId);
		int status = act.perform();
		
		return status == LocalChallengeActionBase.OK;
	}

	public static boolean failStep(Context ctx, int challengeId, int userChallengeStepId)
	{
		LocalChallengeAction act = new LocalChallengeActionFail(ctx, challengeId, userChallengeStepId);
		int status = act.perform();
		
		return status == LocalChallengeActionBase.OK;
	}

}
