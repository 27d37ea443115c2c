/*
 * Shows search results as a list fragment beside a 2D map, plots the listed items and any matching
 * tracks on the map, lets the results be re-sorted through a grid menu in the bottom bar, and can
 * save the visible map area for offline use. The results fragment drives the flow: onListReady
 * enables sorting, and onShowItemsOnMap draws the items and asks the headless loader fragment for
 * trip content, whose callbacks add tracks. The chosen sort is kept as a string resource id in
 * mSortType and survives recreation through the saved state bundle. Map saving is gated by an
 * area-based size estimate that is rechecked on viewport initialization and on each scale change.
 * The save itself runs through a headless download fragment whose callbacks drive a progress
 * dialog.
 */
package com.melvera.ORV.Searching;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.Journal.TextItemsGridFragment;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.ORVWSearchFilterState;
import com.melvera.ORV.Search.TransparentProgressDialog;
import com.melvera.ORV.Searching.Fragment.MapDownloadHeadlessFragment;
import com.melvera.ORV.Searching.Fragment.SearchResultsFragment;
import com.melvera.ORV.Searching.Fragment.TripContentLoaderHeadlessFragment;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;
import com.quanotra.SmartEco.UI.Viewport.Map.MapChangesListener;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;

import java.util.ArrayList;
import java.util.List;

/**
 * The ORV version of the search (Map + results) screen
 */
public class ORVSearchMapAndResults extends BaseORVMapActivity implements
		SearchResultsFragment.OnSearchResultFragmentEventListener, TripContentLoaderHeadlessFragment.OnTripContentLoaderFragmentListener, TextItemsGridFragment.TextGridFragmentListener, MapDownloadHeadlessFragment.MapDownloadFragmentListener, MapChangesListener, AnalitycsTools.GAMetricTrackable
{	
	/**
	 * Serves both as the fragment manager tag of the open sort menu and as the test for whether it
	 * is open; the presence of that fragment, not the radio button state, decides whether a click
	 * opens or closes the menu.
	 */
	private final String SORT_FRAGMENT_OPENED_KEY 	= "ORVSearchMapAndResults.mbSortFragmentOpened"; 
	private final String KEY_SORT_TYPE 				= "ORVSearchMapAndResults.mSortType"; 	
	private TripContentLoaderHeadlessFragment 		mLoaderFragment = null;
	/**
	 * Holds a string resource id from the sort options array, not a list position;
	 * showSortMenuFragment turns it into a position, and applySort turns it into a sort code.
	 */
	private int mSortType 							= R.string.ID_ORV_SEARCH_SORT_BY_NEAREST;
	
	// Map Download
	private TransparentProgressDialog       mMapDownloadProgressDialog = null;
	/**
	 * Set when the download fragment reports it is attached and cleared when the download is
	 * reported ready; the progress dialog's cancel listener calls through it.
	 */
	private MapDownloadHeadlessFragment     mMapDownloadFragment = null;
	/**
	 * Stays null when the build configuration has no map caching, which makes the enable and
	 * disable helpers do nothing.
	 */
	private View							mSaveMapButton = null;
	  
	// Maximum allowed size of offline maps for ORV.
	private static final double MAX_MAP_DOWNLOAD_SIZE_ALLOWED = 262144000f;
	
	/**
	 * Builds the explicit intent that starts this screen; the launching intent's extras are handed
	 * to the results fragment in onCreate.
	 */
	public static Intent getIntent(Context context)
	{
		return new Intent(context, ORVSearchMapAndResults.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		use2DMapOnly();
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null){
			// A missing key keeps the current default, sort by nearest.
			mSortType = savedInstanceState.getInt(KEY_SORT_TYPE,mSortType);
		}
		
		// Kept so that onShowItemsOnMap can ask the loader for tracks matching the results.
		mLoaderFragment = TripContentLoaderHeadlessFragment.attach(this); 
		
		getBarManager().createStandardTopBar(true);
		getBarManager().getTopBar().setTitle(getString(R.string.ID_SEARCH_RESULTS_TITLE));
		getBarManager().getTopBar().setBackText(getString(R.string.ID_SEARCH));
		
		configureBottombarControls();

		// The results fragment is added under the tag "TAG", which getSearchResultsFragment looks
		// up later.
		addRightFragment(SearchResultsFragment.class, false, "TAG", getIntent().getExtras());
		
		getMapFragment().setDefaultCenterMeOnClickListener();
		// Once the viewport is initialized, the listener re-evaluates whether the save map button
		// may be enabled.
		getMapController().setViewportInitializedListener(mViewportInitListener);
		getMapFragment().restoreUserActivityMapState();
	}
	
	private void configureBottombarControls()
	{
		getBarManager().addBottomBar(R.layout.view_controlbar_bottom_search_map_and_results);
		
		final RadioButton btnSort = (RadioButton)getBarManager().getBottomBar().findViewById(R.id.orv_search_sort_by_button);
		if(btnSort != null){			
			btnSort.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v)
				{
					Fragment frag = getFragmentManager().findFragmentByTag(SORT_FRAGMENT_OPENED_KEY);
					if(frag == null)
					{
						btnSort.setChecked(true);
						showSortMenuFragment();	
					}
					else
					{
						btnSort.setChecked(false);
						closeSortMenuFragment();	
					}	
				}
			});
			// Sorting stays unavailable until the results fragment calls onListReady.
			btnSort.setEnabled(false);
		}
		
		if (getResources().getBoolean(R.bool.build_configuration_cash_map))
		{
			// Initialize the save map button only when supported in build configuration.
			mSaveMapButton = findViewById(R.id.save_map_2cache);
			// Starts disabled; mUpdateSaveMapButtonState enables it once the visible area is small
			// enough to save.
			mSaveMapButton.setEnabled(false);
			mSaveMapButton.setVisibility(View.VISIBLE);
			mSaveMapButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{	
					// run background task to cache map.
					MapDownloadHeadlessFragment.attach(ORVSearchMapAndResults.this);
					// disable save map button to prevent multiple requests in case of multiple clicks on the save button.
					view.setEnabled(false);
				}
			});
		}	
    }
	
	@Override
	protected void onEngineReady()
	{
		super.onEngineReady();
		
		setMarginsForDualViewWithFragment();
		TrackDataProvider.SetVisibility(View.VISIBLE);
		WaypointDataProvider.SetVisibility(View.VISIBLE);
	}
	
	@Override
    protected void onResume()
    {
    	super.onResume();
    	
    	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    	{
    		// In portrait, the top margin view is shown only when a right fragment is present.
    		if(getRightFragment() != null){
		     	View fragment_map_top_margin_1 = findViewById(R.id.fragment_map_top_margin_1);
		     	if(fragment_map_top_margin_1 != null){
		     		fragment_map_top_margin_1.setVisibility(View.VISIBLE);
		     	}
    		}
    		
    		View fragment_map_bottom_margin = findViewById(R.id.fragment_map_bottom_margin);
	     	if(fragment_map_bottom_margin != null){
        		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        			fragment_map_bottom_margin.setVisibility(View.VISIBLE);
        		} else {
        			fragment_map_bottom_margin.setVisibility(View.GONE);
        		}
        	}
        	View fragment_map_bottom_margin_1 = findViewById(R.id.fragment_map_bottom_margin_1);
        	if(fragment_map_bottom_margin_1 != null){
        		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        			fragment_map_bottom_margin_1.setVisibility(View.VISIBLE);
        		} else {
        			fragment_map_bottom_margin_1.setVisibility(View.GONE);
        		}
        	}
    	}

    	// When the engine was already running and the activity is coming back from a pause, this
    	// repeats the margin and layer visibility setup done in onEngineReady.
    	if( isEngineReady() && m_bPaused )
    	{    	
    		setMarginsForDualViewWithFragment();
    		TrackDataProvider.SetVisibility(View.VISIBLE);
    		WaypointDataProvider.SetVisibility(View.VISIBLE);
    	}
    }
	
	@Override
    public void onBackPressed() 
    {
		// Back first closes an open sort menu; only when none is open does it leave the screen.
		if (getFragmentManager().findFragmentByTag(SORT_FRAGMENT_OPENED_KEY) != null)
		{
			closeSortMenuFragment();
		}
		else
		{
			super.onBackPressed();
		}
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_SORT_TYPE, mSortType);
	}
	
	@Override
	protected void onDestroy()
	{
		// Unregister ViewportInitializedListener.
		getMapController().setViewportInitializedListener(null);
		// Dismissing the dialog here keeps it from outliving the activity window.
		if (mMapDownloadProgressDialog != null)
		{
			mMapDownloadProgressDialog.dismiss();
			mMapDownloadProgressDialog = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onListReady()
    {
		// Called by the results fragment when its list is ready; this is the only place that
		// enables the sort button.
		getBarManager().getBottomBar().findViewById(R.id.orv_search_sort_by_button).setEnabled(true);
    }
	
	@Override
	public void onShowItemsOnMap(List<Destinations.IDestination> items, List<SearchResult> results)
	{
		MapController mapController = getMapController();
		// Previous preview and search result markers are cleared, so only the current items are
		// shown.
		mapController.clearPreviewUserData();
		mapController.clearSearchResultUserData();
		
		GeographicRect rect = null;
		
		for (Destinations.IDestination item : items)
		{
			// The first item seeds a zero-size rectangle at its position, and later items widen
			// it; with an empty list rect stays null and the map is not fitted.
			if (rect == null)
			{
				rect = new GeographicRect(item.getPosition().lat, item.getPosition().lon);
			}
			else
			{
				rect.expandToIncludeCoord(item.getPosition().toGeographicCoord());
			}
			addListItemToMap(item, mapController);
		}
		
		CameraMode cameraMode = getMapController().getCamera().getMode();
		// The map is fitted to the items only while the camera is in its default mode, otherwise
		// the current view is left alone; in both cases the rectangle becomes the target of the
		// SHOW default camera mode.
		if ((rect != null) && (cameraMode == getMapController().getDefaultCameraMode())) 
		{
			setMapRectangle(rect, false);
		}
		getMapFragment().setDefaultCameraMode(CameraMode.SHOW, rect);
		
		if(mLoaderFragment != null)
		{
			// Search tracks, if any, along with search results. 
			mLoaderFragment.requestTripContent(results);
		}
	}
	
	private void addListItemToMap(Destinations.IDestination item, MapController mapController)
	{
		int mnemo = item.getMnemonic();
		boolean isPoi = (item.getType() == Destinations.EntityType.POI);
		// Each item becomes one search result marker at its position, keyed by its mnemonic and
		// flagged as POI or not.
		mapController.addSearchResultUserData(item.getPosition().toGeographicCoord(), mnemo, isPoi, 1);
	}

	@Override
	public void onResultListItemSelected(SearchResult result)
	{
		// The result is stored in the application's drop, and only the returned index is put into
		// the intent, not the result itself.
		long storedItemIndex = getMainApp().getReferenceCountableDrop().store(result); 
		Intent intent;
		// POI and address results open the waypoint info preview; every other result type opens
		// the trail preview.
		if( SearchResultUtils.isPOIType(result) || SearchResultUtils.isAddressType(result) )
		{
			intent = ORVMapPreviewActivity.getWaypointInfoIntentEx(this, storedItemIndex, getString(R.string.ID_SEARCH_RESULTS_TITLE), 0);
		}
		else
		{
			intent = ORVMapPreviewActivity.getTrailWebSearchIntent(this, storedItemIndex, getString(R.string.ID_SEARCH_RESULTS_TITLE));
		}
		startActivity(intent);
	}

	@Override
	public void onTripContentLoadStarted()
	{}

	@Override
	public void onTripContentLoaded(SearchResultList list)
	{
		// Each loaded batch of trips is added to the map as it arrives, under the
		// TRACK_PUBLIC_SEARCHED tag; a null batch or a missing map controller is ignored.
		if( getMapController() != null && list != null )
		{
			getMapController().addTripsUserData(list, true, true, false, "TRACK_PUBLIC_SEARCHED");
		}
	}	

	@Override
	public void onTripContentLoadComplete(List<SearchResultList> fullList)
	{}
	
	/**
	 * Looks up the results fragment by the tag used in onCreate, and returns null when it is
	 * absent or the tagged fragment is of another type.
	 */
	private SearchResultsFragment getSearchResultsFragment()
	{
		SearchResultsFragment frag = null;
		FragmentManager frManager = getFragmentManager();
		try
		{
			frag = (SearchResultsFragment)frManager.findFragmentByTag("TAG");
		} 
		catch (ClassCastException castExc)
		{
			frag = null; 
		}
		return frag;
	}
	
	/**
	 * This and the next three helpers ask the results fragment about the current list, and return
	 * false when the fragment cannot be found.
	 */
	private boolean isSortTypeDefined()
	{
		boolean res = false;
		SearchResultsFragment frag = getSearchResultsFragment();
		if( frag != null )
		{
			res  = frag.isCategorySelected();
		}
		return res;
	}
	
	private boolean isPOI()
	{
		boolean res = false;
		SearchResultsFragment frag = getSearchResultsFragment();
		if( frag != null )
		{
			res  = frag.isPOICategorySelected();
		}
		return res;
	}
	
	private boolean isTrails()
	{
		boolean res = false;
		SearchResultsFragment frag = getSearchResultsFragment();
		if( frag != null )
		{
			res  = frag.isTrailsSelected();
		}
		return res;
	}
	
	private boolean isAddressSearch()
	{
		boolean res = false;
		SearchResultsFragment frag = getSearchResultsFragment();
		if( frag != null )
		{
			res  = frag.isAddressSearchList();
		}
		return res;
	}
	
	/**
	 * Returns positions in the sort_by string array of the options the sort menu must show as not
	 * selectable; an option missing from the array is skipped because its lookup returns a
	 * negative index.
	 */
	private ArrayList<Integer> getDisableSortOptionsArray()
	{
		ArrayList<Integer> arr = new ArrayList<Integer>();
		int index = 0;
		
		// An address list disables type, difficulty, rating, source, length and date.
		if( isAddressSearch() )
		{
			index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, R.string.ID_TYPE);
			if(index >= 0)
			{
				arr.add(index);
			}
			
			index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, R.string.ID_ORV_SEARCH_FILTER_HEADER_DIFFICULTY );
			if(index >= 0)
			{
				arr.add(index);
			}
			
			index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, R.string.ID_RATING );
			if(index >= 0)
			{
				arr.add(index);
			}
			
			index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, R.string.ID_ORV_SEARCH_SORT_BY_SOURCE );
			if(index >= 0)
			{
				arr.add(index);
			}
			
			index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, R.string.ID_ORV_SEARCH_SORT_BY_LENGTH );
			if(index >= 0)
			{
				arr.add(index);
			}
			
			index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, R.string.ID_ORV_SEARCH_SORT_BY_DATE );
			if(index >= 0)
			{
				arr.add(index);
			}
		}
		else
		{	
			// Otherwise, type is disabled when a category is selected, date for trail lists, and
			// difficulty, rating, source, length and date for POI lists; the checks add up, so a
			// list matching several conditions gets all their entries.
			index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, R.string.ID_TYPE);
			if(isSortTypeDefined() && index >= 0)
			{
				arr.add(index);
			}
			
			if( isTrails() )
			{
				index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, R.string.ID_ORV_SEARCH_SORT_BY_DATE );
				if(index >= 0)
				{
					arr.add(index);
				}
			}

			if( isPOI() )
			{
				index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, R.string.ID_ORV_SEARCH_FILTER_HEADER_DIFFICULTY );
				if(index >= 0)
				{
					arr.add(index);
				}
			
				index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, R.string.ID_RATING );
				if(index >= 0)
				{
					arr.add(index);
				}
			
				index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, R.string.ID_ORV_SEARCH_SORT_BY_SOURCE );
				if(index >= 0)
				{
					arr.add(index);
				}
			
				index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, R.string.ID_ORV_SEARCH_SORT_BY_LENGTH );
				if(index >= 0)
				{
					arr.add(index);
				}
			
				index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, R.string.ID_ORV_SEARCH_SORT_BY_DATE );
				if(index >= 0)
				{
					arr.add(index);
				}
			}
		}
		
		return arr;	
	}
	
	private void showSortMenuFragment()
	{
		
		RadioButton btnSort = (RadioButton)findViewById(R.id.orv_search_sort_by_button);
		if(btnSort != null){
			btnSort.setChecked(true);			
		}

		TextItemsGridFragment filterFrag = new TextItemsGridFragment();
		Bundle args = new Bundle();
		
		// apply the resource id --> in this case a string-array resource
		args.putInt("RESOURCE", R.array.serch_sort_by);
		// Positions listed here are passed to the grid as not selectable.
		ArrayList<Integer> arr = getDisableSortOptionsArray();
		args.putIntegerArrayList("NO_SELECTION_LIST", arr);
		
		// The stored resource id is turned into its position in the array to mark the current
		// choice; when it is not in the array, no position is passed.
		int index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, mSortType );
		if(index >= 0)
		{	
			args.putInt("SEECTED_POSITION", index);
		}
		filterFrag.setArguments(args);
		
		// The menu replaces whatever is in the bottom toolbar frame and is tagged so that its
		// presence can be checked later.
		getFragmentManager()
 		.beginTransaction()
 		.replace(R.id.bottomToolbarFrame, filterFrag, SORT_FRAGMENT_OPENED_KEY)
 		.commit();
	}
	
	private void closeSortMenuFragment()
	{
		// Unchecking the button here keeps it in step when the menu is closed through the back key
		// rather than by a click.
		RadioButton btnFilter = (RadioButton)findViewById(R.id.orv_search_sort_by_button);
		
		if(btnFilter != null){
			btnFilter.setChecked(false);
		}
		
		Fragment frag = getFragmentManager().findFragmentByTag(SORT_FRAGMENT_OPENED_KEY);
		if(frag != null)
		{
			getFragmentManager()
			.beginTransaction()
			.remove(frag)
			.commit();
		}		
	}

	@Override
	public void onItemSelected(int idx, int id)
	{
		// The grid reports the string resource id of the chosen option; storing it first means it
		// is saved with the instance state even if no results fragment is present to sort.
		mSortType = id;
		applySort(id);
	}
	
	private void applySort(final int id)
	{	
		// Sort mode codes understood by SearchResultsFragment.applaySort().
		int filterStateSortBy = ORVWSearchFilterState.SORT_BY_DISTANCE;
		
		// Ids not listed here fall back to sort by distance.
		switch(id)
		{
		    case R.string.ID_ORV_SEARCH_FILTER_HEADER_DIFFICULTY : filterStateSortBy = ORVWSearchFilterState.SORT_BY_DIFFICULTY; break;
		    case R.string.ID_NAME : filterStateSortBy = ORVWSearchFilterState.SORT_BY_NAME; break;
		    case R.string.ID_RATING : filterStateSortBy = ORVWSearchFilterState.SORT_BY_RATING; break; 
		    case R.string.ID_TYPE : filterStateSortBy = ORVWSearchFilterState.SORT_BY_TYPE; break;
		    case R.string.ID_ORV_SEARCH_SORT_BY_SOURCE : filterStateSortBy = ORVWSearchFilterState.SORT_BY_SOURCE;  break;
		    case R.string.ID_ORV_SEARCH_SORT_BY_LENGTH : filterStateSortBy = ORVWSearchFilterState.SORT_BY_LENGTH; break;
		    case R.string.ID_ORV_SEARCH_SORT_BY_NEAREST : filterStateSortBy = ORVWSearchFilterState.SORT_BY_DISTANCE; break;
		    case R.string.ID_ORV_SEARCH_SORT_BY_DATE : filterStateSortBy = ORVWSearchFilterState.SORT_BY_DATE; break;
		}
		
		// The cast expects the right fragment to be the results fragment added in onCreate; when
		// none is present, the choice is stored but not applied.
		SearchResultsFragment fragment = (SearchResultsFragment) getRightFragment();
		if( fragment != null ) 
			fragment.applaySort(filterStateSortBy);
		
	}
	
	/**
	 *  Utility method for creating progress dialog. 
	 */
	private final TransparentProgressDialog createProgressDialog( int nSize, int nProgress)
	{
		// The cancel listener forwards a cancel to the fragment held in mMapDownloadFragment, so
		// that field must be set before the dialog can be cancelled.
		final TransparentProgressDialog dlg = new TransparentProgressDialog( this, nSize, nProgress);
		dlg.setCancelable(false);
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				mMapDownloadFragment.cancel();
			}});
	        
		return dlg;
	}

	@Override
	public void onMapDownloadFragmentAttached(
			MapDownloadHeadlessFragment fragment,
			MapDownloadHeadlessFragment.DownloadState eDownloadState)
	{
		// Reached after the save map button attaches the download fragment; the fragment is stored
		// first because the dialog's cancel listener depends on it.
		mMapDownloadFragment = fragment;
		// Show progress dialog.
        mMapDownloadProgressDialog = createProgressDialog(0,0);
        // The download is then started for the area currently visible in the map view.
        mMapDownloadProgressDialog.show();
        // disable save map button, download progress has started.
        disableSaveMapButtonIfSupported();
		// Try to run Download.	
		fragment.tryRunDownload(getVisibleWorldRect());		
	}

	@Override
	public void onMapDownloadFragmentProgress(long bytesTotal, long bytesDone)
	{	
		// Updates are dropped when no dialog exists, for instance after onDestroy dismissed it.
		if (mMapDownloadProgressDialog != null)
		{
			// update the progress dialog.
			mMapDownloadProgressDialog.updateProgress((int)bytesDone, (int)bytesTotal);
		}	
	}
	
	@Override
	public void onMapDownloadFragmentReady(MapDownloadHeadlessFragment.DownloadState eDownloadState) 
	{
		// The whole completion step, including the result message and re-enabling the button, runs
		// only while a progress dialog is still open, so a second ready report does nothing.
		if (mMapDownloadProgressDialog != null)
		{
			// dismiss the progress dialog.
			mMapDownloadProgressDialog.dismiss();
			mMapDownloadProgressDialog = null;
			mMapDownloadFragment = null;	
				
			// show a confirmation dialog to user
			showDownloadMapResult(eDownloadState);
			
			// enable save map button on download complete.
			enableSaveMapButtonIfSupported();
		}
	}

	private void showDownloadMapResult(MapDownloadHeadlessFragment.DownloadState eDownloadState)
	{
		// Success, failure and cancellation each map to their own message.
		int confirmationResourceId = 0;
		if (eDownloadState == MapDownloadHeadlessFragment.DownloadState.eSuccess)
		{
			confirmationResourceId = R.string.ID_SAVE_MAP_SUCCESS;
		}
		else if (eDownloadState == MapDownloadHeadlessFragment.DownloadState.eFailed)
		{
			confirmationResourceId = R.string.ID_SAVE_MAP_FAILURE;
		}
		else if (eDownloadState == MapDownloadHeadlessFragment.DownloadState.eCancelled)
		{
			confirmationResourceId = R.string.ID_SAVE_MAP_CANCELLED;
		}
		getBarManager().showOkDialog(confirmationResourceId, 8);
	}	
	
	/**
	 * The button update is posted with runOnUiThread because it touches a view.
	 */
	@Override
	public void onScaleChanged(int nativeScale)
	{
		// Update Save Map button ability to start download when Map Scale is changed.
		runOnUiThread(mUpdateSaveMapButtonState);
	}
	
	private void enableSaveMapButtonIfSupported()
	{
		if (mSaveMapButton != null)
		{
			mSaveMapButton.setEnabled(true);
		}
	}
	
	private void disableSaveMapButtonIfSupported()
	{
		if (mSaveMapButton != null)
		{
			mSaveMapButton.setEnabled(false);
		}
	}

	/**
	 *  Get map estimated download size in the current map scale.
	 */
	private double getEstimatedMapDownloadSize()
	{
		// Starts above the limit, so when the visible rectangle is unknown the estimate blocks
		// saving.
		double dSizeInBytes = MAX_MAP_DOWNLOAD_SIZE_ALLOWED + 1;
		
		GeographicRect worldViewportRect = getVisibleWorldRect();
		if (worldViewportRect != null)
		{
	        // For example, a view 1.5 degrees wide and 2 degrees tall covers 3 square degrees,
	        // giving 220200960 bytes, which is under the 262144000 limit; at 2 by 2 degrees it
	        // gives 293601280 bytes, and saving is refused.
	        final double dwLongDiffUnits   = worldViewportRect.getLongMax() - worldViewportRect.getLongMin();
	        final double dwLatDiffUnits    = worldViewportRect.getLatMax() - worldViewportRect.getLatMin(); 
	    	
	        // Estimate the data size, in bytes, from the covered area (70 MB per square degree).
	    	dSizeInBytes = dwLongDiffUnits * dwLatDiffUnits * 73400320.0;
		}
		
		return dSizeInBytes;
	}

	@SuppressLint("NewApi")
	/**
	 *  Get current world rectangle in the viewport view.
	 */
	private GeographicRect getVisibleWorldRect()
	{
		ViewportView vpView = getViewportView();
		MapController mapController = getMapController();
		// Returns null when the view or map controller is missing, the view has no visible part,
		// or either corner cannot be converted.
		if(vpView != null && mapController != null)
		{
			Rect screenRect = new Rect();
			// get screen visible rectangle - excluding elements covering the map.
			if (vpView.getLocalVisibleRect(screenRect))
			{			
				// The top-left and bottom-right pixel corners of the visible part are converted to
				// map coordinates.
				GeographicCoord coord1 = mapController.getGeographicCoordFromXY(screenRect.left, screenRect.top);
				GeographicCoord coord2 = mapController.getGeographicCoordFromXY(screenRect.right, screenRect.bottom);
				
				if ((coord1 != null) && (coord2 != null))
				{
					// All is fine construct and return the world rect.  
					GeographicRect worldRect = new GeographicRect(coord1.getLongitude(), coord1.getLatitude(), coord1.getLongitude(), coord1.getLatitude());
					// Starting from a zero-size rectangle at the first corner and expanding to the
					// second gives correct minimum and maximum values whichever corner lies
					// further north or east.
					worldRect.expandToIncludeCoord(coord2);
	
				  	return worldRect;
				}
			}
		 }
		return null;
	}

	/**
	  * Check if map download is allowed.
	  * Map download is allowed if estimated map download size DOESN'T exceed
	  * MAX_MAP_DOWNLOAD_SIZE_ALLOWED.
	  *
	  * @return	true if map download is allowed. otherwise, returns false. 
	 */
	private boolean isMapDownloadAllowed()
	{
		// The comparison is strict, so an estimate exactly at the limit is refused.
		return (getEstimatedMapDownloadSize() < MAX_MAP_DOWNLOAD_SIZE_ALLOWED);
	}
		
	// Listen to Viewport Controller initialization, in order to update save map button. 
	private final MapController.ViewportInitialized mViewportInitListener = 
		new MapController.ViewportInitialized() 
		{
			@Override
			public void onViewportInitialized()
			{
				// Posted to the UI thread because the update changes a view's state.
				runOnUiThread(mUpdateSaveMapButtonState); 
			}	
	};
	
	/**
	  * Update Save Map button state, Enable if download map is allowed, disable otherwise. 
	 */
	private final Runnable mUpdateSaveMapButtonState = new Runnable()
	{
		@Override
		public void run()
		{
			// Re-evaluated after viewport initialization and after every scale change.
			if (isMapDownloadAllowed())
			{
				enableSaveMapButtonIfSupported();
			}
			else
			{
				disableSaveMapButtonIfSupported();
			}
		}
	};

	@Override
	public String getGAMetricTrakableName()
	{
		// Fixed name this screen reports to the analytics tracker.
		return "Search.Map_5.0";
	}
	
}
