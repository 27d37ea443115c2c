/*
 * Supplies the four intro pages. Each page is the same fragment type, which inflates the layout
 * whose id arrives in its arguments under LAYOUT_ID. A fragment reaches its host through
 * ProcessAction, cast from the activity when its view is created. doAnimation fades in an action
 * bar, and fades out and then hides a slider bar, when those views exist in the page's layout.
 */
package com.melvera.ORV.StartUp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.R;

class ORVAdvertizingPageAdapter extends FragmentPagerAdapter {
	
	static public class ORVAdvertizingPageFragment extends Fragment {
		public static final String LAYOUT_ID = "LAYOUT_ID";
		public interface ProcessAction {
			void signIn();
			void signUp();
		}
		/**
		 * Set in onCreateView from the host activity. A host that does not implement ProcessAction
		 * causes a ClassCastException there.
		 */
		ProcessAction mProcessingAction;
		
		int mAnimationDuration;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Requires the arguments set by getItem; the layout id stored under LAYOUT_ID chooses
			// which page is inflated.
			View rootView = inflater.inflate(getArguments().getInt(LAYOUT_ID), container, false);
			
			mProcessingAction = (ProcessAction)getActivity();
			
			// Sign-in and sign-up buttons are optional per layout and are wired only when
			// present.
			View view = rootView.findViewById(R.id.orv_adv_sing_in);
			if (view != null) {
				view.setOnClickListener(new android.view.View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mProcessingAction.signIn();
					}
				});
			}
			// When present, the orv_adv_sing_out view triggers signUp.
			view = rootView.findViewById(R.id.orv_adv_sing_out);
			if (view != null) {
				view.setOnClickListener(new android.view.View.OnClickListener(){

					@Override
					public void onClick(View v) {
						mProcessingAction.signUp();
					}
				});
			}
			
			return rootView;
		}
		
		public void doAnimation() {
			// getView must already be non-null, so this works only after the view is created. The
			// activity calls it when the last page is selected.
			final View actionBar = getView().findViewById(R.id.adv_action_bar);
			if (actionBar != null) {
				mAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
				final View sliderBar = getView().findViewById(R.id.adv_slider_bar);
				// Clearing the listener drops any listener left on this view's animator from an
				// earlier animation.
				actionBar.animate().alpha(1).setDuration(mAnimationDuration).setListener(null);
				if (sliderBar != null) {
					sliderBar.animate().alpha(0).setDuration(mAnimationDuration).
						setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// Once the fade ends the slider bar is set to GONE, so it no
								// longer takes layout space or receives touches.
								sliderBar.setVisibility(View.GONE);
							}
						});
				}
			}
		}
	}
	
	public ORVAdvertizingPageAdapter(FragmentManager fm) {
		super(fm);
	}
	
	@Override
	public Fragment getItem(int item) {
		// Any position outside 0 to 3 keeps the first page's layout. getCount limits positions to
		// that range.
		int layoutId = R.layout.orv_adv_page1;
		switch(item) {
		case 0:
			layoutId = R.layout.orv_adv_page1;
			break;
		case 1:
			layoutId = R.layout.orv_adv_page2;
			break;
		case 2:
			layoutId = R.layout.orv_adv_page3;
			break;
		case 3:
			layoutId = R.layout.orv_adv_page4;
			break;
		default:
			break;
		}
		
		Fragment fragment = new ORVAdvertizingPageFragment();
		Bundle args = new Bundle();
		args.putInt( ORVAdvertizingPageFragment.LAYOUT_ID, layoutId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return 4;
	}

}
