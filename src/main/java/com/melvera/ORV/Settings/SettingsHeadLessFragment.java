/*
 * Runs the settings screens' long operations on AsyncTasks in a retained fragment with no view,
 * and reports each outcome to the host activity as a numeric action key. The action code comes
 * from the arguments under TAG. onAttach launches it on the first attach, and the execute* methods
 * launch work again after reading the arguments afresh. Profiler handles account, sync and
 * licensing work and Networks handles Wi-Fi setup. DownloadService, Downloads and Updates list,
 * fetch, verify and swap map files, and two native-callback tasks fill the map cache or merge a
 * database. All of them share mKey and mStatus and reach the activity only through weak listener
 * references.
 */
package com.melvera.ORV.Settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.melvera.ORV.ErrorNotificationActivity;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MainEngineServiceParams;
import com.melvera.ORV.NavigationManager;
import com.melvera.ORV.R;
import com.melvera.ORV.Synchronization.SyncServiceHelper;
import com.melvera.ORV.Update.ContentsList;
import com.melvera.ORV.Update.ListBucketResult;
import com.melvera.ORV.Update.MD5CheckThread;
import com.melvera.ORV.Update.MD5CheckThreadListener;
import com.melvera.ORV.Update.ORVMapsUpdateActivity;
import com.melvera.ORV.Update.OTADownloadThread;
import com.melvera.ORV.Update.OTADownloadThreadListener;
import com.melvera.ORV.Update.UpdateListXMLHandler;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.AppUtils.PreloadedDBUtils;
import com.quanotra.EML.CacheLoggingManager;
import com.quanotra.EML.ICacheDownloadListener;
import com.quanotra.EML.IProgressStateListener;
import com.quanotra.EML.NamedRasterCacheManager;
import com.quanotra.EML.OnlineRasterMapsManager;
import com.quanotra.EML.Outdoor.TripComputerManager;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.Util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The class is also the license-update and navigation-list callback, so results from the store
 * instance and NavigationManager change the same key and status state that the tasks use.
 */
public class SettingsHeadLessFragment extends Fragment implements BaseStoreInstance.UpdateLicensesHandler, NavigationManager.NavigationAppListener {
    /**
     * TAG serves both as the log tag and as the argument key that holds the action code.
     */
    public final static String TAG = "SETTINGS";
    /**
     * START means the action in the arguments has not been launched yet. EXECUTE means a task was
     * launched and its state lives in the fields. STOP means a task finished, so the next onAttach
     * should reload the key from the arguments.
     */
    public final static int STATUS_START = 0;
    public final static int STATUS_EXECUTE = 1;
    public final static int STATUS_STOP = 2;

    /**
     * Last picture loaded or supplied. Profiler uploads it with account, vehicle and sign-up
     * actions and hands it to the listener after an image load.
     */
    private Bitmap mUserPicture = null;
    /**
     * Current action code, with -1 meaning none. Dispatch reads it, and tasks overwrite it with
     * their result code before calling the listener.
     */
    private int mKey = -1;
    private int mStatus = STATUS_START;
    /**
     * Weak references let the retained fragment outlive an activity without holding it. Every use
     * checks get() for null, because onDetach replaces them with empty references.
     */
    private WeakReference<SettingsKeyListener> mListener = new WeakReference<>(null);
    private WeakReference<UpdatesListener> mUpdatesListener = new WeakReference<>(null);
    private WeakReference<NavigationListener> mNavigationListener = new WeakReference<>(null);
    private WeakReference<MapCashListener> mMapCashListener = new WeakReference<>(null);
    private String mLoggin = null;
    private String mPassword = null;
    /**
     * Volatile because Profiler writes it on a background thread while the UI thread reads it. It
     * is kept non-null by mapping a missing argument to the empty string.
     */
    private volatile String mVP_itemId = "";
    private String mEditPassword = null;
    private String mUpdateServerURL = null;
    private String mUpdateServerURL_ContentList = null;
    private String mMapsPath = null;
    /**
     * Account profile items from the arguments. getProfileItemData searches this list, and vehicle
     * creation reads its first entry as an image path.
     */
    ArrayList<ORVProfileFragment.ProfileItemData> mProfile = null;
    private ORVTextListFragment.TexListItemData mCurrentNetwork = null;
    /**
     * Name of the download in progress. DownloadService treats a local file whose name ends this
     * string as missing, and resumes into _replace_ when it equals the staged path.
     */
    public String mCurDownloadFileName = null;
    private ORVMapsUpdateActivity.FileData mFileData = null;
    /**
     * Kept so stopDownloadTread can signal the running download. The next download task reuses
     * this thread object instead of building a new one.
     */
    private OTADownloadThread mDownloadThread = null;
    private MD5CheckThread mMD5CheckThread = null;
    /**
     * Only the download task started for key 61 is stored here, and that is the one
     * stopDownloadTread can cancel.
     */
    private Downloads mDownloadTask = null;
    private SaveMapToToWishList mMapToCashTask = null;
    private UpgradeDbByDiff mUpgradeDbByDiff = null;
    ORVProfileFragment.ProfileItemData mPrfItemData = null;
    Boolean mIsLoggedIn = false;
    /**
     * What-value that the callback built by saveSyncSate checks to recognise its own delayed
     * message.
     */
    private final int ID_MES_SYNC_HENDLER = 461865;
    /**
     * Delay of 3000 ms, three seconds, before a saved sync key is shown again.
     */
    private final long DELAY_SYNC_MESSAGE_IN_MS = 3000;
    /**
     * Replaced on each saveSyncSate call. Profiler removes its pending messages whenever a sync
     * result arrives.
     */
    private Handler mSyncHandler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps running tasks and fields across activity recreation, and
        // onAttach then rebinds the listeners to the new activity.
        setRetainInstance(true);

    }

    @Override
    public synchronized void onAttach(Activity activity) {
        super.onAttach(activity);
        // The store instance comes from the application object and is used by the login and
        // licensing steps of Profiler.
        mStoreInstance = ((MainApplication) this.getActivity().getApplication()).getStoreInstance();

        // Each cast throws ClassCastException when the activity lacks that interface. The
        // exception is swallowed and the reference keeps its previous, possibly empty, value, so
        // every caller null-checks.
        try {
            mListener = new WeakReference<>((SettingsKeyListener) activity);
        } catch (Exception exc) {
            ;
        }

        try {
            mNavigationListener = new WeakReference<>((NavigationListener) activity);
        } catch (Exception exc) {
            ;
        }

        try {
            mMapCashListener = new WeakReference<>((MapCashListener) activity);
        } catch (Exception exc) {
            ;
        }

        try {
            mUpdatesListener = new WeakReference<>((UpdatesListener) activity);
        } catch (Exception exc) {
            exc.getMessage();
        }

        // Without an UpdatesListener the key is cleared, although on a first attach the arguments
        // read below set it again.
        if (mUpdatesListener.get() == null) {
            mKey = -1;
        }

        // Only the first attach launches work. After recreation mStatus is EXECUTE or STOP, so the
        // retained task keeps running instead of starting twice.
        if (mStatus == STATUS_START) {
            // All inputs travel in the arguments. For example, the boolean under "KEY" is the
            // logged-in flag that the sign-out, login and delete actions test.
            Bundle args = getArguments();
            if (args != null) {
                mKey = args.getInt(TAG);
                mIsLoggedIn = args.getBoolean("KEY", false);
                mLoggin = args.getString("LOGIN");
                mPassword = args.getString("PASSWORD");
                mEditPassword = args.getString("Password_has_been_changed");
                mProfile = args.getParcelableArrayList("ACCOUNT_PROFILE");
                Parcelable item = args.getParcelable("ACCOUNT_PROFILE_ITEM");
                if (item != null)
                    mPrfItemData = (ORVProfileFragment.ProfileItemData) item;
                item = args.getParcelable("NETWORK_CONNECTION");
                if (item != null)
                    mCurrentNetwork = (ORVTextListFragment.TexListItemData) item;
                mUpdateServerURL = args.getString("MAPS_UPDATE_URL");
                mUpdateServerURL_ContentList = args.getString("MAPS_UPDATE_URL_FOR_CONTENT_LIST");
                mMapsPath = args.getString("MAPS_PATH");
                mCurDownloadFileName = args.getString("CURRENT_DOWNLOAD_FILE_NAME");
                mFileData = args.getParcelable("MAPS_LIST");
                // The returned array is read but not stored.
                args.getStringArray("RESOLVED_APPLICATIONS");
            }


            // Dispatch by action code. Codes 51, 52 and 56 go to Networks, 57 and 60 to
            // DownloadService without file names, 61 and 62 to Downloads, and 73 straight to the
            // navigation listener. Code 58 goes to Updates, 117 to the map cache task, 120 to the
            // database merge, 59 to nothing, and every other code to Profiler with the stored
            // picture.
            if (mKey == 51 || mKey == 52 || mKey == 56) {
                new Networks().execute();
            } else if (mKey == 57) {
                new DownloadService().execute();
            } else if (mKey == 60) {
                new DownloadService().execute();
            } else if (mKey == 61) {
                mDownloadTask = new Downloads();
                // Stored in mDownloadTask so stopDownloadTread can cancel this download.
                mDownloadTask.execute(mKey);
            } else if(mKey == 59)
            {
                ;
            } else if (mKey == 62) {
                // This task is not stored, so stopDownloadTread cannot cancel it.
                new Downloads().execute(mKey);
            } else if (mKey == 73) { // activate key without params
                // Requires the activity to implement NavigationListener, since get() is used
                // without a check.
                mNavigationListener.get().doActiveKeyActions(mKey, null);
            } else if (mKey == 58) {
                new Updates().execute();
            } else if (mKey == 117) {
                executeLoadMap();
            } else if (mKey == 120) {
                executeUpgradeDbByDiff();
            } else {
                new Profiler().execute(mUserPicture);
            }

            // Set after launching, so reattachment skips the dispatch above.
            mStatus = STATUS_EXECUTE;
        }
        // A finished task has written its result key into the arguments, and reloading it lets a
        // recreated activity show the last outcome.
        if (mStatus == STATUS_STOP) {
            Bundle args = getArguments();
            if (args != null) {
                mKey = args.getInt(TAG);
            }
        }

        // Every attached listener receives the current key so a recreated activity can rebuild its
        // state.
        if (mListener.get() != null)
            mListener.get().setActiveKey(mKey);
        if (mUpdatesListener.get() != null)
            mUpdatesListener.get().setActiveKey(mKey);

        if (mNavigationListener.get() != null)
            mNavigationListener.get().setActiveKey(mKey);
    }

    @Override
    public void onLicensesUpdated(final LicensingClientErrorCodes result) {
        // Posted to the main looper because the store may call back on another thread, while
        // doActiveKeyActions drives the UI.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null && mListener.get() != null) {
                    // Success maps to key 100. Any other code maps to 101 and is also logged.
                    if (result == LicensingClientErrorCodes.Success) {
                        mKey = 100;
                        mListener.get().doActiveKeyActions(100, null);
                    } else {
                        Logger.w(TAG, "Restore purchases FAILURE: " + result.toString());
                        mKey = 101;
                        mListener.get().doActiveKeyActions(101, null);
                    }
                }
            }
        });
    }

    /**
     * Lets the host change the lifecycle state, for example back to START so that the next
     * onAttach dispatches the arguments again.
     */
    public void setStatus(int status) {
        mStatus = status;
    }

    @Override
    public synchronized void onDetach() {
        super.onDetach();
        // Emptied rather than left pointing at the old activity, so task callbacks arriving
        // between activities find null and skip the UI.
        mListener = new WeakReference<>(null);
        mUpdatesListener = new WeakReference<>(null);
        mNavigationListener = new WeakReference<>(null);
        mMapCashListener = new WeakReference<>(null);
    }

    /**
     * Runs Profiler for the action in the arguments, with image as the picture for upload actions.
     * The arguments are read again so the host can change them before each call.
     */
    public synchronized void execute(Bitmap image) {
        Bundle args = getArguments();
        if (args != null) {
            mKey = args.getInt(TAG);
            mVP_itemId = args.getString("VP_ID");
            if (mVP_itemId == null) {
                mVP_itemId = "";
            }
            mIsLoggedIn = args.getBoolean("KEY", false);
            mLoggin = args.getString("LOGIN");
            mPassword = args.getString("PASSWORD");
            mProfile = args.getParcelableArrayList("ACCOUNT_PROFILE");
            mEditPassword = args.getString("Password_has_been_changed");
            Parcelable item = args.getParcelable("ACCOUNT_PROFILE_ITEM");
            if (item != null)
                mPrfItemData = (ORVProfileFragment.ProfileItemData) item;
        }
        new Profiler().execute(image);
        mStatus = STATUS_EXECUTE;
    }

    /**
     * Synchronized setter. Profiler calls it from its background thread with the id of a newly
     * created vehicle profile.
     */
    public synchronized void setVPitemID(String id) {
        mVP_itemId = id;
    }

    /**
     * Reloads the update URLs, maps folder and selected file, then starts DownloadService with ar
     * as file names. Key 59 deletes those files.
     */
    public synchronized void executeDownloadService(String... ar) {
        Bundle args = getArguments();
        if (args != null) {
            mKey = args.getInt(TAG);
            mUpdateServerURL = args.getString("MAPS_UPDATE_URL");
            mMapsPath = args.getString("MAPS_PATH");
            mCurDownloadFileName = args.getString("CURRENT_DOWNLOAD_FILE_NAME");
            mUpdateServerURL_ContentList = args.getString("MAPS_UPDATE_URL_FOR_CONTENT_LIST");
            mFileData = args.getParcelable("MAPS_LIST");
        }

        new DownloadService().execute(ar);
        mStatus = STATUS_EXECUTE;
    }

    /**
     * Runs the current key's action on the navigation listener, which must be attached.
     */
    public synchronized void executeNavigation() {
        mNavigationListener.get().doActiveKeyActions(mKey, null);
        mStatus = STATUS_EXECUTE;
    }


    /**
     * The MAP_LAYER argument picks the cache source. True uses the vector cache manager, false or
     * missing arguments the raster one.
     */
    public void executeLoadMap() {
        Bundle args = getArguments();
        boolean isVectorMap = false;

        if (args != null) {
            isVectorMap = args.getBoolean("MAP_LAYER", false);
        }

        mMapToCashTask = new SaveMapToToWishList();
        mMapToCashTask.execute(isVectorMap);
        mStatus = STATUS_EXECUTE;
    }

    /**
     * The merge task reads the first three strings of TAG_UPGRADE_TRAIL_DB and passes them to the
     * merge call in order.
     */
    public void executeUpgradeDbByDiff() {
        Bundle args = getArguments();
        String[] ar = null;

        if (args != null) {
            mKey = args.getInt(TAG);
            ar = args.getStringArray("TAG_UPGRADE_TRAIL_DB");
        }

        mUpgradeDbByDiff = new UpgradeDbByDiff();
        mUpgradeDbByDiff.execute(ar);
        mStatus = STATUS_EXECUTE;
    }

    /**
     * Starts Downloads for the key from the arguments. Key 61 fetches mFileData and 62 checks its
     * MD5. The task is stored so it can be cancelled.
     */
    public synchronized void executeDownloads(Integer... ar) {
        Bundle args = getArguments();
        if (args != null) {
            mKey = args.getInt(TAG);
            mUpdateServerURL = args.getString("MAPS_UPDATE_URL");
            mMapsPath = args.getString("MAPS_PATH");
            mCurDownloadFileName = args.getString("CURRENT_DOWNLOAD_FILE_NAME");
            mUpdateServerURL_ContentList = args.getString("MAPS_UPDATE_URL_FOR_CONTENT_LIST");
            mFileData = args.getParcelable("MAPS_LIST");
        }

        mDownloadTask = new Downloads();
        mDownloadTask.execute(mKey);
        mStatus = STATUS_EXECUTE;
    }

    /**
     * Only the key and maps folder are reloaded, because Updates works on local files alone.
     */
    public synchronized void executeUpdates(String... ar) {
        Bundle args = getArguments();
        if (args != null) {
            mKey = args.getInt(TAG);
            mMapsPath = args.getString("MAPS_PATH");
        }

        new Updates().execute(ar);
        mStatus = STATUS_EXECUTE;
    }

    /**
     * Reloads the network picked in the UI, which key 52 configures and enables.
     */
    public synchronized void executeNetworks(String... ar) {
        Bundle args = getArguments();
        if (args != null) {
            mKey = args.getInt(TAG);
            Parcelable item = args.getParcelable("NETWORK_CONNECTION");
            if (item != null)
                mCurrentNetwork = (ORVTextListFragment.TexListItemData) item;
        }

        new Networks().execute(ar);
        mStatus = STATUS_EXECUTE;
    }

    /**
     * cancel(false) does not interrupt the AsyncTask's thread, so the download is also told to
     * stop through setStopNow. Returns whether the task was cancelled, or false when none was
     * stored.
     */
    public synchronized boolean stopDownloadTread() {
        boolean res = false;
        if (mDownloadTask != null) {
            res = mDownloadTask.cancel(false);
        }
        if (mDownloadThread != null) {
            mDownloadThread.setStopNow(true);
            // Cleared so the next download builds a fresh thread object instead of reusing the
            // stopped one.
            mDownloadThread = null;
        }
        return res;
    }

    public synchronized void stopUpgradeDbByDiff() {
        // The completion flag is set before cancel so the waiting loop in doInBackground can exit.
        // cancel(true) then leads to onCancelled, which interrupts the merge thread and destroys
        // the native adapter.
        if (mUpgradeDbByDiff != null && mUpgradeDbByDiff.isCancelled() == false) {
            mUpgradeDbByDiff.forceToComleted();
            mUpgradeDbByDiff.cancel(true);
            // Nulling the field makes isUpgradeDbByDiffReady report true from now on.
            mUpgradeDbByDiff = null;
        }
    }

    public boolean isUpgradeDbByDiffReady() {
        boolean res = false;

        // True when no merge task exists or its completion flag is set.
        if (mUpgradeDbByDiff == null) {
            res = true;
        } else {
            res = mUpgradeDbByDiff.getReady();
        }

        return res;
    }

    public synchronized void stopDownloadMapToCashTread() {
        // The field is kept, so isWishListReady afterwards reads the task's flag, which is now
        // true.
        if (mMapToCashTask != null && mMapToCashTask.isCancelled() == false) {
            mMapToCashTask.forceToComleted();
            mMapToCashTask.cancel(true);
        }
    }

    public boolean isWishListReady() {
        boolean res = false;

        // True when no cache task exists or it has completed or been forced to complete.
        if (mMapToCashTask == null) {
            res = true;
        } else {
            res = mMapToCashTask.getReady();
        }

        return res;
    }

    /**
     * Linear search that matches each item's key against the enum ordinal. Returns null when
     * nothing matches, and mProfile must already be set.
     */
    protected ORVProfileFragment.ProfileItemData getProfileItemData(ORVProfileFragment.ProfileItem item) {
        ORVProfileFragment.ProfileItemData ref = null;
        for (ORVProfileFragment.ProfileItemData tmp : mProfile) {
            if (tmp.getKey() == item.ordinal()) {
                ref = tmp;
                break;
            }
        }
        return ref;
    }

    /**
     * Canonical paths resolve "." and ".." before the prefix test. With base "/s/maps", the name
     * "../x" gives "/s/x", which lacks the prefix "/s/maps/", so the result is false. The name
     * "a/b" gives "/s/maps/a/b", so the result is true. An IOException also yields false.
     */
    private static boolean isInsideFolder(String base, String name) {
        try {
            String folder = new File(base + "/").getCanonicalPath();
            String target = new File(base + "/" + name).getCanonicalPath();
            // Appending the separator keeps a sibling folder such as "/s/maps2" from passing the
            // prefix test for "/s/maps".
            String prefix = folder.endsWith(File.separator) ? folder : folder + File.separator;
            return target.startsWith(prefix);
        } catch (IOException exc) {
            return false;
        }
    }

    /**
     * Fetches the text at server and appends its lines without separators. A URL or read error
     * returns null, and the stream is closed in every case.
     */
    protected String getMD5Values(String server) {
        String res = null;
        InputStream is = null;
        try {
            URL updateURL = new URL(server);

            is = updateURL.openStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String row;
            while ((row = br.readLine()) != null) {
                res += row;
            }
        } catch (FileNotFoundException exc) {
            exc.printStackTrace();
            return null;
        } catch (IOException exc) {
            exc.printStackTrace();
            return null;
        } catch (NullPointerException exc) {
            exc.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Wi-Fi actions. Key 51 starts a scan, and key 52 connects to mCurrentNetwork and reports 54
     * or 55 through the listener.
     */
    class Networks extends AsyncTask<String, Integer, Void> {

        /**
         * Replaces any saved configuration for ssid with a new pre-shared-key one and enables it,
         * so it configures rather than probes. Returns false when addNetwork gives -1, otherwise
         * the result of enableNetwork.
         */
        protected boolean isWiFiPointAvailable(Context context, String ssid, String pwd) {
            boolean res = true;
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            if (list != null) {
                for (WifiConfiguration config : list) {
                    // Saved SSIDs carry surrounding quotes, so the plain name is wrapped before
                    // comparing.
                    if (config.SSID.equals("\"" + ssid + "\"")) {
                        wifiManager.removeNetwork(config.networkId);
                    }
                }
            }

            WifiConfiguration wifiConfig = new WifiConfiguration();

            // Quoted values mark a text SSID and a passphrase in WifiConfiguration's format.
            wifiConfig.SSID = String.format("\"%s\"", ssid);
            wifiConfig.preSharedKey = String.format("\"%s\"", pwd);
            if (wifiManager != null && wifiConfig != null) {
                int netId = wifiManager.addNetwork(wifiConfig);
                if (netId == -1) {
                    res = false;
                } else {
                    // The false argument leaves the other configured networks enabled.
                    res = wifiManager.enableNetwork(netId, false);
                }
            } else {
                res = false;
            }

            return res;
        }

        @Override
        protected void onProgressUpdate(Integer... ears) {
            super.onProgressUpdate(ears);

            // Results are dropped while no activity is attached.
            if (mListener.get() != null) {
                switch (ears[0]) {
                    case 54:
                    case 55:
                        mKey = ears[0];
                        mListener.get().doActiveKeyActions(mKey, null);
                        break;
                    default:
                        // Any other value is reported as key 16 with the
                        // ID_CAMERA_CONNECTING_WARNING text.
                        mKey = 16;
                        mListener.get().doActiveKeyActions(16, mListener.get().getContext().getResources().getString(R.string.ID_CAMERA_CONNECTING_WARNING));
                        break;
                }

                // Writing the key into the arguments lets the STOP branch of onAttach restore it
                // after recreation.
                Bundle args = getArguments();
                if (args != null) {
                    args.putInt(TAG, mKey);
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // STOP makes the next onAttach reload the key instead of running the Wi-Fi action
            // again.
            mStatus = STATUS_STOP;
        }

        @Override
        protected Void doInBackground(String... vs) {
            switch (mKey) {
                case 51:
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                    WifiManager wifiManager = (WifiManager) (mListener.get().getContext().getSystemService(Context.WIFI_SERVICE));
                    // Key 51 only starts a scan and publishes no progress.
                    wifiManager.startScan();
                    break;
                case 52:
                    boolean b = false;
                    Context context1 = mListener.get().getContext();

                    // When the library reports an existing connection, no new configuration is
                    // added.
                    b = GoProUtils.isConnectedToGoPro(context1);
                    if (b == false) {
                        b = isWiFiPointAvailable(context1, mCurrentNetwork.getValue(), mCurrentNetwork.getPassword());
                    }

                    // 54 reports success and 55 failure, and onProgressUpdate forwards both
                    // unchanged.
                    int res = b ? 54 : 55;
                    publishProgress(res);
                    break;
                default:
                    break;
            }


            return null;
        }
    }

    /**
     * Builds map file lists from the server. Key 57 compares the server's map list with the local
     * folder and lists files to fetch, key 60 lists rollback downloads, and key 59 deletes the
     * given files. onPostExecute hands the list to UpdatesListener.
     */
    class DownloadService extends AsyncTask<String, ORVMapsUpdateActivity.FileData, ArrayList<ORVMapsUpdateActivity.FileData>> {

        /**
         * The listing entries, MD5 text and installed trail database name are written on the
         * background thread and also read in onProgressUpdate, hence volatile.
         */
        volatile ContentsList mContentsList = null;
        volatile String mMD5Values = null;
        volatile String mTrailDBcurrent = null;

        private synchronized void setCurrentTrailDBname(String name) {
            mTrailDBcurrent = name;
        }

        /**
         * Finds the first occurrence of key, trims the preceding text back to its last space and
         * returns the 32 characters before that space. In "p <32 chars> a.tdb" the key is at 35
         * and the space at 34, so characters 2 to 33 are returned. A key that is absent or at
         * index 0, or 32 or fewer characters before the space, gives null.
         */
        private String getMD5ValueByKey(String key) {
            String res = null;
            if (mMD5Values != null) {
                int idx = mMD5Values.indexOf(key);
                if (idx > 0) {
                    String row = mMD5Values.substring(0, idx);

                    // Each pass drops one character and keeps idx equal to row's length, so the
                    // loop ends with row ending in a space.
                    while (idx > 0 && row.endsWith(" ") == false) {
                        row = row.substring(0, --idx);
                    }

                    if (--idx > 32) {
                        res = row.substring(idx - 32, idx);
                    }
                }
            }

            return res;
        }

        /**
         * Downloads and parses the XML content listing. A malformed URL, a read error or a failing
         * close gives null, and otherwise the handler's parsed list is returned.
         */
        private ListBucketResult getContentList() {
            ListBucketResult result = null;
            URL updateListURL = null;
            try {
                updateListURL = new URL(mUpdateServerURL_ContentList);
            } catch (MalformedURLException e) {
                return result;
            }
            UpdateListXMLHandler myUpdateListXMLHandler = new UpdateListXMLHandler();
            InputStream is = null;
            try {
                is = updateListURL.openStream();

                // A null parse result only closes the stream early, and the parsed list is still
                // read below.
                if ((myUpdateListXMLHandler.parse(is)) == null) {
                    is.close();
                    is = null;
                }
            } catch (IOException e) {
                return result;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return result;
                    }
                }
            }

            result = myUpdateListXMLHandler.getParsedList();
            return result;
        }

        /**
         * Looks key up in the listing and builds a FileData whose local alias is prefix plus key.
         * With bToMerge a diff may replace a .tdb key. With "t1.tdb" installed, key "t2.tdb" and a
         * listing entry "x/t1_t2.dtdb", which ends with "t2.dtdb" and contains "t1", the key
         * becomes "t1_t2.dtdb" with type UPGRADE_DIFF. Otherwise the item is FULL, and the result
         * is null when no entry contains key.
         */
        private ORVMapsUpdateActivity.FileData getFileDataByContentList(String key, String prefix, boolean bToMerge) {
            ORVMapsUpdateActivity.FileData r = null;
            if (mContentsList != null) {
                boolean b = false;
                int idx = -1;
                int separator = -1;
                int separator_diff = -1;
                String trail_db_sub = null;
                String key_sub = null;
                boolean replacedToDiff = false;

                // A stem is the text before the first dot. A name without a dot leaves its stem
                // null and turns the diff search off.
                if (mTrailDBcurrent != null) {
                    separator = mTrailDBcurrent.indexOf('.');
                }
                if (key != null) {
                    separator_diff = key.indexOf('.');
                }

                if (separator >= 0) {
                    trail_db_sub = mTrailDBcurrent.substring(0, separator);
                }

                if (separator_diff >= 0) {
                    key_sub = key.substring(0, separator_diff);
                }

                for (int i = 0; i < mContentsList.size(); i++) {
                    // Matching uses contains, so the first listing key that holds the name
                    // anywhere in its path wins.
                    if (mContentsList.get(i).getKey().contains(key)) {
                        b = true;
                        idx = i;
                        if (bToMerge == true && trail_db_sub != null && key_sub != null) {
                            for (int j = 0; j < mContentsList.size(); j++) {
                                if (mContentsList.get(j).getKey().toLowerCase().endsWith(key_sub.toLowerCase() + ".dtdb")) {
                                    // When the installed database already has the wanted stem,
                                    // compared case-insensitively, no diff applies.
                                    if (trail_db_sub.toLowerCase().equals(key_sub.toLowerCase()) == false) {
                                        if (mContentsList.get(j).getKey().contains(trail_db_sub)) {
                                            b = true;
                                            idx = j;
                                            replacedToDiff = true;
                                            key = trail_db_sub + "_" + key_sub + ".dtdb";
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        break;
                    }
                }

                if (b == true && idx >= 0) {
                    String uploadPath = mContentsList.get(idx).getKey();
                    String checkSum = null;
                    // Without the MD5 text the listing's ETag is the checksum. Otherwise the
                    // checksum is looked up by key, after any rename to the diff name.
                    if (mMD5Values == null) {
                        checkSum = mContentsList.get(idx).getETag();
                    } else {
                        checkSum = getMD5ValueByKey(key);
                    }

                    long size = 0;
                    String s = null;
                    try {
                        // An unparsable size leaves 0.
                        s = mContentsList.get(idx).getSize();
                        size = Long.parseLong(mContentsList.get(idx).getSize());
                    } catch (NumberFormatException exc) {
                        ;
                    }

                    r = new ORVMapsUpdateActivity.FileData(key, prefix + key, uploadPath, checkSum, size, replacedToDiff == true ? ORVMapsUpdateActivity.FileData.Type.UPGRADE_DIFF : ORVMapsUpdateActivity.FileData.Type.FULL);
                }
            }

            return r;
        }

        /**
         * Announces a diff alternative. The UI gets a two-item list: a placeholder naming the
         * installed trail database, then the full-download candidate that was published.
         */
        @Override
        protected void onProgressUpdate(ORVMapsUpdateActivity.FileData... datas) {
            super.onProgressUpdate(datas);
            if (mUpdatesListener.get() != null && datas != null) {
                ArrayList<ORVMapsUpdateActivity.FileData> ar = new ArrayList<>();
                ar.add(new ORVMapsUpdateActivity.FileData(mTrailDBcurrent, mTrailDBcurrent, null, null, (long) 0, ORVMapsUpdateActivity.FileData.Type.UNDEFINED));
                ar.add(datas[0]);
                mUpdatesListener.get().setDBFilesData(ar);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ORVMapsUpdateActivity.FileData> fileDatas) {
            super.onPostExecute(fileDatas);

            // The key is captured and cleared and the status set to STOP before the result is
            // dispatched.
            int key = mKey;
            mKey = -1;
            mStatus = STATUS_STOP;
            switch (key) {
                case 57:
                    if (mUpdatesListener.get() != null) {
                        mUpdatesListener.get().setFilesDataList(fileDatas);
                    } else {
                        mKey = 57;
                        mStatus = STATUS_START;
                    }
                    break;
                case 60:
                    if (mUpdatesListener.get() != null) {
                        mUpdatesListener.get().setRollBackData(fileDatas);
                    }
                    break;
                case 59:
                    if (mUpdatesListener.get() != null) {
                        mUpdatesListener.get().youCanToContinue(false);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected ArrayList<ORVMapsUpdateActivity.FileData> doInBackground(String... ars) {
            ArrayList<ORVMapsUpdateActivity.FileData> r = new ArrayList<>();

            switch (mKey) {
                case 59:
                    if (ars != null) {
                        for (String file : ars) {
                            // Names that resolve outside the maps folder are skipped before any
                            // delete.
                            if (!isInsideFolder(mMapsPath, file))
                                continue;
                            File f = new File(mMapsPath + "/" + file);
                            f.delete();
                        }
                        // File.delete removes a directory only when it is empty.
                        File folder = new File(mMapsPath + "/_replace_");
                        folder.delete();
                    }
                    // Key 59 returns no list, and onPostExecute only tells the listener it may
                    // continue.
                    r = null;
                    break;
                case 60: {
                ListBucketResult result = getContentList();
                // If the listing fails, mContentsList stays as it was, and
                // getFileDataByContentList then finds nothing to queue.
                if (result != null) {
                    mContentsList = result.getContentsList();
                }

                File folder_rollBack = new File(mMapsPath);
                if (folder_rollBack.isDirectory() == false) {
                    if (folder_rollBack.mkdir() == false)
                        break;
                }
                // Files named in the installed maps.mdc are kept, and other local files named on
                // the server list are deleted.
                String delete_path_list = mMapsPath + "/maps.mdc";
                ArrayList<File> mapListMDC = getFileListAccordingToMDC(delete_path_list);

                boolean b = false;
                // MDC file content
                InputStream is = null;
                URL updateListURL = null;
                File[] fList = folder_rollBack.listFiles();
                try {
                    updateListURL = new URL(mUpdateServerURL);
                    is = updateListURL.openStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String row;
                    while ((row = br.readLine()) != null) {
                        // Each list row is "name=value" and only the text after the first '=' is
                        // used. Rows with no '=' or with '=' first are skipped.
                        int idx = row.indexOf('=');
                        if (idx > 0) {
                            row = row.substring(idx + 1);
                            b = false;
                            File fTemp = null;
                            //local files content
                            for (int i = 0; i < fList.length; i++) {
                                String currFileName = fList[i].getName();
                                if (row.equals(currFileName)) {
                                    b = true;
                                    fTemp = fList[i];
                                }
                                if (b == true)
                                    break;
                            }

                            // A local file with the listed name is deleted when maps.mdc is
                            // missing or does not name it. Only when that delete fails is a fresh
                            // copy queued into the _replace_ folder.
                            if (b == true && (mapListMDC == null || mapListMDC.contains(fTemp) == false)) {
                                if (fTemp.exists() && fTemp.delete() == false) {
                                    ORVMapsUpdateActivity.FileData candidat = getFileDataByContentList(row, "_replace_/", false);
                                    if (candidat != null) {
                                        r.add(candidat);
                                    }
                                }
                            }
                        }
                    }
                } catch (MalformedURLException exc) {
                    // An error ends the loop, and the list gathered so far is returned.
                    ;
                } catch (IOException exc) {
                    exc.getMessage();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException exc) {
                            exc.printStackTrace();
                        }
                    }
                }
                break;
                }
                case 57: {
                    String url = mUpdateServerURL;
                    // The MD5 list sits beside the map list, so ".../new_maps.mdc" becomes
                    // ".../new_maps.md5". mUpdateServerURL must be set.
                    mMD5Values = getMD5Values(url.replace("new_maps.mdc", "new_maps.md5"));
                    // Collects every file the server list names, as a path under mMapsPath, to
                    // compare later with the installed maps.mdc.
                    ArrayList<File> newMDSList = new ArrayList<>();
                    newMDSList.clear();

                    ListBucketResult result1 = getContentList();
                    if (result1 != null) {
                        mContentsList = result1.getContentsList();
                    }

                    File mapFolder = new File(mMapsPath);
                    boolean bCreated = mapFolder.isDirectory() == true ? true : mapFolder.mkdir();
                    InputStream is1 = null;
                    if (bCreated == true) {
                        // Recorded before the list is read so that getFileDataByContentList can
                        // offer diffs for .tdb entries.
                        setCurrentTrailDBname(getCurrentTrailDBFileName());
                        File[] fList1 = mapFolder.listFiles();
                        try {
                            URL updateListURL1 = new URL(mUpdateServerURL);
                            is1 = updateListURL1.openStream();
                            BufferedReader br1 = new BufferedReader(new InputStreamReader(is1));
                            String row1;
                            while ((row1 = br1.readLine()) != null) {
                                int idx = row1.indexOf('=');
                                if (idx > 0) {
                                    row1 = row1.substring(idx + 1);
                                    if (!isInsideFolder(mMapsPath, row1))
                                        continue;
                                    newMDSList.add(new File(mMapsPath + "/" + row1));
                                    int fileStatus = -1; // -1 - not found locally, 1 - equals, 2 - size not equals

                                    // Only .tdb names may be replaced by a diff.
                                    ORVMapsUpdateActivity.FileData fileCandidat = getFileDataByContentList(row1, "", row1.toLowerCase().endsWith(".tdb"));
                                    if (fileCandidat != null) {

                                        ORVMapsUpdateActivity.FileData fileFullCandidat = null;
                                        // For a diff the full file is also published as
                                        // UPGRADE_FULL, so the UI can offer either one.
                                        if(fileCandidat.getType() == ORVMapsUpdateActivity.FileData.Type.UPGRADE_DIFF)
                                        {
                                            fileFullCandidat = getFileDataByContentList(row1, "", false);
                                        }
                                        if(fileFullCandidat != null)
                                        {
                                            fileFullCandidat.setType(ORVMapsUpdateActivity.FileData.Type.UPGRADE_FULL);
                                            publishProgress(fileFullCandidat);
                                        }
                                        boolean b = false;
                                        for (int i = 0; i < fList1.length; i++) {
                                            String currFileName = fList1[i].getName();
                                            if (row1.equals(currFileName)) {
                                                b = true;
                                                // A file that is still being downloaded counts as
                                                // missing even though a partial copy exists.
                                                if (mCurDownloadFileName != null && mCurDownloadFileName.endsWith(row1) == true) {
                                                    fileStatus = -1;
                                                } else {
                                                    fileStatus = fList1[i].length() == fileCandidat.getSize() ? 1 : 2;
                                                }
                                            }
                                            if (b == true)
                                                break;
                                        }

                                        ORVMapsUpdateActivity.FileData f = null;
                                        switch (fileStatus) {
                                            case 1:
                                                break;
                                            case 2:
                                                // Size differs, so a replacement is staged in
                                                // _replace_. A staged copy of the right size is
                                                // kept. A wrong-sized copy is deleted and queued
                                                // again, and a missing one is queued.
                                                File tmp = new File(mMapsPath + "/" + "_replace_" + "/" + row1);
                                                if (tmp.exists() && tmp.isFile()) {
                                                    if (tmp.length() != fileCandidat.getSize()) {
                                                        tmp.delete();
                                                        f = getFileDataByContentList(row1, "_replace_/", false);
                                                    }
                                                } else {
                                                    f = getFileDataByContentList(row1, "_replace_/", false);
                                                }
                                                break;
                                            case -1:

                                                // Missing file. An interrupted staged download
                                                // resumes into _replace_, and anything else is
                                                // fetched directly into the folder, as a diff where
                                                // one applies.
                                                if (mCurDownloadFileName != null && mCurDownloadFileName.equals("_replace_/" + row1)) {
                                                    f = getFileDataByContentList(row1, "_replace_/", false);
                                                } else {
                                                    f = getFileDataByContentList(row1, "", row1.toLowerCase().endsWith(".tdb"));
                                                }
                                                break;
                                            default:
                                                break;
                                        }

                                        if (f != null) {
                                            r.add(f);
                                        }
                                    }
                                }
                            }
                        } catch (MalformedURLException exc) {
                            // A listing error discards everything. r becomes null and break leaves
                            // the switch, skipping the map list entry below.
                            r = null;
                            break;
                        } catch (IOException exc) {
                            exc.getMessage();
                            r = null;
                            break;
                        } finally {
                            if (is1 != null) {
                                try {
                                    is1.close();
                                } catch (IOException exc) {
                                    exc.printStackTrace();
                                }
                            }
                        }
                    }

                    // The new map list itself, added after the files it names.
                    ORVMapsUpdateActivity.FileData f = getFileDataByContentList("new_maps.mdc", "", false);

                    // With nothing else to fetch, the list is still offered when it is the current
                    // download, when the installed maps.mdc names a local file the new list drops,
                    // or when there is no installed list. For example, with a.tdb and b.tdb
                    // installed and listed but only a.tdb on the new list, b.tdb is dropped, so
                    // the list is fetched and the swap can remove b.tdb.
                    if (r.size() == 0) {
                        if (f != null && f.getName().equals(mCurDownloadFileName)) {
                            r.add(f);
                        } else {
                            String path = mMapsPath + "/maps.mdc";
                            ArrayList<File> mapListMDC = getFileListAccordingToMDC(path);
                            if (mapListMDC != null) {
                                ArrayList<File> listToDelete = getFileListToDelete(newMDSList, mapListMDC);
                                if (listToDelete.size() > 0 && f != null) {
                                    r.add(f);
                                }
                            } else {
                                if (f != null) {
                                    r.add(f);
                                }
                            }
                        }
                    } else {
                        if (f != null) {
                            r.add(f);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            return r;
        }
    }


    /**
     * Returns the first .tdb file in mMapsPath that maps.mdc also lists, or null. maps.mdc entries
     * point under external storage plus "/maps", and File.equals compares path strings, so a match
     * needs mMapsPath spelled the same way.
     */
    protected String getCurrentTrailDBFileName() {
        String res = null;
        File parent = new File(mMapsPath);
        if (parent.exists() && parent.isDirectory()) {
            ArrayList<File> current_mapListMDC = getFileListAccordingToMDC(mMapsPath + "/maps.mdc");

            if (current_mapListMDC != null) {
                File[] fList = parent.listFiles();
                for (int i = 0; i < fList.length; i++) {
                    if (fList[i].isFile() == true && fList[i].getName().toLowerCase().endsWith(".tdb")) {
                        int idx = current_mapListMDC.indexOf(fList[i]);
                        if (idx >= 0) {
                            res = fList[i].getName();
                            break;
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Reads a map list of "name=value" rows into files under external storage plus "/maps",
     * whichever folder holds the list file. Returns null when the file is missing, unreadable or
     * fails to read.
     */
    protected ArrayList<File> getFileListAccordingToMDC(String fullPathToFile) {
        ArrayList<File> res = new ArrayList<>();
        res.clear();

        String full_path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file_mdc = new File(fullPathToFile);
        if (file_mdc.exists() == false || file_mdc.isFile() == false || file_mdc.canRead() == false)
            return null;

        InputStream is_mdc_1 = null;
        try {
            // MDC file content
            is_mdc_1 = new FileInputStream(file_mdc);
            BufferedReader br_mdc_1 = new BufferedReader(new InputStreamReader(is_mdc_1));
            String row_mdc_1;
            while ((row_mdc_1 = br_mdc_1.readLine()) != null) {
                int idx_mdc_1 = row_mdc_1.indexOf('=');
                if (idx_mdc_1 > 0) {
                    row_mdc_1 = row_mdc_1.substring(idx_mdc_1 + 1);
                    File fTemp = new File(full_path + "/maps/" + row_mdc_1);
                    res.add(fTemp);
                }
            }
        } catch (FileNotFoundException exc) {
            exc.printStackTrace();
            return null;
        } catch (IOException exc) {
            exc.printStackTrace();
            return null;
        } catch (NullPointerException exc) {
            exc.printStackTrace();
            return null;
        } finally {
            if (is_mdc_1 != null) {
                try {
                    is_mdc_1.close();
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }

        // A list that names no files is deleted and reported as absent, so callers treat it like
        // having no installed list.
        if (res.size() == 0) {
            file_mdc.delete();
            res = null;
        }
        return res;
    }

    /**
     * Returns files in external storage plus "/maps" that the old list names and the new list does
     * not, skipping folders and both list files. With old {a, b}, new {a} and local files a, b and
     * c, the result is [b]. A null or empty old list, or a missing folder, yields an empty list.
     */
    protected ArrayList<File> getFileListToDelete(ArrayList<File> new_mapListMDC, ArrayList<File> mapListMDC) {
        ArrayList<File> listToDelete = new ArrayList<>();
        listToDelete.clear();

        if (mapListMDC == null || mapListMDC.size() == 0)
            return listToDelete;

        String full_path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File parent = new File(full_path + "/maps");
        if (parent.exists() == false || parent.isDirectory() == false)
            return listToDelete;

        File[] fList = parent.listFiles();
        for (int i = 0; i < fList.length; i++) {
            if (fList[i].isFile() == false || fList[i].getName().equals("new_maps.mdc") || fList[i].getName().equals("maps.mdc"))
                continue;

            // indexOf relies on File.equals, which compares path strings, so both lists must spell
            // paths the same way.
            int idx1 = new_mapListMDC.indexOf(fList[i]);
            if (idx1 < 0) {
                int idx2 = mapListMDC.indexOf(fList[i]);
                if (idx2 >= 0) {
                    listToDelete.add(fList[i]);
                }
            }
        }

        return listToDelete;
    }


    /**
     * Applies a downloaded map set. It swaps new_maps.mdc in as maps.mdc, removes dropped files
     * and moves staged replacements into place. The Boolean result tells the listener whether the
     * swap succeeded.
     */
    class Updates extends AsyncTask<String, String, Boolean> {

        /**
         * Does nothing unless new_maps.mdc lists files. An installed maps.mdc must be deleted
         * first. Only then are dropped files and trails.tdb removed, staged files moved in and the
         * new list renamed. If the old list cannot be deleted, the new one is discarded and the
         * result is false.
         */
        protected boolean tryToMapsUpdate() {
            boolean res = false;

            String path = mMapsPath + "/new_maps.mdc";
            ArrayList<File> mapListMDC = getFileListAccordingToMDC(path);

            ArrayList<File> old_mapListMDC = getFileListAccordingToMDC(mMapsPath + "/maps.mdc");

            if (mapListMDC != null) {
                ArrayList<File> listToDelete = getFileListToDelete(mapListMDC, old_mapListMDC);

                File f = new File(mMapsPath + "/" + "maps.mdc");
                if (f.exists() && f.isFile()) {
                    if (f.delete()) {
                        for (File fd : listToDelete) {
                            fd.delete();
                        }
                        File fTrailTDB = new File(mMapsPath + "/" + "trails.tdb");
                        if (fTrailTDB.exists() && fTrailTDB.isFile()) {
                            fTrailTDB.delete();
                        }

                        // move replaced files, then rename new_maps.mdc => maps.mdc
                        cleareReplaceFolder();

                        File f_dest = new File(path);
                        // The rename runs only once the old list is gone and the new one still
                        // exists.
                        if (f_dest.exists() && f.exists() == false) {
                            res = f_dest.renameTo(f);
                        }
                    } else {
                        f = new File(path);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                } else {

                    // move replaced files, then rename new_maps.mdc => maps.mdc
                    cleareReplaceFolder();

                    File f_dest = new File(path);
                    // In this branch the rename result alone decides success.
                    res = f_dest.renameTo(f);
                }
            }
            return res;
        }

        @Override
        protected Boolean doInBackground(String... strs) {
            return tryToMapsUpdate();
        }

        /**
         * Moves each file from _replace_ over its namesake in the maps folder. When the existing
         * file cannot be deleted, the staged copy stays where it is. The folder is then deleted,
         * which works only if it is empty.
         */
        protected void cleareReplaceFolder() {
            File parent = new File(mMapsPath + "/" + "_replace_");
            if (parent.exists() == false || parent.isDirectory() == false)
                return;
            File[] fList = parent.listFiles();
            for (int i = 0; i < fList.length; i++) {
                if (fList[i].isDirectory() == false) {
                    File f = new File(mMapsPath + "/" + fList[i].getName());
                    if (f.isFile() == true) {
                        if (f.delete()) {
                            fList[i].renameTo(f);
                        }
                    } else {
                        fList[i].renameTo(f);
                    }
                }
            }
            parent.delete();
        }

        /**
         * Handles staged files kept in the maps folder itself under a "_replace_" prefix, so
         * "_replace_a.tdb" replaces "a.tdb". If the target cannot be deleted, the staged file is
         * deleted instead, and a bare "_replace_" name is skipped.
         */
        protected void setRealName() {
            File parent = new File(mMapsPath);
            if (parent.exists() == false || parent.isDirectory() == false)
                return;
            File[] fList = parent.listFiles();
            for (int i = 0; i < fList.length; i++) {
                if (fList[i].isDirectory() == false && fList[i].getName().startsWith("_replace_") && fList[i].getName().length() > "_replace_".length()) {
                    String name = fList[i].getName().substring("_replace_".length());
                    File f_to_delete = new File(mMapsPath + "/" + name);
                    if (f_to_delete.exists() == true && f_to_delete.isFile() == true) {
                        if (f_to_delete.delete()) {
                            fList[i].renameTo(f_to_delete);
                        } else {
                            fList[i].delete();
                        }
                    } else {
                        fList[i].renameTo(f_to_delete);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The key is cleared and the status set to STOP around telling the listener whether it
            // may continue.
            mKey = -1;
            if (mUpdatesListener.get() != null) {
                mUpdatesListener.get().youCanToContinue(aBoolean);
            }
            mStatus = STATUS_STOP;
        }
    }

    /**
     * Sorts applications by display label with the default-locale Collator. Null entries sort
     * after all others, and two nulls compare equal.
     */
    public static class AppNameComparator implements Comparator<ApplicationInfo> {
        private Context mContext;

        public AppNameComparator(Context context) {
            mContext = context;
        }

        @Override
        public int compare(ApplicationInfo a, ApplicationInfo b) {
            // loadLabel needs the package manager from the context given at construction.
            PackageManager pm = mContext.getPackageManager();
            if (a == null && a == b)
                return 0;
            if (a == null)
                return 1;
            if (b == null)
                return -1;

            String aLabel = a.loadLabel(pm).toString();
            String bLabel = b.loadLabel(pm).toString();
            return Collator.getInstance().compare(aLabel, bLabel);
        }
    }

    /**
     * Account, vehicle profile, sync and licensing actions chosen by mKey. doInBackground
     * publishes status strings, and onProgressUpdate on the UI thread maps each one to a result
     * key for doActiveKeyActions. A string matching no tag, such as a server message or numeric
     * error id, becomes key 16 with the string as its text.
     */
    class Profiler extends AsyncTask<Bitmap, String, Bitmap> {

        private final String TAG_UPDATE_ACCOUNT_FAILED = "FAILED_UPDATE_ACCOUNT";
        private final String TAG_UPDATE_ACCOUNT_OK = "ACCOUNT_UPDATED";
        private final String TAG_RETRIVE_BITMAP = "RETRIVE_BITMAP";
        private final String TAG_SAVING_PROFILE_OK = "SAVING_PROFILE_OK";
        /**
         * LoginUser's success result is compared with this value, and publishing it triggers the
         * post-login keys.
         */
        private final String TAG_REGISTER_OK = "Ok";
        private final String TAG_REGISTRATION_SYNC_OK = "REGISTRATION_SYNC_OK";
        private final String TAG_ACCOUNT_CREATION_SYNC_OK = "ACCOUNT_CREATION_SYNC_OK";
        private final String TAG_SYNC_FAILED = "SYNC_FAILED";
        private final String TAG_SIGN_OUT_OK = "Sign_Out";
        private final String TAG_SIGN_OUT_FAILED = "Sign_Out_Failed";
        private final String TAG_DELETE_ACCOUNT_OK = "Account_deleted";
        private final String TAG_DELETE_ACCOUNT_FAILED = "Delete_account_failed";
        private final String TAG_CHANGE_PASSWORD_FAILED = "Cgange_password_failed";
        private final String TAG_AUTORIZATION_OK = "AUTO_OK";
        private final String TAG_AUTORIZATION_FAILED = "AUTO_FAILED";
        private final String TAG_CREATE_ACCOUNT_OK = "ACCOUNT_CREATED";
        private final String TAG_CREATE_ACCOUNT_FAILED = "FAILED_CREATE_ACCOUNT";
        private final String TAG_RESET_PASSWORD_OK = "RESET_PASSWORD_OK";
        private final String TAG_RESET_PASSWORD_FAILED = "RESET_PASSWORDT_FAILED";
        private final String TAG_SYNC = "SYNC";
        private final String TAG_DEVICE_REGISTRATION_ON_LICENSES_SERVER = "TAG_DEVICE_REGISTRATION_ON_LICENSES_SERVER";
        private final String TAG_DEVICE_REGISTRATION_ON_LICENSES_SERVER_OK = "TAG_DEVICE_REGISTRATION_ON_LICENSES_SERVER_OK";
        private final String TAG_DEVICE_REGISTRATION_ON_LICENSES_SERVER_FAILED = "TAG_DEVICE_REGISTRATION_ON_LICENSES_SERVER_FAILED";
        private final String TAG_ADD_USER_TO_LICENSES_SERVER = "TAG_ADD_USER_TO_LICENSES_SERVER";
        private final String TAG_ADD_USER_TO_LICENSES_SERVER_OK = "TAG_ADD_USER_TO_LICENSES_SERVER_OK";
        private final String TAG_ADD_USER_TO_LICENSES_SERVER_FAILED = "TAG_ADD_USER_TO_LICENSES_SERVER_FAILED";
        private final String TAG_AUTHENTICATE_USER_TO_LICENSES_SERVER = "TAG_AUTHENTICATE_USER_TO_LICENSES_SERVER";
        private final String TAG_AUTHENTICATE_USER_TO_LICENSES_SERVER_OK = "TAG_AUTHENTICATE_USER_TO_LICENSES_SERVER_OK";
        private final String TAG_AUTHENTICATE_USER_TO_LICENSES_SERVER_FAILED = "TAG_AUTHENTICATE_USER_TO_LICENSES_SERVER_FAILED";
        private final String TAG_RESET_OK = "RESET_OK";
        private final String TAG_RESET_FAILED = "RESET_FAILED";
        private final String TAG_CLEAR_COOKIES = "CLEAR";
        private final String TAG_SYNC_RESTART_REQUIRED = "Profiler.TAG_SYNC_RESTART_REQUIRED";

        /**
         * Registers the device with the licensing server using the engine's user token, Build
         * model and brand/product names, the configured API key and the current time. On success
         * it publishes the OK tag and initialises the store, opening the error screen if that
         * fails. The handler runs asynchronously, so its updates may arrive after the caller has
         * moved on.
         */
        private void deviceRegistration() {
            String token = EngineManager.getEngineManager().getEngine().getUserToken(false);
            String strModelNumber = Build.MODEL;
            String strModelName = Build.BRAND + " " + Build.PRODUCT;
            mStoreInstance.registerUserPnd(token, strModelNumber, strModelName, MainEngineServiceParams.getInstance().getQuareRexConfig().mApiKey, new Date().getTime(),
                    new BaseStoreInstance.AuthenticateHandler() {
                        @Override
                        public void onAuthenticated(LicensingClientErrorCodes result) {
                            if (LicensingClientErrorCodes.Success == result) {
                                publishProgress(TAG_DEVICE_REGISTRATION_ON_LICENSES_SERVER_OK);
                                mStoreInstance.initialise(new BaseStoreInstance.InitialiseHandler() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            Logger.d(TAG, "StoreInstance was initialization successful.");
                                        } else {
                                            Intent errorIntent = new Intent(SettingsHeadLessFragment.this.getActivity(), ErrorNotificationActivity.class);
                                            errorIntent.putExtra("RouteCalcNotificationActivity.title", R.string.ID_STARTUP_UNDEFINED_TITLE);
                                            Logger.d(TAG, "StoreInstance initialization failure");
                                            SettingsHeadLessFragment.this.startActivity(errorIntent);
                                        }

                                    }
                                });
                            } else {
                                publishProgress(TAG_DEVICE_REGISTRATION_ON_LICENSES_SERVER_FAILED);
                            }
                        }
                    });
        }

        private boolean isDeviceRegistered() {
            return mStoreInstance.isRegistered();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Every result is dropped while no activity is attached, including writing the key
            // into the arguments.
            if (mListener.get() != null) {
                if (values[0].equals(TAG_UPDATE_ACCOUNT_OK)) {

                    // Key 11 is the only action that publishes the item id as a second value. The
                    // analytics event is sent only when the host is ORVTextItemsGroupListActivity.
                    if (mKey == 11) {
                        ORVTextItemsGroupListActivity settingsActivity = null;
                        try {
                            settingsActivity = (ORVTextItemsGroupListActivity) getActivity();
                        } catch (ClassCastException exc) {

                        }

                        if (settingsActivity != null) {
                            AnalitycsTools.reportEvent("Settings.NewVehicleProfile_8.3", AnalitycsTools.GAAction.REGISTER);
                        }
                        mListener.get().setVPitemId(values[1]);
                        mListener.get().publishVP();
                    } else {
                        mListener.get().setDialogBarVisibility(false);
                        mListener.get().setProfileItem(ORVProfileFragment.ProfileItem.Undefined);
                        String str;
                        // Key 10 refreshes the account profile view, and vehicle item updates
                        // refresh the vehicle item view.
                        if (mKey == 10) {
                            str = "ACCOUNT_PROFILE";
                        } else {
                            str = "VEHICLE_PROFILE_ITEM";
                        }
                        mListener.get().updateProfileFragment(true, false, str);
                        // A changed user name is also stored locally, which requires mPrfItemData.
                        if (mKey == 10 && mPrfItemData.getKey() == ORVProfileFragment.ProfileItem.UserName.ordinal()) {
                            mListener.get().updateUserNameLocaly(mPrfItemData.getValue());
                        }
                        mKey = -1;
                    }
                } else if (values[0].equals(TAG_UPDATE_ACCOUNT_FAILED)) {
                    mListener.get().setDialogBarVisibility(false);
                    mListener.get().setProfileItem(ORVProfileFragment.ProfileItem.Undefined);
                    mKey = 12;
                    mListener.get().doActiveKeyActions(12, null);
                } else if (values[0].equals(TAG_RETRIVE_BITMAP)) {
                    mListener.get().setUserPicture(mUserPicture);
                    mListener.get().setDialogBarVisibility(false);
                    mListener.get().updateProfileFragment(true, false, "ACCOUNT_PROFILE");
                    mKey = -1;
                } else if (values[0].equals("ACCOUNT_PROFILE")) {
                    mListener.get().setDialogBarVisibility(false);
                    mListener.get().updateProfileFragment(true, false, "ACCOUNT_PROFILE");
                    mListener.get().showBodyWidget(true, R.id.btnSignOut);
                    mKey = -1;
                } else if (values[0].equals(TAG_SAVING_PROFILE_OK)) {
                    // The sign-out action 7 turns a saved profile into key 23, and other actions
                    // into 13.
                    if (mKey == 7) {
                        mKey = 23;
                    } else {
                        mKey = 13;
                    }

                    mListener.get().doActiveKeyActions(mKey, null);

                } else if (values[0].equals(TAG_REGISTER_OK)) {
                    // A successful login triggers two actions in order, 17 and then 39.
                    mKey = 17;
                    mListener.get().doActiveKeyActions(mKey, null);
                    mKey = 39;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_REGISTRATION_SYNC_OK)) {
                    // A sync result cancels any delayed re-show that saveSyncSate scheduled, so an
                    // older sync key cannot replace this one.
                    if (mSyncHandler != null)
                        mSyncHandler.removeCallbacksAndMessages(null);
                    mKey = 14;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_ACCOUNT_CREATION_SYNC_OK)) {
                    if (mSyncHandler != null)
                        mSyncHandler.removeCallbacksAndMessages(null);
                    mKey = 119;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_SYNC_FAILED)) {
                    if (mSyncHandler != null)
                        mSyncHandler.removeCallbacksAndMessages(null);
                    mKey = 15;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_SIGN_OUT_OK)) {
                    mKey = 21;
                    // Sign-out also zeroes the cumulative trip totals and saves them.
                    TripComputerManager tripComputerManager = EngineManager.getEngineManager().getEngine().getTripComputerManager();
                    tripComputerManager.setCumulativeTripDirtMiles(0.0);
                    tripComputerManager.setCumulativeTripTrails(0);
                    tripComputerManager.saveCumulativeTripcomputer();
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_SIGN_OUT_FAILED)) {
                    mKey = 22;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_DELETE_ACCOUNT_OK)) {
                    mKey = 25;
                    mListener.get().doActiveKeyActions(mKey, null);

                } else if (values[0].equals(TAG_DELETE_ACCOUNT_FAILED)) {
                    mKey = 26;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals("Password_has_been_changed")) {
                    mKey = 28;
                    mListener.get().doActiveKeyActions(mKey, null);
                    // The pending new password is discarded after either outcome.
                    mEditPassword = null;
                } else if (values[0].equals(TAG_CHANGE_PASSWORD_FAILED)) {
                    mKey = 29;
                    mListener.get().doActiveKeyActions(mKey, null);
                    mEditPassword = null;
                } else if (values[0].equals(TAG_AUTORIZATION_OK)) {
                    mKey = 31;
                    mListener.get().doActiveKeyActions(mKey, null);
                    // The stored password is discarded after an authorization attempt.
                    mPassword = null;
                } else if (values[0].equals(TAG_AUTORIZATION_FAILED)) {
                    mKey = 32;
                    mListener.get().doActiveKeyActions(mKey, null);
                    mPassword = null;
                } else if (values[0].equals(TAG_CREATE_ACCOUNT_OK)) {
                    // Account creation shows 34 and then starts action 8.
                    mKey = 34;
                    mListener.get().doActiveKeyActions(mKey, null);
                    mKey = 8;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_CREATE_ACCOUNT_FAILED)) {
                    mKey = 35;
                    mListener.get().doActiveKeyActions(mKey, null);
                    mPassword = null;
                } else if (values[0].equals(TAG_RESET_PASSWORD_OK)) {
                    mKey = 37;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_RESET_PASSWORD_FAILED)) {
                    mKey = 38;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_SYNC)) {
                    if (mSyncHandler != null)
                        mSyncHandler.removeCallbacksAndMessages(null);
                    mKey = 39;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_RESET_OK)) {
                    mKey = 44;
                    mListener.get().doActiveKeyActions(mKey, null);
                    mKey = -1;
                } else if (values[0].equals(TAG_RESET_FAILED)) {
                    mKey = 45;
                    mListener.get().doActiveKeyActions(mKey, null);
                    mKey = -1;
                } else if (values[0].equals(TAG_CLEAR_COOKIES)) {
                    mKey = 48;
                    mListener.get().doActiveKeyActions(mKey, null);
                    mKey = -1;
                } else if (values[0].equals(TAG_SYNC_RESTART_REQUIRED)) {
                    mKey = 116;
                    mListener.get().doActiveKeyActions(mKey, null);
                    mKey = -1;
                } else if (values[0].equals(TAG_DEVICE_REGISTRATION_ON_LICENSES_SERVER)) {
                    // saveSyncSate receives the key before it is overwritten. If that key was a
                    // sync status, it comes back three seconds later unless a new sync result
                    // cancels it.
                    saveSyncSate(mKey);
                    mKey = 110;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_DEVICE_REGISTRATION_ON_LICENSES_SERVER_OK)) {
                    saveSyncSate(mKey);
                    mKey = 111;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_DEVICE_REGISTRATION_ON_LICENSES_SERVER_FAILED)) {
                    saveSyncSate(mKey);
                    mKey = 112;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_ADD_USER_TO_LICENSES_SERVER)) {
                    saveSyncSate(mKey);
                    mKey = 80;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_ADD_USER_TO_LICENSES_SERVER_OK)) {
                    saveSyncSate(mKey);
                    mKey = 81;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_ADD_USER_TO_LICENSES_SERVER_FAILED)) {
                    saveSyncSate(mKey);
                    mKey = 82;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_AUTHENTICATE_USER_TO_LICENSES_SERVER)) {
                    saveSyncSate(mKey);
                    mKey = 90;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_AUTHENTICATE_USER_TO_LICENSES_SERVER_OK)) {
                    saveSyncSate(mKey);
                    mKey = 91;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else if (values[0].equals(TAG_AUTHENTICATE_USER_TO_LICENSES_SERVER_FAILED)) {
                    saveSyncSate(mKey);
                    mKey = 92;
                    mListener.get().doActiveKeyActions(mKey, null);
                } else {
                    mKey = 16;
                    mListener.get().doActiveKeyActions(mKey, values[0]);
                }


                // Saving the last key in the arguments lets onAttach restore it after recreation.
                Bundle args = getArguments();
                if (args != null) {
                    args.putInt(TAG, mKey);
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (mListener.get() != null) {
                if (bitmap != null) {
                    mListener.get().onImageLoad(bitmap);
                }
                // These actions are reset here only when onProgressUpdate has not already replaced
                // the key.
                if (mKey == 4 || mKey == 6
                        || mKey == 10 || mKey == 18
                        || mKey == 11) {
                    mKey = -1;
                    mListener.get().setActiveKey(mKey);
                }
            }
            mStatus = STATUS_STOP;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            boolean res = false;
            Bitmap bitmap = null;
            // Several actions read params[0], so the task must be given one Bitmap argument, which
            // may be null.
            switch (mKey) {
                case 4:
                    ORVLiveDBManager orvLiveDBManager = new ORVLiveDBManager();
                    ORVLiveDBManager.UserProfile userProfile = orvLiveDBManager.requestUserProfile();
                    if (userProfile == null) {
                        // On failure the numeric error id is published as text, which reaches the
                        // listener as key 16.
                        int nn = orvLiveDBManager.getErrorMsgID();
                        String str = String.valueOf(nn);
                        publishProgress(str);
                    } else {
                        bitmap = userProfile.getPicture();
                        mUserPicture = bitmap;
                        if (mListener.get() != null) {
                            // The second argument tells the listener whether the profile has no
                            // picture.
                            mListener.get().updateProfileItems(userProfile, bitmap == null ? true : false);
                            publishProgress("ACCOUNT_PROFILE");
                        }
                    }
                    break;
                case 10:
                    if (params[0] != null) {
                        mUserPicture = params[0];
                    }

                    String strRes = TAG_UPDATE_ACCOUNT_FAILED;
                    if (mPrfItemData != null) {
                        orvLiveDBManager = new ORVLiveDBManager();
                        ORVProfileFragment.ProfileItem[] itemArray = ORVProfileFragment.ProfileItem.values();
                        // The item enum is recovered from the stored ordinal, so key k selects
                        // ProfileItem.values()[k].
                        res = orvLiveDBManager.setUserProfile(itemArray[mPrfItemData.getKey()], mUserPicture, mPrfItemData.getValue());
                        if (res) {
                            strRes = TAG_UPDATE_ACCOUNT_OK;
                        } else {
                            strRes = TAG_UPDATE_ACCOUNT_FAILED;
                        }
                    }

                    publishProgress(strRes);

                    break;
                case 11:
                    if (params[0] != null) {
                        mUserPicture = params[0];
                    }

                    orvLiveDBManager = new ORVLiveDBManager();

                    // Null values become empty strings, and the four items must be present in
                    // mProfile.
                    String name = getProfileItemData(ORVProfileFragment.ProfileItem.NickName).getValue() == null
                            ? "" : getProfileItemData(ORVProfileFragment.ProfileItem.NickName).getValue();
                    String make = getProfileItemData(ORVProfileFragment.ProfileItem.Make).getValue() == null
                            ? "" : getProfileItemData(ORVProfileFragment.ProfileItem.Make).getValue();
                    String model = getProfileItemData(ORVProfileFragment.ProfileItem.Model).getValue() == null
                            ? "" : getProfileItemData(ORVProfileFragment.ProfileItem.Model).getValue();
                    String year = getProfileItemData(ORVProfileFragment.ProfileItem.Year).getValue() == null
                            ? "" : getProfileItemData(ORVProfileFragment.ProfileItem.Year).getValue();
                    // Default when the year is not a number, so "abc" or "" leaves 9999.
                    int year_value = 9999;

                    try {
                        year_value = Integer.parseInt(year);
                    } catch (NumberFormatException exc) {
                        ;
                    }

                    String itemId = orvLiveDBManager.addVehicleProfile(name, make, model, year_value);
                    setVPitemID(itemId);

                    res = false;

                    // An empty id means no profile was created. With an id, a picture supplied by
                    // the caller is uploaded from the path in the first profile entry.
                    if (mVP_itemId.isEmpty() == false) {
                        res = true;
                        String path = mProfile.get(0).getValue();

                        if (mUserPicture != null && path != null) {
                            res = orvLiveDBManager.setVehicleBitmap(mVP_itemId, path);
                        }
                    }

                    if (res) {
                        strRes = TAG_UPDATE_ACCOUNT_OK;
                    } else {
                        strRes = TAG_UPDATE_ACCOUNT_FAILED;
                    }

                    if (res) {
                        // The item id travels as a second value so onProgressUpdate can pass it to
                        // the listener.
                        String[] ar = new String[2];
                        ar[0] = strRes;
                        ar[1] = mVP_itemId;
                        publishProgress(ar);
                    } else {
                        publishProgress(strRes);
                    }

                    break;
                case 18:
                    orvLiveDBManager = new ORVLiveDBManager();
                    String value = mPrfItemData == null ? null : mPrfItemData.getValue();
                    // A value starting with "http" is downloaded, and anything else is decoded as
                    // a local file path.
                    if (value != null && value.startsWith("http")) {
                        bitmap = orvLiveDBManager.loadImageFromURL(value);
                    } else {
                        bitmap = BitmapFactory.decodeFile(value);
                    }
                    mUserPicture = bitmap;
                    publishProgress(TAG_RETRIVE_BITMAP);
                    break;
                case 6:
                    if (params[0] != null) {
                        mUserPicture = params[0];
                    }

                    strRes = TAG_UPDATE_ACCOUNT_FAILED;

                    if (mPrfItemData != null) {
                        orvLiveDBManager = new ORVLiveDBManager();
                        ORVProfileFragment.ProfileItem[] itemArray = ORVProfileFragment.ProfileItem.values();
                        // Uses the vehicle id set through the arguments or setVPitemID.
                        res = orvLiveDBManager.setVehicleItem(mVP_itemId, itemArray[mPrfItemData.getKey()], mUserPicture, mPrfItemData.getValue());
                        if (res) {
                            strRes = TAG_UPDATE_ACCOUNT_OK;
                        } else {
                            strRes = TAG_UPDATE_ACCOUNT_FAILED;
                        }
                    }

                    publishProgress(strRes);

                    break;
                case 7:

                    // Sign-out runs only when logged in and with an activity attached.
                    if (mIsLoggedIn && mListener.get() != null) {
                        boolean isConnnection = mListener.get().checkInternetConnection();
                        try {
                            if (isConnnection) {
                                // Unsent data is synced before logout. A failed sync publishes the
                                // sign-out failure, yet logout is still attempted.
                                if (mListener.get().hasNewData() == true) {
                                    res = mListener.get().doSync();
                                    if (res)
                                        publishProgress(TAG_SAVING_PROFILE_OK);
                                    else
                                        publishProgress(TAG_SIGN_OUT_FAILED);
                                }
                            }

                            boolean logoutOk = EngineManager.getEngineManager().getEngine().logoutUser();
                            if (logoutOk) {
                                publishProgress(TAG_SIGN_OUT_OK);
                            } else {
                                publishProgress(TAG_SIGN_OUT_FAILED);
                            }
                        } catch (SyncServiceHelper.SyncErrException exc) {
                            // A sync error either asks for a restart, key 116, or shows its
                            // localized message as key 16.
                            if (exc.restartRequired())
                                publishProgress(TAG_SYNC_RESTART_REQUIRED);
                            else
                                publishProgress(exc.getLocalizedMessage(mListener.get().getContext()));
                        } catch (Exception exc) {
                            publishProgress(TAG_SIGN_OUT_FAILED);
                        }
                    }

                    break;
                case 8:
                    try {
                        // An existing session is synced before switching users.
                        if (mIsLoggedIn) {
                            if (mListener.get() != null && mListener.get().doSync() == true)
                                publishProgress(TAG_SAVING_PROFILE_OK);
                            else
                                publishProgress(TAG_SYNC_FAILED);
                        }

                        // Stored licensing registration and authentication are cleared before the
                        // new login.
                        mStoreInstance.clearRegistration();
                        mStoreInstance.forcedClearAuthenticationData();
                        String result = EngineManager.getEngineManager().getEngine().LoginUser(mLoggin, mPassword);
                        // LoginUser yields "Ok" on success and an error text otherwise, and error
                        // texts are published as they are.
                        if (result.equals(TAG_REGISTER_OK)) {
                            publishProgress(TAG_DEVICE_REGISTRATION_ON_LICENSES_SERVER);
                            deviceRegistration();
                            mIsLoggedIn = true;

                            orvLiveDBManager = new ORVLiveDBManager();
                            userProfile = orvLiveDBManager.requestUserProfile();
                            bitmap = userProfile == null ? null : userProfile.getPicture();

                            if (mListener.get() != null && userProfile != null) {
                                mListener.get().updateProfileItems(userProfile, bitmap == null ? true : false);
                            }
                            publishProgress(result);
                            // The trip store takes the login as its user id before the post-login
                            // sync.
                            res = TripDataProvider.SetUserId(mLoggin);
                            if (res) {
                                if (mListener.get() != null && mListener.get().doSync() == true)
                                    publishProgress(TAG_REGISTRATION_SYNC_OK);
                                else
                                    publishProgress(TAG_SYNC_FAILED);
                            } else {
                                publishProgress(TAG_SYNC_FAILED);
                            }
                        } else {
                            publishProgress(result);
                        }
                    } catch (SyncServiceHelper.SyncErrException exc) {
                        if (exc.restartRequired())
                            publishProgress(TAG_SYNC_RESTART_REQUIRED);
                        else
                            publishProgress(TAG_SYNC_FAILED);
                    } catch (Exception exc) {
                        publishProgress(TAG_SYNC_FAILED);
                    }
                    break;
                // A failure is published when deleting throws, so the UI still receives a result key.
                case 24:
                    if (mIsLoggedIn) {
                        try {
                            boolean ok = EngineManager.getEngineManager().getEngine().deleteAllUserData();

                            if (ok) {
                                publishProgress(TAG_DELETE_ACCOUNT_OK);
                            } else {
                                publishProgress(TAG_DELETE_ACCOUNT_FAILED);
                            }
                        } catch (Exception exc) {
                            publishProgress(TAG_DELETE_ACCOUNT_FAILED);
                        }
                    }
                    break;
                case 30:
                    try {
                        // Re-authorizes the current user with the password from the arguments, and
                        // a missing user id counts as failure.
                        String login = EngineManager.getEngineManager().getEngine().getUserId();
                        if (login == null) {
                            publishProgress(TAG_AUTORIZATION_FAILED);
                        } else {
                            String result = EngineManager.getEngineManager().getEngine().LoginUser(login, mPassword);
                            if (result.equals(TAG_REGISTER_OK)) {
                                publishProgress(TAG_AUTORIZATION_OK);
                            } else {
                                publishProgress(result);
                            }
                        }
                    } catch (Exception exc) {
                        publishProgress(TAG_AUTORIZATION_FAILED);
                    }
                    break;
                case 27:
                    try {
                        // A null new password fails without calling the engine.
                        res = mEditPassword != null && EngineManager.getEngineManager().getEngine().changePassword(mEditPassword);
                        if (res) {
                            publishProgress("Password_has_been_changed");
                        } else {
                            publishProgress(TAG_CHANGE_PASSWORD_FAILED);
                        }
                    } catch (Exception exc) {
                        publishProgress(TAG_CHANGE_PASSWORD_FAILED);
                    }
                    break;
                case 33:
                    if (params[0] != null) {
                        mUserPicture = params[0];
                    }

                    orvLiveDBManager = new ORVLiveDBManager();
                    // The account is built from the profile items, which must all be present. The
                    // login below uses the LOGIN and PASSWORD arguments instead.
                    res = orvLiveDBManager.createNewAccount(getProfileItemData(ORVProfileFragment.ProfileItem.Email).getValue(),
                            getProfileItemData(ORVProfileFragment.ProfileItem.Password).getValue(),
                            getProfileItemData(ORVProfileFragment.ProfileItem.UserName).getValue(),
                            mUserPicture, getProfileItemData(ORVProfileFragment.ProfileItem.RealName).getValue(),
                            getProfileItemData(ORVProfileFragment.ProfileItem.City).getValue(), getProfileItemData(ORVProfileFragment.ProfileItem.State).getValue(),
                            null);

                    if (res) {
                        publishProgress(TAG_CREATE_ACCOUNT_OK);
                        try {
                            String result = EngineManager.getEngineManager().getEngine().LoginUser(mLoggin, mPassword);
                            if (result.equals(TAG_REGISTER_OK)) {
                                publishProgress(TAG_DEVICE_REGISTRATION_ON_LICENSES_SERVER);
                                deviceRegistration();
                                mIsLoggedIn = true;

                                // The error state left by account creation is cleared before the
                                // profile is fetched.
                                orvLiveDBManager.resetError();
                                userProfile = orvLiveDBManager.requestUserProfile();
                                bitmap = userProfile == null ? null : userProfile.getPicture();

                                if (mListener.get() != null && userProfile != null) {
                                    mListener.get().updateProfileItems(userProfile, bitmap == null ? true : false);
                                }
                                // After the first login the listener is told to clear cookies,
                                // then shown sync key 39, then the sync result, 119 or 15.
                                publishProgress(TAG_CLEAR_COOKIES);
                                publishProgress(TAG_SYNC);
                                res = TripDataProvider.SetUserId(mLoggin);
                                if (res) {
                                    if (mListener.get() != null && mListener.get().doSync() == true)
                                        publishProgress(TAG_ACCOUNT_CREATION_SYNC_OK);
                                    else
                                        publishProgress(TAG_SYNC_FAILED);
                                } else {
                                    publishProgress(TAG_SYNC_FAILED);
                                }
                            } else {
                                publishProgress(result);
                            }
                        } catch (SyncServiceHelper.SyncErrException exc) {
                            if (exc.restartRequired())
                                publishProgress(TAG_SYNC_RESTART_REQUIRED);
                            else
                                publishProgress(TAG_SYNC_FAILED);
                        } catch (Exception exc) {
                            publishProgress(TAG_SYNC_FAILED);
                        }

                    } else {
                        // A server message, when present, is shown in place of the generic
                        // failure.
                        if (orvLiveDBManager.getServerMsg() == null) {
                            strRes = TAG_CREATE_ACCOUNT_FAILED;
                        } else {
                            strRes = orvLiveDBManager.getServerMsg();
                        }
                        publishProgress(strRes);
                    }

                    break;
                case 36:
                    orvLiveDBManager = new ORVLiveDBManager();
                    res = orvLiveDBManager.requestResetPassword(mLoggin);
                    if (res) {
                        publishProgress(TAG_RESET_PASSWORD_OK);
                    } else {
                        String str = orvLiveDBManager.getServerMsg() == null ? TAG_RESET_PASSWORD_FAILED : orvLiveDBManager.getServerMsg();
                        publishProgress(str);
                    }

                    break;
                case 41:
                    try {
                        ORVLiveDBManager liveDBManager = new ORVLiveDBManager();
                        // ResetDirtMiles returns null on success and an error text otherwise,
                        // which is published and shown as key 16.
                        String err = liveDBManager.ResetDirtMiles();
                        if (err == null) {
                            TripComputerManager tripComputerManager = EngineManager.getEngineManager().getEngine().getTripComputerManager();
                            tripComputerManager.setCumulativeTripDirtMiles(0.0);
                            tripComputerManager.setCumulativeTripTrails(0);
                            tripComputerManager.saveCumulativeTripcomputer();
                            publishProgress(TAG_RESET_OK);
                        } else {
                            publishProgress(err);
                        }
                    } catch (Exception exc) {
                        publishProgress(TAG_RESET_FAILED);
                    }
                    break;
                case 43:
                    try {
                        ORVLiveDBManager liveDBManager = new ORVLiveDBManager();
                        String err = liveDBManager.ResetDirtMiles();
                        if (err == null) {
                            TripComputerManager tripComputerManager = EngineManager.getEngineManager().getEngine().getTripComputerManager();
                            tripComputerManager.setCumulativeTripDirtMiles(0.0);
                            tripComputerManager.setCumulativeTripTrails(0);
                            TripDataProvider mTripDataProvider = new TripDataProvider();
                            if (mTripDataProvider != null) {
                                // Trip objects are queried before DeleteAll. Either failure is
                                // only logged, and the reset still reports success.
                                if (!mTripDataProvider.QueryObjects("search(trips), sort_by(date)")) {
                                    Log.d(TAG, "Search trip objects query is failed.");
                                } else {
                                    if (!mTripDataProvider.DeleteAll()) {
                                        Log.d(TAG, "Impossible to delete all objects.");
                                    }
                                }
                            }
                            tripComputerManager.saveCumulativeTripcomputer();
                            publishProgress(TAG_CLEAR_COOKIES);
                            publishProgress(TAG_RESET_OK);
                        } else {
                            publishProgress(err);
                        }
                    } catch (Exception exc) {
                        publishProgress(TAG_RESET_FAILED);
                    }
                    break;
                default:
                    break;
            }
            // Only the profile fetch, login, image load and account creation actions set a picture
            // to return.
            return bitmap;
        }
    }

    /**
     * Progress value shared by the cache and merge tasks. In a completion value, mLoaded carries 1
     * for success or -1 for failure.
     */
    class CashLoadData {
        long mLoaded = 0;
        long mTotal = 0;

        CashLoadData(long loaded, long total) {
            mLoaded = loaded;
            mTotal = total;
        }
    }

    /**
     * Downloads the map cache wish list through a native engine manager. The background thread
     * waits until onCompleted or cancellation, so the task stays running while the engine reports
     * through this listener.
     */
    class SaveMapToToWishList extends AsyncTask<Boolean, CashLoadData, Void> implements ICacheDownloadListener {
        /**
         * Adapter handed to native code through getNativeAdapter. It is destroyed on completion or
         * cancellation and then set to null.
         */
        ICacheDownloadListener.NativeAdapter mNativeAdapter = new ICacheDownloadListener.NativeAdapter(this);
        private volatile boolean mIsReadyToComplete = false;

        public synchronized void forceToComleted() {
            mIsReadyToComplete = true;
        }

        public boolean getReady() {
            return mIsReadyToComplete;
        }

        @Override
        protected Void doInBackground(Boolean... booleans) {

            // True selects the vector cache manager. False disables viewport clipping and uses the
            // raster cache manager.
            if (booleans[0]) {
                CacheLoggingManager logginManager = EngineManager.getEngineManager().getEngine().getCacheLoggingManager();
                logginManager.DownloadForWishList(this);
            } else {
                OnlineRasterMapsManager orm_manager = EngineManager.getEngineManager().getEngine().getOnlineRasterMapsManager();
                orm_manager.DisableViewportClipping();
                EngineManager engineManager = EngineManager.getEngineManager();
                NamedRasterCacheManager mngr = engineManager.getEngine().getNamedRasterCacheManager();
                mngr.downloadForWishList(this);
            }

            // Loops without sleeping until onCompleted, forceToComleted or onCancelled sets the
            // flag, or the task is cancelled.
            while (mIsReadyToComplete == false && isCancelled() == false) {
                ;
            }

            return null;
        }

        @Override
        public NativeAdapter getNativeAdapter() {
            return mNativeAdapter;
        }

        @Override
        public void onUpdated(long total, long loaded) {
            // The listener gets total first, while CashLoadData takes loaded first.
            publishProgress(new CashLoadData(loaded, total));
        }

        @Override
        public void onCompleted(boolean bSuccess) {
            mIsReadyToComplete = true;
            // The -1 total marks completion, and the success flag is encoded in the loaded field.
            publishProgress(new CashLoadData(bSuccess == true ? 1 : -1, -1));

            if (mNativeAdapter != null) {
                mNativeAdapter.destroy();
                mNativeAdapter = null;
            }
        }

        @Override
        protected void onProgressUpdate(CashLoadData... values) {
            super.onProgressUpdate(values);
            if (values[0].mTotal < 0) { //finish
                if (mMapCashListener.get() != null) {
                    // The listener gets true when mLoaded is positive. The key and status are
                    // reset only on completion.
                    mMapCashListener.get().onCompleted((values[0].mLoaded > 0 ? true : false));
                }
                mKey = -1;
                mStatus = STATUS_STOP;
            } else {
                if (mMapCashListener.get() != null) {
                    mMapCashListener.get().onUpdated(values[0].mTotal, values[0].mLoaded);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            mIsReadyToComplete = true;

            if (mNativeAdapter != null) {
                mNativeAdapter.destroy();
                mNativeAdapter = null;
            }
        }
    }

    /**
     * Merges a database with a diff on a separate thread through PreloadedDBUtils. doInBackground
     * publishes a start marker, onProgressUpdate starts the merge thread, and progress and
     * completion come back through this task as IProgressStateListener.
     */
    class UpgradeDbByDiff extends AsyncTask<String, CashLoadData, Void> implements IProgressStateListener {
        IProgressStateListener.NativeAdapter mNativeAdapter = new IProgressStateListener.NativeAdapter(this);
        private volatile boolean mIsReadyToComplete = false;
        private Thread mThread = null;
        private IProgressStateListener mProgressListiner = null;
        private String[] mArgs = null;

        public synchronized void forceToComleted() {
            mIsReadyToComplete = true;
        }

        public synchronized void setMergeArgs(String... strs) {
            mArgs = strs;
        }

        public boolean getReady() {
            return mIsReadyToComplete;
        }

        @Override
        protected Void doInBackground(String... strs) {
            // Expects three non-null strings, passed to upgradeDbByDif in order, and otherwise
            // completes at once with failure.
            if (strs[0] != null && strs[1] != null && strs[2] != null) {
                setMergeArgs(strs);
                CashLoadData d = new CashLoadData(0, -2);
                publishProgress(d);
            } else {
                onCompleted(false);
            }

            while (mIsReadyToComplete == false && isCancelled() == false) {
                ;
            }

            return null;
        }

        @Override
        public NativeAdapter getNativeAdapter() {
            return mNativeAdapter;
        }

        @Override
        public void onUpdated(long total, long loaded) {
            CashLoadData d = new CashLoadData(loaded, total);
            publishProgress(d);
        }

        @Override
        public void onCompleted(boolean bSuccess) {
            // The flag is set first so the waiting loop in doInBackground can return.
            forceToComleted();
            publishProgress(new CashLoadData(bSuccess == true ? 1 : -1, -1));

            if (mNativeAdapter != null) {
                mNativeAdapter.destroy();
                mNativeAdapter = null;
            }
        }

        @Override
        protected void onProgressUpdate(CashLoadData... values) {
            super.onProgressUpdate(values);
            // The task registers itself as the merge listener on the first progress value, which
            // the start marker ensures happens before the thread starts.
            if (mProgressListiner == null) {
                mProgressListiner = this;
            }
            if (values[0].mTotal < 0) { // -2: start merge, -1: finish
                if (values[0].mTotal == -2) {
                    // Started from the UI thread once the arguments are stored.
                    mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PreloadedDBUtils.upgradeDbByDif(mArgs[0], mArgs[1], mArgs[2], mProgressListiner);
                        }
                    });

                    mThread.start();
                } else {
                    if (mMapCashListener.get() != null) {
                        mMapCashListener.get().onCompleted((values[0].mLoaded > 0 ? true : false));
                    }
                    mKey = -1;
                    mStatus = STATUS_STOP;
                }
            } else {
                if (mMapCashListener.get() != null) {
                    mMapCashListener.get().onUpdated(values[0].mTotal, values[0].mLoaded);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            forceToComleted();

            if (mThread != null) {
                try {
                    // Thread.interrupt only sets the thread's interrupt flag, and the merge code
                    // decides how to react.
                    mThread.interrupt();
                } catch (Exception e) {
                }
                mThread = null;
            }

            if (mNativeAdapter != null) {
                mNativeAdapter.destroy();
                mNativeAdapter = null;
            }
        }
    }


    /**
     * Runs a file download (key 61) or an MD5 check (key 62) on its background thread. The worker
     * objects report through the listener methods below, which publish progress or set res for
     * onPostExecute.
     */
    class Downloads extends AsyncTask<Integer, Integer, Integer> implements OTADownloadThreadListener, MD5CheckThreadListener {
        /**
         * Progress and result codes. res starts at -1, which onPostExecute ignores.
         */
        public static final int KEY_UPDATE = 0;
        public static final int KEY_TERMINATE = 1;
        public static final int KEY_SKIP = 2;
        public static final int KEY_MD5_VALID = 3;
        public static final int KEY_MD5_INVALID = 4;
        private int res = -1;

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            switch (values[0]) {
                case KEY_UPDATE:
                    if (mDownloadThread != null && mUpdatesListener.get() != null) {
                        mUpdatesListener.get().setDownloadSize(mDownloadThread.getDownloadedSize());
                    }
                    if (mUpdatesListener.get() != null) {
                        mUpdatesListener.get().onDownloadUpdate();
                    }
                    break;
                case KEY_TERMINATE:
                    // A termination also reports the downloaded size before the final result
                    // arrives.
                    if (mDownloadThread != null && mUpdatesListener.get() != null) {
                        mUpdatesListener.get().setDownloadSize(mDownloadThread.getDownloadedSize());
                    }
                    if (mUpdatesListener.get() != null) {
                        mUpdatesListener.get().onDownloadUpdate();
                    }
                    break;
                case KEY_SKIP:
                    if (mDownloadThread != null && mUpdatesListener.get() != null) {
                        mUpdatesListener.get().setSkipSize(mDownloadThread.getSkippedSize());
                    }
                    if (mUpdatesListener.get() != null) {
                        mUpdatesListener.get().onDownloadSkip();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            switch (integer) {
                case KEY_TERMINATE:
                    mKey = 65;
                    if (mUpdatesListener.get() != null) {
                        mUpdatesListener.get().onDownloadTerminated();
                    }
                    break;
                case KEY_MD5_VALID:
                    mKey = 63;
                    if (mUpdatesListener.get() != null) {
                        mUpdatesListener.get().onMD5CheckDone(true);
                    }
                    break;
                case KEY_MD5_INVALID:
                    mKey = 64;
                    if (mUpdatesListener.get() != null) {
                        mUpdatesListener.get().onMD5CheckDone(false);
                    }
                    break;
                default:
                    break;
            }
            // EXECUTE rather than STOP, so a later onAttach neither restarts the task nor reloads
            // the key from the arguments. It still pushes the key set here to the listeners.
            mStatus = STATUS_EXECUTE;
        }

        @Override
        protected Integer doInBackground(Integer... keys) {
            switch (keys[0]) {
                case 61:
                    // The stored thread object is reused across downloads until stopDownloadTread
                    // clears it.
                    OTADownloadThread downloadThread = mDownloadThread;
                    if (downloadThread == null) {
                        downloadThread = new OTADownloadThread();
                        mDownloadThread = downloadThread;
                    }
                    // The stop flag is reset so a thread stopped earlier can run again.
                    downloadThread.setStopNow(false);
                    downloadThread.setURL(mUpdateServerURL + "/" + mFileData.getUploadPath());
                    // A list named maps.mdc is saved as new_maps.mdc, so the installed list stays
                    // until Updates swaps them.
                    if (mFileData.getName().equals("maps.mdc") == true) {
                        downloadThread.setFilename(mMapsPath + "/" + "new_maps.mdc");
                    } else if (isInsideFolder(mMapsPath, mFileData.getAliase())) {
                        downloadThread.setFilename(mMapsPath + "/" + mFileData.getAliase());
                    } else {
                        // A target outside the maps folder is not downloaded, and res stays -1.
                        break;
                    }
                    downloadThread.setDownloadThreadListener(this);
                    // run() is called directly, so the download executes on this task's thread and
                    // doInBackground returns when it ends.
                    downloadThread.run();
                    break;
                case 62:
                    if (mMD5CheckThread == null) {
                        mMD5CheckThread = new MD5CheckThread();
                    }

                    mMD5CheckThread.setMD5ThreadListener(this);
                    mMD5CheckThread.setFilename(mMapsPath + "/" + mFileData.getAliase());

                    // Fixed server-relative path of the MD5 list. Only whether it can be fetched
                    // is used here.
                    String md5_values = getMD5Values(mUpdateServerURL + "/" + "1/0908/Maps/3_10/new_maps.md5");
                    if (md5_values == null) {
                        // Without that list the check uses a chunk size of 64 * 1024 * 1024 =
                        // 67,108,864 bytes, and otherwise 0 is passed.
                        mMD5CheckThread.setChunkSize(64 * 1024 * 1024);
                    } else {
                        mMD5CheckThread.setChunkSize(0);
                    }

                    String md5Str = mFileData.getCheckSum();
                    // With no checksum the file is reported invalid without hashing.
                    if (md5Str == null) {
                        res = KEY_MD5_INVALID;
                        break;
                    }
                    // HTTP entity tags are quoted strings, so the quotes are removed before
                    // comparison.
                    md5Str = md5Str.replace("\"", "");

                    mMD5CheckThread.setMD5String(md5Str);
                    mMD5CheckThread.run();
                    break;
                default:
                    break;
            }

            return res;
        }

        @Override
        public void onDownloadUpdate() {
            publishProgress(KEY_UPDATE);
        }

        @Override
        public void onDownloadTerminated() {
            publishProgress(KEY_TERMINATE);
            // Stored after publishing so onPostExecute reports termination.
            res = KEY_TERMINATE;
        }

        @Override
        public void onDownloadSkip() {
            publishProgress(KEY_SKIP);
        }

        @Override
        public void onMD5CheckDone(boolean bEquals) {
            // The final MD5 verdict becomes the task result.
            res = bEquals == true ? KEY_MD5_VALID : KEY_MD5_INVALID;
        }
    }

    /**
     * Implemented by the host of the map update screens. It receives update lists, rollback data,
     * diff alternatives, download and skip sizes, MD5 verdicts and permission to continue.
     */
    public interface UpdatesListener {
        void doActiveKeyActions(int key, String warning);

        void setActiveKey(int key);

        void setFilesDataList(ArrayList<ORVMapsUpdateActivity.FileData> list);

        void setDBFilesData(ArrayList<ORVMapsUpdateActivity.FileData> data);

        void setDownloadSize(long size);

        void setSkipSize(long size);

        void onDownloadUpdate();

        void onDownloadTerminated();

        void onDownloadSkip();

        void onMD5CheckDone(boolean bEquals);

        void setRollBackData(ArrayList<ORVMapsUpdateActivity.FileData> data);

        void youCanToContinue(boolean b);

        Context getContext();
    }

    /**
     * Host callback for navigation actions and for the application list from
     * listReadyNotification.
     */
    public interface NavigationListener {
        void doActiveKeyActions(int key, String id);

        void setActiveKey(int key);

        void setResult(ArrayList<ApplicationInfo> resApp);

        Context getContext();
    }

    /**
     * Receives progress and completion of the map cache and database merge tasks.
     */
    public interface MapCashListener {
        void onUpdated(long total, long loaded);

        void onCompleted(boolean bSuccess);
    }

    /**
     * Host callback for account, profile, sync and Wi-Fi results. doSync may throw
     * SyncErrException, which Profiler maps to a restart key or a message.
     */
    public interface SettingsKeyListener {
        void onImageLoad(Bitmap bitmap);

        void doActiveKeyActions(int key, String id);

        void setActiveKey(int key);

        void getNetworks(List<ScanResult> list);

        void updateProfileFragment(boolean visible, boolean refresh, String tag);

        void updateProfileItems(ORVLiveDBManager.UserProfile userProfile, boolean set_profile_item_data_into_layout);

        void setProfileItem(ORVProfileFragment.ProfileItem item);

        void setSelectedViewId(int id);

        void setUserPicture(Bitmap bitmap);

        void setDialogBarVisibility(boolean visible);

        void showBodyWidget(boolean show, int id);

        boolean doSync() throws SyncServiceHelper.SyncErrException;

        boolean hasNewData();

        boolean checkInternetConnection();

        void setVPitemId(String id);

        void updateUserNameLocaly(String name);

        Context getContext();

        void publishVP();

        void updateUserBitmap(Bitmap bitmap, boolean set_profile_item_data_into_layout);
    }

    /**
     * Obtained in onAttach and used by deviceRegistration and the login steps.
     */
    private StoreInstance mStoreInstance;

    /**
     * When curKey is a sync status (39, 14, 119 or 15), schedules a message that restores that key
     * and repeats its action after DELAY_SYNC_MESSAGE_IN_MS. An earlier pending message is removed
     * first, so only the latest sync key can return. Other keys are ignored.
     */
    private void saveSyncSate(final int curKey) {
        if (curKey == 39
                || curKey == 14
                || curKey == 119
                || curKey == 15) {
            Handler.Callback hCallback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == ID_MES_SYNC_HENDLER) {
                        mKey = curKey;
                        if (mListener != null && mListener.get() != null)
                            mListener.get().doActiveKeyActions(mKey, null);
                    }
                    return false;
                }
            };

            if (mSyncHandler != null)
                mSyncHandler.removeCallbacksAndMessages(null);

            // The Handler binds to the calling thread's looper, which is the UI thread here
            // because onProgressUpdate calls this method.
            mSyncHandler = new Handler(hCallback);
            mSyncHandler.sendEmptyMessageDelayed(ID_MES_SYNC_HENDLER, DELAY_SYNC_MESSAGE_IN_MS);
        }
    }

    @Override
    public void listReadyNotification(ArrayList<ApplicationInfo> result) {
        mKey = -1;
        mNavigationListener.get().setActiveKey(mKey);
        mNavigationListener.get().setResult(result);
        mStatus = SettingsHeadLessFragment.STATUS_STOP;
    }

}
