package com.melvera.ORV.Settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.GoPro.WifiConnector;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Subscriptions.InAppPurchasesFragment;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import java.util.ArrayList;
import java.util.Locale;

public class ORVTextItemsGroupListActivity extends BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick, BaseORVTextItemsListFragment.TextListFragmentListener, ORVProfileFragment.ProfileFragmentListener,
        SettingsHeadLessFragment.SettingsKeyListener, BaseStoreInstance.UpdateLicensesHandler, ORVUserAccountFragment.UserAccountFragmentListener, SocialNetworksFragment.SocialNetworksFragmentListener,
        SettingsHeadLessFragment.UpdatesListener, SettingsHeadLessFragment.MapCashListener, WifiConnector.OnConnectionStateChangedListener, AnalitycsTools.GAMetricTrackable, InAppPurchasesFragment.InAppPurchasesFragmentListener, ProductDetailsFragment.ProductDetailsFragmentListener, SettingsHeadLessFragment.NavigationListener, SharedPreferences.OnSharedPreferenceChangeListener {
    public static String m_strLocale = "";
    /**
     * -1 means this screen holds no banner in the application's banner list.
     */
    private int m_nUsingBannerIdx = -1;
    ArrayList<IconsGroupListFragment.AchivementItemData> mBadges;
    ArrayList<ORVProfileFragment.ProfileItemData> mProfile;

    public void updateUserBitmap(Bitmap bp, boolean isEditLabelVisible, boolean doKeepOldImage){
        // Once an image has been set, calls with doKeepOldImage true change nothing, including the
        // edit label. A null bitmap clears the view but leaves isImageSet true.
        if(!doKeepOldImage || !isImageSet)
        {
            final ImageView iv = (ImageView) findViewById(R.id.ivProfile);
            if(iv != null)
            {
                if(bp != null)
                {
                    // Images taller than this height are scaled down with the aspect ratio kept;
                    // shorter images are used unchanged. For example, 400x800 with a 200 px limit
                    // becomes 100x200.
                    final int pxSize = getResources().getDimensionPixelSize(R.dimen.orv_journal_biglist_height);
                    iv.setBackgroundResource(android.R.color.transparent);
                    int witdth = bp.getWidth(); int height = bp.getHeight();
                    Bitmap bitmap  = bp;
                    if(height > pxSize){
                        // Integer division truncates the width, so odd ratios can lose up to one
                        // pixel.
                        witdth = witdth*pxSize/height;
                        height = pxSize;
                        bitmap = Bitmap.createScaledBitmap(bp, witdth, height, false);
                    }

                    if(bitmap != null) {
                        iv.setImageBitmap(bitmap);
                        isImageSet = true;
                    }
                }else{
                    iv.setImageDrawable(null);
                }

                View v = findViewById(R.id.tvEditProfile);
                if(v != null)
                    v.setVisibility(isEditLabelVisible ? View.VISIBLE: View.INVISIBLE);
            }
        }
    }

    /**
     * Reads the stored language, defaulting to "en", and applies it both as the process-wide
     * default Locale and to this activity's resources. Recreating the activity is what makes
     * already inflated views pick up the new strings.
     */
    public static void setAppLocaleFromSettings(Activity activity, boolean bRestart) {
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        m_strLocale = PreferenceManager.getDefaultSharedPreferences(activity).getString("LANGUAGE", "en");
        config.locale = new Locale(m_strLocale);
        Locale.setDefault(config.locale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        if (bRestart)
            activity.recreate();
    }

    private void setLocale(String strLocale) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The value is written before setAppLocaleFromSettings runs, because that method reads the
        // language back from preferences rather than taking it as an argument.
        settings.edit().putString("LANGUAGE", strLocale).commit();
        setAppLocaleFromSettings(this, true);
    }

    private void updateUnits(String units) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putString(getString(R.string.PREF_KEY_UNITS), units).commit();
    }

    private void updateMapLayer(String layer) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putString(getString(R.string.PREF_KEY_MAP_LAYER), layer).commit();
    }

    private void updateNorthUpButtonVisibility(boolean visible) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putBoolean(getString(R.string.PREF_KEY_SHOW_COMPASS), visible).commit();
    }

    private void updateZoomButtonVisibility(boolean visible) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putBoolean(getString(R.string.PREF_KEY_SHOW_ZOOMER), visible).commit();
    }

    private void updateMapOrientation(String val) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Orientation is stored under both the literal key and the resource key. Both writes must
        // stay together so readers of either key see the same value.
        settings.edit().putString("MAP_ORIENTATION", val).commit();
        settings.edit().putString(getString(R.string.PREF_KEY_MAP_ORIENTATION), val).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(mStoreInstance == null)
            mStoreInstance = getMainApp().getStoreInstance();

        // Saved state takes priority over the launching intent. Intent extras and the network
        // address lookup are used only on a fresh start.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            Intent intet = getIntent();
            if (intet != null)
                bundle = intet.getExtras();
            getCurrentNetworkIPAddress(true);
        } else {
            misFirst = false;
            mWarningId = bundle.getInt(getString(R.string.ID_COMMON_WARNING));
            mProfile = bundle.getParcelableArrayList(getString(R.string.ID_KEY_PROFILE));
            mAdaptedList = bundle.getParcelableArrayList("ADAPTED_LIST");
            mCurrentNetwork = bundle.getParcelable("CURRENT_NETWORK");
            mGoProNetwork = bundle.getParcelable("GOPRO");
            mBadges = bundle.getParcelableArrayList("BAGES");
            isLoggedIn = bundle.getBoolean(getString(R.string.ID_KEY_LOGGED), false);
            mBars = bundle.getIntegerArrayList(getString(R.string.ID_KEY_CONTROL_BARS));
            mIsActiveVPitem = bundle.getBoolean("ACTIVE_VP_SETTING", false);
            mShowYesNoDialog = bundle.getBoolean("YES_NO", false);
            mIsWarningSimple = bundle.getBoolean("SIMPLE_WARNING", false);
            mError = bundle.getString("ERROR");
            mProfileItem = (ORVProfileFragment.ProfileItem) bundle.getSerializable("ACCOUNT_PROFILE_ITEM");
            mGoProCamera = (GoProUtils.GoPro)bundle.getSerializable("CAMERAS");
            mSelectedViewId = bundle.getInt("SELECTED_VIEW", -1);
        }
        // These keys are read from saved state or intent extras alike, so the intent that starts
        // this screen and onSaveInstanceState must use the same names.
        if(bundle != null){
            mTitle = bundle.getString(getString(R.string.ID_KEY_EDIT_TITLE));
            mButtonCap = bundle.getString(getString(R.string.ID_KEY_BUTTON_CAPTION));
            mShowLeftArrow = bundle.getBoolean(getString(R.string.ID_KEY_SHOW_ARROW), false);
            mList_key = bundle.getInt("KEY", -1);
            mIsStandaloneScreen = bundle.getBoolean("mIsStandaloneScreen", false);
            mResId =  bundle.getInt(getString(R.string.ID_KEY_RESOURCE), -1);
            mVP_itemId = bundle.getString("VP_ID");

            // A non-negative resource id selects a profile built from resources. Any negative
            // value, including the -1 default, falls back to the item identified by VP_ID.
            if(mResId >= 0)
                initProfile();
            else
                initVPprofile(bundle);
        }

        // The bar stack is never left empty. It is seeded with the list key for resource screens
        // and with 6 otherwise.
        if(mBars.size() == 0){
            if(mResId >= 0)
                mBars.add(mList_key);
            else
                mBars.add(6);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When only the root entry (key 0) remains, the main list is rebuilt on every resume,
        // because its resource depends on the current login state.
        if(mBars.size() == 1 && mBars.get(mBars.size() - 1) == 0){
            mResId = getSettingsResID(isLoggedIn);
            updateFragment(mResId, "SETTINGS_MAIN_LIST", true, true, true);
        }
        restorePurchases();
    }

    @Override
    protected void onEngineReady(){
        super.onEngineReady();
        initOnEngine();
    }

    private void initOnEngine(){
        // Any exception from the engine is swallowed. If the login query throws, configureActivity
        // is skipped as well.
        try{
            isLoggedIn = EngineManager.getEngineManager().getEngine().IsLoggedIn();
            configureActivity();
        }catch (Exception e){}

    }

    private void restorePurchases(){
        // The license refresh is skipped when the engine is not ready yet.
        if(EngineManager.isEngineReady())
            mStoreInstance.updateLicensesFromLicenseServer(this);
    }

    protected void addTopBar(){
        getBarManager().addStandardTopBar(false);
        // With no caption, the back action is icon-only and uses listener id 0. With a caption, it
        // uses id 3, with or without the arrow icon.
        if(mButtonCap == null)
            getBarManager().getTopBar().addAction(R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 0, this));
        else
            if(mShowLeftArrow)
                getBarManager().getTopBar().addAction(mButtonCap, R.drawable.adp_global_back_button,
                        ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
            else
                getBarManager().getTopBar().addAction(mButtonCap, ControlBar.Alignment.LEFT,
                        new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
        if(mTitle != null)
            getBarManager().getTopBar().setTitle(mTitle);
    }

    protected void addTopBar(String title, String caption, boolean arrow){
        getBarManager().addStandardTopBar(false);
        if(caption == null)
            getBarManager().getTopBar().addAction(R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 0, this));
        else
            if(arrow)
                getBarManager().getTopBar().addAction(caption, R.drawable.adp_global_back_button,
                        ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
            else
                getBarManager().getTopBar().addAction(caption, ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
        if(title != null)
            getBarManager().getTopBar().setTitle(title);
    }

    protected void addDialogBar(int warningId){
        // A simple warning takes priority and leaves mShowYesNoDialog untouched. Otherwise the
        // flag is cleared after one use, so the next dialog defaults to OK/Cancel.
        if(mIsWarningSimple)
            getBarManager().showNotificationDialog(warningId, 0);
        else{
            if(mShowYesNoDialog)
                getBarManager().showYesNoDialog(warningId, 0);
            else
                getBarManager().showOkCancelDialog(warningId, 0);
            mShowYesNoDialog = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Remove the banner this screen used from the application's banner list.
        if (m_nUsingBannerIdx != -1) {
            MainApplication app = (MainApplication) getApplication();
            app.m_adBanner.m_banners.remove(m_nUsingBannerIdx);
            // The removal is done by index, so the app's banner index is reset to 0, and this
            // field is reset to -1 so the banner is not removed twice.
            app.m_adBanner.setBannerIdx(0);
            m_nUsingBannerIdx = -1;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference listener is unregistered before the base teardown, so no preference
        // callbacks reach this activity once it is being destroyed.
        settings.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
        wc.release(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys here must match the names read back in onCreate, including the "BAGES" spelling.
        outState.putIntegerArrayList(getString(R.string.ID_KEY_CONTROL_BARS), mBars);
        outState.putInt(getString(R.string.ID_KEY_RESOURCE), mResId);
        outState.putString("VP_ID", mVP_itemId);
        outState.putString(getString(R.string.ID_KEY_EDIT_TITLE), mTitle);
        outState.putString(getString(R.string.ID_KEY_BUTTON_CAPTION), mButtonCap);
        outState.putInt(getString(R.string.ID_COMMON_WARNING), mWarningId);
        outState.putBoolean(getString(R.string.ID_KEY_SHOW_ARROW), mShowLeftArrow);
        outState.putParcelableArrayList("BAGES", mBadges);
        outState.putParcelableArrayList(getString(R.string.ID_KEY_PROFILE), mProfile);
        outState.putParcelableArrayList("ADAPTED_LIST", mAdaptedList);
        outState.putParcelable("CURRENT_NETWORK", mCurrentNetwork);
        outState.putParcelable("GOPRO", mGoProNetwork);
        outState.putBoolean(getString(R.string.ID_KEY_LOGGED), isLoggedIn);
        outState.putBoolean("ACTIVE_VP_SETTING", mIsActiveVPitem);
        outState.putInt("KEY", mList_key);
        outState.putInt("ACTIVE_KEY", mActiveKey);
        outState.putString("ERROR", mError);
        outState.putInt("SELECTED_VIEW", mSelectedViewId);
        outState.putBoolean("YES_NO", mShowYesNoDialog);
        outState.putBoolean("SIMPLE_WARNING", mIsWarningSimple);
        outState.putSerializable("ACCOUNT_PROFILE_ITEM", mProfileItem);
        outState.putSerializable("CAMERAS", mGoProCamera);
        outState.putBoolean("mIsStandaloneScreen", mIsStandaloneScreen);
    }

    public void unselectList(){
        // Any exception here is swallowed, including when the right fragment is not a text list or
        // is absent, so the call simply does nothing in that case.
        try{
            BaseORVTextItemsListFragment currFragment = (BaseORVTextItemsListFragment) getRightFragment();
            currFragment.unSelected();
        }catch (Exception e){}

    }

    private StoreInstance mStoreInstance;
    private String mVP_itemId;
    private int mResId, mActiveKey, mSelectedViewId;
    private boolean mIsStandaloneScreen;
    private ArrayList<Integer> mBars;
    private String mTitle, mButtonCap;
    private int mWarningId;
    private boolean mShowLeftArrow;
    ArrayList<ORVTextListFragment.TexListItemData> mAdaptedList;
    ORVTextListFragment.TexListItemData mCurrentNetwork, mGoProNetwork;
    private boolean isLoggedIn, mIsActiveVPitem, mIsWarningSimple, misFirst, mShowYesNoDialog;
    private int mList_key;
    private String mError;
    private WifiConnector wc;
    private boolean isImageSet;
    private ORVProfileFragment.ProfileItem mProfileItem;
    private GoProUtils.GoPro mGoProCamera;
}
