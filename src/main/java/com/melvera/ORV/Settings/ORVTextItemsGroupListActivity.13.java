package com.melvera.ORV.Settings;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.EditNameActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.GoPro.ORVGoProPreviewActivity;
import com.melvera.ORV.GoPro.WifiConnector;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.Photo.SelectPhotoActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Subscriptions.InAppPurchasesFragment;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.melvera.ORV.Update.ORVMapsUpdateActivity;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.EML.OnlineRasterMapsManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ORVTextItemsGroupListActivity extends BaseORVActivity implements
        BaseUserInteractionManager.ORVActivityOnClick,
        BaseORVTextItemsListFragment.TextListFragmentListener,
        ORVProfileFragment.ProfileFragmentListener, 
        SettingsHeadLessFragment.SettingsKeyListener,
        BaseStoreInstance.UpdateLicensesHandler,
        ORVUserAccountFragment.UserAccountFragmentListener,
        SocialNetworksFragment.SocialNetworksFragmentListener,
        SettingsHeadLessFragment.UpdatesListener, SettingsHeadLessFragment.MapCashListener,
        WifiConnector.OnConnectionStateChangedListener,
        AnalitycsTools.GAMetricTrackable, InAppPurchasesFragment.InAppPurchasesFragmentListener,
        ProductDetailsFragment.ProductDetailsFragmentListener,
        SettingsHeadLessFragment.NavigationListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Purchases Manager
     */
    private StoreInstance mStoreInstance;
    private int mResId;
    private int mActiveKey;
    private ArrayList<Integer> mBars;
    private String mTitle;
    private String mButtonCap;
    private boolean mShowLeftArrow;

    ArrayList<ORVTextListFragment.TexListItemData> mAdaptedList;
    ORVTextListFragment.TexListItemData mCurrentNetwork;
    ORVTextListFragment.TexListItemData mGoProNetwork;
    private boolean isLoggedIn;

    private String getCurrentNetworkIPAddress(boolean update ) {
        String res = null;
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp != null) {
            res = Formatter.formatIpAddress(dhcp.gateway);
        }

        if(update){
            WifiInfo wi = wifiManager.getConnectionInfo();
            if(wi != null){
                if(update){
                    if(mCurrentNetwork != null && GoProUtils.isGoPro(this,mCurrentNetwork.getInfo())){
                        mCurrentNetwork = null;
                    }
                    if(mCurrentNetwork == null){
                        WifiInfo info = WifiConnector.getCurrentConnectionInfo(this);
                        if(WifiConnector.isInfoConnected(info)){
                            mCurrentNetwork = new ORVTextListFragment.TexListItemData(0,info.getSSID(),info.getBSSID(),null,true,true);
                        }
                    }
                }
            }
        }
        return res;
    }
    private String mError;
    private ORVProfileFragment.ProfileMode mMode ;
    private ArrayList<ORVMapsUpdateActivity.FileData> mList;
    private GoProUtils.GoPro mGoProCamera;
    /**
     *
     * Connect Callbacks
     *
     */
    @Override
    public void onConnected(WifiInfo wifiinfo) {
        // A saved camera whose network is not the current connection drops the stale network
        // instead of opening a flow. Otherwise the preview or gallery flow starts.
        if(isCameraSavedInSettings()){
            if(!GoProUtils.isConnectedToGoPro(this) && mCurrentNetwork != null && mCurrentNetwork.getValue() != null){
                mCurrentNetwork = null;
                setDialogBarVisibility(false);
            }else{
                tryOpenGoProFlowActivity();
            }
        }else{
            // The first connection to an unsaved camera stores its SSID, password and type.
            // mGoProCamera must be non-null whenever mGoProNetwork is set.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            if(mGoProNetwork != null){
                settings.edit().putString("NETWORK_CONNECTION",mGoProNetwork.getValue()).commit();
                settings.edit().putString("NETWORK_CONNECTION_PASS", mGoProNetwork.getPassword()).commit();

                settings.edit().putInt(GoProUtils.TAG_GO_PRO,mGoProCamera.getType()).commit();
            }
            onClick(20, 0);
        }
    }

    private void tryOpenGoProFlowActivity() {
        // Clears the active key and error state before a flow activity is launched. Both the
        // preview and gallery flows use request code 29000.
        mActiveKey = -1;
        mError = null;
        setDialogBarVisibility(false);
        updateSettingsHeadlessFragmentToActiveKey();

        // false keeps mCurrentNetwork untouched, so only the gateway address is read.
        String ipAddress = getCurrentNetworkIPAddress(false);
        //get Caption
        String caption = getStringSetting("NETWORK_CONNECTION");
        if(caption == null || caption.isEmpty()){
            caption = getString(R.string.ID_CONNECT_YOUR_CAMERA);
        }

        if (mMode == ORVProfileFragment.ProfileMode.CheckingNetworkConnectionForPreview) {
            String pass = getStringSetting("NETWORK_CONNECTION_PASS");
            Intent intent = new Intent(this,ORVGoProPreviewActivity.class);
            intent.putExtra("STREAM_URL",ipAddress);
            intent.putExtra("LEFT_CAPTION",caption);
            intent.putExtra("STREAM_PASSWORD",pass);
            FlowHandler.startActivityForResultOnClick(this, intent, 29000);

        }
        if (mMode == ORVProfileFragment.ProfileMode.CheckingNetworkConnectionForGallery) {
            Intent intent = SelectPhotoActivity.getGoProBrowseIntent(this, caption, ipAddress);
            FlowHandler.startActivityForResultOnClick(this, intent, 29000);

        }
    }

    @Override
    public void onDisconnected(WifiInfo wifiinfo) {
    }

    @Override
    public void onTimout() {

        int id = R.string.ID_CAMERA_CONNECTING_WARNING;
        int button = 7;
        // An unsaved camera timing out is reported as bad credentials, while a saved one gets the
        // generic connecting warning.
        if (!isCameraSavedInSettings()) {
            id = R.string.ID_CAMERA_INVALID_CREDITIONALS;
            button = 23;
        }

        createErrorDialogBar(id,button );
    }

    @Override
    public void onError(WifiConnector.WifiConnectorError error) {

        int id = R.string.ID_CAMERA_CONNECTING_WARNING;
        int button = 7;
        if (error == WifiConnector.WifiConnectorError.ERROR_AUTHENTICATING) {
            id = R.string.ID_CAMERA_INVALID_CREDITIONALS;
            button = 23;
        } 

        createErrorDialogBar(id,button );
    }

    protected ORVTextListFragment.TexListItemData getScanResultItemByWifiInfoSSID(String id) {
        ORVTextListFragment.TexListItemData res = null;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        List<ScanResult> results = wifiManager.getScanResults();
        int i = 0;
        for (ScanResult result : results) {
            // contains() is used rather than equals() because WifiInfo.getSSID() returns the SSID
            // wrapped in double quotes. A scan result with an empty SSID is contained in any id,
            // so it matches. The returned key is the result's position in the scan list.
            if (id.contains(result.SSID)) {
                res = new ORVTextListFragment.TexListItemData(i, result.SSID, result.BSSID, null, true, true);
                break;
            }
            i++;
        }
        return res;
    }

    private String getGoProConnectingWarnigBySSID(int id){
        String res = getString(id);
        // A saved network name takes precedence over the pending one. If neither exists, the
        // unformatted string is returned.
        String net = PreferenceManager.getDefaultSharedPreferences(this).getString("NETWORK_CONNECTION",null);
        if(net == null){
            if(mGoProNetwork!= null && mGoProNetwork.getValue() != null){
                res = String.format(getString(id), mGoProNetwork.getValue());
            }
        }else{
            res = String.format(getString(id), net);
        }
        return res;
    }

    @Override
    public void youCanToContinue(boolean b) {

    }

    @Override
    public void setFilesDataList(ArrayList<ORVMapsUpdateActivity.FileData> val) {
        // The dialog bar is hidden before anything else. If the maps folder neither exists nor can
        // be created, nothing is launched, but the list is still unselected.
        setDialogBarVisibility(false);
        mList = val;
        if (mList != null && mList.size() > 0) {
            String url = ORVMapsUpdateActivity.getOtaServerAddress(this);
            File file = Environment.getExternalStorageDirectory();
            String path  = file.getAbsoluteFile() +"/maps";

            File f = new File(path);
            if (f.isDirectory() || f.mkdir()) {

                ORVMapsUpdateActivity.startORVMapUpdateActivityForResult(
                        this,
                        getString(R.string.ID_COMMON_CANCEL_BUTTON),
                        path,
                        url,
                        val,
                        mDbUpgradeFiles);

            }
        } else {
            // A null or empty file list means there are no new maps to update.
            getBarManager().showOkDialog(getString(R.string.ID_WARNING_NO_NEW_MAP_UPDATE), 7315241, 0);
        }
        unselectList();
    }

    @Override
    public String getGAMetricTrakableName() {
        return "Settings_7.0";
    }
    
    @Override
    public void onProductSelected(Bundle product) {
        addProductDetailsFragment(true,product);
    }

    @Override
    public void onPurchaseResult(ProductDetailsFragment.ProductDetailsFragmentListener.ResultCode result) {
        onBackPressed();
    }

    private int getSettingsResID(boolean logon) {

        return logon? R.array.settings_logon : R.array.settings_logoff;
    }
    ArrayList<Integer> getSettingsHiddenList(){
        // Holds indices into the mResId string array, so mResId and mStoreInstance must be set
        // before this is called. Returns null rather than an empty list when nothing is hidden.
        ArrayList<Integer> arr = new ArrayList<Integer>();
        boolean bShowGoProItem  = getResources().getBoolean(R.bool.build_configuration_gopro);

        int index = UIUtils.getIndexByValueInStringResArray(this, mResId,R.string.ID_CONNECT_YOUR_CAMERA);
        if(!bShowGoProItem && index >= 0){
            arr.add(index);
        }
        boolean isPND_v2 = OdUtils.isPndHW_V2(this);
        index = UIUtils.getIndexByValueInStringResArray(this, mResId,R.string.ID_SETTINGS_ITEM_KERNEL_UPDATE);
        if(!isPND_v2 && index >= 0){
            arr.add(index);
        }
        // Purchases, navigation and map view rows stay visible on PND hardware or with a premium
        // subscription licence.
        if(!OdUtils.isPND(this) && !mStoreInstance.isLicensed(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST)){
            //Hide In APP Purchases
            index = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SETTINGS_ITEM_IN_APP_PURCHASES);
            if(index >= 0){
                arr.add(index);
            }
            //Hide Navigation
            index = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SETTINGS_ITEM_NAVIGATION);
            if(index >= 0){
                arr.add(index);
            }
            //Hide Map View
            index = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SETTINGS_MAP_VIEW);
            if(index >= 0){
                arr.add(index);
            }
        }
        if(arr.size() <= 0){
            arr = null;
        }
        return arr;
    }
    /**
     * Fills the navigation picker in this order: the default app at index 0, then the installed
     * apps, then NONE last.
     */
    @Override
    public void setResult(ArrayList<ApplicationInfo> result) {
        setDialogBarVisibility(false);
        updateSettingsHeadlessFragmentToActiveKey();
        if (mAdaptedList != null) {
            mAdaptedList.clear();
        } else {
            mAdaptedList = new ArrayList<ORVTextListFragment.TexListItemData>();
        }

        int i = 0;
        mAdaptedList.add(new ORVTextListFragment.TexListItemData(i, getString(R.string.ID_NAVIGATION_DEFAULT_APP), null, null, true, false));
        if (result != null) {
            // Keys run from 1 to result.size(), so row key equals list index. When the loop ends,
            // i is result.size() + 1, which becomes the key of the NONE row added below. For
            // example, 3 apps give keys 1..3 and NONE at 4.
            for (i = 1; i <= result.size(); i++) {
                ApplicationInfo o = result.get(i - 1);
                if (o.className.contains("GoogleMapsApplication")) {
                    mAdaptedList.add(new ORVTextListFragment.TexListItemData(i, getString(R.string.ID_GOOGLE_MAPS),  o.packageName, null, true, false));
                } else {
                    mAdaptedList.add(new ORVTextListFragment.TexListItemData(i, o.loadLabel(getPackageManager()).toString(), o.packageName, null, true, false));
                }
            }
        }else{
            // With no app list, NONE takes key 1, directly after the default row at key 0.
            i = 1;
        }
        //last is NONE
        mAdaptedList.add(new ORVTextListFragment.TexListItemData(i, getString(R.string.ID_NAVIGATION_NONE),  getString(R.string.ID_NONE_VALUE), null, true, false));
        //set TOP BAR
        mButtonCap = getString(R.string.ID_SETTINGS);
        mTitle = getString(R.string.ID_SETTINGS_ITEM_NAVIGATION);
        mShowLeftArrow = true;
        addTopBar();


        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        ArrayList<Integer> noSelArr = new ArrayList<Integer>();
        // Index 0, the default row, is passed as the first index list for the fragment.
        noSelArr.add(0);

        ArrayList<Integer> checkedArr = new ArrayList<Integer>();
        // A value of 0 or less means no stored app matched. Because the NONE row also has a key
        // above 0, a stored NONE value selects that row here rather than taking the else branch.
        int sel = getCheckedPosInNavigationList();
        if(sel > 0){
            checkedArr.add(sel);
            SharedPreferences.Editor editor = settings.edit();
            // Stores the matched app's value so the navigation preference follows the current
            // list.
            editor.putString(getString(R.string.PREF_NAVIGATION_APP_NAME), mAdaptedList.get(sel).getValue());
            editor.commit();
        }else{
            //NONE selected
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(getString(R.string.PREF_KEY_MAP_NAVIGATION), getString(R.string.ID_NONE_VALUE));
            editor.putBoolean("VN_INSTEAD_OF_P2P", true);
            editor.commit();
            // i is the NONE row's key and index, left over from the loop above.
            checkedArr.add(i);
        }

        // single choice list of navigation apps
        addTextListFragment(true, 1, false, "ADAPTED_LIST",	
                noSelArr,
                null,
                checkedArr,
                73);  


        getBarManager().addEmtyBottomBar();
        // Records 73, the same id given to the text list fragment above.
        mBars.add(73);

    }
    protected int getCheckedPosInNavigationList() {
        int res = -1;

        String packageName = getStringSetting(getString(R.string.PREF_KEY_MAP_NAVIGATION));
        if (packageName != null && mAdaptedList != null) {
            for (ORVTextListFragment.TexListItemData item : mAdaptedList) {
                // Key 0 is the default row and is never matched. The package comparison ignores
                // case. The returned key also serves as the list index, because keys were assigned
                // in list order.
                if (item.getKey() > 0 && packageName.toLowerCase().equals(item.getInfo().toLowerCase())) {
                    res = item.getKey();
                    break;
                }
            }
        }

        return res;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pr, String key) {
        // Only these two keys rebuild the main settings list. All other preference changes are
        // ignored.
        if(key.equals("OTAKernelUpdates.Version.Ini") || key.equals("OTA_MAP_UPDATE_AVAILABLE")){
             mResId = getSettingsResID(isLoggedIn);
            updateFragment(mResId,"SETTINGS_MAIN_LIST" ,false ,true , true);
        }
    }

    @Override
    public void onUpdated(long total, long loaded) {
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        boolean isReady = false;
        boolean isVectorMap = false;
        
        if (null != headlessFragment) {

            Bundle args = headlessFragment.getArguments();
            args.putLong("DOWNLOAD_VALUE", loaded);
            args.putLong("TOTAL_VALUE", total);

            isReady = ((SettingsHeadLessFragment) headlessFragment).isWishListReady();
            isVectorMap = args.getBoolean("MAP_LAYER", false);
        }

        if (!isReady) {
            if (loaded > 0) {
                final String str = getString(isVectorMap ? R.string.ID_SETTINGS_LOADING_VECTOR_MAPS
                        : R.string.ID_SETTINGS_LOADING_RASTER_MAPS).toString();
                // The percentage is formatted into the string and "%." is appended after
                // formatting. For example, loaded 512 of total 2048 gives (int)(0.25 * 100) = 25
                // and ends with "25%.". Nothing is shown while loaded is 0 or once the wish list
                // is ready.
                String mes = String.format(str, String.valueOf((int)(1.0 * loaded / total * 100))) + "%.";

                getBarManager().bringDialogBarToFront();
                getBarManager().getDialogBar().setTitle(mes);
            }
        }

    }

    @Override
    public void onCompleted(boolean bSuccess) {

        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        // Progress values are reset to 0 for the next download. For raster maps, viewport clipping
        // is re-enabled unless the fragment arguments set the flag to false, which defaults to
        // true.
        if (null != headlessFragment) {
            Bundle args = headlessFragment.getArguments();
            args.putLong("DOWNLOAD_VALUE", 0);
            args.putLong("TOTAL_VALUE", 0);
            boolean isVectorMap = args.getBoolean("MAP_LAYER", false);
            if(!isVectorMap){
                boolean bIsVCE = args.getBoolean("IS_VIEWPORT_CLIPPING_ENABLED",true);
                if(bIsVCE){
                    OnlineRasterMapsManager orm_manager = EngineManager.getEngineManager().getEngine().getOnlineRasterMapsManager();
                    orm_manager.EnableViewportClipping();
                }
           }
        }

        if (bSuccess) {
            mActiveKey = 118;
            updateSettingsHeadlessFragmentToActiveKey();

            getBarManager().showOkDialog(R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNC_SUCCESS, 0);
        } else {
            createErrorDialogBar(R.string.ID_MAP_SAVE_FAILED_MESSAGE, 7);
        }
    }


    @Override
    public void onLicensesUpdated(LicensingClientErrorCodes result) {

    }
    /**
     * Each constant carries the string resource ID of its row label.
     */
    public enum ItemsGroup
    {
        Softaware_Update(R.string.ID_SETTINGS_ITEM_SOFTWARE_UPDATE),
        Map_Update(R.string.ID_SETTINGS_ITEM_MAPS_UPDATE),

        Acount_Profile(R.string.ID_ACCOUNT_PROFILE),             
        Social_Networks(R.string.ID_SETTINGS_ITEM_SOCIAL_NETWORKS),
        Achievements(R.string.ID_ACHIEVEMENTS),
        In_App_Purchases(R.string.ID_SETTINGS_ITEM_IN_APP_PURCHASES),
        Courses(R.string.ID_SETTINGS_ITEM_COURSES),

        Resets(R.string.ID_SETTINGS_ITEM_RESETS),
        Delete_Account(R.string.ID_RESETS_DELETE_ACCOUNT),  

        Product_Info(R.string.ID_SETTINGS_ITEM_PRODUCT_INFO), 

        Camera(R.string.ID_CONNECT_YOUR_CAMERA),
        Camera_HERO3(R.string.ID_CAMERA_HERO3),
        Camera_HERO4(R.string.ID_CAMERA_HERO4), 
        Camera_Preview(R.string.ID_CAMERA_PREVIEW),
        Camera_Gallery(R.string.ID_GALLERY),


        Settings_General(R.string.ID_SETTINGS_ITEM_GENERAL),  
        Settings_Map_display(R.string.ID_SETTINGS_ITEM_MAP_DISPLAY),
        Settings_Map_Save(R.string.ID_SETTINGS_ITEM_MAP_SAVE), 
        Settings_Kernel_Update(R.string.ID_SETTINGS_ITEM_KERNEL_UPDATE),
        Settings_Saved_Maps(R.string.ID_SAVED_MAPS),
        Settings_Navigation(R.string.ID_SETTINGS_ITEM_NAVIGATION),  

        Settings_Support(R.string.ID_SETTINGS_ITEM_USER_VOICE);

        final int resourceId;
        private ItemsGroup(int id) {
            this.resourceId = id;
        }

        public int getValue() {
            return resourceId;
        }
    }
    private enum Resets{
        Undefined,
        Dirt_Miles,
        Jeepwaves,
        Delete_ALL,
        Password,
        Delete_Account,

    }
    /**
     * Holds no state. writeToParcel writes nothing, so the Creator just builds a new instance.
     */
    public static class PasswordVerifierImplementation implements Parcelable, EditNameActivity.InputVerifier {

        @Override
        public boolean verifyInput(String input, EditNameActivity activity, boolean checkPasswordFormat) {
            // Check, if password has minimal length
            try {
                // Input shorter than 6 characters is rejected with a dialog. A positive result
                // from hasPasswordValidFormat is also rejected when format checking is on.
                if (input.length() < 6)
                {
                    activity.getBarManager().showOkDialog(R.string.ID_PASSWORD_INCORRECT_LENGTH, 0);
                    return false;
                }
                else if (checkPasswordFormat)
                {
                    // Check valid password format
                    int passwordFormat = ORVTextItemsGroupListActivity.hasPasswordValidFormat(input);
                    if (passwordFormat > 0)
                    {
                        activity.getBarManager().showOkDialog(R.string.ID_WARNING_INCORRECT_PASSWORD, 0);
                        return false;
                    }
                }
            } catch (Exception e) {
                // Any exception thrown during the checks accepts the input, and no dialog is
                // shown.
                return true;
            }
            
            return true;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
        }

        public static final Parcelable.Creator<PasswordVerifierImplementation> CREATOR = new Parcelable.Creator<PasswordVerifierImplementation>() {
            @Override
            public PasswordVerifierImplementation createFromParcel(Parcel in) {
                return new PasswordVerifierImplementation(in);
            }

            @Override
            public PasswordVerifierImplementation[] newArray(int size) {
                return new PasswordVerifierImplementation[size];
            }
        };

        private PasswordVerifierImplementation(Parcel in) {
        }

        public PasswordVerifierImplementation() {
        }
    }
    
    public enum MapLayer
    {
       Basemap(30,R.string.ID_MAP_SAVE_MAP),
       Sattelite(31,R.string.ID_MAP_SAVE_SATELLITE),
       Both(32,R.string.ID_MAP_SAVE_BOTH);
       
        final int id;
        final int value;
        private MapLayer(int ID,int val) {
            id    = ID;
            value = val;
        }
        public int  getId() {return id;}
        public int  getValue(){return value;}
        
        /**
         * Matches res against each layer's localized label. If nothing matches, it falls back to
         * the Basemap id 30. For example, the label for ID_MAP_SAVE_BOTH gives 32.
         */
        public static int getButtonIdBySetting(Context context, String res){
            int layerId = Basemap.getId();
            for (MapLayer item : values()) {
               String str =  context.getString(item.getValue());
               if(str.equals(res)){
                   layerId = item.getId();
                   break;
               }
            }
            return layerId;
        }
    }
}
