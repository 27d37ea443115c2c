package com.melvera.ORV.Trial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melvera.ORV.R;
import com.melvera.ORV.ResourceDownload.BundleVersionChecker;
import com.melvera.ORV.Update.Contents;
import com.melvera.ORV.Update.ListBucketResult;
import com.melvera.ORV.Update.UpdateListXMLHandler;
import com.melvera.ORV.Util.FileDownloader;
import com.quanotra.AppUtils.ServerURLProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

//this class is meant to prohibit use of application ONLY for demo parameters!
//!!!the trial data is kept in the default shared preferences.
public class TrailPeriodChecker 
{
	private static final String SETTINGS_TRIAL_PERIOD_URL_KEY = "TRIAL_PERIOD_URL";
	
	private static final String SETTINGS_TRIAL_PERIOD_EXPIRE_DATE_KEY = "TRIAL_PERIOD_EXPIRE_DATE";
	private static final String SETTINGS_TRIAL_DISABLE_FUNCTIONALITY_KEY = "TRIAL_DISABLE_FUNCTIONALITY";
	//indicates that at some point we can't update this TrailPeriodChecker's variable and it should be treated as final
	private static final String TRIAL_PERIOD_EXPIRE_DATE_FINAL = "FINAL";
	private static final String TIME_SOURCE_PATTERN = "yyyy-MM-dd";// trail period files have dates in this format

	private static final String HTML_POSTFIX = "?prefix=";//query parameter to list the server content by prefix
	private static final String TRIAL_PERIOD_FILE_EXT = ".trial";//extension of the file with trail period date
	private static final String TRIAL_HTML_FILE_EXT = ".html";//extension of the page shown when the trial is over
	
	//prefix for file that indicates trail period expire date
	private final String PRODUCT_PREFIX;
	//version of the product. different versions can have different trail periods.
	private final String PRODUCT_VERSION;
    //link to context
	private final WeakReference<Context> mContext;
	//ensures the trial-expired activity is started only once
	private static boolean sRunOnceFlag = true;
	
	//checks if trial is expired and treats this situation by starting the given activity
	public static boolean checkExpiredAndDoRoutine(Context context, Class<? extends Activity> trialExpiredActivity, String strURLArgumentTag )
	{
		boolean bSuccess = false;
		// The flag is tested first, so settings are no longer read once the activity has been
		// started.
		if( sRunOnceFlag && isExpired(context) && trialExpiredActivity != null) 
		{
			Intent intent = new Intent(context, trialExpiredActivity);
			if( strURLArgumentTag != null)
			{
			    String strURL = getTrialExpiredURL(context);
			    // An unset URL comes back as an empty string, not null, so the extra is still
			    // added.
			    if( strURL != null)
				    intent.putExtra(strURLArgumentTag, strURL);
			}
			//otherwise we will get infinite loop
			try
			{
				context.startActivity(intent);
				sRunOnceFlag = false;
				bSuccess = true;
			}
			catch (ActivityNotFoundException ane)
			{
				bSuccess = false;
			}
		}
		return bSuccess;
	}
	//once expired date is always expired.
	public static boolean isExpired(Context context)
	{
		// With no stored date, days to expire is Long.MAX_VALUE, so the trial counts as not
		// expired.
		return isTrialNeeded(context) && 
			   getDaysToExpire(context) <= 0;
	}
	public boolean isExpired()
	{
		return isExpired(mContext.get());
	}
	//this is just a binary knob that says to application developers
	//is we need some trial related functionality/activities or not
	public static boolean isTrialNeeded(Context context)
	{
		boolean bSupported = false;
		try
		{
			// A null context or a missing resource means no trial is needed.
			if( context != null)
				bSupported = context.getResources().getBoolean(R.bool.build_configuration_trial );
		}
		catch (Resources.NotFoundException ex)
		{
		}
		return bSupported;
	}
	public boolean isTrialNeeded()
	{
		return isTrialNeeded(mContext.get());
	}
	public boolean isTrialAvailable()
	{
		return isTrialAvailable(mContext.get());
	}
    //trial is needed and we have an expiration date
	public static boolean isTrialAvailable(Context context)
	{
		return isTrialNeeded(context) && getExpireDate(context) != null;
	}
	
	public static boolean isFunctionalityDisabled(Context context)
	{
		// Functionality is disabled only when the stored flag is set and the trial has also
		// expired.
		return context != null && isTrialNeeded(context) && isExpired(context) && 
		getBooleanSetting(context, SETTINGS_TRIAL_DISABLE_FUNCTIONALITY_KEY, false); 
	}
	public boolean isFunctionalityDisabled()
	{
		return isFunctionalityDisabled(mContext.get());
	}

	public static void disableFunctionality(Context context)
	{
		setBooleanSetting(context, SETTINGS_TRIAL_DISABLE_FUNCTIONALITY_KEY, true);
	}
	//this variable can be used to open web page with message that trial period is over
	public static String getTrialExpiredURL(Context context)
	{
		return getStringSetting(context, SETTINGS_TRIAL_PERIOD_URL_KEY);
	}
	///////////////////////////////////////////////////
	
	//sets all trial related data to initial
	public static void reset(Context context)
	{
		removeSetting(context, SETTINGS_TRIAL_PERIOD_URL_KEY);
		removeSetting(context, SETTINGS_TRIAL_PERIOD_EXPIRE_DATE_KEY);
		removeSetting(context, SETTINGS_TRIAL_DISABLE_FUNCTIONALITY_KEY);
	}
	//read string from application settings
	private static String getStringSetting(Context context, String key)
	{
	    // Returns "" rather than null, so callers can test isEmpty or equals directly.
	    if( context == null)
		    return "";
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		return setting.getString(key,"");
	}
	//read boolean from application settings
	private static boolean getBooleanSetting(Context context, String key, boolean bDefault)
	{
	    if( context != null)
	    {
	    	SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
	    	bDefault = setting.getBoolean(key,bDefault);
	    }
	    return bDefault;
	}
	
	//stores string into application settings
	private static boolean setStringSetting(Context context, String key, String value)
	{
		boolean bSuccess = false;
	    if( context == null)
		    return false;
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously and returns whether the value was stored.
		bSuccess = setting.edit().putString( key, value).commit();
		return bSuccess;
	}
	//stores boolean into application settings
	private static boolean setBooleanSetting(Context context, String key, boolean value)
	{
		boolean bSuccess = false;
	    if( context == null)
		    return false;
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		bSuccess = setting.edit().putBoolean( key, value).commit();
		return bSuccess;
	}

	//removes value from application settings
	private static boolean removeSetting(Context context, String key)
	{
		boolean bSuccess = false;
	    if( context == null)
		    return false;
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		bSuccess = setting.edit().remove(key).commit();
		return bSuccess;
	}
	
	//parses a date in TIME_SOURCE_PATTERN format, returns null on failure
	private static Date getDate(String dateStirng)
	{
		Date date = null;
		if( dateStirng != null && dateStirng.isEmpty() == false)
		{
			// Locale.US keeps parsing independent of the device locale. The format is lenient, so
			// an out-of-range month or day rolls over instead of failing.
			SimpleDateFormat format = new SimpleDateFormat(TIME_SOURCE_PATTERN, Locale.US);
	    	try 
	    	{
	    		date = format.parse(dateStirng);
	    	} 
	    	catch (ParseException pe) 
	    	{
	    		date = null;
	    	}
		}
    	return date;
	}
	//searches for string in settings and, if found, tries to get date or TRIAL_PERIOD_EXPIRE_DATE_FINAL from it
	public static Date getExpireDate(Context context)
	{
		if( context == null)
			return null;
		
		Date date = null;
		String dateStirng = getStringSetting(context, SETTINGS_TRIAL_PERIOD_EXPIRE_DATE_KEY);
		// An empty value means no expiry date is known yet, and null is returned.
		if( dateStirng.isEmpty() == false)
		{
			if( dateStirng.equals(TRIAL_PERIOD_EXPIRE_DATE_FINAL))
			{
				Calendar calendar = Calendar.getInstance(); // creates calendar
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				date = calendar.getTime();
			}
			else
			{
				date = getDate(dateStirng);
			}
			// An unparsable stored value is removed so it is not parsed again on every check.
			if( date == null)
			{
				removeSetting(context, SETTINGS_TRIAL_PERIOD_EXPIRE_DATE_KEY);
			}
		}
    	return date;
	}
	public long getDaysToExpire()
	{
		return getDaysToExpire(mContext.get());
	}
	
	//calculate days from current date to expire
	public static long getDaysToExpire(Context context)
	{
		long daysRemain = Long.MAX_VALUE;
		Date expireDate = getExpireDate(context);
		Calendar calendar = Calendar.getInstance(); // creates calendar
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Local midnight is used on both sides, because dates parsed by getDate are also local
		// midnights.
		Date currentDate = calendar.getTime();// start of the current day
		if( expireDate != null)
		{
		    // Both times share the same zone offset, so rounding the day counts makes the
		    // difference a whole number of days. For example, 259200000 ms apart gives 3. Rounding
		    // also absorbs a one-hour daylight-saving shift.
		    long currentDays = Math.round(currentDate.getTime()/86400000f);
	        long expireDays = Math.round(expireDate.getTime()/86400000f);
	        daysRemain = expireDays - currentDays;
		}
		return daysRemain;
	}
	
	public static void markExpireDateAsFinal(Context context)
	{
		setStringSetting(context, SETTINGS_TRIAL_PERIOD_EXPIRE_DATE_KEY, TRIAL_PERIOD_EXPIRE_DATE_FINAL);
	}
	public void markExpireDateAsFinal()
	{
		markExpireDateAsFinal(mContext.get());
	}
	//when TRIAL_PERIOD_EXPIRE_DATE_FINAL expire date is final
	public static boolean isExpireDateFinal(Context context)
	{
		return TRIAL_PERIOD_EXPIRE_DATE_FINAL.equals( getStringSetting(context, SETTINGS_TRIAL_PERIOD_EXPIRE_DATE_KEY));
	}
	public boolean isExpireDateFinal()
	{
		return isExpireDateFinal(mContext.get());
	}
	public boolean updateTrialPeriod()
	{
		boolean bStatus = false;
		if( isTrialNeeded() == false)
			return  true;
		
    	// The server listing and download below use the network, so this must not run on the main
    	// thread.
    	if (Looper.getMainLooper().getThread() ==  Thread.currentThread())
    		throw new WrongThreadException();
    	
		String trailFileDate = null;
		String trialDescription = null;
		ListBucketResult parsedList = null;
		parsedList = getGetContentList();
		String strPrefix = getFullPrefix();
		if (parsedList != null && parsedList.getContentsList() != null && parsedList.getContentsList().size() > 0) 
		{
			for (Contents element: parsedList.getContentsList()) 
			{
			    // The last ".trial" key in the list decides the date. If its date part does not
			    // parse, no date is used, even when an earlier key was valid.
			    if (element.getKey().contains(TRIAL_PERIOD_FILE_EXT))
			    {
				    int startIndx = element.getKey().indexOf(strPrefix) + strPrefix.length();
		            int endIndx =  element.getKey().indexOf(TRIAL_PERIOD_FILE_EXT);
		            // For prefix "1/P/2_05/" and key "1/P/2_05/D.trial", the text between them is
		            // D.
		            trailFileDate = element.getKey().substring(startIndx, endIndx);
		            if( getDate(trailFileDate) == null)
		            {
		            	trailFileDate = null;
		            }
			    }
			    else if(element.getKey().contains(TRIAL_HTML_FILE_EXT))
			    {
		            trialDescription = element.getKey();
			    }
		    }
		}
		//we get an update date
		if( trailFileDate != null)
		{
			// If the date cannot be stored, it is treated as not obtained.
			if( setStringSetting(mContext.get(), SETTINGS_TRIAL_PERIOD_EXPIRE_DATE_KEY, trailFileDate) == false)
			{
				trailFileDate = null;
			}
			// A fresh, unexpired date lifts an earlier disable.
			if( isExpired() == false)
			{
				//we clean our disable flag if date is still OK
				removeSetting(mContext.get(), SETTINGS_TRIAL_DISABLE_FUNCTIONALITY_KEY);
			}
		}
		if( trialDescription != null && mContext.get() != null)
		{
    	    String baseURL = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.OTAServer);
	        String sourcepath = baseURL + trialDescription;
	        String destpath = mContext.get().getFilesDir().getPath()+"/";
		    // The page is saved in the files directory under its key minus the prefix, and that
		    // local path becomes the trial-expired URL.
		    String filename = trialDescription.replace(strPrefix, "");
		    FileDownloader.DownloadAction dowloadAction = new FileDownloader.DownloadAction(null, new FileDownloader.ActionDesription(sourcepath, destpath, filename, null), null, false);
		    dowloadAction.run();
		    if(dowloadAction.isDownloadSuccessful())
			{
		    	setStringSetting(mContext.get(), SETTINGS_TRIAL_PERIOD_URL_KEY, destpath+filename);
			}
			else
			{
				trialDescription = null;
			}
		}
		
		//update is considered successful if either the trial period or the description page was obtained.
		bStatus = trailFileDate != null || trialDescription != null;
		return bStatus;
	}
	
	public TrailPeriodChecker(Context context)
	{
		if( context != null)
		{
			// A weak reference lets a long update thread avoid holding the context. Once it is
			// cleared, the instance methods pass null and read as "no trial".
			mContext = new WeakReference<Context>(context);
		}
		else
		{
			throw new IllegalArgumentException("Context should not be null");
		}
		PRODUCT_PREFIX = "1/"+context.getString(R.string.PRODUCT_ID)+"/";
		int appVersion = BundleVersionChecker.getApplicationVersionCode(context);
		// Major and minor parts of the version code. 2050300 gives 2050300/1000000 = 2 and
		// (2050300/10000)%100 = 5, so "2_05".
		PRODUCT_VERSION = String.format("%d_%02d", appVersion/1000000, (appVersion/10000)%100);
	}
	
	//version string based on major and minor number (first two and second two digits) of application build number
	private String getProductVersion()
	{
		return PRODUCT_VERSION;
	}
	
	//returns full prefix for key of expire trial file.
	private String getFullPrefix()
	{
		return PRODUCT_PREFIX+getProductVersion()+"/";
	}
	
	
	/**
	 * -get bucket content list
	 * 
	 * @return the parsed list, or null on failure
	 * */
	private ListBucketResult getGetContentList()
	{
		ListBucketResult parsedList = null;
		
    	String baseURL = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.OTAServer);
        // Asks the server to list only the keys under this product and version,
        // "1/<PRODUCT_ID>/<version>/".
        String strRequest = baseURL+ HTML_POSTFIX + getFullPrefix();
	    
	    URL feedUrl = null;
	    try
	    {    
	        feedUrl = new URL(strRequest);
	    } 
	    catch (MalformedURLException e) 
	    {
	        return null;
	    }
	    UpdateListXMLHandler myUpdateListXMLHandler = new UpdateListXMLHandler();
	    try
	    {
	    	InputStream inputStream = feedUrl.openStream();
	    	ListBucketResult tryParse = myUpdateListXMLHandler.parse(inputStream);
	        if( tryParse == null)
	        {
	            inputStream.close();
	        }
	    } 
	    catch (IOException e) 
	    {
	    	return null;
	    }
        parsedList = myUpdateListXMLHandler.getParsedList();
        return parsedList;
	}
	private static class WrongThreadException extends RuntimeException
	{
		private static final long serialVersionUID = -3770305107484395860L;

		public WrongThreadException()
	    {
	    	super("Do not call this method from UI thread");
	    }
	}
	public static void updateAsync(final Context context)
	{
		if( isTrialNeeded(context) )
		{
			// Each call starts its own thread.
			new Thread(new Runnable() 
			{
				
				@Override
				public void run() 
				{
					TrailPeriodChecker trailPeriodChecker = new TrailPeriodChecker(context);
					// The update is skipped once the trial has expired or been disabled, so an
					// expired trial is never refreshed through this path.
					if( trailPeriodChecker.isExpired() == false && trailPeriodChecker.isFunctionalityDisabled() == false)
					{
			    		trailPeriodChecker.updateTrialPeriod();
					}
				}
			}).start();
		}
	}
}
