/*
 * Fragment with connection instructions for a camera, showing two texts chosen by a
 * CameraConnectionState passed in its arguments under TAG_CAMERA_CONNECTION. setCameraState runs
 * from onActivityCreated, once the activity's views exist. It looks up the two TextViews through
 * the activity rather than the fragment's own view, so they must be reachable from the activity.
 */
package com.melvera.ORV.GoPro;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvera.ORV.R;

public class ORVCameraConnectionFragment extends Fragment
{
	public enum CameraConnectionState
	{
		POWER,
		WIFI
	}

	public static String TAG_CAMERA_CONNECTION = "CAMERA_CONNECTION";

	private CameraConnectionState mCameraState = CameraConnectionState.POWER;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.orv_connect_your_camera, null);
	}

	public void setCameraState() 
	{
		Bundle args = getArguments();

		// Without arguments the state stays POWER.
		if (args != null)
		{
			mCameraState = (CameraConnectionState) args.getSerializable(TAG_CAMERA_CONNECTION);
		}
		
		Activity activity = getActivity();
		
		if (activity != null) 
		{
			TextView tvInfo = (TextView)activity.findViewById(R.id.cameraInfo1);
			TextView tvDetails = (TextView)activity.findViewById(R.id.cameraInfo2);
			
			String info = null;
			String details = null;
			
			switch (mCameraState)
			{
				case POWER:
					info = activity.getString(R.string.ID_CAMERA_POWER_INFO);
					details = activity.getString(R.string.ID_CAMERA_POWER_DETAILS);
					break;
				
				case WIFI:
					info = activity.getString(R.string.ID_CAMERA_WIFI_INFO);
					details = activity.getString(R.string.ID_CAMERA_WIFI_DETAILS);
					break;
			}
			
			// Views that are not found are skipped, so the text is set only on those present.
			if (tvInfo != null) { 
				tvInfo.setText(info);
			}
			
			if (tvDetails != null) { 
				tvDetails.setText(details);
			}
		}
	}

	public CameraConnectionState getCameraState() { 
		return mCameraState;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setCameraState();
	}
	
}
