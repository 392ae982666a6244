/*
 * Disk layer of the image cache; each key is used directly as a file name inside an images folder.
 * storeData writes the raw bytes to a .part file and renames it into place, so exists and loadData
 * only see complete files. loadData decodes through HttpImageManager's read and decode and gives
 * null for a missing or unreadable file. invalidate and clear delete files and ignore any failure.
 */
package pl.velvilin.hellozdrowie.image;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps downloaded image bytes as one file per key in a folder under the given directory.
 */
public class FileSystemPersistenceCache implements IBitmapCache {

    private static final String TAG = "FileSystemPersistenceCache";

    private final File mDir;

    public FileSystemPersistenceCache(String baseDirAbsolutePath) {
        mDir = new File(baseDirAbsolutePath, "images");
    }

    private File file(String key) {
        return new File(mDir, key);
    }

    @Override
    public boolean exists(String key) {
        return file(key).isFile();
    }

    /**
     * Stores downloaded image bytes (a byte[]) as they are.
     */
    @Override
    public void storeData(String key, Object data) {
        // Returns quickly when the folder already exists; the first store creates it.
        mDir.mkdirs();
        File target = file(key);
        File part = new File(mDir, key + ".part");
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                out.write((byte[]) data);
            } finally {
                out.close();
            }
            // If the rename fails, the .part file is removed, so a failed store leaves no stray
            // file behind.
            if (!part.renameTo(target)) {
                part.delete();
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot store " + key, e);
            part.delete();
        }
    }

    @Override
    public Bitmap loadData(String key) {
        File source = file(key);
        if (!source.isFile()) {
            return null;
        }
        try {
            // read closes the FileInputStream. decode returns null for bytes BitmapFactory cannot
            // decode, and callers treat that null like a miss.
            return HttpImageManager.decode(HttpImageManager.read(new FileInputStream(source)));
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + key, e);
            return null;
        }
    }

    @Override
    public void invalidate(String key) {
        file(key).delete();
    }

    @Override
    public void clear() {
        // listFiles returns null when the folder does not exist yet, and then there is nothing to
        // clear.
        File[] files = mDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
