/*
 * Waits for a route director to finish calculating. It then hands the stored director to the
 * active guidance manager, optionally marks the track start as passed on the engine's location
 * provider, and tears itself down. One shared instance lives in a static field: the constructor
 * sets it, get returns it or creates it, and the end of calculation clears it so that the next get
 * builds a fresh listener. setRouteDirector retains each new director, and each retain is matched
 * by a release either in setRouteDirector or in onRouteCalcFinished.
 */
package com.melvera.ORV.NavigationService.Routing.RouteController;

import com.melvera.ORV.Util.OdUtils;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.EngineManager.EngineManager;

class LocalRouteDirectorListener implements IRouteDirectorListener {

    /**
     * Shared instance. The constructor writes it and onRouteCalcFinished clears it.
     */
    private static LocalRouteDirectorListener mInstanse = null;
    protected RouteDirector mStoredRouteDirector = null;
	private NativeAdapter mAdapter;
	private final boolean mbSetTrackStartPassed;
	private final ActiveGuidanceManager mActiveGuidanceManager;

	/**
	 * Replaces any existing shared instance, even when it was created through get.
	 */
	public LocalRouteDirectorListener(ActiveGuidanceManager activeGuidanceManager, boolean bSetTrackStartPassed) {
		mbSetTrackStartPassed = bSetTrackStartPassed;
		mActiveGuidanceManager = activeGuidanceManager;
        mAdapter = new NativeAdapter(this);
        mInstanse = this;
    }

    /**
     * The track-start flag defaults to false. When an instance already exists, the arguments are
     * ignored and that instance is returned.
     */
    public static LocalRouteDirectorListener get(ActiveGuidanceManager activeGuidanceManager) {
        if (null == mInstanse) {
            mInstanse = new LocalRouteDirectorListener(activeGuidanceManager, false);
        }
        return mInstanse;
    }

    /**
     * bSetTrackStartPassed only takes effect when a new instance is created here.
     */
    public static LocalRouteDirectorListener get(ActiveGuidanceManager activeGuidanceManager, boolean bSetTrackStartPassed) {
        if (null == mInstanse) {
            mInstanse = new LocalRouteDirectorListener(activeGuidanceManager, bSetTrackStartPassed);
        }
        return mInstanse;
    }

	/**
	 * Synchronized with onRouteCalcFinished so that storing a director and releasing it cannot
	 * interleave.
	 */
	public synchronized void setRouteDirector(RouteDirector routeDirector) {
		if (mStoredRouteDirector != null) {
			// The previous director is detached and released before it is replaced.
			mStoredRouteDirector.setListener();
			mStoredRouteDirector.release();
			mStoredRouteDirector = null;
		}

		mStoredRouteDirector = routeDirector;
		if (mStoredRouteDirector != null) {
			// Passing null simply clears the stored director.
			mStoredRouteDirector.retain();
		}
	}

	@Override
	public void onRouteCalcStart(Routing.CalcType calcType, short presetIdx) {

	}

	@Override
	public void onRouteCalcProgress(Routing.CalcType calcType, short presetIdx, short progress) {

	}

	@Override
	public void onPathReady(Routing.CalcType calcType, short presetIdx) {

	}

	@Override
	public void onFirstGuidanceReady(Routing.CalcType calcType, short presetIdx) {

	}

	@Override
	public synchronized void onRouteCalcFinished(Routing.CalcType calcType, short presetIdx) {

		// The finally block also runs after the early return in the catch. A NullPointerException
		// in either step skips the remaining work, but cleanup still happens.
		try {
			if (mStoredRouteDirector != null) {
                OdUtils.setRouteDirectorToActiveGuidanceManager(mActiveGuidanceManager, mStoredRouteDirector);
			}

            // Mark the track start as passed if needed.
			if (mbSetTrackStartPassed) {
			    EngineManager
			            .getEngineManager()
                        .getEngine()
                        .getLocationProvider()
                        .SetTrackStartPassed();
			}
		} catch (NullPointerException e) {
			return;
		} finally {
			if (mStoredRouteDirector != null) {
				mStoredRouteDirector.release();
				mStoredRouteDirector = null;
			}
			// After this, getNativeAdapter returns null. Clearing mInstanse makes the next get
			// create a new listener with a new adapter.
			mAdapter.destroy();
			mAdapter = null;

			mInstanse = null;
		}
	}

	@Override
	public NativeAdapter getNativeAdapter() {
		return mAdapter;
	}
}
