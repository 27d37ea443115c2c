/*
 * Extends the base activity with a gate on the shared engine. onCreate checks the application's
 * engine load state and does one of these: schedules onEngineReady for onStart, launches the
 * engine loader, hands off to the main activity, starts a map update through a headless settings
 * fragment, or finishes. Work queued with runWhenEngineReady while loading is pending is posted to
 * the main thread once onEngineReady runs, which also notifies the ObjectSavers. The pending flag
 * survives recreation through the saved-instance bundle. As the fragment's UpdatesListener, the
 * activity resumes engine loading or finishes depending on the map update outcome.
 */
package com.melvera.ORV.Activity;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.SettingsHeadLessFragment;
import com.melvera.ORV.StartUp.EngineLoadActivity;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.melvera.ORV.Update.ORVMapsUpdateActivity;
import com.melvera.ORV.Util.DialogActivity;
import com.melvera.ORV.Util.OdUtils;
import com.quanotra.SmartEco.UI.ObjectSaver;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Special kind of <code>BaseActivity</code> that ensures that the engine from
 * {@link MainApplication} has been loaded at the time when
 * {@link #onStart()} is called. If loading fails, this Activity will be
 * closed down and not appear to the user.
 */
public class BaseActivityWithEngine extends BaseActivity implements SettingsHeadLessFragment.UpdatesListener{

    /**
     * Request code for the engine loader; onActivityResult matches it to clear the pending flag
     * and either report readiness or finish.
     */
    protected static final int REQUEST_CODE_LOAD_ENGINE = 666;
    private static final String SAVED_INSTANCE_STATE_KEY_WAITING_FOR_ENGINE = "WAITING_FOR_ENGINE";
    /**
     * Set only by onEngineReady and never reset here; isEngineReady reports it.
     */
    protected boolean mEngineReady;
    /**
     * Set in onCreate when the engine is already loaded and consumed by onStart, so onEngineReady
     * runs once per creation.
     */
    private boolean mCallOnEngineReady;
    /**
     * True while the engine loader or a map update is running; saved across recreation and checked
     * by runWhenEngineReady.
     */
    private boolean mEngineInitializationPending;
    private Queue<Runnable> mActions = new LinkedList<Runnable>();
    private Handler mHandler;
    private boolean mTryToMapsUpdate = false;

    /**
     * @return <code>true</code> if engine is assured to be ready, i.e.
     * {@link #onEngineReady()} has been called
     */
    protected final boolean isEngineReady() {
        return this.mEngineReady;
    }

    /**
     * Called when this Activity can be sure that the engine has been properly
     * initialized.
     *
     * @see MainApplication
     */
    protected void onEngineReady() {
        this.mEngineReady = true;

        // Actions are posted rather than run inline, so they execute after onEngineReady has
        // returned, along with any subclass override that calls it.
        while (mActions.peek() != null)
            mHandler.post(mActions.poll());

        for (final ObjectSaver objectSaver : mObjectSavers) {
            objectSaver.onEngineReady(this);
        }
    }

    /**
     * Execute given {@link Runnable} on UI thread after
     * {@link #onEngineReady()} has been called.
     *
     * @param action
     */
    public void runWhenEngineReady(Runnable action) {
        // Only the pending flag decides: while it is set the action waits in mActions, otherwise
        // it is posted at once.
        if (mEngineInitializationPending) {
            mActions.offer(action);
        } else {
            mHandler.post(action);
        }
    }

    /**
     * Checked after the base onCreate, so it only takes effect when set before this onCreate
     * reaches the check; when true no engine gating runs and mHandler stays null.
     */
    private boolean mSkipEngine = false;
    protected ArrayList<ORVMapsUpdateActivity.FileData> mDbUpgradeFiles = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mSkipEngine) {
            return;
        }
        mHandler = new Handler(getMainLooper());

        // Restoring the flag keeps a recreated activity from launching a second loader while the
        // first one's result is still due.
        if (savedInstanceState != null) {
            this.mEngineInitializationPending = savedInstanceState
                    .getBoolean(SAVED_INSTANCE_STATE_KEY_WAITING_FOR_ENGINE);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        switch (((MainApplication) getApplication()).getEngineLoadState()) {
            case NONE:
                if(getApplicationFilePath() == null){
                    DialogActivity.show(this,R.string.ID_STARTUP_MISSING_STORAGE,R.string.ID_STARTUP_MISSING_STORAGE_EXT);
                    finish();
                    return;
                }

                if (!mEngineInitializationPending) {
                    // A positive START_MAP_UPDATE value goes to tryToMapsUpdate(57) instead of
                    // loading the engine, leaving the pending flag unset; setFilesDataList and
                    // setRollBackData later remove that key.
                    int n = settings.getInt("START_MAP_UPDATE", 0);
                    if (n > 0 ) {
                        tryToMapsUpdate(57);
                        return;
                    }

                    final File file = new File(Environment.getExternalStorageDirectory()
                            .getAbsolutePath()+"/maps/new_maps.mdc");
                    final boolean bHaveNewMaps = file.isFile();

                    // try to load engine
                    mEngineInitializationPending = true;
                    // The update path needs both setTryToMapsUpdateFlag(true) and a new_maps.mdc
                    // file in the maps folder of external storage; stored update progress is
                    // cleared first.
                    if (mTryToMapsUpdate && bHaveNewMaps) {
                        clearMapUpdateInfo();
                        tryToMapsUpdate(58);
                    } else if (this instanceof MainORVActivity) {
                        super.startActivityForResult(new Intent(this,
                                        EngineLoadActivity.class),
                                REQUEST_CODE_LOAD_ENGINE);
                    } else {
                        // Other activities hand off to MainORVActivity with CLEAR_TOP and close,
                        // so only that activity starts the loader.
                        final Intent loderIntent = new Intent(this, MainORVActivity.class);
                        loderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(loderIntent);
                        finish();
                    }
                }
                break;

            case SUCCESS:
                // onEngineReady is deferred to onStart unless the saved state says a load was
                // still pending; then readiness comes from onActivityResult.
                if (savedInstanceState == null
                        || !savedInstanceState
                        .getBoolean(SAVED_INSTANCE_STATE_KEY_WAITING_FOR_ENGINE)) {
                    mCallOnEngineReady = true;
                }

                break;

            case FAILURE:
                // On failure the activity closes unless a load is pending, in which case the
                // loader's result decides.
                if (!mEngineInitializationPending) {
                    finish();
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void onStart() {
        // Runs before super.onStart, so queued actions are posted and savers notified before the
        // base registration step; clearing the flag keeps later restarts from repeating it.
        if (mCallOnEngineReady) {
            onEngineReady();
            mCallOnEngineReady = false;
        }

        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_INSTANCE_STATE_KEY_WAITING_FOR_ENGINE,
                mEngineInitializationPending);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_LOAD_ENGINE) {
            mEngineInitializationPending = false;

            if (resultCode == RESULT_OK) {
                onEngineReady();
            } else {
                finish();
            }
        } else if (requestCode == OdUtils.REQUEST_CODE_MAP_UPDATE) {
            if (resultCode == 20){
                // restart requested: relaunch this activity shortly and exit the process
                Intent restart_i = new Intent(getIntent());
                // A copy of the launching intent is wrapped as an immutable PendingIntent.
                // AlarmManager fires it 1000 ms after scheduling on the RTC clock, which does not
                // wake the device, while the process exits with status 2.
                PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0, restart_i,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
                finish();
                System.exit(2);
            }else{
                // Any other result deletes the maps-folder files named in the RESULT_DATA list, if
                // present, and then closes.
                if(data != null) {
                    ArrayList<String> ar = data.getStringArrayListExtra("RESULT_DATA");
                    String path = Environment.getExternalStorageDirectory()
                            .getAbsoluteFile()+"/maps";
                    if (ar != null) {
                        deleteFilesByFileListName(ar, path);
                    }
                }

                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Deletes top-level files whose names exactly match an entry in fileNames. A missing folder or an
     * empty list deletes nothing.
     */
    protected void deleteFilesByFileListName(ArrayList<String> fileNames, String folderPath) {
        File file = new File(folderPath);

        if(file.exists() && file.isDirectory()) {
            File [] fList = file.listFiles();
            boolean found;
            // Each file is compared with the listed names in order, case-sensitively; the first
            // match deletes it and stops the inner loop. For example, the list a.mdc, b.mdc
            // removes maps/a.mdc when it exists and leaves unlisted files alone. The delete result
            // is ignored.
            for(int i = 0; i < fList.length; i++) {
                found = false;
                for(String s: fileNames) {
                    if(s.equals(fList[i].getName())) {
                        found = true;
                        fList[i].delete();
                    }
                    if(found)
                        break;
                }
            }
        }
    }

    public void setTryToMapsUpdateFlag(boolean val) {
        mTryToMapsUpdate = val;
    }

    public void setSkipEngine(boolean val) {
        mSkipEngine = val;
    }

    /**
     * The diff file path saved in preferences is deleted first, then the download progress keys
     * and the file list are removed; commit writes synchronously.
     */
    protected void clearMapUpdateInfo()
    {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String dbUpgradeDiff = settings.getString("SETTINGS_OTAUPDATES_DB_UPGRADE_DIFF", null);
        if(dbUpgradeDiff != null) {
            File f = new File(dbUpgradeDiff);
            if(f.exists())
                f.delete();
        }

        final SharedPreferences.Editor editor = settings.edit();
        editor.remove("UPDATE_TOTAL_SIZE");
        editor.remove("TOTAL_UPDATE_DOWNLOADED_SIZE");
        editor.remove("TOTAL_FILES_TO_DOWNLOADED");
        editor.remove("TOTAL_FILES_DOWNLOADED");
        editor.remove("SETTINGS_KEY_OTAUPDATES_LIST_FILES");
        editor.remove("SETTINGS_OTAUPDATES_DB_UPGRADE_DIFF");
        editor.commit();
    }

    protected void tryToMapsUpdate(int key) {
        final String request = ORVMapsUpdateActivity.getOtaServerAddress(this) + "/1/0908/Maps/3_10/new_maps.mdc";
        final String requestForContentList = ORVMapsUpdateActivity.getOtaServerAddress(this) + "/?prefix=1/0908/Maps/3_10";
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        FragmentManager frManager = this.getFragmentManager();
        // An existing fragment tagged SETTINGS is reused, and its arguments bundle is changed in
        // place instead of replaced.
        Fragment headlessFragment = this.getFragmentManager().findFragmentByTag("SETTINGS");
        Bundle args;
        if (headlessFragment == null)
            args = new Bundle();
        else
            args = headlessFragment.getArguments();
        // Key 58 passes only the maps path, 60 adds both server URLs, and any other value is sent
        // as 57 with the URLs and the saved CURRENT_DOWNLOAD_FILE_NAME.
        if (key == 58) {
            args.putInt("SETTINGS", 58);
            args.putString("MAPS_PATH", path+"/maps");
        } else if (key == 60) {
            args.putInt("SETTINGS", 60);
            args.putString("MAPS_UPDATE_URL", request);
            args.putString("MAPS_UPDATE_URL_FOR_CONTENT_LIST", requestForContentList);
            args.putString("MAPS_PATH", path+"/maps");
        } else {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            args.putInt("SETTINGS", 57);
            args.putString("MAPS_UPDATE_URL", request);
            args.putString("MAPS_UPDATE_URL_FOR_CONTENT_LIST", requestForContentList);
            args.putString("CURRENT_DOWNLOAD_FILE_NAME", settings.getString("CURRENT_DOWNLOAD_FILE_NAME", null));
            args.putString("MAPS_PATH", path+"/maps");
        }
        // A new fragment is added without UI under the SETTINGS tag; a reused one is triggered
        // directly, with executeUpdates for 58 and executeDownloadService otherwise.
        if (headlessFragment == null) {
            headlessFragment = new SettingsHeadLessFragment();
            headlessFragment.setArguments(args);
            frManager.beginTransaction().add(headlessFragment, "SETTINGS").commit();
        } else {
            if (key == 58)
                ((SettingsHeadLessFragment) headlessFragment).executeUpdates();
            else
                ((SettingsHeadLessFragment) headlessFragment).executeDownloadService();
        }
    }

    // start of SettingsHeadLessFragment.UpdatesListener
    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void youCanToContinue(boolean res) {
        // Called by the update fragment: success restarts engine loading with the pending flag
        // set, failure clears it and closes.
        if (res) {
            mEngineInitializationPending = true;
            super.startActivityForResult(new Intent(this,EngineLoadActivity.class),REQUEST_CODE_LOAD_ENGINE);
        } else {
            mEngineInitializationPending = false;
            finish();
        }
    }

    @Override
    public void doActiveKeyActions(int key, String val) {}

    @Override
    public void setFilesDataList(ArrayList<ORVMapsUpdateActivity.FileData> val) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The key is removed so the next onCreate loads the engine instead of re-entering the
        // update.
        settings.edit().remove("START_MAP_UPDATE").commit();

        // A non-empty list opens the update activity once the maps folder exists or can be
        // created. It passes whatever setDBFilesData stored, or null if that has not been called.
        // An empty list closes the activity.
        if(val != null && val.size() > 0) {
            String url = ORVMapsUpdateActivity.getOtaServerAddress(this);
            File file = Environment.getExternalStorageDirectory();
            String path = file.getAbsoluteFile()+"/maps";
            File f = new File(path);
            if (f.isDirectory() || f.mkdir()) {
                ORVMapsUpdateActivity.startORVMapUpdateActivityForResult(this,
                        getString(R.string.ID_COMMON_CANCEL_BUTTON),path,url,val,mDbUpgradeFiles);
            }
        } else {
            finish();
        }
    }

    @Override
    public void setDBFilesData(ArrayList<ORVMapsUpdateActivity.FileData> l) {
        mDbUpgradeFiles = l;
    }

    @Override
    public void setRollBackData(ArrayList<ORVMapsUpdateActivity.FileData> val) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().remove("START_MAP_UPDATE").commit();

        // Rollback data leads straight to engine loading.
        this.youCanToContinue(true);
    }

    @Override
    public void setDownloadSize(long val) {}

    @Override
    public void setSkipSize(long val) {}

    @Override
    public void onDownloadUpdate() {}

    @Override
    public void onDownloadTerminated() {}

    @Override
    public void onDownloadSkip() {}

    @Override
    public void onMD5CheckDone(boolean bPassed) {}

    @Override
    public void setActiveKey(int key) {}
    //end of SettingsHeadLessFragment.UpdatesListener
}
