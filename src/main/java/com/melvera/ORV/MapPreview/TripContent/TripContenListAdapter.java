/*
 * Adapter that binds trip content rows to views: the name as title, a skin icon for tracks and
 * waypoints, a next arrow, and a checkbox. In edit mode the icon and arrow are hidden and the
 * checkbox is shown, checked when the item is in a selection list owned by the caller. The rows
 * come from an internal copy that changeList replaces.
 */
package com.melvera.ORV.MapPreview.TripContent;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ORVImageView;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TripContenListAdapter extends BaseBindingAdapter<TripContentItemInfo, TripFieldName> 
{
    private final ArrayList<TripContentItemInfo> mList;
    private List<TripContentItemInfo> mSelectedItems;
    private boolean mIsEditMode;
    
    public TripContenListAdapter(final Context inContext,
                                 final int inLayoutResource,
                                 final Map<TripFieldName,Integer> inFieldsIds) 
    {
        super(inContext, inLayoutResource, inFieldsIds);
        mList = new ArrayList<TripContentItemInfo>();
        mSelectedItems = null;
        mIsEditMode = false;
    }
    
    /**
     * Copies the given list into the adapter's own list; null empties it. Passing the adapter's
     * own list, such as the result of getList, skips the clear, which would otherwise empty it
     * before the copy.
     */
    public void changeList(final List<TripContentItemInfo> inList) 
    {
        if (mList != inList) 
        {
            mList.clear();
            if (inList != null) 
            {
                mList.addAll(inList);
            }
        }
        notifyDataSetChanged();
    }
    
    /**
     * Nothing is redrawn here; rows change only when they are next bound, for example after
     * notifyDataSetChanged.
     */
    public void setEditMode(boolean isEditMode)
    {
        mIsEditMode = isEditMode;
    }
    
    /**
     * Keeps the caller's list itself, so later changes to it show on the next bind.
     */
    public void setSelectedItemsListRef(final List<TripContentItemInfo> selectedItemsList)
    {
        mSelectedItems = selectedItemsList;
    }
    
    ArrayList<TripContentItemInfo> getList() 
    {
        return mList;
    }

    @Override
    public int getCount() 
    {
        return mList.size();
    }
    
    @Override
    public TripContentItemInfo getItem(int position) 
    {
        // Positions out of range fall back to the first item, so a position of -1 returns the
        // first row.
        if (position < 0 || position >= mList.size()) 
        {
            position = 0;
        }
        return mList.get(position);
    }
    
    @Override
    public long getItemId(int position) 
    {
        // Ids are plain positions, so they are not stable when the list changes.
        return position;
    }
    
    @Override
    protected void bindView(int position, View v, final TripFieldName field, final TripContentItemInfo item) 
    {
        switch (field) 
        {
            case FIELD_TITLE:
            {
                final TextView textView = (TextView)v;
                String name = item.getName();

                textView.setText(name);
                break;
            }
            case FIELD_TYPE:
            {
                if (mIsEditMode)
                {
                    v.setVisibility(View.GONE);
                    break;
                }
                v.setVisibility(View.VISIBLE);

                switch (item.getType())
                {
                    case WAYPOINT:
                    case TRACK:
                    {
                        final int mnemonic = item.getMnemonic();                    
                        ORVImageView trkPtIcon = (ORVImageView)v;
                        trkPtIcon.setImageFromSkin(mnemonic, false);
                        break;
                    }
                    default:
                    ((ImageView)v).setImageBitmap(null);
                    break;
                }
                break;
            }
            case FIELD_NEXT:
            {
                v.setVisibility(mIsEditMode ? View.GONE : View.VISIBLE);
                break;
            }
            case FIELD_CHECKBOX:
            {
                if (mIsEditMode)
                {
                    v.setVisibility(View.VISIBLE);
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.orvTripContentItemCheckBox);
                    if (checkBox != null)
                    {
                        if (mSelectedItems != null)
                        {
                            // The checkbox is set only when a selection list is present, using
                            // List.contains, which compares items with equals.
                            checkBox.setChecked(mSelectedItems.contains(item));
                        }
                    }
                }
                else
                {
                    v.setVisibility(View.GONE);
                }
                break;
            }
            default:
                break;
          }
    }
}
