/*
 * Shows a web view whose content is the HTML string resource ID_ORV_HTML_EULA. populate is run
 * from onActivityCreated because WebViewHelper is built from the activity and the view id.
 */
package com.melvera.ORV.Settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.R;
import com.melvera.ORV.Util.WebViewHelper;

public class ORVEulaFragment extends Fragment
{
    
	public ORVEulaFragment()
    {
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	return inflater.inflate(R.layout.orv_eula_view, null);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        populate();
    }
    
    /**
     * The view must already be inflated so that WebViewHelper can find eulaWebView.
     */
    public void populate()
    {
        WebViewHelper webHelper = new WebViewHelper(getActivity(),R.id.eulaWebView, -1);
        webHelper.loadContent(getString(R.string.ID_ORV_HTML_EULA));
    }
    
}
