package com.melvera.ORV.Update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.melvera.ORV.Util.OdUtils;
import com.quanotra.AppUtils.ServerURLProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * This class is used to look for kernel updates by
 * parsing an XML list from the OTA server.  If the list
 * cannot be retrieved nothing is checked.
 */
public class KernelUpdateList {
	
	// Logger tag
	private static final String LOG_TAG = "KernelUpdateList";
	
	// OTA service variables
	private String mProductID;
	private String mUpdateURL;
	
	// Android context
	private Context mContext;
	
	/* Stores all preference information */
	private final SharedPreferences mSettings;

    public static final String SETTINGS_KEY_OTAKERNELUPDATE_UPDATE_VERSION = "OTAKernelUpdates.UpdateVersion";
    public static final String SETTINGS_KEY_OTAUPDATES_LAST_KERNEL_VERSION = "OTAUpdates.LastKernelVersion";
    public static final String SETTINGS_KEY_OTAKERNELUPDATE_KERNEL_KEY = "OTAKernelUpdates.KernelKey";
    public static final String SETTINGS_KEY_OTAKERNELUPDATE_KERNEL_ETAG = "OTAKernelUpdates.KernelETag";
    public static final String SETTINGS_KEY_OTAKERNELUPDATE_KERNEL_SIZE = "OTAKernelUpdates.KernelSize";
    public static final String SETTINGS_KEY_OTAKERNELUPDATE_VERSION_INI = "OTAKernelUpdates.Version.Ini";
    public static final String SETTINGS_KEY_OTAKERNELUPDATE_IGNORE_VERSION = "OTAKernelUpdates.IgnoreVersion";
    public static final String KERNEL_POSTFIX = ".zip";


    /**
     * Try to get the version number from the kernel version string
     * @return kernel version number, e.g. "NAVI-PND-R_10_06_G2d1a"
     */

    public String getKernelVersion() {
        return ORVKernelUpdateActivity.getImageVersion(new SystemProperites(mContext).getValue("ro.build.description"));
    }

	public KernelUpdateList(Context context) {
		mContext = context;
		mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		ListBucketResult myListBucketResult = getList();
		if(null != myListBucketResult) {
            ContentsList myContentsList = myListBucketResult.getContentsList();
            checkKernel(myContentsList);
		}
	}
	

    /**
     * This function contacts the server and then tries to
     * build an XML document from the UpdateListXMLHandler
     * class.  All this class information is returned if
     * parsing was successful.
     *
     * @return Parsed list when applicable or null if
     * there was an error.
     */
    private ListBucketResult getList() {
        try {
            String deviceIDString = Build.SERIAL;
            if (OdUtils.isPndHW_V2(mContext))
                deviceIDString = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            mProductID = ((deviceIDString != null) ? deviceIDString.substring(0,5) : "");

            mUpdateURL =  ServerURLProvider.getServerURL(ServerURLProvider.ServerType.OTAServer);

            String requestKernelUpdateList = mUpdateURL + "?prefix=3/" + mProductID;

            Log.i(LOG_TAG, "Requesting kernel update list using " + requestKernelUpdateList);

            java.net.URL myURL = new java.net.URL(requestKernelUpdateList);
            UpdateListXMLHandler myUpdateListXMLHandler = new UpdateListXMLHandler();
            myUpdateListXMLHandler.parse(myURL.openStream());

            return myUpdateListXMLHandler.getParsedList();

        } catch (Exception e) {
            Log.i(LOG_TAG, "getList failed due to " + e);
        }

        return null;
    }

    /**
     * This function looks for the newest kernel software in the list,
     * e.g. NAVI-PND-R_10_02_G2fd0, and stores its keys when it differs
     * from the last found kernel version.
     *
     * This function is called when ever a new update list is available
     * @param fullOTAUpdateList potential source for kernel updates
     */
    private void checkKernel(ContentsList fullOTAUpdateList) {
    	
    	if(null == fullOTAUpdateList || fullOTAUpdateList.isEmpty()) {
            return;
        }
        
        String bestKernelVersion = "";
        String bestVersionKey = "";
        String bestKernelKey = "";
        String updateKey = "";
        String kernelSize = "";
        String kernelETag = "";
        
        Iterator<Contents> iter = fullOTAUpdateList.iterator();
        
        // Identify the best kernel update file ( bestKernelVersion, bestKernelKey )
        for(; iter.hasNext(); ) {
            Contents contents = iter.next();
            updateKey = contents.getKey(); // key example "3/<product-id>/NAVI-PND-R_10_06_G4dbc/install-ti-dm37x-1_0_3.zip"
            String[] tokens = updateKey.split("/"); // e.g. { "3", "<productID>" , "NAVI-PND-R_10_02_G2fd0" , "install-ti-am35x-1_0_30.zip" }

            if((4 == tokens.length) && tokens[0].equals("3") &&
                    tokens[1].equals(mProductID) && (tokens[3].toLowerCase().endsWith(KERNEL_POSTFIX.toLowerCase()))) {

	            // Select the newer (by alias) kernel update, to account: e.g. prefer NAVI-PND-R_10_06 over NAVI-PND-R_10_05
	            if(tokens[2].length() > bestKernelVersion.length()) {
		            bestKernelVersion = tokens[2];
                    bestKernelKey = updateKey;
                    kernelETag = contents.getETag();
                    kernelSize = contents.getSize();
	            } else if(tokens[2].length() == bestKernelVersion.length()) {
	                int res = tokens[2].compareToIgnoreCase(bestKernelVersion);
	            	if(res > 0) {
			            bestKernelVersion = tokens[2];
                        bestKernelKey = updateKey;
                        kernelETag = contents.getETag();
                        kernelSize = contents.getSize();
	            	}
	            }
            }
        }
        
        // Find the version.ini file for md5 check
        if(!bestKernelVersion.equals("")) {
			iter = fullOTAUpdateList.iterator();
			for(; iter.hasNext(); ) {
				Contents contents = iter.next();
				updateKey = contents.getKey();
				String[] tokens = updateKey.split("/"); // e.g. { "3", "109", "NAVI-PND-R_10_02_G2fd0" , "version.ini" } 
				
				if((4 == tokens.length) && tokens[0].equals("3") &&
						   tokens[1].equals(mProductID) &&
						   tokens[3].equalsIgnoreCase("version.ini") &&
						   bestKernelVersion.equals(tokens[2])) {
					bestVersionKey = updateKey;
					break;
				}
			}
		}
        
        
        // If new kernel software found
		String lastKernel = mSettings.getString(SETTINGS_KEY_OTAKERNELUPDATE_UPDATE_VERSION,"");
		Log.d(LOG_TAG, "best kernel version:"+bestKernelVersion+", lastVersion:"+lastKernel+", bestVersionKey:"+bestVersionKey);
        if(!lastKernel.equals(bestKernelVersion)){
            //update download key, etag for later used
            kernelETag = kernelETag.replaceAll("\"","");
            SharedPreferences.Editor edit = mSettings.edit();
            edit.putString(SETTINGS_KEY_OTAKERNELUPDATE_UPDATE_VERSION, bestKernelVersion);
            edit.putString(SETTINGS_KEY_OTAKERNELUPDATE_KERNEL_KEY, bestKernelKey);
            edit.putString(SETTINGS_KEY_OTAKERNELUPDATE_KERNEL_ETAG, kernelETag);
            edit.putString(SETTINGS_KEY_OTAKERNELUPDATE_KERNEL_SIZE, kernelSize);
            edit.putString(SETTINGS_KEY_OTAKERNELUPDATE_VERSION_INI, getVersionfile(bestVersionKey));
            edit.apply();
        }
        
		// Obtain internal kernel version
        String currentKernelVersion = getKernelVersion();
        Log.d(LOG_TAG, "write current kernel version: " + currentKernelVersion);

        // Save internal kernel version
        SharedPreferences.Editor edit = mSettings.edit();
		edit.putString(SETTINGS_KEY_OTAUPDATES_LAST_KERNEL_VERSION,currentKernelVersion);
		edit.apply();
	}
	
	private String getVersionfile(String verkey) {
		String versionFileString = "";
		
		try {
			mUpdateURL =  ServerURLProvider.getServerURL(ServerURLProvider.ServerType.OTAServer);
		
			// The version file path consists of
			// e.g. 3/<product-id>/NAVI-PND-R_10_02_G2fd0/version.ini
			String requestVersionFile = mUpdateURL + verkey;
	
			Log.i(LOG_TAG, "Requesting kernel version.ini using " + requestVersionFile);
	
			java.net.URL myURL = new java.net.URL(requestVersionFile);
	
			versionFileString = readVersionIni(myURL.openStream());
	
            Log.i(LOG_TAG, "version.ini: " + versionFileString);
		
        } catch (Exception e) {
            Log.i(LOG_TAG, "getList failed due to " + e);
        }
		
		return versionFileString;
	}
	
	private String readVersionIni(InputStream source)
    {
        InputStreamReader reader = new InputStreamReader(source);
        BufferedReader buffReader = new BufferedReader(reader);
        String line = "";
        String result = "";
        try
        {
            while ((line = buffReader.readLine()) != null)
            {
                result += line;
            }
        }
        catch (IOException e)
        {
            Log.i(LOG_TAG, "read version.ini failed due to : " + e.getMessage() );
        }
        finally
        {
            try
            {
                source.close();
            }
            catch (IOException e)
            {
                Log.i(LOG_TAG, "close version.ini failed due to : " + e.getMessage() );
            }
        }

        return result;        
    }
}
