/*
 * Drives the track-recording control bar: it inflates or adopts a layout, looks up its buttons and
 * labels, and switches their look and enabled state among the tracked, paused and disabled states.
 * setBaseLayout or setBaseLayoutAndAddTrackMe must run first, because the listener setters and
 * status updates read the view references that getControlReferences fills in. The stored status
 * feeds refreshWpButtonStatus, the waypoint enable helpers and onClick, which sends waypoint taps
 * to either the quick-add listener or the open-menu listener. Subclasses supply
 * getIsActiveTrackValid, which gates the backtrack, finish, jeepwave and waypoint controls.
 * Layouts come in two forms, with or without a separate additional menu container, and most
 * branches depend on which form is present.
 */
package com.melvera.ORV.Trip;

import android.app.Activity;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.melvera.ORV.Registration.ORVSocialTokensManager;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ORVFrameLayout;
import com.melvera.ORV.Widget.ORVFrameLayout.OnSizeChangedListener;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;

/**
 * Class makes management of trackme sequence button
 * 
 */
public abstract class TrackMeBarController implements OnClickListener, OnSizeChangedListener
{
    /**
     * Status codes stored in mTrackMenuStatus by setTrackMeActionStatus; any other value is stored
     * too, but no branch there changes views for it.
     */
    public static final int TRACKME_TRACKED             =   0;    
    public static final int TRACKME_PAUSED              =   1;
    public static final int TRACKME_DISABLED            =   2;
    

    
    /**
     * Compared by reference in setBaseLayout, so lookups and listener registration are repeated
     * only when a different layout object arrives.
     */
    private ViewGroup                                   mBaseLayout                  = null;        // closest layout to TrackMeBar
    
    private View                                        mTrackMeActionView           = null;
    private View                                        mTrackmeActionButton         = null;
    private TextView                                    mTrackMeActionDistance       = null;
    private TextView                                    mTrackMeActionDistanceUnit   = null;
    private TextView                                    mTrackMeActionTime           = null;
    private View                                        mTrackMeActionJeepwave       = null;
    private View                                        mTrackMeActionBackTrack      = null;
    private View                                        mTrackMeActionFinish         = null;

    private View                                        mTrackMeBarRoot              = null;            
    /**
     * Optional popup container. When present, the jeepwave, backtrack, finish and waypoint buttons
     * are looked up inside it instead of the action panel, and haveAdditionalMenu reports true.
     */
    private View                                        mAdditionalMenuContainer     = null;  

    /**
     * Only found in some layouts; with a popup it is the quick-add button, while the lower
     * waypoint button opens the menu.
     */
    private View                                        mUpperWaypointButton         = null;           //can be null
    private View                                        mWaypointButton              = null;
    /**
     * Starts as tracked, so isTracked is true and onClick treats taps as quick add before any
     * setTrackMeActionStatus call.
     */
    private int                                         mTrackMenuStatus             = TRACKME_TRACKED; 

    
    private OnClickListener                             mQuickAddWaypointListener    = null;           //listener for quick add
    private OnClickListener                             mOpenMenuListener            = null;           //listener for open small menu

    /**
     * Set when one of two fingers is lifted after a long press and cleared on each new
     * ACTION_DOWN; the final long ACTION_UP opens the context menu only while it is set.
     */
    private boolean                                     mFirstTouch                  = false;


    /**
     * Leaves every view reference null, so setBaseLayout or setBaseLayoutAndAddTrackMe must be
     * called before any setter that checks initialization.
     */
    public TrackMeBarController() 
    {
    }
    
    
    /**
     * construct bar on an already inflated layout
     * 
     * @param baseLayout
     * @param activity
     */
    public TrackMeBarController(ViewGroup baseLayout, Activity activity)
    {
        this.setBaseLayout(baseLayout, activity);
    }

    /**
     * @param baseLayout - layout to inflate TrackecMe Controls into
     * @param trackMeControlsLayoutId - trackme controls layout resource id
     * @param activity 
     */
    public void setBaseLayoutAndAddTrackMe(ViewGroup baseLayout,  int trackMeControlsLayoutId, Activity activity)
    {
        throwIllegalArgumentIfNull(baseLayout, "Base layout should not be null");
        throwIllegalArgumentIfZerro(trackMeControlsLayoutId, "TrackMe layout should should have a valid id");
        throwIllegalArgumentIfNull(activity, "Activity can not be null");

        LayoutInflater inflater = activity.getLayoutInflater();
        throwIllegalArgumentIfNull(inflater, "Inflater reference should be valid");
        
        // Reusing the current layout skips inflation and lookups; the bar is only made visible
        // again.
        if (baseLayout == mBaseLayout) 
        {
            showBar();
            return;
        }

        //clear all occurences if exists
        View layoutWithTrackMe = baseLayout.findViewById(R.id.trackme_sequence_layout);
        // Removes an existing bar first so the new inflation does not add a second view with the
        // same id, which later findViewById calls could resolve to the old one.
        if (layoutWithTrackMe != null)
        {
           baseLayout.removeView(layoutWithTrackMe);
        }

        try
        {
            // Passing baseLayout as root attaches the inflated controls to it directly.
            inflater.inflate(trackMeControlsLayoutId, baseLayout);
        }
        catch (InflateException e) 
        {
            // Passing null to the check turns an inflation failure into an IllegalStateException
            // with a readable message.
            throwIllegalArgumentIfNull(null, "Can't find track me layout to inflate");
        }
        
         // The early return above guarantees baseLayout differs from mBaseLayout here, so all
         // control references are read again from the new layout.
         setBaseLayout(baseLayout, activity);
    }

    
    public void setBaseLayout(ViewGroup baseLayout, Activity activity)
    {
        throwIllegalArgumentIfNull(baseLayout, "Base layout should not be null");
        
        // Passing the same layout again does nothing, so click listeners are not registered twice.
        if (mBaseLayout != baseLayout) 
        {
            mBaseLayout = baseLayout;
            getControlReferences(activity);
        }
    }
    
    public void hideBar()
    {
        UIUtils.goneView(mTrackMeBarRoot);
    }

    public void showBar()
    {
        UIUtils.showView(mTrackMeBarRoot);
    }
    
    
    /**
     * Fills every view field from mBaseLayout and throws IllegalStateException when a required
     * control is missing; the menu container and the upper waypoint button may be absent. It also
     * makes this controller the click listener of both waypoint buttons, installs the context-menu
     * gesture, hooks size changes and sets the distance unit label.
     */
    private void getControlReferences(Activity activity)
    {
        throwIllegalArgumentIfNull(activity, "Activity can not be null");

        mAdditionalMenuContainer = mBaseLayout.findViewById(R.id.main_layout_trackme_menu_container);
       
        //for landscape layout, main view is transparent panel, at right bottom corner 
        mTrackMeActionView = mBaseLayout.findViewById(R.id.bottomControlBarTransparent); 
        throwIllegalStateIfControlNull(mTrackMeActionView);
        
        mTrackMeBarRoot = mBaseLayout.findViewById(R.id.trackme_sequence_layout); 
        throwIllegalStateIfControlNull(mTrackMeBarRoot);

        mUpperWaypointButton = mTrackMeBarRoot.findViewById(R.id.btn_waypoint_white_upper);
        // The upper button is optional, so it gets this controller as listener only when the
        // layout has it.
        if (mUpperWaypointButton!=null) { mUpperWaypointButton.setOnClickListener(this);}
        
        //---------- can be any view
        mTrackmeActionButton = (ImageButton)mTrackMeActionView.findViewById(R.id.trackme_action_button); 
        throwIllegalStateIfControlNull(mTrackmeActionButton);

        mTrackMeActionDistance = (TextView)mTrackMeActionView.findViewById(R.id.track_distance); 
        throwIllegalStateIfControlNull(mTrackMeActionDistance);

        mTrackMeActionTime = (TextView)mTrackMeActionView.findViewById(R.id.track_time); 
        throwIllegalStateIfControlNull(mTrackMeActionTime);
        
        //--------- buttons on popup menu, buttons on trackme panel if no popup
        View additionalMenuView;
        // Without a popup container, the secondary buttons sit on the action panel itself.
        if (mAdditionalMenuContainer==null)
        {
            additionalMenuView = mTrackMeActionView;
        }
        else
        {
            additionalMenuView = mAdditionalMenuContainer;
        }
        
        mTrackMeActionJeepwave = additionalMenuView.findViewById(R.id.jeepwave_action_button); 
        throwIllegalStateIfControlNull(mTrackMeActionJeepwave);
        
        mTrackMeActionBackTrack = additionalMenuView.findViewById(R.id.backtrack_action_button); 
        throwIllegalStateIfControlNull(mTrackMeActionBackTrack);

        mTrackMeActionFinish = additionalMenuView.findViewById(R.id.btn_finish);
        throwIllegalStateIfControlNull(mTrackMeActionFinish);

        mWaypointButton = additionalMenuView.findViewById(R.id.btn_waypoint_white); 
        throwIllegalStateIfControlNull(mWaypointButton);
        // Clicks on this button go through onClick, which picks the quick-add or open-menu
        // listener from the layout form and current status.
        mWaypointButton.setOnClickListener(this);

        //----- 
        trySetupContextMenu(activity);
        
        // Must follow the mAdditionalMenuContainer lookup, since that field decides whether
        // anything is registered.
        registerOnSizeChangedListener();
        
        // Any exception here, for example a missing unit label, is caught and ignored, so the
        // label keeps its layout text; the required controls are already set by this point.
        try {
            // checking for current metric
            mTrackMeActionDistanceUnit = (TextView)mTrackMeActionView.findViewById(R.id.track_distance_unit);
            // Metric units show the kilometre string; any other unit setting shows the miles
            // string.
            if (  Engine.Units.UNITS_METRIC ==  EngineManager.getEngineManager().getEngine().getUnits()  ){
                mTrackMeActionDistanceUnit.setText(mTrackMeActionDistanceUnit.getContext().getString(R.string.ID_UNITS_KM));
            }     
            else{
                mTrackMeActionDistanceUnit.setText(mTrackMeActionDistanceUnit.getContext().getString(R.string.ID_UNITS_MILES_TEXT));
            }
        }catch(Exception e){} 
    }
    
    private void throwIllegalStateIfControlNull(Object control)
    {
        throwIllegalStateIfNull(control, "Provided layout should contain all required controls. Check getControlReferences() method.");
    }

    private void throwIllegalStateIfNotInitialized(Object control)
    {
        throwIllegalStateIfNull(control, "TrackMeBarController should be initialized. Call setBaseLayout()");
    }

    /**
     * Every check helper ends here or in an equivalent throw, so a control, argument or
     * resource-id failure always surfaces as IllegalStateException.
     */
    private void throwIllegalStateIfNull(Object control, String msg)
    {
        if (control == null) throw new IllegalStateException(msg);
    }
    
    private void throwIllegalArgumentIfNull(Object control, String msg)
    {
        if (control == null) throw new IllegalStateException(msg);
    }
    
    private void throwIllegalArgumentIfZerro(int itemId, String msg)
    {
        // Android never generates resource id 0, so 0 marks a missing layout id.
        if (itemId == 0) throw new IllegalStateException(msg);
    }
    
    
    /**
     * does this TrackMe Bar have additional menu
     * @return 
     */
    public boolean haveAdditionalMenu()
    {
        // This single test picks which waypoint button is active, how clicks are routed and which
        // button refreshWpButtonStatus updates.
        return mAdditionalMenuContainer != null;
    }
    
    
    
    /**
     * add listener for jeepwave
     * should be called after setBaseLayout
     */
    void setJeepwaveOnClickListener(OnClickListener listener)
    {
        // Throws IllegalStateException if called before the references are filled; the other
        // listener setters below follow the same rule.
        throwIllegalStateIfNotInitialized(mTrackMeActionJeepwave);
        
        mTrackMeActionJeepwave.setOnClickListener(listener);
    }

    /**
     * add long click listener for jeepwave
     * should be called after setBaseLayout
     */
    void setJeepwaveOnLongClickListener(OnLongClickListener listener)
    {
        throwIllegalStateIfNotInitialized(mTrackMeActionJeepwave);
        
        mTrackMeActionJeepwave.setOnLongClickListener(listener);
    }

    /**
     * add listener for backtrack
     * should be called after setBaseLayout
     */
    void setBackTrackOnClickListener(OnClickListener listener)
    {
        throwIllegalStateIfNotInitialized(mTrackMeActionBackTrack);
        
        mTrackMeActionBackTrack.setOnClickListener(listener);
    }

    /**
     * add listener for backtrack
     * should be called after setBaseLayout
     */
    void setBackTrackOnLongClickListener(OnLongClickListener listener)
    {
        throwIllegalStateIfNotInitialized(mTrackMeActionBackTrack);
        
       mTrackMeActionBackTrack.setOnLongClickListener(listener);
    }

    /**
     * add listener for finish button
     * should be called after setBaseLayout
     */
    void setFinishOnClickListener(OnClickListener listener)
    {
        throwIllegalStateIfNotInitialized(mTrackMeActionFinish);
        
        mTrackMeActionFinish.setOnClickListener(listener);
    }

    
    /**
     * add long click listener for waypoint icon
     * should be called after setBaseLayout
     */
    void setWaypointIconOnLongClickListener(OnLongClickListener listener)
    {
        throwIllegalStateIfNotInitialized(mWaypointButton);

        // The same long-click listener goes on both waypoint buttons so either layout form
        // responds.
        if (mUpperWaypointButton!=null) { mUpperWaypointButton.setOnLongClickListener(listener);}
        
         mWaypointButton.setOnLongClickListener(listener);
         
    }
    
    /**
     * listener for quick add waypoint
     * @param l 
     */
    void setQuickAddWaypointListener(OnClickListener l)
    {
        // Called from onClick when a waypoint tap means quick add; if it is null such taps do
        // nothing.
        mQuickAddWaypointListener = l;
    }

    /**
     * listener for opening the menu
     * @param l 
     */
    void setOpenMenuListener(OnClickListener l)
    {
        // Called from onClick when a waypoint tap means opening the menu; if it is null such taps
        // do nothing.
        mOpenMenuListener = l;
    }

    
    /**
     * add listener for track me action
     * should be called after setBaseLayout
     */
    public void addTrackMeAction(OnClickListener listener)
    {
        throwIllegalStateIfNotInitialized(mTrackmeActionButton);
        
        mTrackmeActionButton.setOnClickListener(listener);
    }

    /**
     * status setter
     * should be called after setBaseLayout
     * @param trackmeStatus - status to be set
     */
    public void setTrackMeActionStatus(int trackmeStatus)
    {
        throwIllegalStateIfNotInitialized(mTrackMeActionView);

        // Stored before the branches so isTracked, isPaused and the final refresh see the new
        // value.
        mTrackMenuStatus = trackmeStatus;
        
        // Read once so every control in this update agrees on the same validity.
        boolean isActiveTrackValid = getIsActiveTrackValid();

        //pause
        if (trackmeStatus == TRACKME_PAUSED)
        {
            // Paused shows the popup and hides the upper button, leaving the lower waypoint button
            // to open the menu.
            UIUtils.showView(mAdditionalMenuContainer);
            UIUtils.goneView(mUpperWaypointButton); 
            
        //resume    
            mTrackmeActionButton.setBackgroundResource(R.drawable.orv_trackme_action_resume_button_bkgr);
            
            mTrackMeActionBackTrack.setVisibility(View.VISIBLE);
            mTrackMeActionBackTrack.setEnabled(isActiveTrackValid);
                        
            if (mTrackMeActionFinish != null)
            {
                mTrackMeActionFinish.setVisibility(View.VISIBLE);
                mTrackMeActionFinish.setEnabled(isActiveTrackValid);
            }
            
            if (mTrackMeActionJeepwave != null)
            {
                mTrackMeActionJeepwave.setVisibility(View.VISIBLE);
                boolean isTwitterLogged = ORVSocialTokensManager.isTwitter( mTrackMeActionView.getContext());
                // The non-short-circuit & evaluates both sides; jeepwave is enabled only when
                // isTwitter is true and the active track is valid, so logged in with no valid
                // track gives false.
                mTrackMeActionJeepwave.setEnabled( isTwitterLogged & isActiveTrackValid);
            }
            
            //close menu if opened
            if (getActionMenuContainer().getChildCount() == 0)
            {
                this.menuClosed();
            }
            
        }
        //tracked
        else if (trackmeStatus == TRACKME_TRACKED)
        {
            UIUtils.goneView(mAdditionalMenuContainer);
            UIUtils.showView(mUpperWaypointButton); 

        //pause
            mTrackmeActionButton.setBackgroundResource(R.drawable.orv_trackme_action_pause_button_bkgr);
            
            // INVISIBLE hides these buttons while tracking but keeps their space in the layout.
            mTrackMeActionJeepwave.setVisibility(View.INVISIBLE);
            mTrackMeActionBackTrack.setVisibility(View.INVISIBLE);
            if (mTrackMeActionFinish != null)
            {
                mTrackMeActionFinish.setVisibility(View.INVISIBLE);
            }
        }    
        //disabled
        else if (trackmeStatus == TRACKME_DISABLED)
        {
            // Disabled hides both the popup and the upper button, and keeps the secondary buttons
            // visible but disabled whatever the track validity.
            UIUtils.goneView(mAdditionalMenuContainer);
            UIUtils.goneView(mUpperWaypointButton); 

        //resume    
            mTrackmeActionButton.setBackgroundResource(R.drawable.orv_trackme_action_resume_button_bkgr);
            
            mTrackMeActionBackTrack.setVisibility(View.VISIBLE);
            mTrackMeActionBackTrack.setEnabled(false);
                        
            if (mTrackMeActionFinish != null)
            {
                mTrackMeActionFinish.setVisibility(View.VISIBLE);
                mTrackMeActionFinish.setEnabled(false);
            }
            
            if (mTrackMeActionJeepwave != null)
            {
                mTrackMeActionJeepwave.setVisibility(View.VISIBLE);
                mTrackMeActionJeepwave.setEnabled(false);
            }
            
            //close menu if opened
            if (getActionMenuContainer().getChildCount() == 0)
            {
                this.menuClosed();
            }
            
        }
        // Runs for every status, unknown values included, so the waypoint button always reflects
        // the stored status.
        refreshWpButtonStatus();
    }
    
    public void refreshWpButtonStatus()
    {
        // Disabled gives false. With a popup, or while tracked without one, the result follows
        // getIsActiveTrackValid. Without a popup and not tracked (paused) it is true, so paused
        // with no valid track still enables the button, and onClick then opens the menu instead of
        // adding.
        boolean enabledAdd = false;
        
        //disabled state
        if (isDisabled() == true)
        {
            enabledAdd = false;
        }
        //tracked state, no popup
        else if ((this.haveAdditionalMenu() == false) && (this.isTracked() == true))
        {
            enabledAdd = getIsActiveTrackValid();
        }
        //paused state, popup - means, no active datasource opened
        else if ((this.haveAdditionalMenu() == true))
        {
            enabledAdd = getIsActiveTrackValid();
        }
        else
        {
            enabledAdd = true;
        }
        
        //disable for keyboard clicks
        if (this.haveAdditionalMenu() == true){
            this.mUpperWaypointButton.setEnabled(enabledAdd);
        }
        else {
            this.mWaypointButton.setEnabled(enabledAdd);
            //for normal action
            if ( this.isTracked() == true ) {
                mWaypointButton.setBackgroundResource(R.drawable.orv_waypoint_quick_button_state_selector);
            }
            else {
                mWaypointButton.setBackgroundResource(R.drawable.orv_waypoint_button_state_selector);
            }
        }
    }
    
    
    
    /**
     * can applicatio make quick add waypoint or not
     */
    public void canQuickAddWaypoint() 
    {
        // Enables the button that handles quick add in the current layout form: the upper one with
        // a popup, the lower one otherwise.
        View correctWaypointButton = getCorrectWaypointButton();
        correctWaypointButton.setEnabled(true);
    }

    /**
     * can app show quick waypoint menu ?
     */
    public void canNotQuickAddWaypoint()
    {
        View correctWaypointButton = getCorrectWaypointButton();
        
        // Disables only in the no-popup tracked case; in every other case the button keeps its
        // current state.
        if (( this.haveAdditionalMenu() == false ) && ( this.isTracked() == true ) ){
            correctWaypointButton.setEnabled(false);
        }
    }    
    
    
    
    /**
     * event when menu is opened
     */
    public void menuOpened()
    {
        ((CheckBox)mWaypointButton).setChecked(true);
    }

    /**
     * event when menu is closed
     */
    public void menuClosed()
    {
        ((CheckBox)mWaypointButton).setChecked(false);
    }


    private View getCorrectWaypointButton()
    {
        View correctWaypointButton = null;
        
        if ( haveAdditionalMenu() == true){
            correctWaypointButton = mUpperWaypointButton;
        }
        else{
            correctWaypointButton = mWaypointButton;
        }
        return correctWaypointButton;
    }    
    
    
    
    /**
     * Return true if tracking is on the pause
     */
    public boolean isPaused()
    {
        return mTrackMenuStatus == TRACKME_PAUSED;
    } 

    /**
     * Return true if tracking is on
     */
    public boolean isTracked()
    {
        return mTrackMenuStatus == TRACKME_TRACKED;
    } 

    /**
     * Return true if tracking is disabled
     */
    private boolean isDisabled()
    {
        return mTrackMenuStatus == TRACKME_DISABLED;
    }
    
    
    /**
     * set trackme data on track me control bar
     * @param distance - distance in meters, will be converted to string with that units
     * @param time - time in seconds, will be converted using OdUtils.secondsToText()
     */
    public void setTrackMeActionData(double distance, double time)
    {
        throwIllegalStateIfNotInitialized(mTrackMeActionDistance);
        throwIllegalStateIfNotInitialized(mTrackMeActionTime);

        if (mTrackMeActionDistance != null)
        {
            //adds support for miles
            
            distance = distance < 0.001 ? 0.0 : distance;
            // Readings below 0.001 m, negatives included, become 0 before formatting. Only the
            // numeric first string is shown, because the unit label is set once in
            // getControlReferences.
            String[] dirtyMilesStrings = UIUtils.getDirtyMilesStrings((float)distance, null);
            String strDistance =  dirtyMilesStrings[0];

            mTrackMeActionDistance.setText(strDistance);
        }
            
        if (mTrackMeActionTime != null)
        {
            mTrackMeActionTime.setText(OdUtils.secondsToText(time));            
        }

    }
    
    
    
    
    @Override
    public void onClick(View v) 
    {
        // With a popup the two buttons have fixed roles: the upper one adds a waypoint, the lower
        // one opens the menu. Without a popup the single button's role follows the status: tracked
        // adds, paused opens the menu, and disabled or unknown does nothing.
        if ((haveAdditionalMenu() == true))
        {
             if ((v == mUpperWaypointButton) && (mQuickAddWaypointListener != null))
             {
                mQuickAddWaypointListener.onClick(v);
             }
             else if ((v == mWaypointButton) && (mOpenMenuListener != null))
             {
                mOpenMenuListener.onClick(v);
             }
        }
        else
        {
            if (isTracked() == true)
            {
                if (mQuickAddWaypointListener != null)
                {
                    mQuickAddWaypointListener.onClick(v);
                }
            }
            else if (isPaused() == true)
            {
                if (mOpenMenuListener != null)
                {
                    mOpenMenuListener.onClick(v);
                }
            }
        }
        
    }
    
    /**
     * method to be implemented to check if active data source have
     * valid tracks
     * @return true if active data source have valid tracks
     */
    protected abstract boolean getIsActiveTrackValid();
    
    
    public static int getActionMenuContainerId() {return R.id.bottomActionMenuContainer;}
    
    public ViewGroup getActionMenuContainer() 
    {
        // Searched inside the bar root on each call, so the references must already be set.
        return (ViewGroup)mTrackMeBarRoot.findViewById(getActionMenuContainerId());
    }

    
    private void registerOnSizeChangedListener()
    {
        if (mAdditionalMenuContainer != null)
        {
            // The popup container must be an ORVFrameLayout, or this cast throws
            // ClassCastException.
            ORVFrameLayout frameLayout = (ORVFrameLayout)mAdditionalMenuContainer;
            frameLayout.setOnSizeChangedListener(this);
        }
        
    }
    
    
    /**
     * setup context menu for trackme 
     */
    public void trySetupContextMenu(Activity activity)
    {

        if (mTrackMeActionView !=null)
        {
            // Opens the menu on a two-finger long press. ACTION_DOWN clears mFirstTouch, lifting
            // one of two fingers more than 200 ms after the first touch sets it, and a later final
            // lift opens the menu. For example: down at 0 ms, one finger up at 300 ms, last up at
            // 400 ms opens it; a one-finger press never sets the flag.
            mTrackMeActionView.setOnTouchListener(new View.OnTouchListener() 
            {
                @Override
                public boolean onTouch(View v, MotionEvent event) 
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        mFirstTouch = false;
                    }
                    
                    if (((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP))
                    {
                        if ((event.getPointerCount() == 2) && isEventLongPress(event))
                        {
                            mFirstTouch = true;
                        }
                    }
                    else if ((event.getAction() == MotionEvent.ACTION_UP) && isEventLongPress(event) && mFirstTouch)
                    {
                        v.showContextMenu();
                    }
                    // Returning true consumes every touch, so the panel's own click and long-click
                    // detection never runs from touches.
                    return true;
                }
            });
            

            // set context menu flag for mTrackMeActionView
            activity.registerForContextMenu(mTrackMeActionView);

            // set long click listener for mTrackMeActionView to call context menu popup
            mTrackMeActionView.setOnLongClickListener(new View.OnLongClickListener() 
            {
                @Override
                public boolean onLongClick(View v) 
                {
                    // Marking the long click as handled stops the default long-press context menu,
                    // so the gesture above is what opens it.
                    return true;  
                }
            });        
        }
    }
    
    
    
    
    private boolean isEventLongPress(MotionEvent event)
    {
        // Measured from the gesture's first ACTION_DOWN, not from when the current pointer went
        // down.
        long eventTime = event.getEventTime() - event.getDownTime();
        
        // Strictly greater than 200 ms: 201 ms counts as long, 200 ms does not.
        return (eventTime > 200);
    }
    
    
    @Override
    public void onSizeChanged(int dw, int dh) 
    {
        // Only logs the change; the bar's state is not touched.
        Log.e("Layout", "Size chaged  dw = "+dw+" dh = "+dh); 
    }  

    
   
}
