/*
 * Shows the waypoint types read from an XML template as an expandable grid list, keeping only the
 * mnemonics that the waypoint data provider reports. onCreateView reads the displayed type and an
 * optional template id from the arguments. onActivityCreated then parses, filters and binds an
 * adapter that gets the host activity as its listener. The expanded group and the selected
 * mnemonic are saved from the adapter, read back in onCreateView and pushed into the new adapter
 * in onResume, so setData has to run before onResume.
 */
package com.melvera.ORV.WaypointType.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.R;
import com.melvera.ORV.WaypointType.WaypointTypeHierarchyParser;
import com.melvera.ORV.WaypointType.adapter.WaypointTypeAdapter;
import com.melvera.ORV.WaypointType.adapter.WaypointTypeAdapter.WaypointType;
import com.melvera.ORV.Widget.ExpandableListViewWithGrid;
import com.quanotra.EML.Outdoor.WaypointDataProvider;

import java.util.ArrayList;
import java.util.List;

public class WaypointTypeFragment extends Fragment
{
	/**
	 * Argument key for the type handed to the adapter; when it is missing, mType becomes -1.
	 */
	public static final String TYPE = "TYPE";
	
	/**
	 * Optional argument key that overrides the template resource; without it, R.xml.waypoint_types
	 * is used.
	 */
	public static final String WAYPOINT_TYPES_TEMPLATE_ID_KEY = "waypoint_types_template_id";
	/** Resource identifier of the XML template listing all available types of waypoints. */
	private int mWaypointTypesTemplateId = R.xml.waypoint_types;
	
	/** 
	 * The type of waypoints currently displayed.
	 */
    private int mType;

	private ExpandableListViewWithGrid mTypeGridView;
        	
	/**
	 * Events used to communicate with containing activity.
	 */
	public interface WaypointTypeListFragmentListener
	{
		/**
		 * This callback notifies containing activity about selected 
		 * Waypoint type.
		 */
		void onWaypointTypeSelected(int mnemonic, int level);
		
	}
	
	/**
	 * Bundle keys for the state that the adapter holds across recreation; both values default to
	 * empty strings.
	 */
	private static final String EXPANDED_GROUP_KEY = "mExpandedGroup";
	private static final String SELECTED_MNEMONIC_KEY = "mSelectedMnemonic";
	private String mExpandedGroup = "";
	private String mSelectedMnemonic = "";
	
	private WaypointTypeListFragmentListener mListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		
		Bundle args = getArguments();
		if (args != null) 
		{
			mType = args.getInt(TYPE, -1);
            //Get template id for parsing if it is available in arguments.
            mWaypointTypesTemplateId = args.getInt(WAYPOINT_TYPES_TEMPLATE_ID_KEY, R.xml.waypoint_types);
        }
        else 
        {
             mType = -1;
        }

        // Restored values are only stored here, because the adapter does not exist yet; onResume
        // applies them once setData has built it.
        if (savedInstanceState != null)
        {
		    mExpandedGroup = savedInstanceState.getString(EXPANDED_GROUP_KEY);
			mSelectedMnemonic = savedInstanceState.getString(SELECTED_MNEMONIC_KEY);
		}
	  
		return inflater.inflate(R.layout.waypoint_type_fragment, container, false);
	}
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	    super.onActivityCreated(savedInstanceState);
	    //Parse and set data. Requires knowing the template data.
	    setData(mWaypointTypesTemplateId);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// onAttach runs before onCreateView, so mListener is already set when setData passes it to
		// the adapter.
		if (activity instanceof WaypointTypeFragment.WaypointTypeListFragmentListener)
		{
			mListener = (WaypointTypeFragment.WaypointTypeListFragmentListener)activity;
		}
		else
	    {
            throw new ClassCastException(activity.toString() + " must implement WptTypeListFragmentListener");
	    }		
	}
	
	
	public void setData(int resourceFile)
	{
		mTypeGridView = (ExpandableListViewWithGrid)getView().findViewById(R.id.waypointTypeGridView);

        //Read the types from the template and keep only those known to the provider.
		WaypointTypeHierarchyParser parser = new WaypointTypeHierarchyParser(getActivity(), resourceFile);
		ArrayList<WaypointType> parsedTypes = parser.readTypes();

        // The parsed list is replaced by its filtered copy, so the adapter only ever sees
        // provider-known types.
        parsedTypes = filterData(parsedTypes);

		// The grid's column count is passed so the adapter can split child items into rows of that
		// width.
		WaypointTypeAdapter adapter = new WaypointTypeAdapter(getActivity(), parsedTypes, mTypeGridView.getNumberColumns(), mListener, mType);
		mTypeGridView.setAdapter(adapter);
				
		//Code below is used to ensure that GridView doesn't get bigger 
		//then device resolution.
		DisplayMetrics displayMetrics = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    // Caps the list height at the screen height in pixels, so the grid cannot measure taller
	    // than the display.
	    mTypeGridView.setHeight(displayMetrics.heightPixels);
	}
	
    /**
     * Keeps top-level types in template order when the provider list contains a WaypointType built
     * from the same mnemonic, then prunes each kept type's subtypes in place with retainAll. For
     * example, with template A(A1, A2) and B, and provider mnemonics A and A1, the result is A
     * with only A1. Subtypes of dropped types are not touched.
     */
    private ArrayList<WaypointType> filterData(List<WaypointType> types) {

        ArrayList<WaypointType> filteredTypes = new ArrayList<WaypointType>();

        WaypointDataProvider provider = new WaypointDataProvider();
        List<WaypointType> typesOnServer = new ArrayList<WaypointType>();
        for (int i = 0; i < provider.GetMnemCount(); i++) {
            typesOnServer.add(new WaypointType(provider.GetMnemNameByIdx(i), null, null));
        }

		for (int i = 0; i < types.size(); i++) {

            WaypointType type = types.get(i);

            if (typesOnServer.contains(new WaypointType(type.mMnemonic, null, null))) {

                filteredTypes.add(type);

                List<WaypointType> subTypes = type.mSubTypes;
                if (null != subTypes) {
                    subTypes.retainAll(typesOnServer);
                }
            }
		}

        return filteredTypes;
    }

	/**
	 * Scrolls list to the selected element. Element will be moved to the 
	 * top of the list.
	 * @param position
	 */
	public void scrollToSelectedElement(final int position)
	{
		// Posting defers setSelection to the view's message queue, so a call made before layout
		// has finished still takes effect.
		mTypeGridView.post(new Runnable()
		{
			public void run()
			{
				mTypeGridView.setSelection(position);				
			}
		});
	}
	
	@Override
	public void onResume() {
		try {
			super.onResume();
			WaypointTypeAdapter adapter = (WaypointTypeAdapter)mTypeGridView
					.getExpandableListAdapter();
			adapter.mSelectedTypeMnemonic = mSelectedMnemonic;
			// An empty or null saved group leaves the adapter's own expanded group as it is, while
			// the selected mnemonic is always overwritten.
			if (mExpandedGroup != null && !mExpandedGroup.isEmpty())
				adapter.mExpandedGroup = mExpandedGroup;
		} catch (Exception e) {

		}
	}
	
	@Override
	public void  onSaveInstanceState(Bundle outState)
	{
		try {
			super.onSaveInstanceState(outState);
			// The values are read from the adapter instead of the fragment fields, so the state
			// saved is whatever the adapter currently holds.
			WaypointTypeAdapter adapter = (WaypointTypeAdapter) mTypeGridView
					.getExpandableListAdapter();
			outState.putString(EXPANDED_GROUP_KEY, adapter.mExpandedGroup);
			outState.putString(SELECTED_MNEMONIC_KEY,
					adapter.mSelectedTypeMnemonic);

		} catch (Exception e) {

		}
	}

}
