/*
 * Builds and owns the search and storage services one session uses: a DeviceInstance, an optional
 * HybridClient and one of two Mapsafe backends. The constructor logs and swallows device or hybrid
 * creation errors, which leaves those fields null. It then always attempts Mapsafe setup: the
 * legacy Mapsafe object when mUseLegacyMapsafeApi is set, otherwise a MapsafeWrapper over a
 * versioned database file. getMapsafe adapts whichever backend exists to StorageStore, and destroy
 * tears everything down with the device last.
 */
package com.quanotra.EML.Searching;

import android.content.Context;
import android.util.Log;

import com.quarerex.mapsafe.api.Mapsafe;
import com.cm.cmt.DeviceException;
import com.cm.cmt.DeviceInstance;
import com.cm.cmt.hybrid.HybridClient;
import com.cm.cmt.hybrid.HybridException;
import com.quanotra.Common.QuareRexConfigUtils;
import com.quanotra.EML.PersistentStorage.MapsafeWrapper;
import com.quanotra.SmartEco.Persistence.CrossPlatform.CrossPlatformMapsafeStore;
import com.quanotra.SmartEco.Persistence.ProfiledMapSafe.ProfiledMapSafeMapsafe;
import com.quanotra.SmartEco.Persistence.StorageStore;

import java.io.File;

public final class QuareRexResources
{
	/**
	 * Joined to mMapsafeDir to form the database path. If that file is missing at startup, the
	 * directory's files are deleted, so changing this name clears existing local data on the next
	 * start.
	 */
	public static final String MAPSAFE_DB_NAME = "mapsafe_v1_34.db";
	private static final String TAG = "QuareRexResources";
	
	private final QuareRexConfig mConfig;
	private DeviceInstance mDevice;
	private HybridClient mHybridInstance;
	private Mapsafe mMapsafeInstance; // only one of mMapsafeInstance and mMapsafeWrapperInstance is set
	private MapsafeWrapper mMapsafeWrapperInstance;
	private String mDatabasePath;
	private String mApplicationUserId;
	
	public QuareRexResources(QuareRexConfig theConfig, Context theContext)
	{
		mConfig = theConfig;
		try
		{
			Log.i(TAG, "creating DeviceInstance...");
			// On DeviceException the HybridClient is not attempted and mDevice stays null, yet the
			// Mapsafe setup below still runs.
			mDevice = new DeviceInstance(theConfig.mApiKey, theConfig.mDeviceID);
			// This is a case-sensitive exact match, so only "Online" skips the hybrid client;
			// mHybridServerType must be non-null.
			if (!theConfig.mHybridServerType.equals("Online"))
			{
				Log.i(TAG, "creating HybridClient...");
				mHybridInstance = new HybridClient(mDevice, theConfig.mHybridDir, theConfig.mHybridDir, theConfig.mMapsafeDir, QuareRexConfigUtils.parseHybridServerType(theConfig.mHybridServerType));
			}
			else
			{
				Log.i(TAG, "HybridClient not created");
				mHybridInstance = null;
			}
		} catch (DeviceException eDevice)
		{	
			Log.e (TAG, "Failed to create DeviceInstance", eDevice);
		} catch (HybridException eHybrid)
		{
			Log.e (TAG, "Failed to create HybridClient", eHybrid);
		}
		// At most one of mMapsafeInstance and mMapsafeWrapperInstance ends up non-null; both stay
		// null if Mapsafe identification fails. getMapsafe depends on this.
		if (theConfig.mUseLegacyMapsafeApi)
		{
			Log.i(TAG, "creating Mapsafe...");
			mMapsafeInstance = new Mapsafe(theContext, theConfig.mApiKey, theConfig.mMapsafeUserId, theConfig.mMapsafeDir, theConfig.mMapsafeDir, QuareRexConfigUtils.parseMapsafeServerType(theConfig.mMapsafeServerType), theConfig.mDeviceID);
			mDatabasePath = null;
			mApplicationUserId = null;
			mMapsafeWrapperInstance = null;
		}
		else
		{
			Log.i(TAG, "creating Mapsafe...");
			
			// For mMapsafeDir "/data/app/mapsafe" this gives "/data/app/mapsafe/mapsafe_v1_34.db".
			mDatabasePath =  theConfig.mMapsafeDir + "/" + MAPSAFE_DB_NAME;
			File databaseFile = new File(mDatabasePath);
		    boolean databaseExists = databaseFile.exists();
			// If the current database is missing, clear out an existing mapsafe directory
			if (!databaseExists)
			{
				File mapsafeDirectory = new File(theConfig.mMapsafeDir);
				boolean legacyExists = mapsafeDirectory.isDirectory();
				if (legacyExists)
				{
					Log.w(TAG, "Old mapsafe database detected. Everything in \"" + theConfig.mMapsafeDir + "\" will be deleted, and a new database will be created. This will not affect the data in the cloud, which will be re-synced to the new database.");
					// Removes only direct entries; File.delete does not remove a non-empty
					// subdirectory, and its result is ignored.
					for(File file : mapsafeDirectory.listFiles()) 
						file.delete();
				}
			}
			// Set up wrapper
			mApplicationUserId = theConfig.mMapsafeUserId;
			mMapsafeWrapperInstance = MapsafeWrapper.create(mApplicationUserId, theConfig.mApiKey, theConfig.mMapsafeServer, theConfig.mAuthenticationServer, mDatabasePath);
			Log.i(TAG, "Mapsafe created.");
			// On failure this releases the single reference taken by create and nulls the field,
			// so getMapsafe returns null and destroy does not release it a second time.
			if (!mMapsafeWrapperInstance.identify(theConfig.mDeviceID, theConfig.mMapsafeUserId))
			{
				Log.e(TAG, "Mapsafe identification failed.");
				mMapsafeWrapperInstance.release();
				mMapsafeWrapperInstance = null;
			}
			else
			{
				Log.i(TAG, "Mapsafe identified.");
			}
			mMapsafeInstance = null;
		}
	}
	
	/**
	 * Calls the callback synchronously, and only when a HybridClient exists and the callback is
	 * non-null; otherwise the callback is never called.
	 */
	public void loadSearchDataIfNeeded(HybridDataInitializedListener hybridDataInitializedCallback)
	{
		if (mHybridInstance != null && hybridDataInitializedCallback != null)
		{
			hybridDataInitializedCallback.hybridDataInitialized();    					    						
		}
	}
	
	public QuareRexConfig getConfig()
	{
		return (mConfig);
	}
	
	public DeviceInstance getDevice()
	{
		return (mDevice);
	}
		
	public HybridClient getHybridClient()
	{
		return (mHybridInstance);
	}

	/**
	 * Builds a new adapter on each call. Per the constructor at most one backend is set, and null
	 * comes back when Mapsafe identification failed.
	 */
	public StorageStore getMapsafe()
	{
		return mMapsafeInstance != null ? new ProfiledMapSafeMapsafe(mMapsafeInstance) 
						: mMapsafeWrapperInstance != null ? new CrossPlatformMapsafeStore(mMapsafeWrapperInstance, mApplicationUserId, mDatabasePath) 
						: null;
	}
	
	/**
	 * Each field is nulled once handled, so a second call does nothing. Hybrid sync is cancelled
	 * before deinitialize, with each exception logged and swallowed. An exception from release is
	 * not caught, but the outer finally still deinitializes the device before it propagates.
	 */
	public void destroy()
	{
		try
		{
			if (mHybridInstance != null)
			{
				try
				{
					mHybridInstance.syncCancel();
				} 
				catch (Exception eSyncIcancel)
				{
					Log.e(TAG, "HybridClient.syncCancel threw exception", eSyncIcancel);
				}
				finally
				{
					try
					{
						mHybridInstance.deinitialize();
					}
					catch (Exception eDeinitialize)
					{
						Log.e(TAG, "HybridClient.deinitialize threw exception", eDeinitialize);
					}
					finally
					{
						mHybridInstance = null;
					}
				}
			}
			if (mMapsafeInstance != null)
			{
				// The legacy Mapsafe gets no shutdown call; the reference is only dropped.
				mMapsafeInstance = null;
			}
			if (mMapsafeWrapperInstance != null)
			{
				try
				{
					mMapsafeWrapperInstance.release();
				}
				finally
				{
					mMapsafeWrapperInstance = null;
				}
			}
		}
		finally
		{
			if (mDevice != null)
			{
				try
				{
					mDevice.deinitialize();
				}
				catch (Exception eDeviceDeinitialize)
				{
					Log.e(TAG, "DeviceInstance.deinitialize threw exception", eDeviceDeinitialize);
				}
				finally
				{
					mDevice = null;
				}
			}
		}
	}
}
