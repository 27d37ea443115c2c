/*
 * Shows the journal list of trips, routes, tracks and waypoints, with an optional promotional
 * banner above the list. Row taps go to onItemClick, which finds the item by type and passes it to
 * the hosting activity through ClickListener. In selection mode the same tap also toggles the
 * row's checkbox. The banner is set up in onCreateView and onActivityCreated and hidden by
 * showHideBanner or the close button. It reads shared state on the application's AdBanner: its
 * banner list, the selected index and the static visibility flags. onItemUpdated, a callback from
 * TripListHeadlessFragment, redraws the map thumbnail and sync icon of one visible row.
 */
package com.melvera.ORV.Journal;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvera.ORV.DelayedLoadList.MapLoaderListAdapter;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Subscriptions.ORVPurchasesActivity;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.melvera.ORV.Widget.TwoColourListView;
import com.quanotra.EML.Outdoor.Track;

import java.util.HashMap;

public class TripListFragment extends ListFragment 
			implements AdapterView.OnItemClickListener, TripListHeadlessFragment.TripListDataChangeListener	{

    /**
     * Root of the inflated layout, kept so the banner helpers can look up views after onCreateView
     * returns.
     */
    private View mViewHierarchy;
	
	/**
	 * Implemented by the host activity. The boolean results tell onItemClick whether the tapped
	 * row may then be checked in selection mode.
	 */
	public interface ClickListener
	{
		public void clickTripEvent(String name, int id);
		public boolean clickRouteEvent(String name, int id);
		public boolean clickTrackEvent(String name, int trackId, int tripId);
		public boolean clickWaypointEvent(int id);
		public void checkClick(boolean bItemsChecked);
	}
	

	 /**
	  * Set in onAttach only when the activity implements ClickListener, and cleared in onDetach.
	  * While it is null, taps only toggle checkboxes.
	  */
	 private ClickListener mClickListener = null;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		mViewHierarchy = inflater.inflate(R.layout.orv_journal_log_list, container, false);
		
		// banner
		MainApplication mainApplication = (MainApplication) getActivity().getApplication();
        // Any exception from rotating or showing the banner is ignored, so the list is still
        // returned.
        try
        {
            mainApplication.m_adBanner.rotateBanner();
            showHideBanner();
        }
        catch (Exception ex)
        {
        }

        // Links the custom scroll bar in the layout to the list view with the platform list id.
        UIUtils.connectCustomScrolBar(mViewHierarchy, android.R.id.list);

		return mViewHierarchy;
    }

    /**
     * Shows the banner only when all of these hold: ads are allowed, the AdBanner background load
     * has finished, the user has not closed the banner, the activity is in wish list mode, and the
     * selected banner has button and promo text. A "reference" banner also needs a description. In
     * every other case hideBanner runs.
     */
    public void showHideBanner()
    {
        MainApplication mainApplication = (MainApplication) getActivity().getApplication();
        AdBanner banner = mainApplication.m_adBanner;
        // The index is -1 when no banner is selected. The condition below checks it before calling
        // get.
        int nBannerIdx = banner.getBannerIdx();
        
        View ad_top_banner_spacer = mViewHierarchy.findViewById(R.id.ad_top_banner_spacer);
        View ad_top_banner_layout = mViewHierarchy.findViewById(R.id.ad_top_banner_layout);

        if(mainApplication.isAdVisible() && AdBanner.m_bDoInBackgroundCompleted  && AdBanner.m_bIsVisible &&
        	((JournalActivity) getActivity()).getMode() == JournalActivity.SwitchState.WISH_LIST_STATE &&
        	banner.m_banners.size() > 0 && nBannerIdx != -1 &&
        	!banner.m_banners.get(nBannerIdx).m_strButtonText.equals("") && !banner.m_banners.get(nBannerIdx).m_strPromoText.equals("") &&
        	(!banner.m_banners.get(nBannerIdx).m_strType.equals("reference") || !banner.m_banners.get(nBannerIdx).m_strDescription.equals("")))
        {

            // The header percent is 0 while the banner is shown, so the list's two-colour header
            // area does not add to the banner's space.
            ad_top_banner_spacer.setVisibility(View.VISIBLE);
            ad_top_banner_layout.setVisibility(View.VISIBLE);
            
        	((TwoColourListView) mViewHierarchy.findViewById(android.R.id.list) ).setHeaderPercent(0);
        	
        	mViewHierarchy.invalidate();
        }
        else
        {
            hideBanner(ad_top_banner_spacer,ad_top_banner_layout);
        }
    }

    
    /**
     * Hides both banner views with GONE so they take no layout space. It then gives the list back
     * the standard top control bar percent from resources.
     */
    private void hideBanner(View ad_top_banner_spacer, View ad_top_banner_layout)
    {
        ad_top_banner_spacer.setVisibility(View.GONE);
        ad_top_banner_layout.setVisibility(View.GONE);

        ((TwoColourListView) mViewHierarchy.findViewById(android.R.id.list) ).setHeaderPercent(
    			getResources().getInteger(R.integer.orv_standard_top_controlbar_height_percent));
    	
    	mViewHierarchy.invalidate();
    }

    @Override
    public void onResume()
    {
    	super.onResume();
        // Set on every resume, so the fragment is the item click listener whenever it is visible.
        getListView().setOnItemClickListener(this);
    }


    @Override
    public void onAttach(Activity activity) {
    	// A host that does not implement ClickListener leaves mClickListener null instead of
    	// failing the attach.
    	try	{
    		mClickListener = (ClickListener) activity;
    	} catch (ClassCastException e) {
    	}
    	super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try
        {
            final MainApplication mainApplication = (MainApplication) getActivity().getApplication();

            // The image and click handlers are wired only when at least one banner exists. Any
            // exception in this setup is ignored.
            if(mainApplication.m_adBanner != null && mainApplication.m_adBanner.m_banners.size() > 0)
            {
                final View root = getView();

                if (root != null) {
                    ImageView bannerView = (ImageView) root.findViewById(R.id.ad_top_banner);

                    int nBannerIdx = mainApplication.m_adBanner.getBannerIdx();
                    if(nBannerIdx != -1)
                        bannerView.setImageBitmap(mainApplication.m_adBanner.m_banners.get(nBannerIdx).m_bannerBmp);

                    // The handler reads the selected index again on each tap, so it acts on the
                    // banner selected at that moment and not at setup time.
                    bannerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AdBanner.Banner banner = null;
                            int nBannerIdx = mainApplication.m_adBanner.getBannerIdx();
                            if (nBannerIdx != -1) {
                                banner = mainApplication.m_adBanner.m_banners.get(nBannerIdx);
                            }
                            if (banner != null) {
                                // A "reference" banner is refilled with TRX7 content, appended to
                                // the list if not already in it, and selected. TrxInfoFragment then
                                // reads it through getBannerIdx. Setting m_bIsSettingsTrxInfo to
                                // false makes it relabel the back button for the wish list.
                                if (banner.m_strType.equals("reference"))
                                {
                                    Intent intent = new Intent(getActivity(), TrxInfoActivity.class);
                                        banner.m_bIsSettingsTrxInfo = false;
                                        banner.m_strType = "reference";
                                        banner.m_promoBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.bg_trx7_info)).getBitmap();
                                        banner.m_strButtonText = getString(R.string.ID_TRX_7_BUTTON);
                                        banner.m_strDescription = getString(R.string.ID_TRX_7_DESCRIPTION);
                                        banner.m_strPromoText = getString(R.string.ID_TRX_7_PROMO);
                                        banner.m_strRedirectionURL = "http://www.gpsmaker.example/Outdoor-Navigation/eXplorist-TRX7-Off-road-GPS-Navigation";
                                        if (!mainApplication.m_adBanner.m_banners.contains(banner))
                                            mainApplication.m_adBanner.m_banners.add(banner);
                                        nBannerIdx = mainApplication.m_adBanner.m_banners.indexOf(banner);
                                        mainApplication.m_adBanner.setBannerIdx(nBannerIdx);
                                    FlowHandler.startActivityOnClick(getActivity(), intent);
                                }
                                else
                                {
                                    // Maps each subscription product label to the string resource
                                    // for its purchase button text.
                                    final HashMap<String, Integer> mapTitels = new HashMap<String, Integer>();
                                    mapTitels.put( getString(R.string.ID_PRODUCT_ONE_MONTH_SUBSCRIPTION), R.string.ID_PRODUCT_PREMIUM_ONE_MONTH_SUBSCRIPTION_BUTTON_TEXT);
                                    mapTitels.put(getString(R.string.ID_PRODUCT_ONE_YEAR_SUBSCRIPTION), R.string.ID_PRODUCT_ONE_YEAR_SUBSCRIPTION_BUTTON_TEXT);

                                    ORVPurchasesActivity.open(
                                        getActivity(),
                                        R.drawable.bg_premium,
                                        getResources().getStringArray(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST),
                                        KEY_PRODUCT_PURCHASE,
                                        getString(R.string.ID_SUBSCRIPTION_PREMIUM_ONE_YEAR),
                                        mapTitels, null );
                                }
                            }
                        }
                    });

                    // Captured by the close listener so it can hide exactly these views later.
                    final View ad_top_banner_spacer = mViewHierarchy.findViewById(R.id.ad_top_banner_spacer);
                    final View ad_top_banner_layout = mViewHierarchy.findViewById(R.id.ad_top_banner_layout);

                    ImageView closeView = (ImageView) root.findViewById(R.id.btn_close);
                    closeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is static, so later showHideBanner calls keep the banner
                            // hidden, including in new instances of this fragment.
                            AdBanner.m_bIsVisible = false;
                            hideBanner(ad_top_banner_spacer,ad_top_banner_layout);
                        }
                    });
                }
            }
        }
        catch (Exception ex)
        {
        }
    }
    @Override
    public void onDetach() {
    	super.onDetach();
        mClickListener = null;
    }

    //CONST
    public static final int KEY_PRODUCT_PURCHASE = 8346528;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		MapLoaderListAdapter mListAdapter = ((MapLoaderListAdapter) getListAdapter());
		// The adapter index excludes list headers. For example, with one header, a tap at position
		// 3 reads adapter item 2.
		TTWListItem item = mListAdapter.getItem(position-getListView().getHeaderViewsCount());
		int itemID = item.GetID();
		// Stays true unless a track or waypoint callback returns false. Trip and route taps always
		// allow checking, because clickRouteEvent's result is ignored.
		boolean isCouldBeChecked = true;
		
		TTWListItem.ItemType type = item.GetType();

		// A null type skips both the callback and the checkbox toggle.
		if(null != type)
		{
		switch ( type )
		{
            case TRIP_TYPE:
            {
            	if( mClickListener != null )
            	{
            		mClickListener.clickTripEvent(item.getName(), itemID);
            	}
            }
            break;

            case ROUTE_TYPE:
            {
            	if( mClickListener != null )
            	{
            		mClickListener.clickRouteEvent(item.getName(), itemID);
            	}
            }
            break;

            case TRAIL_TYPE:
            {
            	// The row ID is a trip ID, and the track is looked up from it. If no track is
            	// found, the callback is skipped and checking stays allowed.
            	Track track = WPTrailTripManager.getTripTrack(itemID, null);
            	if( mClickListener != null && track != null )
            	{
            		isCouldBeChecked = mClickListener.clickTrackEvent(item.getName(), track.GetID(), itemID);
            	}
            }
            break;

            case ADDRESS_TYPE:
            case POI_TYPE:
            case WAYPOINT_TYPE:
            {
            	if( mClickListener != null )
            	{
            		isCouldBeChecked = mClickListener.clickWaypointEvent(itemID);
            	}
            }
            break;

			default:
			{
			}
			break;
		
		}

     // Toggles the row's checkbox and updates the adapter's checked set to match. The listener is
     // then told whether any item is still checked.
     if( mListAdapter.isSelectionMode() && isCouldBeChecked )
     {
         boolean isCheckAction = false;
         CheckBox checkBx = (CheckBox) view.findViewById(R.id.journal_list_selection_checkbox);
         if( !checkBx.isChecked() ) isCheckAction = true;
         checkBx.setChecked(isCheckAction);
         if( isCheckAction )
         {
        	 mListAdapter.checkItem(item);
         }
         else
         {
        	 mListAdapter.uncheckItem(item);
         }
         if(mClickListener != null)
         {
        	 mClickListener.checkClick( !mListAdapter.isChecklistEmpty() );
         }
     }
		}

	}

    @Override
	public void onDestroy()
    {
    	super.onDestroy();
    }

	/**
	 * Scans only the list's current child views, which are the rows on screen. It returns the
	 * first row whose map image tag equals the given tag. It returns null for a null tag or when
	 * no row on screen matches.
	 */
	private View getViewByImageTag(Object tag)
	{
		if( tag == null ) return null;
		
		ListView lv = getListView();
		int count = lv.getChildCount();
		View v, img;
		for( int n=0; n<count; ++n )
		{
			v = lv.getChildAt(n);
			if( v != null )
			{
				img = v.findViewById(R.id.journalItemMapView);
				if( img != null )
				{
					Object tagI = img.getTag(); 
					if( tagI != null && tagI.equals(tag) )
					{
						return v;
					}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Uses the item's ID as the tag to find its row, so an off-screen item changes nothing here.
	 * The sync icon is INVISIBLE when synchronized, keeping its space, and VISIBLE otherwise.
	 */
	private void updateMapOfSingeItem(int index, TTWListItem item, boolean isSynchronized)
	{
		if( null != item )
		{
			View v = getViewByImageTag( item.GetID() );
			if( null != v )
			{
				
				((ImageView) v.findViewById(R.id.journalItemMapView)).setImageBitmap(item.getMap());
	 	        
				((ImageView) v.findViewById(R.id.journalListSyncStateIcon)).setVisibility(isSynchronized ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	@Override
	public void onItemUpdated(int index, TTWListItem info, boolean isSynchronized)
	{
		updateMapOfSingeItem(index, info, isSynchronized);
	}
	
}
