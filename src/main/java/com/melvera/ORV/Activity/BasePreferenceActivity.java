/*
 * Runs the shared BaseActivity creation step for preference screens and reports each resume and
 * pause to the registry held by MainApplication.
 */
package com.melvera.ORV.Activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.melvera.ORV.MainApplication;

/**
 * Base class for standard Android preference (= Settings) activities. Provides
 * activity tracking
 * 
 */
public class BasePreferenceActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseActivity.onCreateActivity(this, savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainApplication app = (MainApplication)this.getApplication();
		app.getActivityRegistry().appActivityResumed();
	}

	@Override
	protected void onPause() {
		// The registry hears of the pause before the superclass call, the mirror of onResume,
		// which reports after it.
		MainApplication app = (MainApplication)this.getApplication();
		app.getActivityRegistry().appActivityPaused();
		super.onPause();
	}
}
