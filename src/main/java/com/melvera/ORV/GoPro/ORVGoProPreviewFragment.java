/*
 * Fragment that plays the URL from its arguments, which the preview activity sets to the stream
 * URL. Playback goes to the SurfaceView in the orv_common_stream layout through
 * MediaPlayerHeadlessFragment's setVideoContainer and open.
 */
package com.melvera.ORV.GoPro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.MediaPlayerHeadlessFragment;

public class ORVGoProPreviewFragment extends MediaPlayerHeadlessFragment
{	
	private String mUrl = null; 

	public ORVGoProPreviewFragment()
	{
		super(0, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.orv_common_stream, null);
		
		SurfaceView sv = (SurfaceView)v.findViewById(R.id.stream);
		if (sv != null) {
			setVideoContainer(sv);
			sv.setFocusable(true);
			sv.setClickable(true);
			// Taps are forwarded to the host with ID_SURFACE so it can toggle its bars; the cast
			// requires the fragment to be hosted by ORVGoProPreviewActivity.
			sv.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(0, ORVGoProPreviewActivity.ID_SURFACE, (ORVGoProPreviewActivity)getActivity()));
		}
		
		Bundle args = getArguments();
		// Without arguments nothing is opened.
		if (args != null) {
			String url = args.getString(ORVGoProPreviewActivity.TAG_STREAM_URL);
			open(url);
		}
		
		return v;
	}
}
