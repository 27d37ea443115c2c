/*
 * Shows a camera's live preview. The camera URL and password come from saved state or, on first
 * launch, from the intent extras. Once the engine is ready, the bars are built and a GoProClient
 * starts preview streaming, its stream URL replacing mUrl. Only then is the preview fragment added
 * with that URL. The client is stopped and released in onDestroy.
 */
package com.melvera.ORV.GoPro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.EML.GoProClient;

public class ORVGoProPreviewActivity extends BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick
{

	public static final String	TAG_STREAM			= "STREAM_GOPRO";
	public static final String	TAG_STREAM_URL		= "STREAM_URL";
	public static final String	TAG_STREAM_PASSWORD	= "STREAM_PASSWORD";
	public static final String	TAG_LEFT_CAPTION	= "LEFT_CAPTION";	
	public static final int		ID_SURFACE			= 1;
	private final int			ID_BUTTON			= 0;
	private final int			ID_DONE				= 2;

	private String				mUrl				= null;
	private String				mCaption			= null;
	private String				mPassword			= null;
	private GoProClient			mProClient			= null;
	/**
	 * Keeps the camera URL, because startStreaming overwrites mUrl with the stream URL; saving
	 * this one lets a recreated activity reach the camera again.
	 */
	private String				mCameraUrl			= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
		Bundle bundle = savedInstanceState;
		
		if (bundle == null)
		{
			Intent intet = getIntent();
			if (intet != null)
			{
				bundle = intet.getExtras();
			}
		}

		if (bundle != null)
		{
			mUrl = bundle.getString(TAG_STREAM_URL);
			mCameraUrl = mUrl;
			mPassword = bundle.getString(TAG_STREAM_PASSWORD);
			mCaption = bundle.getString(TAG_LEFT_CAPTION);
		}
	}

	@Override
	protected void onEngineReady() {
		super.onEngineReady();
		
		getBarManager().addStandardBottomBar();
		
		getBarManager()
			.getBottomBar()
				.addAction(
					getString(R.string.ID_DONE), 
					0, ControlBar.Alignment.RIGHT, 
					new BaseUserInteractionManager.ORVActivityOnClickListner(ID_BUTTON, ID_DONE, this));
		
		getBarManager().addStandardTopBar(false);
		
		getBarManager().getTopBar().setTitle(getString(R.string.ID_CAMERA_PREVIEW));

		getBarManager()
			.getTopBar()
				.addAction(
					mCaption == null ? getString(R.string.ID_CONNECT_YOUR_CAMERA) : mCaption, 
					R.drawable.adp_global_back_button, 
					ControlBar.Alignment.LEFT, 
					new BaseUserInteractionManager.ORVActivityOnClickListner(ID_BUTTON, 0, this));
		
		// Streaming must start before the fragment is added, since addPreviewFragment passes mUrl,
		// which startStreaming has just replaced with the stream URL.
		startStreaming();
		
		addPreviewFragment(false, TAG_STREAM);
	}
	
	@Override
	public void onBackPressed() {
		// Finishes without setResult, unlike the Done action.
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopStreaming();
	}

	protected void addPreviewFragment(boolean bAddBackStack, String tag)
	{
		Bundle args = new Bundle();
		args.putString(TAG_STREAM_URL, mUrl);
		args.putString(TAG_STREAM_PASSWORD, mPassword);

		addRightFragment(ORVGoProPreviewFragment.class, bAddBackStack, tag, args);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(TAG_STREAM_URL, mCameraUrl);
		outState.putString(TAG_STREAM_PASSWORD, mPassword);
	}

	/**
	 * Returns 0 when no client can be built, for example when not on a camera network; otherwise
	 * returns the client's start result.
	 */
	protected int startStreaming()
	{
		int result = 0;

		mProClient = GoProUtils.getGoProClient(this, mUrl, mPassword);

		if (mProClient != null)
		{
			result = mProClient.startPreviewStreaming();
			mUrl = mProClient.getPreviewStreamUrl();
		}

		return result;
	}

	protected int stopStreaming()
	{
		int result = 0;

		try
		{
			if (mProClient != null)
			{
				result = mProClient.stopPreviewStreaming();
			}
		}
		finally
		{
			// The client is released and the field cleared even if stopping throws, so a second
			// call finds no client and returns 0.
			if (mProClient != null)
			{
				mProClient.release();
			}

			mProClient = null;
		}

		return result;
	}

	@Override
	public void onClick(int idButton, int idDialogBar) {
		// Surface taps toggle both bars, Done finishes with result 1, and any other id goes
		// through onBackPressed.
		switch (idButton)
		{
			case ID_SURFACE : 
				switchBarVisibility(getBarManager().getTopBar());
				switchBarVisibility(getBarManager().getBottomBar());
				break;
			case ID_DONE : 
				setResult(1);
				finish();
				break;
			default: 
				onBackPressed();
		}		
	}

	public void switchBarVisibility(ControlBar bar) {
		if (bar != null) {
			// INVISIBLE rather than GONE keeps the bar's layout space while it is hidden.
			int visibility = bar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
			bar.setVisibility(visibility);			
		}
	}
	
}
