/*
 * Loads image URIs into ImageViews through three tiers. loadImage hashes the URI into a key, tags
 * the view with the URI and shows a memory hit at once. Otherwise a pool of three threads runs
 * fetch, which takes the bytes from the persistence cache, the app's assets or HTTP, stores asset
 * and downloaded bytes on disk and decodes them. The decoded bitmap goes into the memory cache and
 * is posted to the main thread, where it is shown only if the view's tag still equals the URI. The
 * memory cache is read on the main thread and written from the pool threads.
 */
package pl.velvilin.hellozdrowie.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews: from memory, else from the file cache, else over HTTP in the
 * background. The ImageView is tagged with the requested URI, so a late result for a view that
 * has since been given another image is dropped.
 */
public class HttpImageManager {

    private static final String TAG = "HttpImageManager";
    /** Images are scaled down by powers of two until neither side is larger. */
    private static final int MAX_SIZE = 1024;
    /**
     * Connect and read timeout in milliseconds, used for each of the two.
     */
    private static final int TIMEOUT = 15000;
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final IBitmapCache mMemoryCache;
    private final IBitmapCache mPersistence;
    /**
     * At most three fetches run at a time; further requests wait in the executor's queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    /**
     * Results are posted here because ImageViews may only be touched on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public HttpImageManager(IBitmapCache memoryCache, IBitmapCache persistence) {
        mMemoryCache = memoryCache;
        mPersistence = persistence;
    }

    /**
     * A memory cache holding up to an eighth of the heap in bitmaps, least recently used first out.
     */
    public static IBitmapCache createDefaultMemoryCache() {
        // maxMemory is in bytes, so the limit is in bytes as well, matching sizeOf. With a 64 MB
        // heap the cache holds up to 8 MB of bitmaps, for example two 1024×1024 ARGB_8888 images
        // of 4 MB each. LruCache is synchronized, so puts from the pool threads and reads on the
        // main thread can share it.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Size in bytes is row bytes times height. A 500×400 ARGB_8888 bitmap has 2000 row
                // bytes, so it weighs 800000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        return new IBitmapCache() {
            @Override
            public boolean exists(String key) {
                // exists goes through get, which also counts as a use and moves the entry to the
                // most recently used end.
                return cache.get(key) != null;
            }

            @Override
            public void storeData(String key, Object data) {
                cache.put(key, (Bitmap) data);
            }

            @Override
            public Bitmap loadData(String key) {
                return cache.get(key);
            }

            @Override
            public void invalidate(String key) {
                cache.remove(key);
            }

            @Override
            public void clear() {
                cache.evictAll();
            }
        };
    }

    public void loadImage(final LoadRequest request) {
        final String key = keyOf(request.mUri);
        // The tag is set before any early return. A background result still pending for the view's
        // previous URI then finds a different tag and is dropped.
        request.mImageView.setTag(request.mUri);
        Bitmap cached = mMemoryCache.loadData(key);
        if (cached != null) {
            // A memory hit is shown synchronously on the calling thread, so loadImage has to be
            // called on the main thread.
            request.show(cached);
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // fetch returns null on any failure, and then nothing is cached or posted.
                final Bitmap bitmap = fetch(key, request);
                if (bitmap != null) {
                    mMemoryCache.storeData(key, bitmap);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This check is repeated on the main thread. If loadImage ran again
                            // for this view with another URI, the tag no longer matches, and this
                            // bitmap is only kept in memory for later use.
                            if (request.mUri.equals(request.mImageView.getTag())) {
                                request.show(bitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    private Bitmap fetch(String key, LoadRequest request) {
        // On a disk hit, the stored bytes are decoded but not written again.
        if (mPersistence.exists(key)) {
            return mPersistence.loadData(key);
        }
        Uri uri = request.mUri;
        try {
            // Photos bundled with the app are read from its assets.
            String path = uri.toString();
            byte[] data = path.startsWith(ASSET_PREFIX)
                    ? read(request.mImageView.getContext().getAssets().open(path.substring(ASSET_PREFIX.length())))
                    : download(uri);
            // The raw bytes are stored before decoding, so the disk keeps the full image. Every
            // decode, whether from the network or from disk, then applies the same downscaling.
            mPersistence.storeData(key, data);
            return decode(data);
        } catch (IOException e) {
            // The placeholder stays.
            Log.w(TAG, "Cannot load " + uri, e);
            return null;
        }
    }

    private static byte[] download(Uri uri) throws IOException {
        // openConnection can return a non-HTTP connection for other schemes. Only HTTP connections
        // get the status check and the disconnect.
        URLConnection connection = new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            // Any status other than 200, including a redirect the connection did not follow,
            // becomes an IOException, which fetch logs.
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode());
            }
            return read(connection.getInputStream());
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Reads to the end of the stream and always closes it, even when reading fails. It is
     * package-visible so the file cache can reuse it.
     */
    static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Decodes image bytes, scaled down so that neither side exceeds MAX_SIZE.
     */
    static Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the dimensions into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        // The sample doubles until both divided sides fit. For a 3000×2000 image, 3000/2 gives
        // 1500, which is still above 1024; with 4 the sides are 750 and 500, so the bitmap decodes
        // at about 750×500. Images up to 1024 on each side keep a sample of 1. If the bounds pass
        // fails, outWidth and outHeight are -1, and the sample stays 1.
        while (options.outWidth / sample > MAX_SIZE || options.outHeight / sample > MAX_SIZE) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        // Returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * The cache key of a URI, also used as its file name: the hex MD5 of the URI.
     */
    static String keyOf(Uri uri) {
        try {
            // The 16 MD5 bytes become 32 lowercase hex characters, two per byte.
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.toString().getBytes("UTF-8"));
            StringBuilder key = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so the byte 0x0a becomes 0a. A negative byte is
                // formatted as unsigned, so -1 gives ff.
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide both MD5 and UTF-8, so these catches are not
            // expected to run. They turn the checked exceptions into unchecked ones.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class LoadRequest {

        private final Uri mUri;
        private final ImageView mImageView;
        private final boolean mForceCrop;

        public LoadRequest(Uri uri, ImageView target) {
            this(uri, target, false);
        }

        /**
         * With forceCrop, the image is shown cropped to fill the view.
         */
        public LoadRequest(Uri uri, ImageView target, boolean forceCrop) {
            mUri = uri;
            mImageView = target;
            mForceCrop = forceCrop;
        }

        private void show(Bitmap bitmap) {
            // Only CENTER_CROP is ever set here. Without forceCrop, the view keeps whatever scale
            // type it already had.
            if (mForceCrop) {
                mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            mImageView.setImageBitmap(bitmap);
        }
    }
}
