/*
 * Hosts a two-page pager of one-touch grids, each page an OnetouchFragment covering eight
 * consecutive slots, with a page counter beside it. Once the engine is ready, an edit button in
 * the top control bar and a tick button in the bottom one swap visibility. They also switch the
 * page being shown into or out of edit mode. The adapter records each page's fragment tag as it is
 * instantiated, so the current page's fragment can be found again later.
 */
package com.melvera.ORV.SmartGPSUnused;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseActivityWithEngine;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;

import java.util.HashMap;
import java.util.Map;

public class OnetouchActivity extends BaseActivityWithEngine {
    private OnetouchPagerAdapter mPagerAdapter;
    /**
     * Ids returned by ControlBar.addAction; the click listeners use them to hide one button and
     * show the other.
     */
    private int mEditActionId;
    private int mTickActionId;
    private ViewPager mViewPager;

    public class OnetouchPagerAdapter extends FragmentPagerAdapter {
        private static final int NUM_ONETOUCH_PAGES = 2;
        private static final int NUM_ITEMS_PER_PAGE = 8;
        /**
         * Fragment tags by page position, filled in as pages are instantiated.
         */
        private final Map<Integer, String> mPageNames = new HashMap<>();

        private final FragmentManager mFragmentManager;

        public OnetouchPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
        }

        @Override
        public int getCount() {
            return NUM_ONETOUCH_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            OnetouchFragment fragment = new OnetouchFragment();
            Bundle args = new Bundle();
            // Page slots are contiguous: page 0 gets store indexes 0 to 7, and page 1 gets 8 to
            // 15.
            args.putInt(OnetouchFragment.ARG_FIRST_ITEM_INDEX, position * NUM_ITEMS_PER_PAGE);
            args.putInt(OnetouchFragment.ARG_NUMBER_OF_ITEMS, NUM_ITEMS_PER_PAGE);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            // Records the tag format FragmentPagerAdapter uses for the fragments it adds, built
            // from container id and position. The fragment can then be looked up through the
            // manager rather than kept as a reference.
            mPageNames.put(position, "android:switcher:" + container.getId() + ":" + position);
            return fragment;
        }

        public OnetouchFragment getFragmentForPosition(int position) {
            String name = mPageNames.get(position);
            // Null when the page has not been instantiated yet.
            return name == null ? null : (OnetouchFragment)mFragmentManager.findFragmentByTag(name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onetouch);

        //Set up the pager adapter
        mViewPager = (ViewPager)findViewById(R.id.pagerView);
        mViewPager.setAdapter(mPagerAdapter);
        // Pager positions start at 0 while the shown counter starts at 1.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePageNumber(position + 1);
            }
        });

        // Set initial page number
        updatePageNumber(1);
    }

    @Override
    protected void onEngineReady() {
        super.onEngineReady();

        final ControlBar topControlBar = (ControlBar)findViewById(R.id.topControlBar);
        final ControlBar bottomControlBar = (ControlBar)findViewById(R.id.bottomControlBar);

        // Entering edit mode hides this button and reveals the tick; only the fragment of the page
        // shown at the time of the click is switched.
        mEditActionId = topControlBar.addAction(R.drawable.adp_global_edit_bton, ControlBar.Alignment.RIGHT,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomControlBar.showAction(mTickActionId, true);
                        topControlBar.showAction(mEditActionId, false);
                        mPagerAdapter.getFragmentForPosition(mViewPager.getCurrentItem()).setEditMode(true);
                    }
                });
        topControlBar.setTitle(getString(R.string.ID_ONETOUCH_TITLE));

        // Leaving edit mode likewise affects only the fragment of the page shown when the tick is
        // clicked.
        mTickActionId = bottomControlBar.addAction(R.drawable.adp_global_ok_bton, ControlBar.Alignment.RIGHT,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomControlBar.showAction(mTickActionId, false);
                        topControlBar.showAction(mEditActionId, true);
                        mPagerAdapter.getFragmentForPosition(mViewPager.getCurrentItem()).setEditMode(false);
                    }
                });
        // Hidden at start so only the edit button is offered until editing begins.
        bottomControlBar.showAction(mTickActionId, false);
    }

    private void updatePageNumber(int pageNo) {
        TextView pageNumber = (TextView)findViewById(R.id.pageNumber);
        // For example, the first page reads "1", the separator string, then "2".
        pageNumber.setText(Integer.toString(pageNo) + " " + getString(R.string.ID_ONETOUCH_PAGENUM_SEPARATOR) + " "
                + OnetouchPagerAdapter.NUM_ONETOUCH_PAGES);
    }
}
