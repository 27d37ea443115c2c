/*
 * Looks for a newer software package on the OTA server as soon as it is constructed, doing the
 * network fetch on the constructing thread. getList builds a listing URL from the device map
 * prefix and the app's major and minor version, and UpdateListXMLHandler parses the response into
 * a ListBucketResult. parseListGotfromWeb decodes a version from each entry name, keeps the
 * highest one above the installed version, and saves it through UpdateInfoSaver. Any failure while
 * fetching is logged, and nothing is saved.
 */
package com.melvera.ORV.Update;

import android.content.Context;
import android.util.Log;

import com.melvera.ORV.MainEngineServiceParams;
import com.melvera.ORV.ResourceDownload.BundleVersionChecker;
import com.quanotra.AppUtils.ServerURLProvider;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoftwareOTA {
    private static final String TAG = "SoftwareOTA";
    private final int mApplicationVersion;
    private final String mOTAurl;
    private final Context mContext;

    public SoftwareOTA(Context context) {
        mContext = context;
        mApplicationVersion = BundleVersionChecker.getApplicationVersionCode(mContext);
        mOTAurl = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.OTAServer);
        checkNewSW();
    }

    private ListBucketResult getList() {
        try {
            String deviceID = MainEngineServiceParams.getInstance().getMapID();
            // The first four characters of the map ID form a path segment; without an ID the
            // segment is empty.
            String mapPrefix = deviceID != null ? deviceID.substring(0, 4) : "";
            // Version codes pack major*1000000 + minor*10000 + sub, so version 1020003 yields the
            // prefix part 1_02.
            String urlString = mOTAurl + "?prefix=1/"+mapPrefix+"/" +
                    String.format("%d_%02d",mApplicationVersion / 1000000,
                            (mApplicationVersion / 10000) % 100);
            URL updateListURL = new URL(urlString);
            UpdateListXMLHandler myUpdateListXMLHandler = new UpdateListXMLHandler();

            myUpdateListXMLHandler.parse(updateListURL.openStream());

            /* get parsed ZIP file list */
            return myUpdateListXMLHandler.getParsedList();
        }catch(Exception e) {
            Log.i(TAG,"getList failed due to " + e);
            return null;
        }
    }

    private void checkNewSW() {
        ListBucketResult rawdata = getList();
        if(rawdata != null)
            parseListGotfromWeb(rawdata);
    }

    private void parseListGotfromWeb(ListBucketResult updateList) {
        ContentsList filteredList;
        UpdateInfoSaver.UpdateInfo newUpdateInfo = null;

        filteredList = updateList.getContentsList();

        /* Check the format of the version for the string
         * which is in the format similar like following
         * MAGD0372_001_00_01.zip, MAGD0372_002_00_03.zip, etc.
         * OTA200/MAGD0372_001_00_01.zip
         * OTA200/MAGD0372_001_00_03.zip
         */
        Pattern pattern = Pattern.compile("(\\S+)_(\\d+)_(\\d+)_(\\d+).zip");

        // Starts at the installed version, so only strictly newer entries are kept, and
        // newUpdateInfo stays null unless one is found.
        int bestVersion = mApplicationVersion;
        int Major=0, Minor=0, Sub=0;
        long size = 0;

        if (filteredList == null || filteredList.isEmpty()) {
            return;
        }

        boolean validDecode;

        for (Contents item : filteredList) {

            String updateKey = item.getKey();

            Matcher m = pattern.matcher(updateKey);

            // Groups 2 to 4 are the last three numeric fields before .zip; MAGD0372_001_00_01.zip
            // gives 1, 0 and 1.
            if (m.find() && m.groupCount() == 4) {
                validDecode = true;
                try {
                    Major = Integer.valueOf(m.group(2));
                    Minor = Integer.valueOf(m.group(3));
                    Sub = Integer.valueOf(m.group(4));
                    size = Long.valueOf(item.getSize());
                } catch (NumberFormatException e) {
                    validDecode = false;
                }

                if (validDecode == false) {
                    continue;
                }

                // Uses the same packing as the installed version code: 1, 0 and 1 give 1000001,
                // which compares directly with mApplicationVersion.
                int Version = Major*1000000 + Minor*10000 + Sub;

                if (Version > bestVersion) {
                    // The download URL is the server URL followed by the entry key.
                    newUpdateInfo = new UpdateInfoSaver.UpdateInfo(Version,
                            item.getLastModified(),
                            "",
                            item.getETag(),
                            mOTAurl + item.getKey(),
                            size);
                    bestVersion = Version;
                }
            }
        }
        // This is true only if some entry beat the installed version, which also means
        // newUpdateInfo was set.
        if (mApplicationVersion < bestVersion) {
            UpdateInfoSaver updateInfoSaver = new UpdateInfoSaver(mContext);
            updateInfoSaver.save(newUpdateInfo);
            Log.d(TAG, "The updateInfo (" + bestVersion +") has saved.");
        }
    }
}
