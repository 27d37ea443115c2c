/*
 * Downloads one file from an HTTP URL into a local path on whatever thread runs it, resuming from
 * the length of any file already at that path. Callers set the URL, file name, expected size and
 * listener before run. run calls download, retries once with the extension's letter case swapped
 * when the failure looks like a wrong file name, and then reports termination. Progress is shared
 * with other threads through synchronized getters for bytes downloaded and skipped, and through a
 * stop flag that ends the skip and read loops between chunks.
 */
package com.melvera.ORV.Update;

import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class OTADownloadThread implements Runnable {

    private String TAG = "OTADownloadThread";
    private OTADownloadThreadListener mDownloadListener;

    /* milliseconds */
    private int mDeltaTime = 1000;
    private String mURL;
    /**
     * Expected length in bytes; zero or negative means unknown, and the read loop then runs to end
     * of stream.
     */
    private long mFileSize;
    private String mFilename;

    /**
     * Used for both the connect and the read timeout, so a stall this long in either raises
     * SocketTimeoutException.
     */
    private int TIMEOUT  = 90000; /* 90 seconds.*/
    private long mDownloaded = 0;
    private long mSkipped = 0;

    /**
     * Checked between skip and read calls, so a stop takes effect after the current chunk;
     * download resets it to false on entry, so a stop requested before that point is discarded.
     */
    private boolean mStopNow = false;

    public void setDownloadThreadListener(OTADownloadThreadListener newListener) {
        mDownloadListener = newListener;
    }

    public void setFilename(String newFilename) {
        mFilename = newFilename;
    }

    public void setURL(String newURL) {
        mURL = newURL;
    }

    /**
     * For example, 150,000,000 bytes exceeds the 100,000,000 threshold, so progress updates come
     * at most every 2 seconds instead of every second.
     */
    public void setFileSize(long filesize) {
        mFileSize = filesize;
        /* Report progress less often for large files */
        if(mFileSize > (100 * 1000 * 1000)) {
            mDeltaTime = 1000*2;
        }
    }

    public synchronized void setStopNow(boolean newValue) {
        mStopNow = newValue;
    }

    public synchronized boolean getStopNow() {
        return mStopNow;
    }

    public synchronized void setDownloadedSize(long newSize) {
        mDownloaded = newSize;
    }

    public synchronized long getDownloadedSize() {
        return mDownloaded;
    }

    public synchronized void setSkippedSize(long newSize) {
        mSkipped = newSize;
    }

    public synchronized long getSkippedSize() {
        return mSkipped;
    }

    /**
     * MightFileNameError makes run retry with a different extension case; Error and Success end
     * the attempt.
     */
    private enum DownStatus {
        Success,
        Error,
        MightFileNameError
    }

    /**
     * A stop request ends the loops without changing the status, so Success alone does not mean
     * the whole file arrived.
     */
    private DownStatus download() {

        DownStatus status = DownStatus.Success;

        HttpURLConnection or = null;
        BufferedInputStream ir = null;
        BufferedOutputStream ow = null;
        FileOutputStream os = null;

        mDownloaded = 0;
        mSkipped = 0;

        setStopNow(false);

        try {
            URL url = new URL(mURL);

            or = (HttpURLConnection) url.openConnection();

            // An existing file's length becomes the resume point; its bytes are kept and new data
            // is appended after them.
            File fl = new File(mFilename);
            if (fl.exists()){
                setDownloadedSize(fl.length());
                Log.d(TAG,"Download from "+ mDownloaded);
            }

            or.setReadTimeout(TIMEOUT);
            or.setConnectTimeout(TIMEOUT);
            or.setDoInput(true);

            // The response is read from its first byte, so the part already on disk has to be
            // skipped before anything is written.
            ir = new BufferedInputStream(or.getInputStream());

            long skipped = 0;

            /* Resume: skip the part that is already on disk */
            if (mDownloaded > 0) {
                // skip may move fewer bytes than asked, so this loops until the gap is closed; for
                // example, 5000 bytes on disk might take skips of 4096 and 904.
                while (mDownloaded > skipped && (!getStopNow())) {
                    long skipNow = ir.skip(mDownloaded - skipped);
                    // A zero skip is treated as failure: the stream is closed and nulled here so
                    // the finally block does not close it again, and nothing is written.
                    if (0 == skipNow) {
                        status = DownStatus.Error;
                        or.disconnect();
                        ir.close();
                        ir = null;
                        break;
                    }
                    skipped += skipNow;
                    setSkippedSize(skipped);
                    mDownloadListener.onDownloadSkip();
                }
                if (status == DownStatus.Error) {
                    Log.d(TAG, "Failed to skip (" + skipped + "/" + mDownloaded + ")");
                } else {
                    Log.d(TAG, "total skip=" + skipped);
                }
            }

            if (status != DownStatus.Error) {
                // With nothing on disk the file is truncated; otherwise new bytes are appended
                // after the resumed part.
                if (getDownloadedSize() == 0) {
                    os = new FileOutputStream(mFilename, false);
                } else {
                    os = new FileOutputStream(mFilename, true);
                }
                ow = new BufferedOutputStream(os,1024);

                byte[] data = new byte[1024];
                long currentTime,nextUpdateTime;
                nextUpdateTime = SystemClock.uptimeMillis() + mDeltaTime;

                int bytesRead = 0;

                while (bytesRead != -1 && !getStopNow()) {

                    // Stops once the known size is reached, even if the server sends more; with
                    // the size unknown it reads until read returns -1.
                    if ((mFileSize <= 0) || (getDownloadedSize() < mFileSize)) {
                        bytesRead = ir.read(data, 0, 1024);
                        if (bytesRead > 0) {
                            ow.write(data, 0, bytesRead);
                            setDownloadedSize(getDownloadedSize()+ bytesRead);
                            if (mDownloadListener != null) {
                                currentTime = SystemClock.uptimeMillis();
                                // With mDeltaTime at 1000, chunks arriving between updates only
                                // raise the counter, so at most one onDownloadUpdate fires per
                                // second.
                                if (currentTime >= nextUpdateTime) {
                                    nextUpdateTime = currentTime + mDeltaTime;
                                    mDownloadListener.onDownloadUpdate();
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
                ow.flush();
                // Forces the written bytes to the storage device before returning, so the file
                // length seen by a later resume matches what was written.
                os.getFD().sync();
            }
        }catch (SocketTimeoutException e) {
            Log.d(TAG,"time out error: " + e.getMessage());
            status = DownStatus.Error;
        } catch (Exception e) {
            Log.d(TAG,"error: " + e.getMessage());
            // An exception whose message is exactly the URL is taken as a sign that the file name
            // may be wrong, which triggers the case-swap retry in run.
            if (e.getMessage() != null && e.getMessage().equals(mURL)) {
                status = DownStatus.MightFileNameError;
            } else {
                status = DownStatus.Error;
            }
        } finally {
            // Runs on every path; close failures are ignored so they cannot replace the status
            // already computed.
            if (or != null) {
                or.disconnect();
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException e) {
                }
            }
            if (ow != null) {
                try {
                    ow.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }

        return status;
    }

    @Override
    public void run() {
        DownStatus ret;

        ret = download();

        /* Retry with the letter case of the file extension switched.*/
        if (ret == DownStatus.MightFileNameError) {
            int ind = mURL.lastIndexOf(".");
            // For example, a URL ending in .zip becomes one ending in .ZIP; if the extension is
            // already upper case the result equals the URL, so the lower-case form is used
            // instead.
            String newURL = mURL.substring(0,ind) + mURL.substring(ind, mURL.length()).toUpperCase();
            if (newURL.equals(mURL)) {
                newURL = mURL.substring(0,ind) + mURL.substring(ind, mURL.length()).toLowerCase();
            }
            mURL = newURL;
            Log.d(TAG, "retry to download " + mURL);
            // The retry's status is not kept; either way the listener below is told the download
            // has ended.
            download();
        }
        Log.d(TAG, "Will call onDownloadTerminated!");
        // onDownloadTerminated fires once per run, on success, failure or stop alike.
        if (mDownloadListener != null) {
            mDownloadListener.onDownloadTerminated();
        } else {
            Log.d(TAG, "mDownloadListener is null!");
        }
    }
}
