/*
 * Holds one user's progress in one challenge: a status code, a url, the current step id and
 * zero-based position, a step count, and a deadline (barierDate) in epoch seconds. The time
 * helpers turn the deadline into milliseconds and subtract a millisecond current time. The result
 * drives the urgency check and the localized remaining-time text, built from Android plural
 * resources. prepareInfoTextView chooses a message and a text colour for a TextView from the
 * status code.
 */
package pl.velvilin.hellozdrowie.challenge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.util.Utils;

/**
 * Obiekt statusu danego wyzwania w odniesieniu do danego uzytkownika.
 */
public class ChallengeStatus {

	public static final String TAG = "ChallengeStatus";

	private int challengeId;
	private int challengeStatus;

	private String challengeUrl;

	private int currentUserStepId;

	private int currentStepPosition;
	private int totalStepCount;

	/**
	 * Epoch seconds, since every use multiplies it by 1000 to reach milliseconds. -1 means not
	 * set.
	 */
	private long barierDate;

	/**
	 * Starts with UNDEFINED status, -1 for the step id, position and deadline, and 0 steps.
	 */
	private ChallengeStatus(int challengeId) {
		this.challengeId = challengeId;
		this.challengeStatus = UNDEFINED;
		this.challengeUrl = null;
		this.currentUserStepId = -1;
		this.currentStepPosition = -1;
		this.totalStepCount = 0;
		this.barierDate = -1;
	}

	public static ChallengeStatus newWithChallengeId(int challengeId) {
		return new ChallengeStatus(challengeId);
	}

	public int getChallengeId() {
		return challengeId;
	}

	public void setChallengeId(int challengeId) {
		this.challengeId = challengeId;
	}

	public int getChallengeStatus() {
		return challengeStatus;
	}

	public void setChallengeStatus(int challengeStatus) {
		this.challengeStatus = challengeStatus;
	}

	public String getChallengeUrl() {
		return challengeUrl;
	}

	public void setChallengeUrl(String challengeUrl) {
		this.challengeUrl = challengeUrl;
	}

	public int getCurrentUserStepId() {
		return currentUserStepId;
	}

	public void setCurrentUserStepId(int currentUserStepId) {
		this.currentUserStepId = currentUserStepId;
	}

	/**
	 * Zwraca indeks aktualnego zadania, dla użytkownika zaczynającego od indexu 0.
	 */
	public int getCurrentStepPosition() {
		return currentStepPosition;
	}

	public String getCurrentStepText() {
		// Turns the zero-based position into a one-based label: position 0 gives "Krok 1", and the
		// unset -1 gives "Krok 0".
		String result = String.format("Krok %d", currentStepPosition + 1);
		return result;
	}

	public void setCurrentStepPosition(int currentStepPosition) {
		this.currentStepPosition = currentStepPosition;
	}

	public int getTotalStepCount() {
		return totalStepCount;
	}

	public void setTotalStepCount(int totalStepCount) {
		this.totalStepCount = totalStepCount;
	}

	public long getBarierDate() {
		return barierDate;
	}

	public void setBarierDate(long barierDate) {
		this.barierDate = barierDate;
	}

	private long getRemainingTime(long currentTime) {
		return getRemainingTime(barierDate, currentTime);
	}

	/**
	 * currentTime must be in epoch milliseconds. Example: a barierDate of 1000 s and a currentTime
	 * of 400000 ms give 600000 ms, which is 10 minutes. The result is negative once the deadline
	 * has passed.
	 */
	private long getRemainingTime(long barierDate, long currentTime) {
		return barierDate * 1000 - currentTime;
	}

	public boolean isUrgent(long currentTime) {
		// Urgent means under 7,200,000 ms left. That is also true for a passed deadline and for an
		// unset -1 deadline, because both give a negative remainder.
		return getRemainingTime(currentTime) < 2 * HOUR_MILIS;
	}

	/**
	 * Status codes compared in prepareInfoTextView. Any value not listed falls into its logging
	 * branch.
	 */
	public static final int UNDEFINED = 0;
	public static final int DONE = 1;
	public static final int CONFIRMED = 2;
	public static final int PENDING = 3;
	public static final int FAILED_BY_USER = 4;
	public static final int TIMEOUT = 5;

	/**
	 * Durations in milliseconds: 60,000, 3,600,000 and 86,400,000. All fit in an int.
	 */
	public static final int MINUTE_MILIS = 60000;
	public static final int HOUR_MILIS = 60 * MINUTE_MILIS;
	public static final int DAY_MILIS = 24 * HOUR_MILIS;

	public String getRemainingTimeText(Context ctx, long currentTime) {
		String result;
		long remainingTime = getRemainingTime(currentTime);

		// The one-hour threshold picks between the two leading phrasings. The amount itself comes
		// from the resource-based formatter below.
		if (remainingTime < HOUR_MILIS) {
			result = String.format("Masz tylko %s", getRemainingTime(ctx, remainingTime));
		} else {
			result = String.format("Masz jeszcze %s", getRemainingTime(ctx, remainingTime));
		}

		return result;
	}

	/**
	 * Picks the largest unit that the duration strictly exceeds and truncates the count.
	 * 90,000,000 ms gives 1 day, while exactly 86,400,000 ms falls to the hour branch as 24 hours.
	 * Zero or negative input gives the less-than-a-minute string. The count is passed twice: once
	 * to choose the plural form and once to fill the format argument.
	 */
	private String getRemainingTime(Context ctx, long milis) {
		String result;
		Resources res = ctx.getResources();
		if (milis > DAY_MILIS) {
			int dayCount = (int) (milis / DAY_MILIS);
			result = res.getQuantityString(R.plurals.challenge_day_count, dayCount, dayCount);
		} else if (milis > HOUR_MILIS) {
			int hourCount = (int) (milis / HOUR_MILIS);
			result = res.getQuantityString(R.plurals.challenge_hour_count, hourCount, hourCount);
		} else if (milis > MINUTE_MILIS) {
			int minuteCount = (int) (milis / MINUTE_MILIS);
			result = res.getQuantityString(R.plurals.challenge_minute_count, minuteCount, minuteCount);
		} else {
			result = res.getString(R.string.challenge_less_than_minute);
		}

		return result;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("ChallengeStatus [challengeId=");
		stringBuilder.append(challengeId);
		stringBuilder.append(", challengeStatus=");
		stringBuilder.append(challengeStatus);
		stringBuilder.append(", challengeUrl=");
		stringBuilder.append(challengeUrl);
		stringBuilder.append(", currentUserStepId=");
		stringBuilder.append(currentUserStepId);
		stringBuilder.append(", currentStepPosition=");
		stringBuilder.append(currentStepPosition);
		stringBuilder.append(", barierDate=");
		// Turns seconds into a Date for display. An unset -1 prints a moment just before the
		// epoch.
		stringBuilder.append(SimpleDateFormat.getInstance().format(new Date(barierDate * 1000)));
		stringBuilder.append("]");

		return stringBuilder.toString();
	}

	/**
	 * Uses Utils.getTimeNow() as the current time, which therefore has to be in milliseconds.
	 */
	public void prepareInfoTextView(TextView textView) {
		prepareInfoTextView(textView, Utils.getTimeNow());
	}

	public void prepareInfoTextView(TextView textView, long currentTime) {
		prepareInfoTextView(textView, currentTime, barierDate, challengeStatus);
	}

	/**
	 * Does nothing for a null view. The colour is reset to black first, so a reused view does not
	 * keep red from an earlier status. For an unhandled status, infoText stays null and setText
	 * clears the view after the debug log.
	 */
	private void prepareInfoTextView(TextView textView, long currentTime, long userChallengeBarierDate,
			int userChallengeStatus) {
		if (textView != null) {
			Context ctx = textView.getContext();
			Resources res = ctx.getResources();
			String infoText = null;
			long remainingTime = getRemainingTime(userChallengeBarierDate, currentTime);

			textView.setTextColor(Color.BLACK);
			/*
			 * W zalezności czy to było aktualne, zatwierdzone, czy może negatywnie
			 * ocenione przez użytkownika wyzwanie, wyświetlamy odpowiedni komunikat.
			 */
			if (userChallengeStatus == ChallengeStatus.PENDING) {
				// Shows the pending message in red when less than two hours remain, including
				// after the deadline.
				if (isUrgent(currentTime)) {
					infoText = res.getString(R.string.challenge_pending_urgent_msg,
							getRemainingTime(ctx, remainingTime));
					textView.setTextColor(Color.RED);
				} else {
					infoText = res.getString(R.string.challenge_pending_msg,
							getRemainingTime(ctx, remainingTime));
				}
			} else if (userChallengeStatus == ChallengeStatus.CONFIRMED) {
				// A confirmed challenge still shows the remaining time, in the default black.
				infoText = res
						.getString(R.string.challenge_confirmed_msg, getRemainingTime(ctx, remainingTime));
			} else if (userChallengeStatus == ChallengeStatus.TIMEOUT) {
				infoText = res.getString(R.string.challenge_timeout_msg);
				textView.setTextColor(Color.RED);
			} else if (userChallengeStatus == ChallengeStatus.FAILED_BY_USER) {
				infoText = res.getString(R.string.challenge_failed_msg);
				textView.setTextColor(Color.RED);
			} else if (userChallengeStatus == ChallengeStatus.DONE) {
				infoText = res.getString(R.string.challenge_done_msg);
			} else {
				Log.d(TAG, "Dla podanego statusu " + userChallengeStatus
						+ " nie zostało przewidziane zachowanie!");
			}

			textView.setText(infoText);
		}
	}

}
