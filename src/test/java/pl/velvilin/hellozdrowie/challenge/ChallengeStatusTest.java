/*
 * Checks the state of a taken challenge and the status line its view shows. Each case builds a
 * MatrixCursor in the ChallengeManager.PROJECTION_STEPS layout and passes it to
 * ChallengeManagerProcessor.processUserChallenges with a fixed time. It then reads the resulting
 * ChallengeStatus and the text and colour it puts into a TextView.
 */
package pl.velvilin.hellozdrowie.challenge;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.graphics.Color;
import android.util.SparseArray;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The state of a taken challenge, as the taken view's status line shows it, from the user's steps.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeStatusTest {

    /**
     * Step times and NOW are in seconds; line() passes NOW * 1000 because prepareInfoTextView
     * takes milliseconds.
     */
    private static final long NOW = 1000000;
    private static final long HOUR = 3600;

    /** The status of challenge 7 from its steps, each given as confirmed, failed, from, to. */
    private static ChallengeStatus status(long[]... steps) {
        MatrixCursor cursor = new MatrixCursor(ChallengeManager.PROJECTION_STEPS);
        for (int i = 0; i < steps.length; i++) {
            // The row holds id 100+i, 10+i, the four given step values, position i+1 (counting
            // from 1), challenge 7 and a link.
            cursor.addRow(new Object[] { 100 + i, 10 + i, steps[i][0], steps[i][1], steps[i][2], steps[i][3], i + 1, 7,
                    "http://www.portal.example/wyzwania/x" });
        }
        SparseArray<ChallengeStatus> statuses = new SparseArray<ChallengeStatus>();
        ChallengeManagerProcessor.processUserChallenges(statuses, cursor, NOW);
        // Statuses are keyed by challenge id, and every row uses 7.
        return statuses.get(7);
    }

    private static TextView line(ChallengeStatus status) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        status.prepareInfoTextView(view, NOW * 1000);
        return view;
    }

    @Test
    public void statusLineOfEachState() {
        // The first step runs from an hour ago to five hours ahead and is not confirmed, so it is
        // pending on step id 100 with five hours left, shown in black.
        ChallengeStatus pending = status(new long[] { 0, 0, NOW - HOUR, NOW + 5 * HOUR }, new long[] { 0, 0, NOW + 5 * HOUR, NOW + 9 * HOUR });
        assertEquals(ChallengeStatus.PENDING, pending.getChallengeStatus());
        assertEquals(100, pending.getCurrentUserStepId());
        assertEquals("Pozostało 5 godzin", line(pending).getText().toString());
        assertEquals(Color.BLACK, line(pending).getCurrentTextColor());

        // One hour and 60 seconds left counts as 1 hour and is shown in red.
        ChallengeStatus urgent = status(new long[] { 0, 0, NOW - HOUR, NOW + HOUR + 60 });
        assertEquals("Zostało tylko 1 godzina!", line(urgent).getText().toString());
        assertEquals(Color.RED, line(urgent).getCurrentTextColor());

        // The first step is confirmed, and the next starts in three hours, so the state is
        // CONFIRMED at position 1 with a wait of three hours.
        ChallengeStatus waiting = status(new long[] { 1, 0, NOW - HOUR, NOW }, new long[] { 0, 0, NOW + 3 * HOUR, NOW + 9 * HOUR });
        assertEquals(ChallengeStatus.CONFIRMED, waiting.getChallengeStatus());
        assertEquals(1, waiting.getCurrentStepPosition());
        assertEquals("Następny krok za 3 godziny", line(waiting).getText().toString());

        // The step ended an hour ago unconfirmed, so the state is TIMEOUT, shown in red.
        ChallengeStatus timedOut = status(new long[] { 0, 0, NOW - 5 * HOUR, NOW - HOUR });
        assertEquals(ChallengeStatus.TIMEOUT, timedOut.getChallengeStatus());
        assertEquals("Czas na wykonanie kroku minął", line(timedOut).getText().toString());
        assertEquals(Color.RED, line(timedOut).getCurrentTextColor());

        // The failed flag gives FAILED_BY_USER even though an hour is still left.
        ChallengeStatus failed = status(new long[] { 0, 1, NOW - HOUR, NOW + HOUR });
        assertEquals(ChallengeStatus.FAILED_BY_USER, failed.getChallengeStatus());
        assertEquals("Krok nie został wykonany", line(failed).getText().toString());

        // Every step is confirmed and the last one has ended, so the challenge is DONE.
        ChallengeStatus done = status(new long[] { 1, 0, NOW - 9 * HOUR, NOW - 5 * HOUR }, new long[] { 1, 0, NOW - 5 * HOUR, NOW - HOUR });
        assertEquals(ChallengeStatus.DONE, done.getChallengeStatus());
        assertEquals("Wyzwanie ukończone!", line(done).getText().toString());
    }
}
