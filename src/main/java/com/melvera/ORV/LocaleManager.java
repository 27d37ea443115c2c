/*
 * Sets the app-wide default locale and resource configuration to the language of an incoming
 * Configuration, and on the first run picks a stored language and unit system from the system
 * locale that was in force before that change. The constructor builds two lookup tables from the
 * platform's ISO country list and the supported-languages resource. updateLocale is the only
 * public entry point and reads and writes the package's default preferences file.
 */
package com.melvera.ORV;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LocaleManager {
	public static String LANGUAGE_FR 	= "fr";
	public static String LANGUAGE_EN 	= "en";
	
	public static String UNITS_METRIC 	= "metr";
	public static String UNITS_IMPERIAL = "mi";
	
	public static String APP_FIRST_LOCALIZATION = "APP_FIRST_LOCALIZATION";
	
	private Set<String> mLanguages;
	/**
	 * Keyed by upper-case three-letter ISO country code and holding the two-letter code, e.g.
	 * "FRA" maps to "FR".
	 */
	private Map<String, String> mCoutryMap;
	private Context mBaseContext;
	private Locale mCurrentLocale;

	public LocaleManager(Context base) {
		super();
		initCountryMapping();
		initSupportedLanguages(base.getResources().getStringArray(R.array.ID_SUPPORTED_LANGUAGES));
		mBaseContext = base;
	}

	public void updateLocale(Configuration config) {
		
		// mCurrentLocale holds only a language, so the comparison is against a language-only
		// Locale built from the previous configuration.
		if (mCurrentLocale == null || !mCurrentLocale.equals(config.locale)) {
			mCurrentLocale = new Locale(config.locale.getLanguage());
					
			// Captured before setDefault so that the first-run choice below reflects the system
			// locale, not the one just applied.
			Locale currentSystemLocale = Locale.getDefault();
			Locale.setDefault(mCurrentLocale);
			
			Configuration newConfig = new Configuration(config);
			newConfig.locale = mCurrentLocale;			
			mBaseContext.getResources().updateConfiguration(newConfig,
					mBaseContext.getResources().getDisplayMetrics());
			
			SharedPreferences settings = mBaseContext.getSharedPreferences(
					mBaseContext.getPackageName() + "_preferences",
					Context.MODE_PRIVATE);
			String currentDefaultLanguage = settings.getString("LANGUAGE", null);
			String currentDefaultUnits = settings.getString(mBaseContext.getString(R.string.PREF_KEY_UNITS), null);
			
			boolean isFierstLocalization = settings.getBoolean(APP_FIRST_LOCALIZATION, true);
			
			// if it's first localization depending on system's language choose en or fr
			if(isFierstLocalization){

				// Example: en_US gives "en" with imperial units, fr_CA gives "fr" with metric, and
				// de_DE falls to the last branch, giving "en" with metric.
				if(currentSystemLocale.equals(Locale.ENGLISH) ||
						currentSystemLocale.equals(Locale.UK) || 
						currentSystemLocale.equals(Locale.US)){
					settings.edit().putString("LANGUAGE", LANGUAGE_EN).commit();
					settings.edit().putString(mBaseContext.getString(R.string.PREF_KEY_UNITS), UNITS_IMPERIAL).commit();
					
				}else if(currentSystemLocale.equals(Locale.CANADA_FRENCH) ||
						currentSystemLocale.equals(Locale.FRANCE) ||
						currentSystemLocale.equals(Locale.FRENCH)){
					settings.edit().putString("LANGUAGE", LANGUAGE_FR).commit();
					settings.edit().putString(mBaseContext.getString(R.string.PREF_KEY_UNITS), UNITS_METRIC).commit();
					
				}else{
					settings.edit().putString("LANGUAGE", LANGUAGE_EN).commit();
					settings.edit().putString(mBaseContext.getString(R.string.PREF_KEY_UNITS), UNITS_METRIC).commit();
				}
				
				settings.edit().putBoolean(APP_FIRST_LOCALIZATION, false).commit();
			}
			
		}
	}

	private void initCountryMapping() {
		String[] countries = Locale.getISOCountries();
		mCoutryMap = new HashMap<String, String>(countries.length);
		for (String country : countries) {
			// A locale with an empty language and only a country is enough for getISO3Country to
			// resolve the three-letter code.
			Locale locale = new Locale("", country);
			mCoutryMap.put(locale.getISO3Country().toUpperCase(),
					locale.getCountry());
		}
	}
	
	private void initSupportedLanguages(String languages[]) {
		mLanguages = new HashSet<String>();
		for (String language : languages) {
			// Keeps the first two characters, so "fr_CA" and "fr" both add "fr" and collapse into
			// one set entry; an entry shorter than two characters throws
			// StringIndexOutOfBoundsException.
			mLanguages.add(language.substring(0, 2));
		}
	}
}
