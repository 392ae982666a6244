/*
 * Keeps one lazily created HttpImageManager, backed by the default memory cache and a file cache
 * under the app's cache directory, and loads photos into ImageViews through it. The shorter
 * loadPhoto overloads fill in cropping (on by default) and the default drawable, then call the
 * five-argument form, which shows a placeholder and then either queues a request or shows the
 * default image.
 */
package pl.velvilin.hellozdrowie.image;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

import pl.velvilin.hellozdrowie.R;

public class ImageManagerFactory {
    
    /**
     * Set on the first createManager call and returned by every later one.
     */
    private static HttpImageManager mImageManager;
    
    public static HttpImageManager createManager(Context context){
        if(mImageManager != null){
            return mImageManager;
        }
        
        // The context is used only on this first call, to locate the cache directory.
        File dir = context.getCacheDir();
        HttpImageManager manager = new HttpImageManager(HttpImageManager.createDefaultMemoryCache(),
        new FileSystemPersistenceCache(dir.getAbsolutePath()));
        mImageManager = manager;
        
        return manager;
    }
    
    public static void loadPhoto(Context ctx, ImageView photoView, String photoUriStr){
        loadPhoto(ctx, photoView, true, photoUriStr, R.drawable.default_mid);
    }
    
    public static void loadPhoto(Context ctx, ImageView photoView, boolean forceCrop, String photoUriStr){
        loadPhoto(ctx, photoView, forceCrop, photoUriStr, R.drawable.default_mid);
    }
    
    public static void loadPhoto(Context ctx, ImageView photoView, String photoUriStr, int defaultPhotoResId){
        loadPhoto(ctx, photoView, true, photoUriStr, defaultPhotoResId);
    }
    
    public static void loadPhoto(Context ctx, ImageView photoView, boolean forceCrop, String photoUriStr, int defaultPhotoResId){
        HttpImageManager manager = ImageManagerFactory.createManager(ctx);
        
        // The placeholder is set first so the view does not keep its earlier picture while a
        // request is pending.
        photoView.setImageResource(R.drawable.no_image);
        if(photoUriStr != null){
            // The request pairs the parsed URI with the target view and the crop flag.
            manager.loadImage(new HttpImageManager.LoadRequest(Uri.parse(photoUriStr), photoView, forceCrop));
        } else {
            // A null URI shows the default drawable, centred and unscaled, and starts no request.
            // Clearing the tag drops a late result of an earlier request for this view.
            photoView.setTag(null);
            photoView.setScaleType(ImageView.ScaleType.CENTER);
            photoView.setImageResource(defaultPhotoResId);
        }
    }
}
