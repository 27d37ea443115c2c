/*
 * Runs a screen that downloads a list of file entries into a destination directory, one index at a
 * time, and shows progress and a single action button in the bottom bar. The list, the source
 * address and the directory come from intent extras or a saved Bundle. Each file is handed to a
 * headless SettingsHeadLessFragment tagged "SETTINGS". Download callbacks such as
 * onDownloadUpdate, onDownloadTerminated and onMD5CheckDone post work to the UI thread, where a
 * finished file is checksum-checked, counted and followed by the next index until the last one
 * offers a restart. Progress is a base read from default SharedPreferences for files finished in
 * earlier runs, plus this session's finished bytes, plus the current file's bytes, so an
 * interrupted update resumes with correct totals.
 */
package com.melvera.ORV.Update;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager.ORVActivityOnClickListner;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.SettingsHeadLessFragment;
import com.melvera.ORV.Update.ORVMapsUpdateActivity.FileData;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.ControlBar.Alignment;

import java.io.File;
import java.util.ArrayList;

public class ORVBaseDownloadActivity extends BaseORVActivity {

    private final String TAG = "ORVBaseDownloadActivity";

    public static final String TAG_CURRENT_DOWNLOAD_FILE_NAME = "CURRENT_DOWNLOAD_FILE_NAME";

    /**
     * Preference keys for the resumable update totals: saveUpdateInfoToSettings writes them,
     * saveOneStepUpdateInfo advances the two downloaded counters, getSavedUpdateInfoData reads
     * them and clearUpdateInfo removes all six.
     */
    public static final String KEY_SETTINGS_OTAUPDATE_TOTAL_FILES_TO_DOWNLOADED = "TOTAL_FILES_TO_DOWNLOADED";
    public static final String KEY_SETTINGS_OTAUPDATE_TOTAL_FILES_DOWNLOADED = "TOTAL_FILES_DOWNLOADED";
    public static final String KEY_SETTINGS_OTAUPDATE_DOWNLOADED_SIZE = "TOTAL_UPDATE_DOWNLOADED_SIZE";
    public static final String KEY_SETTINGS_OTAUPDATE_TOTAL_SIZE = "UPDATE_TOTAL_SIZE";
    public static final String KEY_SETTINGS_OTAUPDATES_LIST_FILES = "SETTINGS_KEY_OTAUPDATES_LIST_FILES";
    public static final String KEY_SETTINGS_OTAUPDATES_DB_UPGRADE_DIFF = "SETTINGS_OTAUPDATES_DB_UPGRADE_DIFF";
    /**
     * Bundle keys for per-session state that onSaveInstanceState writes and onCreate reads back
     * after recreation.
     */
    public final String TAG_ERROR = "ERROR";
    public final String TAG_TOTAL_DOWNLOADED_SIZE = "TOTAL_DOWNLOADED_SIZE";
    public final String TAG_FILE_DOWNLOADED_SIZE = "FILE_DOWNLOADED_SIZE";
    public final String TAG_FILE_SKIPPED_SIZE = "FILE_SKIIPPED_SIZE";
    public final String TAG_CURRENT_FILE_DATA = "CURRENT_FILE_DATA";
    public final String TAG_CURRENT_INDEX = "CURRENT_INDEX";
    public final String TAG_TRIED_TIMES = "TRIED_TIMES";
    public final String TAG_YES_NO_DIALOG = "YES_NO_DIALOG";
    public final String TAG_DOWNLOADED_FILES = "DOWNLOADED_FILES";

    /**
     * Action ids carried by ORVActivityOnClickListner and dispatched in onClick.
     */
    private final int ID_BACK = 1;
    private final int ID_UPDATE = 2;
    private final int ID_CANCEL = 3;
    @SuppressWarnings("unused")
    private final int ID_ERROR = 4;
    private final int ID_DELETE = 5;
    @SuppressWarnings("unused")
    private final int ID_CONTINUE = 6;

    /**
     * Files are written, checked and deleted as this path plus "/" plus the entry's alias.
     */
    protected String mDestDirectoryPass = null;
    protected String mUrl = null;
    protected ArrayList<FileData> mFileDataList = null;
    protected long mTotalSize = 0;
    /**
     * Bytes of files completed in this session only; the shown total is mTotalUpdateDownloadedSize
     * plus this, plus mFileDownloadedSize for the file in flight.
     */
    protected long mDownloadedSize = 0;
    protected FileData mCurFile = null;
    /**
     * Position in mFileDataList of the file being fetched; it moves on only after a file is
     * counted as done.
     */
    protected int mDownLoadIndex = 0;
    protected int mFilesDownloaded = 0;
    protected Button mButtonView = null;
    /**
     * Count of short terminations; startUpdate refuses to start once it reaches 3 and resets it to
     * 0.
     */
    private int mTriedTimes = 0;

    /**
     * Bytes received and bytes skipped for the file in flight, set from the download side through
     * setDownloadSize and setSkipSize.
     */
    protected long mFileDownloadedSize = 0;
    protected long mFileSkipedSize = 0;

    protected PowerManager.WakeLock mWakeLock = null;
    /**
     * Last state code passed to setActiveKey, -1 for none; it is not written to the saved Bundle.
     */
    protected int mActiveKey = -1;
    protected String mError = null;

    /**
     * True for a fresh start, false once the activity has been rebuilt from a saved Bundle.
     */
    protected Boolean mIsFierst = true;
    private String mButtonCap = null;
    protected SharedPreferences mSettings = null;

    /**
     * String resource id of a yes/no dialog to show again after recreation, or 0 for none.
     */
    protected int mYesNoDialog = 0;
    protected ProgressBar mProgressBar;

    protected String mPostDownloadFileName = null;
    protected ArrayList<FileData> mDbUpgradeFiles = null;
    /**
     * Whole-update totals across runs, loaded from preferences; the two downloaded counters hold
     * only the part finished before this session.
     */
    protected long mTotalUpdateSize = 0;
    protected long mTotalUpdateDownloadedSize = 0;
    protected int mTotalFilesToDownload = 0;
    protected int mTotalFilesDownloaded = 0;
    /**
     * Aliases of every file in the update, used to find files left on disk when the user leaves.
     */
    protected ArrayList<String> mUpdateFileList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved Bundle takes priority over the intent; onSaveInstanceState also writes the
        // intent's keys, so the reads below work for both sources.
        Bundle extras = savedInstanceState;

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                extras = intent.getExtras();
            }
        } else {
            // Clearing this makes getSavedUpdateInfoData subtract this session, skips the
            // free-space check, and keeps key 61 from starting the download a second time.
            mIsFierst = false;

            mError = extras.getString(TAG_ERROR);
            mDownloadedSize = extras.getLong(TAG_TOTAL_DOWNLOADED_SIZE, 0);
            mFileDownloadedSize = extras.getLong(TAG_FILE_DOWNLOADED_SIZE, 0);
            mFileSkipedSize = extras.getLong(TAG_FILE_SKIPPED_SIZE, 0);
            mCurFile = extras.getParcelable(TAG_CURRENT_FILE_DATA);
            mDownLoadIndex = extras.getInt(TAG_CURRENT_INDEX, 0);
            mTriedTimes = extras.getInt(TAG_TRIED_TIMES, 0);
            mYesNoDialog = extras.getInt(TAG_YES_NO_DIALOG, 0);
            mFilesDownloaded = extras.getInt(TAG_DOWNLOADED_FILES, 0);
        }

        if (extras != null) {
            mButtonCap = extras.getString("BUTTON_CAPTION");
            mDestDirectoryPass = extras.getString("MAPS_PATH");
            mUrl = extras.getString("MAPS_UPDATE_URL");
            mFileDataList = extras.getParcelableArrayList("MAPS_LIST");
            mDbUpgradeFiles = extras.getParcelableArrayList("UPGRADE_DB_FULL_FILE");
        }

        getBarManager().addStandardTopBar(false);
        // With a caption, the top-left action goes through ID_CANCEL, which may ask before
        // discarding downloaded files; without one it is a plain back.
        if (mButtonCap != null) {
            getBarManager().getTopBar().addAction(mButtonCap,
                    R.drawable.adp_global_back_button,
                    Alignment.LEFT,
                    new ORVActivityOnClickListner(0, ID_CANCEL , this));
        } else {
            getBarManager().getTopBar().addAction(R.drawable.adp_global_back_button,
                    Alignment.LEFT,
                    new ORVActivityOnClickListner(0, ID_BACK , this));
        }

        setRightView(R.layout.orv_sw_update_view);
        getBarManager().createBottomBar(R.layout.orv_progress_update_bootom_bar_view);

        View v = getBarManager().getBottomBar().findViewById(R.id.pbUpdate);
        if (v != null) {
            mProgressBar = ((ProgressBar) v);
        }
        mButtonView = (Button) getBarManager().getBottomBar().findViewById(R.id.btnUpdate);
        if (mButtonView != null) {
            mButtonView.setOnClickListener(new ORVActivityOnClickListner(0,ID_UPDATE,this));
        }

        // initValues needs the list; without it the screen starts in the empty-data error state.
        if (mFileDataList != null) {
            initValues();
        } else {
            mError = getString(R.string.ID_EMPTY_DATA);
        }

        initView();

        // A stored no-internet error is dropped once the connection is back, while any other
        // stored error is kept.
        boolean isNoInternetConn = !checkInternetConnection();

        if(mError == null) {
            if (isNoInternetConn) {
                mError = getString(R.string.ID_NO_INTERNET);
            }
        }else if(mError.equals(getString(R.string.ID_NO_INTERNET)) && ! isNoInternetConn) {
            mError = null;
        }

        long dbUpgradeSize = 0;
        // Only the second entry of the upgrade list adds to the space needed.
        if(mDbUpgradeFiles != null && mDbUpgradeFiles.get(1) != null) {
            dbUpgradeSize = mDbUpgradeFiles.get(1).getSize();
        }

        // For example, list sizes summing to 100 and an upgrade entry of 20 need more than 120
        // bytes available at mDestDirectoryPass.
        if(mError == null) {
            if (mIsFierst) {
                if (!checkFreeSpaceForUpdate(mTotalSize + dbUpgradeSize,mDestDirectoryPass)) {
                    mError = getString(R.string.ID_NO_FREE_SPACE);
                }
            }
        }

        // checkActiveState lets a subclass set mActiveKey first; a stored error then takes the
        // error branch of doActiveKeyActions instead of the key's actions.
        checkActiveState();
        doActiveKeyActions(mActiveKey, mError);

        // Shows again a confirmation that was open before recreation.
        if(mYesNoDialog != 0) {
            getBarManager().showYesNoDialog(mYesNoDialog, 0);
        }
    }

    @Override
    public void onDestroy() {
        // The screen wake lock is released here so it does not outlive the activity.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        super.onDestroy();
    }

    /**
     * Loads the saved totals first, then derives this list's own totals and uses them only where
     * nothing was stored. For example, entries of 100 and 50 give mTotalSize 150, and with no
     * stored total mTotalUpdateSize becomes 150 too. Null entries add no size and no alias, but
     * they still count in mTotalFilesToDownload, which takes the list size.
     */
    protected void initValues() {
        mSettings  = PreferenceManager.getDefaultSharedPreferences(this);
        getSavedUpdateInfoData();

        ArrayList<String> fileNames = new ArrayList<String>();
        for (FileData data : mFileDataList) {
            if(data != null) {
                mTotalSize += data.getSize();
                fileNames.add(data.getAliase());
            }
        }

        if(mTotalUpdateSize == 0) {
            mTotalUpdateSize = mTotalSize;
        }

        if(mTotalFilesToDownload == 0) {
            mTotalFilesToDownload = mFileDataList.size();
        }

        if(mUpdateFileList == null) {
            mUpdateFileList = fileNames;
        }
    }

    /**
     * Starts with the progress bar hidden and the button captioned ID_UPDATE_STR, the caption
     * onClick reads to tell a first start from a resume.
     */
    protected void initView() {
        showBottomBarControls(false, 0, R.string.ID_UPDATE_STR);
        updateProgress(mTotalUpdateDownloadedSize);
    }

    /**
     * Draws progress as a whole percent of mTotalUpdateSize, with the multiply done in long before
     * dividing: 75 of 150 bytes gives 50. A zero total leaves the bar at 0, and values above the
     * total are only logged.
     */
    protected void updateProgress(long currentSize) {

        if (currentSize <= mTotalUpdateSize) {

            TextView tv = (TextView)findViewById(R.id.swData);
            if (tv != null) {
                tv.setText(getUpdateInfoString());
            }

            int progress = 0;
            if (mTotalUpdateSize > 0) {
                progress = (int)((currentSize*100)/mTotalUpdateSize);
            }

            if (mProgressBar != null) {
                mProgressBar.setProgress(progress);
                Log.v(TAG, "download progress: " + Integer.toString(progress) + " %");
            }

            if(getBarManager() != null) {
                ControlBar cb = getBarManager().getBottomBar();
                if (cb != null) {
                    TextView tvMes = (TextView) getBarManager().getBottomBar().findViewById(R.id.tvUpdatingMes);
                    if (tvMes != null) {
                        // The percentage is appended to whatever the view holds now;
                        // showBottomBarControls is what sets the plain resource message back.
                        String mes = tvMes.getText().toString();
                        mes += Integer.toString(progress) + " %";
                        tvMes.setText(mes);
                    }
                }
            }
        } else if (currentSize > mTotalUpdateSize){
            Log.v(TAG, "download move 100% " + currentSize);
        }
    }

    /**
     * Returns true only when the bytes available at the path are strictly more than updateSize.
     * Before API 18 the figure is block size times free blocks, for example 4096 times 1000 gives
     * 4,096,000.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean checkFreeSpaceForUpdate(long updateSize, String placePath){
        boolean res = false;
        StatFs stat = new StatFs(placePath);
        long bytesAvailable = 0;
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN_MR2){
            bytesAvailable = stat.getAvailableBytes();
        } else {
            long bytesAvailableFs = stat.getBlockSize();
            long numAvailableFs = stat.getAvailableBlocks();
            bytesAvailable = bytesAvailableFs * numAvailableFs;
        }
        if(bytesAvailable > updateSize){
            res = true;
        }
        return res;
    }

    /**
     * A positive resource id sets and shows the message or the button, and zero hides it. The
     * button's enclosing layout follows the button, and the progress bar follows progressShow.
     */
    protected void showBottomBarControls(boolean progressShow, int mesText, int btnText) {
        Log.d(TAG,"show progress = " + progressShow);
        if (mesText > 0) {
            Log.d(TAG,"mesText = " + getResources().getString(mesText));
        }
        if (btnText > 0) {
            Log.d(TAG,"btnText = " + getResources().getString(btnText));
        }
        View pb = getBarManager().getBottomBar().findViewById(R.id.pbUpdate);
        View btn = getBarManager().getBottomBar().findViewById(R.id.btnUpdate);
        View btnLayout = getBarManager().getBottomBar().findViewById(R.id.llUpdate);
        View tv = getBarManager().getBottomBar().findViewById(R.id.tvUpdatingMes);

        if (pb != null) {
            if (progressShow) {
                pb.setVisibility(View.VISIBLE);
            } else {
                pb.setVisibility(View.GONE);
            }
        }
        if(tv != null) {
            if(mesText > 0) {
                ((TextView)tv).setText(mesText);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
        if(btn != null) {
            if(btnText > 0) {
                ((TextView)btn).setText(btnText);
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
        if(btnLayout != null) {
            if(btnText > 0) {
                btnLayout.setVisibility(View.VISIBLE);
            } else {
                btnLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The error branch leaves the bar in the stopped or finished layout that matches mActiveKey,
     * and shows an OK dialog with the message in every case but the finished one.
     */
    @Override
    public void doActiveKeyActions(int key, String mes) {
        // A non-empty message is treated as an error. The state is judged by mActiveKey, not by
        // the key argument.
        if (mes != null && !mes.isEmpty()) {
            boolean isSetDialog = true;
            mError = mes;
            // 65 is the stopped state, so the button offers ID_DOWNLOAD to resume.
            if ( mActiveKey == 65) {
                updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize);
                showBottomBarControls(false,R.string.ID_DOWNLOAD_TERMINATED,R.string.ID_DOWNLOAD);
            } else if (mActiveKey == 63
                    && mFilesDownloaded == mFileDataList.size()) {
                // With every file counted, the message is not shown and the screen offers restart
                // instead.
                isSetDialog = false;
                updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize);
                showBottomBarControls(false,R.string.ID_DOWNLOAD_COMPLETE,R.string.ID_RESTART);
            }
            if(isSetDialog) {
                getBarManager().showOkDialog(mes, 0, 0);
            }
        } else {
            switch (key) {

                // download started
                case 61:
                    // The subclass hook runs before the first file is started.
                    updateSettings();
                    showBottomBarControls(true, R.string.ID_UPDATE, 0);
                    if (mIsFierst) {
                        startUpdate(mDownLoadIndex);
                    } else {
                        updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize + mFileDownloadedSize);
                    }
                    break;

                // file download finished
                case 63:
                    // While files remain, the current one is counted and the next index started.
                    // For example, with 3 files, indexes 0 and 1 go this way and index 2 takes the
                    // next branch.
                    if(mDownLoadIndex  < mFileDataList.size() - 1) {
                        saveOneStepUpdateInfo();
                        mDownLoadIndex++;
                        showBottomBarControls(true, R.string.ID_UPDATE, 0);
                        updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize);
                        startUpdate(mDownLoadIndex);
                    } else if(mDownLoadIndex  == mFileDataList.size() - 1) {
                        // The guard keeps the last file from being counted a second time when the
                        // counter already covers it.
                        if(mFilesDownloaded < mFileDataList.size()) {
                            saveOneStepUpdateInfo();
                        }
                        // The subclass hook runs before the finished state is shown, and the wake
                        // lock is released because nothing more is downloaded.
                        removeSettings();
                        showBottomBarControls(false,R.string.ID_DOWNLOAD_COMPLETE,R.string.ID_RESTART);
                        if (mWakeLock != null) {
                            mWakeLock.release();
                            mWakeLock = null;
                        }
                    }
                    break;

                // download stopped
                case 65:
                    showBottomBarControls(false,R.string.ID_DOWNLOAD_TERMINATED,R.string.ID_DOWNLOAD);
                    break;

                // checksum verification started
                case 62:
                    showBottomBarControls(true,R.string.ID_VERIFYING_FILE,0);
                    break;

                // checksum verification failed
                case 64:
                    updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize);
                    showBottomBarControls(true,R.string.ID_WRONG_CHECK_SUM,R.string.ID_DOWNLOAD);
                    break;

                // deleting downloaded files
                case 59:
                    getBarManager().showNotificationDialog(R.string.ID_DELETE_ITEMS, 0);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void setActiveKey(int key) {
        mActiveKey = key;
    }

    /**
     * Starts the file at index only when external storage is mounted; otherwise it records and
     * shows a not-ready error, which the OK answer turns into a back press.
     */
    protected void startUpdate(int index) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ) {

            updateCurrentFileSeytting(mFileDataList.get(index).getAliase(), false);

            // For example, three stops short of the expected size raise mTriedTimes to 3 in
            // onDownloadTerminated, so the next start shows an error instead, and the reset lets
            // the press after that try again.
            if(mTriedTimes >= 3) {
                showBottomBarControls(false,R.string.ID_DOWNLOAD_ERROR,R.string.ID_DOWNLOAD);
                mTriedTimes = 0;
            } else {
                Log.d(TAG,"download times:" + mTriedTimes);
                mCurFile = mFileDataList.get(index);
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // The lock is made once and is not reference counted, so one release frees it
                // however many files called acquire.
                if (mWakeLock == null) {
                    mWakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "WAKE_LOCK");
                    mWakeLock.setReferenceCounted(false);
                }

                if (mWakeLock != null) {
                    mWakeLock.acquire();
                    try {
                        startAsyncTask(61, mCurFile);
                        // Aliases containing "_replace_" get a "_replace_" subdirectory under the
                        // destination; mkdir's result is not checked, so an existing directory is
                        // simply left.
                        if (mCurFile.getAliase().contains("_replace_")) {
                            File dir = new File(mDestDirectoryPass + "/_replace_");
                            dir.mkdir();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            mError = getString(R.string.ID_EXTERNAL_STORAGE_NOT_READY);
            getBarManager().showOkDialog(R.string.ID_EXTERNAL_STORAGE_NOT_READY, 0);
        }
    }

    /**
     * Hands a state code and one file entry to the fragment tagged "SETTINGS". The first call
     * creates the fragment with a new arguments Bundle and adds it. Later calls overwrite keys in
     * the fragment's own arguments and then call executeDownloads with the code.
     */
    protected void startAsyncTask(int msg, FileData fData){
        FragmentManager frManager = getFragmentManager();
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        Bundle args = null;
        if (headlessFragment == null) {
            args = new Bundle();
        } else {
            args = headlessFragment.getArguments();
        }
        args.putInt("SETTINGS", msg);
        args.putString("MAPS_UPDATE_URL", mUrl);
        args.putString("MAPS_PATH", mDestDirectoryPass);
        args.putParcelable("MAPS_LIST", fData);

        if (headlessFragment == null) {
            headlessFragment = new SettingsHeadLessFragment();
            headlessFragment.setArguments(args);
            frManager.beginTransaction().add(headlessFragment, "SETTINGS").commit();
        } else {
            ((SettingsHeadLessFragment)headlessFragment).executeDownloads(msg);
        }
    }
    
    /**
     * Returns true once any listed alias exists under path as a regular file, stopping at the
     * first match; an unset list gives false.
     */
    protected boolean hasToDelete(String path) {
        boolean res = false;
        if (mUpdateFileList != null) {
            for(String fileName: mUpdateFileList) {
                File file = new File(path + "/" + fileName);
                if (file.exists() && file.isFile()) {
                    res = true;
                }
                if(res) {
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Stores mActiveKey under the same "SETTINGS" argument key that startAsyncTask uses for the
     * code to run.
     */
    protected void updateSettingsHeadlessFragmentToActiveKey() {
        FragmentManager frManager = getFragmentManager();
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        if (headlessFragment != null) {
            Bundle args = headlessFragment.getArguments();
            if(args != null) {
                args.putInt("SETTINGS", mActiveKey);
            }
        }
    }

    /**
     * Returns the entries' names, not their aliases, as RESULT_DATA with RESULT_OK and closes; the
     * argument does not change this.
     */
    @Override
    public void youCanToContinue(boolean toDo) {
        ArrayList<String> fileNames = new ArrayList<String>();
        fileNames.clear();
        for (FileData data : mFileDataList) {
            fileNames.add(data.getName());
        }
        Intent intent = new Intent();
        intent.putExtra("RESULT_DATA",fileNames);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void setFilesDataList(ArrayList<FileData> list) {
    }

    /**
     * Shows the bytes skipped for the current file as progress on top of the base and session
     * totals.
     */
    @Override
    public void onDownloadSkip() {
        showBottomBarControls(true, R.string.ID_SKIP, 0);
        updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize + mFileSkipedSize);
    }

    /**
     * Only stores the value; the next onDownloadUpdate or onDownloadTerminated reads it.
     */
    @Override
    public void setDownloadSize(long downloadSize) {
        mFileDownloadedSize = downloadSize;
    }

    @Override
    public void setSkipSize(long skipSize) {
        mFileSkipedSize = skipSize;
    }

    /**
     * Clears the skipped size and draws base plus session plus the bytes of the file in flight,
     * for example 300 + 200 + 50 = 550.
     */
    @Override
    public void onDownloadUpdate() {
        ORVBaseDownloadActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSkipSize(0);
                showBottomBarControls(true, R.string.ID_UPDATE, 0);
                updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize + mFileDownloadedSize);
            }
        });
    }

    /**
     * The subclass hook hears that the file ended before the result is handled, on the calling
     * thread. On failure the file is deleted and the button offers ID_DOWNLOAD, which through
     * onClick starts the same index again. On success the file is counted and the next index
     * starts; after the last one the finished state is shown and the wake lock released.
     */
    @Override
    public void onMD5CheckDone(boolean isPassed) {
        updateCurrentFileSeytting(null, true);
        final boolean finalIsPassed = isPassed;
        ORVBaseDownloadActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFileDownloadedSize = 0;

                File fileToDelete;

                if (!finalIsPassed) {
                    Log.d(TAG,  "Failed to pass md5 check!");
                    // For an entry named maps.mdc the file deleted is maps_new.mdc in the
                    // destination; any other entry is deleted by its alias.
                    if (mCurFile.getName().equals("maps.mdc") ) {
                        fileToDelete = new File(mDestDirectoryPass + "/maps_new.mdc");
                    } else {
                        fileToDelete = new File(mDestDirectoryPass + "/" + mCurFile.getAliase());
                    }
                    fileToDelete.delete();

                    updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize);
                    showBottomBarControls(true,R.string.ID_WRONG_CHECK_SUM,R.string.ID_DOWNLOAD);
                } else {
                    // Counting must come before the index moves, because saveOneStepUpdateInfo
                    // adds the size of mCurFile.
                    saveOneStepUpdateInfo();
                    Log.d(TAG, "Pass md5 check!");
                    if (mDownLoadIndex == mFileDataList.size() - 1) {
                        updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize);
                        removeSettings();
                        showBottomBarControls(false,R.string.ID_DOWNLOAD_COMPLETE,R.string.ID_RESTART);
                        if (mWakeLock != null) {
                            mWakeLock.release();
                            mWakeLock = null;
                        }
                    } else {
                        mDownLoadIndex++;
                        showBottomBarControls(true, R.string.ID_UPDATE, 0);
                        updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize);
                        startUpdate(mDownLoadIndex);
                    }
                }
            }
        });
    }

    /**
     * Compares the bytes received with the entry's expected size to decide what the stop means.
     * Fewer bytes, for example 600 of 1000, is a stop that counts as a try. More than expected
     * deletes the file without counting a try. An exact match moves on to checksum checking with
     * code 62.
     */
    @Override
    public void onDownloadTerminated() {
        ORVBaseDownloadActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFileSkipedSize = 0;
                // The value is kept before the field is cleared, because the comparisons below
                // need it.
                long checkDownloadedSize = mFileDownloadedSize;
                updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize + checkDownloadedSize);
                mFileDownloadedSize = 0;
                if(checkDownloadedSize < mFileDataList.get(mDownLoadIndex).getSize()) {
                    mActiveKey = 65;
                    mTriedTimes++;
                    showBottomBarControls(false,R.string.ID_DOWNLOAD_TERMINATED,R.string.ID_DOWNLOAD);
                } else if(checkDownloadedSize > mFileDataList.get(mDownLoadIndex).getSize()) {
                    mActiveKey = 65;
                    // Progress is redrawn without this file's bytes, since the file is deleted.
                    File fileToDelete = new File(mDestDirectoryPass + "/" + mCurFile.getAliase());
                    updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize);
                    fileToDelete.delete();
                    showBottomBarControls(false,R.string.ID_DOWNLOAD_TERMINATED,R.string.ID_DOWNLOAD);
                } else {
                    mActiveKey = 62;
                    showBottomBarControls(true,R.string.ID_VERIFYING_FILE,0);
                    startAsyncTask(62, mCurFile);
                }
            }
        });
    }

    /**
     * Handles bar actions, the main button and dialog answers; the main button's meaning comes
     * from its current caption, not from a stored state.
     */
    @Override
    public void onClick(int id, int dialogMessage) {
        FragmentManager frManager = getFragmentManager();
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        switch (id) {
            case ID_BACK:
                onBackPressed();
                break;
            case ID_UPDATE:
                String btnText = mButtonView.getText().toString();
                // After the last file the caption is ID_RESTART: the stored totals are cleared and
                // the caller is asked to restart the app.
                if (btnText.equals(getResources().getString(R.string.ID_RESTART))) {
                    getBarManager().setDialogBarVisibility(false);
                    clearUpdateInfo(false);
                    restartApp();
                } else if (btnText.equals(getResources().getString(R.string.ID_DIALOGBAR_BUTTON_OK_LABEL))) {
                    onBackPressed();
                } else if (btnText.equals(getResources().getString(R.string.ID_UPDATE_STR)) ){
                    saveUpdateInfoToSettings();
                    getSavedUpdateInfoData();
                    showBottomBarControls(true, R.string.ID_UPDATE, 0);
                    updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize + mFileDownloadedSize);
                    startUpdate(mDownLoadIndex);
                } else {
                    // Any other caption, such as ID_DOWNLOAD after a stop or a checksum failure,
                    // resumes at the current index without touching the stored totals.
                    showBottomBarControls(true,R.string.ID_UPDATE,0);
                    updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize + mFileDownloadedSize);
                    startUpdate(mDownLoadIndex);
                }
                break;

            case ID_CANCEL:
                // mYesNoDialog remembers the open question so onCreate can show it again after
                // recreation.
                if (hasToDelete(mDestDirectoryPass)) {
                    mYesNoDialog = R.string.ID_WARNING_EXIT_DOWNLOAD;
                    getBarManager().showYesNoDialog(R.string.ID_WARNING_EXIT_DOWNLOAD, 0);
                } else {
                    finish();
                }
                break;

            // "yes" button of the dialog bar
            case BaseUserInteractionManager.ID_YES_BUTTON_ID:
                switch (dialogMessage) {
                    case R.string.ID_WARNING_EXIT_DOWNLOAD:
                        mYesNoDialog = 0;
                        // The wake lock is dropped and the fragment's running download is stopped
                        // before any deletion starts.
                        if(mWakeLock != null){
                            mWakeLock.release();
                            mWakeLock = null;
                        }
                        if(headlessFragment != null) {
                            ((SettingsHeadLessFragment) headlessFragment).stopDownloadTread();
                            ((SettingsHeadLessFragment) headlessFragment).setStatus(SettingsHeadLessFragment.STATUS_STOP);
                        }

                        // A true result also means mUpdateFileList is set, which the array built
                        // below relies on.
                        if (hasToDelete(mDestDirectoryPass)) {
                            getBarManager().showNotificationDialog(R.string.ID_DELETE_ITEMS, 0);

                            Bundle args = null;
                            if (headlessFragment == null) {
                                args = new Bundle();
                            } else {
                                args = headlessFragment.getArguments();
                            }
                            args.putString("MAPS_UPDATE_URL", mUrl);
                            // 59 is the deleting code that doActiveKeyActions maps to the deleting
                            // notice.
                            args.putInt("SETTINGS", 59);
                            args.putString("MAPS_PATH", mDestDirectoryPass);

                            if (headlessFragment == null) {
                                headlessFragment = new SettingsHeadLessFragment();
                                headlessFragment.setArguments(args);
                                frManager.beginTransaction().add(headlessFragment, "SETTINGS").commit();
                            }
                            ((SettingsHeadLessFragment)headlessFragment).executeDownloadService(mUpdateFileList.toArray(new String[mUpdateFileList.size()]));

                            // Clearing comes after the names are handed over, because it sets
                            // mUpdateFileList to null.
                            clearUpdateInfo(true);

                        } else {
                            finish();
                        }
                        break;
                    default:
                        break;
                }
                break;

            // "ok" button of the dialog bar
            case BaseUserInteractionManager.ID_OK_BUTTON_ID:
                switch (dialogMessage) {
                    case R.string.ID_EXTERNAL_STORAGE_NOT_READY:
                        mYesNoDialog = 0;
                        onBackPressed();
                        break;
                    default:
                        mYesNoDialog = 0;
                        onBackPressed();
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Passes OdUtils.RESULT_RESTART_APP to the caller as the result code and closes.
     */
    protected void restartApp(){
        setResult(OdUtils.RESULT_RESTART_APP);
        finish();
    }

    /**
     * Also writes the intent-derived keys, so onCreate can rebuild from this Bundle alone.
     * mActiveKey is not written and starts at -1 again unless checkActiveState sets it.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString(TAG_ERROR, mError);
        savedInstanceState.putLong(TAG_TOTAL_DOWNLOADED_SIZE, mDownloadedSize);
        savedInstanceState.putLong(TAG_FILE_DOWNLOADED_SIZE, mFileDownloadedSize);
        savedInstanceState.putLong(TAG_FILE_SKIPPED_SIZE, mFileSkipedSize);

        savedInstanceState.putString("BUTTON_CAPTION", mButtonCap);
        savedInstanceState.putString("MAPS_PATH", mDestDirectoryPass);
        savedInstanceState.putString("MAPS_UPDATE_URL", mUrl);
        savedInstanceState.putParcelableArrayList("MAPS_LIST", mFileDataList);
        savedInstanceState.putParcelable(TAG_CURRENT_FILE_DATA, mCurFile);
        savedInstanceState.putInt(TAG_CURRENT_INDEX, mDownLoadIndex);
        savedInstanceState.putInt(TAG_TRIED_TIMES, mTriedTimes);
        savedInstanceState.putInt(TAG_YES_NO_DIALOG, mYesNoDialog);
        savedInstanceState.putInt(TAG_DOWNLOADED_FILES, mFilesDownloaded);
        savedInstanceState.putParcelableArrayList("UPGRADE_DB_FULL_FILE", mDbUpgradeFiles);
    }

    /**
     * With update files on disk, back goes to the same confirmation as the cancel action instead
     * of closing.
     */
    @Override
    public void onBackPressed() {
        if (hasToDelete(mDestDirectoryPass)) {
            onClick(ID_CANCEL, 0);
        } else {
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            super.onBackPressed();
        }
    }

    /**
     * Hooks for subclasses: the base versions do nothing, and getUpdateInfoString gives null for
     * the info text view.
     */
    protected void updateSettings(){ /* hook for subclasses */  }
    protected void removeSettings(){ /* hook for subclasses */  }
    protected void updateCurrentFileSeytting(String file, boolean isEnd){ /* hook for subclasses */  }
    protected String getUpdateInfoString() {
        return null;
    }

    /**
     * Writes the totals, file count and comma-joined aliases only when no total size is stored, so
     * a resumed update keeps its first figures. Aliases a, b and c are stored as "a,b,c". The path
     * of an UPGRADE_DIFF entry is stored too, the last one if there are several.
     */
    protected void saveUpdateInfoToSettings() {
        long updateSize = mSettings.getLong(KEY_SETTINGS_OTAUPDATE_TOTAL_SIZE, 0);

        if (updateSize == 0 && mFileDataList != null ) {
            long totalSize = 0;
            String values = "";
            int items = 0;
            String upgradefile = null;

            for (FileData data : mFileDataList) {
                if(data != null) {
                    ++items;
                    totalSize += data.getSize();
                    if (data.getType() == FileData.Type.UPGRADE_DIFF) {
                        upgradefile = mDestDirectoryPass + "/" + data.getAliase();
                    }
                    if(items < mFileDataList.size()) {
                        values +=  data.getAliase() + ",";
                    }else {
                        values += data.getAliase();
                    }
                }
            }
            SharedPreferences.Editor editor = mSettings.edit();
            //save value
            editor.putLong(KEY_SETTINGS_OTAUPDATE_TOTAL_SIZE, totalSize);
            editor.putLong(KEY_SETTINGS_OTAUPDATE_DOWNLOADED_SIZE, 0);

            editor.putInt(KEY_SETTINGS_OTAUPDATE_TOTAL_FILES_TO_DOWNLOADED, mFileDataList.size());
            editor.putInt(KEY_SETTINGS_OTAUPDATE_TOTAL_FILES_DOWNLOADED, 0);

            editor.putString(KEY_SETTINGS_OTAUPDATES_LIST_FILES, values);
            if (upgradefile != null) {
                editor.putString(KEY_SETTINGS_OTAUPDATES_DB_UPGRADE_DIFF,upgradefile);
            }

            editor.commit();
        }
    }

    /**
     * Counts mCurFile as finished and stores base plus session totals. For example, a base of 300
     * with files of 200 and then 100 done in this session stores 600.
     */
    protected void saveOneStepUpdateInfo() {
        mDownloadedSize += mCurFile.getSize();
        ++mFilesDownloaded;

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putLong(KEY_SETTINGS_OTAUPDATE_DOWNLOADED_SIZE, mTotalUpdateDownloadedSize + mDownloadedSize);
        editor.putInt(KEY_SETTINGS_OTAUPDATE_TOTAL_FILES_DOWNLOADED, mTotalFilesDownloaded + mFilesDownloaded);
        editor.commit();
    }

    /**
     * Replaces the totals and alias list that initValues had set with the stored ones; keys never
     * written read as 0 or leave the list as it was.
     */
    protected void getSavedUpdateInfoData() {

        // The stored downloaded size already includes this session's mDownloadedSize, which is
        // restored separately, so after recreation this session's part is taken off again.
        if (mIsFierst) {
            mTotalUpdateDownloadedSize  = mSettings.getLong(KEY_SETTINGS_OTAUPDATE_DOWNLOADED_SIZE, 0);
            mTotalFilesDownloaded = mSettings.getInt(KEY_SETTINGS_OTAUPDATE_TOTAL_FILES_DOWNLOADED, 0);
        } else {
            // For example, a stored 500 bytes with 200 restored for this session gives a base of
            // 300.
            mTotalUpdateDownloadedSize  = mSettings.getLong(KEY_SETTINGS_OTAUPDATE_DOWNLOADED_SIZE, 0) - mDownloadedSize;
            mTotalFilesDownloaded = mSettings.getInt(KEY_SETTINGS_OTAUPDATE_TOTAL_FILES_DOWNLOADED, 0) - mFilesDownloaded;
        }

        mTotalUpdateSize = mSettings.getLong(KEY_SETTINGS_OTAUPDATE_TOTAL_SIZE, 0);
        mTotalFilesToDownload  = mSettings.getInt(KEY_SETTINGS_OTAUPDATE_TOTAL_FILES_TO_DOWNLOADED, 0);

        // split drops trailing empty pieces, so "a,b," reads as two names.
        String str = mSettings.getString(KEY_SETTINGS_OTAUPDATES_LIST_FILES, null);
        if (str != null) {
            String[] rez = str.split(",");
            if (rez!= null && rez.length != 0) {
                mUpdateFileList =  null;
                mUpdateFileList = new ArrayList<String>();
                for(int i = 0; i < rez.length; i++) {
                    mUpdateFileList.add(rez[i]);
                }
            }
        }
    }

    /**
     * Removes all six preference keys and resets the in-memory base. With the list null,
     * hasToDelete returns false afterwards.
     */
    protected void clearUpdateInfo(boolean clearAll) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.remove(KEY_SETTINGS_OTAUPDATE_TOTAL_SIZE);
        editor.remove(KEY_SETTINGS_OTAUPDATE_DOWNLOADED_SIZE);
        editor.remove(KEY_SETTINGS_OTAUPDATE_TOTAL_FILES_TO_DOWNLOADED);
        editor.remove(KEY_SETTINGS_OTAUPDATE_TOTAL_FILES_DOWNLOADED);
        editor.remove(KEY_SETTINGS_OTAUPDATES_LIST_FILES);
        editor.remove(KEY_SETTINGS_OTAUPDATES_DB_UPGRADE_DIFF);
        editor.commit();

        mUpdateFileList = null;
        mTotalUpdateDownloadedSize = 0;
        mTotalFilesDownloaded = 0;
    }

    /**
     * Runs in onCreate just before doActiveKeyActions; subclasses can set mActiveKey here.
     */
    protected void checkActiveState() { }
}
