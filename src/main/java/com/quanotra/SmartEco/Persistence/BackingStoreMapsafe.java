package com.quanotra.SmartEco.Persistence;

import android.content.Context;

import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.Logger;

/**
 * A backing store that keeps its data in the Mapsafe of the QuareRex resources, which persists it
 * on the device and synchronises it with the cloud.
 */
public class BackingStoreMapsafe extends BackingStore {

	private static final String TAG = "BackingStoreMapsafe";

	public BackingStoreMapsafe(Context context, QuareRexResources quareRexResources, LocationResolver locationResolver,
			DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder) {
		super(mapsafeOf(quareRexResources), locationResolver, defaultLocationNameBuilder);
	}

	private static StorageStore mapsafeOf(QuareRexResources quareRexResources) {
		StorageStore store = quareRexResources.getMapsafe();
		if (store == null) {
			throw new IllegalStateException("The QuareRex resources have no Mapsafe");
		}
		return store;
	}

	/**
	 * Deletes everything the user has in Mapsafe, on the device and (by synchronising) in the
	 * cloud. Uses the registered QuareRex resources, or resources of its own for the config.
	 *
	 * @return whether the data was deleted and synchronised; false when either failed
	 */
	public static boolean wipeCloudData(Context context, QuareRexConfig config, MapsafeAccessToken accessToken) {
		QuareRexResources registered = SingletonObjectRegistry.getInstance().getObject(QuareRexResources.class);
		QuareRexResources resources = registered != null ? registered : new QuareRexResources(config, context);
		try {
			StorageStore store = resources.getMapsafe();
			if (store == null) {
				Logger.e(TAG, "No Mapsafe, cloud data not wiped");
				return false;
			}
			store.addAccessToken(accessToken.getProvider(), accessToken.getToken());
			store.startTransaction();
			boolean committed = false;
			try {
				store.deleteAll();
				store.commitTransaction();
				committed = true;
			} finally {
				if (!committed) {
					store.rollbackTransaction();
				}
			}
			store.sync();
			return true;
		} catch (Exception e) {
			Logger.e(TAG, "Wiping the cloud data failed", e);
			return false;
		} finally {
			if (resources != registered) {
				resources.destroy();
			}
		}
	}
}
