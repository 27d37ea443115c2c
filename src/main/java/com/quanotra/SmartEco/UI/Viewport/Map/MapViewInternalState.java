package com.quanotra.SmartEco.UI.Viewport.Map;

import android.util.Log;
import android.util.SparseArray;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Theme;
import com.quanotra.SmartEco.UI.Viewport.ThemeManager;
import com.quanotra.SmartEco.Util.Assert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Groups the variables which hold the internal state of a MapView object.
 */
final class MapViewInternalState {

    /** A logging tag. */
    public static final String LOG_TAG = MapViewInternalState.class.getName();

    /** Interface to query viewport has been initialized. */
    public interface ViewportInitialized {
        /**
         * Called from setViewport each time a non-null viewport is stored, so it fires again after
         * every viewport recreation, not only the first.
         */
        public void onViewportInitialized();
    }

    /** A viewport operation. */
    public abstract static class ViewportOperation {

        /** Flag indicating whether this viewport operation is user data. Such viewport operations are not removed by
         * <code>clearViewportOperations</code>. */
        private boolean mIsUserData;

        /** Constructor. */
        ViewportOperation() {
            // Operations built with this constructor count as user data and survive
            // clearViewportOperations; only those built with false are removed.
            mIsUserData = true;
        }

        /** Constructor. */
        ViewportOperation(boolean isUserData) {
            mIsUserData = isUserData;
        }

        /**
         * Returns whether this viewport operation is user data.
         *
         * @return <code>true</code> if viewport operation is user data, <code>false</code> otherwise
         */
        boolean isUserData() {
            return mIsUserData;
        }

        /**
         * Executes the operation on the viewport object.
         *
         * @param viewport The viewport object
         */
        public abstract void run(MapViewport viewport);
    }

    /**
     * Pairs a persistent operation with an optional reference-counted object. The object is
     * retained when attached and released once by release(), so this descriptor owns one count on
     * it.
     */
    public static class OperationDesc {
        private ViewportOperation mOperation = null;
        private ReferenceCountable mReference = null;
        private boolean mIsUsed = false;

        public  OperationDesc(ViewportOperation op, ReferenceCountable r) {
            mOperation = op;
            mReference = r;
            if( mReference != null )
                mReference.retain();
        }
        public ViewportOperation getOperation() {
            return mOperation;
        }
        public ReferenceCountable getRefObject() {
            return mReference;
        }
        public void setOperation(ViewportOperation op) {
            mOperation = op;
        }
        public void setRefObject(ReferenceCountable r) {
            ReferenceCountable old = mReference;
            mReference = r;
            if( mReference != null )
                mReference.retain();
            if( old != null )
                old.release();
        }
        /**
         * One-way flag, never cleared; once set, runPersistentViewportOperations(false) skips this
         * entry.
         */
        public void setUsed() {
            mIsUsed = true;
        }
        public boolean isUsed() {
            return mIsUsed;
        }
        /**
         * Gives back the retained reference and drops the operation; a second call does nothing
         * because both fields are already null.
         */
        public void release() {
            if( mReference != null ) {
                mReference.release();
                mReference = null;
            }
            mOperation = null;
        }
    }

    /** Trip markers user data. */
    public static final int USER_DATA_TRIP = 100;

    /** Waypoint markers user data. */
    public static final int USER_DATA_WAYPOINTS = 101;

    /** The lock for the viewport object. */
    private final ReentrantLock mLock = new ReentrantLock();

    /** The theme manager. */
    private final ThemeManager mThemeManager;

    /** The camera mode state object. */
    private final CameraModeState mCameraModeState;

    /** The viewport size X. */
    private int mViewportSizeX;

    /** The viewport size Y. */
    private int mViewportSizeY;

    /** The stored map scale. */
    private int mStoredMapScale = 0;

    /** The viewport object. */
    private MapViewport mViewport;

    /** Flag indicating whether a new theme is needed. */
    private boolean mNeedsNewTheme;

    /** The list of pending viewport operations. */
    private final ArrayList<ViewportOperation> mPendingViewportOperations = new ArrayList<ViewportOperation>();

    /** The copy of the pending viewport operations. This dummy object is used to pass out of the
     * <code>mPendingViewportOperations</code> scope in order to prevent dead locks. */
    private final ArrayList<ViewportOperation> mPendingViewportOperationsCopy = new ArrayList<ViewportOperation>();

    /** The persistent viewport operations, keyed by id. */
    private SparseArray<OperationDesc> mPersistentViewportOperations = new SparseArray<OperationDesc>();

    /** Interface to notify when viewport has been initialized. */
    private ViewportInitialized mViewportInitializedListener = null;

    /**
     * Constructor.
     *
     * @param themesPath The themes path
     * @param activeTheme The active theme
     * @param cameraModeStateChangeListener The camera mode state change listener
     */
    public MapViewInternalState(String themesPath, String activeTheme,
            CameraModeState.ChangeListener cameraModeStateChangeListener) {
        mThemeManager = new ThemeManager(themesPath, activeTheme);
        // The viewport lock is handed to the camera mode state, so both share one lock.
        mCameraModeState = new CameraModeState(cameraModeStateChangeListener, mLock);
    }

    /**
     * Destroys the internal state.
     */
    public void destroy() {
        mCameraModeState.destroy();
    }

    /**
     * Locks the viewport and returns upon lock has been acquired. The viewport object must be unlocked using
     * <code>unlockViewport()</code>.
     */
    public void lockViewport() {
        // The lock is reentrant: a thread already holding it may call this again, but every call
        // needs a matching unlockViewport.
        mLock.lock();
    }

    /**
     * Unlocks the viewport.
     */
    public void unlockViewport() {
        mLock.unlock();
    }

    /**
     * Sets the viewport object.
     *
     * @param viewport The viewport object, <code>null</code> if the viewport is to be destroyed
     */
    public void setViewport(MapViewport viewport) {
        mViewport = viewport;
        if(mViewportInitializedListener != null && viewport != null)
            mViewportInitializedListener.onViewportInitialized();
    }

    /**
     * Returns the viewport object. Can be <code>null</code> if viewport has not been created or has been destroyed.
     *
     * @return The viewport object
     */
    public MapViewport getViewport() {
        return mViewport;
    }

    /**
     * Stores the viewport size.
     *
     * @param sizeX The size of the viewport in X
     * @param sizeY The size of the viewport in Y
     */
    public void storeViewportSize(int sizeX, int sizeY) {
        mViewportSizeX = sizeX;
        mViewportSizeY = sizeY;
    }

    /**
     * Returns the viewport size X in pixels.
     *
     * @return The size X
     */
    public int getViewportSizeX() {
        return mViewportSizeX;
    }

    /**
     * Returns the viewport size Y in pixels.
     *
     * @return The size Y
     */
    public int getViewportSizeY() {
        return mViewportSizeY;
    }

    /**
     * Run all pending viewport operations.
     */
    public void runPendingViewportOperations() {
        // Expects a live viewport; the renderer calls this with the viewport lock held.
        Assert.assertNotNull(mViewport);
        boolean needsNewTheme;
        // The pending list and the theme flag are taken in one step. The operations then run
        // outside this monitor, so an operation that posts further work does not block; that work
        // waits for the next call.
        synchronized(mPendingViewportOperations) {
            // Check copy list for emptiness. Otherwise there must be a critical bug in the synchronization of this
            // module where two threads are running this method returning empty list for the 2nd thread
            assert(mPendingViewportOperationsCopy.isEmpty());
            mPendingViewportOperationsCopy.addAll(mPendingViewportOperations);
            mPendingViewportOperations.clear();
            // Reading and clearing together means a theme request made after this block is kept
            // for the next run rather than lost.
            needsNewTheme = mNeedsNewTheme;
            mNeedsNewTheme = false;
        }
        for(ViewportOperation viewportOperation : mPendingViewportOperationsCopy) {
            viewportOperation.run(mViewport);
        }
        mPendingViewportOperationsCopy.clear();
        // A new theme is applied only after all pending operations of this run.
        if(needsNewTheme) {
            synchronized(mThemeManager) {
                Theme theme = mThemeManager.createTheme();
                try {
                    mViewport.setTheme(theme);
                }
                finally {
                    // Released in finally so the created theme is freed even if setTheme throws.
                    theme.release();
                }
            }
        }
    }

    /**
     * Returns the theme manager object.
     *
     * @return The theme manager object
     */
    public ThemeManager getThemeManager() {
        return mThemeManager;
    }

    /**
     * Returns the camera mode state object.
     *
     * @return The camera mode state object
     */
    public CameraModeState getCameraModeState() {
        return mCameraModeState;
    }

    /**
     * Posts a viewport operation to this viewport object.
     *
     * @param viewportOperation The viewport operation to post
     */
    public void postViewportOperation(ViewportOperation viewportOperation) {
        assert(viewportOperation != null);
        synchronized(mPendingViewportOperations) {
            mPendingViewportOperations.add(viewportOperation);
        }
    }

    /**
     * Posts a list of viewport operations to this viewport object at once.
     *
     * @param list The list of viewport operations to post
     */
    public void postViewportOperations(List<ViewportOperation> list) {
        assert(list != null);
        synchronized(mPendingViewportOperations) {
            for(ViewportOperation viewportOperation : list) {
                assert(viewportOperation != null);
                mPendingViewportOperations.add(viewportOperation);
            }
        }
    }

    /**
     * Removes all scheduled viewport operations which are not marked as user data.
     */
    public void clearViewportOperations() {
        synchronized(mPendingViewportOperations) {
            Iterator<ViewportOperation> i = mPendingViewportOperations.iterator();
            while(i.hasNext()) {
                ViewportOperation viewportOperation = i.next();
                // User data operations are kept; everything else queued so far is dropped without
                // running.
                if(!viewportOperation.isUserData()) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Sets whether a new theme is needed.
     *
     * @param needsNewTheme Flag indicating whether a new theme is needed
     */
    public void setNeedsNewTheme(boolean needsNewTheme) {
        synchronized(mPendingViewportOperations) {
            // Guarded by the pending list monitor so it pairs with the read-and-clear in
            // runPendingViewportOperations.
            mNeedsNewTheme = needsNewTheme;
        }
    }

    /**
     * With reinitAll false only entries not yet run are executed; with true every entry runs
     * again, as needed once a new viewport replaces one that had them applied. Entries run in
     * ascending key order.
     */
    public void runPersistentViewportOperations(boolean reinitAll) {
        Assert.assertNotNull(mViewport);
        synchronized(mPersistentViewportOperations) {
            for (int i = 0; i < mPersistentViewportOperations.size(); i++) {
                int key = mPersistentViewportOperations.keyAt(i);
                OperationDesc od = mPersistentViewportOperations.get(key);
                if( od != null ) {
                    ViewportOperation operation = od.getOperation();
                    // Entries without an operation are skipped and stay unused.
                    if (operation != null && (reinitAll || !od.isUsed())) {
                        operation.run(mViewport);
                        od.setUsed();
                    }
                }
            }
        }
    }

    /** Adds a persistent viewport operation. */
    public void insertPersistentViewportOperation(int key, OperationDesc operation) {
        if( operation == null ) {
            Log.w("MapViewInternalState", "insertPers, null operation is found!");
            return;
        }

        synchronized(mPersistentViewportOperations) {
            int index = mPersistentViewportOperations.indexOfKey(key);
            // A duplicate key keeps the existing entry; the passed descriptor is not stored.
            if( index < 0 ) {
                mPersistentViewportOperations.append(key, operation);
            } else {
                Log.w("MapViewInternalState::insertPers", "dublicate operation is found!");
            }
        }
    }

    public void clearPersistentViewportOperations() {
        synchronized(mPersistentViewportOperations) {
            for (int i = 0; i < mPersistentViewportOperations.size(); i++) {
                int key = mPersistentViewportOperations.keyAt(i);
                OperationDesc od = mPersistentViewportOperations.get(key);
                if( od != null ) {
                    // Each descriptor gives back its retained reference before the map is emptied.
                    od.release();
                }
            }
            mPersistentViewportOperations.clear();
        }
    }

    public void storeMapScale(int scale) {
        // Starts at 0, so the first nonzero scale seen by the renderer is reported as a change.
        mStoredMapScale = scale;
    }

    public int getStoredMapScale() {
        return mStoredMapScale;
    }

    public void setViewportInitializedListener(ViewportInitialized l) {
        mViewportInitializedListener = l;
    }
}
