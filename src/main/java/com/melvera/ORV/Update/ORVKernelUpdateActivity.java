/*
 * Runs the last stage of a kernel image update on top of the base download activity. Once the
 * downloaded file passes its MD5 check, it stores a ready flag in shared preferences and asks the
 * user to install. On a yes, it waits until the battery reaches a minimum level. It then moves the
 * image from the download directory to the root of external storage and sends a sticky broadcast
 * asking for the image update, which clears the flag. Because the flag is persisted,
 * checkActiveState can offer the install again later, or delete a leftover image when the flag is
 * off.
 */
package com.melvera.ORV.Update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.R;

import java.io.File;
import java.util.ArrayList;

public class ORVKernelUpdateActivity extends ORVBaseDownloadActivity {
	private final String TAG = ORVKernelUpdateActivity.class.getSimpleName();
	public static final String  KERNEL_UPDATE_DEST_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static final String INFO_REQ = "com.melvera.ORV.action.EXTERNALREQ";
	private static final String INFO_REQUEST_ID = "com.melvera.ORV.extrainfo.REQUEST";
	private static final int INFO_REQ_UPDATEIMAGE = 9;
	public static final String TAG_READY_FOR_UPDATE = "READY_FOR_UPDATE";
	
	public static final String ImageInfoBuildDescriptionString = "ro.build.description";
	
	private boolean mBatteryInfoReceiverEnabled = false;
	private int mMinimumBatteryPercentage = 50;
	
	// Returns the last space-separated word of the second-to-last dot-separated part.
	public static String getImageVersion(String str)
	{
		String rezult = "";
		// Worked case: "a 1.b 20140512.c" splits into "a 1", "b 20140512" and "c", so "20140512"
		// is returned.
		String[] strToken = str.split("\\.");
		// With no dot in the input, the result stays empty.
		if(1 < strToken.length)
		{
			String[] strSubToken = strToken[strToken.length - 2].split(" ");
			rezult = strSubToken[strSubToken.length - 1].trim();
		}
		return rezult;
	}
	
	/**
	 * Returns true only when a stored build string exists, the ignore check is off or the update
	 * version differs from the ignored one, and the extracted fragment is newer than the installed
	 * one.
	 */
	public static boolean hasNewKernel(Context context, boolean bCheckIgnoreVersion)
	{
		boolean rezult = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String newBuildDateString = settings.getString("OTAKernelUpdates.Version.Ini", "");
		String newVersionString = settings.getString("OTAKernelUpdates.UpdateVersion", "");
		String ignoreVersionString = settings.getString("OTAKernelUpdates.IgnoreVersion", "");
		
		if(!newBuildDateString.equals(""))
		{
			if(!bCheckIgnoreVersion || (!newVersionString.equals(ignoreVersionString)))
			{
				SystemProperites sysprop = new SystemProperites(context);
				String installedBuildDateString = sysprop.getValue(ORVKernelUpdateActivity.ImageInfoBuildDescriptionString);
				String newDateString = getImageVersion(newBuildDateString);
				String installedKernelDateString = getImageVersion(installedBuildDateString);
				// The comparison is lexicographic, so fragments of equal length order like
				// numbers, and any non-empty fragment beats an empty installed one.
				if (newDateString.compareTo(installedKernelDateString) > 0 )
				{
					rezult = true;
				}
			}
		}
		
		return rezult;
	}
	
	public static void startORVKernelUpdateActivityForResult(Activity caller, String caption, 
					String destDirectory, String updateURL, ArrayList<ORVMapsUpdateActivity.FileData> files)
	{
		Intent intent = new Intent(caller, ORVKernelUpdateActivity.class);
		intent.putExtra("BUTTON_CAPTION", caption);
		intent.putExtra("MAPS_PATH", destDirectory);
		intent.putExtra("MAPS_LIST", files);
		intent.putExtra("MAPS_UPDATE_URL", updateURL);
		// The result returns under request code 31000, and the extras use the MAPS_* keys.
		FlowHandler.startActivityForResultOnClick(caller, intent, 31000);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getBarManager().getTopBar().setTitle(getString(R.string.ID_SETTINGS_ITEM_KERNEL_UPDATE));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	

	@Override
	public void onDestroy()
	{
		// Unregistering a receiver that is not registered throws IllegalArgumentException, hence
		// the flag check.
		if(mBatteryInfoReceiverEnabled)
		{
			unregisterReceiver(mBatteryInfoReceiver);
			mBatteryInfoReceiverEnabled = false;
		}
		super.onDestroy();
	}
	
	private void checkBattery()
	{
		if(!mBatteryInfoReceiverEnabled)
		{
			Log.i(TAG, "registerReceiver IntentFilter ACTION_BATTERY_CHANGED");
		    // ACTION_BATTERY_CHANGED is sticky, so registration returns the latest status, and
		    // feeding it straight to the receiver checks the battery without waiting for the next
		    // change.
		    Intent initialStatus = registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		    mBatteryInfoReceiverEnabled = true;
		    if(initialStatus != null)
		    {
		        mBatteryInfoReceiver.onReceive(this, initialStatus);
		    }
		}
	}
	
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
	        int rawlevel = intent.getIntExtra("level", 0);
	        int scale = intent.getIntExtra("scale", 100);
	        // Example: level 37 on scale 50 gives 74 percent, which passes the default minimum of
	        // 50.
	        int level = ((rawlevel * 100) / scale);
	        Log.i(TAG, "BroadcastReceiver ACTION_BATTERY_CHANGED : " + level+"%");
			// Below the minimum the receiver stays registered, so each later battery broadcast
			// checks again and shows the dialog again.
			if(level < mMinimumBatteryPercentage)
			{
				mError = getString(R.string.ID_EXTERNAL_STORAGE_NOT_READY);
				getBarManager().showOkDialog(R.string.ID_EXTERNAL_STORAGE_NOT_READY, 0);
			}
			else
			{
				// The flag guard makes setupforComplete run at most once per registration.
				if(mBatteryInfoReceiverEnabled)
				{
					context.unregisterReceiver(this);
					mBatteryInfoReceiverEnabled = false;
					setupforComplete();
				}
			}
		}
	};
	
	@Override
	public void onMD5CheckDone(final boolean bPassed) {
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				if (!bPassed)
				{
					Log.d(TAG,"Failed to pass md5 check!");
					// The rejected file is deleted so that the next download starts fresh.
					File file = new File(mDestDirectoryPass + "/" + mCurFile.getAliase());
					file.delete();
					updateProgress(mDownloadedSize);
					setDialogBarVisibility(false);
					showBottomBarControls(true, R.string.ID_WRONG_CHECK_SUM, R.string.ID_DOWNLOAD);
				}
				else
				{
					Log.d(TAG,"Pass md5 check!");
					// commit writes the flag at once, so a restarted activity sees it in
					// checkActiveState.
					mSettings.edit().putBoolean(TAG_READY_FOR_UPDATE, true).commit();
					setDialogBarVisibility(false);
					mYesNoDialog = R.string.ID_UPDATE_DOWNLOADED;
					getBarManager().showYesNoDialog(R.string.ID_UPDATE_DOWNLOADED, 0);
				}
			}
		});
	}
	private void setupforComplete()
	{
		// renameTo returns false when the move fails, and then no broadcast is sent and the ready
		// flag stays set.
		String strToPath = KERNEL_UPDATE_DEST_DIRECTORY + "/" + mCurFile.getAliase();
		boolean res = false;
		File from = new File(mDestDirectoryPass + "/" + mCurFile.getAliase());
		File to = new File(strToPath);
		if(from.exists() && from.isFile())
		{
			res = from.renameTo(to);
		}
		Log.d(TAG, "move image to " + strToPath + " " + res);
		if(res)
		{
			RequestInfofromSmartGPSService(INFO_REQ_UPDATEIMAGE);
		}
	}
	
	private void RequestInfofromSmartGPSService(int req)
	{
		Log.d(TAG, "Send request info value "+req);
		Intent reqInfofProvider = new Intent(INFO_REQ);
		reqInfofProvider.putExtra(INFO_REQUEST_ID, req);
		sendStickyBroadcast(reqInfofProvider);
		// The flag is cleared only after the request is broadcast, so the install is not offered
		// again.
		mSettings.edit().putBoolean(TAG_READY_FOR_UPDATE, false).commit();
	}

	@Override
	public void onClick(int id, int idDialogBar) 
	{
		
		switch (id) 
		{
			case BaseUserInteractionManager.ID_YES_BUTTON_ID:
			{
				switch(idDialogBar)
				{
					case R.string.ID_UPDATE_DOWNLOADED:
					mYesNoDialog = 0;
					// If the battery is already high enough, checkBattery unregisters at once and
					// the install runs before the second switch below.
					checkBattery();
					break;
				default:
					mYesNoDialog = 0;
					super.onClick(id, idDialogBar);
					break;
				}
				break;
			}
			case BaseUserInteractionManager.ID_NO_BUTTON_ID:
				break;
			default:
				super.onClick(id, idDialogBar);
				return;
		}
		// Both Yes and No reach this point, and the dialog id decides the follow-up.
		switch(idDialogBar)
		{
			case R.string.ID_WARNING_EXIT_DOWNLOAD:
				mYesNoDialog = 0;
				boolean rezult = false;
				if(mSettings != null)
				{
					rezult = mSettings.getBoolean(TAG_READY_FOR_UPDATE, false);
				}
				// Leaving the download still offers the install when a verified image is waiting.
				if(rezult)
				{
					mYesNoDialog = R.string.ID_UPDATE_DOWNLOADED;
					getBarManager().showYesNoDialog(R.string.ID_UPDATE_DOWNLOADED, 0);
				}
			break;
			case R.string.ID_UPDATE_DOWNLOADED:
				// Trace: after a No, or after a Yes whose battery check passed at once, the
				// receiver is off and the activity finishes. A low battery keeps it open.
				if(!mBatteryInfoReceiverEnabled)
				{
					finish();
				}
			break;
		}
		super.onClick(id, idDialogBar);
	}
	
	@Override
	public void youCanToContinue(boolean bResponse)
	{
		// The flag is reset before the base class continues, so a stale image is not offered as
		// ready.
		mSettings.edit().putBoolean(TAG_READY_FOR_UPDATE, false).commit();
		super.youCanToContinue(bResponse);
	}

	@Override
	protected void checkActiveState() {
		// mDownLoadIndex must be a valid index into mFileDataList.
		mCurFile = mFileDataList.get(mDownLoadIndex);
		boolean rezult = false;
		if(mSettings != null)
		{
			rezult = mSettings.getBoolean(TAG_READY_FOR_UPDATE, false);
		}
		if(rezult)
		{
			File uFile = new File(mDestDirectoryPass + "/" + mCurFile.getAliase());
			// mYesNoDialog being zero stops the same dialog from opening twice.
			if(uFile.exists() && uFile.isFile() && (mYesNoDialog == 0))
			{
	    		mYesNoDialog = R.string.ID_UPDATE_DOWNLOADED;
				getBarManager().showYesNoDialog(R.string.ID_UPDATE_DOWNLOADED, 0);
			}
		}else
		{
			// With no ready flag, any image already moved to external storage is removed.
			File uFile = new File(KERNEL_UPDATE_DEST_DIRECTORY + "/" + mCurFile.getAliase());
			if(uFile.exists() && uFile.isFile())
			{
				uFile.delete();
			}
		}
	}
}
