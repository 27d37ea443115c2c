/*
 * Runs a bundle download as an Android AsyncTask. On a background thread it asks the
 * BundleProvider for its file list and checks free storage against the bundle size plus a margin.
 * It then fetches each file into the provider's save directory, either by copying it from a local
 * path or by a resumable HTTP download. A second pass hashes each network-sourced file with MD5
 * and compares it with the expected sum. Progress is kept in shared fields and pushed through
 * publishProgress to the listener on the caller thread, and the Integer result is either
 * FINISH_UNINTERRUPTED_CODE or a FailedType ordinal that onPostExecute maps back to a listener
 * callback.
 */
package com.melvera.ORV.ResourceDownload;

import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import com.melvera.ORV.ResourceDownload.BundleProvider.BundleFile;
import com.melvera.ORV.ResourceDownload.BundleProvider.FailedType;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.NetworkConnectivity.AllowedNetworks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import static com.melvera.ORV.ResourceDownload.BundleProvider.FailedType.CANCELLED;
import static com.melvera.ORV.ResourceDownload.BundleProvider.FailedType.FAILED_NETWORK_CANNOT_CONNECT;
import static com.melvera.ORV.ResourceDownload.BundleProvider.FailedType.FAILED_NETWORK_LOST;
import static com.melvera.ORV.ResourceDownload.BundleProvider.FailedType.FAILED_VERIFICATION;
import static com.melvera.ORV.ResourceDownload.BundleProvider.FailedType.INSUFFICIENT_STORAGE;
import static com.melvera.ORV.ResourceDownload.BundleProvider.FailedType.UNKNOWN;
import static com.quanotra.SmartEco.Util.NetworkConnectivity.determineConnectivity;

/**
 * The URL parameters passed to execute are never read; the work list comes from the provider.
 * Progress values are Integer arrays whose layout is set by doPublishUpdate and read by
 * onProgressUpdate.
 */
public final class BundleDownloader extends AsyncTask<URL, Integer, Integer> {
    private static final String TAG = "BundleDownloader";

    /**
     * Source-type codes sent as the last progress value, so the listener can tell a local copy
     * from a network download.
     */
    public static final int BUNDLE_SOURCE_TYPE_LOCALLY = 5;
    public static final int BUNDLE_SOURCE_TYPE_NETWORK = 6;

    // Progress update modes:
    private static final int PROGRESS_UPDATE_MODE_DOWNLOADING = 1;  // downloading file
    private static final int PROGRESS_UPDATE_MODE_VERIFYING = 2;    // verifying file integrity


    /**
     * Result for success; it is negative, so it cannot clash with any FailedType ordinal, since
     * those start at zero.
     */
    private static final int FINISH_UNINTERRUPTED_CODE = -1;

    private static final int DOWNLOAD_TIMEOUT_MILLIS = 1000 * 60;
    /**
     * Minimum gap between progress publications during a copy or download, which limits callbacks
     * to about five per second.
     */
    private static final long PUBLISH_UPDATE_TIME_MILLIS = 200;

    /**
     * Extra fraction of the bundle size that must be free: a 1,000,000 byte bundle needs 1,100,000
     * bytes before the bytes already downloaded are subtracted.
     */
    private static final float AVAILABLE_STORAGE_SLACK = 0.1f;

    private final ProgressUpdateListener mProgressUpdateListener;
    private final BundleProvider mBundleProvider;
    private final AllowedNetworks mAllowedNetworks;
    private final ConnectivityManager mConnectivityManager;
    private final String mDownloadDirectory;
    /**
     * Files that failed to copy, download or verify. They are handed to the provider for cleanup
     * when doInBackground ends, and any entry turns an otherwise normal finish into
     * FAILED_VERIFICATION.
     */
    private final List<BundleFile> mFailedDownloads = new ArrayList<BundleFile>();


    /**
     * Shared progress state written by the background thread and read by doPublishUpdate; the file
     * counts are whole files, while the current-file values are in kilobytes.
     */
    private int mTotalFilesProgress;
    private int mTotalFilesCount;
    private int mCurrentFileProgress;
    private int mCurrentFileLength;
    private int mSourceType ;

    /* The current progress update mode. */
    private int mCurrentMode = PROGRESS_UPDATE_MODE_DOWNLOADING;



    /**
     * The save directory must exist or be creatable. mkdirs returns false when the directory
     * already exists, so isDirectory decides whether that false is a problem.
     */
    public BundleDownloader(BundleProvider bundleProvider,
                            ProgressUpdateListener progressListener,
                            AllowedNetworks allowedNetworks,
                            ConnectivityManager connectivityManager
                            ) throws FileNotFoundException {
        final File downloadDirectory = bundleProvider.getSavePath();
        if (!downloadDirectory.mkdirs() && !downloadDirectory.isDirectory()) {
            throw new FileNotFoundException(downloadDirectory + " is unusable");
        }
        mDownloadDirectory = downloadDirectory.getAbsolutePath();
        mProgressUpdateListener = progressListener;
        mBundleProvider = bundleProvider;
        mAllowedNetworks = allowedNetworks;
        mConnectivityManager = connectivityManager;

        // The provider is already dereferenced above, so a null provider fails at getSavePath
        // before this check is reached.
        Assert.assertNotNull(mBundleProvider);
        Assert.assertNotNull(mProgressUpdateListener);
        Assert.assertNotNull(mAllowedNetworks);
        Assert.assertNotNull(mConnectivityManager);
    }

    /**
     * Notifies the caller thread of the current progress.
     */
    public synchronized void doPublishUpdate() {
        // Downloading mode publishes six values: mode, files done, file count, current file
        // kilobytes, current file length in kilobytes and source type. Verifying mode publishes
        // only the first three, which is all onProgressUpdate reads in that mode.
        switch (mCurrentMode) {
        case PROGRESS_UPDATE_MODE_DOWNLOADING:
            publishProgress(mCurrentMode, mTotalFilesProgress, mTotalFilesCount,
                    mCurrentFileProgress, mCurrentFileLength, mSourceType);
            break;
        case PROGRESS_UPDATE_MODE_VERIFYING:
            publishProgress(mCurrentMode, mTotalFilesProgress, mTotalFilesCount);
            break;
        }
    }

    public BundleProvider getProvider() {
        return mBundleProvider;
    }

    @Override
    protected void onPreExecute() {
        mProgressUpdateListener.onStarted();
    }

    @Override
    protected Integer doInBackground(URL... params) {
        String oldThreadName = Thread.currentThread().getName();
        // Renames the worker thread after the bundle type so its log lines can be told apart; the
        // finally block restores the old name.
        Thread.currentThread().setName(String.format("%s.%s", TAG, mBundleProvider.getType()));
        try {
            List<BundleFile> urlList;
            try {
                urlList = mBundleProvider.getFileList();
            } catch (Exception e) {
                Logger.e(TAG, "Failed to get urls. ", e);
                // A failed list fetch is reported as a connection failure only when no allowed
                // network is available; otherwise the cause is reported as unknown.
                if(!determineConnectivity(mAllowedNetworks, mConnectivityManager)) {
                    return FAILED_NETWORK_CANNOT_CONNECT.ordinal();
                } else {
                    return UNKNOWN.ordinal();
                }
            }

            final long totalSizeRequired = (long)(mBundleProvider.getTotalLength() * (1 + AVAILABLE_STORAGE_SLACK));

            Logger.i(TAG, "Total storage required for bundle: " + totalSizeRequired);

            final long downloadedSize = directorySize(new File(mDownloadDirectory));

            Logger.i(TAG, "Already downloaded size: " + downloadedSize);

            final StatFs stat = new StatFs(mDownloadDirectory);
            // Both values are cast to long before multiplying, so large volumes do not overflow
            // int.
            final long diskStorageAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
            Logger.i(TAG, "Available storage: " + diskStorageAvailable);
            // Files already in the directory count toward the requirement. With 1,100,000 bytes
            // required and 300,000 already present, more than 800,000 bytes must be available, or
            // the task stops before any transfer.
            if (diskStorageAvailable <= totalSizeRequired - downloadedSize) {
                return INSUFFICIENT_STORAGE.ordinal();
            }

            mTotalFilesCount = mBundleProvider.getTotalFilesCount();
            int filesProcessed = 0;
            mCurrentMode = PROGRESS_UPDATE_MODE_DOWNLOADING;
            for (BundleFile bundleFile: urlList) {
                // Cancellation is checked before and after each file, so a cancel takes effect
                // between files; downloadFile also stops reading partway through a file.
                if (isCancelled()) return CANCELLED.ordinal();

                if(bundleFile.isOnDisk()) {
                    mSourceType = BUNDLE_SOURCE_TYPE_LOCALLY;
                } else {
                    mSourceType = BUNDLE_SOURCE_TYPE_NETWORK;
                }

                URL url = bundleFile.getURL();
                String outputName = bundleFile.getName();
                long expectedSize = bundleFile.getLength();
                // Lengths are sent to the listener in kilobytes, so a 5,000,000 byte file reports
                // 4882.
                mCurrentFileLength = (int) (expectedSize / 1024);
                String outputPath;
                try {
                    // A name that resolves outside the save directory is recorded as a failure and
                    // skipped, rather than ending the task.
                    outputPath = outputPathFor(outputName);
                } catch (IOException e) {
                    Logger.e(TAG, "Invalid file name: " + outputName, e);
                    mFailedDownloads.add(bundleFile);
                    continue;
                }
                File outputFile = new File(outputPath);
                // A file already present with exactly the expected size counts as done and is not
                // fetched again, which lets an interrupted run pick up where it stopped.
                if (outputFile.exists() && outputFile.length() == expectedSize) {
                    Logger.d(TAG, "Already downloaded: " + outputFile.getName() + " [" + expectedSize + "]");
                } else {
                    try {
                        if(bundleFile.isOnDisk()) {
                            // A local copy whose final size differs from the expected length is
                            // recorded as failed, but the loop goes on.
                            if (!copyFileFromSDCard(bundleFile.getLength(), bundleFile.getName(), bundleFile.getPath())) {
                                mFailedDownloads.add(bundleFile);
                            }
                        } else {
                            downloadFile(url, expectedSize, outputPath);
                        }
                    } catch (FileNotFoundException e) {
                        Logger.e(TAG, "File not found", e);
                        mFailedDownloads.add(bundleFile);
                    } catch (SocketTimeoutException e) {
                        Logger.w(TAG, "Timed out", e);
                        return FAILED_NETWORK_LOST.ordinal();
                    } catch (SocketException e) {
                        Logger.e(TAG, "Failed to connect", e);
                        return FAILED_NETWORK_CANNOT_CONNECT.ordinal();
                    } catch (IOException e) {
                        Logger.e(TAG, "Error downloading file", e);
                        // Other I/O errors count as a lost network only when no allowed network
                        // remains.
                        if(!determineConnectivity(mAllowedNetworks, mConnectivityManager)) {
                            return FAILED_NETWORK_LOST.ordinal();
                        } else {
                            return UNKNOWN.ordinal();
                        }
                    }
                }
                if (isCancelled()) return CANCELLED.ordinal();
                // Every file that reaches this point counts as processed, including one just
                // marked as failed.
                filesProcessed ++;
                mTotalFilesProgress = filesProcessed;
                doPublishUpdate();
            }

            /* Verification step: */
            filesProcessed = 0;
            // Progress restarts at zero for the second pass. One update is published at once, so
            // the listener switches to verify mode before the first hash.
            mTotalFilesProgress = 0;
            mCurrentMode = PROGRESS_UPDATE_MODE_VERIFYING;
            doPublishUpdate();
            for (BundleFile bundleFile: urlList) {
                if (isCancelled()) return CANCELLED.ordinal();

                String outputPath;
                try {
                    outputPath = outputPathFor(bundleFile.getName());
                } catch (IOException e) {
                    // A name rejected by outputPathFor was already recorded as failed during the
                    // download pass, so it is only logged here.
                    Logger.w(TAG, "Skipped verification: " + bundleFile.getName());
                    continue;
                }
                // Only network files carry an MD5. Files copied from a local path have a null sum
                // and were checked by size during the copy instead.
                if (!bundleFile.isOnDisk() && !verifyDownload(outputPath, bundleFile.getMD5())) {
                    mFailedDownloads.add(bundleFile);
                    Logger.w(TAG, "Failed verification: " + outputPath);
                }
                Logger.v(TAG, "Verified: " + outputPath);

                if (isCancelled()) return CANCELLED.ordinal();

                filesProcessed ++;
                mTotalFilesProgress = filesProcessed;
                doPublishUpdate();
            }

        } finally {
            /* Cleanup step: */
            if (!mFailedDownloads.isEmpty()) {
                // The provider removes the failed files whichever way the task ended.
                mBundleProvider.cleanupFailedDownloads(mFailedDownloads);

                // A return from finally replaces any earlier return value. So unless the task was
                // cancelled, a run with failures yields FAILED_VERIFICATION even when an exception
                // path had returned a network code; a cancelled run keeps CANCELLED.
                if (!isCancelled()) {
                    return FAILED_VERIFICATION.ordinal();
                }
            }
            Thread.currentThread().setName(oldThreadName);
        }

        return FINISH_UNINTERRUPTED_CODE;
    }

    /**
     * Copies the file in 1 KB chunks and publishes kilobyte progress at most every
     * PUBLISH_UPDATE_TIME_MILLIS. The timer starts at zero, so the first chunk always triggers an
     * update.
     */
    private void copy(File srcFile,File destFile) throws IOException{

        InputStream in = new FileInputStream(srcFile);
        OutputStream out = new FileOutputStream(destFile);
        long updateTimeMillis = 0;

        byte[] buf = new byte[1024];
        int len;
        int savedLength = 0;
        while ((len = in.read(buf)) > 0) {
            final long t = System.currentTimeMillis();
            savedLength += len;
            if (t - updateTimeMillis >= PUBLISH_UPDATE_TIME_MILLIS) {
                mCurrentFileProgress = savedLength / 1024;
                updateTimeMillis = t;
                doPublishUpdate();
            }
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
    /**
     * Copies the file at the given path into the save directory. It reports success only when the
     * copy's length equals fileSize, and a path that is not a regular file returns false without
     * copying.
     */
    private boolean copyFileFromSDCard(long fileSize, String fileName, String fullPathWithName) throws IOException{

        File srcFile = new File(fullPathWithName);
        if(srcFile.isFile())
        {
            File destFile = new File(outputPathFor(fileName));
            copy(srcFile,destFile);
            if (fileSize == destFile.length()){
                return true;
            }
        }

        return false;
    }
    /**
     * Looks through the top level of external storage for a regular file with this name and copies
     * it. It returns false if no such file is found or the copied size differs from fileSize.
     */
    private boolean copyFileFromSDCard(long fileSize, String fileName) throws IOException{

        File[] srcFiles;
        File sdcard = Environment.getExternalStorageDirectory();
        srcFiles = sdcard.listFiles();
        for (File file : srcFiles) {
            if (file.isFile() && fileName.equals(file.getName())) {

                String outputPath = outputPathFor(fileName);
                File destFile = new File(outputPath);
                copy(file,destFile);
                if (fileSize ==  destFile.length()){
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Resolves the name against the canonical save directory and rejects any result that is not
     * strictly inside it, such as "../x" or the directory itself. The path returned is built from
     * the stored directory string, not the canonical one.
     */
    private String outputPathFor(String name) throws IOException {
        final File base = new File(mDownloadDirectory).getCanonicalFile();
        final File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new FileNotFoundException(name + " is outside " + mDownloadDirectory);
        }
        return mDownloadDirectory + "/" + name;
    }

    /**
     * Downloads into fullPath, resuming from the current file length: with 40,000 of 100,000 bytes
     * on disk it sends "bytes=40000-" and appends. It returns the local length, which is returned
     * at once when the file already has expectedSize bytes.
     */
    private long downloadFile(URL url, long expectedSize, String fullPath) throws IOException {

        File outputFile = new File(fullPath);
        long localFileLength = 0;
        if (outputFile.exists()) {
            localFileLength = outputFile.length();
        }
        if (expectedSize == localFileLength) {
            Logger.d(TAG, "Already downloaded: " + outputFile.getName() + " [" + expectedSize + "]");
            return localFileLength;
        }

        HttpURLConnection connection = null;
        BufferedInputStream bis = null;

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        int x = 0;
        long updateTimeMillis = 0;
        try {
            connection = (HttpURLConnection) url.openConnection();

            // The range is always sent and starts at 0 for a fresh file.
            connection.setRequestProperty   ("Range", "bytes=" + localFileLength + "-");
            connection.setReadTimeout(DOWNLOAD_TIMEOUT_MILLIS);
            connection.setConnectTimeout(DOWNLOAD_TIMEOUT_MILLIS);
            connection.setDoInput(true);
            connection.setDoOutput(false);

            // A fresh file is opened for overwrite and a partial one for append, so the bytes from
            // the ranged response follow what is already on disk.
            if (localFileLength == 0) {
                Logger.d(TAG, "Downloading: " + outputFile.getName() + " [" + expectedSize + "]");
                fos = new FileOutputStream(fullPath);
            } else {
                Logger.i(TAG, "Resuming: " + outputFile.getName() + " [" + (expectedSize - localFileLength) + " left]");
                fos = new FileOutputStream(fullPath, true);
            }
            bos = new BufferedOutputStream(fos, 1024);
            bis = new BufferedInputStream(connection.getInputStream(), 1024);

            final byte[] data = new byte[1024];
            // Unlike copy, this timer starts now, so the first progress update comes only after
            // PUBLISH_UPDATE_TIME_MILLIS.
            updateTimeMillis = System.currentTimeMillis();
            // The loop ends at end of stream or on cancellation; a cancelled download leaves a
            // partial file that the next run resumes.
            while (x != -1 && !isCancelled()) {
                x = bis.read(data, 0, 1024);
                if (x > 0) {
                    bos.write(data, 0, x);
                    localFileLength += x;

                    final long t = System.currentTimeMillis();
                    if (t - updateTimeMillis >= PUBLISH_UPDATE_TIME_MILLIS) {
                        mCurrentFileProgress = (int) (localFileLength / 1024);
                        updateTimeMillis = t;
                        doPublishUpdate();
                    }
                }
            }
        } finally {
            // Each close is attempted separately and its failure ignored, so one failing close
            // does not skip the rest.
            if (connection != null) connection.disconnect();
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        return localFileLength;
    }

    /**
     * Hashes the file with MD5 and compares the lowercase hex string with md5sum. Any exception,
     * including a missing file, counts as a failed verification.
     */
    private boolean verifyDownload(String file, CharSequence md5sum) {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] buffer = new byte[8192];
            int len;
            while ((len = bis.read(buffer)) > 0 && !isCancelled()) {
                digest.update(buffer, 0, len);
            }
            final byte[] md5 = digest.digest();
            final StringBuffer hex = new StringBuffer();
            for (byte i : md5) {
                String s = Integer.toHexString(0xFF & i);
                // Pads each byte to two hex digits: byte 0x0A gives "a", which becomes "0a".
                while (s.length() < 2) {
                    s = "0" + s;
                }
                hex.append(s);
            }

            return hex.toString().equals(md5sum);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to verify download: " + file, e);
            return false;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        switch (progress[0]) {
            case PROGRESS_UPDATE_MODE_DOWNLOADING:
                mProgressUpdateListener.onDownloadProgressUpdated(
                        progress[1], progress[2], progress[5]);
                mProgressUpdateListener.onCurrentFileProgressUpdated(
                        progress[3], progress[4], progress[5]);
                break;
            case PROGRESS_UPDATE_MODE_VERIFYING:
                mProgressUpdateListener.onVerifyProgressUpdated(
                        progress[1], progress[2]);
                break;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        Logger.i(TAG, "Result: " + result);
        if (result == FINISH_UNINTERRUPTED_CODE) {
            mProgressUpdateListener.onFinished(false);
        } else {
            FailedType failedType = FailedType.values()[result];
            switch (failedType) {
                case UNKNOWN:
                case FAILED_VERIFICATION:
                case FAILED_NETWORK_CANNOT_CONNECT:
                case FAILED_NETWORK_LOST:
                case INSUFFICIENT_STORAGE:
                    mProgressUpdateListener.onFailed(failedType);
                    break;
                default:
                    mProgressUpdateListener.onFinished(failedType == FailedType.CANCELLED);
                    break;
            }
        }
    }

    @Override
    protected void onCancelled() {
        Logger.d(TAG, "Cancelled");
        mProgressUpdateListener.onFinished(true);
    }

    /**
     * Sums file lengths recursively beneath dir, and returns 0 when dir does not exist.
     */
    private static long directorySize(File dir) {
        long result = 0;
        if(dir.exists()) {
            // iterate all files/folders in the current directory
            for(File f : dir.listFiles()) {
                if(f.isDirectory()) {
                    result += directorySize(f);
                } else {
                    result += f.length();
                }
            }
        }

        return result;
    }

    /**
     * Callbacks delivered on the caller thread. Both the overall progress and the current-file
     * progress carry the BUNDLE_SOURCE_TYPE code of the file being worked on, and current-file
     * sizes are in kilobytes.
     */
    public interface ProgressUpdateListener {
        void onStarted();
        void onDownloadProgressUpdated(int progress, int total, int sourceType);
        void onVerifyProgressUpdated(int progress, int total);
        void onCurrentFileProgressUpdated(int progress, int total, int sourceType);
        void onFinished(boolean cancelled);
        void onFailed(BundleProvider.FailedType failedType);
    }

}
