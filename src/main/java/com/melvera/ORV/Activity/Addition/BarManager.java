/*
 * Builds notification-style dialog bars for an activity and hides the current one by id or message
 * text. Every show method ends in one of two builders. showPatternDialog picks layout, button ids,
 * button labels, style and color from a PatternButtonTypes value. showCustomDialog takes those
 * values from the caller and only fills in a default layout and color. Both wrap the values in a
 * DialogBarDescription, register it with the base class, pass it to addDialog, and return the id
 * the description reports. The removeDialog overloads read the base class's current description
 * and bar, so they only act on the dialog recorded there.
 */
package com.melvera.ORV.Activity.Addition;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;

public class BarManager extends BaseBarManager
{ 
    public BarManager( BaseORVActivity aBaseActivityForUsingBarManager )
    {
        super( aBaseActivityForUsingBarManager );
    }
    
    /**
     * Hides the bar only when the current description's id equals aIdDialogMessage and a bar
     * exists; the bar's hashCode is passed along with the visibility flag. Returns true only when
     * the hide call was made, so false means either no match or no bar.
     */
    public boolean removeDialog( int aIdDialogMessage )
    {
        boolean result = false;
        if ( getDialogDescription() != null && getDialogDescription().getId() == aIdDialogMessage )
        {
            if( getDialogBar() != null )
            {
                int hash = getDialogBar().hashCode();
                setDialogBarVisibility(false, hash); 
                result = true;
            }
        }
        return result;
    }

    /**
     * Works like the id overload but matches mMessageString with equals. A null argument or a null
     * current description returns false without touching the bar.
     */
    public boolean removeDialog( String aStringDialogMessage )
    {
        boolean result = false;
        if ( aStringDialogMessage != null && getDialogDescription() != null && aStringDialogMessage.equals(getDialogDescription().mMessageString) ) 
        {
            if( getDialogBar() != null )
            {
                int hash = getDialogBar().hashCode();
                setDialogBarVisibility(false, hash); 
                result = true ;
            }
        }
        return result;
    }

    /**
     * The resource-text overloads pass the resource id with a null string and id -1. The String
     * overloads pass -1 for the resource and forward the caller's id. Every wrapper places the bar
     * at BOTTOM.
     */
    public int showOkDialog( int sTextR, int delay )
    {
        return this.showPatternDialog(OutputPosition.BOTTOM, 
                BaseUserInteractionManager.PatternButtonTypes.OK, 
                sTextR, 
                null, -1, delay );
    }
    
    public int showOkDialog( String sText, int id, int delay )
    {
        return this.showPatternDialog(OutputPosition.BOTTOM, 
                BaseUserInteractionManager.PatternButtonTypes.OK, 
                -1, 
                sText, id, delay );
    }
    
    public int showResumeDialog( String sText, int id, int delay )
    {
        return this.showPatternDialog(OutputPosition.BOTTOM, 
                BaseUserInteractionManager.PatternButtonTypes.PAUSE_RESUME, 
                -1, 
                sText, id, delay );
    }
    
    public int showCancelDialog( int sTextR, int delay)
    {
        return this.showPatternDialog( OutputPosition.BOTTOM, 
                BaseUserInteractionManager.PatternButtonTypes.CANCEL, 
                sTextR, 
                null, -1, delay );    
    }
    
    public int showCancelDialog( String sText, int id, int delay )
    {
        return this.showPatternDialog( OutputPosition.BOTTOM, 
                BaseUserInteractionManager.PatternButtonTypes.CANCEL, 
                -1, 
                sText, id, delay );    
    }

    public int showOkCancelDialog( int sTextR, int delay)
    {
        return this.showPatternDialog( OutputPosition.BOTTOM, 
                BaseUserInteractionManager.PatternButtonTypes.OK_CANCEL, 
                sTextR, 
                null, -1, delay );    
    }
    
    public int showOkCancelDialog( String sText, int id, int delay )
    {
        return this.showPatternDialog( OutputPosition.BOTTOM, 
                BaseUserInteractionManager.PatternButtonTypes.OK_CANCEL, 
                -1, 
                sText, id, delay );    
    }

    public int showYesNoDialog( int sTextR, int delay)
    {
        return this.showPatternDialog( OutputPosition.BOTTOM, 
                BaseUserInteractionManager.PatternButtonTypes.YES_NO, 
                sTextR, 
                null, -1, delay );    
    }
    
    public int showYesNoDialog( String sText, int id, int delay )
    {
        return this.showPatternDialog( OutputPosition.BOTTOM, 
                BaseUserInteractionManager.PatternButtonTypes.YES_NO, 
                -1, 
                sText, id, delay );    
    }

    public int showNotificationDialog( int sTextR, int delay)
    {
        return this.showPatternDialog( OutputPosition.BOTTOM, 
                BaseUserInteractionManager.PatternButtonTypes.NONE, 
                sTextR, 
                null, -1, delay );    
    }

    /**
     * Unlike the other String overloads, this one takes no id and always passes -1.
     */
    public int showNotificationDialog( String sText, int delay )
    {
        return this.showPatternDialog( OutputPosition.BOTTOM, 
                BaseUserInteractionManager.PatternButtonTypes.NONE, 
                -1, 
                sText, -1, delay );    
    }

    /**
     * Always passes delay 0 and id -1; its buttons match YES_NO, as the SYNC_CONFIRM case below
     * shows.
     */
    public int showSyncConfirmDialog( int sTextR )
    {
        return this.showPatternDialog( OutputPosition.BOTTOM, 
                BaseUserInteractionManager.PatternButtonTypes.SYNC_CONFIRM, 
                sTextR, 
                null, -1, 0 );   
    }

    /**
     * Callers put the message in either sTextR or sText and set the other to -1 or null. Button
     * ids and label ids start at -1 and stay there for any slot a case does not fill. For example,
     * OK fills only the right slot with ID_OK_BUTTON_ID and the okay label, and the left slot
     * stays at -1.
     */
    protected int showPatternDialog( OutputPosition place, BaseUserInteractionManager.PatternButtonTypes patternBT, int sTextR, String  sText, int id, int delay )
    {
        int rightButtonTextId = -1;
        int rightButtonId     = -1;
        int leftButtonTextId  = -1;
        int leftButtonId      = -1;

        // Every branch, default included, sets the same layout and color, so these zeros are
        // always overwritten.
        int resourceLayout = 0;
        int buttonsStyle = 0;
        int color = 0;
        switch ( patternBT )
        {
            // DONE and default set buttonsStyle to -1 instead of the control-bar style used by the
            // other cases.
            case DONE:
            {
                resourceLayout = R.layout.view_controlbar_notification;
                rightButtonTextId = R.string.ID_DONE;
                rightButtonId = ID_DONE_BUTTON_ID;
                buttonsStyle = -1;
                color = R.color.dlg_control_bar_background;
                break;
            }
            // Resume sits on the right with the OK button id and Pause on the left with the Cancel
            // button id, so a click handler tells them apart by those ids.
            case PAUSE_RESUME:
            {
                resourceLayout = R.layout.view_controlbar_notification;
                rightButtonTextId = R.string.ID_RESUME;
                rightButtonId = ID_OK_BUTTON_ID;

                leftButtonTextId = R.string.ID_PAUSE;
                leftButtonId = ID_CANCEL_BUTTON_ID;

                buttonsStyle = R.style.notification_control_bar_elements;
                color = R.color.dlg_control_bar_background;
                break;
            }
            case OK_CANCEL:
            {
                resourceLayout = R.layout.view_controlbar_notification;
                rightButtonTextId = R.string.ID_COMMON_OKAY_BUTTON;
                rightButtonId = ID_OK_BUTTON_ID;

                leftButtonTextId = R.string.ID_COMMON_CANCEL_BUTTON;
                leftButtonId = ID_CANCEL_BUTTON_ID;

                buttonsStyle = R.style.notification_control_bar_elements;
                color = R.color.dlg_control_bar_background;
                break;
            }
            case YES_NO:
            {
                resourceLayout = R.layout.view_controlbar_notification;
                rightButtonTextId = R.string.ID_COMMON_YES_BUTTON;
                rightButtonId = ID_YES_BUTTON_ID;

                leftButtonTextId = R.string.ID_COMMON_NO_BUTTON;
                leftButtonId = ID_NO_BUTTON_ID;

                buttonsStyle = R.style.notification_control_bar_elements;
                color = R.color.dlg_control_bar_background;
                break;
            }
            // The single-button cases CANCEL and OK, like DONE, use only the right slot.
            case CANCEL:
            {
                resourceLayout = R.layout.view_controlbar_notification;
                rightButtonTextId = R.string.ID_COMMON_CANCEL_BUTTON;
                rightButtonId = ID_CANCEL_BUTTON_ID;
                buttonsStyle = R.style.notification_control_bar_elements;
                color = R.color.dlg_control_bar_background;
                break;
            }
            case OK:
            {
                resourceLayout = R.layout.view_controlbar_notification;
                rightButtonTextId = R.string.ID_COMMON_OKAY_BUTTON;
                rightButtonId = ID_OK_BUTTON_ID;
                buttonsStyle = R.style.notification_control_bar_elements;
                color = R.color.dlg_control_bar_background;
                break;
            }
            // NONE keeps all four button values at -1, giving a text-only description.
            case NONE:
            {
                resourceLayout = R.layout.view_controlbar_notification;
                buttonsStyle = R.style.notification_control_bar_elements;
                color = R.color.dlg_control_bar_background;
                break;
            }
            // Same buttons, labels, style and color as YES_NO; only the pattern value stored in
            // the description differs.
            case SYNC_CONFIRM:
            {
                resourceLayout = R.layout.view_controlbar_notification;
                rightButtonTextId = R.string.ID_COMMON_YES_BUTTON;
                rightButtonId = ID_YES_BUTTON_ID;
                leftButtonTextId = R.string.ID_COMMON_NO_BUTTON;
                leftButtonId = ID_NO_BUTTON_ID;
                buttonsStyle = R.style.notification_control_bar_elements;
                color = R.color.dlg_control_bar_background;
                break;
            }
            // Any other enum value gets an OK/Cancel pair with buttonsStyle -1.
            default:
            {
                resourceLayout = R.layout.view_controlbar_notification;
                rightButtonTextId = R.string.ID_COMMON_OKAY_BUTTON;
                rightButtonId = ID_OK_BUTTON_ID;
                leftButtonTextId = R.string.ID_COMMON_CANCEL_BUTTON;
                leftButtonId = ID_CANCEL_BUTTON_ID;
                buttonsStyle = -1;
                color = R.color.dlg_control_bar_background;
                break;
            }
        }

        DialogBarDescription  mDialogBarDescription = new  DialogBarDescription 
                                                        (
                                                                resourceLayout, 
                                                                buttonsStyle, 
                                                                place, 
                                                                patternBT, 
                                                                leftButtonId, 
                                                                leftButtonTextId, 
                                                                rightButtonId, 
                                                                rightButtonTextId,
                                                                sTextR,
                                                                sText,
                                                                id,
                                                                color,
                                                                delay, 
                                                                true
                                                        );

        // The base class's addPatternDialog receives the description before addDialog does;
        // showCustomDialog calls addCustomDialog in the same position.
        super.addPatternDialog(mDialogBarDescription);
        addDialog(mDialogBarDescription);
        
        // The returned id is the one the description reports, which callers can later pass to
        // removeDialog(int).
        return mDialogBarDescription.getId();
        
    }

     /**
      * Takes all button and style values as given and checks only layout and color. Any value
      * below 1, 0 included, is replaced by the default. For example, TransparentActivity passes -1
      * for the layout and, with no BAR_COLOR extra, -1 for the color, so they become
      * view_controlbar_notification and dlg_control_bar_background. buttonsStyle has no fallback.
      */
     public int showCustomDialog( int resourceLayout, int buttonsStyle, OutputPosition place, BaseUserInteractionManager.PatternButtonTypes patternBT,
            int leftBtnID, int leftBtnTxtID,
            int rightBtnID, int rightBtnTxtID,
            int sTextR, String  sText, int id, int color, int delay )
    {
        if( resourceLayout < 1 )
        {
            resourceLayout = R.layout.view_controlbar_notification;
        }
        
        if( color < 1 )
        {
            color = R.color.dlg_control_bar_background;
        }
        
        DialogBarDescription  mDialogBarDescription = new  DialogBarDescription 
        (
                resourceLayout, 
                buttonsStyle, 
                place, 
                patternBT, 
                leftBtnID, 
                leftBtnTxtID, 
                rightBtnID, 
                rightBtnTxtID,
                sTextR,
                sText,
                id,
                color,
                delay, 
                true
        );
        
        super.addCustomDialog(mDialogBarDescription);
        addDialog(mDialogBarDescription);
        
        return mDialogBarDescription.getId();
    }

}
