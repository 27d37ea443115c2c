/*
 * Starts or stops GPS log recording according to the record-GPS preference and tells the user the
 * outcome with a Toast.
 */
package com.melvera.ORV.NavigationService;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.melvera.ORV.R;
import com.quanotra.SmartEco.Location.GPSLogRecorder;
import com.quanotra.SmartEco.Util.Logger;

import java.io.IOException;

public final class GPSRecordingHelper
{
	private static final String LOG_TAG = "NavigatorService.GPSRecordingHelper";
	
	public static void setupGPSRecording(Context context, SharedPreferences sharedPreferences)
	{
		//  Determine what GPS recording action to take (if any)
        boolean startRecording = sharedPreferences.getBoolean(context.getString(R.string.PREF_KEY_RECORD_GPS), false);

        // An absent preference counts as false, so recording is stopped.
        if(startRecording)
        	recordGPS(context);
        else
        	stopGPSRecording(context);
	}
	
	public static void recordGPS(final Context context)
    {
        try 
        {
            String logFileName = GPSLogRecorder.getGPSLogRecorder().startLocationRecorder(context);

            // The file name replaces a literal %s in the string resource; no format conversion is
            // applied.
            String startingMsg = context.getResources().getString(R.string.ID_DEBUG_RECORDING_GPS).replace("%s", logFileName);
            Toast.makeText(context, startingMsg, Toast.LENGTH_LONG).show();
        }
        catch(IOException e)
        {
            // On IOException the error is logged and only a short failure Toast is shown.
            Logger.e(LOG_TAG, "Could not record GPS log", e);
            Toast.makeText(context, R.string.ID_SETTINGS_DEBUG_RECORD_GPS_FAILED, Toast.LENGTH_SHORT).show();
        }
    }
	
	public static void stopGPSRecording(final Context context)
    {
        // The stopped message appears only when stopLocationRecorder returns true.
        if(GPSLogRecorder.getGPSLogRecorder().stopLocationRecorder(context))
            Toast.makeText(context, context.getResources().getString(R.string.ID_DEBUG_RECORDING_GPS_STOPPED), Toast.LENGTH_SHORT).show();
    }
}
