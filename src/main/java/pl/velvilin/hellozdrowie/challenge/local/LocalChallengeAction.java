/*
 * Contract for a step action: perform returns a status code, and revert clears the flag it set.
 */
package pl.velvilin.hellozdrowie.challenge.local;

public interface LocalChallengeAction
{
	public int perform();
	public void revert();
}
