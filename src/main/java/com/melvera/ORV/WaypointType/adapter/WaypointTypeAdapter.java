/*
 * Arranges a flat list of top-level waypoint types into rows of mNumberColumns cells inside an
 * ExpandableListView, where each row is a group with one child: a grid of the sub-types of
 * whichever type is expanded, bound through WaypointSubTypeAdapter. Two pieces of shared state,
 * mExpandedGroup and mSelectedTypeMnemonic, drive all rendering. A tap on a row cell goes through
 * onGroupClick and a tap on a sub-type goes through onItemClick; each updates that state, reports
 * the mnemonic id to the listener and calls notifyDataSetChanged. The rebind then redraws
 * highlights, enabled looks and arrows, and getGroupView expands only the row holding the expanded
 * type.
 */
package com.melvera.ORV.WaypointType.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.WaypointType.fragment.WaypointTypeFragment;
import com.melvera.ORV.Widget.ORVImageView;
import com.quanotra.EML.Outdoor.WaypointDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaypointTypeAdapter extends BaseExpandableListAdapter implements
        AdapterView.OnItemClickListener {
    public static final String TAG = WaypointTypeAdapter.class.getName();
    private Context mContext;
    /**
     * Mnemonic of the top-level type whose sub-type grid is open, or null when none is open.
     */
    public String mExpandedGroup;
    /**
     * Indexes the top-level types by mnemonic, to find the expanded type's sub-types and to tell
     * top-level mnemonics from sub-type ones; a duplicate mnemonic keeps the later entry.
     */
    private Map<String, WaypointType> mGroupsMap;
    /**
     * Cells per row; it must be positive because getGroupCount divides by it.
     */
    private final int mNumberColumns;
    private List<WaypointType> mGroups;
    /**
     * Mnemonic of the chosen type, which may be a top-level type or a sub-type; isGroupType tells
     * the two apart.
     */
    public String mSelectedTypeMnemonic;

    private WaypointTypeFragment.WaypointTypeListFragmentListener mWaypointTypeClickListener;

    public WaypointTypeAdapter(Context context, List<WaypointType> items, int columns, WaypointTypeFragment.WaypointTypeListFragmentListener listener, int selectedID) {
        mContext = context;
        mSelectedTypeMnemonic = null;
        // A selectedID of -1 means nothing is selected, and a lookup that throws also leaves the
        // selection null.
        if(selectedID!=-1){
            try {
                mSelectedTypeMnemonic = WaypointDataProvider.GetMnemNameById(selectedID, false);
            }catch(Exception e){
                Log.e(TAG, e!=null?e.getMessage():"");
            }
        }

        mGroups = items;

        mGroupsMap = new HashMap<String, WaypointType>();

        for(WaypointType group : mGroups) {
            mGroupsMap.put(group.mMnemonic, group);
            // A preselected sub-type opens its parent's grid at start; if several groups list it,
            // the last one in the list wins.
            if(group.containsSubType(mSelectedTypeMnemonic))
                mExpandedGroup = group.mMnemonic;
        }

        mNumberColumns = columns;
        mWaypointTypeClickListener = listener;
    }

    public WaypointTypeAdapter(Context context, List<WaypointType> items, int columns, WaypointTypeFragment.WaypointTypeListFragmentListener listener) {
        this(context, items, columns, listener, -1);
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroupCount()
     */
    public int getGroupCount() {
        final int columns = mNumberColumns;
        // Rounds up, so 7 items in 3 columns give 2 full rows plus 1 partial row, 3 in all.
        int row = mGroups.size() / columns;
        row = mGroups.size() % columns == 0 ? row + 0 : row + 1;

        return row;
    }

    /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
         */
    public int getChildrenCount(int groupPosition) {
        // Each row has exactly one child slot, which holds the shared sub-type grid; whether it
        // shows is decided in getGroupView.
        return 1;
    }

    /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroup(int)
         */
    public Object getGroup(int groupPosition) {

        // Row 2 with 3 columns starts at item 6; with 7 items the end of 9 is clipped to 7,
        // leaving one item.
        int startIndex = groupPosition * mNumberColumns;
        int endIndex = startIndex + mNumberColumns;

        //transform the groups (items) into rows
        if(endIndex > mGroups.size())
            endIndex = mGroups.size();

        // The sublist is copied so that the null padding added next never touches mGroups.
        List<WaypointType> group = new ArrayList<WaypointType>(mGroups.subList(startIndex, endIndex));

        // Pads the last row with nulls up to the column count, so the 1-item row above becomes
        // [item, null, null] and each row has one cell per column.
        for(int i = group.size(); i < mNumberColumns; i++)
            group.add(null);
        return group;
    }

    /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChild(int, int)
         */
    public Object getChild(int groupPosition, int childPosition) {
        // The same sub-type list is returned for every position, since only one grid can be open
        // at a time.
        return mExpandedGroup != null ? mGroupsMap.get(mExpandedGroup).mSubTypes : null;
    }

    /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupId(int)
         */
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChildId(int, int)
         */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#hasStableIds()
         */
    public boolean hasStableIds() {
        return true;
    }

    /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
         */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
            final ViewGroup parent) {
        boolean groupExpanded = false;

        // A reused row already holds its cells and gaps, so only a new row is built here, with
        // weight sum equal to the column count.
        LinearLayout groupLayout = (LinearLayout)convertView;
        if(groupLayout == null) {
            groupLayout = new LinearLayout(mContext);
            groupLayout.setClickable(true);
            groupLayout.setFocusable(false);
            groupLayout.setOrientation(LinearLayout.HORIZONTAL);
            groupLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            groupLayout.setWeightSum(mNumberColumns);
        }
        List<WaypointType> groupItems = (List<WaypointType>)getGroup(groupPosition);
        int buttonGap = mContext.getResources().getDimensionPixelOffset(R.dimen.waypoint_type_button_gap);
        WaypointTypeViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for(int i = 0; i <  groupItems.size(); i++) {
            // Cells sit at even child indices with gap views between them, so cell i is at index
            // 2i; with 3 columns the children are cell, gap, cell, gap, cell.
            View view = groupLayout.getChildAt(i * 2);
            if(view == null) {
                holder = createGridViewItem(inflater);
                groupLayout.addView(holder.view);


                // No gap is added after the last column, so the row ends on a cell.
                if(i != mNumberColumns - 1) {
                    //set a gap
                    FrameLayout gapView = new FrameLayout(mContext);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonGap, 1);
                    groupLayout.addView(gapView, layoutParams);
                }
            } else
                holder = (WaypointTypeViewHolder)view.getTag();

            final WaypointType group = groupItems.get(i);
            // Padding cells are made INVISIBLE, not GONE, so they keep their weight-1 share of the
            // width and the cells of the last row line up with the columns above.
            if(group != null) {

                // The layout's default size is captured once, before any scaling is applied, so
                // later scaled binds never compound on an already-scaled size.
                if(mInitialTextSize < 0)
                    mInitialTextSize = holder.name.getTextSize();

                int mnid = WaypointDataProvider.GetMnemIdByName(group.mMnemonic, false);
                setIconBitmap(mnid, holder);
                holder.name.setText(UIUtils.getWPTypeName(mnid, group.mMnemonic, (BaseORVActivity) mContext));
                holder.expandIcon.setVisibility(group.mSubTypes != null ? View.VISIBLE : View.GONE);



                // Highlight and enabled state are applied before the text size and visibility are
                // set.
                updateSelection(group, holder.view);

                if(group.mFontScale>0) {
                    holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, group.mFontScale * mInitialTextSize);
                } else
                {
                    holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, mInitialTextSize);

                }
                holder.view.setVisibility(View.VISIBLE);

                // A new listener is attached on every bind so it captures this bind's item, row
                // position and expanded flag.
                holder.view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onGroupClick(v, group, parent, isExpanded, groupPosition);
                    }
                });

                // The row counts as expanded if any of its cells is the expanded type.
                groupExpanded = isGroupExpanded(group) ? true : groupExpanded;
            } else
                holder.view.setVisibility(View.INVISIBLE);

        }

        // A hack to force an expand group or collapse
        ExpandableListView listView = (ExpandableListView)parent;
        // Because every row has a child, the list's own expansion is overridden here to match
        // mExpandedGroup on each bind.
        if(groupExpanded)
            listView.expandGroup(groupPosition);
        else
            listView.collapseGroup(groupPosition);

        return groupLayout;
    }

    private WaypointTypeViewHolder createGridViewItem(LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.waypoint_type_grid_view_item, null);
        WaypointTypeViewHolder holder = new WaypointTypeViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.iconWptType);
        holder.name = (TextView) view.findViewById(R.id.txtWptType);
        holder.expandIcon = (ImageView) view.findViewById(R.id.iconExpand);
        holder.view = view;
        view.setTag(holder);

        // Weight 1 gives each cell an equal share of the row's weight sum.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return holder;
    }

    private void setIconBitmap(int mnid, WaypointTypeViewHolder holder) {
        ((ORVImageView) holder.icon).setImageFromSkin(mnid, false);
    }

    private float mInitialTextSize = -1;

    private void onGroupClick(View view, WaypointType group, ViewGroup parent, boolean isExpanded, int groupPosition) {
        // Tapping the open type closes it, tapping a type with no sub-types closes any open grid,
        // and tapping any other type opens its grid and closes the previous one.
        mExpandedGroup = isGroupExpanded(group) || !group.containsSubTypes() ? null : group.mMnemonic;


        // The tapped type becomes the selection even when it only opens or closes a grid.
        mSelectedTypeMnemonic = group.mMnemonic;

        if(mWaypointTypeClickListener!= null) {
            int mnId = WaypointDataProvider.GetMnemIdByName(mSelectedTypeMnemonic, false);
            // The row position is passed here, whereas sub-type taps in onItemClick pass -1.
            mWaypointTypeClickListener.onWaypointTypeSelected(mnId, groupPosition);
        }
        // Rebinding redraws the highlights and runs the forced expand or collapse in getGroupView.
        notifyDataSetChanged();

    }

    /**
     * Applies one enabled flag to the icon, the expand arrow, the background drawable and the
     * label together.
     */
    private void setViewEnabled(WaypointTypeViewHolder holder, boolean enable) {
        UIUtils.enableDrawable(holder.icon, enable);
        UIUtils.enableDrawable(holder.expandIcon, enable);
        UIUtils.enableDrawable(holder.view.getBackground(), enable);
        holder.name.setEnabled(enable);

    }

    private void updateSelection(WaypointType group, View groupView) {
        WaypointTypeViewHolder holder = (WaypointTypeViewHolder)groupView.getTag();

        if(isGroupSelected(group)) {
            groupView.setBackgroundResource(R.drawable.orv_select_waypoint_state_selector_on);
            setViewEnabled(holder, true);
        } else {
            groupView.setBackgroundResource(R.drawable.btn_round_all_with_pressed_state);

            // While some other type's grid is open, every unselected type that is not the open one
            // is disabled; with nothing open, all are enabled.
            boolean enable = mExpandedGroup != null && !isGroupExpanded(group) ? false : true;

            setViewEnabled(holder, enable);
        }

        // The arrow points up for the open type and down otherwise; types without sub-types show
        // no arrow.
        if(group.containsSubTypes())
            holder.expandIcon.setImageResource(isGroupExpanded(group) ? R.drawable.arrow_up_selector : R.drawable.arrow_dn_selector);
        else {
            holder.expandIcon.setImageDrawable(null);

            //highlight the selected type that has no sub types

            if(group.mMnemonic.equals(mSelectedTypeMnemonic))
                groupView.setBackgroundResource(R.drawable.orv_select_waypoint_state_selector_on);
        }
    }

    private boolean isGroupSelected(WaypointType group) {
        // Holds only when the selection is a top-level mnemonic; a selected sub-type leaves every
        // row cell unhighlighted.
        return mSelectedTypeMnemonic != null && isGroupType(mSelectedTypeMnemonic) && group.mMnemonic.equals(mSelectedTypeMnemonic);
    }

    private boolean isGroupExpanded(WaypointType group) {
        return mExpandedGroup != null && group.mMnemonic.equals(mExpandedGroup);
    }

    private boolean isGroupType(String type) {
        // A null type gives false, because a HashMap accepts a null key and holds none here.
        return mGroupsMap.containsKey(type);
    }

    /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
         */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        GridView view;

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The grid is set to expanded so it measures its full height and fits inside the
            // scrolling list without scrolling on its own.
            view = new ExpandedGridView(mContext);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((ExpandedGridView)view).setExpanded(true);

            view.setSelector(R.drawable.transparent);
            view.setScrollContainer(false);
            view.setNumColumns(mNumberColumns);
            int gap = mContext.getResources().getDimensionPixelOffset(R.dimen.waypoint_type_button_gap);
            view.setHorizontalSpacing(gap);
            view.setVerticalSpacing(gap);

            // Taps on sub-type cells come back to this adapter's onItemClick.
            view.setOnItemClickListener(this);



        } else
            view = (ExpandedGridView)convertView;

        List<WaypointType> items = (List<WaypointType>)getChild(groupPosition, childPosition);
        // A new sub-adapter is bound each time with the current sub-types, and it is told the
        // selection only when that selection is a sub-type, so the grid highlights that cell and
        // nothing else.
        WaypointSubTypeAdapter adapter = new WaypointSubTypeAdapter(mContext, items,!isGroupType(mSelectedTypeMnemonic)? mSelectedTypeMnemonic : null);
        view.setAdapter(adapter);

        return view;
    }


    /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
         */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // getItemAtPosition reads from the sub-adapter, so this is the tapped sub-type;
        // mExpandedGroup is left alone, so the grid stays open.
        mSelectedTypeMnemonic = ((WaypointType)parent.getItemAtPosition(position)).mMnemonic;


        if(mWaypointTypeClickListener!= null) {
            int mnId = WaypointDataProvider.GetMnemIdByName(mSelectedTypeMnemonic, false);
            mWaypointTypeClickListener.onWaypointTypeSelected(mnId, -1);
        }

        notifyDataSetChanged();
    }

    /**
     * A GridView that can report the full height of all its rows instead of a scrolling viewport.
     */
    private class ExpandedGridView extends GridView {

        boolean expanded = false;

        public ExpandedGridView(Context context) {
            super(context);
        }

        public ExpandedGridView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ExpandedGridView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public boolean isExpanded() {
            return expanded;
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if(isExpanded()) {
                //Calculate entire height by providing a very large height hint.
                //Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold.
                int expandSpec =
                        View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                                MeasureSpec.AT_MOST);
                // Measuring with AT_MOST and a huge bound lets the grid report the height of all
                // its rows.
                super.onMeasure(widthMeasureSpec, expandSpec);

                ViewGroup.LayoutParams params = getLayoutParams();
                // The measured height is stored in the layout params so the parent list lays the
                // grid out at that full height; the params set in getChildView make this non-null.
                params.height = getMeasuredHeight();
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent e) {
            // The grid takes every touch before its cells do and handles taps itself, turning them
            // into onItemClick calls.
            return true;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }

    /**
     * Caches a cell's views; it is stored as the cell view's tag and read back on reuse.
     */
    static class WaypointTypeViewHolder {
        ImageView icon;
        TextView name;
        ImageView expandIcon;
        View view;
    }


    public static class WaypointType {
        public String mMnemonic;
        public String mType;
        public ArrayList<WaypointType> mSubTypes;
        /**
         * A scale above zero multiplies the layout's default text size; zero, the default of the
         * three-argument constructor, keeps that size.
         */
        public float mFontScale;

        public boolean containsSubTypes() {
            return mSubTypes != null && mSubTypes.size() > 0;
        }

        public boolean containsSubType(String name) {
            // Builds a probe with only a mnemonic, which works because equals compares mnemonics
            // alone.
            return mSubTypes != null && (mSubTypes.contains(new WaypointType(name, null, null)));
        }

        public WaypointType(String mnemonic, String type, ArrayList<WaypointType> subTypes) {
            mMnemonic = mnemonic;
            mSubTypes = subTypes;
            mType =type;
        }

        public WaypointType(String mnemonic, String type, ArrayList<WaypointType> subTypes, float ratio) {
            mMnemonic = mnemonic;
            mSubTypes = subTypes;
            mType =type;
            mFontScale = ratio;
        }

        @Override public boolean equals(Object o) {
            // Equality and hashCode use only the mnemonic, so the type and sub-types play no part
            // in list lookups or the map.
            return o instanceof WaypointType ? ((WaypointType)o).mMnemonic.equals(mMnemonic) : false;
        }

        @Override public int hashCode() {
            return mMnemonic.hashCode();
        }
    }
}
