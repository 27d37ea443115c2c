package com.melvera.ORV.Trial;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;

/**
 * Hosts ORVWebFragment with a single OK button. The result returned to the caller is
 * RESULT_CANCELED when the last page load failed, otherwise RESULT_OK.
 */
public class ORVWebViewActivity extends BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick, ORVWebFragment.VebViewFagmentListener
{
	//id of "Okey" button in ORVWebView activity.
	private final int ID_OK = 0;
	//id of "Okey" button in ORVWebView activity for errors
	private final int ID_ERROR = 1;
	//result tag
	private final String TAG_RESULT = "RESULT";
	//URL to load
	private String m_strURL = null;
	//result returned to the calling activity
	private int m_nActivityResult = Activity.RESULT_OK;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		//read arguments
		Bundle bundle = savedInstanceState;
		// On a fresh start the URL comes from the intent extras. On recreation, both the URL and
		// the pending result come from the state saved in onSaveInstanceState.
		if( bundle == null)
		{
			Intent intet = getIntent();
			if( intet != null)
			{
				bundle = intet.getExtras();
			}
		}
		else
		{
			m_nActivityResult = bundle.getInt(TAG_RESULT, Activity.RESULT_OK);
		}
		if( bundle != null)
		{
			m_strURL = bundle.getString(ORVWebFragment.TAG_URL);
		}
		//add fragment where web page will be displayed
		addWebFragment(false, m_strURL);
		//prepare toolbar. we need only "okey" button 
		getBarManager().addStandardBottomBar();
		if( getBarManager().getBottomBar() != null)
		{
			getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_OKAY_BUTTON), 0, ControlBar.Alignment.RIGHT, new BaseUserInteractionManager.ORVActivityOnClickListner( ID_OK, 0, this));
		}
	}
	
	//method for adding fragment where we display our web page
	protected void addWebFragment( boolean bAddBackStack, String strURL)
	{
		Bundle args = new Bundle();
		args.putString(ORVWebFragment.TAG_URL, strURL);
		ORVWebFragment fragmentResult = (ORVWebFragment) addRightFragment(ORVWebFragment.class, bAddBackStack, ORVWebFragment.TAG_WEB, args);
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back does nothing while the dialog bar is visible, for example after a failed load.
		if( getBarManager().isDialogBarVisible() == false)
		{
			setResult(m_nActivityResult);
			finish();
		}
	}

	//callback from orv extended toolbar to handle user interaction with buttons
	@Override
	public void onClick(int idButton, int idDialogBar) 
	{
		// The only button is OK, and it finishes the activity exactly like Back.
		onBackPressed();
	}
	
	//call to notify about starting loading page
	@Override
	public void onPageStarted()
	{
		getBarManager().showNotificationDialog(R.string.ID_WARNING_PREPARING_VIEW, 0);
	}

	//call to notify about finished loading page.
	///the parameter <bIsError> detects if at the moment we had an error
	@Override
	public void onPageFinished(boolean bIsError)
	{
		m_nActivityResult = bIsError ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
		// The dialog bar opened at page start stays visible only on error, which also keeps Back
		// blocked.
		getBarManager().setDialogBarVisibility(bIsError);
	}
	//in addition to onPageFinished gets text of error
	@Override
	public void onReceivedError(String strErrorMessage)
	{
		getBarManager().showOkDialog(strErrorMessage, 999/*it doesn't matter in case of one button*/, 0);
	}
	
	//in order to simplify starting of this activity
	public static void startORVWebViewActivity(Activity ctxt, String strURL)
	{
        Intent intent = new Intent(ctxt, ORVWebViewActivity.class);
        intent.putExtra(ORVWebFragment.TAG_URL, strURL);
    	FlowHandler.startActivityForResultOnClick(ctxt, intent, 27000);
	}

	@Override
	public boolean onShouldOverrideMarketUrlLoading(String strUrl)
	{
		startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse(strUrl) ) );
		// True tells the fragment's client that the link was handled, so the web view does not
		// load it.
		return true;
	}
	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Keeps the URL and result so a recreated activity reloads the same page and reports the
		// same result.
		bundle.putString(ORVWebFragment.TAG_URL, m_strURL);
		bundle.putInt(TAG_RESULT, m_nActivityResult);
	}
}
