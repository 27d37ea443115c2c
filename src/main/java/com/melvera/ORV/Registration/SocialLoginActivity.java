/*
 * Activity that runs a Twitter or Instagram OAuth login in a WebView. The static starters launch
 * it for a result, passing the login type as an enum ordinal and using a per-network request code.
 * Network steps and their state (request token, verifier) live in a headless fragment found by
 * tag, and onCreate resumes at whichever step that state shows. The WebViewClient catches callback
 * redirects and passes the verifier or code to the fragment, and the activity finishes through
 * exitWithError or exitWithSuccess.
 */
package com.melvera.ORV.Registration;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;

public class SocialLoginActivity extends BaseORVActivity {

	public static final int TWITTER_AUTHENTIFICATION = 100;	
	public static final int INSTAGRAM_AUTHENTIFICATION = 102;
	
	private static String SOCILA_HEADLESS_FRAGMENT = "SOCILA_HEADLESS_FRAGMENT";
	
	private WebView mWebView = null;	
	private BaseUserInteractionManager.ORVActivityOnClick mORVActivityOnClickListner;
	private LoginType mLoginType;
	private static String TYPE = "TYPE";
	
    private enum LoginType{
    	TWITTER, INSTAGRAM
    }
    
	public static void startTwitterLoginActivity(Activity parrent){
		
		startThisActivity(parrent, true);
	}
	
	public static void startInstagramLoginActivity(Activity parrent){
		
		startThisActivity(parrent, false);
	}
	
	private static void startThisActivity(Activity parrent, boolean isTwitter)
	{
		Intent intent = new Intent(parrent, SocialLoginActivity.class);
		// The ordinal is mapped back with values()[...] in onCreate, so the enum order fixes the
		// meaning; if the extra is absent, getInt yields 0, which is TWITTER.
		intent.putExtra(TYPE, isTwitter? LoginType.TWITTER.ordinal(): LoginType.INSTAGRAM.ordinal());
		
		// Lets the caller's onActivityResult tell which network finished.
		parrent.startActivityForResult(intent,  isTwitter? TWITTER_AUTHENTIFICATION: INSTAGRAM_AUTHENTIFICATION);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
	    setRightView(mWebView);

	    mLoginType = LoginType.values()[getIntent().getExtras().getInt(TYPE)];
		final SocialLoginHeadlessFragment socialLoginFragment;
		
	      FragmentManager fm = getFragmentManager();
	      SocialLoginHeadlessFragment fragment = (SocialLoginHeadlessFragment) fm.findFragmentByTag(SOCILA_HEADLESS_FRAGMENT);

	      // If the Fragment is non-null, then it is currently being
	      // retained across a configuration change.
	      if (fragment == null) {
	    	  fragment = new SocialLoginHeadlessFragment();
	        // commit() is asynchronous, so the code below keeps the local reference instead of
	        // looking the fragment up again.
	        fm.beginTransaction().add(fragment, SOCILA_HEADLESS_FRAGMENT).commit();
	      }
	      
	      socialLoginFragment = fragment;

		mWebView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				  SocialLoginHeadlessFragment fragment = (SocialLoginHeadlessFragment) getFragmentManager().findFragmentByTag(SOCILA_HEADLESS_FRAGMENT);
				  // Returning false lets the WebView load the URL itself.
				  if (fragment == null) return false;
					
				  // Twitter is matched with contains and Instagram with startsWith, and only the
				  // network this activity was started for is handled.
				  if( url.contains( SocialLoginHeadlessFragment.TWITTER_CALLBACK ) && (mLoginType == LoginType.TWITTER) ){
					
					Uri uri = Uri.parse(url);
					final String verifier = uri.getQueryParameter("oauth_verifier");
					final String denied = uri.getQueryParameter("denied");
					// An explicit denial or a missing verifier ends the activity with
					// RESULT_CANCELED.
					if( (denied != null) || (verifier == null) )
					{
						exitWithError();
					}else{
						fragment.startGetingTwitterOAuthAccessToken(verifier);
					}

					return true;
				}else if( url.startsWith( SocialLoginHeadlessFragment.INSTGRAM_CALLBACK ) && (mLoginType == LoginType.INSTAGRAM) )
				{
					Uri uri = Uri.parse(url);
					String accessToken = uri.getQueryParameter("code");
					
					if( (accessToken == null) || accessToken.isEmpty() )
					{
						// An empty code shows a dialog instead of exiting; the message depends on
						// whether the URL contains "user_denied", and the dialog's click goes to
						// the fragment through onClick.
						int err_code = url.contains("user_denied")?  R.string.ID_SOCIAL_LOGIN_DENIED : R.string.ID_SOCIAL_LOGIN_ERR;
						getBarManager().showOkDialog(err_code, 0);
					}else{
						fragment.startGetingInstagramAccess(accessToken);	
					}
					return true;
				}else{
					Log.w(this.getClass().getName(), "Strange redirect URL:" + url);
				}
				
				return false;
			}
			
		});
		
		// Twitter: with no request token, fetch one; with a token but no verifier, show its auth
		// page; with both, exchange for the access token. Instagram: with no verifier, load the
		// auth URL; otherwise exchange the code.
		switch( mLoginType )
		{
		case TWITTER:
			
			if( socialLoginFragment.getRequestToken() == null )
			{
				socialLoginFragment.startGetingTwitterOAuthRequestToken();
			}else if( socialLoginFragment.getVerifier() == null ){
				loadURL(socialLoginFragment.getRequestToken().getAuthenticationURL());
			}else{
				socialLoginFragment.startGetingTwitterOAuthAccessToken(socialLoginFragment.getVerifier());
			}
			break;
		case INSTAGRAM:
			
			if( socialLoginFragment.getVerifier() == null )
			{
				loadURL(SocialLoginHeadlessFragment.INSTGRAM_AUTH_URL);
			}else{
				socialLoginFragment.startGetingInstagramAccess(socialLoginFragment.getVerifier());
			}
			break;
			
		}

		// dialog button clicks are handled by the headless fragment
		mORVActivityOnClickListner = socialLoginFragment;
		
	}
	
	@Override
	public void onClick(int idButton, int idDialogBar) {
		// The listener is set only at the end of onCreate.
		if ( mORVActivityOnClickListner != null)
		{
			mORVActivityOnClickListner.onClick(idButton, idDialogBar);
		}
	}
	
	/**
	 * Needs mWebView, which onCreate creates.
	 */
	public void loadURL(String URL){
		mWebView.loadUrl(URL);
	}
	
	public void exitWithError()
	{
		// The result is set before finish() so the caller receives it.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void exitWithSuccess()
	{
		setResult(RESULT_OK);
		finish();
	}

}
