/*
 * Writes computed challenge statuses to the content provider and clears them. persistAll turns
 * each status in the map into one insert operation on the status table, sends all of them in a
 * single batch and then notifies observers of the challenge statuses URI. clearAll deletes every
 * row of that table directly.
 */
package pl.velvilin.hellozdrowie.challenge;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

import pl.velvilin.hellozdrowie.provider.ChallengeContract;

/**
 * Interfejs do bazy danych w relacji ChallengeManager <-> provider <-> database 
 *
 */
public class ChallengeManagerPersister {
	
	public static final String TAG = "ChallengeManagerPersister";
    private static final Uri sStatusUri = ChallengeContract.Status.CONTENT_URI;
	private static final Uri sNotifyExtraUri = ChallengeContract.Challenge.CONTENT_URI.buildUpon()
			.appendEncodedPath("statuses").build();

	private ContentResolver mContentResolver;
    /**
     * Holds the insert operations collected by persist; they reach the provider only when
     * persistAll applies the batch.
     */
    private ArrayList<ContentProviderOperation> mOps;
    private Context mContext;
    
	public ChallengeManagerPersister(Context context) {
		
		mContext = context;
		mContentResolver = context.getContentResolver();
		mOps = new ArrayList<ContentProviderOperation>();
	}
	
	/**
	 * przygotowuje wszystkie dane do zmiany w bazie jak i wywoluje odpowiednia metode w content provider
	 * @param list
	 */
	public synchronized void persistAll(SparseArray<ChallengeStatus> list) {
		for (int i = 0; i < list.size(); i++) {
			ChallengeStatus status = list.valueAt(i);
			persist(status);
		}
		
		try {
			// The batch goes to the provider registered under this authority. Any exception from
			// the batch or from the notification is only logged, and the statuses stay unsaved.
			mContentResolver.applyBatch("pl.hellozdrowie", mOps);
			mContentResolver.notifyChange(sNotifyExtraUri, null);
		} catch (Exception e) {
			Log.e(TAG, "Nie udało się dodać statusów wyzwań do bazy danych");
		} 
	}
	
	/**
	 * @param challengeStatus
	 */
	private void persist(ChallengeStatus challengeStatus) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(sStatusUri);
		
		// The challenge id is written both as the row key and as challenge_id, so each challenge
		// maps to one row.
		builder.withValue("_id", challengeStatus.getChallengeId());
		builder.withValue("challenge_id", challengeStatus.getChallengeId());
		builder.withValue("challenge_url", challengeStatus.getChallengeUrl());
		builder.withValue("status", challengeStatus.getChallengeStatus());
		builder.withValue("user_step_id", challengeStatus.getCurrentUserStepId());
		builder.withValue("barrier_date", challengeStatus.getBarierDate());
		
		mOps.add(builder.build());		
	}
	
	public void clearAll() {
		ContentResolver cr = mContext.getContentResolver();
		// The selection 1=1 matches every row.
		cr.delete(ChallengeContract.Status.CONTENT_URI, "1=1", null);
	}
	
}
