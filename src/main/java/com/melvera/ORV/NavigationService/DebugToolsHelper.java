/*
 * Developer aid that switches the app locale through a fixed list of languages each time the
 * device is shaken, but only when the ChangeLanguageOnShake debug property is true. Without that
 * property no detector is created and destroy does nothing.
 */
package com.melvera.ORV.NavigationService;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.widget.Toast;

import com.melvera.ORV.MainEngineServiceParams;
import com.melvera.ORV.SmartGPSUnused.ShakeDetector;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Locale;

public class DebugToolsHelper implements ShakeDetector.ShakeDetectorListener
{
	private static final String LOG_TAG = "NavigatorService.DebugToolsHelper";
	private static final String DEBUG_XML_CHANGE_LANGUAGE_ON_SHAKE = "ChangeLanguageOnShake";
	
	private final Context mContext;
	private final String[] mSupportedLanguages = { "en", "fr", "es" };
	private ShakeDetector mShakeDetector = null;
	
	public DebugToolsHelper(Context context)
	{
		mContext = context;
		
		boolean enableDeveloperMode = MainEngineServiceParams.getInstance().checkBoolDebugProperty(DEBUG_XML_CHANGE_LANGUAGE_ON_SHAKE, false);
		if (enableDeveloperMode)
		{
			Logger.d(LOG_TAG, "Shaking detector initialized");
			mShakeDetector = new ShakeDetector(mContext, this);
		}
	}
	
	public void destroy()
	{
		if (mShakeDetector != null)
		{
			mShakeDetector.destroy();
		}
	}
	
	@Override
	public void onShakeDetected()
	{
		Configuration oldConfig = mContext.getResources().getConfiguration();
		String currentLanguage = oldConfig.locale.toString();
		// The current locale string must match a list entry, ignoring case. For example, "fr"
		// gives index 1 and then "es", "es" wraps round to "en", and an unmatched value such as
		// "en_US" stays at 0 and becomes "fr".
		int languageIndex = 0;
		
		for (int i = 0; i < mSupportedLanguages.length; i++)
		{
			if (mSupportedLanguages[i].equalsIgnoreCase(currentLanguage))
			{
				languageIndex = i;
				break;
			}
		}
		
		languageIndex = (languageIndex + 1) % mSupportedLanguages.length;
		currentLanguage = mSupportedLanguages[languageIndex];
		
		final String message = "Changing locale to:" + currentLanguage;
		Logger.d(LOG_TAG, message);
		// Posts the Toast to the main looper so that it is shown on that thread, whichever thread
		// reports the shake.
		Handler handler = new Handler(mContext.getMainLooper());
		handler.post(new Runnable()
		{
			@Override public void run()
			{
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
		});
		
		Locale newLocale = new Locale(currentLanguage);
		Locale.setDefault(newLocale);
		// The new Configuration carries only the locale, which updateConfiguration applies to the
		// context's resources. Locale.setDefault also changes the process-wide default.
		Configuration config = new Configuration();
		config.locale = newLocale;
		mContext.getResources().updateConfiguration(config, null);
	}
}
