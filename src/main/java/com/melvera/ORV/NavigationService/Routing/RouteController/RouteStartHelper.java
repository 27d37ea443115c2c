/*
 * Runs one route calculation at a time through the engine and reports the outcome to subclass
 * callbacks on the main thread. calculate creates a RouteDirector bound to an internal listener;
 * when it reports the calculation finished, a result runnable is posted to the main-looper
 * handler. That runnable reads the director's error and either makes the director the active
 * guidance or releases it, then posts a separate success or failure notification. The constructor,
 * calculate, destroy and every posted runnable throw unless on the main thread, and destroy blocks
 * later calls and silences notifications still queued.
 */
package com.melvera.ORV.NavigationService.Routing.RouteController;

import android.os.Handler;
import android.os.Looper;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;

import java.util.List;

public abstract class RouteStartHelper {

	private final Handler mHandler;
	private final Engine mEngine;

	private RouteDirector mRouteDirector = null;
	private final ActiveGuidanceManager mActiveGuidance;
	private boolean mbSetTrackStartPassed = false;

	private boolean mbDestroyed = false;

	private final IRouteDirectorListener.NativeAdapter mRouteDirectorAdapter;
	/**
	 * Error of the latest finished calculation; CALC_ERROR_NOT_SET both before a result and on
	 * success, and read by the failure notification.
	 */
	private Routing.CalcError mCalcError = Routing.CalcError.CALC_ERROR_NOT_SET;

	public RouteStartHelper(Engine engine) {
		checkNonUIThreadAndThrow();

		mHandler = new Handler(Looper.getMainLooper());
		mEngine = engine;
		mActiveGuidance = mEngine.getActiveGuidanceManager();

		if (mHandler == null || mEngine == null || mActiveGuidance == null) {
			throw new IllegalArgumentException("Can't create RouteStartHelper");
		}

		// Field initializers run before this body, so mRouteDirectorListener is already set here;
		// the listener hands this adapter back from getNativeAdapter.
		mRouteDirectorAdapter = new IRouteDirectorListener.NativeAdapter(mRouteDirectorListener);
	}

	/**
	 * Resets the error, resets the director's listener and releases it; does nothing when no
	 * director is held, so repeated calls change nothing.
	 */
	public void clearRouteDirector() {
		if (mRouteDirector != null) {
			mCalcError = Routing.CalcError.CALC_ERROR_NOT_SET;
			mRouteDirector.setListener();
			mRouteDirector.release();
			mRouteDirector = null;
		}
	}

	public void destroy() {
		checkNonUIThreadAndThrow();

		// The flag is set first so success or failure notifications already queued skip their
		// callbacks; only the result runnable is removed here.
		mbDestroyed = true;
		clearRouteDirector();
		mRouteDirectorAdapter.destroy();
		mHandler.removeCallbacks(mProcessCalculationResult);
	}

	protected abstract void onCalculationSuccess();

	protected abstract void onCalculationFailed(Routing.CalcError err);

	public void calculate(List<Location> startPositions, RouteUserPreferencesVector routePrefs, boolean bSetTrackStartPassed) {
		checkDestroyedAndThrow();
		checkNonUIThreadAndThrow();

		// Any earlier director is cleared first and its pending result dropped, so only one
		// calculation is tracked at a time.
		clearRouteDirector();
		mHandler.removeCallbacks(mProcessCalculationResult);
		mbSetTrackStartPassed = bSetTrackStartPassed;
		mRouteDirector = mEngine.createRouteDirector(startPositions, routePrefs, (short) 0, mRouteDirectorListener);

		if (mRouteDirector == null) {
			throw new IllegalStateException("RouteDirector is not created");
		}
	}

	/**
	 * Null before any calculate and after a failed calculation; after a success it is the director
	 * set as active guidance.
	 */
	public RouteDirector getRouteDirector() {
		checkDestroyedAndThrow();

		return mRouteDirector;
	}

	private void checkDestroyedAndThrow() {
		if (mbDestroyed) {
			throw new IllegalStateException("RouteStartHelper already destroyed");
		}
	}

	private void checkNonUIThreadAndThrow() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Not UI thread");
		}
	}

	private final IRouteDirectorListener mRouteDirectorListener = new IRouteDirectorListener() {

		public void onRouteCalcStart(Routing.CalcType calcType, short routePresetIdx) {
		}

		public void onRouteCalcProgress(Routing.CalcType calcType, short routePresetIdx, short progress) {
		}

		public void onPathReady(Routing.CalcType calcType, short routePresetIdx) {
		}

		public void onFirstGuidanceReady(Routing.CalcType calcType, short routePresetIdx) {
		}

		// Only this event acts: processing is posted to the main-looper handler instead of running
		// inside the callback.
		public void onRouteCalcFinished(Routing.CalcType calcType, short routePresetIdx) {
			mHandler.post(mProcessCalculationResult);
		}

		@Override
		public NativeAdapter getNativeAdapter() {
			return mRouteDirectorAdapter;
		}
	};

	private final Runnable mProcessCalculationResult = new Runnable() {

		public void run() {
			// destroy() removes this runnable while pending; throws if it still runs afterwards.
			checkDestroyedAndThrow();
			checkNonUIThreadAndThrow();

			if (mRouteDirector == null) {
				throw new IllegalStateException();
			}

			mCalcError = mRouteDirector.getCalcError();

			// CALC_ERROR_NOT_SET means success: guidance is first set to null, the director's
			// listener is reset, then the director becomes the active guidance.
			if (mCalcError == Routing.CalcError.CALC_ERROR_NOT_SET) {
				mActiveGuidance.setActive(null);
				mRouteDirector.setListener();
				mActiveGuidance.setActive(mRouteDirector);

				if (mbSetTrackStartPassed) {
					mEngine.getLocationProvider().SetTrackStartPassed();
				}

				mHandler.post(mNotifyRouteCalculationSuccess);
			} else {
				// clearRouteDirector resets mCalcError to CALC_ERROR_NOT_SET, so the error is
				// saved and restored for the failure notification to report.
				Routing.CalcError err = mCalcError;
				clearRouteDirector();
				mCalcError = err;
				mHandler.post(mNotifyRouteCalculationFailed);
			}
		}
	};

	private final Runnable mNotifyRouteCalculationSuccess = new Runnable() {

		public void run() {
			checkNonUIThreadAndThrow();

			// destroy may run between posting and this message, in which case the callback is
			// skipped.
			if (!mbDestroyed) {
				onCalculationSuccess();
			}
		}
	};

	private Runnable mNotifyRouteCalculationFailed = new Runnable() {

		public void run() {
			checkNonUIThreadAndThrow();

			if (!mbDestroyed) {
				onCalculationFailed(mCalcError);
			}
		}
	};
}
