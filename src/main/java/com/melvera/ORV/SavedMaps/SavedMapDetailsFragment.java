/*
 * Shows the details of one saved map, passed in the fragment arguments, and sets up the host
 * activity's top and bottom bars for it. Each time it starts, it rebuilds the bars from the
 * arguments and then fills the name, date, type, size and area views of its inflated layout. The
 * "TYPE" flag chooses whether the raster or the vector figures are shown and which layer button
 * starts checked. It needs a BaseORVActivity host, whose bar manager it uses, and that host is
 * only available after onAttach has stored it.
 */
package com.melvera.ORV.SavedMaps;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;

public class SavedMapDetailsFragment extends Fragment {

    /**
     * Host activity, set in onAttach; every bar call goes through its bar manager.
     */
    private BaseORVActivity mActivity;
    /**
     * Inflated layout, kept so populate can find its views; populate does nothing while it is
     * still null.
     */
    private View            mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mRootView = inflater.inflate(R.layout.fragment_saved_map_details, container, false);

        UIUtils.connectCustomScrolBar(mRootView, R.id.fragment_current_location_scroll_view);
        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Casting here makes a wrong host fail as soon as the fragment is attached, with a message
        // naming the host, instead of failing later inside setToolBars.
        try {
            mActivity = (BaseORVActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "The fragment should be used on BaseORVActivity.");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both steps read the arguments again on every start, so the bars are rebuilt and the text
        // refreshed whenever the fragment comes back into view.
        setToolBars();
        populate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void setToolBars() {
        // Without arguments no bar is added at all.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            SavedMapsListItem item = bundle.getParcelable("OBJECT");
            String title = bundle.getString("title");
            String backTitle = bundle.getString("BACK_BUTTON_TEXT");
            boolean isRasterMode = bundle.getBoolean("TYPE");
            // A fresh top bar is requested before the back button, back text and title are put on
            // it; the bottom bar comes from its own saved-map layout.
            mActivity.getBarManager().addStandardTopBar(false);
            ControlBar topBar = mActivity.getBarManager().getTopBar();
            if (topBar != null) {
                topBar.addBackButton();
                topBar.setBackText(backTitle);
                topBar.setTitle(title);
            }
            mActivity.getBarManager().addBottomBar(R.layout.view_controlbar_bottom_saved_map);
            // Done Button
            Button done = (Button) mActivity.getBarManager().getBottomBar().findViewById(R.id.btnDone);
            // Done, Satellite and Map each get the shared click listener with the host activity
            // and their own number, 1000, 1001 or 1002, in the same form the list activity uses
            // for its bar command ids; a button missing from the layout is skipped.
            if (done != null) {
                done.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(
                        0,
                        1000,
                        mActivity));
            }
            View rgLayers = mActivity.getBarManager().getBottomBar().findViewById(R.id.rgLayers);
            // The layer choice is only offered when the map was saved with both layers; with a
            // single layer the radio group is hidden because there is nothing to switch between.
            if (item.isRasterMapEnable() && item.isVectorMapEnable()) {
                if (rgLayers != null) {
                    rgLayers.setVisibility(View.VISIBLE);
                }
                // Layer Button
                RadioButton btnSatellite = (RadioButton) mActivity.getBarManager().getBottomBar().findViewById(
                        R.id.btnSatellite);
                if (btnSatellite != null) {
                    btnSatellite.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(
                            0,
                            1001,
                            mActivity));
                    // The starting check follows the "TYPE" flag: true checks Satellite and false
                    // checks Map, so one of the two starts checked whenever both layers exist.
                    if (item.isRasterMapEnable() && isRasterMode) {
                        btnSatellite.setChecked(true);
                    }
                }
                RadioButton btnMap = (RadioButton) mActivity.getBarManager().getBottomBar()
                        .findViewById(R.id.btnMap);
                if (btnMap != null) {
                    btnMap.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(
                            0,
                            1002,
                            mActivity));
                    if (item.isVectorMapEnable() && isRasterMode == false) {
                        btnMap.setChecked(true);
                    }
                }
            } else {
                if (rgLayers != null) {
                    rgLayers.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fills the detail views from the "OBJECT" item; views missing from the layout are skipped,
     * and nothing happens before onCreateView has run or when there is no item.
     */
    public void populate() {

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            SavedMapsListItem item = bundle.getParcelable("OBJECT");
            boolean isRasterMode = bundle.getBoolean("TYPE");
            if (item != null && mRootView != null) {
                TextView txtObjectName = (TextView) mRootView.findViewById(R.id.txtObjectName);
                if (txtObjectName != null) {
                    txtObjectName.setText(item.getName());
                }
                TextView txtObjectInfo = (TextView) mRootView.findViewById(R.id.txtObjectInfo);
                if (txtObjectInfo != null) {
                    txtObjectInfo.setText(item.getDate());
                }
                TextView savedMapDetailsType = (TextView) mRootView.findViewById(R.id.saved_map_details_type_value);
                if (savedMapDetailsType != null) {
                    // If neither layer is enabled, no branch matches and the type view keeps its
                    // layout text.
                    if (item.isRasterMapEnable() && item.isVectorMapEnable()) {
                        savedMapDetailsType.setText(mRootView.getContext().getString(R.string.ID_MAP_SAVE_BOTH));
                    } else if (item.isVectorMapEnable()) {
                        savedMapDetailsType.setText(mRootView.getContext().getString(R.string.ID_MAP_SAVE_MAP));
                    } else if (item.isRasterMapEnable()) {
                        savedMapDetailsType.setText(mRootView.getContext().getString(R.string.ID_MAP_SAVE_SATELLITE));
                    }
                }
                TextView savedMapDetailsSize = (TextView) mRootView.findViewById(R.id.saved_map_details_size_value);
                if (savedMapDetailsSize != null) {
                    // The byte count is cut to whole kilobytes first and then turned into
                    // megabytes. For 3,145,728 bytes that gives 3072 KB and 3.0 MB, shown as "3.0"
                    // with the MB unit; 1,048,576 bytes gives exactly 1.0, which is not above 1,
                    // so it shows "1024" with the KB unit.
                    long sizeKb = 0L;
                    if (isRasterMode) {
                        sizeKb = item.getRasterSize() / 1024L;
                    } else {
                        sizeKb = item.getVectorSize() / 1024L;
                    }
                    double sizeMb = sizeKb / 1024.0;
                    String converttion = "";
                    if (sizeMb > 1) {
                        converttion = mActivity.getString(R.string.ID_MAP_SAVE_SIZE_UNIT_MB);
                    } else {
                        converttion = mActivity.getString(R.string.ID_MAP_SAVE_SIZE_UNIT_KB);
                    }
                    // String.format uses the default locale, so the decimal separator follows the
                    // device setting.
                    savedMapDetailsSize.setText((sizeMb > 1 ? String.format("%.1f", sizeMb) : Long.toString(sizeKb))
                            + " " + converttion);
                }
                TextView txtArea = (TextView) mRootView.findViewById(R.id.txtArea);
                if (txtArea != null) {
                    String settingUnit = bundle.getString("SETTING_UNITS");
                    // The area is divided by 1e6 unless the "SETTING_UNITS" argument equals the
                    // square-miles string, in which case the larger divisor is used; the unit text
                    // shown is that argument itself. For example, an area of 5,000,000 with the
                    // default divisor shows "5.00" followed by the unit.
                    double devider = 1e6; // square kilometers
                    if (settingUnit != null
                            && settingUnit.equals(mRootView.getContext().getString(
                                    R.string.ID_MAP_SAVE_AREA_UNIT_SQ_MILES))) {
                        devider = 2.5899752356e6;
                    }
                    double area = isRasterMode ? item.getRasterArea() : item.getVectorArea();
                    area = area / devider;
                    String str = String.format("%.2f", area);
                    txtArea.setText(str + " " + settingUnit);
                }
            }
        }
    }
}
