/*
 * Binds a list of turn instructions into rows, drawing for each row a turn icon, an optional
 * distance and the street name in a single title TextView. Two indexes control how rows look: the
 * selected index gives its row a highlight background and its own view type, and rows before the
 * current index are drawn disabled. setCurrentIndx and removeSelection refresh the list, but
 * setSelectedIndx does not, so its callers must call notifyDataSetChanged themselves.
 */
package com.melvera.ORV.Trip;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melvera.ORV.GuidanceUtility;
import com.melvera.ORV.R;
import com.melvera.ORV.TurnList.TurnListItemInfo;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final public class TurnListAdapter extends BaseBindingAdapter<TurnListItemInfo,TurnListAdapterFieldName> {

    /**
     * Fluent builder for the map from field to view id passed to the constructor; put starts a new
     * map and add chains more entries. Adding a field twice keeps the last view id.
     */
    public static class Fields {
        final Map<TurnListAdapterFieldName,Integer> mMap = new HashMap<>();

        public Fields add(TurnListAdapterFieldName fieldId, Integer viewId) {
            mMap.put(fieldId,viewId);
            return this;
        }
        public static Fields put(TurnListAdapterFieldName fieldId, Integer viewId) {
            final Fields f = new Fields();
            f.add(fieldId,viewId);
            return f;
        }
        public Map<TurnListAdapterFieldName,Integer> get() {
            return mMap;
        }
    }

    /**
     * The adapter's own copy of the items; changeList and addList copy entries into it.
     */
    private final ArrayList<TurnListItemInfo> mTurnList = new ArrayList<>();

    /**
     * -1 means no row is selected or current.
     */
    private int mSelectedIndx = -1;
    private int mCurrentIndx = -1;

    private View mViewToSelect = null;

    public TurnListAdapter(final Context context, int nLayout, Map<TurnListAdapterFieldName,Integer> fields) {
        super(context, nLayout, fields);
    }

    public void changeList(final List<TurnListItemInfo> list) {
        // Passing the internal list itself is skipped, since clearing it first would leave nothing
        // to copy back.
        if(mTurnList != list) {
            mTurnList.clear();
            addList(list);

            // A selection beyond the new list is reset; for example, selected index 7 with a new
            // list of 5 items becomes -1. A selection inside the range stays at the same position.
            if(mSelectedIndx >= mTurnList.size())
                mSelectedIndx = -1;
        }
    }

    public void addList(final List<TurnListItemInfo> list) {
        // A null list adds nothing, yet the list is still refreshed.
        if(mTurnList != list && list != null) {
            mTurnList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTurnList.size();
    }

    @Override
    public TurnListItemInfo getItem(final int position) {
        Assert.assertFalse(position < 0 || position >= mTurnList.size());
        return mTurnList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        Assert.assertFalse(position < 0 || position >= mTurnList.size());
        // The id is just the position, so ids do not follow items when the list changes.
        return position;
    }

    @Override
    public int getItemViewType(final int nPosition) {
        // The selected row reports view type 10 instead of the base type.
        return mSelectedIndx == nPosition
                ? 10
                : super.getItemViewType(nPosition);
    }

    @Override
    protected void bindView(final int position, final View v, final TurnListAdapterFieldName field, final TurnListItemInfo item) {
        // Only the title field is filled here; other fields get no binding in this method.
        if(field == TurnListAdapterFieldName.FIELD_TITLE) {
            final TextView textView = (TextView)v;
            final int icon = GuidanceUtility.getInstructionTurnIcon(
                    item.getType(),
                    item.getDirection(),
                    GuidanceUtility.TurnIconGroup.LARGE);
            textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

            if (item.getDistance() >= 0) {
                String strDistText = GuidanceUtility.getDistanceText(item.getDistance());
                String strDistUnit = GuidanceUtility.getDistanceUnit(item.getDistance());
                // The distance text and unit are joined with no space, then a space and the name
                // follow.
                textView.setText(strDistText + strDistUnit + " " + item.getName());
            } else {
                // No distance available: show the name only.
                textView.setText(item.getName());
            }

            if (position == mSelectedIndx) {
                selectView(textView);
            }

            // Rows before the current index are disabled; for example, with current index 3, rows
            // 0 to 2 are disabled, and with -1 every row is enabled.
            textView.setEnabled(position >= mCurrentIndx);
        }
    }

    public static void selectUIView(View view) {
        view.setBackgroundResource(R.color.turn_list_selection_color);
    }

    /**
     * The list is refreshed only when a selection was actually cleared.
     */
    public void removeSelection() {
        if (getSelectedIndx() != -1) {
            setSelectedIndx(-1);
            notifyDataSetChanged();
        }
    }

    /**
     * The background is set in a runnable posted to the view, so it is applied after the current
     * binding finishes.
     */
    private void selectView(final View view) {
        mViewToSelect = view;
        view.post(new Runnable() {
            @Override
            public void run() {
                selectUIView(view);
            }
        });
    }

    final private Runnable mSelectItemRunnable = new Runnable() {
        @Override
        public void run() {
            selectUIView(mViewToSelect);
            mViewToSelect = null;
        }
    };

    public boolean haveSomethingSelected() {
        return mSelectedIndx > -1;
    }

    public int getSelectedIndx() {
        return mSelectedIndx;
    }

    /**
     * Only stores the index; the highlight appears after the next notifyDataSetChanged.
     */
    public void setSelectedIndx(final int indx) {
        if(indx!=mSelectedIndx) {
            mSelectedIndx = indx;
        }
    }

    public int getCurrentIndx() { return mCurrentIndx; }

    /**
     * Refreshes the list only when the index actually changes.
     */
    public void setCurrentIndx(final int indx) {
        if(indx!=mCurrentIndx) {
            mCurrentIndx = indx;
            notifyDataSetChanged();
        }
    }
}
