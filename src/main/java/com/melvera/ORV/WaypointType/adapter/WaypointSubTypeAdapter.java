package com.melvera.ORV.WaypointType.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.WaypointType.adapter.WaypointTypeAdapter.WaypointType;
import com.melvera.ORV.WaypointType.adapter.WaypointTypeAdapter.WaypointTypeViewHolder;
import com.melvera.ORV.Widget.ORVImageView;
import com.quanotra.EML.Outdoor.WaypointDataProvider;

import java.util.List;

/**
 * This adapter is used for displaying sub grid view items in the Waypoint types grid view.
 */
public class WaypointSubTypeAdapter extends BaseAdapter {

    /**
     * Must be a BaseORVActivity, because getView casts it to one to look up the type name.
     */
    private Context mContext;
    private List<WaypointType> mData;
    /**
     * Mnemonic of the chosen subtype. Null highlights no cell.
     */
    private String mSelectedItem;
    /**
     * The layout's default text size, read when a cell is inflated.
     */
    private float mDefaultTextSize;

    public WaypointSubTypeAdapter(Context context, List<WaypointType> data, String selectedItem) {
        mContext = context;
        mData = data;
        mSelectedItem = selectedItem;
    }

    @Override
    public int getCount() {
        // A null list shows an empty grid instead of failing.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData != null ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        WaypointTypeViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.waypoint_type_grid_view_item, null);

            holder = new WaypointTypeViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.iconWptType);
            holder.name = (TextView) view.findViewById(R.id.txtWptType);
            holder.expandIcon = (ImageView) view.findViewById(R.id.iconExpand);
            holder.view = view;

            holder.expandIcon.setVisibility(View.GONE);
            // The layout's default text size is kept so that each bound item can be scaled from it.
            mDefaultTextSize = holder.name.getTextSize();
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (WaypointTypeViewHolder) convertView.getTag();
        }
        // The font scale multiplies the layout's default text size each time a cell is bound.
        // A scale of zero or less keeps that size.
        float scale = mData.get(position).mFontScale;
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale > 0 ? scale * mDefaultTextSize : mDefaultTextSize);
        String typeTextMnemonic = (mData.get(position)).mMnemonic;
        // The mnemonic's numeric id drives both the shown name and the skin icon.
        int mnid = WaypointDataProvider.GetMnemIdByName(typeTextMnemonic, false);
        String typeText = UIUtils.getWPTypeName(mnid, typeTextMnemonic, (BaseORVActivity) mContext);

        holder.name.setText(typeText);
        setIconBitmap(mnid, holder);

        //highlight the selected sub type

        if(mSelectedItem!=null && mSelectedItem.equals(typeTextMnemonic)) {
            view.setBackgroundResource(R.drawable.orv_select_waypoint_state_selector_on);
        } else {
            view.setBackgroundResource(R.drawable.btn_round_all_with_pressed_state);
        }
        return view;
    }

    /**
     * The icon view in the item layout must be an ORVImageView, or this cast fails.
     */
    private void setIconBitmap(int mnid, WaypointTypeViewHolder holder) {
        ((ORVImageView) holder.icon).setImageFromSkin(mnid, false);
    }
}
