/*
 * Hosts a four-page ViewPager of intro pages with a row of radio-button indicators that follow the
 * current page. The screen can be left only through skip, sign in or sign up. Each of these sets a
 * result code from OdUtils and then closes through the base back handling. Reaching the last page
 * starts that page's fade animation.
 */
package com.melvera.ORV.StartUp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.melvera.ORV.R;
import com.melvera.ORV.Util.OdUtils;

/**
 * Paged intro. The result code tells the caller how it was left: 19 for skip, 18 for sign in, 17
 * for sign up.
 */
public class ORVAdvertizingActivity extends FragmentActivity implements 
					ORVAdvertizingPageAdapter.ORVAdvertizingPageFragment.ProcessAction {
	
	ViewGroup mIndicatorContainer;
	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orv_adv_pages_container);
		
		mViewPager = (ViewPager)findViewById(R.id.orv_adv_pages_container_view);
		
		
		mViewPager.setAdapter(new ORVAdvertizingPageAdapter(getSupportFragmentManager()));	
		
		mIndicatorContainer = (ViewGroup)findViewById(R.id.orv_adv_indicator_container);
		
		View buttion = findViewById(R.id.adv_skip);
		buttion.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				skipAdv();
			}
		});
		
		// Tapping indicator i scrolls to page i, so the container's children must be in page order
		// and no more numerous than the pages.
		for (int i = 0; i < mIndicatorContainer.getChildCount(); i++) {
			View view = mIndicatorContainer.getChildAt(i);
			final int ind = i;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(ind, true);
				}
			});
		}
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {	
			}
			@Override
			public void onPageSelected(int position) {
				// Selecting page i checks indicator i and unchecks every other one, so the
				// indicators follow swipes as well as taps.
				for (int i = 0; i < mIndicatorContainer.getChildCount(); i++) {
					highlightIndicator((RadioButton) mIndicatorContainer.getChildAt(i), (position == i));
				}
				// Position 3 is the last page, since the adapter reports four pages.
				if (position == 3) {
					ORVAdvertizingPageAdapter adapter = (ORVAdvertizingPageAdapter)mViewPager.getAdapter();
					// instantiateItem returns the fragment the adapter already holds for this
					// position, so the animation runs on the page being shown.
					ORVAdvertizingPageAdapter.ORVAdvertizingPageFragment fragment = (ORVAdvertizingPageAdapter.ORVAdvertizingPageFragment) adapter.instantiateItem(mViewPager, position);
					fragment.doAnimation();
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		((RadioButton)mIndicatorContainer.getChildAt(0)).setChecked(true);
	}
	
	/**
	 * Back is ignored; the screen closes only through skip, sign in or sign up.
	 */
	@Override
	public void onBackPressed() {
	}
	
	private void highlightIndicator(RadioButton view, boolean isHighlight) {
		view.setChecked(isHighlight);
	}
	
	private void skipAdv() {
		setResult(OdUtils.RESULT_ADV_SKIP);
		// The base back handling is called because this class's own onBackPressed is empty; it
		// closes the activity with the result just set.
		super.onBackPressed();
	}

	@Override
	public void signIn() {
		setResult(OdUtils.RESULT_ADV_START_LOGIN);
		super.onBackPressed();
	}

	@Override
	public void signUp() {
		setResult(OdUtils.RESULT_ADV_START_REGISTER);
		super.onBackPressed();
	}
}
