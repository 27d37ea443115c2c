/*
 * Shows turn list rows: keeps a copy of the given items and fills each row's title, distance
 * digits, distance unit and turn icon from one TurnListItemInfo.
 */
package com.melvera.ORV.TurnList;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.GuidanceUtility;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TurnListAdapter extends BaseBindingAdapter<TurnListItemInfo, TurnListActivity.FieldName>
{
    private final ArrayList<TurnListItemInfo> mTurnList = new ArrayList<TurnListItemInfo>();

    public TurnListAdapter(Context context, int layout, Map<TurnListActivity.FieldName, Integer> fieldsMap)
    {
        super(context, layout, fieldsMap);
    }

    /**
     * Copies the items unless given this adapter's own list, and null empties it. It notifies in
     * every case, so passing the same list again only redraws.
     */
    public void changeList(List<TurnListItemInfo> turnList)
    {
        if(mTurnList != turnList)
        {
            mTurnList.clear();
            if(turnList != null)
                mTurnList.addAll(turnList);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mTurnList.size();
    }

    @Override
    public TurnListItemInfo getItem(int position)
    {
        Assert.assertFalse(position < 0 || position >= mTurnList.size());
        return mTurnList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        Assert.assertFalse(position < 0 || position >= mTurnList.size());
        return position;
    }

    @Override
    protected void bindView(int position, View v, TurnListActivity.FieldName field, TurnListItemInfo item)
    {
        switch (field)
        {
            case FIELD_TITLE:
                ((TextView) v).setText(item.getName());
                break;

            case FIELD_DISTANCE_DIGITS:
                // The trailing space separates the digits from the unit shown in the next view.
                String distanceDigits = GuidanceUtility.getDistanceText(item.getDistance()) + " ";
                ((TextView) v).setText(distanceDigits);
                break;

            case FIELD_DISTANCE_UNITS:
                String distanceUnit = GuidanceUtility.getDistanceUnit(item.getDistance());
                ((TextView) v).setText(distanceUnit);
                break;

            case FIELD_ICON:
                int iconResId = GuidanceUtility.getInstructionTurnIcon(item.getType(), item.getDirection(), GuidanceUtility.TurnIconGroup.SMALL);
                // A resource id of 0 means no icon for this type and direction; the view is hidden
                // with GONE so it takes no space, and is shown again when a recycled row gets an
                // icon.
                if (iconResId != 0)
                {
                    v.setVisibility(View.VISIBLE);
                    ((ImageView) v).setImageResource(iconResId);
                }
                else
                {
                    v.setVisibility(View.GONE);
                }
                break;
        }
    }
}
