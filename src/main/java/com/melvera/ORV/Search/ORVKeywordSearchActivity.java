/*
 * Shows a KeywordSearchFragment for choosing a location and hands the choice back to its caller as
 * an activity result. The keyword from the starting intent is passed to the fragment in its
 * arguments bundle, and a Cancel action in the top bar ends with RESULT_CANCELED. A picked item
 * returns the coordinate, state, city and zip under the ID_ keys. A RESULT_OK from a
 * REQUEST_CODE_LOCATION child is passed through unchanged. Once the engine reports initialisation
 * complete, the fragment is told on the UI thread.
 */
package com.melvera.ORV.Search;

import android.content.Intent;
import android.os.Bundle;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.SmartEco.EngineManager.EngineManager;

public class ORVKeywordSearchActivity extends BaseORVActivity implements KeywordSearchFragment.KeywordSearchFragmentListener {

	public static final String
		INTENT_EXTRA_SEARCH_KEYWORD = "ORVKeywordSearchActivity.keywordToSearchFor",
		ID_GEOGRAPHIC_COORD = "GeographicCoord",
		ID_STATE = "State",
		ID_CITY = "City",
		ID_ZIP = "Zip";
	
	public static final int
		REQUEST_CODE_LOCATION = 72934;
	
	private String mCurrentKeyword;
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showRightSpacer(true);
		
		Bundle extras = getIntent().getExtras();
		// With no extras the keyword stays null, and the fragment receives null under its key.
		if (extras != null) {
			mCurrentKeyword = extras.getString(INTENT_EXTRA_SEARCH_KEYWORD);
		}
		
		Bundle keywordFragmentArgs = new Bundle();
		keywordFragmentArgs.putString("KeywordSearchFragment.keywordToSearchFor", mCurrentKeyword);
				
		getBarManager().addStandardTopBar(true);
		getBarManager().getTopBar().setTitle(getString(R.string.ID_SEARCH_SELECT_LOCATION_TITLE));
		// The listener carries 3 and the title string id, the same pair onClick matches to cancel.
		getBarManager().getTopBar().addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON),
				ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(
					R.string.ID_SEARCH_SELECT_LOCATION_TITLE, 
					3,
					this));
	
		addRightFragment(KeywordSearchFragment.class, false, "KEYWORD_SEARCH_FRAGMENT", keywordFragmentArgs);
    }

	@Override
	public void onClick(int idButton, int idDialogBar) {
		switch (idButton) {
		case 3:
			switch (idDialogBar) {
			case R.string.ID_SEARCH_SELECT_LOCATION_TITLE:
				setResult(RESULT_CANCELED);
				super.onBackPressed();
				break;
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onEngineReady() {
		super.onEngineReady();
		// The callback may arrive off the UI thread, so the fragment update is posted with
		// runOnUiThread. The right fragment is looked up when the Runnable runs, so a fragment of
		// another type at that moment is skipped.
		EngineManager.getEngineManager().registerQuareRexInitListener(new EngineManager.QuareRexInitialisationListener() {
			
			@Override
			public void onQuareRexValidationStarted() {
			}
			
			@Override
			public void onQuareRexInitialisationComplete() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (getRightFragment() != null && getRightFragment() instanceof KeywordSearchFragment) {
							((KeywordSearchFragment) getRightFragment()).setQuareRexInitialisationComplete(true);
						}
					}
				});
			}
		}, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_LOCATION) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		// A canceled or failed child leaves this activity open, so the user can choose again.
		if (resultCode != RESULT_OK) {
			return;
		}

		setResult(RESULT_OK, data);
		
		finish();
	}

	@Override
	public void onItemSelected(GeographicCoord coord, String state, String city, String zip) {
		Intent intent = new Intent();
		intent.putExtra(ID_GEOGRAPHIC_COORD, coord);
		intent.putExtra(ID_STATE, state);
		intent.putExtra(ID_CITY, city);
		intent.putExtra(ID_ZIP, zip);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onFinish() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
