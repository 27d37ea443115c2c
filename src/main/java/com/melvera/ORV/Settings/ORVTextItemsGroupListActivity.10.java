package com.melvera.ORV.Settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.GoPro.WifiConnector;
import com.melvera.ORV.R;
import com.melvera.ORV.Subscriptions.InAppPurchasesFragment;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import java.util.ArrayList;

public class ORVTextItemsGroupListActivity extends BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick,
                                                              BaseORVTextItemsListFragment.TextListFragmentListener,
                                                              SettingsHeadLessFragment.SettingsKeyListener,
                                                              BaseStoreInstance.UpdateLicensesHandler,
                                                              ORVUserAccountFragment.UserAccountFragmentListener,
                                                              SettingsHeadLessFragment.UpdatesListener,
                                                              SettingsHeadLessFragment.MapCashListener,
                                                              SocialNetworksFragment.SocialNetworksFragmentListener,
                                                              WifiConnector.OnConnectionStateChangedListener,
                                                              ORVProfileFragment.ProfileFragmentListener,
                                                              AnalitycsTools.GAMetricTrackable,
                                                              InAppPurchasesFragment.InAppPurchasesFragmentListener,
                                                              ProductDetailsFragment.ProductDetailsFragmentListener,
                                                              SettingsHeadLessFragment.NavigationListener,
                                                              SharedPreferences.OnSharedPreferenceChangeListener {
    private String mVP_itemId;
    private ORVProfileFragment.ProfileMode mMode;
    ArrayList<ORVProfileFragment.ProfileItemData> mProfile;
    Bitmap mUserPicture;
    private ArrayList<Integer> mBars;
    private boolean mIsActiveVPitem;

    protected void initProfile() {
        // Fills the list only when it is empty, so repeated calls add no duplicate rows. Photo is
        // the only row created with a value.
        if(mProfile.size() == 0) {
            mProfile.add(new ORVProfileFragment.ProfileItemData(ORVProfileFragment.ProfileItem.Email.ordinal(), getString(R.string.ID_PROFILE_EMAIL), null, true));
            mProfile.add(new ORVProfileFragment.ProfileItemData(ORVProfileFragment.ProfileItem.Password.ordinal(), getString(R.string.ID_PASSWORD), null, true));
            mProfile.add(new ORVProfileFragment.ProfileItemData(ORVProfileFragment.ProfileItem.UserName.ordinal(), getString(R.string.ID_PROFILE_NAME), null, true));
            mProfile.add(new ORVProfileFragment.ProfileItemData(ORVProfileFragment.ProfileItem.RealName.ordinal(), getString(R.string.ID_PROFILE_REAL_NAME), null, true));
            mProfile.add(new ORVProfileFragment.ProfileItemData(ORVProfileFragment.ProfileItem.City.ordinal(), getString(R.string.ID_PROFILE_CITY), null, true));
            mProfile.add(new ORVProfileFragment.ProfileItemData(ORVProfileFragment.ProfileItem.State.ordinal(), getString(R.string.ID_STATE), null, true));
            mProfile.add(new ORVProfileFragment.ProfileItemData(ORVProfileFragment.ProfileItem.Photo.ordinal(), getString(R.string.ID_EDIT), getString(R.string.ID_EDIT), true));
        }
    }

    protected void refreshProfile() {
        for(ORVProfileFragment.ProfileItem tmp : ORVProfileFragment.ProfileItem.values()) {
            if(getProfileItemData(tmp) != null) {
                // Photo goes back to its edit label and every other row to null. Rows not present
                // in mProfile are skipped.
                if(tmp == ORVProfileFragment.ProfileItem.Photo) {
                    getProfileItemData(tmp).setValue(getString(R.string.ID_EDIT));
                } else {
                    getProfileItemData(tmp).setValue(null);
                }
            }
        }

        mUserPicture = null;
        // Dropping the picture and returning to read mode leaves nothing from the previous profile
        // on display.
        mMode = ORVProfileFragment.ProfileMode.Read;
    }

    protected void enableProfileItems(boolean enable) {
        for(ORVProfileFragment.ProfileItem tmp : ORVProfileFragment.ProfileItem.values()) {
            if(getProfileItemData(tmp) != null) {
                getProfileItemData(tmp).setEnabled(enable);
                // Password is always enabled whatever the flag says. This runs after the general
                // setEnabled, so it wins.
                if(tmp == ORVProfileFragment.ProfileItem.Password) {
                    getProfileItemData(tmp).setEnabled(true);
                }
                if(tmp == ORVProfileFragment.ProfileItem.Email) {
                    // Email stays editable only when the last entry of mBars equals 33; an empty
                    // mBars disables it. The size check keeps get(size - 1) from throwing on an
                    // empty list. This result overrides the enable flag passed in.
                    if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 33) {
                        getProfileItemData(tmp).setEnabled(true);
                    } else {
                        getProfileItemData(tmp).setEnabled(false);
                    }
               }
            }
        }
    }
    @Override
    public void publishVP() {
        // Keeps the stored active-item setting in step with mIsActiveVPitem. If this item is the
        // stored one but is no longer active, the setting is cleared to "". If another id is
        // stored and this item is active, this id replaces it. Other cases leave the setting
        // unchanged.
        if(getActiveVPitemSetting().equals(mVP_itemId)) {
            if(!mIsActiveVPitem) {
                setActiveVPitemSetting("");
            }
        } else {
            if(mIsActiveVPitem) {
                setActiveVPitemSetting(mVP_itemId);
            }
        }

        // Null values become "" so the result extras never hold null strings.
        String nickname = getProfileItemData(ORVProfileFragment.ProfileItem.NickName).getValue() == null ? "" : getProfileItemData(ORVProfileFragment.ProfileItem.NickName).getValue();
        String make = getProfileItemData(ORVProfileFragment.ProfileItem.Make).getValue() == null ? "" : getProfileItemData(ORVProfileFragment.ProfileItem.Make).getValue();
        String model = getProfileItemData(ORVProfileFragment.ProfileItem.Model).getValue() == null ? "" : getProfileItemData(ORVProfileFragment.ProfileItem.Model).getValue();
        String year = getProfileItemData(ORVProfileFragment.ProfileItem.Year).getValue() == null ? "" : getProfileItemData(ORVProfileFragment.ProfileItem.Year).getValue();
        String path =getProfileItemData(ORVProfileFragment.ProfileItem.Photo).getValue() == null ? "" : getProfileItemData(ORVProfileFragment.ProfileItem.Photo).getValue();

        // parseInt fails on an empty or non-numeric year, including "" from a null value, so 9999
        // is sent instead. For example, "2015" gives 2015, while "" or " 2015" gives 9999.
        int year_int = 9999;
        try {
            year_int = Integer.parseInt(year);
        } catch (NumberFormatException e) {
            // not a number: keep the default year
        }

        // The result uses the same keys that openVehicleDetails sends, except DIRT_MILES and
        // BITMAP_PATH.
        Intent data = new Intent();
        data.putExtra("VP_ID", mVP_itemId);
        data.putExtra("NICKNAME", nickname);
        data.putExtra("MAKE", make);
        data.putExtra("MODEL", model);
        data.putExtra("YEAR", year_int);
        setResult(RESULT_OK, data);
        finish();
    }

    public static void openVehicleDetails(Activity activity, String vp_id, String nickname, String model, String make, String bitmapPath, int year, float dirtMiles) {
        try {
            Intent intent = new Intent(activity, ORVTextItemsGroupListActivity.class);
            intent.putExtra("VP_ID", vp_id);
            intent.putExtra("NICKNAME", nickname);
            intent.putExtra("MODEL", model);
            intent.putExtra("MAKE", make);
            intent.putExtra("YEAR", year);
            intent.putExtra("DIRT_MILES", dirtMiles);
            intent.putExtra("BITMAP_PATH", bitmapPath);

            // existing vehicle -> details request, empty id -> add request
            int code;
            // The request code tells the caller which flow ran: 20000 when an id is given, 21000
            // when it is empty. A null vp_id throws here before anything starts.
            if(!vp_id.isEmpty()) {
                code = 20000;
            } else {
                code = 21000;
            }

            FlowHandler.startActivityForResultOnClick(activity, intent, code);
        } catch (Throwable e) {
            throw e;
        }
    }

}
