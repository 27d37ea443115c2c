/*
 * Displays one photo page: it inflates an ImageView, queues its URL with the shared loader held by
 * HeroPhotoViewerActivity, and withdraws that request when destroyed. Tapping the image toggles
 * the activity's bars.
 */
package com.melvera.ORV.Photo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;

public class HeroPhotoViewerFragment extends Fragment {

    View mParentView = null;
    /**
     * Set by the URL constructor or, after recreation through the empty constructor, restored from
     * saved state in onViewCreated.
     */
    String m_strUrl = null;
    
    private static final String FRAGMENT_URL = "FRAGMENT_URL";

    public HeroPhotoViewerFragment() {
    	
    }
    
    public HeroPhotoViewerFragment(String strUrl) {
        m_strUrl = strUrl;
    }
    
    
    public void onSaveInstanceState(Bundle state) {
        state.putString(FRAGMENT_URL, m_strUrl);
        super.onSaveInstanceState(state);
    }
    
    
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
    	mParentView = inflater.inflate(R.layout.hero_photo_viewer_fragment, container, false);

        return mParentView;
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            m_strUrl = savedInstanceState.getString(FRAGMENT_URL);
        }

    	HeroPhotoViewerActivity activity =(HeroPhotoViewerActivity)getActivity();

    	ImageView imageView = (ImageView) getView().findViewById(R.id.imgDisplay);
        
    	imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseORVActivity activity =(BaseORVActivity)getActivity();
				ControlBar barBottom = activity.getBarManager().getBottomBar(); 
				int nVisible = barBottom.getVisibility();
				// The bottom bar's new state is applied to the top bar as well, so both stay in
				// step: a VISIBLE bottom bar turns both GONE.
				nVisible = (nVisible == View.VISIBLE) ? View.GONE : View.VISIBLE; 
				barBottom.setVisibility(nVisible);
				
				ControlBar barTop = activity.getBarManager().getTopBar(); 
				if(barTop != null)
					barTop.setVisibility(nVisible);
				
			}
		});
    	
    	
    	// Reaches the loader through the activity's static field, which onCreate fills before any
    	// page exists; the bitmap is set on this imageView on the UI thread.
    	HeroPhotoViewerActivity.mHeroHeadlessPhotoViewerFragment.setUrl(m_strUrl, imageView);
		

    }
    
    @Override
    public void onDestroy() {
    	// Removing the URL from the queue keeps a download that finishes later from being applied
    	// to this page's view.
    	HeroPhotoViewerActivity.mHeroHeadlessPhotoViewerFragment.discardUrl(m_strUrl);
        super.onDestroy();
    }

    static HeroPhotoViewerFragment newInstance(String strUrl) {
        return new HeroPhotoViewerFragment(strUrl);
    }
}
