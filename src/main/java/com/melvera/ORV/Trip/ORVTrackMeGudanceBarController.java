/*
 * Manages the guidance controls for the track-me trip screen inside a supplied root layout. It
 * finds or inflates the controls layout and wires its click handlers, then creates a dropdown
 * controller and, once resumed, an ORVGuidanceController fed by three broadcast receivers.
 * Guidance-state broadcasts become enum values that drive dropdown visibility, excluded dropdown
 * fields, the resume button and the hosting ORVTrackMeActivity's map options pusher. A separate
 * top bar slides up by its own height and back down, and the guidance root moves with it by the
 * same offset; the bar is raised automatically 5 seconds after full guidance becomes visible.
 * setMapFragment must be called before addGuidanceBar, because attaching casts the fragment's
 * activity.
 */
package com.melvera.ORV.Trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageButton;

import com.melvera.ORV.Activity.Addition.BarManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.GuidanceController;
import com.melvera.ORV.MapFragment;
import com.melvera.ORV.NavigationService.Routing.GuidanceAndAlarmNotifier;
import com.melvera.ORV.NavigationService.Routing.Maneuvers;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.GuidanceBar;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;

public class ORVTrackMeGudanceBarController {

    /**
     * Null while no controls layout is attached, so nearly every public method checks it before
     * use.
     */
    public GuidanceBar mGuidanceBar;
    private View mLaneAssist;
    private View mGuidanceBarRoot;
    private ORVGuidanceController mGuidanceController;
    private ORVTrackMeGuidanceDropDownController mDropdownController;
    /**
     * Starts true, so a bar attached before the first resume() gets a paused dropdown and no inner
     * controller until resume() runs.
     */
    private boolean mbPaused = true;

    private MapFragment mMapFragment;

    private View mTopBar;
    private View mGuidanceTextContrainer;
    private View mTurnsContainer;
    /**
     * Delay in milliseconds for the automatic raise posted on the guidance root.
     */
    private static final int MOVE_BAR_UP_TIMEOUT = 5000;
    /**
     * Checks visibility again when it runs, because the full bar may have been hidden during the 5
     * second delay.
     */
    private final Runnable mMoveBarUpRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFullGuidanceVisible())
                moveBarUp();
        }
    };
    /**
     * Never null; the constructor throws IllegalArgumentException otherwise.
     */
    private final ViewGroup mRootLayout;

    public ORVTrackMeGudanceBarController(ViewGroup rootLayout) {
        mRootLayout = rootLayout;

        if (mRootLayout == null) {
            throw new IllegalArgumentException("rootLayout should be specified");
        }
    }

    /**
     * Reuses an orv_map_guidance_controls view already in the root if there is one. Otherwise it
     * inflates the layout against the root only to get layout params, then adds it. Attaching the
     * same root again does nothing, so repeated calls don't rebuild the controllers.
     */
    public void addGuidanceBar() {

        View guidanceBarRoot = mRootLayout.findViewById(R.id.orv_map_guidance_controls);
        if (guidanceBarRoot == null) {
            LayoutInflater inflater = LayoutInflater.from(mRootLayout.getContext());
            guidanceBarRoot = inflater.inflate(R.layout.view_orv_map_guidance_controls, mRootLayout, false);
            mRootLayout.addView(guidanceBarRoot, guidanceBarRoot.getLayoutParams());
        }
        attachToGuidanceBar(guidanceBarRoot);
    }

    /**
     * After removal the layout is gone from the root, so a later addGuidanceBar inflates and
     * attaches a new one.
     */
    public void removeGuidanceBar() {
        if (mGuidanceBarRoot != null) {
            mRootLayout.removeView(mGuidanceBarRoot);
            detachFormGuidanceBar();
        }
    }

    /**
     * show() makes the bar visible first, then this hides the bar and button1 again. Only the root
     * and the dropdown stay on screen.
     */
    public void showGuidanceDropdownOnly() {
        if (mGuidanceBar != null) {
            show();
            mDropdownController.show();
            mGuidanceBar.setVisibility(View.GONE);
            // button1 inside the guidance root is shown and hidden together with the full bar.
            UIUtils.goneView(mGuidanceBarRoot, android.R.id.button1);
            
			showHideExtraPusher(View.VISIBLE);
        }
    }

    /**
     * This is the full-guidance test used by the auto-raise runnable, attach and moveBarDown.
     */
    public boolean isFullGuidanceVisible() {
        return mGuidanceBar != null && mGuidanceBar.getVisibility() == View.VISIBLE;
    }

    public void showAll() {
        if (mGuidanceBar != null) {
            show();
            mGuidanceBar.setVisibility(View.VISIBLE);
            UIUtils.showView(mGuidanceBarRoot, android.R.id.button1);
			
			showHideExtraPusher(View.VISIBLE);
        }
    }

    /**
     * Unlike showAll, this leaves button1 and the top margin pusher unchanged.
     */
    public void show() {
        if (mGuidanceBarRoot != null)
            mGuidanceBarRoot.setVisibility(View.VISIBLE);
        if (mGuidanceBar != null)
            mGuidanceBar.setVisibility(View.VISIBLE);
    }

    /**
     * Also returns an offset top bar to rest and hides the top margin pusher.
     */
    public void hide() {
        if (mGuidanceBarRoot != null)
            mGuidanceBarRoot.setVisibility(View.GONE);
        if (mGuidanceBar != null)
            mGuidanceBar.setVisibility(View.GONE);
        if (mTopBar != null) moveBarDown();
		showHideExtraPusher(View.GONE);
    }

    public void setMapFragment(MapFragment frag) {
        mMapFragment = frag;
    }

    /**
     * Cancels any animation on the previous bar first. MoveBarAnimation writes to whatever mTopBar
     * currently is, so a running slide would otherwise move the new view.
     */
    public void setTopBar(View view) {
        if (mTopBar != view) {
            if (mTopBar != null) {
                if (mTopBar.getAnimation() != null) {
                    mTopBar.getAnimation().cancel();
                    mTopBar.clearAnimation();
                }
            }
            mTopBar = view;
			showHideExtraPusher(View.VISIBLE);

        }
    }


    /**
     * Listeners go only on the current GuidanceBar instance; attaching a new layout creates a new
     * bar, so they must be set again.
     */
    public void setOnCancelRouteClick(View.OnClickListener listener) {
        if (mGuidanceBar != null) {
            ImageButton button = mGuidanceBar.getCancelButton();
            if (button != null) {
                button.setOnClickListener(listener);
            }
        }
    }

    public void setOnCancelRouteLongClick(View.OnLongClickListener listener) {
        if (mGuidanceBar != null) {
            ImageButton button = mGuidanceBar.getCancelButton();
            if (button != null) {
                button.setOnLongClickListener(listener);
            }
        }
    }

    /**
     * Only marks the state as paused. The inner controller and its receivers stay registered, so
     * resume() reuses them.
     */
    public void pause() {
        mbPaused = true;
        if (mDropdownController != null) mDropdownController.pause();
        if (mGuidanceController != null) mGuidanceController.pause();
    }

    /**
     * Unlike pause, this unregisters the receivers and drops the inner controller; mbPaused is
     * true, so a later resume() builds a new one.
     */
    public void destroy() {
        mbPaused = true;
        if (mDropdownController != null) mDropdownController.pause();
        destroyInnerController();
    }

    /**
     * Receivers are registered only while an inner controller exists, so they are unregistered
     * under the same condition. This uses the root's context, so it must run before
     * mGuidanceBarRoot is cleared.
     */
    private void destroyInnerController() {
        if (mGuidanceController != null) {
            GuidanceAndAlarmNotifier.unregisterReceiver(mGuidanceBarRoot.getContext(), mGuidancBroadcastReceiver);
            GuidanceAndAlarmNotifier.unregisterReceiver(mGuidanceBarRoot.getContext(), mManeuverBroadcastReceiver);
            GuidanceAndAlarmNotifier.unregisterReceiver(mGuidanceBarRoot.getContext(), mOSMEnterBroadcastReceiver);
            mGuidanceController.destroy();
            mGuidanceController = null;
        }
    }

    /**
     * Acts only when paused and after a bar has been attached (the dropdown exists); a second
     * resume() without a pause is ignored.
     */
    public void resume() {
        if (mbPaused && mDropdownController != null) {
            mbPaused = false;
            if (mDropdownController != null) mDropdownController.resume();
            if (mGuidanceController != null) mGuidanceController.resume();
            // Creates a controller only if none exists, for example after destroy(); after a plain
            // pause() the existing one is kept.
            createInnerController();
			// -1 makes the top margin pusher match the top bar's current visibility.
			showHideExtraPusher(-1);
        }
    }

    private void createInnerController() {
        if (mGuidanceBarRoot != null && mGuidanceController == null) {
            mGuidanceController = new ORVGuidanceController(mGuidanceBarRoot.getContext(),
                    mGuidanceBar,
                    mLaneAssist, mMapFragment);
            // Registers the three receivers, then asks the notifier for a state update so they get
            // the current state.
            GuidanceAndAlarmNotifier.registerReceiver(mGuidanceBarRoot.getContext(), "GuidanceAndAlarmHandler.INTENT_ACTION_ROUTE_TO", mGuidancBroadcastReceiver);
            GuidanceAndAlarmNotifier.registerReceiver(mGuidanceBarRoot.getContext(), "GuidanceAndAlarmHandler.INTENT_ACTION_GUIDANCE_MANEUVER", mManeuverBroadcastReceiver);
            GuidanceAndAlarmNotifier.registerReceiver(mGuidanceBarRoot.getContext(), "GuidanceAndAlarmHandler.INTENT_ACTION_GUIDANCE_OSM_ENTER", mOSMEnterBroadcastReceiver);
            GuidanceAndAlarmNotifier.sendUpdateState(mGuidanceBarRoot.getContext());
        }
    }

    public void setOnTurnIconClickListener(View.OnClickListener listener) {
        if (mGuidanceBar != null) {
            mGuidanceBar.getImageView().setOnClickListener(listener);
        }
    }

    /**
     * Invoked here only from mGuidancBroadcastReceiver.
     */
    private GuidanceController.GuidanceStateListener mGuidanceStateListener = new GuidanceController.GuidanceStateListener() {
        @Override
        public void onGuidanceStateChanged(ActiveGuidanceManager.State newState) {
            Log.d("GG" + "GuidanceStateChanged", newState.toString());

            // Inactive, calculating, back-on-track and location-unknown hide the dropdown, but
            // only while the full bar is visible. Normal and paused show it. Any other state
            // leaves the dropdown as it is.
            switch (newState) {
                case STATE_INACTIVE:
                case STATE_CALCULATING:
                case STATE_BACK_ON_TRACK:
                case STATE_LOCATION_UNKNOWN:
                    if (mDropdownController != null && mGuidanceBar != null && mGuidanceBar.getVisibility() == View.VISIBLE) {
                        mDropdownController.hide();
                        ((ORVTrackMeActivity) mMapFragment.getActivity()).showHideMapOptionsPusher(View.GONE);
                    }
                    break;
                case STATE_NORMAL:
                case STATE_PAUSED:
                    if (mDropdownController != null) {
                        mDropdownController.show();
                        ((ORVTrackMeActivity) mMapFragment.getActivity()).showHideMapOptionsPusher(View.VISIBLE);
                    }
                    break;
            }

            if (mGuidanceBar != null) {
                // The resume button is shown only in STATE_PAUSED.
                mGuidanceBar.showResumeButton(newState == ActiveGuidanceManager.State.STATE_PAUSED);
            }

            // Null when paused before the first create or after destroy, in which case the state
            // is not forwarded.
            if (mGuidanceController != null) {
                mGuidanceController.onGuidanceStateChanged(newState);
            }
        }
    };

    /**
     * Ignores null and the already attached root. It destroys the previous inner controller first,
     * so no receivers stay registered against the old root's context. Throws if the layout has no
     * guidanceBar.
     */
    private void attachToGuidanceBar(View guidanceBarRoot) {
        if (guidanceBarRoot != null && mGuidanceBarRoot != guidanceBarRoot) {
            destroyInnerController();
            mGuidanceBarRoot = guidanceBarRoot;
            mGuidanceBar = (GuidanceBar) mGuidanceBarRoot.findViewById(R.id.guidanceBar);
            if (mGuidanceBar == null) {
                throw new IllegalStateException("No guidance bar found inside guidance controls layout");
            }

            // Tapping the maneuver text toggles the top bar between rest and raised.
            mGuidanceBar.setOnManeuverTextAreaClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isBarDown()) moveBarUp();
                    else moveBarDown();
                }
            });
            mGuidanceBar.setOnResumeButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GuidanceAndAlarmNotifier.sendContinueRoute(mGuidanceBarRoot.getContext());
                }
            });
            mLaneAssist = mGuidanceBarRoot.findViewById(R.id.laneAssist);
            mDropdownController = new ORVTrackMeGuidanceDropDownController(mGuidanceBarRoot);

            mDropdownController.show();
            ((ORVTrackMeActivity) mMapFragment.getActivity()).showHideMapOptionsPusher(View.VISIBLE);
            // Keeps the new dropdown in step with mbPaused: it is created live when resumed, or
            // paused until resume() runs.
            if (!mbPaused)
                createInnerController();
            else mDropdownController.pause();
            // Starts the automatic raise only when the full bar is showing.
            if (isFullGuidanceVisible()) {
                mGuidanceBarRoot.postDelayed(mMoveBarUpRunnable, MOVE_BAR_UP_TIMEOUT);
            }
        }
    }

    /**
     * Tears down in reverse order of attach. The inner controller is destroyed before the root is
     * nulled, because unregistering needs the root's context.
     */
    private void detachFormGuidanceBar() {
        if (mGuidanceBarRoot != null) {
            if (mMoveBarAnimation != null) mMoveBarAnimation.cancel();
            if (mTopBar != null) mTopBar.clearAnimation();
            if (mDropdownController != null) {
                mDropdownController.pause();
                mDropdownController = null;
            }
            destroyInnerController();
            mLaneAssist = null;
            mGuidanceBar = null;
            mGuidanceBarRoot = null;
        }
    }

    /**
     * A missing extra gives -1 and is ignored. Any other value is used as an ordinal into
     * State.values(), so 0 maps to the first declared constant and a value past the last constant
     * throws ArrayIndexOutOfBoundsException.
     */
    private final BroadcastReceiver mGuidancBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int intState = intent.getIntExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_GUIDANCE_STATE", -1);
            if (intState > -1) {
                final ActiveGuidanceManager.State state = ActiveGuidanceManager.State.values()[intState];
                mGuidanceStateListener.onGuidanceStateChanged(state);

                if (mDropdownController != null) {
                    if (state == ActiveGuidanceManager.State.STATE_INACTIVE) {
                        // Inactive guidance hides travel time and ETA; any other state clears
                        // exclusions by passing null.
                        mDropdownController.exclude(ORVTrackMeGuidanceDropDownController.DataType.TRAVEL_TIME,
                                ORVTrackMeGuidanceDropDownController.DataType.ETA);
                    } else {
                        mDropdownController.exclude(null);
                    }
                }
            }
        }
    };
    /**
     * Maneuver updates are dropped while there is no inner controller.
     */
    private final BroadcastReceiver mManeuverBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Maneuvers.IManeuver current = GuidanceAndAlarmNotifier.getManeuver(intent);
            Maneuvers.IManeuver next = GuidanceAndAlarmNotifier.getNextManeuver(intent);
            if (mGuidanceController != null) {
                mGuidanceController.onGuidanceManeuverChanged(current, next);
            }
        }
    };

    private final BroadcastReceiver mOSMEnterBroadcastReceiver = new BroadcastReceiver() {
        // Remembers the last value, so the dialog is shown or removed only on a change. It starts
        // false, so a first "not entered" broadcast does nothing.
        private boolean bisEnter = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isEnter = GuidanceAndAlarmNotifier.getIsOSMEnter(intent);
            if (bisEnter != isEnter) {
                bisEnter = isEnter;
                if (bisEnter)
                    getBarManager().showOkDialog(R.string.ID_ROUTE_UNKNOWN_ACCESS, 0);
                else
                    getBarManager().removeDialog(R.string.ID_ROUTE_UNKNOWN_ACCESS);
            }
        }
    };

    /**
     * Holds the running slide; it is cleared when the slide ends and cancelled on detach.
     */
    private MoveBarAnimation mMoveBarAnimation = null;

    /**
     * Starts only from rest (translation 0). For a 120 px bar it animates 0 to -120 over 400 ms,
     * moving the guidance root by the same amount, and hides the top margin pusher.
     */
    public void moveBarUp() {
        if (mTopBar != null) {
            if (mTopBar.getTranslationY() == 0) {
                mTopBar.clearAnimation();
                mMoveBarAnimation = new MoveBarAnimation(0, -mTopBar.getHeight());
                mTopBar.startAnimation(mMoveBarAnimation);
				showHideExtraPusher(View.GONE);
            }
        }
    }
	
	/**
	 * nFlag is a View visibility constant or -1. Any exception is swallowed, so a call before the
	 * map fragment is set, or with no bar attached, leaves the margin unchanged.
	 */
	public void showHideExtraPusher(int nFlag){
		try{
			View top_extra_pusher = mMapFragment.getActivity().findViewById(R.id.top_extra_pusher);
			View fragment_map_top_margin = mMapFragment.getActivity().findViewById(R.id.fragment_map_top_margin);
			if(top_extra_pusher!= null){
                // top_extra_pusher is only ever made visible here, never hidden.
                if(mGuidanceBar.getVisibility() == View.VISIBLE)
		        	top_extra_pusher.setVisibility(View.VISIBLE);
				// -1: follow the top bar's visibility
				if(nFlag == -1){
					if(mTopBar.getVisibility()==View.VISIBLE){
						fragment_map_top_margin.setVisibility(View.VISIBLE);	
					} else {
						fragment_map_top_margin.setVisibility(View.GONE);
					}
				} else 
				fragment_map_top_margin.setVisibility(nFlag);
			}
		}catch(Exception e){
		}
	}

    /**
     * Slides from the current offset back to 0 and restarts the auto-raise timer, so the bar rises
     * again 5 seconds later if full guidance is visible.
     */
    public void moveBarDown() {
        if (mGuidanceBarRoot != null && mTopBar != null) {
            if (mTopBar.getTranslationY() != 0) {
                mTopBar.clearAnimation();
                mMoveBarAnimation = new MoveBarAnimation(mTopBar.getTranslationY(), 0);
                mTopBar.startAnimation(mMoveBarAnimation);
                // Removes any pending raise first, so at most one is queued.
                mGuidanceBarRoot.removeCallbacks(mMoveBarUpRunnable);
                if (isFullGuidanceVisible()) {
                    mGuidanceBarRoot.postDelayed(mMoveBarUpRunnable, MOVE_BAR_UP_TIMEOUT);
                }
				showHideExtraPusher(View.VISIBLE);
            }
        }
    }

    /**
     * True only at exactly 0, so a bar mid-slide counts as raised and a tap sends it down.
     */
    public boolean isBarDown() {
        return mTopBar != null && mTopBar.getTranslationY() == 0;
    }

    /**
     * Returns null unless the hosting activity is a BaseORVActivity.
     */
    private BarManager getBarManager() {
        return mMapFragment != null && mMapFragment.getActivity() != null && mMapFragment.getActivity() instanceof BaseORVActivity ? ((BaseORVActivity) mMapFragment.getActivity()).getBarManager() : null;
    }

    /**
     * Sets translationY on both views itself instead of using the Transformation matrix, so the
     * final offset remains after the animation is cleared.
     */
    private final class MoveBarAnimation extends Animation implements Animation.AnimationListener {
        private float mStart;
        private float mEnd;

        public MoveBarAnimation(float from, float to) {
            mStart = from;
            mEnd = to;
            setInterpolator(new LinearInterpolator());
            setAnimationListener(this);
            setDuration(400);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (mGuidanceBarRoot != null) {
                // Linear interpolation: from 0 to -120 at interpolatedTime 0.5 gives -60.
                float res = mStart + (mEnd - mStart) * interpolatedTime;
                mTopBar.setTranslationY(res);
                mGuidanceBarRoot.setTranslationY(res);
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        /**
         * Clearing the animation does not reset the view's translation, because the offset was set
         * through setTranslationY.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            mMoveBarAnimation = null;
            if (mTopBar != null) mTopBar.clearAnimation();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
