/*
 * Syncs the signed-in user's challenges and their steps from the server into the local content
 * provider, and sends start, restart, confirm and fail actions that trigger a re-sync.
 * requestForUserChallenges fires a status request and a user-challenges request together, and
 * UserAndStatusesChallengesCallback waits until both have answered. It then parses the two
 * responses on a thread pool. For each user challenge it either marks the cached challenge row as
 * taken or fetches the challenge first, and it queues the step rows as content provider
 * operations. A final task waits on a latch, applies the whole queue in one batch and reports the
 * operation count. mPendingRequest keeps a second sync from starting while one is still running.
 */
package pl.velvilin.hellozdrowie.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import pl.velvilin.hellozdrowie.challenge.ChallengeParser;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Request;
import pl.velvilin.hellozdrowie.dao.logic.Response;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.model.Challenge;
import pl.velvilin.hellozdrowie.model.UserChallengeStep;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;

public class UserChallengesDAO extends BaseChallengesDAO {

  /**
   * Index of meta_user_item in the projection built by searchForChallengeInDatabase: _id,
   * updated_at, meta_user_item.
   */
  private static final int META_USER_ITEM_COLUMN = 2;

  /**
   * Page size passed to both the status request and the user-challenges request.
   */
  public static final int CHALLENGES_COUNT = 200;

  /**
   * Value given to Callback.onCompleted when a sync is already running and no new one is started.
   */
  public static final int USER_CHALLENGE_REQUEST = 0;

  public static final int STATUS_CHALLENGE_REQUEST = 0;

  /**
   * Lazily created singleton. It is volatile so the double-checked locking in getInstance
   * publishes a fully constructed object.
   */
  private static volatile UserChallengesDAO sInstance;

  /**
   * Replaced on every getInstance call. Running syncs use whichever activity was passed last for
   * the content resolver and for posting to the UI thread.
   */
  private static FragmentActivity mActivity;

  /**
   * Set under mLock when a sync starts and cleared from pool threads when it ends. It is volatile
   * so those clears are seen by the next caller.
   */
  private volatile boolean mPendingRequest;

  private boolean mEndReached;

  private static final String TAG = "UserChallengesDAO";

  /**
   * Milliseconds the finalizing task waits for per-challenge work: 180000 ms is three minutes.
   */
  private static final int TIMEOUT = 180000;

  /**
   * Makes the check and set of mPendingRequest in requestForUserChallenges one atomic step.
   */
  private Object mLock = new Object();

  /**
   * Every call stores the given activity, even when the instance already exists.
   */
  public static UserChallengesDAO getInstance(FragmentActivity activity) {
    if (sInstance == null) {
      synchronized (UserChallengesDAO.class) {
        if (sInstance == null) {
          sInstance = new UserChallengesDAO();
        }
      }
    }
    mActivity = activity;
    return sInstance;
  }

  private UserChallengesDAO() {
    // no-op
  }

  public boolean isPendingRequest() {
    synchronized (mLock) {
      return mPendingRequest;
    }
  }

  @Override
  public boolean isEndReached() {
    return mEndReached;
  }

  /**
   * Only one sync runs at a time. A caller arriving during a running sync gets an immediate
   * onCompleted(0), not the result of the running sync. The status request is sent before the user
   * request is built. If the user request comes back null, the pending flag is reset and an
   * authorization error is reported, while the status request has already gone out.
   */
  public void requestForUserChallenges(Session session, ContentDAO.Callback callback) {
    synchronized (mLock) {
      if (mPendingRequest) {
        if (callback != null) {
          callback.onCompleted(USER_CHALLENGE_REQUEST);
        }
        return;
      }
      mPendingRequest = true;
      UserAndStatusesChallengesCallback mainChallengesCallback = new UserAndStatusesChallengesCallback(callback);
      Request statusRequest = Request.newGetStatusChallengeRequest(session, mainChallengesCallback.getmStatusesChallengesCallback());
      statusRequest.setCount(CHALLENGES_COUNT);
      statusRequest.executeAsync();
      Request userRequest = Request.newGetUserChallengesRequest(session, mainChallengesCallback.getmGetUserChallengesCallback());
      if (userRequest == null) {
        mPendingRequest = false;
        if (callback != null) {
          callback.onError(new HelloRequestError(HelloRequestError.AUTHORIZATION_REQUIRED_CODE, "Authorization required", null, null));
        }
        return;
      }
      userRequest.setCount(CHALLENGES_COUNT);
      userRequest.executeAsync();
    }
  }

  /**
   * Any parse failure is logged and gives null. handleInternalCallbacks treats a null result as a
   * failed sync.
   */
  private SparseArray<List<UserChallengeStep>> handleResponseUserChallenges(Response response) {
    SparseArray<List<UserChallengeStep>> array = null;
    try {
      JsonParser jp = ChallengeParser.getParser(response);
      array = ChallengeParser.parseUserChallenges(jp);
      jp.close();
    } catch (Exception e) {
      Log.e(TAG, "Nie udało się obsłużyć zapytania o wyzwania użytkownika");
    }
    return array;
  }

  /**
   * Unlike the user-steps parser, this one lets exceptions escape. They reach
   * handleInternalCallbacks through Future.get and end the sync with an error.
   */
  private SparseArray<Long> handleResponseStatusChallenges(Response response) throws JsonParseException, IOException {
    JsonParser jp = ChallengeParser.getParser(response);
    SparseArray<Long> statusChallenges = ChallengeParser.parseStatusChallenges(jp);
    jp.close();
    return statusChallenges;
  }

  /**
   * Keeps only the first parsed challenge. Any exception while parsing or reading that element is
   * logged and yields null, which the caller still passes to addChallengeFromUser.
   */
  private Challenge handleChallengeResponse(Response response) {
    Challenge challenge = null;
    try {
      JsonParser jp = ChallengeParser.getParser(response);
      challenge = ChallengeParser.parseChallenges(jp).get(0);
      jp.close();
    } catch (Exception e) {
      Log.e(TAG, "Nie udało się obsłużyć zapytania o wyzwanie", e);
    }
    return challenge;
  }

  /**
   * Returns the number of steps handled, not the number of operations queued. A step can add one
   * or two operations.
   */
  private int addUserChallengeSteps(ContentResolver cr, List<ContentProviderOperation> ops, List<UserChallengeStep> userChallengeStepList) {
    for (UserChallengeStep userChallengeStep : userChallengeStepList) {
      addUserChallengeStep(cr, ops, userChallengeStep);
    }
    return userChallengeStepList.size();
  }

  /**
   * Matches the local row by step_id and then chooses among three cases. With no row, it inserts
   * using the server id. With a row under another _id, it deletes that row and inserts the new
   * one. With the same _id, it updates that row. Example: a local row _id 5, step_id 9 and a
   * server step id 7, stepId 9 give delete .../5 followed by insert _id 7. The query sees the
   * database before the batch is applied, because operations are only queued in ops. Only the
   * first matching row is looked at. If the query returns null, nothing is queued for the step.
   */
  private int addUserChallengeStep(ContentResolver cr, List<ContentProviderOperation> ops, UserChallengeStep userChallengeStep) {
    int id = userChallengeStep.id;
    int stepId = userChallengeStep.stepId;
    Cursor c = null;
    ContentProviderOperation.Builder builder = null;
    Uri userStepUri = ChallengeContract.UserChallengeStep.CONTENT_URI;
    try {
      c = cr.query(userStepUri, new String[] { "_id", "step_id" },
          "step_id=? ", new String[] { String.valueOf(stepId) }, null);
      if (c != null) {
        if (c.getCount() == 0) {
          builder = ContentProviderOperation.newInsert(ChallengeContract.UserChallengeStep.CONTENT_URI);
          builder.withValue("_id", id);
        } else {
          c.moveToFirst();
          int existingId = c.getInt(0);
          if (existingId != id) {
            Uri userStepToDeleteUri = ContentUris.withAppendedId(userStepUri, existingId);
            ops.add(ContentProviderOperation.newDelete(userStepToDeleteUri).build());
            builder = ContentProviderOperation.newInsert(userStepUri);
            builder.withValue("_id", id);
          } else {
            builder = ContentProviderOperation.newUpdate(userStepUri);
            builder.withSelection("_id=" + id, null);
          }
        }
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    // All three cases write the same columns. The insert cases have already set _id, and the
    // update case selects by _id.
    if (builder != null) {
      builder.withValue("step_id", stepId);
      builder.withValue("created_at", userChallengeStep.createdAt);
      builder.withValue("updated_at", userChallengeStep.updatedAt);
      builder.withValue("confirmed", userChallengeStep.confirmed);
      builder.withValue("user_failed", userChallengeStep.userFailed);
      builder.withValue("step_status", userChallengeStep.stepStatus);
      builder.withValue("from_time", userChallengeStep.fromTime);
      builder.withValue("to_time", userChallengeStep.toTime);
      builder.withValue("position", userChallengeStep.position);
      ops.add(builder.build());
    }
    return id;
  }

  /**
   * The four actions below all use the active session. Each wraps the view callback in
   * RefreshUserChallengesCallback, so a successful server action is followed by a full re-sync
   * before the view hears back.
   */
  public void startChallenge(int cId, final ViewCallback callback) {
    Session session = Session.getActiveSession();
    Request request = Request.newStartChallengeRequest(session, cId, new RefreshUserChallengesCallback(callback, this, session));
    request.executeAsync();
  }

  public void restartChallenge(int cId, final ViewCallback callback) {
    Session session = Session.getActiveSession();
    Request request = Request.newRestartChallengeRequest(session, cId, new RefreshUserChallengesCallback(callback, this, session));
    request.executeAsync();
  }

  public void confirmChallengeStep(int cId, int stepId, final ViewCallback callback) {
    Session session = Session.getActiveSession();
    Request request = Request.newStartChallengeStepRequest(session, cId, stepId, new RefreshUserChallengesCallback(callback, this, session));
    request.executeAsync();
  }

  public void failChallengeStep(int stepId, final ViewCallback callback) {
    Session session = Session.getActiveSession();
    Request request = Request.newFailedChallengeStepRequest(session, stepId, new RefreshUserChallengesCallback(callback, this, session));
    request.executeAsync();
  }

  /**
   * Marks every challenge as not taken and deletes every user step row. The selection "1=1"
   * matches all rows.
   */
  @Override
  public void clearUserData() {
    ContentResolver cr = getContext().getContentResolver();
    ContentValues values = new ContentValues();
    values.put("meta_user_item", 0);
    cr.update(ChallengeContract.Challenge.CONTENT_URI, values, null, null);
    cr.delete(ChallengeContract.UserChallengeStep.CONTENT_URI, "1=1", null);
  }

  /**
   * On success it starts requestForUserChallenges. If a sync is already running, that call
   * completes at once, so the view may be notified before the running sync has stored new data.
   */
  private class RefreshUserChallengesCallback implements Request.Callback {

    private final ViewCallback callback;

    private final UserChallengesDAO mDao;

    private final Session mSession;

    public RefreshUserChallengesCallback(ViewCallback callback, UserChallengesDAO dao, Session session) {
      super();
      this.callback = callback;
      this.mDao = dao;
      this.mSession = session;
    }

    @Override
    public void onCompleted(Response response) {
      // The response is read without a null check.
      if (response.getError() != null) {
        if (callback != null) {
          callback.onError();
        }
      } else {
        mDao.requestForUserChallenges(mSession, new ContentDAO.Callback() {

          @Override
          public void onError(HelloRequestError error) {
            if (callback != null) {
              callback.onError();
            }
          }

          @Override
          public void onCompleted(int count) {
            if (callback != null) {
              callback.onCompleted();
            }
          }
        });
      }
    }
  }

  public interface ViewCallback {

    public void onError();

    public void onCompleted();
  }

  /**
   * Joins the two parallel requests. Each inner Request.Callback records its outcome and marks its
   * side complete. Only the call that finds both sides complete goes on to processing. The first
   * error received is kept in mError. A null user response sets isError without an error object,
   * so onError can then receive null.
   */
  private class UserAndStatusesChallengesCallback {

    private boolean isError = false;

    private HelloRequestError mError = null;

    private boolean isStatusesRequestComplete = false;

    private Response mStatusesResponse = null;

    private boolean isUsersComplete = false;

    private Response mUsersResponse = null;

    private ContentDAO.Callback mCallback;

    private final Request.Callback mStatusesChallengesCallback;

    private final Request.Callback mGetUserChallengesCallback;

    public UserAndStatusesChallengesCallback(ContentDAO.Callback callback) {
      this.mCallback = callback;

      mStatusesChallengesCallback = new Request.Callback() {

        @Override
        public void onCompleted(Response response) {
          HelloRequestError error = response.getError();
          if (error != null) {
            if (!isError) {
              isError = true;
              mError = error;
            }
          } else {
            mStatusesResponse = response;
          }
          isStatusesRequestComplete = true;
          handleInternalCallbacks();
        }
      };

      mGetUserChallengesCallback = new Request.Callback() {
        @Override
        public void onCompleted(Response response) {
          if (response != null) {
            HelloRequestError error = response.getError();
            if (error != null) {
              if (!isError) {
                isError = true;
                mError = error;
              }
            } else {
              mUsersResponse = response;
            }
          } else {
            isError = true;
          }
          isUsersComplete = true;
          handleInternalCallbacks();
        }
      };
    }

    public Request.Callback getmStatusesChallengesCallback() {
      return mStatusesChallengesCallback;
    }

    public Request.Callback getmGetUserChallengesCallback() {
      return mGetUserChallengesCallback;
    }

    /**
     * Parsing runs as two pool tasks. Then one task per user challenge is submitted, and the latch
     * counts one per challenge. Each task counts down exactly once, whether it succeeds or not.
     * With zero user challenges the latch starts at zero and the finalizer applies at once. The
     * finalizing task is submitted last and waits on the latch while holding one of the seven pool
     * threads.
     */
    private void handleInternalCallbacks() {
      if (isStatusesRequestComplete && isUsersComplete) {
        if (!isError) {
          ExecutorService pool = Executors.newFixedThreadPool(7);
          Future<SparseArray<Long>> futureStatusesProcessed = pool.submit(getStatusCallable());
          Future<SparseArray<List<UserChallengeStep>>> futureUsersProcessed = pool.submit(getUsersCallable());
          SparseArray<Long> statusChallenges = null;
          SparseArray<List<UserChallengeStep>> userChallenges = null;

          try {
            statusChallenges = futureStatusesProcessed.get();
            userChallenges = futureUsersProcessed.get();
            // A null steps map means handleResponseUserChallenges swallowed a parse error.
            // Throwing here sends it through the same error path as a failed status parse.
            if (userChallenges == null) {
              throw new JsonParseException("Nie udało się odczytać wyzwań użytkownika", null);
            }
          } catch (Exception e) {
            Log.e(TAG, "Nie udało się przetworzyć statusów lub kroków użytkownika", e);
            pool.shutdown();
            mPendingRequest = false;
            mCallback.onError(null);
            return;
          }

          final ContentResolver cr = mActivity.getContentResolver();
          final List<ContentProviderOperation> ops = new CopyOnWriteArrayList<ContentProviderOperation>();
          final CountDownLatch latch = new CountDownLatch(userChallenges.size());

          for (int i = 0; i < userChallenges.size(); i++) {
            int key = userChallenges.keyAt(i);
            final List<UserChallengeStep> ucsList = userChallenges.get(key);
            // get the object by the key.
            final int userChallengeId = key;
            Uri challengeUri = ChallengeContract.Challenge.CONTENT_URI.buildUpon().appendEncodedPath(String.valueOf(userChallengeId)).build();
            // The cached challenge counts as current only when exactly one row has this id and the
            // updated_at from the status response. Otherwise it is fetched again from the server
            // before its steps are stored.
            Cursor cursor = searchForChallengeInDatabase(statusChallenges, cr, userChallengeId, challengeUri);
            if (cursor == null || cursor.getCount() != 1) {
              pool.submit(getChallengeRunnable(cr, ops, latch, userChallengeId, ucsList));
            } else {
              cursor.moveToFirst();
              makeChallengeTaken(ops, challengeUri, cursor);
              pool.submit(getUserChallengeRunnable(cr, ops, latch, ucsList));
            }
            // The cursor is only needed to read meta_user_item in makeChallengeTaken, so it is
            // closed on each pass.
            if (cursor != null) {
              cursor.close();
            }
          }
          try {
            pool.submit(getFinallizingRunnable(cr, ops, latch, pool));
          } catch (Exception e) {
            Log.e(TAG, "Nie udało się dodać kroków użytkownika do bazy danych", e);
          }
        } else {
          mCallback.onError(mError);
          mPendingRequest = false;
        }
      }
    }

    /**
     * The updated_at value comes from the status map under the same challenge id. An id missing
     * from that map passes String.valueOf(null), that is the text "null", as the argument.
     */
    private Cursor searchForChallengeInDatabase(SparseArray<Long> statusChallenges, final ContentResolver cr, final int userChallengeId,
        Uri challengeUri) {
      String[] projection = { "_id", "updated_at", "meta_user_item" };
      String selection = "updated_at==?";
      Long updatedAt = statusChallenges.get(userChallengeId);
      String[] selectionArgs = { String.valueOf(updatedAt) };
      Cursor cursor = cr.query(challengeUri, projection, selection, selectionArgs, null);
      return cursor;
    }

    /**
     * Queues the update only when the stored value is 0, so rows already marked are not rewritten.
     */
    private void makeChallengeTaken(List<ContentProviderOperation> ops, Uri challengeUri, Cursor data) {
      int takenValue = data.getInt(META_USER_ITEM_COLUMN);
      if (takenValue == 0) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(challengeUri);
        builder.withValue("meta_user_item", 1);
        ops.add(builder.build());
      }
    }

    private Runnable getUserChallengeRunnable(final ContentResolver cr, final List<ContentProviderOperation> ops, final CountDownLatch latch,
        final List<UserChallengeStep> ucsList) {
      return new Runnable() {
        @Override
        public void run() {
          addUserChallengeSteps(cr, ops, ucsList);
          latch.countDown();
        }
      };
    }

    /**
     * The challenge request is built on a pool thread but executed from the UI thread. If the
     * server returns an error, the latch still counts down and nothing is queued, so that
     * challenge and its steps are left out of this batch.
     */
    private Runnable getChallengeRunnable(final ContentResolver cr, final List<ContentProviderOperation> ops, final CountDownLatch latch,
        final int userChallengeId, final List<UserChallengeStep> ucsList) {
      return new Runnable() {
        @Override
        public void run() {
          final Request challangeRequest = Request.newGetChallengeRequest(mUsersResponse.getSession(), userChallengeId, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
              HelloRequestError error = response.getError();
              if (error == null) {
                Challenge challenge = handleChallengeResponse(response);
                addChallengeFromUser(cr, ops, challenge);
                addUserChallengeSteps(cr, ops, ucsList);
              }
              latch.countDown();
            }

          });

          mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
              challangeRequest.executeAsync();
            }
          });
        }
      };
    }

    /**
     * Runs after all other tasks were submitted. The result of await is ignored, so after the
     * timeout whatever sits in ops is applied anyway. ops is a CopyOnWriteArrayList because
     * several pool threads append to it at once. It is copied into an ArrayList because applyBatch
     * takes one. mPendingRequest is cleared even when the batch fails. The callback gets the
     * number of operations, delivered on the UI thread.
     */
    private Runnable getFinallizingRunnable(final ContentResolver cr, final List<ContentProviderOperation> ops, final CountDownLatch latch,
        final ExecutorService pool) {
      return new Runnable() {
        @Override
        public void run() {
          try {
            latch.await(TIMEOUT, TimeUnit.MILLISECONDS);
            ArrayList<ContentProviderOperation> toPersist = new ArrayList<ContentProviderOperation>();
            toPersist.addAll(ops);
            cr.applyBatch("pl.hellozdrowie", toPersist);
          } catch (Exception e) {
            Log.e(TAG, "Nie udało się dodać kroków użytkownika do bazy danych", e);
          }
          mPendingRequest = false;
          mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mCallback.onCompleted(ops.size());
            }
          });
          // Shutting down lets the other tasks finish and then releases the pool's threads. The
          // pool is created fresh for each sync.
          pool.shutdown();
        }
      };
    }

    /**
     * Runs on a pool thread, reading the status response stored by the status callback.
     */
    private Callable<SparseArray<Long>> getStatusCallable() {
      Callable<SparseArray<Long>> statusProcess = new Callable<SparseArray<Long>>() {
        @Override
        public SparseArray<Long> call() throws Exception {
          return handleResponseStatusChallenges(mStatusesResponse);
        }
      };
      return statusProcess;
    }

    private Callable<SparseArray<List<UserChallengeStep>>> getUsersCallable() {
      Callable<SparseArray<List<UserChallengeStep>>> usersProcess = new Callable<SparseArray<List<UserChallengeStep>>>() {
        @Override
        public SparseArray<List<UserChallengeStep>> call() throws Exception {
          return handleResponseUserChallenges(mUsersResponse);
        }
      };
      return usersProcess;
    }
  }
}
