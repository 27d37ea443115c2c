package com.melvera.ORV.Settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.EditNameActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.GoPro.ORVCameraConnectionFragment;
import com.melvera.ORV.GoPro.WifiConnector;
import com.melvera.ORV.R;
import com.melvera.ORV.Subscriptions.InAppPurchasesFragment;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.quanotra.EML.NamedRasterCacheManager;
import com.quanotra.EML.OnlineRasterMapsManager;
import com.quanotra.EML.Outdoor.TripComputerManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Settings screen host: it swaps right-pane fragments and keeps a headless fragment tagged
 * "SETTINGS" for downloads and settings keys.
 */
public class ORVTextItemsGroupListActivity extends BaseORVActivity
        implements BaseUserInteractionManager.ORVActivityOnClick,
        BaseORVTextItemsListFragment.TextListFragmentListener,
        ORVProfileFragment.ProfileFragmentListener,
        SettingsHeadLessFragment.SettingsKeyListener,
        BaseStoreInstance.UpdateLicensesHandler,
        ORVUserAccountFragment.UserAccountFragmentListener,
        SocialNetworksFragment.SocialNetworksFragmentListener,
        SettingsHeadLessFragment.UpdatesListener,
        SettingsHeadLessFragment.MapCashListener ,
        WifiConnector.OnConnectionStateChangedListener,
        AnalitycsTools.GAMetricTrackable,
        InAppPurchasesFragment.InAppPurchasesFragmentListener,
        ProductDetailsFragment.ProductDetailsFragmentListener,
        SettingsHeadLessFragment.NavigationListener ,
        SharedPreferences.OnSharedPreferenceChangeListener
{
    private int mResId;
    private int mActiveKey;

    private ORVProfileFragment.ProfileMode mBeforeCancelMode;
    private String mButtonCap;
    private String mTitle;
    private boolean mShowLeftArrow;
    private ORVProfileFragment.ProfileMode mMode;
    private int mWarningId;
    ArrayList<ORVProfileFragment.ProfileItemData> mProfile;
    ArrayList<ORVTextListFragment.TexListItemData> mAdaptedList;

    private ArrayList<Integer> mBars;

    /**
     * id is the button id for the layer and value is the string resource of its caption.
     */
    public enum MapLayer
    {
        Basemap(30,R.string.ID_MAP_SAVE_MAP),
        Sattelite(31,R.string.ID_MAP_SAVE_SATELLITE),
        Both(32,R.string.ID_MAP_SAVE_BOTH);

        final int id;
        final int value;
        MapLayer(int ID,int val)
        {
            id=ID;
            value= val;
        }
        public int getId(){return id;};
        public int getValue(){return value;};
        // Returns the button id of the layer whose caption matches the stored setting, Basemap if none does
        public static int getButtonIdBySetting(Context context, String setting)
        {
            int layerId= Basemap.getId();
            MapLayer[] all = MapLayer.values();
            for(int i=0; i < all.length;i++)
            {
                MapLayer item = all[i];
                // This compares against captions in the current locale, so a setting stored under
                // another language matches nothing and falls back to Basemap.
                if(context.getString(item.getValue()).equals(setting))
                {
                    layerId=item.getId();
                    break;

                }
            }
            return layerId;

        }
    }



    private enum Resets
    {
        Undefined,
        Dirt_Miles,
        Jeepwaves,
        Delete_ALL,
        Password,
        Delete_Account


    }

    /**
     * This is reset to Undefined when a discard is cancelled from the group list.
     */
    Resets itemResets;

    boolean writeToExternalDir(String strFileName,String strHtml)
    {
        boolean bResult = false;
        try
        {
            // The file goes in the app-specific external directory, and an existing file of that
            // name is overwritten.
            FileOutputStream fos = new FileOutputStream(getExternalFilesDir(null) +"/"+strFileName);
            fos.write(strHtml.getBytes());
            fos.close();
            // This is true only when the write and the close both complete without an IOException.
            bResult = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return bResult;
    }

    String readFileFromAssets(String strFileName)
    {
        String strResult = "";
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(getAssets().open(strFileName),"UTF-8"));
            String strLine;
            while((strLine = reader.readLine()) != null)
            {
                // readLine strips terminators, so CRLF input comes back as LF and every line,
                // including the last, ends with "\n". A missing asset yields "".
                strResult += strLine +"\n";
            }
        }
        catch (IOException e)
        {
            // return what has been read so far
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    //can be safely ignored
                }
            }
        }
        return strResult;
    }

    private void addSettingsHeadlessFragment(boolean add, Bundle args)
    {
        FragmentManager frManager = getFragmentManager();
        // A fragment is created only when none has the "SETTINGS" tag, so args passed while one
        // already exists are ignored.
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        if (add)
        {
            if (headlessFragment == null)
            {
                headlessFragment = new SettingsHeadLessFragment();
                if (args != null)
                {
                    headlessFragment.setArguments(args);
                }

                frManager.beginTransaction().add(headlessFragment, "SETTINGS").commit();
            }
        }

        if (!add)
        {
            if (headlessFragment != null)
            {
                frManager.beginTransaction().remove(headlessFragment).commit();
            }
        }
    }


    private void updateSettingsHeadlessFragmentToActiveKey()
    {
        FragmentManager frManager = getFragmentManager();

        // Check to see if we have retained the worker fragment.
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");


        if (headlessFragment != null)
        {
            Bundle args = headlessFragment.getArguments();
            // The existing argument bundle is changed in place; nothing happens when no fragment
            // or no arguments exist.
            if(args !=null)args.putInt("SETTINGS", mActiveKey);
        }

    }

    protected void addFragment(boolean addBackStack, int choiceMode, boolean showScrollBar, String tag, ArrayList<Integer> noSelPos, int key)
    {
        Bundle args =  new Bundle();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        String language = settings.getString("LANGUAGE",null);
        String units = settings.getString(getString(R.string.PREF_KEY_UNITS),null);
        String display = settings.getString(getString(R.string.PREF_KEY_MAP_ORIENTATION), null);
        String followMode = settings.getString("MAP_ORIENTATION", null);
        // When unset, the navigation map falls back to the Google entry.
        String navMap= settings.getString(getString(R.string.PREF_KEY_MAP_NAVIGATION), getString(R.string.ID_NAV_SETTING_GOOGLE));

        // A null or unknown display value takes the else branch, the same as any orientation other
        // than north-up.
        if(getString(R.string.ID_MAP_ORIENTATION_ENTRY_NORTH_UP).equals(display))
        {
            // The preference is seeded only when absent; an existing value is kept even if it
            // disagrees with display. commit() writes synchronously.
            if(followMode==null)settings.edit().putString
                                                    (
                                                    "MAP_ORIENTATION",
                                                   getString(R.string.ID_MAP_ORIENTATION_ENTRY_NORTH_UP)
                                                    ).commit();
            args.putInt("MAP_ORIENTATION", 33);
        }
        else
        {
            if(followMode==null)settings.edit().putString
                                                (
                                                "MAP_ORIENTATION",
                                                getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D)
                                                ).commit();
            args.putInt("MAP_ORIENTATION", 34);
        }
        String layer = settings.getString(getString(R.string.PREF_KEY_MAP_LAYER), null);
        boolean bNorthUpButton = settings.getBoolean(getString(R.string.PREF_KEY_SHOW_COMPASS), false);
        boolean bZoomButton = settings.getBoolean(getString(R.string.PREF_KEY_SHOW_ZOOMER), true);
        args.putBoolean("NORTH_UP_BUTTON",bNorthUpButton);
        args.putBoolean("ZOOM_BUTTON",bZoomButton);
        // Null preferences are left out, so the fragment sees a missing key rather than a null
        // value.
        if(language != null) args.putString("LANGUAGE", language);
        if(units != null) args.putString("UNITS", units);
        if(display != null) args.putString("DISPLAY", display);
        // The fragment receives the button id (30, 31 or 32), not the stored caption, and no key
        // at all when no layer is stored.
        if (layer != null)args.putInt("MAP_LAYER", MapLayer.getButtonIdBySetting(this, layer));
        args.putInt("RESOURCE", mResId);
        args.putBoolean("SCROLL_ID", showScrollBar);
        args.putInt("CHOICE_MODE",choiceMode);
        // noSelPos may be null, in which case the key holds null.
        args.putIntegerArrayList("NO_SELECTION_LIST", noSelPos);
        args.putIntegerArrayList("HIDDEN_LIST", getSettingsHiddenList());
        args.putString("MAP_NAVIGATION",navMap);
        ORVTextItemsGroupListFragment fragment = (ORVTextItemsGroupListFragment)addRightFragment(ORVTextItemsGroupListFragment.class, addBackStack, tag, args);

    }
    /**
     * Add to the activity a fragment with a simple text list
     * @param addBackStack if true the fragment will be added to the back stack else swap the current fragment by new
     * @param choiceMode ListView mode single, multiple or none
     * @param showScrollBar if true the list shows a scroll bar
     * @param tag fragment tag
     */
    protected void addTextListFragment(boolean addBackStack, int choiceMode, boolean showScrollBar, String tag, ArrayList<Integer> noSelPos, ArrayList<Integer> hiddenPos, ArrayList<Integer> checkedPos, int key)
    {
        Bundle args =  new Bundle();
        args.putParcelableArrayList("ADAPTED_LIST", mAdaptedList);
        args.putBoolean("SCROLL_ID", showScrollBar);
        args.putInt("CHOICE_MODE",choiceMode);
        args.putIntegerArrayList("NO_SELECTION_LIST", noSelPos);
        args.putIntegerArrayList("HIDDEN_LIST", hiddenPos);
        args.putIntegerArrayList("CHECKED_LIST", checkedPos);
        args.putInt("KEY", key);
        ORVTextListFragment fragment = (ORVTextListFragment)addRightFragment(ORVTextListFragment.class, addBackStack, tag, args);
    }

    protected void updateTextListFragment(int choiceMode, boolean showScrollBar, String tag, ArrayList<Integer> noSelPos, ArrayList<Integer> hiddenPos, ArrayList<Integer> checkedPos, int key)
    {
        FragmentManager frManager = getFragmentManager();
        // Nothing is added here: the update happens only when a fragment with this tag exists and
        // is an ORVTextListFragment.
        Fragment frag = frManager.findFragmentByTag(tag);

        if (frag != null && frag instanceof ORVTextListFragment)
        {
            Bundle args = frag.getArguments();
            if (args != null)
            {

                // Every key is written before populate() is called, so it sees the complete new
                // set.
                args.putParcelableArrayList("ADAPTED_LIST", mAdaptedList);
                args.putBoolean("SCROLL_ID", showScrollBar);
                args.putInt("CHOICE_MODE", choiceMode);
                args.putIntegerArrayList("NO_SELECTION_LIST", noSelPos);
                args.putIntegerArrayList("HIDDEN_LIST", hiddenPos);
                args.putIntegerArrayList("CHECKED_LIST", checkedPos);
                args.putInt("KEY", key);
               ((ORVTextListFragment)frag).populate();
            }
        }

    }
    /**
     *
     * Add a ORVProfileFragment to the activity.
     * @param addBackStack if true the fragment will be added to the back stack else swap the current fragment by new
     */
    protected void addProfileFragment(boolean addBackStack, boolean enable, String tag)
    {
        Bundle args =  new Bundle();
        // enableProfileItems runs before mProfile is put into the bundle.
        enableProfileItems(enable);
        args.putParcelableArrayList(getString(R.string.ID_KEY_PROFILE), mProfile);
        ORVProfileFragment fragment = (ORVProfileFragment)addRightFragment(ORVProfileFragment.class, addBackStack, tag, args);

    }

    protected void addCameraConnectionFragment(boolean bAddBackStack, ORVCameraConnectionFragment.CameraConnectionState state, String tag)
    {
        Bundle args =  new Bundle();
        args.putSerializable(ORVCameraConnectionFragment.TAG_CAMERA_CONNECTION, state);
        ORVCameraConnectionFragment fragment = (ORVCameraConnectionFragment)addRightFragment(ORVCameraConnectionFragment.class, bAddBackStack, tag, args);

    }

    public void updateCameraConnectionFragment(ORVCameraConnectionFragment.CameraConnectionState state)
    {
        Fragment frag = getRightFragment();
        if (frag != null && frag instanceof ORVCameraConnectionFragment)
        {
            Bundle args = frag.getArguments();
            if (args != null)
            {
                // The new state is stored before setCameraState() is called.
                args.putSerializable(ORVCameraConnectionFragment.TAG_CAMERA_CONNECTION, state);
                ((ORVCameraConnectionFragment)frag).setCameraState();
            }
        }
    }

    protected void addUserAccountFragment(boolean addBackStack, String tag)
    {

        ORVUserAccountFragment fragment = (ORVUserAccountFragment)addRightFragment(ORVUserAccountFragment.class, addBackStack, tag, null);

    }

    protected void addIconsFragment(boolean addBackStack)
    {
        addRightFragment(IconsGroupListFragment.class, addBackStack,"ICON_GROUPS_LIST", null);
    }

    protected void addInAppPurchasesFragment(boolean addBackStack)
    {
        TypedArray productArrays = getResources().obtainTypedArray(R.array.ID_CATEGORY_ORV_LIST_PRODUCT_ARRAYS);
        ArrayList<String> productList = new ArrayList<String>();
        int count = productArrays.length();
        for (int i = 0; i < count; i++)
        {
            try
            {
                int id = productArrays.getResourceId(i, 0);
                // getResourceId returns the default 0 for entries that are not resource
                // references, and those are skipped.
                if (id > 0)
                {
                    // All referenced string arrays are flattened in order, and duplicate product
                    // ids are kept.
                    productList.addAll(Arrays.asList(getResources().getStringArray(id)));
                }
            }
            catch (Throwable e)
            {
                // The TypedArray is recycled before rethrowing so it is released on failure too;
                // the normal path recycles it after the loop.
                productArrays.recycle();
                throw e;
            }
        }
        productArrays.recycle();
        String[] arrayProductList= productList.toArray(new String[productList.size()]);

        Bundle args = new Bundle();
        args.putStringArray("com.melvera.ORV.InAppPurchasesFragment.ProductList", arrayProductList);

        addRightFragment(InAppPurchasesFragment.class, addBackStack,"SETTINGS_IN_APP_PURCHASES", args);

    }

    protected void addProductDetailsFragment(boolean addBackStack, Bundle product)
    {
        // The caption, title and arrow flag are assigned before the top and bottom bars are built,
        // and 71 is then pushed onto mBars.
        mButtonCap = getString(R.string.ID_SETTINGS_ITEM_IN_APP_PURCHASES);
        mTitle = getString(R.string.ID_INFO);
        mShowLeftArrow= true;
        addRightFragment(ProductDetailsFragment.class, addBackStack, "TAG_SETTINGS_PRODUCT_DETAIL", product);
        addTopBar();
        getBarManager().addEmtyBottomBar();
        mBars.add(71);

    }

    private String getWarningBySelName(String name)
    {
        String res=null;
        if(mTitle!=null)
        {
            // The result depends only on mTitle and stays null for any title not listed.
            if(mTitle.equals(getString(R.string.ID_SETTINGS_ITEM_RESETS)))res=getString(R.string.ID_WARNING_RESETS);
            if (mTitle.equals(getString(R.string.ID_SETTINGS_ITEM_RESETS)))res=getString(R.string.ID_WARNING_RESETS);
            //... add here new warning text by title
        }
        return res;
    }

    protected void executeResets(Resets item)
    {
        // Nothing runs when the trip computer manager is null, including the Password and
        // Delete_Account branches. Undefined and Jeepwaves take no action.
        TripComputerManager tripComputerManager = EngineManager.getEngineManager().getEngine().getTripComputerManager();
        if (tripComputerManager != null)
        {
            switch (item)
            {

                case Dirt_Miles:
                    updateProfile(ORVProfileFragment.ProfileMode.ResetMiles, R.string.ID_RESETS_EXECUTE);
                    break;


                case Password:
                    cancelFromDiscard();
                    break;

                case Delete_ALL:
                    updateProfile(ORVProfileFragment.ProfileMode.ResetAllData, R.string.ID_RESETS_EXECUTE);
                    break;

                case Delete_Account:
                    startEditNameActivity_Delete_Account();
                    break;


            }
        }
    }

    protected void cancelFromMapSaveToWishList()
    {
        FragmentManager frManager = getFragmentManager();
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        // Steps run in this order: stop the download thread, set the status, zero the progress
        // values, cancel the engine download, clear the keys, write -1 into the arguments, and
        // only then remove the fragment by tag.
        if (headlessFragment != null)
        {
            ((SettingsHeadLessFragment)headlessFragment).stopDownloadMapToCashTread();
            ((SettingsHeadLessFragment)headlessFragment).setStatus(2);
            Bundle args = headlessFragment.getArguments();
            if (args != null)
            {
                args.putLong("DOWNLOAD_VALUE", 0);
                args.putLong("TOTAL_VALUE", 0);
                boolean isVectorMap;
                // True cancels the cache-logging download; false cancels the named raster
                // wish-list download instead.
                isVectorMap = args.getBoolean("MAP_LAYER", false);
                if(isVectorMap)
                {
                    EngineManager.getEngineManager().getEngine().getCacheLoggingManager().cancelDownload();
                }
                else
                {

                EngineManager engineManager = EngineManager.getEngineManager();
                NamedRasterCacheManager mngr = engineManager.getEngine().getNamedRasterCacheManager();
                mngr.cancelDownloadForWishList();
                    // Viewport clipping is re-enabled when the flag is true or the key is absent,
                    // since the default is true.
                    boolean bIsVCE = args.getBoolean("IS_VIEWPORT_CLIPPING_ENABLED", true);
                    if (bIsVCE)
                    {
                        OnlineRasterMapsManager orm_manager = EngineManager.getEngineManager().getEngine().getOnlineRasterMapsManager();
                        orm_manager.EnableViewportClipping();
                    }
                }



                }

            hideCoullisse();
            setDialogBarVisibility(false);
            // -1 marks that no key and no warning are active.
            mActiveKey = -1;
            mWarningId = -1;
            // This runs before the remove transaction, while the fragment can still be found by
            // its "SETTINGS" tag.
            updateSettingsHeadlessFragmentToActiveKey();
            frManager.beginTransaction().remove(headlessFragment).commit();

        }

    }

    protected void cancelFromDiscard()
    {
        // The mode active before the cancel is kept in mBeforeCancelMode, then mMode is forced to
        // Read whatever it was.
        mBeforeCancelMode = mMode;
        mMode= ORVProfileFragment.ProfileMode.Read;
        mWarningId = -1;

        setDialogBarVisibility(false);
        if (getRightFragment() instanceof ORVTextItemsGroupListFragment)
        {
            mActiveKey=-1;
            ORVTextItemsGroupListFragment frag = (ORVTextItemsGroupListFragment)getRightFragment();
            if (frag != null)
            {
                frag.unSelected();
                itemResets = Resets.Undefined;
            }
        }
        // The top entry is popped only when it equals 7; an empty list or any other top value
        // leaves mBars unchanged.
        if(mBars.size()>0 && mBars.get(mBars.size()-1)==7)
        {
            mBars.remove(mBars.size()-1);

        }

    }

    protected void executeSignOut()
    {
        // Offline, the plain sign-out warning is always used; the synchronization warning appears
        // only when online, the binder is non-null and it reports pending objects.
        boolean isConnnection= checkInternetConnection();

        mMode = ORVProfileFragment.ProfileMode.SignOut;
        int warning;
        if(!isConnnection)
        {
            warning =R.string.ID_USER_ACCOUNT_SIGN_OUT;
        }
        else
        {
            if(mSyncServiceBinder!=null && mSyncServiceBinder.isAnyObjectToSync())
            {
                warning =R.string.ID_USER_DATA_SYNCHRONIZATION;
            }
            else
            {
                warning =R.string.ID_USER_ACCOUNT_SIGN_OUT;
            }
        }

        updateProfile(mMode, (warning));
    }

    protected void startEditNameActivity_Delete_Account()
    {
        try
        {

            Intent intent = new Intent(this, EditNameActivity.class);

            intent.putExtra(getString(R.string.ID_KEY_EDIT_TITLE), getString(R.string.ID_RESETS_DELETE_ACCOUNT));
            intent.putExtra(getString(R.string.ID_KEY_BUTTON_CAPTION), getString(R.string.ID_COMMON_CANCEL_BUTTON));
            intent.putExtra(getString(R.string.ID_KEY_HINT), getString(R.string.ID_PROFILE_HINT_ENTER_CURRENT_PASSWORD));
            intent.putExtra(getString(R.string.ID_KEY_EDIT_PASSWORD_HIDE), true);
            // The result comes back to this activity under request code 14000.
            FlowHandler.startActivityForResultOnClick(this, intent, 14000);

        }
        finally
        {
        }
    }

    /**
     * reqCode is handed back with the result, so each caller uses its own code to tell results
     * apart.
     */
    protected void startEditNameActivity(final int reqCode, String title, String name, String hint, String info, boolean hide_password,boolean bIgnoreComplete, boolean bOnlyDigits, Parcelable inputVerifier)
    {
        try
        {
            Intent intent = new Intent(this, EditNameActivity.class);

            intent.putExtra(getString(R.string.ID_KEY_EDIT_TITLE), title);
            intent.putExtra(getString(R.string.ID_NAME), name);
            intent.putExtra(getString(R.string.ID_KEY_BUTTON_CAPTION), getString(R.string.ID_COMMON_CANCEL_BUTTON));
            intent.putExtra(getString(R.string.ID_KEY_HINT),hint);
            intent.putExtra("INFO",info);
            intent.putExtra(getString(R.string.ID_KEY_EDIT_PASSWORD_HIDE), hide_password);
            intent.putExtra("IGNORE_EDIT_COMPLETE", bIgnoreComplete);
            intent.putExtra("INPUT_VERIFIER", inputVerifier);
            intent.putExtra("ONLY_DIGITS", bOnlyDigits);
            FlowHandler.startActivityForResultOnClick(this, intent, reqCode);

        }
        finally
        {
        }

    }

    private void startSignUp()
    {
        // Sign-up is routed through the shared click handler with id 14.
        onClick(14, 0);
    }

    private void startSignIn()
    {
        // Sign-in reuses item selection with the account profile title.
        onItemSelected(0, R.string.ID_ACCOUNT_PROFILE);
    }

}
