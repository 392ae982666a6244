/*
 * Step actions that the challenge step list reports back to the fragment showing a taken
 * challenge.
 */
package pl.velvilin.hellozdrowie.fragment.challenge;

public interface ChallengeTakenFragmentListener {
    public void onConfirmStep(int userStepId, int groupPosition);
    public void onFailStep(int userStepId);
    public void onRestartChallenge();
    public void onNewChallengePressed();
}
