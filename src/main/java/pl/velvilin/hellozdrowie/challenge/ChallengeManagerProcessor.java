/*
 * Turns the cursor rows of a user's challenge steps into one ChallengeStatus per challenge and
 * reports whether any status changed. processUserChallenges walks the cursor from its first row
 * and finds or creates the status for the current row's challenge id. It then hands off to
 * processOneChallenge, which consumes every consecutive row of that challenge and leaves the
 * cursor on the next challenge's first row. The rows must therefore be grouped by challenge id and
 * ordered by step. Statuses already in the map whose challenge has no rows are left untouched.
 */
package pl.velvilin.hellozdrowie.challenge;

import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

/**
 * Przetworznie logiczne na danych z kursora (dla managera wyzwan)
 *
 */
public class ChallengeManagerProcessor {
	public static final String TAG = "ChallengeManagerProcessor";

	/**
	 * These are column indexes into the cursor, in the order of ChallengeManager.PROJECTION_STEPS;
	 * USER_STEP_ID reads the _id column.
	 */
	public static final int USER_STEP_ID = 0;
	public static final int STEP_ID = 1;
	public static final int CONFIRMED = 2;
	public static final int USER_FAILED = 3;
	public static final int FROM_TIME = 4;
	public static final int TO_TIME = 5;
	public static final int POSITION = 6;
	public static final int CHALLENGE_ID = 7;
	public static final int CHALLENGE_URL = 8;

	public static boolean processUserChallenges(SparseArray<ChallengeStatus> challengesStatus,
			Cursor data, 
			long now) {
		
		boolean changed = false;

		if (data == null) 
			Log.e(TAG, "no query result for processing challenges status");
		
		int userChallengeId = -1;
		data.moveToFirst();
		// The cursor advances only inside processOneChallenge. That method always moves past at
		// least the current row, because that row carries the id it was called with.
		while (!data.isAfterLast()) {
			
			// jesli zalozylismy wczesniej wyzwanie
			userChallengeId = data.getInt(CHALLENGE_ID);
			ChallengeStatus challengeStatus = challengesStatus.get(userChallengeId);
			if (challengeStatus != null) {
				
				// sprawdzic, czy parametary sie zmienily, jesli tak, stan zmieniony
				// lub byly pierwsze i stan zmieniony
				if (processOneChallenge(challengeStatus, data, now, userChallengeId) || changed) {
					changed = true;
				}
			} else {
				// jesli nie bylo wczesniej wyzwania - layc nowe wyzwanie
				changed = true;
				// A challenge seen for the first time always counts as a change, whatever
				// processOneChallenge returns.
				ChallengeStatus newChallengeStatus = ChallengeStatus.newWithChallengeId(userChallengeId);
				challengesStatus.put(userChallengeId, newChallengeStatus);
				
				processOneChallenge(newChallengeStatus, data, now, userChallengeId);
			}
		}
		
		return changed;
	}
	
	/**
	 * Jest zakladane, ze dane sa ulozone kolejno po challengeId
	 * @param cs
	 * @param data
	 * @param now
	 * @param userChallengeId
	 * @return true -- jesli stan wyzwania sie zmienil
	 */
	private static boolean processOneChallenge(
			ChallengeStatus cs,
			Cursor data, long now, 
			int userChallengeId) {
		
		boolean changed = false;
		
		String slug = data.getString(CHALLENGE_URL);
		String oldSlug = cs.getChallengeUrl();
		// Two null slugs count as equal, while null against text counts as a change; the new slug
		// is stored either way.
		if (slug != null) {
			if (slug.equals(oldSlug)) {
				changed = false;
			} else {
				changed = true;
			}
		} else {
			if (oldSlug != null) {
				changed = true;
			} else {
				changed = false;
			}
		}
		cs.setChallengeUrl(slug);
		
		int currentUserStepId = -1;
		int currentStepPosition = -1;
		int totalStepCount = 0;
		long barierDate = -1;
		boolean timeout = false;
		boolean userFailed = false;
		boolean success = false;
		boolean pending = false;
		// Only rows up to and including the first unconfirmed step update the status fields; later
		// rows of the challenge are only counted.
		boolean processNextStep = true;
		
		while (!data.isAfterLast()) {
			if (userChallengeId == data.getInt(CHALLENGE_ID)) {

				if (processNextStep) {  // process steps up to the first unconfirmed one to calculate status 
										// (position, start, end time)
					currentUserStepId = data.getInt(USER_STEP_ID);
					
					// Position is zero-based: it starts at -1, so after three processed steps it
					// is 2.
					currentStepPosition++;
					
					// Success stays true while steps are confirmed, so it ends true only when
					// every step of the challenge is confirmed.
					if (isConfirmed(data)) {
						success = true;
					} else {
						success = false;
						if (userFailed || isUserFailed(data)) {
							userFailed = true;
						} else {
							userFailed = false;
						}
						// A step has timed out only when now is strictly after its to_time, so now
						// equal to to_time is not a timeout.
						if (timeout || now > data.getLong(TO_TIME)) {
							timeout = true;
						} else {
							timeout = false;
						}

						if (timeout || userFailed) {
							barierDate = data.getLong(TO_TIME);
							processNextStep = false;
							// The cursor does not move here; with processNextStep now false, the
							// next pass counts this row and moves on. For example, now 100 and
							// to_time 90 give barrier date 90 and status 5, or status 4 if the
							// step is marked failed.
							continue; // success = false
						}				

						// With now 100, a step from 50 to 200 is pending with barrier 200 (status
						// 3). A step from 150 to 200 has not started, so its barrier is 150 and
						// the status falls through to 2.
						if (now >= data.getLong(FROM_TIME)) {
							pending = true;
							barierDate = data.getLong(TO_TIME);
						} else {
							barierDate = data.getLong(FROM_TIME); 
						}

						processNextStep = false;
					}
				} // if processNext
				
				totalStepCount++;
				
				data.moveToNext();
			} else {
				// new userChallenge id
				break;
			}
		} // while
		
		// status
		int status;
		// Flags are tested in this order, so a step that is both marked failed and past its
		// to_time yields status 4, not 5.
		if (success) {
			status = 1;
		} else if (pending) {
			status = 3;
		} else if (userFailed) {
			status = 4;			
		} else if (timeout) {
			status = 5;
		} else {
			status = 2; 
		}
		
		// Each comparison below is chained onto changed. Once the slug, status, user step id,
		// barrier date or position differs, the result stays true.
		if (changed || cs.getChallengeStatus() != status) {
			changed = true;
		} else {
			changed = false;
		}
		cs.setChallengeStatus(status);

		// set fields
		if (changed || cs.getCurrentUserStepId() != currentUserStepId) {
			changed = true;
		} else {
			changed = false;
		}
		cs.setCurrentUserStepId(currentUserStepId);

		if (changed || cs.getBarierDate() != barierDate) {
			changed = true;
		} else {
			changed = false;
		}
		cs.setBarierDate(barierDate);

		if (changed || cs.getCurrentStepPosition() != currentStepPosition) {
			changed = true;
		} else {
			changed = false;
		}
		cs.setCurrentStepPosition(currentStepPosition);
		
		// The total step count is updated but takes no part in change detection.
		cs.setTotalStepCount(totalStepCount);
		
		return changed;
	}

	private static boolean isConfirmed(Cursor data) {
		return isFieldPositive(data, CONFIRMED);
	}
	
	private static boolean isUserFailed(Cursor data) {
		return isFieldPositive(data, USER_FAILED);
	}
	
	private static boolean isFieldPositive(Cursor data, int fieldNr) {
		// Only the value 1 counts as set; 0, 2 or any other integer reads as false.
		return data.getInt(fieldNr) == 1;
	}
	
	/** Dedykowane do pobrania danych z kursora zawierajacych flagi o stanie wyzwania
	 * Dedykowane przez zawarte w kursorze kluczowe flagi (jak np. confirmed, field, etc.)
	 * odpowiadajace akcjom uzytkownika i pol daty
	 *
	 */
	private static class UserChallengeDataMapper {
		
		/**
		 * Holds an immutable snapshot of one cursor row, with the confirmed and failed flags read
		 * as booleans.
		 */
		public final int userStepId;
		public final int challengeId;
		public final int stepId;
		public final boolean confirmed;
		public final boolean userFailed;
		public final long fromTime;
		public final long toTime;
		public final int position;
		public final String slug;
		
		private UserChallengeDataMapper(
				int userStepId,
				int challengeId,
				int stepId,
				boolean confirmed,
				boolean userFailed,
				long fromTime,
				long toTime,
				int position,
				String slug) {
			
			this.userStepId = userStepId;
			this.challengeId = challengeId;
			this.stepId = stepId;
			this.confirmed = confirmed;
			this.userFailed = userFailed;
			this.fromTime = fromTime;
			this.toTime = toTime;
			this.position = position;
			this.slug = slug;
		}
		
		public static UserChallengeDataMapper newInstace(Cursor data) {
			// Reads every column of the current row, so the cursor must already be positioned on a
			// row.
			Builder builder = new Builder();
			
			builder.challengeId(data.getInt(CHALLENGE_ID))
				.userStepId(data.getInt(USER_STEP_ID))
				.stepId(data.getInt(STEP_ID))
				.confirmed((data.getInt(CONFIRMED)==1))
				.userFailed(data.getInt(USER_FAILED)==1)
				.fromTime(data.getLong(FROM_TIME))
				.toTime(data.getLong(TO_TIME))
				.position(data.getInt(POSITION))
				.slug(data.getString(CHALLENGE_URL));
			
			return builder.build();
		}

		@Override
		public String toString() {
			return "UserCallengeDataMapper [userStepId=" + userStepId
					+ ", challengeId=" + challengeId + ", stepId=" + stepId
					+ ", confirmed=" + confirmed + ", userFailed=" + userFailed
					+ ", fromTime=" + fromTime + ", toTime=" + toTime
					+ ", position=" + position + ", slug=" + slug + "]";
		}



		public static class Builder {
			/**
			 * Fields left unset keep these defaults: -1 for numbers, false for flags and null for
			 * the slug.
			 */
			public int userStepId = -1;
			public int challengeId = -1;
			public String slug = null;
			public int stepId = -1;
			public boolean confirmed = false;
			public boolean userFailed = false;
			public long fromTime = -1;
			public long toTime = -1;
			public int position = -1;
			
			public UserChallengeDataMapper.Builder userStepId(int userStepId) {
				this.userStepId = userStepId;
				return this;
			}
			public UserChallengeDataMapper.Builder challengeId(int challengeId) {
				this.challengeId = challengeId;
				return this;
			}
			public UserChallengeDataMapper.Builder stepId(int stepId) {
				this.stepId = stepId;
				return this;
			}
			public UserChallengeDataMapper.Builder confirmed(boolean confirmed) {
				this.confirmed = confirmed;
				return this;
			}
			public UserChallengeDataMapper.Builder userFailed(boolean userFailed) {
				this.userFailed = userFailed;
				return this;
			}
			public UserChallengeDataMapper.Builder fromTime(long fromTime) {
				this.fromTime = fromTime;
				return this;
			}
			public UserChallengeDataMapper.Builder toTime(long toTime) {
				this.toTime = toTime;
				return this;
			}
			public UserChallengeDataMapper.Builder position(int position) {
				this.position = position;
				return this;
			}
			public UserChallengeDataMapper.Builder slug(String slug) {
				this.slug = slug;
				return this;
			}
			
			public UserChallengeDataMapper build() {
				return new UserChallengeDataMapper(
						userStepId,
						challengeId,
						stepId,
						confirmed,
						userFailed,
						fromTime,
						toTime,
						position,
						slug);
			}
		} // class Builder
		
	} // class UserChallengeDataMapper
}
