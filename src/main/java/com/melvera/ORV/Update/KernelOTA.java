package com.melvera.ORV.Update;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class KernelOTA implements Runnable {
	
	// Log tag
	private static final String TAG = "OTAUpdates";

	// Number of milliseconds in a day
	public static final Long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;
	
    /**
     * Number of days between each fetch of the list of OTA updates.
     */
	public static final Long DAYS_TO_WAIT = 1L;
	
	// Used to call getDefaultSharedPreferences
	private final Context mContext;
	
	// Shared preferences storage
	private final SharedPreferences mSettings;
	
	// The OD version number
	private final int mApplicationVersion;
	
	public KernelOTA(Context context, int applicationVersion) {
		mApplicationVersion = applicationVersion;
		mContext = context;
		mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	/**
	 * Fetches the kernel update list and checks it for a new kernel
	 */
	@Override
	public void run() {
		check_if_kernel_sw_have_updated();
		new KernelUpdateList(mContext);
	}

    private void check_if_kernel_sw_have_updated() {
    }
}
