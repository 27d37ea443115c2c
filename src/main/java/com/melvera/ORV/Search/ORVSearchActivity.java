/*
 * Shows search results in a WSearchFragment under a top bar with a dashboard action, and opens a
 * map preview when a result is picked. The fragment is added in onCreate with this activity as its
 * listener, and its trip search starts only once the engine reports ready.
 */
package com.melvera.ORV.Search;

import android.content.Intent;
import android.os.Bundle;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;

public class ORVSearchActivity extends BaseORVActivity
	implements BaseUserInteractionManager.ORVActivityOnClick, WSearchFragment.WSearchFragmentListener {

	public static final String 
		INTENT_EXTRA_SEARCH_TRIP = "ORVSearchActivity.tripToSearchIn";
	
	private static final int 
		ID_DASHBOARD_TEXT = 1;
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		getBarManager().addStandardTopBar(true);
		getBarManager().addStandardBottomBar();
		getBarManager().getTopBar().setTitle(getString(R.string.ID_ORV_SEARCH_RESULTS_TITLE));
		getBarManager().getTopBar().addAction(getString(R.string.ID_DASHBOARD),
				ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 
						ID_DASHBOARD_TEXT,
						this));
		
		WSearchFragment wSearchFragment = (WSearchFragment)addRightFragment(WSearchFragment.class, false, "SEACR_FRAGMENT");
		wSearchFragment.setListener(this);
    }

	@Override
	protected void onEngineReady() {
		// After the base handling, the right fragment is cast to WSearchFragment, the type added
		// in onCreate, and asked to search trips.
		super.onEngineReady();
		((WSearchFragment)getRightFragment()).searchTrips();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(int idButton, int idDialogBar) {
		switch (idButton) {
			// The dashboard action's listener carries ID_DASHBOARD_TEXT, the only button handled
			// here.
			case ID_DASHBOARD_TEXT:
				goToFirstActivity();
				break;
		}
	}

	@Override
	public SearchResult onReadyToSearch(WSearchFragment searchFrgment) {
		// Returning null supplies no SearchResult to the fragment.
		return null;
	}

	@Override
	public void onWSearchFragmentDestroyView() {}

	@Override
	public void onSaveButtonPressed() {}

	@Override
	public void onResultsUpdated(SearchResultList results) {}

	@Override
	public void onItemSelected(SearchResult result, int searchIndex, boolean hasTripTrail, String tripName) {
		if (result != null) {
			SearchResultUtils.dumpResultValue(result);
			// The result is stored in the app's reference-countable drop, and the value store
			// returns goes into the preview intent in place of the result object.
			Intent intent = ORVMapPreviewActivity.getTrailWebSearchIntent(this, 
					getMainApp().getReferenceCountableDrop().store(result), null);
			FlowHandler.startActivityOnClick(this, intent);
		}
	}

	@Override
	public void startUserAccountActivity() {}
}
