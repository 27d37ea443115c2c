/*
 * Drives a software update screen from stored update info: it downloads an archive into the
 * external cache, verifies its MD5 checksum, unzips it there and installs each contained APK in
 * turn. Work runs on background threads (download, MD5 check, unzip), and their listener callbacks
 * come back to the UI thread through runOnUiThread. The bottom-bar button's current text is the
 * state machine: Download or Resume starts a download, Install starts unzipping, and OK dismisses
 * an error. A package broadcast receiver chains the installs by deleting each installed APK and
 * launching the next. The app's own package is left for last.
 */
package com.melvera.ORV.Update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.Util.UnzipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ORVSWUpdateActivity extends BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick, OTADownloadThreadListener, MD5CheckThreadListener, UnzipUtil.IUnzipProgressListener{

    private final String TAG = "ORVSWUpdateActivity";
    private final int ID_BACK = 1;
    private final int ID_UPDATE = 2;
    /**
     * Created lazily by startUpdate and dropped in onPause; the progress callbacks read the
     * downloaded size from it and do nothing once it is null.
     */
    private OTADownloadThread mDownloadThread;
    private MD5CheckThread mMD5CheckThread;
    private ProgressBar mProgressBar;
    private Thread mThread;
    /**
     * Archive location in the external cache, built in onCreate from the last path segment of the
     * upload path; download, MD5 check, unzip and resume detection all use it.
     */
    private String mLocalPath;
    public static final String TAG_BUTTON_CAPTION = "BUTTON_CAPTION";
    private String mButtonCap = null;
    private UpdateInfoSaver.UpdateInfo mUpdateInfo;
    /**
     * Expected archive size in bytes; it is set only as a side effect of getUpdateInfoString, so
     * initView must run before onResume and the download callbacks compare sizes against it.
     */
    private long mFileSize;
    private Button mButtonView;
    /**
     * Package name and file path of the APK whose install was last launched; the receiver matches
     * broadcasts against the name and deletes the path.
     */
    private String mCurrentFilePackageName = "";
    private String mCurrentFilePath = "";
    /**
     * Absolute paths of the APKs still to install, filled by getZipFileList; install removes an
     * entry each time it launches one.
     */
    private List<String> mUnZipAPKs = new ArrayList<String>();
    private File mZipUnpackDirectory;
    /**
     * Cleared by getZipFileList when any entry would resolve outside the unpack directory;
     * startInstallation refuses to unzip in that case.
     */
    private boolean mZipEntriesInUnpackDirectory = true;
    /**
     * Set once the user starts a download from the button; a failed MD5 check then retries the
     * download instead of falling back to the Download button.
     */
    private boolean mClickDownload = false;
    /**
     * Download attempts since the last reset; startUpdate allows three, and onPause resets the
     * count.
     */
    private int mTriedTimes = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        ifilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        ifilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        ifilter.addDataScheme("package");
        // Registered before the null check below, so onDestroy can unregister it even when the
        // activity finishes at once.
        this.registerReceiver(mUpdateReceiver, ifilter);

        UpdateInfoSaver uis = new UpdateInfoSaver(this);
        mUpdateInfo = uis.read();
        if (mUpdateInfo == null) {
            finish();
        } else {
            // A saved caption takes precedence; the launch intent's extras are used only on first
            // creation.
            Bundle bundle = savedInstanceState;
            if (bundle == null) {
                Intent intet = getIntent();
                if (intet != null) {
                    bundle = intet.getExtras();
                }
            }
            if (bundle != null) {
                mButtonCap = bundle.getString(TAG_BUTTON_CAPTION);
            }

            getBarManager().addStandardTopBar(false);
            if (mButtonCap == null) {
                getBarManager().getTopBar().addAction(R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, ID_BACK, this));
            } else {
                getBarManager().getTopBar().addAction(mButtonCap, R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, ID_BACK, this));
            }
            getBarManager().getTopBar().setTitle(getString(R.string.ID_SETTINGS_ITEM_SOFTWARE_UPDATE));

            setRightView(R.layout.orv_sw_update_view);
            createBottomBar();
            initView();
            // mLocalPath keeps the leading slash from the upload path, e.g. an upload path of
            // "a/b/update.zip" gives cacheDir + "/update.zip".
            String cacheDir = getExternalCacheDir().getAbsolutePath();
            int index = mUpdateInfo.getUploadPath().lastIndexOf("/");
            mLocalPath = cacheDir + mUpdateInfo.getUploadPath().substring(index);
            mZipUnpackDirectory = new File(cacheDir, "");

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TAG_BUTTON_CAPTION, mButtonCap);
    }

    /**
     * Show/hide progress bar and texts at bottom bar.
     *
     * @param progressShow		True to show progress, false to hide.
     * @param mesText			The text message, input -1 to gone the TextView, 0 to gone the TextView. See: @string
     * @param btnText			The button text, input -1 to gone the btn (look also gone @id/llUpdate), 0 to gone the btn. See: @string
     */
    protected void showBottomBarControls(boolean progressShow, int mesText, int btnText) {
        Log.d(TAG, "show progress = " + progressShow);
        // Only positive ids are resolved for logging, since 0 and -1 are not valid string
        // resources.
        if (mesText > 0) Log.d(TAG, "mesText = " + getResources().getString(mesText));
        if (btnText > 0) Log.d(TAG, "btnText = " + getResources().getString(btnText));
        // Rebuilds the bottom bar if it does not exist yet, so the view lookups below have
        // something to search.
        if (getBarManager() == null || getBarManager().getBottomBar() == null) createBottomBar();
        View pb = getBarManager().getBottomBar().findViewById(R.id.pbUpdate);
        View btn = getBarManager().getBottomBar().findViewById(R.id.btnUpdate);
        View btnll = getBarManager().getBottomBar().findViewById(R.id.llUpdate);
        View tv = getBarManager().getBottomBar().findViewById(R.id.tvUpdatingMes);
        if (pb != null) {
            if (progressShow) {
                pb.setVisibility(View.VISIBLE);
            } else {
                pb.setVisibility(View.GONE);
            }
        }
        if (tv != null) {
            if (mesText > 0) {
                ((TextView)tv).setText(mesText);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
        if (btn != null) {
            if (btnText > 0) {
                ((TextView)btn).setText(btnText);
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
        if (btnll != null) {
            if (btnText > 0) {
                btnll.setVisibility(View.VISIBLE);
            } else {
                btnll.setVisibility(View.GONE);
            }
        }
    }

    protected void startUpdate() {
        // Allows three attempts: calls one to three each start a thread, the fourth shows the
        // download error with a Download button and resets the counter.
        if (mTriedTimes >= 3) {
            showBottomBarControls(false, R.string.ID_DOWNLOAD_ERROR, R.string.ID_DOWNLOAD);
            mTriedTimes = 0;
        } else {
            mTriedTimes++;
            Log.d(TAG, "download times:" + mTriedTimes);
            // The download runnable is reused across attempts; each attempt gets a fresh Thread,
            // since a Thread cannot be started twice.
            if (mDownloadThread == null) mDownloadThread = new OTADownloadThread();
            mDownloadThread.setURL(mUpdateInfo.getUploadPath());
            mDownloadThread.setFilename(mLocalPath);
            mDownloadThread.setDownloadThreadListener(this);
            mThread = new Thread(mDownloadThread);
            mThread.start();
        }
    }

    protected void startInstallation() {
        // Passing 0 hides the button, so no second installation can be started while unzipping.
        showBottomBarControls(true, R.string.ID_UNZIPPING_FILE, 0);
        getZipFileList();
        if (!mZipEntriesInUnpackDirectory) {
            Log.d(TAG, "Unzip failed");
            showBottomBarControls(true, R.string.ID_UNZIP_ERROR, 0);
            return;
        }
        UnzipUtil unzipper = new UnzipUtil(null, this);
        File unZipFile = new File(mLocalPath);
        // Unzipping runs asynchronously and reports through onCompletion or onFailure.
        unzipper.startUnzipFile(unZipFile, mZipUnpackDirectory, false);
    }

    private void getZipFileList() {
        ZipFile zipFile = null;
        // The list starts with the archive path itself, followed by every accepted entry, comma
        // separated.
        String fileList = mLocalPath;
        mUnZipAPKs.clear();
        // Reset before scanning so that a previous rejected archive does not block this one.
        mZipEntriesInUnpackDirectory = true;
        try {
            zipFile = new ZipFile(mLocalPath);

            Enumeration e = zipFile.entries();

            while(e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                String fileName = entry.getName();
                if (!isInUnpackDirectory(fileName)) {
                    Log.e(TAG, "Zip entry outside unpack directory: " + fileName);
                    mZipEntriesInUnpackDirectory = false;
                    // A rejected entry is left out of the deletion list and the APK list, but
                    // scanning continues so every bad entry gets logged.
                    continue;
                }
                fileList += "," + fileName;
                // Only entries ending in ".apk" are queued; their paths are built under the unpack
                // directory, where the unzipper writes them.
                if (fileName.endsWith(".apk")) mUnZipAPKs.add(mZipUnpackDirectory.getAbsolutePath() + "/" + fileName);
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Error opening zip file" + ioe);
        } finally {
            try {
                if (zipFile!=null) {
                    zipFile.close();
                }
            } catch (IOException ioe) {
                Log.e(TAG, "Error while closing zip file" + ioe);
            }
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Persists the archive and its entries under this key for whatever later cleans up the
        // cache.
        settings.edit().putString("OTAUpdates.WaittoBeDeletedFiles", fileList).apply();
        Log.d(TAG, fileList + " will be deleted!");
    }

    private boolean isInUnpackDirectory(String entryName) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so an entry such as "../x.apk" yields a
        // path outside the base and returns false.
        String base = mZipUnpackDirectory.getCanonicalPath();
        String target = new File(mZipUnpackDirectory, entryName).getCanonicalPath();
        // The trailing separator keeps a sibling such as "cache2" from passing as inside "cache".
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    protected void createBottomBar() {
        getBarManager().createBottomBar(R.layout.orv_progress_update_bootom_bar_view);
        Button btn = (Button) getBarManager().getBottomBar().findViewById(R.id.btnUpdate);
        if (btn != null) {
            btn.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(0, ID_UPDATE, this));
        }
        View pb = getBarManager().getBottomBar().findViewById(R.id.pbUpdate);
        if (pb != null) mProgressBar = (ProgressBar) pb;

        // The same view as btn above; onClick reads its text to decide what the press means.
        mButtonView = (Button) getBarManager().getBottomBar().findViewById(R.id.btnUpdate);
    }

    protected void initView() {
        UpdateInfoSaver uis = new UpdateInfoSaver(this);

        if (uis!=null) {
            mUpdateInfo = uis.read();
            TextView tv = (TextView) findViewById(R.id.swData);
            if (tv != null) {
                // Besides filling the text, getUpdateInfoString sets mFileSize, which later size
                // comparisons depend on.
                if (mUpdateInfo != null) tv.setText(getUpdateInfoString(mUpdateInfo));
            }
        }
    }

    protected void createErrorDialogBar(int error) {
        // Error bars hide the progress bar and turn the button into OK, which onClick maps back to
        // the Download state.
        showBottomBarControls(false, error, R.string.ID_DIALOGBAR_BUTTON_OK_LABEL);
    };

    @Override
    public void onClick(int idButton, int idDialogBar) {

        // Button ids come from the listeners set up in onCreate and createBottomBar.
        switch(idButton) {
            case ID_BACK:
                onBackPressed();
                break;
            case ID_UPDATE:
                // The action depends on the button's displayed text, so every state change must go
                // through showBottomBarControls with the matching string.
                String btnText = mButtonView.getText().toString();
                if (btnText.equals(getResources().getString(R.string.ID_DOWNLOAD)) || btnText.equals(getResources().getString(R.string.ID_RESUME))) {
                    // Resets the bar to 0% before a new phase starts.
                    updateProgress(0);
                    if (!checkInternetConnection()) {
                        createErrorDialogBar(R.string.ID_NO_INTERNET);
                    } else {
                        if (!checkFreeSpaceForUpdate()) {
                            createErrorDialogBar(R.string.ID_NO_FREE_SPACE);
                        } else {
                            showBottomBarControls(true, R.string.ID_UPDATE, 0);
                            startUpdate();
                            mClickDownload = true;
                        }
                    }
                } else if (btnText.equals(getResources().getString(R.string.ID_INSTALL))) {
                    updateProgress(0);
                    getBarManager().setDialogBarVisibility(false);
                    startInstallation();
                } else if (btnText.equals(getResources().getString(R.string.ID_DIALOGBAR_BUTTON_OK_LABEL))) {
                    getBarManager().setDialogBarVisibility(false);
                    showBottomBarControls(false, 0, R.string.ID_DOWNLOAD);
                }
                break;
            default:
                break;
        }
    }

    private String getUpdateInfoString(UpdateInfoSaver.UpdateInfo info) {
        if (info == null) return "";

        // The version packs major, minor and build as decimal fields, e.g. 1020345 gives 1, 2 and
        // 345, formatted as "1.02.0345".
        int updateVersion = info.getVersion();
        int majorVersion=updateVersion/1000000;
        int minorVersion=updateVersion/10000 % 100;
        int buildVersion=updateVersion % 10000;
        String versionString = String.format("%d.%02d.%04d", majorVersion, minorVersion, buildVersion);

        mFileSize = Long.valueOf(info.getSize());
        String text = "";

        // Integer division rounds down to whole megabytes, so 5,500,000 bytes shows as 5MB.
        text += getResources().getString(R.string.ID_SETTINGS_VERSION) + " " + versionString + ", " + mFileSize/1024/1024 + "MB" + "\n";

        String dateString = info.getDate();
        // just show the date, dropping the time part after "T"
        int index = dateString.indexOf("T");
        // A "T" at position 0 or no "T" at all leaves the string unchanged.
        if (index > 0) dateString = dateString.substring(0, index);

        text += dateString + "\n\n" + info.getDetails();

        return text;
    }

    public boolean checkFreeSpaceForUpdate() {
        boolean res = false;
        UpdateInfoSaver uis = new UpdateInfoSaver(this);
        if (uis != null) {
            int i = Build.VERSION.SDK_INT;
            File path = getExternalCacheDir();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Free space is block size times available blocks on the volume that holds the
            // external cache.
            long bytesAvailable = blockSize * availableBlocks;
            UpdateInfoSaver.UpdateInfo ui = uis.read();
            if (ui != null) {
                // The space must strictly exceed the expected size; a missing update record also
                // counts as not enough space.
                if (bytesAvailable > ui.getSize()) {
                    res = true;
                }
            }
        }
        return res;
    }

    private void install() {
        // Each call launches exactly one installer; the package receiver calls again for the next
        // APK once the previous one is added.
        if (mUnZipAPKs.size() == 0) return;

        AnalitycsTools.reportEvent("Settings.UpdateComplete_7.0.4", AnalitycsTools.GAAction.SHOW);
        boolean installItself = false;
        for (int i = 0; i < mUnZipAPKs.size(); i++) {
            PackageManager pm =  getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(mUnZipAPKs.get(i), PackageManager.GET_ACTIVITIES);
            Log.d(TAG, "package name:" + info.packageName);

            // this app's own package is installed last, after the other packages
            if (mUnZipAPKs.size() > 1 && info.packageName.equalsIgnoreCase(getPackageName())) continue;

            if (info.packageName.equalsIgnoreCase(getPackageName())) installItself = true;
            mCurrentFilePackageName = info.packageName;
            mCurrentFilePath = mUnZipAPKs.get(i);
            // Removing the entry and breaking right away keeps the index valid while the list
            // shrinks.
            mUnZipAPKs.remove(i);
            break;
        }

        File update;
        update = new File(mCurrentFilePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(update), "application/vnd.android.package-archive");
        // A new task is needed because this process is killed right after launching its own
        // installer.
        if (installItself) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Ends this process so that the installer can replace the running app.
        if (installItself) android.os.Process.killProcess(android.os.Process.myPid());
    }

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String toAction = intent.getAction();
            intent.getData();
            Log.d(TAG, intent.getData().toString() + " action: " + toAction);
            if (toAction.endsWith("PACKAGE_ADDED")) {
                // The data URI has the form "package:<name>", so the scheme-specific part is the
                // bare package name to compare.
                if (mCurrentFilePackageName.equalsIgnoreCase(intent.getData().getSchemeSpecificPart())) {
                    Log.d(TAG, "delete " + mCurrentFilePath);
                    File file = new File(mCurrentFilePath);
                    // Each APK is deleted after its package is reported added; the next install
                    // follows only then, which keeps them sequential.
                    file.delete();

                    if (mUnZipAPKs.size() > 0) {
                        Log.d(TAG, "install next one");
                        install();
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        File existingUpdate = new File(mLocalPath);
        if (existingUpdate.exists()) {

            long currentSize = existingUpdate.length();
            // A file of exactly the expected size is treated as possibly complete and is verified
            // before Install is offered.
            if (currentSize == mFileSize) {
                showBottomBarControls(false, 0, R.string.ID_DOWNLOAD);
                Log.v(TAG, "Verify the existing download.");
                md5check();
            } else if (currentSize > mFileSize) {
                Log.v(TAG, "The existing download is too large, delete it.");
                existingUpdate.delete();
                showBottomBarControls(false, 0, R.string.ID_DOWNLOAD);
            } else {
                Log.v(TAG, "onResume, existing download found, show resume button");
                // A shorter file is a partial download, so the button offers Resume instead of
                // Download.
                showBottomBarControls(false, 0, R.string.ID_RESUME);
            }
        } else {
            showBottomBarControls(false, 0, R.string.ID_DOWNLOAD);
        }

    }

    @Override
    public void onPause() {
        if (mThread != null) {
            Log.v(TAG, "onPause, stopping download");
            // Asks the running download to stop and drops the references, so late callbacks see a
            // null thread and are ignored.
            mDownloadThread.setStopNow(true);
            mDownloadThread = null;
            mThread = null;
            mTriedTimes = 0;
        }
        super.onPause();
    }

    @Override
    public void onDestroy () {
        this.unregisterReceiver(mUpdateReceiver);
        super.onDestroy();
    }

    private void updateProgress(long bytesDownloaded) {
        if (bytesDownloaded < mFileSize) {
            // Computed as a percentage, e.g. 500,000 of 2,000,000 bytes gives 25; multiplying
            // first keeps precision in long arithmetic.
            int progress = (int) ((100*bytesDownloaded) / mFileSize);
            if (mProgressBar != null) {
                mProgressBar.setProgress(progress);
                Log.v(TAG, "download progress: " + progress +" %");
            }
        } else if (bytesDownloaded > mFileSize) {
            Log.v(TAG, "download move 100% " + bytesDownloaded);
        }
    }

    @Override
    public void onDownloadUpdate() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mDownloadThread != null) updateProgress(mDownloadThread.getDownloadedSize());
            }
        });
    }

    @Override
    public void onDownloadTerminated() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mDownloadThread != null) {
                    long amountDownloaded = mDownloadThread.getDownloadedSize();
                    updateProgress(amountDownloaded);
                    // A short result returns to the Download state, an oversized one triggers
                    // another attempt that counts toward the three-try limit, and an exact size
                    // goes to verification.
                    if (amountDownloaded < mFileSize) {
                        showBottomBarControls(false, 0, R.string.ID_DOWNLOAD);
                    } else if (amountDownloaded > mFileSize) {
                        startUpdate();
                    } else {
                        md5check();
                    }
                }
            }
        });
    }

    @Override
    public void onDownloadSkip() {
    }

    private void md5check() {
        showBottomBarControls(true, R.string.ID_VERIFYING_FILE, 0);
        if (mMD5CheckThread == null) mMD5CheckThread = new MD5CheckThread();
        mMD5CheckThread.setMD5ThreadListener(this);
        mMD5CheckThread.setFilename(mLocalPath);
        String md5 = mUpdateInfo.getCheckSum();
        // Double quotes are stripped from the stored checksum, so "\"abc\"" is compared as abc.
        md5 = md5.replace("\"", "");
        mMD5CheckThread.setMD5String(md5);
        // A new Thread per check while the same MD5 runnable is reused.
        Thread thread = new Thread(mMD5CheckThread);
        thread.start();
    }

    @Override
    public void onMD5CheckDone(final boolean bPassed) {
        runOnUiThread(new Runnable() {
            public void run() {
                if(!bPassed) {
                    Log.d(TAG, "Failed to pass md5 check!");
                    File file = new File(mLocalPath);
                    // A failed file is deleted so that onResume will not offer it for resume or
                    // verification again.
                    file.delete();
                    if (!mClickDownload) {
                        showBottomBarControls(false, 0, R.string.ID_DOWNLOAD);
                    } else {
                        startUpdate();
                    }
                } else {
                    Log.d(TAG, "Pass md5 check!");
                    showBottomBarControls(false, R.string.ID_DOWNLOAD_COMPLETE, R.string.ID_INSTALL);
                }
            }
        });
    }

    @Override
    public void onCompletion (File zipFile, File destDirectory) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Installation starts only when the archive contained APKs; otherwise the
                // unzipping message stays on screen.
                if (mUnZipAPKs.size() > 0) {
                    showBottomBarControls(true, R.string.ID_INSTALLING, 0);
                    Log.d(TAG, "install the first one");
                    install();
                }
            }
        });
    }

    @Override
    public void onFailure (File zipFile, File destDirectory) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "Unzip failed");
                // The progress bar stays visible and no button is shown, leaving this screen with
                // no button action.
                showBottomBarControls(true, R.string.ID_UNZIP_ERROR, 0);
            }
        });
    }
}
