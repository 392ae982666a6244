/*
 * Turns one parsed Challenge, with its steps and related articles, into content provider
 * operations appended to a caller-owned list, which the caller later applies as a batch. Nothing
 * is written here; each challenge, step and related-article row is first queried so the provider's
 * current state decides between an insert and an update. Operations already queued in the same
 * list are not visible to these queries. The three public-facing entry points differ only in which
 * flag column they set to 1.
 */
package pl.velvilin.hellozdrowie.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.List;

import pl.velvilin.hellozdrowie.model.Challenge;
import pl.velvilin.hellozdrowie.model.ChallengeStep;
import pl.velvilin.hellozdrowie.model.RelatedArticle;
import pl.velvilin.hellozdrowie.provider.ChallengeContract;
import pl.velvilin.hellozdrowie.provider.RelatedArticlesContract;

public abstract class BaseChallengesDAO extends ContentDAO {
    public static final String TAG = "BaseChallengesDAO";

    /**
     * Queues the challenge row, then its steps, then its related articles, in that order. Any
     * exception from these builders is logged and swallowed, so ops may end up with only the
     * operations queued before the failure. publicate_at is read before the try, so it is returned
     * whether or not building succeeded.
     */
    protected static long addChallenge(ContentResolver cr,
            List<ContentProviderOperation> ops, Challenge challenge,
            boolean mine, boolean isTop10, boolean isListQuery) {
        int challengeId = challenge.id;
        long publicateAt = challenge.publicate_at;
        String url = challenge.url;
        try {
            addChallengeOperation(cr, ops, challenge, mine, isTop10, isListQuery);
            addChallengeStepOperations(cr, ops, challenge.challengeSteps, challengeId, url);
            addRelatedOperations(cr, ops, challenge.related, challengeId);
        } catch (Exception e) {
            Log.e(TAG, "Exception occured while parsing an challenge with id: " + challengeId, e);
        }
        return publicateAt;
    }

    /**
     * Sets only meta_user_item, leaving the top-10 and list flags untouched.
     */
    protected static long addChallengeFromUser(ContentResolver cr,
            List<ContentProviderOperation> ops, Challenge challenge) {
        return addChallenge(cr, ops, challenge, true, false, false);
    }

    /**
     * Sets only is_top10.
     */
    protected static long addChallengeFromTop10 (ContentResolver cr,
            List<ContentProviderOperation> ops, Challenge challenge) {
        return addChallenge(cr, ops, challenge, false, true, false);
    }

    /**
     * Sets only meta_visible_on_list.
     */
    protected static long addChallengeFromList (ContentResolver cr,
            List<ContentProviderOperation> ops, Challenge challenge) {
        return addChallenge(cr, ops, challenge, false, false, true);
    }

    private static void addChallengeOperation(ContentResolver cr,
            List<ContentProviderOperation> ops,
            Challenge challenge, boolean mine, boolean isTop10, boolean isListQuery) {
        int challengeId = challenge.id;
        Cursor c = null;
        ContentProviderOperation.Builder builder = null;
        Uri challengeUri = ContentUris.withAppendedId(ChallengeContract.Challenge.CONTENT_URI, challengeId);
        try {
            // Querying the id-suffixed URI decides the operation: zero rows means insert with an
            // explicit _id, otherwise update selected by _id.
            c = cr.query(challengeUri, null, null, null, null);
            // With a null cursor no builder is made, so the challenge row is skipped while
            // addChallenge still queues its steps and related articles.
            if (c != null) {
                if (c.getCount() == 0) {
                    builder = ContentProviderOperation.newInsert(ChallengeContract.Challenge.CONTENT_URI);
                    // The server id becomes the local _id, so later withAppendedId lookups find
                    // this row.
                    builder.withValue("_id", challengeId);
                } else {
                    builder = ContentProviderOperation.newUpdate(ChallengeContract.Challenge.CONTENT_URI);
                    builder.withSelection("_id=?", new String[] {String.valueOf(challengeId)});
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (builder != null) {
            builder.withValue("slug", challenge.slug);
            builder.withValue("url", challenge.url);
            builder.withValue("title", challenge.title);
            builder.withValue("lead", challenge.lead);
            builder.withValue("description", challenge.description);
            // photo_url is written only when a photo exists, so an update without a photo keeps
            // the stored URL; the _mid variant turns a.jpg into a_mid.jpg.
            if (challenge.photo != null) {
                String photo = getPhotoUrl(challenge.photo, TYPE_MID);
                builder.withValue("photo_url", photo);
            }
            builder.withValue("difficulty", challenge.difficulty);
            builder.withValue("steps", challenge.steps);
            builder.withValue("duration", challenge.duration);
            builder.withValue("publicate_at", challenge.publicate_at);
            builder.withValue("updated_at", challenge.updated_at);

            // Flags are only ever written as 1, never 0, so an update keeps flags set by earlier
            // fetches: a challenge stored by a list query and later fetched as top 10 ends with
            // both meta_visible_on_list and is_top10 at 1.
            if (mine) {
                builder.withValue("meta_user_item", 1);
            }
            if (isTop10) {
                builder.withValue("is_top10", 1);
            }
            if (isListQuery) {
                builder.withValue("meta_visible_on_list", 1);
            }
            ops.add(builder.build());
        }
    }

    /**
     * Same insert-or-update choice per step, keyed by step id, with each step also storing its
     * parent challenge id and URL. A null list throws in the for-each, which addChallenge catches.
     */
    private static void addChallengeStepOperations(ContentResolver cr, 
            List<ContentProviderOperation> ops,
            List<ChallengeStep> challengeSteps, int challengeId, String challengeUrl) {
        Cursor c = null;
        for (ChallengeStep challengeStep : challengeSteps) {
            int stepId = challengeStep.id;
            ContentProviderOperation.Builder builder = null;
            Uri stepUri = ContentUris.withAppendedId(ChallengeContract.ChallengeStep.CONTENT_URI, stepId);
            try {
                c = cr.query(stepUri, null, null, null, null);
                if (c != null) {
                    if (c.getCount() == 0) {
                        builder = ContentProviderOperation.newInsert(ChallengeContract.ChallengeStep.CONTENT_URI);
                        builder.withValue("_id", stepId);
                    } else {
                        builder = ContentProviderOperation.newUpdate(ChallengeContract.ChallengeStep.CONTENT_URI);
                        builder.withSelection("_id=?", new String[] {String.valueOf(stepId)});
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            if (builder != null) {
                builder.withValue("challenge_id", challengeId);
                builder.withValue("challenge_url", challengeUrl);
                builder.withValue("name", challengeStep.name);
                builder.withValue("description", challengeStep.description);
                builder.withValue("time_interval", challengeStep.timeInterval);
                builder.withValue("position", challengeStep.position);

                // video is written only when present, so an update without one keeps the stored
                // value.
                String stepVideoUrl = challengeStep.video;
                if (stepVideoUrl != null) {
                    builder.withValue("video", stepVideoUrl);
                }
                ops.add(builder.build());
            }
        }
    }

    /**
     * References carry no id of their own here, so an existing row is matched by target article id
     * and title, either unattached (challenge_id NULL) or already attached to this challenge.
     */
    private static void addRelatedOperations(ContentResolver cr,
            List<ContentProviderOperation> ops, List<RelatedArticle> related, int challengeId) {
        Cursor c = null;
        for (RelatedArticle relatedArticle : related) {
            int targetArticleId = relatedArticle.id;
            String title = relatedArticle.title;
            ContentProviderOperation.Builder builder = null;
            String selection = "target_article_id=? AND " +
                    "target_article_title=? AND " +
                    "(challenge_id IS NULL OR challenge_id=?)";
            String[] selectionArgs = new String[]{ String.valueOf(targetArticleId), title, String.valueOf(challengeId) };
            try {
                c = cr.query(RelatedArticlesContract.ArticleReference.CONTENT_URI, new String[] {"_id"}, selection, selectionArgs, null);
                if (c != null) {
                    // Only the first matching row is updated, and the update sets nothing but
                    // challenge_id; title, type and photo are written only on insert.
                    if (c.moveToNext()) {
                        builder = ContentProviderOperation.newUpdate(RelatedArticlesContract.ArticleReference.CONTENT_URI);
                        builder.withSelection("_id=?", new String[] { String.valueOf(c.getLong(0)) });
                    } else {
                        builder = ContentProviderOperation.newInsert(RelatedArticlesContract.ArticleReference.CONTENT_URI);
                        builder.withValue("target_article_id", targetArticleId);
                        builder.withValue("target_article_title", title);
                        builder.withValue("target_article_type_id", relatedArticle.typeId);
                        if (relatedArticle.photo != null) {
                            // Related articles use the _small variant, e.g. b.png becomes
                            // b_small.png.
                            String photo = ContentDAO.getPhotoUrl(relatedArticle.photo, ContentDAO.TYPE_SMALL);
                            builder.withValue("target_article_photo_url", photo);
                        }
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            if (builder != null) {
                // Set on both branches, which attaches a previously unattached reference row to
                // this challenge.
                builder.withValue("challenge_id", challengeId);
                ops.add(builder.build());
            }
        }
    }
}
