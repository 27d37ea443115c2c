/*
 * Runs a bottom dialog bar inside an activity that is driven mostly through static methods. The
 * static mInstance is set in onCreate and cleared in onDestroy or closeActivity. mIsStarted is set
 * by openActivity and cleared only by closeActivity, so a second openActivity does nothing until
 * closeActivity runs. onCreate reads the dialog id, message resource, color, button layout, title
 * and a click listener, then builds the bar through BarManager.showCustomDialog. Bar clicks go
 * back to that listener, and the static setTitle and showCustomDialog post their work to the live
 * instance's UI thread.
 */
package com.melvera.ORV.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BarManager;
import com.melvera.ORV.Activity.Addition.BaseBarManager;
import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.R;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.quanotra.SmartEco.Util.Logger;

public class TransparentActivity extends BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick
{
    /**
     * The first two values select the bar layout through the CONFIG_BUTTON extra; YES_NO is the
     * type argument of the static showCustomDialog.
     */
    public final static int ID_CONFIG_BUTTON_LEFT_CANCEL = 3068740;
    public final static int ID_CONFIG_BUTTON_CANCEL_OK   = 3068741;
    public final static int ID_CONFIG_BUTTON_YES_NO      = 3068742;
    
    private static TransparentActivity mInstance = null;
    private static boolean             mIsStarted = false;
    
    /**
     * Keys read in onCreate from saved state or intent extras; a missing int key yields -1.
     */
    public static String DIALOG_ID             = "dialogId";          // int
    public static String MESSAGE_RESOURCE_ID   = "messageResourceId"; // int
    public static String EXTERNAL_CLICK_LISTENER         = "mExternalClickListener";
    public static String INITIAL_TITLE         = "mInitialTitle";
    public static String BAR_COLOR             = "BarColor";           // int
    public static String CONFIG_BUTTON         = "ConfigButton";       // int
    
    /**
     * Receives every bar button click through onClick; it is restored from a ReferenceParcelable
     * extra.
     */
    private BaseUserInteractionManager.ORVActivityOnClick mExternalClickListener = null;
    private String             mInitialTitle          = null;
    /**
     * Written under a lock on mInstance and read on the UI thread by setTitle and
     * showCustomDialog.
     */
    private String             mTitle                 = "";
    
    /**
     * True from onCreate until onDestroy or closeActivity. isActivityStarted can stay true after
     * onDestroy because only closeActivity clears it.
     */
    public static boolean doWeHaveTransparentActivity()
    {
        return mInstance != null;
    }
    
    public static boolean isActivityStarted()
    {
        return mIsStarted;
    }
    
    /**
     * Finishes the live instance and clears both flags. With no live instance only the flags are
     * cleared.
     */
    public static void closeActivity()
    {
        try
        {
            if( mInstance != null )
                mInstance.finish();
            mInstance = null;
            mIsStarted = false ;
        }
        catch( Exception e ){ }

    }
    
     /**
      * Returns null when no instance is live.
      */
     public static BarManager getMyBarManager()
    {
        return mInstance != null ? mInstance.getBarManager() : null ;
    }
     

    public static void openActivity( Intent intent, Activity parentActivity )
    {
        try
        {
            // If startActivity throws, the catch leaves mIsStarted false, so a later call can try
            // again.
            if ( !mIsStarted )
            {
                parentActivity.startActivity( intent ) ;
                mIsStarted = true ;
            }
        }
        catch( Exception e ){ }
    }
    
    /**
     * Saved state wins over intent extras. onSaveInstanceState copies the extras into the saved
     * state, so a recreated activity reads the same values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Bundle mValues = null;
        int    mDialog = -1;
        int    mMessageId = -1;
        int    mColor = -1;
        int    mConfigButton = -1;
        
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            mValues = savedInstanceState;
        }
        else
        {
            Intent intent = this.getIntent() ;
            if (intent != null)
            {
                mValues = intent.getExtras();
            }
        }
        
        if( mValues != null )
        {
            ReferenceParcelable listenerRef = (ReferenceParcelable) mValues.getParcelable( EXTERNAL_CLICK_LISTENER );
            if( listenerRef != null )
            {
                // The object held by the parcelable is cast to the click listener type.
                mExternalClickListener = (BaseUserInteractionManager.ORVActivityOnClick) listenerRef.get();
            }
                        
            mDialog         = mValues.getInt(DIALOG_ID, -1);
            mMessageId      = mValues.getInt(MESSAGE_RESOURCE_ID, -1);
            mInitialTitle   = mValues.getString(INITIAL_TITLE);
            mColor          = mValues.getInt(BAR_COLOR, -1);
            mConfigButton   = mValues.getInt(CONFIG_BUTTON, -1);
        }
        
        // Each new onCreate replaces mInstance, so the static methods reach only the latest
        // instance.
        mInstance = this;
        
        setLeftView( R.layout.orv_transparent_activity );
        
        TextView body = (TextView)findViewById( R.id.tv_body );
        // The default -1 skips the string lookup and leaves the layout's own text.
        if( body != null && mMessageId > 0 )
            body.setText( this.getResources().getString(mMessageId)); 
        
        // LEFT_CANCEL and default build the same bar, a single Cancel button in the left slot;
        // CANCEL_OK adds OK on the right. Each passes pattern NONE with explicit buttons, layout
        // -1 and mColor. BarManager.showCustomDialog replaces layout and color with defaults when
        // they are below 1, and mDialog becomes the dialog id.
        switch( mConfigButton )
        {
            case ID_CONFIG_BUTTON_LEFT_CANCEL:
                getBarManager().showCustomDialog(
                        -1, // Layout ID 
                        R.style.notification_control_bar_elements, 
                        BaseBarManager.OutputPosition.BOTTOM, 
                        BaseUserInteractionManager.PatternButtonTypes.NONE,
                        BaseUserInteractionManager.ID_CANCEL_BUTTON_ID, R.string.ID_COMMON_CANCEL_BUTTON,
                        -1, -1, 
                        -1, // Resource ID 
                        "", // Explanation
                        mDialog,
                        mColor,
                        0 );
            break;
            case ID_CONFIG_BUTTON_CANCEL_OK:
                getBarManager().showCustomDialog(
                        -1, // Layout ID 
                        R.style.notification_control_bar_elements, 
                        BaseBarManager.OutputPosition.BOTTOM, 
                        BaseUserInteractionManager.PatternButtonTypes.NONE,
                        BaseUserInteractionManager.ID_CANCEL_BUTTON_ID, R.string.ID_COMMON_CANCEL_BUTTON,
                        BaseUserInteractionManager.ID_OK_BUTTON_ID, R.string.ID_COMMON_OKAY_BUTTON, 
                        -1, // Resource ID 
                        "", // Explanation
                        mDialog,
                        mColor,
                        0 );
            break;
            default:
                getBarManager().showCustomDialog(
                        -1, // Layout ID 
                        R.style.notification_control_bar_elements, 
                        BaseBarManager.OutputPosition.BOTTOM, 
                        BaseUserInteractionManager.PatternButtonTypes.NONE,
                        BaseUserInteractionManager.ID_CANCEL_BUTTON_ID, R.string.ID_COMMON_CANCEL_BUTTON,
                        -1, -1, 
                        -1, // Resource ID 
                        "", // Explanation
                        mDialog,
                        mColor,
                        0 );
            break;
        }
        
        // Applied after the switch so the title lands on the bar just built.
        if( mInitialTitle != null )
            getBarManager().getDialogBar().setTitle( mInitialTitle );
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Intent intent = this.getIntent();
        if( intent != null && intent.getExtras() != null )
            outState.putAll( intent.getExtras() );
    }
    
    /**
     * Stores the title under the instance lock, then posts a UI-thread task that rereads mInstance
     * and mTitle when it runs. The newest title set before the task runs is the one shown, and any
     * exception in either step is swallowed.
     */
    public static void setTitle( String aNewTitle )
    {
        if( mInstance != null )
        {
            synchronized ( mInstance )
            {
                mInstance.mTitle = aNewTitle;
            }
            
            try 
            {
                mInstance.runOnUiThread(new Runnable() 
                {
                    public void run() 
                    {
                        try 
                        {
                            mInstance.getBarManager().getDialogBar().setTitle( mInstance.mTitle );
                        }
                        catch( Exception e ){ }
                    }
                }); 
            }
            catch( Exception e ){ }
        }
    }
    
    @Override
    public void onClick( int idButton, int idDialogBar )
    {
        // Passes the button id and dialog bar id unchanged to the listener restored in onCreate.
        mExternalClickListener.onClick(idButton, idDialogBar);
    }

    /**
     * Empty override: the back key does not close this activity.
     */
    @Override
    public void onBackPressed()
    {
        // do nothing
    }
    
    @Override 
    public void onDestroy()
    { 
        super.onDestroy();
        
        // Clears only mInstance; mIsStarted keeps its value.
        mInstance = null ;
    } 
    
    /**
     * Only ID_CONFIG_BUTTON_YES_NO builds a bar, with No on the left, Yes on the right, message as
     * its text and dialogID as its id. Its color -1 is replaced by the default color; other types
     * are only logged. In both cases the title is then set to message. The task checks mInstance
     * again because it may have been cleared before the task runs.
     */
    public static void showCustomDialog( final int type,  final String message, final int dialogID )
    {
        if( mInstance != null )
            mInstance.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    if( mInstance == null )
                        return;
                    switch( type )
                    {
                        case ID_CONFIG_BUTTON_YES_NO:
                            mInstance.getBarManager().showCustomDialog(
                                    -1, // Layout ID 
                                    R.style.notification_control_bar_elements, 
                                    BaseBarManager.OutputPosition.BOTTOM, 
                                    BaseUserInteractionManager.PatternButtonTypes.NONE,
                                    BaseUserInteractionManager.ID_NO_BUTTON_ID, R.string.ID_COMMON_NO_BUTTON,
                                    BaseUserInteractionManager.ID_YES_BUTTON_ID, R.string.ID_COMMON_YES_BUTTON, 
                                    -1, // Resource ID 
                                    message, // Explanation
                                    dialogID,
                                    -1,
                                    0 );
                        break;
                        default:
                            Logger.d("TransparentActivity", "Unfortunatelly, this type still ain't implemented" );
                        break;
                    }
                    
                    synchronized ( mInstance )
                    {
                        mInstance.mTitle = message;
                    }

                    mInstance.getBarManager().getDialogBar().setTitle( mInstance.mTitle );
                    
                }
            });
    }
    
}
