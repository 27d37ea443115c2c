/*
 * Drives a guidance bar from navigation state and maneuver callbacks on the main thread. A state
 * change either shows a fixed icon and message or re-shows the last maneuver. For the normal and
 * off-route states it also starts a task that reposts itself and refreshes total time, total
 * distance and distance to the current turn every 500 ms. A maneuver change stores the current and
 * next maneuver, puts the current one into slot 0 or advances the bar, and queues the next one in
 * slot 1 when it comes soon enough. pause, resume and destroy control the queued task, and destroy
 * also releases the held sign and junction data.
 */
package com.melvera.ORV.Trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.melvera.ORV.GuidanceUtility;
import com.melvera.ORV.GuidanceUtility.TurnIconGroup;
import com.melvera.ORV.MapFragment;
import com.melvera.ORV.NavigationService.Routing.Maneuvers;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.GuidanceBar;
import com.melvera.ORV.Widget.LaneAssistSign;
import com.quanotra.EML.Navigation.ActiveGuidanceManager.State;
import com.quanotra.EML.Navigation.JunctionViewInfo;
import com.quanotra.EML.Navigation.SignsInfo;
import com.quanotra.SmartEco.Util.TimeFormat;
import com.quanotra.mutable.MutableLong;

public final class ORVGuidanceController  
{		
	/**
	 * Runs on the handler's main looper and reposts itself after TIMER_DURATION until destroyed or
	 * removed, so the refresh loop lasts only while one copy stays queued. With no current
	 * maneuver it draws nothing but still reposts.
	 */
	private final 					Runnable                 					mUpdateTask							= new Runnable()
	{
		@Override public void run()
		{			
			if ( !mbDestroyed )
			{
				if (mCurrentManeuver != null)
				{
					if (mCurrentManeuver.getTimeAndDistance()!= null)
					{				
						// Fills the shared scratch holders; the get call writes seconds and metres
						// into them rather than returning values.
						mCurrentManeuver.getTimeAndDistance().get(mTmpSeconds, mTmpMetres);
						mGuidanceBar.setTotalDistanceText(GuidanceUtility.getDistanceText(mTmpMetres.mValue)+ " " + GuidanceUtility.getDistanceUnit(mTmpMetres.mValue));
						mGuidanceBar.setTotalTimeText(TimeFormat.stringForTime(mTmpSeconds.mValue));
						mGuidanceBar.setDistanceText(getDistanceString());
					}
					else
					{
						// Blanks all three fields when the maneuver has no time and distance, so
						// stale numbers do not stay on screen.
						mGuidanceBar.setTotalDistanceText("");
						mGuidanceBar.setTotalTimeText("");
						mGuidanceBar.setDistanceText("");
					}
				}
				mHandler.postDelayed(mUpdateTask, TIMER_DURATION);
			}
			
		}
	};
	
	public ORVGuidanceController(Context context, GuidanceBar guidanceBar, View laneAssist, MapFragment mapFragment)
	{
		mContext 						= 	context;
		mGuidanceBar					=	guidanceBar;
		mLaneAssist						= 	laneAssist;
		mLaneAssistSignLeft				=	(LaneAssistSign)mLaneAssist.findViewById(R.id.laneAssistSignLeft);
		mLaneAssistSignRight			=	(LaneAssistSign)mLaneAssist.findViewById(R.id.laneAssistSignRight);
		mMapFragment					= 	mapFragment;
		// The handler uses the context's main looper, so every posted refresh touches the views on
		// the UI thread.
		mHandler						= 	new Handler(context.getMainLooper());
		mCurrentGuidanceState			= 	State.STATE_INACTIVE;
		
		// Runs the inactive branch once, so the bar starts with the app-name message and no timer
		// queued.
		onGuidanceStateChanged(State.STATE_INACTIVE);
	}

	public void onGuidanceStateChanged(State newState)
	{
		// Update timers
		mCurrentGuidanceState = newState;
		// Only the normal and off-route states keep the refresh loop running. Removing before
		// posting leaves at most one queued copy, so repeated calls with the same state do not
		// double the rate.
		if (newState == State.STATE_NORMAL || newState == State.STATE_LEFT_ROUTE)
		{
			mHandler.removeCallbacks( mUpdateTask );
			mHandler.post(mUpdateTask);
		}
		else
		{
			mHandler.removeCallbacks( mUpdateTask );
		}
		
		switch (newState)
		{
		case STATE_NORMAL:
		case STATE_PAUSED:
		// Paused falls through here too, so it keeps showing the last maneuver even though its
		// timer was stopped above.
		case STATE_LEFT_ROUTE:	// Show the last valid instruction
			// Update GUI with last instructions
			if (mCurrentManeuver != null)
				mGuidanceBar.updateInstructionIfAllowed(mCurrentManeuver.getIcon(TurnIconGroup.LARGE, mContext), getDistanceString());
			
			break;
		// Destination and via-point states leave the bar as it is.
		case STATE_DESTINATION_REACHED:		break;
		case STATE_VIA_POINT_REACHED:		break;
		case STATE_CALCULATING:				mGuidanceBar.reset(); updateGuidanceBar(R.drawable.adp_global_launcher_icon, R.string.ID_ROUTE_CALCULATING_ROUTE);		break;
		case STATE_INACTIVE:				mGuidanceBar.reset(); updateGuidanceBar(R.drawable.adp_global_launcher_icon, R.string.ID_APP_NAME);		break;
		case STATE_LOCATION_UNKNOWN:
			// When the GPS provider is enabled the no-GPS text is shown; otherwise the
			// GPS-disabled text is shown.
			int message = Settings.Secure.isLocationProviderEnabled(mContext.getContentResolver(), LocationManager.GPS_PROVIDER ) 	? R.string.ID_ROUTE_NOGPS
																																	: R.string.ID_ROUTE_GPS_DISABLED;
			
			mGuidanceBar.reset();
			updateGuidanceBar(R.drawable.adp_guidancecontroller_nogps_icon, message);			
			break;
		case STATE_UTURN_REQUIRED:			mGuidanceBar.reset(); updateGuidanceBar(R.drawable.adp_guidanceutility_uturnleftbig_icon, R.string.ID_ROUTE_UTURN);		break;
		case STATE_BACK_ON_TRACK:			mGuidanceBar.reset(); updateGuidanceBar(R.drawable.adp_global_launcher_icon, R.string.ID_ROUTE_BACKONTRACK);		break;
		case STATE_TRAFFIC_DETOUR:			mGuidanceBar.reset(); updateGuidanceBar(R.drawable.adp_global_launcher_icon, R.string.ID_ROUTE_TRAFFICDETOUR);	break;
		default:							mGuidanceBar.reset(); updateGuidanceBar(R.drawable.adp_global_launcher_icon, R.string.ID_APP_NAME); 					break;
		}
	}

	/**
	 * Returns the maneuver that was current before the change. It returns null when both arguments
	 * are the same objects as the stored ones, compared by identity, in which case nothing
	 * changes. A null current with a non-null next updates the stored fields but leaves the bar
	 * untouched.
	 */
	public Maneuvers.IManeuver onGuidanceManeuverChanged(final Maneuvers.IManeuver currentManeuver, final Maneuvers.IManeuver nextManeuver)
	{
		Maneuvers.IManeuver maneuver = null;
		if (mCurrentManeuver != currentManeuver || mNextManeuver != nextManeuver)
		{
			maneuver = mCurrentManeuver;

			mCurrentManeuver = currentManeuver;
			mNextManeuver = nextManeuver;
			
			if ( mCurrentManeuver != null)
				instructionsUpdated();
			else if (mCurrentManeuver == null && mNextManeuver == null)
				mGuidanceBar.reset();
		}
		
		return maneuver;
	}
	
	public void pause()
	{
		// Clears every queued callback and message on this handler, not just the refresh task.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	public void resume()
	{
		// Restarts the loop only for the state last recorded by onGuidanceStateChanged, so
		// resuming in a paused or message state keeps the timer off.
		if (mCurrentGuidanceState == State.STATE_NORMAL || mCurrentGuidanceState == State.STATE_LEFT_ROUTE )
		{
			mHandler.removeCallbacks( mUpdateTask );
			mHandler.post(mUpdateTask);
		}
	}
	
	public void destroy()
	{
		// Set before the queue is cleared, so a run already in progress sees it and does not
		// repost.
		mbDestroyed = true;
		mHandler.removeCallbacksAndMessages(null);

		if ( mSignsInfo != null )
		{
			mSignsInfo.release();
		}
		
		if ( mLastJunctionViewInfo != null )
		{
			mLastJunctionViewInfo.release();
			mLastJunctionViewInfo = null;
		}
	}
	
	public void enableNextFutureInstruction(boolean enable)
	{
		mShowNextFutureInstruction = enable;
	}
	
	/**
	 * Both overloads clear the distance text, since message states have no turn distance to show.
	 */
	private void updateGuidanceBar( int iconResource, int textResource)
	{
		mGuidanceBar.setIcon(BitmapFactory.decodeResource(mContext.getResources(), iconResource));
		mGuidanceBar.setText(textResource);
		mGuidanceBar.setDistanceText(null);
	}
	
	private void updateGuidanceBar( Bitmap bitmap, int textResoure)
	{
		mGuidanceBar.setIcon(bitmap);
		mGuidanceBar.setText(textResoure);
		mGuidanceBar.setDistanceText(null);
	}
	
	/**
	 * Refresh period in milliseconds for mUpdateTask.
	 */
	private static final long 							TIMER_DURATION 				= 500;
	/**
	 * Largest allowed gap between the current and next maneuver times for the next turn to be
	 * queued, in the same unit as the maneuver times.
	 */
	private static final long							FUTUREINSTRUCTION_MAX_TIME	= 2500;
	private static final short							MAX_SIGN_NUMBER				= 2;				// Maximum number of signs that should be visible at once
	
	private final LaneAssistSign						mLaneAssistSignLeft;
	private final LaneAssistSign						mLaneAssistSignRight;
	
	private final GuidanceBar							mGuidanceBar;
	private final View									mLaneAssist;
	private final Handler        						mHandler;
	private final Context        						mContext;
	private final MapFragment     						mMapFragment;
	
	private       State									mCurrentGuidanceState;
	private       Maneuvers.IManeuver                 	mCurrentManeuver					= null;
	private       Maneuvers.IManeuver                 	mNextManeuver						= null;
	private       JunctionViewInfo                    	mLastJunctionViewInfo;
	private		  SignsInfo								mSignsInfo;
	private		  boolean								mShowNextFutureInstruction;
	private	      boolean								mbDestroyed							= false;

	/**
	 * Scratch holders for getDistanceString; the next two are a separate pair used only by
	 * mUpdateTask.
	 */
	final MutableLong timeToInstruction = new MutableLong();
	final MutableLong distanceToInstruction = new MutableLong();
	MutableLong       mTmpSeconds    							= new MutableLong();
	MutableLong       mTmpMetres     							= new MutableLong();

	/**
	 * Needs a non-null mCurrentManeuver, and every caller checks that first. Returns an empty
	 * string when the maneuver has no time and distance.
	 */
	private String getDistanceString()
	{
		String distance = "";
		if ( mCurrentManeuver.getTimeAndDistance()!= null )
		{
			mCurrentManeuver.getTimeAndDistance()
					.get(timeToInstruction, distanceToInstruction);
			final long metres = distanceToInstruction.mValue;
			distance = GuidanceUtility.getDistanceText(metres) + " " +
					GuidanceUtility.getDistanceUnit(metres);
		}

		return distance;
	}

	/**
	 * Distance between the two turns, found as the next maneuver's distance minus the current
	 * one's: 1200 and 300 metres give 900. Both maneuvers and their time and distance data must be
	 * non-null, which addFutureTurns guarantees through showFutureInstruction.
	 */
	private String getDistanceFromPreviousString()
	{
		MutableLong timeToInstruction = new MutableLong();
		MutableLong distanceToInstruction = new MutableLong();
		mNextManeuver.getTimeAndDistance().get(timeToInstruction, distanceToInstruction);
		long metres = distanceToInstruction.mValue;

		mCurrentManeuver.getTimeAndDistance().get(timeToInstruction, distanceToInstruction);
		metres -= distanceToInstruction.mValue;

		return GuidanceUtility.getDistanceText(metres) + " " +  GuidanceUtility.getDistanceUnit(metres);
	}
	
	private void instructionsUpdated()
	{
		mGuidanceBar.setFutureInstructionText(GuidanceUtility.getInstructionString(mContext, mCurrentManeuver.getString()));
		// With no queued future instruction, the current maneuver goes into slot 0 with its own
		// icon and distance; otherwise advance moves the queued one forward instead of adding a
		// duplicate.
		if (!mGuidanceBar.hasFutureInstruction())
		{	
			Bitmap bitmap = mCurrentManeuver.getIcon(TurnIconGroup.LARGE, mContext);
			mGuidanceBar.addInstruction(0, bitmap, getDistanceString());
		}
		else
		{
			mGuidanceBar.advance();
		}
	    
		// Runs after slot 0 is settled, so the next maneuver is queued behind it.
		addFutureTurns();
	}
	
	/**
     * Update GUI
     */
	private void addFutureTurns()
    {
    	if ( mNextManeuver != null && showFutureInstruction())
    	{
    		// Adds to slot 1 only when nothing is queued, so repeated calls do not stack entries.
    		if (!mGuidanceBar.hasFutureInstruction() )
    		{
    			mGuidanceBar.addInstruction(1, mNextManeuver.getIcon(TurnIconGroup.LARGE, mContext), getDistanceFromPreviousString());
    		}
    	}
    }
	
	/**
	 * True only when both maneuvers exist, both have time data, and the next is at most
	 * FUTUREINSTRUCTION_MAX_TIME after the current. For example, times of 40 and 1000 give a gap
	 * of 960, so the turn is shown.
	 */
	private boolean showFutureInstruction()
	{
		boolean show = false;
		if ( mCurrentManeuver != null && mNextManeuver != null )
		{
			MutableLong timeToInstruction = new MutableLong();
			MutableLong distanceToInstruction = new MutableLong();
			if ( mCurrentManeuver.getTimeAndDistance() != null && mNextManeuver.getTimeAndDistance() != null )
			{
				mCurrentManeuver.getTimeAndDistance().get(timeToInstruction, distanceToInstruction);
				long currentManeuverTime = timeToInstruction.mValue;
				
				mNextManeuver.getTimeAndDistance().get(timeToInstruction, distanceToInstruction);
				long nextManeuverTime = timeToInstruction.mValue;
				
				// A next time earlier than the current one gives a negative gap, which also
				// passes.
				show = nextManeuverTime - currentManeuverTime <= FUTUREINSTRUCTION_MAX_TIME;
			}
		}
		return show;
	}
}
