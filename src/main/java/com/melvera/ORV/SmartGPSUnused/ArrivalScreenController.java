/*
 * One Runnable drives the polling: it runs update and then reposts itself on a Handler bound to
 * the constructing thread's looper. startUpdate and stopUpdate only add or remove that Runnable,
 * and update asks the engine singleton for the guidance state each time.
 */
package com.melvera.ORV.SmartGPSUnused;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.melvera.ORV.R;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;

/**
 * Between startUpdate and stopUpdate, checks the guidance state every second and shows the
 * activity's arrival screen (R.id.arrivalScreen) while the destination is reached, hiding it
 * otherwise.
 */
public final class ArrivalScreenController {

	private static final long UPDATE_INTERVAL_MS = 1000;

	private final Activity mActivity;
	private final Handler mHandler = new Handler();

	private final Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			update();
			mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
		}
	};

	public ArrivalScreenController(Activity activity) {
		mActivity = activity;
	}

	public void startUpdate() {
		// Removing first keeps a second startUpdate from starting a second loop, which would run
		// update twice a second.
		mHandler.removeCallbacks(mUpdate);
		mHandler.post(mUpdate);
	}

	public void stopUpdate() {
		mHandler.removeCallbacks(mUpdate);
	}

	private void update() {
		final View arrivalScreen = mActivity.findViewById(R.id.arrivalScreen);
		// Without the view or a ready engine the screen is left as it was, but run still reposts,
		// so the check is retried a second later.
		if (arrivalScreen == null || !EngineManager.isEngineReady()) {
			return;
		}
		final ActiveGuidanceManager.State state =
				EngineManager.getEngineManager().getEngine().getActiveGuidanceManager().getState();
		arrivalScreen.setVisibility(state == ActiveGuidanceManager.State.STATE_DESTINATION_REACHED
				? View.VISIBLE : View.GONE);
	}
}
