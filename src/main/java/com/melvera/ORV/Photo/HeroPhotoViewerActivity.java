/*
 * Shows a swipeable pager of photos from a URL list passed in the intent, starting at a given
 * index. It makes sure one retained HeroHeadlessPhotoViewerFragment exists and publishes it in a
 * static field, through which each page queues and discards its image load. The pager builds one
 * HeroPhotoViewerFragment per URL, the bottom bar gets a Done action that finishes the activity,
 * and onDestroy empties the loader's queue.
 */
package com.melvera.ORV.Photo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;

import java.util.ArrayList;

public class HeroPhotoViewerActivity extends BaseORVActivity {
    public static final String INITIAL_IMAGE_TAG = "INITIAL IMAGE IDX";
    public static final String IMAGES_URL_LIST_TAG = "IMAGES_URL_LIST_TAG";


    /**
     * Static so HeroPhotoViewerFragment can reach the loader; it is filled in onCreate before the
     * pager creates any page.
     */
    public static HeroHeadlessPhotoViewerFragment mHeroHeadlessPhotoViewerFragment = null;

    private ArrayList<String> m_slistImageUrls = null;
    private int m_nInitialPos = 0;
    private ImagePagerAdapter mAdapter;
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHeroHeadlessPhotoViewerFragment = (HeroHeadlessPhotoViewerFragment)getFragmentManager().findFragmentByTag(HeroHeadlessPhotoViewerFragment.TAG_HEADLESS_PHOTO_VIEWER_FRAGMENT);
        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (mHeroHeadlessPhotoViewerFragment == null) {
        	mHeroHeadlessPhotoViewerFragment = new HeroHeadlessPhotoViewerFragment();
        	// The add is committed asynchronously, but the reference is already stored above, so
        	// pages can queue loads at once.
        	getFragmentManager().beginTransaction().add(mHeroHeadlessPhotoViewerFragment, HeroHeadlessPhotoViewerFragment.TAG_HEADLESS_PHOTO_VIEWER_FRAGMENT).commit();
         }    	

        Bundle bundle = getIntent().getExtras();
       	if(bundle != null) {
            // The extras written by getIntent are required here, since the list is read just below
            // for the page count.
            m_slistImageUrls = (ArrayList<String>)bundle.getSerializable(IMAGES_URL_LIST_TAG);
            m_nInitialPos = bundle.getInt(INITIAL_IMAGE_TAG);
       	}

        mAdapter = new ImagePagerAdapter(getFragmentManager(), m_slistImageUrls.size());
        setRightView(R.layout.hero_photo_viewer_activity);
        mPager = (ViewPager) findViewById(R.id.hero_photo_viewer);
        mPager.setAdapter(mAdapter);
        // Must follow setAdapter, because the pager has no items to select until an adapter is
        // set.
        mPager.setCurrentItem(m_nInitialPos);


        getBarManager().addStandardTopBar(false);
        getBarManager().addStandardBottomBar();

        getBarManager().getBottomBar().addAction(getString(R.string.ID_DONE), ControlBar.Alignment.RIGHT,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	finish();
                    }
                });
        

    }

    public static Intent getIntent(Context context, ArrayList<String> slistUrls, int nInitialPos){
    	
        Bundle args = new Bundle();              
        args.putInt(INITIAL_IMAGE_TAG, nInitialPos);
        args.putSerializable(IMAGES_URL_LIST_TAG, slistUrls);
        Intent intent = new Intent(context, HeroPhotoViewerActivity.class);
        intent.putExtras(args);
        // If this viewer is already in the task, the activities above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }
    
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed at construction from the list size, so the page count does not follow later
         * changes to m_slistImageUrls.
         */
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the URL at its index; FragmentStatePagerAdapter destroys off-screen
            // pages, and each destroyed page discards its pending load.
            return HeroPhotoViewerFragment.newInstance(m_slistImageUrls.get(position));
        }
    }

    public String getUrl(int nIdx) {
    	return m_slistImageUrls.get(nIdx);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        // Saved under the same keys as the intent extras.
        outState.putSerializable(IMAGES_URL_LIST_TAG, m_slistImageUrls);
        outState.putInt(INITIAL_IMAGE_TAG, m_nInitialPos);
    }
    
    
    protected void onDestroy() {
    	if(mHeroHeadlessPhotoViewerFragment != null)
    		mHeroHeadlessPhotoViewerFragment.cleanUp();
    	super.onDestroy();
    }
}
