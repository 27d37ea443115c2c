/*
 * Keeps per-network credentials in SocialProvider records, loaded from the default
 * SharedPreferences or fetched from a server. The static save, delete and is methods read and
 * write a login flag plus token keys per network, and loadSocialTokensFromSettings builds provider
 * objects only for networks whose flag is true. tokenRequest sends a GET to the GroupDbServer
 * "tokens" endpoint and lets SocialTokensRequestProcess parse the JSON envelope into a map from
 * provider name to SocialProvider. getResponseCode blocks on the network, so tokenRequest has to
 * run off the main thread.
 */
package com.melvera.ORV.Registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.quanotra.AppUtils.ServerURLProvider;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class ORVSocialTokensManager{

	private SocialProvider mProviderTwitter = null;
	private SocialProvider mProviderFacebook = null;
	private SocialProvider mProviderInstagram = null;
	
	public static final String CLIENT_TWITTER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CLIENT_TWITTER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	public static final String PREF_TWITTER_AOUTH_TOKEN = "PREF_TWITTER_AOUTH_TOKEN";
	public static final String PREF_TWITTER_AOUTH_TOKEN_SECRET = "PREF_TWITTER_AOUTH_TOKEN_SECRET";
	public static final String PREF_TWITTER_LOGIN = "PREF_TWITTER_LOGIN";
	
	public static final String CLIENT_INSTAGRAM_KEY = "YOUR_INSTAGRAM_CLIENT_ID";
	public static final String CLIENT_INSTAGRAM_SECRET = "YOUR_INSTAGRAM_CLIENT_SECRET";
	
	public static final String PREF_INSTAGRAM_LOGIN = "PREF_INSTAGRAM_LOGIN";
	public static final String PREF_INSTAGRAM_ACCESS_TOKEN = "PREF_INSTAGRAM_ACCESS_TOKEN";	
	public static final String PREF_INSTAGRAM_USER_ID = "PREF_INSTAGRAM_USER_ID";
	
	
	/**
	 * Every field starts as "", so a key that is absent from the JSON or from the settings leaves
	 * an empty string rather than null.
	 */
	public static class SocialProvider{

		public String mToken = "";
		public String mTokenSercret = "";
		public String mClientID = "";
		public String mClientSecret = "";
		public String mUserID = ""; // in some social nets required
	}
	
	/**
	 * Holds one parse result: the provider map, plus isValidToken, which starts true and is
	 * cleared only by process.
	 */
	class SocialTokensRequestProcess{
		
		boolean isValidToken;
		
		public boolean isValidToken() {
			return isValidToken;
		}
		public SocialTokensRequestProcess()
		{
			isValidToken = true;
		}

		public HashMap<String, SocialProvider> getProviders() {
			return mProviders;
		}

		final HashMap<String, SocialProvider> mProviders = new HashMap<String, SocialProvider>();
		
		/**
		 * Keys are handled in arrival order, so "data" is read using the success and message
		 * values seen before it; if "data" comes first, ret is still false and the method returns
		 * false. Example: {"success":false,"message":"Access token is invalid","data":null} sets
		 * isValidToken false and returns true.
		 */
		boolean process(JsonReader reader) throws IOException {
			// A null reader means tokenRequest got a non-200 response, so the request counts as
			// failed.
			if( reader == null ) return false;
			isValidToken = true;
			boolean ret = false; 
		    String message = "";
			reader.beginObject();
			while ( reader.hasNext() )
			{
				String name = reader.nextName();
				if( name.equals("success") ) ret = reader.nextBoolean(); else
				if( name.equals("message") ) message = getSaveString(reader); else
				if( name.equals("data") )
				{
					if( ret )
					{
						setTokens(reader);
					}else
					{
						// Returning true here keeps the result object alive in tokenRequest,
						// letting the caller tell a rejected access token (isValidToken false)
						// apart from other failures, which yield null.
						if( message.equals("Access token is invalid") )
						{
							isValidToken = false;
							return true;
						}
						return false;
					}
				}else reader.skipValue();
			}
	        reader.endObject();			
			return ret;
		}
		
		/**
		 * Expects "data" to be an array of objects; an entry without a non-empty "provider" is
		 * dropped, and a repeated provider name overwrites the earlier entry in the map.
		 */
		void setTokens(JsonReader reader) throws IOException
		{
	        reader.beginArray();
	        while( reader.hasNext() )
	        {
	        	SocialProvider p = new SocialProvider();
	        	String name = "";
	        	
				reader.beginObject();
		        while( reader.hasNext() )
		        {
		        	String n = reader.nextName();
		        	if( n.equals("token") ) p.mToken = getSaveString(reader); else
	                if( n.equals("token_secret") ) p.mTokenSercret = getSaveString(reader); else
		        	if( n.equals("clientId") ) p.mClientID = getSaveString(reader); else
	                if( n.equals("clientSecret") ) p.mClientSecret = getSaveString(reader); else
	                if( n.equals("userId") ) p.mUserID = getSaveString(reader); else
	                if( n.equals("provider") ) name = getSaveString(reader); else
	                 reader.skipValue();
		        }
		        if(!name.isEmpty() ) mProviders.put(name, p);
		        reader.endObject();
	        }
	        reader.endArray();
		}
		private String getSaveString(JsonReader reader) throws IOException
		{
			// JSON null becomes "", so parsed fields are never null.
			if( reader.peek() != JsonToken.NULL ) return reader.nextString();
			reader.nextNull();
			return "";
		}
	}
	
	/**
	 * Returns null on a non-200 response, on a network or parse exception, or when process returns
	 * false; a non-null result either carries tokens or has isValidToken false.
	 */
	private SocialTokensRequestProcess tokenRequest(String token){
		
		HttpURLConnection urlConnection = null;
		JsonReader jsonReader = null;
		SocialTokensRequestProcess ret = null;

		try {		
		     // The server base URL is concatenated directly, so it must already end with a path
		     // separator for "tokens" to form its own segment.
		     URL getTokenUrl = new URL(ServerURLProvider.getServerURL(ServerURLProvider.ServerType.GroupDbServer)+"tokens?"+"token="+token);
		     urlConnection = (HttpURLConnection) getTokenUrl.openConnection();
		     if( urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK )
		     {
		     jsonReader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
		     }
		     // Created even when jsonReader is null; process(null) returns false, which resets ret
		     // to null.
		     ret = new SocialTokensRequestProcess();
		     if( !ret.process(jsonReader) ) ret = null;
	    } catch (MalformedURLException exception){
	    	Log.e(getClass().toString(), "Error: "+exception);
			
	    }catch (IOException exception){
	    	Log.e(getClass().toString(), "Error: "+exception);
	    }
		catch ( IllegalStateException exception){
	    	Log.e(getClass().toString(), "Error: "+exception);
	    }
		finally
		{
			// Runs on every path; an IOException from close is ignored because ret is already
			// decided.
			try {
				if( jsonReader != null ) jsonReader.close();
				if( urlConnection != null ) urlConnection.disconnect();
			} catch (IOException exception) {
			}
		}
		return ret;
	}
	
	/**
	 * Twitter gets the client key and secret constants, while Instagram gets only its token and
	 * user id. A network whose flag is false keeps whatever provider object it already had.
	 */
	public void loadSocialTokensFromSettings(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if( prefs.getBoolean(PREF_TWITTER_LOGIN, false) )
		{
			mProviderTwitter = new SocialProvider();
			mProviderTwitter.mToken = prefs.getString(PREF_TWITTER_AOUTH_TOKEN, "");
			mProviderTwitter.mTokenSercret = prefs.getString(PREF_TWITTER_AOUTH_TOKEN_SECRET, "");

			mProviderTwitter.mClientID = CLIENT_TWITTER_KEY;
			mProviderTwitter.mClientSecret = CLIENT_TWITTER_SECRET;
		}
		if( prefs.getBoolean(PREF_INSTAGRAM_LOGIN, false) )
		{
			mProviderInstagram = new SocialProvider();
			mProviderInstagram.mToken = prefs.getString(PREF_INSTAGRAM_ACCESS_TOKEN, "");
			mProviderInstagram.mUserID = prefs.getString(PREF_INSTAGRAM_USER_ID, "");
		}

	}
	
	/**
	 * A null or empty token or secret only sets the flag to false and leaves the stored strings in
	 * place; commit writes synchronously.
	 */
	public static void saveTwitterSocialTokensToSettings(Context context, String token, String token_secret)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		if (token != null && !token.isEmpty() &&
			token_secret != null && !token_secret.isEmpty())
		{
			edit.putBoolean(PREF_TWITTER_LOGIN, true);
			edit.putString(PREF_TWITTER_AOUTH_TOKEN, token);
			edit.putString(PREF_TWITTER_AOUTH_TOKEN_SECRET, token_secret);
			edit.commit();
		} else
		{
			edit.putBoolean(PREF_TWITTER_LOGIN, false);
			edit.commit();
		}

	}
	
	public static void saveInstagramSocialTokensToSettings(Context context, String token, String userID)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		if (token != null && !token.isEmpty() &&
				userID != null && !userID.isEmpty())
		{
			edit.putBoolean(PREF_INSTAGRAM_LOGIN, true);
			edit.putString(PREF_INSTAGRAM_ACCESS_TOKEN, token);
			edit.putString(PREF_INSTAGRAM_USER_ID, userID);
			edit.commit();
		} else
		{
			edit.putBoolean(PREF_INSTAGRAM_LOGIN, false);
			edit.commit();
		}

	}
	
	/**
	 * Removing the flag makes isTwitter fall back to its default of false.
	 */
	public static void deleteTwitterToken(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();

		edit.remove(PREF_TWITTER_LOGIN);
		edit.remove(PREF_TWITTER_AOUTH_TOKEN);
		edit.remove(PREF_TWITTER_AOUTH_TOKEN_SECRET);

		edit.commit();
	}
	
	public static void deleteInstagramToken(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();

		edit.remove(PREF_INSTAGRAM_LOGIN);
		edit.remove(PREF_INSTAGRAM_ACCESS_TOKEN);
		edit.remove(PREF_INSTAGRAM_USER_ID);

		edit.commit();
	}
	
	/**
	 * Reads the flag straight from preferences, independent of any loaded provider objects.
	 */
	static public boolean isTwitter(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PREF_TWITTER_LOGIN, false);
		
	}
	
	static public boolean isInstagram(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PREF_INSTAGRAM_LOGIN, false);
		
	}
	
	/**
	 * Each getter returns null until loadSocialTokensFromSettings has built that provider.
	 */
	public SocialProvider getTwitter() {
		return mProviderTwitter;
	}
	
	public SocialProvider getFacebook() {
		return mProviderFacebook;
	}
	
	public SocialProvider getInstagram() {
		return mProviderInstagram;
	}


	
}
