package pl.velvilin.hellozdrowie.image;

import android.graphics.Bitmap;

/**
 * String-keyed image cache. exists answers without loading the data, and after invalidate it
 * returns false for that key. loadData returns null when nothing is stored for the key.
 */
public interface IBitmapCache {

    /**
     * Checks if data for a specified key exists but without loading
     * it into memory
     * 
     * @param key
     *            The identifier for the data
     * @return Returns true if data for a specified key exists in the cache
     */
    public boolean exists(String key);

    /**
     * Stores a data object with the specified key in the cache
     * 
     * @param key
     *            The key
     * @param data
     *            The data object
     */
    public void storeData(String key, Object data);

    /**
     * Load a data object with the specified key from the cache
     * 
     * @param key
     *            The key
     * @return <code>Bitmap</code> object or null if no image is stored for
     *         that key.
     */
    public Bitmap loadData(String key);

    /**
     * Mark data as invalid so that calls to <code>exists(key)</code> return
     * false.
     * 
     * @param key
     *            The key
     */
    public void invalidate(String key);

    /**
     * Clears the entire cache
     */
    public void clear();

}
