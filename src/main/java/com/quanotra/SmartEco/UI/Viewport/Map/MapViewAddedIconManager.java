package com.quanotra.SmartEco.UI.Viewport.Map;

import android.util.SparseArray;

import com.quanotra.EML.MapViewport;

import java.util.ArrayList;
import java.util.List;

/**
 * The icons added to a map. It keeps them so they can be put on every viewport the renderer
 * creates. Changes are applied to the viewport as viewport operations; those made between
 * beginTransaction and endTransaction are posted together, so they reach the same frame.
 */
final class MapViewAddedIconManager {

    private final MapViewInternalState mState;
    /** The added icons by the id handed out for them. */
    private final SparseArray<MapIcon> mIcons = new SparseArray<MapIcon>();
    /** The viewport's icon id for each added icon that is on the current viewport. */
    private final SparseArray<Integer> mViewportIconIds = new SparseArray<Integer>();
    private int mLastId = 0;
    private int mTransactionDepth = 0;
    private final List<MapViewInternalState.ViewportOperation> mTransactionOperations =
            new ArrayList<MapViewInternalState.ViewportOperation>();

    MapViewAddedIconManager(final MapViewInternalState state) {
        mState = state;
    }

    synchronized void beginTransaction() {
        ++mTransactionDepth;
    }

    /**
     * Posts the operations collected since the outermost beginTransaction.
     */
    synchronized void endTransaction() {
        if (mTransactionDepth > 0 && --mTransactionDepth == 0 && !mTransactionOperations.isEmpty()) {
            mState.postViewportOperations(new ArrayList<MapViewInternalState.ViewportOperation>(mTransactionOperations));
            mTransactionOperations.clear();
        }
    }

    /**
     * @return the id to remove the icon with
     */
    synchronized int addIcon(final MapIcon mapIcon) {
        final int id = ++mLastId;
        mIcons.put(id, mapIcon);
        post(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport viewport) {
                putOnViewport(viewport, id);
            }
        });
        return id;
    }

    synchronized void removeIcon(final int id) {
        mIcons.remove(id);
        post(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport viewport) {
                takeFromViewport(viewport, id);
            }
        });
    }

    synchronized ArrayList<MapIcon> getAddedIcons() {
        final ArrayList<MapIcon> icons = new ArrayList<MapIcon>(mIcons.size());
        for (int i = 0; i < mIcons.size(); ++i) {
            icons.add(mIcons.valueAt(i));
        }
        return icons;
    }

    /**
     * Puts every added icon on a newly created viewport.
     */
    synchronized void restoreAllIcons(final MapViewport viewport) {
        mViewportIconIds.clear();
        for (int i = 0; i < mIcons.size(); ++i) {
            putOnViewport(viewport, mIcons.keyAt(i));
        }
    }

    /**
     * Takes every icon off a viewport that is about to be destroyed.
     */
    synchronized void removeAllIcons(final MapViewport viewport) {
        for (int i = 0; i < mViewportIconIds.size(); ++i) {
            viewport.removeSpecialIcon(mViewportIconIds.valueAt(i));
        }
        mViewportIconIds.clear();
    }

    private void post(final MapViewInternalState.ViewportOperation operation) {
        if (mTransactionDepth > 0) {
            mTransactionOperations.add(operation);
        } else {
            mState.postViewportOperation(operation);
        }
    }

    /**
     * An icon removed before its operation ran, or already put on the viewport by
     * restoreAllIcons, is skipped.
     */
    private synchronized void putOnViewport(final MapViewport viewport, final int id) {
        final MapIcon icon = mIcons.get(id);
        if (icon != null && mViewportIconIds.get(id) == null) {
            mViewportIconIds.put(id, icon.addToViewport(viewport));
        }
    }

    private synchronized void takeFromViewport(final MapViewport viewport, final int id) {
        final Integer viewportIconId = mViewportIconIds.get(id);
        if (viewportIconId != null) {
            viewport.removeSpecialIcon(viewportIconId);
            mViewportIconIds.remove(id);
        }
    }
}
