/*
 * Defines the abstract description of a downloadable bundle that BundleDownloader works from: its
 * file list, save directory, totals, message ids, post-processing hooks and version checker. It
 * also holds a Context that must be set from outside before any resource lookup. BundleFile
 * describes one entry, either fetched over the network with an expected MD5 or copied from a local
 * path, and both types can be passed through a Parcel.
 */
package com.melvera.ORV.ResourceDownload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvera.ORV.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class BundleProvider implements Parcelable {
    public enum DownloadType {MAPS, RESOURCES}

    /**
     * BundleDownloader returns these ordinals as task results and maps them back with values(), so
     * reordering the constants changes what each result code means.
     */
    public enum FailedType {UNKNOWN, CANCELLED, FAILED_VERIFICATION, FAILED_NETWORK_CANNOT_CONNECT, FAILED_NETWORK_LOST, INSUFFICIENT_STORAGE }

    public enum MessageType {STARTED, STOPPED, FAILED, FINISHED, DOWNLOADING, VERIFYING }

    public interface PostProcessProgressListener {
        void onCompletion();
        void onFailure();
    }

    private Context mContext;

    /**
     * Set through setPostProcessProgressListener. It is protected, so subclasses can reach it to
     * report how post-processing ends.
     */
    protected PostProcessProgressListener mPostProcessProgressListener;

    public Context getContext() {
        return mContext;
    }
    public void setContext(Context context) {
        this.mContext = context;
    }

    public abstract BundleVersionChecker getBundleVersionChecker();

    public abstract String getVersionCheckerSavedKey();

    public abstract int getMessageIDForType(FailedType failedType);

    public abstract int getMessageIDForType(MessageType messageType);

    public abstract int getPostProcessorDescription();

    public abstract File getSavePath();

    public abstract List<BundleFile> getFileList() throws IOException;

    public abstract boolean checkForUpdates() throws IOException;

    public abstract void cleanupFailedDownloads(List<BundleFile> failedDownloads);

    public final void setPostProcessProgressListener(
            PostProcessProgressListener listener) {
        mPostProcessProgressListener = listener;
    }

    public abstract Runnable getPostProcessor();

    public abstract boolean requirePostProcess();

    public abstract DownloadType getType();

    /**
     * BundleDownloader adds a 10% margin to this value when it checks free storage before any
     * transfer.
     */
    public abstract long getTotalLength();

    public abstract int getTotalFilesCount();

    public boolean haveResourcesOnSdCard()
    {
        return false;
    }

    /**
     * Returns the entries of the sd_path string array that exist and are directories. setContext
     * must have been called first, since the Context's resources are read before anything else.
     */
    protected List<File> getSDDirectoryList()
    {
        List<File> sdDirList = new ArrayList<File>();
        String[] arraySdPath = getContext().getResources().getStringArray(R.array.sd_path);

        for (String dirName : arraySdPath){
            File dirFile = new File(dirName);
            if(dirFile.exists() && dirFile.isDirectory())
            {
                sdDirList.add(dirFile);
            }
        }
        return sdDirList;
    }

    /**
     * An entry is local exactly when mPath is non-null. The URL constructor leaves the path null,
     * and the path constructor leaves both the URL and the MD5 null.
     */
    public static class BundleFile implements Parcelable {
        final URL mURL;
        final String mName;
        final long mLength;
        final CharSequence mMD5;
        final String mPath;//path used for SDCARD

        public BundleFile(String name, long length, URL url, CharSequence md5) {
            this.mName = name;
            this.mLength = length;
            this.mURL = url;
            this.mPath = null;
            this.mMD5 = md5;
        }

        public BundleFile(String name, long length, String path)
        {
            this.mName = name;
            this.mLength = length;
            this.mURL = null;
            this.mPath = path;
            this.mMD5 = null;
        }

        public boolean isOnDisk()
        {
            return (mPath != null);
        }

        public URL getURL() {
            return mURL;
        }

        public String getPath() {
            return mPath;
        }


        public String getName() {
            return mName;
        }

        public long getLength() {
            return mLength;
        }

        public CharSequence getMD5() {
            return mMD5;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(this.mName);
            out.writeLong(this.mLength);
            out.writeSerializable(this.mURL);
            out.writeString(this.mPath);
            out.writeString(String.valueOf(this.mMD5));
        }

        public BundleFile(Parcel in) {
            this.mName = in.readString();
            this.mLength = in.readLong();
            this.mURL = (URL) in.readSerializable();
            this.mPath = in.readString();
            this.mMD5 = in.readString();
        }

        public static final Parcelable.Creator<BundleFile> CREATOR = new Parcelable.Creator<BundleFile>() {
            public BundleFile createFromParcel(Parcel in) {
                return new BundleFile(in);
            }

            public BundleFile[] newArray(int size) {
                return new BundleFile[size];
            }
        };
    }
}
