package com.quanotra.SmartEco.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.SmartEco.EngineManager.EngineException;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Gives the engine its texts from the application's string resources: each LocalisedStringID is
 * the string resource of the same name. Display texts are in the application's language, voice
 * texts in the language of the voice chosen in the settings (a locale such as "en_US" stored
 * under the voice preference key; the application's language while none is chosen).
 */
public class EngineStringLocaliser implements IAppLocaliser {

	private static final String TAG = "EngineStringLocaliser";
	private static final double METRES_PER_MILE = 1609.344;
	private static final double FEET_PER_METRE = 3.2808399;
	/**
	 * Below these, distances are said in metres or feet.
	 */
	private static final double SMALL_METRES = 1000;
	private static final double SMALL_FEET = 1000;
	/**
	 * Turns sharper than this (in degrees) are said as left or right.
	 */
	private static final float AHEAD_DEGREES = 30.0f;

	private final Context mContext;
	private final SharedPreferences mSettings;
	private final String mVoicePreferenceKey;
	private NativeAdapter mNativeAdapter;

	public EngineStringLocaliser(Context context, SharedPreferences settings, String voicePreferenceKey) {
		mContext = context;
		mSettings = settings;
		mVoicePreferenceKey = voicePreferenceKey;
	}

	private static String getString(Resources resources, String packageName, LocalisedStringID id) {
		int resourceId = resources.getIdentifier(id.name(), "string", packageName);
		if (resourceId == 0) {
			Logger.e(TAG, "No string resource " + id.name());
			return "";
		}
		return resources.getString(resourceId);
	}

	private Resources getVoiceResources() {
		String voice = mSettings.getString(mVoicePreferenceKey, null);
		if (voice == null || voice.length() == 0) {
			return mContext.getResources();
		}
		String[] parts = voice.split("[_-]");
		Configuration configuration = new Configuration(mContext.getResources().getConfiguration());
		configuration.setLocale(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
		return mContext.createConfigurationContext(configuration).getResources();
	}

	private String getVoiceString(LocalisedStringID id) {
		return getString(getVoiceResources(), mContext.getPackageName(), id);
	}

	@Override
	public String getLocalisedString(LocalisedStringID id) {
		return getString(mContext.getResources(), mContext.getPackageName(), id);
	}

	@Override
	public String getLocalisedVoiceString(LocalisedStringID id) {
		return getVoiceString(id);
	}

	/**
	 * @return whether the engine shows metric units (metric when there is no engine)
	 */
	private static boolean isMetric() {
		Engine engine = null;
		if (EngineManager.isEngineReady()) {
			try {
				engine = EngineManager.getEngineManager().getEngine();
			} catch (EngineException e) {
				Logger.w(TAG, "No engine, metric units", e);
			}
		}
		return engine == null || engine.getUnits() == Engine.Units.UNITS_METRIC
				|| engine.getUnits() == Engine.Units.UNITS_INVALID;
	}

	@Override
	public String getLocalisedVoiceDistance(float distance) {
		DistanceAndUnits distanceAndUnits = getLocalisedVoiceDistanceAndUnits(distance);
		return distanceAndUnits.getDistance() + " " + distanceAndUnits.getUnits();
	}

	/**
	 * Metric: metres below 1 km, else kilometres with one decimal; imperial: feet below 1000 ft,
	 * else miles with one decimal. Metres and feet are rounded to tens.
	 */
	@Override
	public DistanceAndUnits getLocalisedVoiceDistanceAndUnits(float distance) {
		DecimalFormat oneDecimal = new DecimalFormat("0.#");
		if (isMetric()) {
			if (distance < SMALL_METRES) {
				return new DistanceAndUnits(Long.toString(Math.round(distance / 10.0) * 10),
						getVoiceString(LocalisedStringID.STRING_ID_UNIT_DISTANCE_METERS));
			}
			return new DistanceAndUnits(oneDecimal.format(distance / 1000.0),
					getVoiceString(LocalisedStringID.STRING_ID_UNIT_DISTANCE_KILOMETERS));
		}
		double feet = distance * FEET_PER_METRE;
		if (feet < SMALL_FEET) {
			return new DistanceAndUnits(Long.toString(Math.round(feet / 10.0) * 10),
					getVoiceString(LocalisedStringID.STRING_ID_UNIT_DISTANCE_FEET));
		}
		return new DistanceAndUnits(oneDecimal.format(distance / METRES_PER_MILE),
				getVoiceString(LocalisedStringID.STRING_ID_UNIT_DISTANCE_MILES));
	}

	/**
	 * The limit comes as a signed byte: 130 arrives as -126 and is read back as 130.
	 */
	@Override
	public String getLocalisedVoiceSpeedLimit(byte speedLimit, boolean unitsInMetres) {
		return (speedLimit & 0xFF) + " " + getVoiceString(unitsInMetres
				? LocalisedStringID.STRING_ID_UNIT_SPEED_KILOMETERS_PER_HOUR
				: LocalisedStringID.STRING_ID_UNIT_SPEED_MILES_PER_HOUR);
	}

	/**
	 * @param isoCode an ISO 3166-1 alpha-3 (or alpha-2) country code
	 * @return the country's name in the application's language, or the code when it is unknown
	 */
	@Override
	public String getLocalisedCountryForISOCode(String isoCode) {
		if (isoCode == null) {
			return null;
		}
		String code = isoCode.toUpperCase(Locale.US);
		if (code.length() == 3) {
			for (String alpha2 : Locale.getISOCountries()) {
				if (new Locale("", alpha2).getISO3Country().equals(code)) {
					code = alpha2;
					break;
				}
			}
		}
		String name = new Locale("", code).getDisplayCountry(mContext.getResources().getConfiguration().locale);
		return name.length() == 0 || name.equals(code) && code.length() == 3 ? isoCode : name;
	}

	/**
	 * With a street: the turn from the one bearing to the other (left, ahead or right) and the
	 * street; without: the compass direction of the new bearing.
	 */
	@Override
	public String getLocalisedBearingString(float fromDegrees, float toDegrees, String streetName) {
		if (streetName == null || streetName.length() == 0) {
			return mContext.getString(HeadingFormat.stringIDForHeading(toDegrees));
		}
		float turn = ((toDegrees - fromDegrees) % 360.0f + 540.0f) % 360.0f - 180.0f;
		LocalisedStringID direction = turn < -AHEAD_DEGREES ? LocalisedStringID.STRING_ID_ROAD_LEFT
				: turn > AHEAD_DEGREES ? LocalisedStringID.STRING_ID_ROAD_RIGHT : LocalisedStringID.STRING_ID_ROAD_AHEAD;
		return getLocalisedString(direction) + " " + streetName;
	}

	@Override
	public synchronized NativeAdapter getNativeAdapter() {
		if (mNativeAdapter == null) {
			mNativeAdapter = new NativeAdapter(this);
		}
		return mNativeAdapter;
	}
}
