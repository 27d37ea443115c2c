/*
 * Loads the engine's UGDS tracks on one background thread and exposes a flag telling callers
 * whether a load has finished.
 */
package com.quanotra.EML.Outdoor;

import android.util.Log;

import com.quanotra.EML.Engine;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultitrailNavigation {
    /**
     * Volatile, so callers of isReady see the value that the loader thread sets.
     */
    private static volatile boolean sIsReady = false;

    /**
     * Single shared loader thread, so track loads run one at a time.
     */
    private static final ExecutorService sLoader = Executors.newSingleThreadExecutor();

    public static void prepare(final Engine engine, boolean force) {
        if(engine == null)
            throw new IllegalArgumentException("engine must be not null");
        // Without force, a load that has already completed is not repeated. Each call made while a
        // load is still pending queues another load, and the queued loads run one after another.
        if (isReady() && !force) {
            Log.d("multitrail", "track already loaded");
            return;
        }

        Log.d("multitrail", "run");
        sLoader.submit(new Runnable() {
            @Override
            public void run() {
                int rc = engine.loadUGDSTracks();
                Log.d("multitrail",
                        String.format(Locale.getDefault(), "prepare completed: %d", rc));
                // Set after every load regardless of rc and never reset, so isReady stays true
                // during a forced reload.
                sIsReady = true;
            }
        });
    }

    public static boolean isReady() {
        return sIsReady;
    }

    private static native int load(final Engine engine);
}
