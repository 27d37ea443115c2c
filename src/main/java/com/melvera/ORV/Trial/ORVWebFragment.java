package com.melvera.ORV.Trial;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvera.ORV.R;

import java.io.File;
import java.net.MalformedURLException;

/**
 * Shows the page named under TAG_URL in its arguments and reports load start, end and errors to
 * the host activity, which must implement VebViewFagmentListener.
 */
public class ORVWebFragment extends Fragment 
{
	public static final String TAG_WEB = "WEB";
	public static final String TAG_URL = "URL";

	public interface VebViewFagmentListener
	{
		//call to notify about load page start
		public void onPageStarted();
		//call to notify about load page finished
		public void onPageFinished(boolean bIsError);
		//notifies about an error
		public void onReceivedError(String strErrorMessage);
		//handles a "market://" link; returns whether the loading was overridden
		public boolean onShouldOverrideMarketUrlLoading(String strUrl);
		
	}
	//the listener
	private VebViewFagmentListener mListener = null;
	//the URL
	private String m_strUrl = null;
	//empty constructor
	public ORVWebFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.orv_web_view, null);
		return v;
	} 

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// populate runs after onCreateView, so the inflated layout holding orvWebView can already
		// be found through the activity.
		populate();
	}

	//we must have attached parent activity that implements VebViewFagmentListener
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try 
		{
			// If the host does not implement the listener, this rethrows with the activity's name
			// so the cause is visible.
			mListener = (VebViewFagmentListener) activity;
		}
		catch (ClassCastException e) 
		{
			throw new ClassCastException(activity.toString()
					+ " must implement VebViewFagmentListener");
		}
	}

	//converts a local path to a file URL, falls back to the default URL on failure
	public static String convertStrToUrlStr(String strPath, String strUrlDefault)
	{
		String strURL = strUrlDefault;
		File file    =   new File(strPath); 
		if( file != null)
		{
	        try 
	        {
	    		// An absolute path such as "/sdcard/a.html" becomes "file:/sdcard/a.html". A
	    		// relative path is resolved against the working directory first.
	    		strURL = file.toURI().toURL().toString();
	        } 
	        catch (MalformedURLException e) 
	        {
	        	strURL = strUrlDefault;
	        }
		}
		return strURL;
	}
	
	//we look through fragment's arguments and get here the URL we should load
	public void populate() 
	{
		Bundle args = getArguments();
		if (args != null) 
		{
			// Without the key, m_strUrl stays null and nothing is loaded.
			m_strUrl = args.getString(TAG_URL); 
		}
		
		//we mark any error with bIsError and pass this marker to on page finished
		if( m_strUrl != null)
		{
			WebView webview = (WebView) getActivity().findViewById(R.id.orvWebView);
			if (webview != null) 
			{
				// Colour 0 is fully transparent, so the layout behind the web view shows through
				// until the page draws.
				webview.setBackgroundColor(0);
		    	webview.setWebViewClient(new WebViewClient() 
		    	{
		    		// This flag is reset on every page start, set by onReceivedError and handed to
		    		// onPageFinished.
		    		boolean bIsError = false;
		    		@Override  
		    		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		    		{  
		    			boolean bSuccess = true;
		    			// Returning true stops the web view from loading the URL itself. Market
		    			// links go to the listener, whose answer is returned. Every other link is
		    			// loaded into this same view, so navigation stays inside it.
		    			if( url != null && url.startsWith("market://") )
		    			{
		    				if( mListener != null)
			    				bSuccess = mListener.onShouldOverrideMarketUrlLoading(url);
		    				else
		    					view.loadUrl(url);
		    			}
		    			else
		                {
	    					view.loadUrl(url);
		                }
		    			return bSuccess;  
		    		} 
		    		
		    		@Override
		    		public void onPageStarted(WebView view, String url, Bitmap favicon)
		    		{
		    			bIsError = false;
				    	if( mListener != null)
			    			mListener.onPageStarted();
		    		}
		    		
		    		@Override
					public void onPageFinished(WebView view, String url)
		    		{
				    	if( mListener != null)
				    	{
				    		mListener.onPageFinished(bIsError);
				    	}
		    		}
		    		
		    		@Override
		    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		    		{
				    	if( mListener != null)
				    	{
				    		// The error is only recorded when a listener exists, so without one
				    		// onPageFinished never sees it.
				    		bIsError = true;
				    		mListener.onReceivedError(description);
				    	}
				    }

		    	});
				webview.loadUrl(m_strUrl);
		    }
		}
	} 
}
