/*
 * Polls the navigation engine once a second on the main-looper handler it is given and mirrors the
 * result on a track-me screen. Each run fills a reused guidance-info object and compares its state
 * with the last one seen. On a change it either shows the instruction panel or swaps in a message
 * panel for the new state. While the state stays normal, it redraws the turn icon and text when
 * the next instruction index advances, and it refreshes the distance to the next turn, the
 * distance to the end and the ETA on every tick. Once posted, run reposts itself.
 */
package com.melvera.ORV.Trip;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.GuidanceUtility;
import com.melvera.ORV.GuidanceUtility.TurnIconGroup;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager.State;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.TimeFormat;
import com.quanotra.mutable.MutableLong;

public class ORVTrackMeActivityGuidanceUIUpdate implements Runnable
{
	/**
	 * Constructor used to assign basic variables
	 */
	ORVTrackMeActivityGuidanceUIUpdate(Handler mainLooperHandler, final Activity activity)
	{
		// Looks up the views and wires the listeners; an exception here is swallowed and leaves
		// the fields after that point null.
		try
		{
			mHandler = mainLooperHandler;

			mInstructionImageView = (ImageView)activity.findViewById(R.id.intructionImageView);
			mInstructionDistanceTextView = (TextView)activity.findViewById(R.id.instructionDistanceText);
			mInstructionTextView = (TextView)activity.findViewById(R.id.instructionText);
			mDistanceToEnd = (TextView)activity.findViewById(R.id.trackMeNavigationBarDistanceToEnd);
			mETA = (TextView)activity.findViewById(R.id.trackMeNavigationBarETA);
			mInfoContainer = activity.findViewById(R.id.trackMeNavigationBottomBarInfoContainer);
			mMessageContainer = activity.findViewById(R.id.trackMeNavigationBottomBarMessageContainer);
			mMessage = (TextView)activity.findViewById(R.id.trackMeNavigationBottomBarMessage);

			mDistanceToEndContainer = activity.findViewById(R.id.trackMeNavigationBarDistanceToEndContainer);
			mETAContainer = activity.findViewById(R.id.trackMeNavigationBarETAContainer);

			// Tap and long tap on either panel both open the turn list. Each long-tap handler
			// returns true, so the press is consumed and no click follows it.
			mInfoContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(activity, com.melvera.ORV.TurnList.TurnListActivity.class));
				}
			});

			mInfoContainer.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					activity.startActivity(new Intent(activity, TurnListActivity.class));
					return true;
				}
			});

			mMessageContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(activity, com.melvera.ORV.TurnList.TurnListActivity.class));
				}
			});

			mMessageContainer.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					activity.startActivity(new Intent(activity, TurnListActivity.class));
					return true;
				}
			});
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Called by the main looper. Updates the CSA UI
	 */
	@Override
	public void run()
	{
		// Any exception before the re-post below is swallowed; the catch block re-posts so that
		// polling continues.
		try
		{
			EngineManager       engineManager       = EngineManager.getEngineManager();
			ActiveGuidanceManager activeGuidanceManager = engineManager.getEngine().getActiveGuidanceManager();
			// Fills mGuidanceInfo in place, and every later read in this tick comes from this
			// snapshot.
			activeGuidanceManager.getGuidanceInfo(mGuidanceInfo);
			State currentState = mGuidanceInfo.getState();

			// Update timers
			if ( currentState != mGuidanceState )
			{
				// The stored state starts as inactive, so the first tick that reports any other
				// state goes through handleStateChanging. On a state-change tick the distance
				// fields are not refreshed; that waits for the next tick.
				mGuidanceState = currentState;
				handleStateChanging(mGuidanceState);
			}
			else if (State.STATE_NORMAL == currentState )
			{
				//Get the next instruction
			    long nextInstructionIx = mGuidanceInfo.getNextInstructionIx() == 0 ? 1 : mGuidanceInfo.getNextInstructionIx();
			    // An index of 0 is treated as 1. The instruction is redrawn only when the index
			    // reaches mFutureInstructionIx: index 3 with stored 3 redraws and stores 4, a
			    // later tick at 3 skips, and a tick at 4 redraws again.
			    if ( nextInstructionIx >= mFutureInstructionIx )
			    {
			    	updateInstruction(nextInstructionIx);
			    	mFutureInstructionIx = nextInstructionIx + 1;
			    }
			      
			    //Update distance to the next instruction
				MutableLong timeToInstruction = new MutableLong();
			    MutableLong distanceToInstruction = new MutableLong();
			    mGuidanceInfo.getTimeAndDistanceToInstruction(nextInstructionIx, timeToInstruction, distanceToInstruction);
			      
			    // Element 0 of the returned array is the number and element 1 the unit, joined
			    // with a space.
			    String[] distanceParts = UIUtils.getDistanceStrings(distanceToInstruction.mValue, true);
			    mInstructionDistanceTextView.setText(distanceParts[0] + " " + distanceParts[1]);
			      
			    MutableLong timeToEnd = new MutableLong();
			    MutableLong distanceToEnd = new MutableLong();
				mGuidanceInfo.getTimeAndDistanceToEnd(timeToEnd, distanceToEnd);
				               
				distanceParts = UIUtils.getDistanceStrings(distanceToEnd.mValue, true);
				mDistanceToEnd.setText(distanceParts[0] + " " + distanceParts[1]);
				mETA.setText(TimeFormat.stringForETAValue(mETA.getContext(), timeToEnd.mValue));
			}
			
			mHandler.postDelayed(this, CALL_DELAY);
		}
		catch (Exception e)
	   	{
			mHandler.postDelayed(this, CALL_DELAY);
	   	}
	}

	/**
	 * Handle changing state
	 *
	 * @param newState the new guidance state
	 */
	private void handleStateChanging(final State newState)
	{
		switch (newState)
		{
		case STATE_NORMAL:
		{
			restoreInfoMode();
			// Uses the same 0-to-1 rule as run and sets mFutureInstructionIx to one past the drawn
			// index, so the next normal tick does not redraw it.
			long nextInstructionIx = mGuidanceInfo.getNextInstructionIx() == 0 ? 1 : mGuidanceInfo.getNextInstructionIx();
			mFutureInstructionIx = nextInstructionIx + 1;
			updateInstruction(nextInstructionIx);
		} 	break;

		case STATE_CALCULATING:			showMessage(R.string.ID_ROUTE_CALCULATING_ROUTE);break;
		case STATE_PAUSED:				showMessage(R.string.ID_NAVIGATION_ROUTE_PAUSED);break;
		case STATE_UTURN_REQUIRED:		showMessage(R.string.ID_ROUTE_UTURN);break;
		case STATE_BACK_ON_TRACK:		showMessage(R.string.ID_ROUTE_BACKONTRACK);break;
		case STATE_TRAFFIC_DETOUR:		showMessage(R.string.ID_ROUTE_TRAFFICDETOUR);break;
		case STATE_LOCATION_UNKNOWN:	showMessage(R.string.ID_ROUTE_NOGPS);break;
		// Inactive and any state not listed, such as left-route, destination reached and via-point
		// reached, fall back to the app-name message.
		case STATE_INACTIVE:
		default:						showMessage(R.string.ID_APP_NAME); break;
		}
	}

	/**
	 * Update the views information
	 *
	 */
	private void updateInstruction(long instructionIdx)
	{
		// Does nothing when the engine returns no instruction for the index.
		GuidanceInstruction instruction = mGuidanceInfo.getInstruction(instructionIdx);
		if ( instruction != null )
		{
			// The catch keeps a failed icon or text lookup from skipping the release below.
			try
			{
				mInstructionImageView.setImageResource(GuidanceUtility.getInstructionTurnIcon(instruction, TurnIconGroup.LARGE));
				mInstructionTextView.setText(GuidanceUtility.getInstructionString(mInstructionTextView.getContext(), instruction));
			}
			catch (Exception ex)
			{
			}
			
			// Released here because each call fetches a new instruction object.
			instruction.release();
		}
	}

	/**
	 * Hide all the other containers and show the message container
	 *
	 * @param messageID message to be displayed
	 */
	private void showMessage(int messageID)
	{
		try
		{
			// GONE takes the info panel out of the layout, while INVISIBLE on the distance and ETA
			// containers hides them but keeps their space.
			mInfoContainer.setVisibility(View.GONE);

			mMessageContainer.setVisibility(View.VISIBLE);
			mDistanceToEndContainer.setVisibility(View.INVISIBLE);
			mETAContainer.setVisibility(View.INVISIBLE);

			mMessage.setText(mMessage.getContext().getString(messageID));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Called when the guidance starts or switches to info mode after navigation paused state
	 *
	 */
	private void restoreInfoMode()
	{
		try
		{
			mInfoContainer.setVisibility(View.VISIBLE);

			mMessageContainer.setVisibility(View.GONE);
			mDistanceToEndContainer.setVisibility(View.VISIBLE);
			mETAContainer.setVisibility(View.VISIBLE);
		}
		catch (Exception e)
		{
		}
	}

	public void destroy()
	{
		try
		{
			// Releases the guidance-info object that each run fills.
			mGuidanceInfo.release();
		}
		catch (Exception e)
		{
		}
	}

	private Handler                                   mHandler                       = null;
	/** Represents the state of the guidance */
	private ActiveGuidanceManager.State               mGuidanceState                 = State.STATE_INACTIVE;

	ActiveGuidanceManager.GuidanceInfo mGuidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
	/**
	 * Starts at -1, so any index passes the check in run; handleStateChanging resets it on
	 * entering the normal state.
	 */
	long 							   mFutureInstructionIx = -1;

	ActiveGuidanceManager 			   mActiveGuidanceManager = null;
	ImageView                         mInstructionImageView          = null;
	TextView                          mInstructionDistanceTextView   = null;
	TextView                          mInstructionTextView           = null;

	/** Container that displays distance and ETA information */
	View                              mInfoContainer                 = null;

	/** Container that holds the message container */
	View                              mMessageContainer              = null;

	/** Container that holds the distance text */
	View                              mDistanceToEndContainer        = null;

	/** Container that holds the eta text */
	View                              mETAContainer                  = null;

	/** View that shows the message text */
	TextView                          mMessage                       = null;

	TextView                          mDistanceToEnd                 = null;
	TextView                          mETA                           = null;

	/**
	 * Delay in milliseconds between polls.
	 */
	private static int                                CALL_DELAY                     = 1000; //milliseconds
}
