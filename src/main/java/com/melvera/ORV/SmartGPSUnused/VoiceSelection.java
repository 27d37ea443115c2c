/*
 * setGuidanceCountry turns the country into an upper-case three-letter code and looks it up in a
 * fixed table. The engine gets the matching language only when it differs from the voice language
 * the engine already has. The static initialiser fills the table once, and the shown code only
 * reads it after that.
 */
package com.melvera.ORV.SmartGPSUnused;

import android.content.Context;

import com.melvera.ORV.R;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Picks the guidance voice language from the country the vehicle is in.
 */
public final class VoiceSelection {
	private static final String LOG_TAG = "VoiceSelection";

	/** Voice gender handed to the engine with the language. */
	private static final int VOICE_GENDER_DEFAULT = 0;

	/** ISO 3166 alpha-3 country code to voice language. */
	private static final Map<String, Engine.Language> COUNTRY_LANGUAGES = new HashMap<String, Engine.Language>();

	static {
		// Several countries share one language: CAN and USA both map to the North American English
		// voice, and AUT and CHE both map to German. A country missing from the table gets no
		// voice change at all.
		COUNTRY_LANGUAGES.put("USA", Engine.Language.LANGUAGE_ENGLISH_NA);
		COUNTRY_LANGUAGES.put("CAN", Engine.Language.LANGUAGE_ENGLISH_NA);
		COUNTRY_LANGUAGES.put("GBR", Engine.Language.LANGUAGE_ENGLISH_UK);
		COUNTRY_LANGUAGES.put("IRL", Engine.Language.LANGUAGE_ENGLISH_UK);
		COUNTRY_LANGUAGES.put("AUS", Engine.Language.LANGUAGE_ENGLISH_AU);
		COUNTRY_LANGUAGES.put("NZL", Engine.Language.LANGUAGE_ENGLISH_AU);
		COUNTRY_LANGUAGES.put("IND", Engine.Language.LANGUAGE_ENGLISH_IN);
		COUNTRY_LANGUAGES.put("ZAF", Engine.Language.LANGUAGE_ENGLISH_ZA);
		COUNTRY_LANGUAGES.put("DNK", Engine.Language.LANGUAGE_DANISH);
		COUNTRY_LANGUAGES.put("NLD", Engine.Language.LANGUAGE_DUTCH);
		COUNTRY_LANGUAGES.put("BEL", Engine.Language.LANGUAGE_DUTCH);
		COUNTRY_LANGUAGES.put("FIN", Engine.Language.LANGUAGE_FINNISH);
		COUNTRY_LANGUAGES.put("FRA", Engine.Language.LANGUAGE_FRENCH);
		COUNTRY_LANGUAGES.put("LUX", Engine.Language.LANGUAGE_FRENCH);
		COUNTRY_LANGUAGES.put("DEU", Engine.Language.LANGUAGE_GERMAN);
		COUNTRY_LANGUAGES.put("AUT", Engine.Language.LANGUAGE_GERMAN);
		COUNTRY_LANGUAGES.put("CHE", Engine.Language.LANGUAGE_GERMAN);
		COUNTRY_LANGUAGES.put("ITA", Engine.Language.LANGUAGE_ITALIAN);
		COUNTRY_LANGUAGES.put("JPN", Engine.Language.LANGUAGE_JAPANESE);
		COUNTRY_LANGUAGES.put("CHN", Engine.Language.LANGUAGE_MANDARIN_CN);
		COUNTRY_LANGUAGES.put("TWN", Engine.Language.LANGUAGE_MANDARIN_TW);
		COUNTRY_LANGUAGES.put("HKG", Engine.Language.LANGUAGE_CANTONESE_HK);
		COUNTRY_LANGUAGES.put("NOR", Engine.Language.LANGUAGE_NORWEGIAN);
		COUNTRY_LANGUAGES.put("PRT", Engine.Language.LANGUAGE_PORTUGUESE);
		COUNTRY_LANGUAGES.put("BRA", Engine.Language.LANGUAGE_PORTUGUESE_BR);
		COUNTRY_LANGUAGES.put("ESP", Engine.Language.LANGUAGE_SPANISH);
		COUNTRY_LANGUAGES.put("MEX", Engine.Language.LANGUAGE_SPANISH);
		COUNTRY_LANGUAGES.put("SWE", Engine.Language.LANGUAGE_SWEDISH);
		COUNTRY_LANGUAGES.put("RUS", Engine.Language.LANGUAGE_RUSSIAN);
	}

	private final Engine mEngine;
	private final Context mContext;

	public VoiceSelection(Engine engine, Context context) {
		mEngine = engine;
		mContext = context;
	}

	/**
	 * A null or empty country falls back to ID_DEFAULT_COUNTRY_CODE. Two-letter codes are turned
	 * into three-letter ones. A country with no voice of its own leaves the voice as it is.
	 */
	public void setGuidanceCountry(String country) {
		if (country == null || country.isEmpty()) {
			country = mContext.getString(R.string.ID_DEFAULT_COUNTRY_CODE);
		}
		// Locale.US keeps the upper-casing the same whatever the device locale is, so the result
		// matches the table's keys.
		String code = country.toUpperCase(Locale.US);
		if (code.length() == 2) {
			try {
				// For example "de" becomes "DE", then "DEU", which the table maps to German. If
				// the code has no three-letter form, the caught exception leaves code at two
				// letters. The table holds only three-letter keys, so the lookup below then finds
				// nothing.
				code = new Locale("", code).getISO3Country().toUpperCase(Locale.US);
			} catch (MissingResourceException e) {
				Logger.w(LOG_TAG, "unknown country code " + country);
			}
		}
		final Engine.Language language = COUNTRY_LANGUAGES.get(code);
		if (language == null) {
			Logger.d(LOG_TAG, "no guidance voice for country " + country);
			return;
		}
		// Comparing first means a repeated call for the same country, or for another country with
		// the same language, does not call setVoiceLanguage again.
		if (language != mEngine.getVoiceLanguage()) {
			Logger.v(LOG_TAG, "guidance voice for " + country + ": " + language);
			mEngine.setVoiceLanguage(language, VOICE_GENDER_DEFAULT);
		}
	}
}
