/*
 * Seeds the category table from four parallel resource arrays, where index i of each array
 * describes the same category. Each index becomes one ContentValues, and all of them are written
 * with a single bulkInsert. The assert only runs when Java assertions are enabled. Otherwise, a
 * slug, name or position array shorter than ids throws ArrayIndexOutOfBoundsException inside the
 * loop.
 */
package pl.velvilin.hellozdrowie.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.model.Category;
import pl.velvilin.hellozdrowie.provider.ArticleContract;

public class CategoriesDAO {
    private static final String TAG = "CategoriesDAO";

    public static void init(Context context) {
        ContentResolver cr = context.getContentResolver();
        int[] ids = context.getResources().getIntArray(R.array.categories_ids);
        String[] slugs = context.getResources().getStringArray(R.array.categories_slugs);
        String[] names = context.getResources().getStringArray(R.array.categories_names);
        int[] positions = context.getResources().getIntArray(R.array.categories_positions);
        
        assert (ids.length == slugs.length) && (slugs.length == names.length) && (names.length == positions.length);
        
        int categioriesCount = ids.length;
        ContentValues[] values = new ContentValues[categioriesCount];
        Category category = null;
        
        // The loop length comes from ids alone. Each Category exists only to be converted by
        // getValues.
        for (int i = 0; i < categioriesCount; i++) {
            category = new Category(ids[i], slugs[i], names[i], positions[i]);
            values[i] = getValues(category);
        }
        
        cr.bulkInsert(ArticleContract.Category.CONTENT_URI, values);
    }
    
    private static ContentValues getValues(Category category) {
        ContentValues values = new ContentValues(4);
        // The resource id becomes the row's _id.
        values.put("_id", category.getId());
        values.put("slug", category.getSlug());
        values.put("name", category.getName());
        values.put("position", category.getPosition());
        
        return values;
    }
}
