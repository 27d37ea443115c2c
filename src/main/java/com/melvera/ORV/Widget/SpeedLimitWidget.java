package com.melvera.ORV.Widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.SpeedLimitLookup;

/**
 * Layout whose required speedLimitTextView attribute names the child TextView that shows the limit
 * value. Without that attribute, construction fails.
 */
public class SpeedLimitWidget extends LinearLayout
{    
    /**
     * Converts the speed limit value into the desired units and rounds it.
     * @param limitToDisplay The speed limit information to display
     * @param desiredUnits The user-selected units of speed to display them in
     * @return The rounded speed limit value in the desired units
     */
    private int convertAndRound( SpeedLimitLookup.SpeedLimit limitToDisplay,
                                 Engine.Units desiredUnits) {
        double speed = (double)limitToDisplay.mValue;
        
        // Conversion happens only when the source and desired units differ, and any non-metric
        // choice counts as miles per hour. Example: 50 km/h with non-metric units gives 50 × 0.621
        // = 31.05, shown as 31.
        if (limitToDisplay.mUnit == LocationProvider.SpeedUnit.SPEED_UNIT_KM_PER_HOUR && desiredUnits != Engine.Units.UNITS_METRIC) {
            speed *= 0.621;
        } else if (limitToDisplay.mUnit == LocationProvider.SpeedUnit.SPEED_UNIT_MILES_PER_HOUR && desiredUnits == Engine.Units.UNITS_METRIC) {
            // Example: 30 mph with metric units gives 30 × 1.609 = 48.27, shown as 48.
            speed *= 1.609;
        }
        // Math.round rounds halves upward, so 31.5 becomes 32.
        return (int)Math.round(speed);
    }
    
    /**
     * Initialize views from the attributes specified in the XML layout file.
     * @param listOfAttributes The list of attributes and their values
     */
    private void initViews( TypedArray listOfAttributes ) {
        // The speedLimitTextView attribute
        mLimitValueTextId = listOfAttributes.getResourceId( R.styleable.SpeedLimitWidget_speedLimitTextView, 0);
        
        // getResourceId returns the default 0 when the attribute is absent, so 0 means no child
        // was named.
        if ( mLimitValueTextId == 0 ) {
            throw new IllegalArgumentException(
                    "The speedLimitTextView attribute is required and must refer to a valid child.");
        }
    }

    //------------------------------------------------------//
    //                   Public Methods                     //
    //______________________________________________________//
    
    /**
     * Constructor used when inflating this widget with a default style.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SpeedLimitWidget( Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );

        // Load attributes
        final TypedArray listOfAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.SpeedLimitWidget, defStyle, 0);       

        initViews( listOfAttributes );

        listOfAttributes.recycle();
    }

    /**
     * Constructor used when inflating this widget from XML.
     */
    public SpeedLimitWidget( Context context, AttributeSet attrs) {
        super( context, attrs);

        // Load attributes
        final TypedArray listOfAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.SpeedLimitWidget);       

        initViews( listOfAttributes );

        listOfAttributes.recycle();
    }
    
    /**
     * Sets the speed limit value to display.
     * @param limitToDisplay The speed limit information to display
     */
    public void setSpeedLimit( SpeedLimitLookup.SpeedLimit limitToDisplay) {        
        // A null limit leaves the previous text on screen. This must run after onFinishInflate has
        // found the text view.
        if ( limitToDisplay != null ) {
            mLimitValueText.setText(Integer.toString(
                    convertAndRound(limitToDisplay, EngineManager.getEngineManager().getEngine().getUnits())));
        }
    }
    
    //------------------------------------------------------//
    //                    Overriden Methods                 //
    //______________________________________________________//

    @Override
    protected void onFinishInflate() {
        // The child lookup has to wait until inflation has added the children, so only the ID is
        // stored in the constructor. If no child has that ID, the field stays null.
        mLimitValueText = (TextView)findViewById(mLimitValueTextId);
    }
    
    //------------------------------------------------------//
    //                    Private Members                   //
    //______________________________________________________//
    // Contains the resource ID of the view displaying the value to show.
    private int mLimitValueTextId;

    // Pointer to the view representing the value to show.
    private TextView mLimitValueText;
}
