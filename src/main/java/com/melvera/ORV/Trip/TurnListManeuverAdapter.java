/*
 * Binds route maneuvers to list rows, keeping its own copy of the maneuver list plus two indices:
 * a selected row, which gets its own view type and a highlighted background, and a current row,
 * before which rows are disabled. A row's title joins the distance from the previous maneuver with
 * the maneuver text. When OdUtils.isPND is true, a dirt or street icon is drawn at the right of
 * the title. Highlighting is posted to the view, so it is applied after binding finishes. Fields
 * builds the field-to-view-id map that the constructor takes.
 */
package com.melvera.ORV.Trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.melvera.ORV.GuidanceUtility;
import com.melvera.ORV.NavigationService.Routing.Maneuvers;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Widget.ORVImageView;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TurnListManeuverAdapter extends BaseBindingAdapter<Maneuvers.IManeuver, TurnListAdapterFieldName>
{
    /**
     * Fixed at construction from OdUtils.isPND; when false the title gets no right-hand drawable.
     */
    private final boolean mbShowDirtStreetIcons;

    /**
     * The adapter's own copy: changeList and addList copy elements into it rather than keeping the
     * caller's list, so later changes to that list are not seen until it is passed in again.
     */
    private final ArrayList<Maneuvers.IManeuver> mList = new ArrayList<Maneuvers.IManeuver>();
    /**
     * Both indices use -1 for none; with mCurrentIndx at -1 every position passes position >=
     * mCurrentIndx, so every row stays enabled.
     */
    private int mSelectedIndx = -1;
    private int mCurrentIndx  = -1;
    /**
     * A single slot shared by every post of mSelectItemRunnable: if several rows are bound before
     * the queue runs, the first run highlights only the last view stored and clears the slot, and
     * later runs get null, which selectUIView ignores.
     */
    private View mViewToSelect = null;
    private final Runnable mSelectItemRunnable = new Runnable() {
        public void run() {
            selectUIView(mViewToSelect);
            mViewToSelect = null;
        }
    };

    public TurnListManeuverAdapter( Context context, int layout, Map< TurnListAdapterFieldName, Integer > fieldsMap )
    {
        super(context, layout, fieldsMap);
        mbShowDirtStreetIcons = OdUtils.isPND(context);
    }

    /**
     * Replaces the contents unless given this adapter's own list, and a null list leaves it empty.
     * A selection past the new end is dropped, e.g. selected index 7 with 5 new items becomes -1.
     */
    public void changeList( List< Maneuvers.IManeuver > list )
    {
        if( mList != list )
        {
            mList.clear();
            addList(list);
            if( mSelectedIndx >= mList.size() )
                mSelectedIndx = -1;
        }
    }
    
    public void addList( List< Maneuvers.IManeuver > list )
    {
        // Appending the adapter's own list to itself is skipped, but the data-set notification is
        // sent in every case, even for null.
        if( mList != list && list != null )
            mList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {        
        return mList.size();
    }
    
    @Override
    public Maneuvers.IManeuver getItem( int position )
    {
        Assert.assertFalse( position < 0 || position >= mList.size() );
        
        return mList.get(position);
    }
    
    @Override
    public long getItemId( int position )
    {
        Assert.assertFalse( position < 0 || position >= mList.size() );
        
        return position;
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // The selected row reports its own view type, 10, so its view is recycled separately from
        // rows of the base type.
        return mSelectedIndx == position ? 10 : super.getItemViewType(position);
    }
    
    @Override
    protected void bindView( int position, View v, TurnListAdapterFieldName field, Maneuvers.IManeuver item )
    {
        if( field == TurnListAdapterFieldName.FIELD_ICON )
        {            
            Bitmap icon = item.getIcon(GuidanceUtility.TurnIconGroup.LARGE, v.getContext());
            ( (ORVImageView)v ).setImageBitmap(icon);
        }
        else if( field == TurnListAdapterFieldName.FIELD_TITLE )
        {
            TextView view = (TextView)v;
            Drawable right = null;
            if (mbShowDirtStreetIcons)
            {
                if (item.isGuidance())
                {
                    if (item.isOffroad())
                        right = v.getResources().getDrawable(R.drawable.i_turn_list_dirt);
                    else
                        right = v.getResources().getDrawable(R.drawable.i_turn_list_street);
                }
                else
                {
                    if (item.isOffroad())
                        right = v.getResources().getDrawable(R.drawable.i_turn_list_dirt);
                    else
                        right = v.getResources().getDrawable(R.drawable.i_turn_list_street);
                }
            }
            // Set on every bind, with null when icons are off, so a recycled row does not keep the
            // icon of an earlier maneuver.
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);

            if( item.getTimeAndDistance() != null )
            {
                long dist = item.getTimeAndDistance().getDistanceFromPrevious();
                // Only a positive distance is shown; the text is then digits, unit, a space and
                // the maneuver text.
                if(dist > 0)
                {
                    String distanceDigits = GuidanceUtility.getDistanceText(dist);
                    String distanceUnit = GuidanceUtility.getDistanceUnit(dist);
                    view.setText(distanceDigits + distanceUnit + " " + item.getString());
                } else {
                    //If the distance from previous is less than or equal to zero ... well don't display the distance
                    //just display the intruction text and leave it at that ;-)
                    view.setText(item.getString());
                }
            } else {
                view.setText( item.getString() );
            }
            // Rows before the current maneuver are disabled, e.g. with mCurrentIndx 3, rows 0 to 2
            // are disabled and row 3 onward enabled.
            v.setEnabled( position >= mCurrentIndx );
        }
        else if( field == TurnListAdapterFieldName.FIELD_CONTAINER )
        {
            // The highlight is applied later by the posted runnable, not during this bind.
            if( position == mSelectedIndx )
                selectView(v);
                
                
            v.setEnabled( position >= mCurrentIndx );
        }
    }
    
    /**
     * Static so it can be used without an adapter; a null view is ignored.
     */
    public static void selectUIView( View v )
    {
        if( v != null )
        {
            v.setBackgroundResource( R.color.turn_list_selection_color );
        }
    }
    
    /**
     * Notifies only when a selection existed, so repeated calls redraw nothing.
     */
    public void removeSelection()
    {
        if( getSelectedIndx() != -1 )
        {
            setSelectedIndx(-1);
            notifyDataSetChanged();
        }
    }
    
    private void selectView( View v )
    {
        mViewToSelect = v;
        v.post(mSelectItemRunnable);
    }

    public boolean haveSomethingSelected()
    {
        return mSelectedIndx > -1;
    }

    public int getSelectedIndx()
    {
        return mSelectedIndx;
    }
    

    /**
     * Changes the index without notifying the list; callers must redraw themselves, as
     * removeSelection does.
     */
    public void setSelectedIndx( int selectedIndx )
    {
        if( selectedIndx != mSelectedIndx )
            mSelectedIndx = selectedIndx;
    }
    
    public int getCurrentIndx()
    {
        return mCurrentIndx;
    }
    
    /**
     * Redraws only on a real change, since the enabled state of every row depends on this index.
     */
    public void setCurrentIndx( int currentIndx )
    {
        if( currentIndx != mCurrentIndx )
        {
            mCurrentIndx = currentIndx;
            notifyDataSetChanged();
        }
    }
    
    /**
     * Chainable builder for the field-to-view-id map, e.g. Fields.put(a, id1).add(b, id2).get();
     * put starts a new builder, add extends this one, and a repeated field keeps the last id.
     */
    public static class Fields
    {
        final Map< TurnListAdapterFieldName, Integer > mMap;        
        {
            mMap = new HashMap< TurnListAdapterFieldName, Integer >();
        }
        public Fields add( TurnListAdapterFieldName fieldId, Integer viewId )
        {
            mMap.put(fieldId, viewId);
            return this;
        }
        
        public static Fields put( TurnListAdapterFieldName fieldId, Integer viewId )
        {
            Fields f = new Fields();
            f.add(fieldId, viewId);
            return f;
        }
        
        public Map< TurnListAdapterFieldName, Integer > get()
        {
            // Returns the builder's own map, so a later add also changes a map already handed out.
            return mMap;
        }

    }
}
