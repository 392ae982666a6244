/*
 * Tests the app's content provider through the application's ContentResolver under Robolectric.
 * The tests cover inserting, querying, updating and deleting articles, refusing columns a route
 * does not allow, atomic batches that notify observers once, and the challenges seeded into a
 * fresh store. Every test starts with AppStatics.reset() so no static state carries over from an
 * earlier test.
 */
package pl.velvilin.hellozdrowie.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

import pl.velvilin.hellozdrowie.AppStatics;

@RunWith(RobolectricTestRunner.class)
public class HZProviderTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
        // The resolver is taken after the reset so it works against the fresh state.
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * All fields derive from the id, e.g. id 5 gives slug "artykul-5" and publicate_at 1005;
     * type_id is left out on purpose.
     */
    private static ContentValues article(int id, String title) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("slug", "artykul-" + id);
        values.put("url", "http://www.portal.example/artykul-" + id);
        values.put("title", title);
        values.put("lead", "Lead " + id);
        values.put("publicate_at", 1000L + id);
        values.put("updated_at", 1000L + id);
        return values;
    }

    /**
     * Returns the row count and closes the cursor in every case.
     */
    private int count(Uri uri) {
        Cursor c = mResolver.query(uri, new String[] { "_id" }, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void insertQueryUpdateDeleteArticle() {
        Uri uri = mResolver.insert(ArticleContract.Article.CONTENT_URI, article(5, "Pierwszy"));
        // The id in the returned URI is the _id that was inserted.
        assertEquals(5, ContentUris.parseId(uri));

        Cursor c = mResolver.query(ArticleContract.Article.CONTENT_URI, new String[] { "_id", "title", "type_id" },
                "_id=?", new String[] { "5" }, null);
        assertEquals(3, c.getColumnCount());
        assertTrue(c.moveToFirst());
        assertEquals("Pierwszy", c.getString(1));
        // type_id was never set, yet it reads 1, a default filled on insert.
        assertEquals(1, c.getInt(2));
        c.close();

        ContentValues change = new ContentValues();
        change.put("title", "Zmieniony");
        assertEquals(1, mResolver.update(ArticleContract.Article.CONTENT_URI, change, "_id=?", new String[] { "5" }));
        // The item URI with the appended id selects the same row as the "_id=?" selection.
        c = mResolver.query(ContentUris.withAppendedId(ArticleContract.Article.CONTENT_URI, 5), new String[] { "title" },
                null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Zmieniony", c.getString(0));
        c.close();

        assertEquals(1, mResolver.delete(ArticleContract.Article.CONTENT_URI, "_id=?", new String[] { "5" }));
        assertEquals(0, count(ArticleContract.Article.CONTENT_URI));
    }

    @Test
    public void queryRefusesColumnOutsideTheRoute() {
        try {
            mResolver.query(ArticleContract.Article.CONTENT_URI, new String[] { "password" }, null, null, null);
            // Reached only if the query accepts the unknown column.
            fail("an unknown column must be refused");
        } catch (IllegalArgumentException expected) {
            // The error message names the refused column.
            assertTrue(expected.getMessage().contains("password"));
        }
    }

    @Test
    public void applyBatchIsAllOrNothingAndNotifiesOnce() throws Exception {
        // A one-element array lets the anonymous observer increment a count that the test then
        // reads.
        final int[] changes = new int[1];
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        };
        // Passing true also counts changes on URIs below the article URI.
        mResolver.registerContentObserver(ArticleContract.Article.CONTENT_URI, true, observer);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(ArticleContract.Article.CONTENT_URI).withValues(article(1, "A")).build());
        ops.add(ContentProviderOperation.newInsert(ArticleContract.Article.CONTENT_URI).withValues(article(2, "B")).build());
        mResolver.applyBatch(HZContract.AUTHORITY, ops);
        // Observer callbacks run on the main looper, so it is idled before the count is checked.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, count(ArticleContract.Article.CONTENT_URI));
        // Two inserts in one batch give a single change notification.
        assertEquals(1, changes[0]);

        // The second insert repeats an existing _id: nothing of the batch may stay.
        ops.clear();
        ops.add(ContentProviderOperation.newInsert(ArticleContract.Article.CONTENT_URI).withValues(article(3, "C")).build());
        // Both favourite inserts use _id 1, so the third operation fails.
        ops.add(ContentProviderOperation.newInsert(ArticleContract.ArticleFavorite.CONTENT_URI).withValue("_id", 1).build());
        ops.add(ContentProviderOperation.newInsert(ArticleContract.ArticleFavorite.CONTENT_URI).withValue("_id", 1).build());
        try {
            mResolver.applyBatch(HZContract.AUTHORITY, ops);
            fail("the repeated favourite must fail the batch");
        } catch (OperationApplicationException expected) {
            // expected
        }
        // Article 3 from the failed batch was rolled back, so the counts are still 2 articles and
        // no favourites.
        assertEquals(2, count(ArticleContract.Article.CONTENT_URI));
        assertEquals(0, count(ArticleContract.ArticleFavorite.CONTENT_URI));

        // The provider still takes writes after a failed batch.
        mResolver.insert(ArticleContract.ArticleFavorite.CONTENT_URI, favourite(1));
        assertEquals(1, count(ArticleContract.ArticleFavorite.CONTENT_URI));
    }

    private static ContentValues favourite(int id) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        return values;
    }

    @Test
    public void seededChallengesAreListed() {
        Cursor c = mResolver.query(ChallengeContract.Challenge.CONTENT_URI, new String[] { "_id", "title" }, null, null,
                "_id");
        try {
            // A fresh store holds exactly the two seeded challenges, 39 and 40.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(39, c.getInt(0));
            assertEquals("Naucz się chodzić... dużo chodzić! ", c.getString(1));
            c.moveToNext();
            assertEquals(40, c.getInt(0));
            assertFalse(c.moveToNext());
        } finally {
            c.close();
        }
    }
}
