/*
 * Base activity that shows a map fragment next to a frame that subclasses can fill with their own
 * views. On create it finishes early if no application file path exists; otherwise it inflates the
 * layout chosen through setContentViewId or a default, then looks up the frame and the map
 * fragment. Once the engine is ready, the fragment receives the application's engine and the
 * engine manager's location listener.
 */
package com.melvera.ORV.SplitMap;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melvera.ORV.Activity.BaseActivityWithEngine;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MapFragment;
import com.melvera.ORV.R;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.Util.Logger;

public abstract class BaseSplitMapActivity extends BaseActivityWithEngine {
	private static final String					LOG_TAG	= "BaseSplitMapActivity";
	
	private int									mContentViewId;
	
	private MapFragment							mMapFragment;
	private FrameLayout							mCustomViewLayout;
	
	/**
	 * Takes effect only if set before onCreate reads it; zero selects the default layout.
	 */
	protected void setContentViewId(int contentViewId) {
		mContentViewId = contentViewId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// After this early return the fragment and frame fields stay null.
		if (getApplicationFilePath() == null) {
			Logger.w(LOG_TAG, "storage unavailable, finishing");
			Toast.makeText(this, R.string.ID_STARTUP_MISSING_STORAGE,
				Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if(mContentViewId != 0){
			setContentView(mContentViewId);
		}else{
			setContentView(R.layout.activity_splitmap);
		}
		
		// Any chosen layout must contain both of these ids.
		mCustomViewLayout = (FrameLayout) findViewById(R.id.customViewLayout);
		
		mMapFragment = (MapFragment) getFragmentManager()
			.findFragmentById(R.id.mapFragment);
	}
	
	@Override
	protected void onEngineReady() {
		super.onEngineReady();
		
		mMapFragment.onEngineReady(((MainApplication) getApplication())
			.getEngine(), EngineManager.getEngineManager()
			.getLocationListener());
	}
	
	protected final MapFragment getMapFragment() {
		return mMapFragment;
	}

	protected final ViewportView getViewportView() {
		return getMapFragment().getViewportView();
	}

	protected final MapController getMapController() {
		return getMapFragment().getMapController();
	}

	protected final FrameLayout getCustomViewLayout() {
		return mCustomViewLayout;
	}
	
	/**
	 * Appends to the frame without removing earlier children, so repeated calls stack views.
	 */
	protected final void setCustomView(View v) {
		mCustomViewLayout.addView(v);
	}
}
