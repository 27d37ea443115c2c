package com.melvera.ORV.ResourceDownload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvera.ORV.R;
import com.melvera.ORV.Update.Contents;
import com.melvera.ORV.Update.ContentsList;
import com.melvera.ORV.Update.ListBucketResult;
import com.melvera.ORV.Update.ORVMapsUpdateActivity;
import com.melvera.ORV.Update.UpdateListXMLHandler;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Provider of the Map Bundle: lists the map files of the OTA server's map folder (the same
 * content list MapOTA reads) and returns those missing from the local maps directory, or present
 * there with another length. Map files are used as downloaded, so there is no post process.
 */
public class MapBundleProvider extends BundleProvider {

    private static final String MAPS_SAVE_DIR = "maps";                                 //Directory the map files are downloaded to
    private static final String KEY_SAVED_BUNDLE_VERSION_CODE = "MapBundleVersionChecker.KEY_SAVED_BUNDLE_VERSION_CODE"; //To save key into shared preference
    private static final String TAG = "MapBundleProvider";
    private final List<BundleFile> mUrlList;                                            //List of map files need to be downloaded
    private final File mSavePath;                                                       //Path that map files are downloaded to (DESTINATION_PATH/maps)

    public MapBundleProvider(Context context, File destinationPath) {
        super();
        setContext(context);
        mSavePath = new File(destinationPath, MAPS_SAVE_DIR);
        mUrlList = new ArrayList<BundleFile>();
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; the context is not restored.
     */
    public MapBundleProvider(Parcel in) {
        super();
        mSavePath = (File)in.readSerializable();
        mUrlList = new ArrayList<BundleFile>();
        int urlListCount = in.readInt();
        for (int i = 0; i < urlListCount; i++)
        {
            mUrlList.add((BundleFile)in.readParcelable(getClass().getClassLoader()));
        }
    }

    @Override
    public File getSavePath() {
        return mSavePath;
    }

    @Override
    public DownloadType getType() {
        return DownloadType.MAPS;
    }

    @Override
    public int getTotalFilesCount() {
        return mUrlList.size();
    }

    /**
     * {@inheritDoc}
     *
     * @return the summed length of the listed map files, or -1 if nothing is listed yet
     */
    @Override
    public long getTotalLength() {
        if (mUrlList.isEmpty())
            return -1L;
        long total = 0;
        for (BundleFile file : mUrlList)
        {
            total += file.getLength();
        }
        return total;
    }

    @Override
    public List<BundleFile> getFileList() throws IOException {
        // mUrlList acts as a cache, as in ResourceBundleProvider; an empty result is not cached.
        if (mUrlList.isEmpty())
        {
            final String otaServer = ORVMapsUpdateActivity.getOtaServerAddress(getContext());
            final ContentsList contents = getContentsList(new URL(otaServer + "/" + ORVMapsUpdateActivity.OTA_SERVER_PREFIX + ORVMapsUpdateActivity.SERVER_NEW_MAPS_PATH));
            if (contents != null)
            {
                for (Contents item : contents)
                {
                    final String key = item.getKey();
                    // Folder entries end with '/' and are not files.
                    if (key == null || key.endsWith("/"))
                        continue;
                    final String name = key.substring(key.lastIndexOf('/') + 1);
                    long length;
                    try {
                        length = Long.valueOf(item.getSize());
                    } catch (NumberFormatException e) {
                        length = 0;
                    }
                    final File local = new File(mSavePath, name);
                    if (local.isFile() && local.length() == length)
                        continue;
                    // The ETag of a plain upload is the file's MD5 in quotes.
                    final String md5 = item.getETag() == null ? null : item.getETag().replace("\"", "");
                    mUrlList.add(new BundleFile(name, length, new URL(otaServer + "/" + key), md5));
                }
            }
            Logger.i(TAG, "getFileList found " + mUrlList.size() + " map files to download");
        }
        return mUrlList;
    }

    /**
     * Reads the OTA server's content list; an unreadable list throws, a list that does not parse
     * gives null.
     */
    private ContentsList getContentsList(URL url) throws IOException {
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        try {
            InputStream is = urlConn.getInputStream();
            ListBucketResult result = new UpdateListXMLHandler().parse(is);
            return result == null ? null : result.getContentsList();
        } finally {
            urlConn.disconnect();
        }
    }

    @Override
    public boolean checkForUpdates() throws IOException {
        return !getFileList().isEmpty();
    }

    @Override
    public void cleanupFailedDownloads(List<BundleFile> failedFiles) {
        for (BundleFile file : failedFiles)
        {
            new File(mSavePath, file.getName()).delete();
        }
    }

    @Override
    public boolean requirePostProcess() {
        return false;
    }

    @Override
    public Runnable getPostProcessor() {
        return null;
    }

    @Override
    public int getPostProcessorDescription() {
        return R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_VERIFYING_TEXT;
    }

    @Override
    public int getMessageIDForType(final MessageType type) {
        // A MessageType without a case returns 0.
        int id = 0;
        switch (type)
        {
            case STARTED:
                id = R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_STARTED_TEXT;
                break;
            case STOPPED:
                id = R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_STOPPED_TEXT;
                break;
            case FAILED:
                id = R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_FAILED_TEXT;
                break;
            case FINISHED:
                id = R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_FINISHED_TEXT;
                break;
            case DOWNLOADING:
                id = R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_DOWNLOADING_TEXT;
                break;
            case VERIFYING:
                id = R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_VERIFYING_TEXT;
                break;
        }
        return id;
    }

    @Override
    public int getMessageIDForType(FailedType type) {
        int id;
        switch (type)
        {
            case FAILED_NETWORK_CANNOT_CONNECT:
                id = R.string.ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_CANNOT_CONNECT;
                break;
            case FAILED_NETWORK_LOST:
                id = R.string.ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_LOST;
                break;
            case INSUFFICIENT_STORAGE:
                id = R.string.ID_BUNDLE_DOWNLOAD_ERROR_INSUFFICIENT_STORAGE;
                break;
            default:
                id = getMessageIDForType(MessageType.FAILED);
                break;
        }
        return id;
    }

    @Override
    public String getVersionCheckerSavedKey() {
        return KEY_SAVED_BUNDLE_VERSION_CODE;
    }

    @Override
    public ResourceBundleVersionChecker getBundleVersionChecker() {
        Assert.assertNotNull(getContext());
        return new ResourceBundleVersionChecker(getContext(), this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the Parcel constructor's read order.
        out.writeSerializable(mSavePath);
        out.writeInt(mUrlList.size());
        for (BundleFile item : mUrlList)
        {
            out.writeParcelable(item, flags);
        }
    }

    /**
     * Required by Parcelable. The provider travels inside the download Intent.
     */
    public static final Parcelable.Creator<MapBundleProvider> CREATOR
            = new Parcelable.Creator<MapBundleProvider>() {
        public MapBundleProvider createFromParcel(Parcel in) {
            return new MapBundleProvider(in);
        }

        public MapBundleProvider[] newArray(int size) {
            return new MapBundleProvider[size];
        }
    };
}
