/*
 * Acts as one step of a waypoint edit flow. After a type is picked, OK (labelled Next) writes it
 * into the edit object and opens EditObjectActivity. Any result other than RESULT_CANCELED from
 * that screen is passed on to this activity's caller and ends this activity. A cancel brings the
 * user back here to choose again.
 */
package com.melvera.ORV.WaypointType;

import android.content.Intent;
import android.os.Bundle;

import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.MapPreview.EditObjectActivity;
import com.melvera.ORV.R;

public class WaypointTypeActivity extends WaypointTypeBaseActivity {
    public static final String TAG = WaypointTypeActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an EDIT_OBJECT extra or a saved copy there is nothing to edit, so the activity
        // closes; the bars and fragment built by super.onCreate already exist at this point.
        if (mEditObjectData == null) finish();
    }

    @Override
    protected String getBackBtnText() {
        return mBackText == null ? this.getString(R.string.ID_INFO) : mBackText;
    }

    @Override
    protected String getOkBtnText() {
        return this.getString(R.string.ID_NEXT);
    }

    @Override
    public void onClick(int actionID, int barID) {
        switch (actionID) {
            case 4:
                startEditObjectActivity();
                break;
            default:
                super.onClick(actionID, barID);
                break;
        }
    }

    public void startEditObjectActivity() {
        mEditObjectData.setmIconMnemonic(mType);
        Intent objectActivity = new Intent(this, EditObjectActivity.class);
        objectActivity.putExtra("com.melvera.ORV.Test.EditNameActivity", mEditObjectData);
        objectActivity.putExtra("IS_TYPE_EDITABLE", true);
        objectActivity.putExtra(BACK_BUTTON_TEXT, getString(R.string.ID_TYPE));
        FlowHandler.startActivityForResultOnClick(this, objectActivity, mRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_CANCELED) {
            setResult(resultCode, data);
            finish();
        }
    }
}
