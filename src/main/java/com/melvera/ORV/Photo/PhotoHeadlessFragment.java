package com.melvera.ORV.Photo;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Supports photo cashing
 */
public class PhotoHeadlessFragment extends Fragment {

    /**
     * Holds bitmaps keyed by string and measured in kilobytes. It is created in onCreate, so it
     * stays null before then.
     */
    private LruCache<String, Bitmap> mBitmapCash = null;
    /**
     * ConcurrentHashMap rejects null keys and null values.
     */
    private final Map<String, String> mVideoPathCash = new ConcurrentHashMap<String, String>();
    private boolean mIsFirstRequestDone;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Tell the framework to try to keep this fragment around
        // during a configuration change
        super.onCreate(savedInstanceState);
        // Retained, so both caches survive configuration changes.
        setRetainInstance(true);

        // Heap limit in kilobytes, with a tenth of it given to bitmaps. For example a 64 MB heap
        // is 65536 KB, which gives a 6553 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 10;
        mBitmapCash = new LruCache<String, Bitmap>(cacheSize){
            // Must use the same unit, kilobytes, as cacheSize. A bitmap under 1 KB counts as 0.
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of bytes.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };

    }

    /**
     * Adds bitmap to global cash
     *
     * @param key    bitmap key
     * @param bitmap bitmap itself
     */
    public void putToCash(final String key, final Bitmap bitmap) {
        mBitmapCash.put(key, bitmap);
    }

    /**
     * Gets to global cash
     *
     * @param key bitmap key
     * @return bitmap itself
     */
    public Bitmap getFromCash(final String key) {
        // Returns null when the key is missing or has been evicted.
        return mBitmapCash.get(key);
    }

    /**
     * Clears all cash
     */
    public void clearCash() {
        mBitmapCash.evictAll();
    }

    /**
     * Gets photos readiness
     *
     * @return true - is something is already loaded
     */
    public boolean getFirstRequest() {
        return mIsFirstRequestDone;
    }

    /**
     * Fires that frist request has been completed
     */
    public void setFirstRequestDone() {
        mIsFirstRequestDone = true;
    }

    /**
     * Gets path to video file in cash
     */
    public String getVideoPath(final String key) {
        return mVideoPathCash.get(key);
    }

    /**
     * Saves path to video file in cash
     */
    public void setVideoPath(final String key, final String value) {
        mVideoPathCash.put(key, value);
    }

}
