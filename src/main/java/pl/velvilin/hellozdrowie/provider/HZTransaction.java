/*
 * Tracks the SQLite transactions that one provider operation opens, keyed by tag so that each
 * database is begun once. A call that joins a batch passes callerIsBatch false to markSuccessful
 * and finish, which then do nothing. The batch owner's later calls with true commit or roll back
 * everything. mDirty and mYieldFailed are flags for the caller. finish clears the databases, the
 * tags and the dirty flag so the object can be reused, but it leaves mYieldFailed set.
 */
package pl.velvilin.hellozdrowie.provider;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One provider transaction on one thread. Calls made inside a batch join it; only the batch
 * caller marks it successful and finishes it.
 */
public class HZTransaction {

    private final boolean mBatch;
    /**
     * Kept in begin order, so markSuccessful and finish walk the databases in the order their
     * transactions started.
     */
    private final List<SQLiteDatabase> mDatabases = new ArrayList<SQLiteDatabase>();
    private final Map<String, SQLiteDatabase> mDatabaseTags = new HashMap<String, SQLiteDatabase>();
    private boolean mDirty;
    private boolean mYieldFailed;

    public HZTransaction(boolean batch) {
        mBatch = batch;
    }

    public boolean isBatch() {
        return mBatch;
    }

    public boolean isDirty() {
        return mDirty;
    }

    public void markDirty() {
        mDirty = true;
    }

    public void markYieldFailed() {
        mYieldFailed = true;
    }

    /**
     * Begins an exclusive transaction on db, once per tag.
     */
    public void startTransactionForDb(SQLiteDatabase db, String tag) {
        if (!mDatabaseTags.containsKey(tag)) {
            // A second call with a known tag is ignored even when it passes a different db; that
            // db is then neither begun nor tracked.
            db.beginTransaction();
            mDatabases.add(db);
            mDatabaseTags.put(tag, db);
        }
    }

    public SQLiteDatabase getDbForTag(String tag) {
        return mDatabaseTags.get(tag);
    }

    public void markSuccessful(boolean callerIsBatch) {
        // A non-batch transaction is always marked. A batch is marked only by its owner, so joined
        // calls cannot commit it early.
        if (!mBatch || callerIsBatch) {
            for (SQLiteDatabase db : mDatabases) {
                db.setTransactionSuccessful();
            }
        }
    }

    /**
     * Ends the transaction on each db: it commits what was marked successful and rolls back the
     * rest. After a failed yield, a db that is no longer in a transaction on this thread is
     * skipped.
     */
    public void finish(boolean callerIsBatch) {
        if (!mBatch || callerIsBatch) {
            for (SQLiteDatabase db : mDatabases) {
                // SQLiteDatabase.endTransaction throws IllegalStateException when no transaction
                // is open on the calling thread, so after a failed yield such databases are
                // skipped.
                if (mYieldFailed && (!db.inTransaction() || !db.isDbLockedByCurrentThread())) {
                    continue;
                }
                db.endTransaction();
            }
            // Cleared only when this call ended the transactions. After a joined call's finish,
            // the tags still point to the open databases for the batch.
            mDatabases.clear();
            mDatabaseTags.clear();
            mDirty = false;
        }
    }
}
