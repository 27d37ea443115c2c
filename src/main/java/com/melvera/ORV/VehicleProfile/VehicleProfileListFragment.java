/*
 * Shows the vehicle list in a generic layout with a custom scroll bar, using an adapter set from
 * outside. When an image for a position arrives, onItemUpdated finds that row on screen, scales
 * the bitmap to the row's image view, stores it in the adapter's cache under the given key and
 * shows it.
 */
package com.melvera.ORV.VehicleProfile;

import android.app.ListFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.TwoColourListView;

/*
 * This Fragment presents list of Vehicle profiles in follow mode
 * or in edit (delete) mode
 */
public class VehicleProfileListFragment extends ListFragment
{
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View viewHierarchy = inflater.inflate(R.layout.generic_list, container, false);
    	UIUtils.connectCustomScrolBar(viewHierarchy, android.R.id.list);
        return viewHierarchy;
    }
    
    
    public void onItemUpdated(int position, Bitmap image, String imageCacheKey, boolean isDefaultImage) 
    {
    	try
    	{
	    	TwoColourListView listView = (TwoColourListView)getListView();
	    	// Maps the adapter position to a visible child index: position 7 with first visible 5
	    	// and one header gives child 3; off-screen rows give null, so their image is neither
	    	// shown nor cached here.
	    	int index = listView.getHeaderViewsCount() + (position - listView.getFirstVisiblePosition());
	    	View v = listView.getChildAt(index);
	    	if (v != null)
	    	{
		    	ImageView vv = (ImageView)v.findViewById(R.id.vehicleProfileListImage);
		    	int vvWidth = vv.getWidth();
		    	int vvHeight = vv.getHeight();
		    	VehicleProfileListAdapter adapter = (VehicleProfileListAdapter)getListAdapter();
		    	Bitmap scaledBitmap = adapter.tuneVehicleImage(vvWidth, vvHeight, image, isDefaultImage);
		    	adapter.setImage(imageCacheKey, scaledBitmap);
		        vv.setImageBitmap(scaledBitmap);
	    	}
    	}
    	catch(Exception e)
    	{
    	}
	}
}
