package com.melvera.ORV;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.melvera.ORV.Widget.GuidanceBar;
import com.melvera.ORV.Widget.LaneAssistSign;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager.GuidanceInfo;
import com.quanotra.EML.Navigation.ActiveGuidanceManager.State;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.JunctionViewInfo;
import com.quanotra.EML.Navigation.Sign;
import com.quanotra.EML.Navigation.SignsInfo;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.TimeFormat;
import com.quanotra.mutable.MutableLong;

import java.util.HashSet;
import java.util.Set;

// Polls the active guidance state and keeps the guidance bar, lane assist and
// junction view up to date
public final class GuidanceController {
	// The interval at which the update task runs
	private static final long TIMER_DURATION = 500;

	// Maximum time between two instructions for the future instruction
	// to be shown on screen
	private static final long FUTUREINSTRUCTION_MAX_TIME = 2500;

    // The maximum number of signs the lane assist component can show
    private static final short MAX_SIGN_NUMBER = 2;

	/**
	 * The handler uses the main looper, so the update task and every state listener run on the UI
	 * thread.
	 */
	private final Handler mHandler;
	/**
	 * This one GuidanceInfo is refilled on every tick and released only in destroy.
	 */
	private final ActiveGuidanceManager.GuidanceInfo mGuidanceInfo;
	/**
	 * It starts as STATE_INACTIVE, so listeners are not called on the first tick if the engine is
	 * also inactive.
	 */
	private ActiveGuidanceManager.State mCurrentGuidanceState;
	private final Context mContext;

	private final GuidanceBar mGuidanceBar;

	// An independent set of component for the UI is handled outside of the main
	// guidance bar component.  All of these are viewed by the same container.
	// Just hide it if you want to stop the lane assist UI
	private final View mLaneAssist;
	private final LaneAssistSign mLaneAssistSignLeft;
	private final LaneAssistSign mLaneAssistSignRight;

	// Sets of listeners for guidance state changes
	private final Set<GuidanceStateListener> mGuidanceStateListeners = new HashSet<GuidanceStateListener>();

	// The retained sign and junction view information from the last update
	private SignsInfo mSignsInfo;
	private JunctionViewInfo mLastJunctionViewInfo;

	private final MapFragment mMapFragment;

	/**
	 * This is the instruction index that triggers the next instructionsUpdated. It is always one
	 * past the index last shown.
	 */
	private long mFutureInstructionIx;

	/**
	 * The flag defaults to false, so only one future turn is shown until it is enabled.
	 */
	private boolean mShowNextFutureInstruction;

	public GuidanceController(final Context context, GuidanceBar guidanceBar,
	                          View laneAssistFragment, MapFragment mapFragment) {
		// Just set the values of all of the items
		mContext = context;
		mGuidanceBar = guidanceBar;
		mLaneAssist = laneAssistFragment; // Keep a handle to the parent view as well

		// The original "lane assist"
		mLaneAssistSignLeft = (LaneAssistSign)
				mLaneAssist.findViewById(R.id.laneAssistSignLeft);
		mLaneAssistSignRight = (LaneAssistSign)
				mLaneAssist.findViewById(R.id.laneAssistSignRight);

		mMapFragment = mapFragment;

		mHandler = new Handler(context.getMainLooper());
		mGuidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
		mCurrentGuidanceState = State.STATE_INACTIVE;

        // Current State Change Listener.
		addListener(new GuidanceStateListener() {
			@Override
			public void onGuidanceStateChanged(State newState) {
				// This is the only place that updates the navigation icons
				// from the state handler
				switch(newState) {
					case STATE_INACTIVE:
						// This is a defacto "reset"
						mGuidanceBar.reset();
                        updateGuidanceBar(R.drawable.adp_global_launcher_icon, R.string.ID_APP_NAME);
						break;
					case STATE_PAUSED:
						mGuidanceBar.reset();
						updateGuidanceBar(R.drawable.adp_guidancecontroller_pause_icon,
								R.string.ID_NAVIGATION_ROUTE_PAUSED);
						break;
					case STATE_CALCULATING:
						mGuidanceBar.reset();
                        updateGuidanceBar(R.drawable.adp_global_launcher_icon, R.string.ID_ROUTE_CALCULATING_ROUTE);

						break;
					case STATE_NORMAL: {
						// Big thing: calculate and populate ETA, current and
						// next instruction
                        long index = (mGuidanceInfo.getNextInstructionIx() == 0) ? 1 :
                                mGuidanceInfo.getNextInstructionIx();
						// An index of 0 is treated as 1, so instruction 0 is never shown. If
						// instruction 3 is shown, the expected index becomes 4, and a tick calls
						// instructionsUpdated only once the engine reports 4 or more.
						mFutureInstructionIx = index + 1;
                        // The instruction is taken before the try, so the finally releases it even
                        // if filling the bar throws.
                        final GuidanceInstruction currInstruction = mGuidanceInfo.getInstruction(index);
						try {
							// Also update the nav bar
							mGuidanceBar.reset();

							// Update the ETA
							MutableLong time = new MutableLong();
							mGuidanceInfo.getTimeAndDistanceToEnd(time);
							mGuidanceBar.setETAText(
									TimeFormat.stringForETAValue(mContext, time.mValue));
							// Show the current turn
							mGuidanceBar.setText(
									GuidanceUtility.getInstructionString(mContext, currInstruction));

							// Also, set the distance, turn icon
							mGuidanceBar.updateInstruction(0,
									GuidanceUtility.getInstructionTurnIcon(
											currInstruction, GuidanceUtility.TurnIconGroup.LARGE),
									getDistanceString(index, false));
						} finally {
							// Regardless, release the instruction.
							currInstruction.release();
						}

						// Next few turns: this "stamps down" the turns with the
						// relative instruction index and distance
						addFutureTurns(index, mGuidanceInfo.getInstructionCount());

						break;
					}
					case STATE_LOCATION_UNKNOWN: {
						// Check the GPS state as well to make the right icon,
						// label choice.
						int label;
						// The label tells a missing fix apart from a switched-off GPS provider.
						if (Settings.Secure.isLocationProviderEnabled(
								mContext.getContentResolver(), LocationManager.GPS_PROVIDER)) {
							label = R.string.ID_ROUTE_NOGPS;
						} else {
							label = R.string.ID_ROUTE_GPS_DISABLED;
						}

						// Based on the GPS state, populate the controller with
						// either the "no GPS" or "GPS disabled" label
						mGuidanceBar.reset();
						updateGuidanceBar(
								R.drawable.adp_guidancecontroller_nogps_icon,
								label);
						break;
					}
					// These states leave the guidance bar as the previous state left it.
					case STATE_LEFT_ROUTE:
					case STATE_VIA_POINT_REACHED:
					case STATE_DESTINATION_REACHED:
						// Nothing to update here
                        break;
                    case STATE_BACK_ON_TRACK:
						mGuidanceBar.reset();
						updateGuidanceBar(R.drawable.adp_global_launcher_icon, R.string.ID_ROUTE_BACKONTRACK);
						break;
					case STATE_TRAFFIC_DETOUR:
						// Use the standard detour message and icon + label
						mGuidanceBar.reset();
						updateGuidanceBar(
								R.drawable.adp_global_launcher_icon, R.string.ID_ROUTE_TRAFFICDETOUR);
						break;
					case STATE_UTURN_REQUIRED:
						// Use a standard U-turn icon and message
						mGuidanceBar.reset();
						updateGuidanceBar(
								R.drawable.adp_guidanceutility_uturnleftbig_icon, R.string.ID_ROUTE_UTURN);
						break;
					default:
					    mGuidanceBar.reset();
					    updateGuidanceBar(R.drawable.adp_global_launcher_icon, R.string.ID_APP_NAME);
						break;
				}
			}

		});

		// Start the update task.  That will reschedule itself
		mHandler.post(mUpdateTask);
	}

	// Listener management: delegator methods are done here
	public void addListener(GuidanceStateListener stateListener) {
		mGuidanceStateListeners.add(stateListener);
	}

	public void removeListener(GuidanceStateListener stateListener) {
		mGuidanceStateListeners.remove(stateListener);
	}

	/**
	 * Removing callbacks stops the self-rescheduling task. That has to happen before the releases
	 * below, so no tick touches released info.
	 */
	public void destroy() {
		// This assumes that the host activity is being destroyed
		mHandler.removeCallbacksAndMessages(null);

		// Clear out the listener list
		mGuidanceStateListeners.clear();

		// Release all of the values.
		mGuidanceInfo.release();
		// These handles exist only after a lane assist or junction view update has retained one.
		if (mSignsInfo != null) {
		    mSignsInfo.release();
		}
        if (mLastJunctionViewInfo != null) {
            mLastJunctionViewInfo.release();
            mLastJunctionViewInfo = null;
        }
	}

	/**
	 * The flag takes effect on the next addFutureTurns call. Slot 2 is not cleared here.
	 */
	public void enableNextFutureInstruction(boolean enable) {
		// Just set the flag: the update task will handle rendering the 2nd instruction
		mShowNextFutureInstruction = enable;
	}

	// Set the icon and label and clear the distance
    private void updateGuidanceBar(final int iconId, final int labelId) {
        mGuidanceBar.setIcon(iconId);
        mGuidanceBar.setText(labelId);
        // A null distance clears the text, since an icon-and-label state has no turn distance.
        mGuidanceBar.setDistanceText(null);
    }

	// This returns a distance string based on the instruction index.  If this
	// instruction is in the future instruction list, you can also get a
	// relative distance from the previous instruction to the specified one
	private String getDistanceString(long index, boolean relative) {
	    MutableLong time = new MutableLong();
	    MutableLong distance = new MutableLong();

	    // Always get the cumulative distance to the specified instruction
	    mGuidanceInfo.getTimeAndDistanceToInstruction(index, time, distance);

	    long finalDistance = distance.mValue;
	    // Distances are cumulative. If instruction 5 is 1200 away and instruction 4 is 800 away,
	    // the relative distance is 400.
	    if (relative) {
	        mGuidanceInfo.getTimeAndDistanceToInstruction(index - 1, time, distance);

	        // Since we want the distance to that instruction AFTER the end of the
	        // previous, subtract that out.
	        finalDistance -= distance.mValue;
	    }
	    return GuidanceUtility.getDistanceText(finalDistance) + " " +
	            GuidanceUtility.getDistanceUnit(finalDistance);
	}

	// Handle the guidance instruction updated: set the distance, populate the
	// controller, advance the current instruction
	private void instructionsUpdated(long instructionIx, long instructionCount) {
	    GuidanceInstruction instruction = mGuidanceInfo.getInstruction(instructionIx);
	    try {
	        // Update the ETA
	        MutableLong time = new MutableLong();
	        mGuidanceInfo.getTimeAndDistanceToEnd(time);
            mGuidanceBar.setETAText(TimeFormat.stringForETAValue(mContext, time.mValue));
            mGuidanceBar.setFutureInstructionText(
                    GuidanceUtility.getInstructionString(mContext, instruction));

            // The first update will handle setting the first future instruction
            if (!mGuidanceBar.hasFutureInstruction()) {
                // This set the first "NOW" turn
                mGuidanceBar.addInstruction(0, GuidanceUtility.getInstructionTurnIcon(instruction,
                        GuidanceUtility.TurnIconGroup.LARGE), getDistanceString(instructionIx, false));
            } else {
                // Just advance all of the future instructions on the turn list
                mGuidanceBar.advance();
            }

            // This stamps down the next instructions with the correct
            // distances and icon
            addFutureTurns(instructionIx, instructionCount);
        } finally {
            // Release guidance nav instruction just received
            instruction.release();
        }
    }

	// Shows the lane assist signs when active, keeping a reference to the
	// last shown sign information to skip unchanged updates.
	private void updateLaneAssist(boolean active) {
		// The returned SignsInfo is a handle owned by this call and released in the finally. The
		// kept copy holds its own retain.
		SignsInfo signsInfo = mGuidanceInfo.getSignsInfo();
		try {
			// Hide this lane assist if it isn't active
			if (!active || (signsInfo == null)
					// Don't show anything if there are more signs than we
					// can render
					|| (signsInfo.getNumSigns() > MAX_SIGN_NUMBER)) {
				mLaneAssist.setVisibility(View.GONE);
				// Don't release the sign info here - that comes out in the
				// finally block
			} else {
				// If the sign information has changed, reset it with the new
				// information: it's only worth updating these if their info
				// changes.
				if (!signsInfo.isSameAs(mSignsInfo)) {
					// The old info is released before it is replaced, so each stored handle is
					// retained exactly once.
					if (mSignsInfo != null) {
						mSignsInfo.release();
					}

					mSignsInfo = signsInfo;
					// The extra retain balances the release in the finally below.
					mSignsInfo.retain();
					// The index of the "active" sign
					int activeIx = signsInfo.getActiveSignIdx();

					int signCount = signsInfo.getNumSigns();
					// The MAX_SIGN_NUMBER check above keeps i at 0 or 1. Sign 0 goes left and any
					// other sign goes right.
					for (short i = 0; i < signCount; i++) {
						Sign sign = signsInfo.getSign(i);
						Assert.assertNotNull(sign);
						try {
							// Just use the left/right split
							if (i == 0) {
								mLaneAssistSignLeft.setup(sign, i == activeIx);
							} else {
								mLaneAssistSignRight.setup(sign, i == activeIx);
							}
						} finally {
							if (sign != null) {
								sign.release();
							}
						}
					}
					// With a single sign the right one would still show the previous junction's
					mLaneAssistSignRight.setVisibility(signCount > 1 ? View.VISIBLE : View.GONE);
				}

				// Shown again also when the same signs return after it was hidden
				mLaneAssist.setVisibility(View.VISIBLE);
			}
		} finally {
			// Regardless of all rules, release the last handle to
			// sign information held by the manager
			if (signsInfo != null) {
				signsInfo.release();
			}
		}
	}

	// Add the future turns following the given instruction index
	private void addFutureTurns(long index, long instructionCount) {
		// Only populate future turns if there are the number or turns in front
	    if ((instructionCount > (index + 1)) && (showFutureInstruction(index + 1))) {
	        // Only populate the 2nd instruction if there's no 2nd instruction already
	        // populated there
	        if (!mGuidanceBar.hasFutureInstruction()) {
	            // The instructionCount check ensures index + 1 is a valid instruction. Slot 1 is
	            // filled only when empty, while slot 2 is rewritten on every call.
	            final GuidanceInstruction secondInstruction = mGuidanceInfo.getInstruction(index + 1);
	            try {
	                mGuidanceBar.addInstruction(
	                        1,
	                        GuidanceUtility.getInstructionTurnIcon(secondInstruction,
	                                GuidanceUtility.TurnIconGroup.LARGE),
	                        getDistanceString(index + 1, true));
	            } finally {
	                secondInstruction.release();
	            }
	        }

	        // The next future instruction is only shown when enabled
	        if (mShowNextFutureInstruction) {
	            // This needs two instructions after index, and the gap between them must also pass
	            // the time check.
	            if ((instructionCount > (index + 2)) && (showFutureInstruction(index + 2))) {
	                final GuidanceInstruction thirdInstruction = mGuidanceInfo.getInstruction(index + 2);
                    try {
                        mGuidanceBar.addInstruction(
                                2,
                                GuidanceUtility.getInstructionTurnIcon(thirdInstruction,
                                        GuidanceUtility.TurnIconGroup.LARGE),
                                getDistanceString(index + 2, true));
                    }
                    finally {
                        if (thirdInstruction != null) {
                            thirdInstruction.release();
                        }
                    }
	            }
	        }
    	}
	}

	// Validates that the time between two instructions is not more than the
	// max time allowed
	private boolean showFutureInstruction(long index) {
	    MutableLong time = new MutableLong();
	    MutableLong distance = new MutableLong();
	    // Get the time to the previous turn
	    mGuidanceInfo.getTimeAndDistanceToInstruction(index - 1, time, distance);
	    final long prevTime = time.mValue;

        // Get the time to this turn and determine if it is too far
        // away to show relative to the previous one
        mGuidanceInfo.getTimeAndDistanceToInstruction(index, time, distance);
        final long nextTime = time.mValue;

        // Times are cumulative to each instruction. With times of 100 and 2700, the gap of 2600
        // exceeds 2500, so the turn is not shown.
        return (nextTime - prevTime <= FUTUREINSTRUCTION_MAX_TIME);
	}

	// Just manage the junctionViewInfo: keep a local handle to the previous
	// one and hand off as applicable
	private void updateJuctionView(GuidanceInfo info) {
		JunctionViewInfo juncViewInfo = info.getJunctionViewInfo();
		try {
			// If there's a junction view and it's renderable, hand it off to
			// the map view.  Everything here is guarded by the map fragment -
			// if it's not there, ignore it.
			if ((juncViewInfo != null) && (juncViewInfo.isRenderable())) {
				// A new ID replaces the shown view. The same ID keeps it, so the map is not
				// redrawn on every tick.
				if ( mLastJunctionViewInfo == null
						|| (juncViewInfo.getID() != mLastJunctionViewInfo.getID())) {
					// Just release and nuke the old view
					if (mLastJunctionViewInfo != null) {
					    if (mMapFragment != null) {
					        mMapFragment.hideJunctionView();
					    }
						mLastJunctionViewInfo.release();
					}

					mLastJunctionViewInfo = juncViewInfo;
					// The extra retain balances the release of the local handle in the finally.
					mLastJunctionViewInfo.retain();
					if (mMapFragment != null) {
					    mMapFragment.showJunctionView(mLastJunctionViewInfo);
					}
				}
			} else if (mLastJunctionViewInfo != null) {
				if (mMapFragment != null) {
				    mMapFragment.hideJunctionView();
				}
				mLastJunctionViewInfo.release();
				mLastJunctionViewInfo = null;
			}
		} finally {
			if (juncViewInfo != null) {
				juncViewInfo.release();
			}
		}

	}

	/** The standard recurring update task*/
	private final Runnable mUpdateTask = new Runnable(){
		@Override
		public void run() {
			// The engine, guidance manager and location provider must all exist. Otherwise the
			// tick only reschedules.
			if (EngineManager.getEngineManager() != null
					&& EngineManager.getEngineManager().getEngine() != null
					&& EngineManager.getEngineManager().getEngine()
					.getActiveGuidanceManager() != null
					&& EngineManager.getEngineManager().getEngine()
					.getLocationProvider() != null) {

				ActiveGuidanceManager manager = EngineManager.getEngineManager()
						.getEngine().getActiveGuidanceManager();
				try {
					// This fills the shared GuidanceInfo in place. Everything below reads this
					// snapshot.
					manager.getGuidanceInfo(mGuidanceInfo);

					// If the state has changed, notify all of the listeners
					if (mCurrentGuidanceState != mGuidanceInfo.getState()) {
						mCurrentGuidanceState = mGuidanceInfo.getState();
						// Listeners run in no fixed order, because the set is a HashSet.
						for (GuidanceStateListener listener : mGuidanceStateListeners) {
							listener.onGuidanceStateChanged(mCurrentGuidanceState);
						}
					} else {
						// Or, if this is the same guidance state and we're
						// still in nav mode, handle all of the future turn
						// logic
						if (mCurrentGuidanceState == State.STATE_NORMAL) {
							long index = (mGuidanceInfo.getNextInstructionIx() == 0) ? 1 : mGuidanceInfo
                                    .getNextInstructionIx();
							// The engine has moved to or past the expected instruction, so the
							// turn list advances. Otherwise only the totals and the current
							// distance change.
							if (index >= mFutureInstructionIx) {
							    // Set the new expected instruction index
							    mFutureInstructionIx = index + 1;
								instructionsUpdated(index,
										mGuidanceInfo.getInstructionCount());
							} else {
								// Otherwise, just update the total distance
								// and time
							    MutableLong time = new MutableLong();
							    MutableLong distance = new MutableLong();
							    mGuidanceInfo.getTimeAndDistanceToEnd(time, distance);
						        mGuidanceBar.setTotalDistanceText(GuidanceUtility.getDistanceText(distance.mValue) +
						                " " + GuidanceUtility.getDistanceUnit(distance.mValue));
						        mGuidanceBar.setTotalTimeText(TimeFormat.stringForTime(time.mValue));

						        // And don't forget about the next instruction
						        mGuidanceBar.setDistanceText(
						                getDistanceString(index, false));
							}
						}
					}

					// This runs on every tick, whether or not the state changed. Lane assist is
					// hidden in every state except STATE_NORMAL.
					updateLaneAssist(mCurrentGuidanceState == State.STATE_NORMAL);
					// Hand the junction view over to the map fragment
					updateJuctionView(mGuidanceInfo);
				} finally {
					// Rescheduling in finally keeps the loop alive even if an update throws. Only
					// destroy stops it.
					mHandler.postDelayed(mUpdateTask, TIMER_DURATION);
				}
			} else {
				// Engine not initialized.
				mHandler.postDelayed(mUpdateTask, TIMER_DURATION);
			}
		}
	};

	// Guidance state updates come through this interface
	public interface GuidanceStateListener {
		public void onGuidanceStateChanged(State newState);
	}

}
