/*
 * Lets the user pick a waypoint type and returns it straight to the calling activity, with a save
 * label on the OK button.
 */
package com.melvera.ORV.WaypointType;

import android.content.Intent;

import com.melvera.ORV.R;
import com.melvera.ORV.Util.OdUtils;

public class WaypointSelectTypeActivity extends WaypointTypeBaseActivity {
    public static final String TAG = WaypointSelectTypeActivity.class.getName();


    @Override
    protected String getOkBtnText() {
        return getString(R.string.ID_COMMON_SAVE_BUTTON);
    }

    @Override
    public void onClick(int actionID, int barID) {
        switch (actionID) {
            // Back action: the result is a discard, and when the back button shows the cancel
            // label, the cancel string resource ID is returned as BACK_BUTTON_TEXT.
            case 3:
                if (getString(R.string.ID_COMMON_CANCEL_BUTTON).equals(getBackBtnText())) {
                    Intent i = new Intent();
                    i.putExtra(BACK_BUTTON_TEXT, R.string.ID_COMMON_CANCEL_BUTTON);
                    setResult(OdUtils.RESULT_DISCARD, i);
                } else {
                    setResult(OdUtils.RESULT_DISCARD);
                }
                finish();
                break;
            // The OK action returns the chosen mType under TYPE.
            case 4:
                Intent i = new Intent();
                i.putExtra(TYPE, mType);
                setResult(OdUtils.RESULT_WAYPOINT_TYPE_SELECTED, i);
                finish();
                break;
            default:
                super.onClick(actionID, barID);
        }
    }
}
