/*
 * Reads guidance settings from SharedPreferences and app resources and applies them to the
 * Engine's guidance managers, logging each applied value. Each setup method handles one setting,
 * and setupOnPrefChange sends a changed key to the matching method so runtime changes take effect.
 * The arrival thresholds are fixed constants, and the guidance language comes from the current
 * country rather than from a preference.
 */
package com.melvera.ORV.NavigationService;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvera.ORV.R;
import com.melvera.ORV.SmartGPSUnused.VoiceSelection;
import com.quanotra.EML.ChimeGuidanceSound;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.DynamicGuidanceRuntimeParameters;
import com.quanotra.SmartEco.Location.CountryProvider;
import com.quanotra.SmartEco.Util.Logger;

/**
 * This class provides static helper methods for use by NavigatorService initialisation and for changes made to guidance-related
 * shared preferences at run time.
 */
final public class GuidanceSetupHelper
{
   private static final String LOG_TAG = "NavigatorService.GuidanceSetupHelper";

   public static void setupChimeGuidanceSound(Engine eng, Context context, SharedPreferences prefs)
   {
      // A missing preference gives an empty string, which the mapping below turns into cgsVoice.
      ChimeGuidanceSound cgs = getChimeGuidanceSoundPreference(prefs.getString(
            context.getString(R.string.PREF_KEY_CHIME_GUIDANCE_SOUND), ""));
      eng.getGuidanceVoiceManager().setChimeSounds(cgs);
      Logger.v(LOG_TAG, "set chime guidance sound: " + cgs);
   }

   public static void setupSpokenRoadName(Engine eng, Context context, SharedPreferences prefs)
   {
      // Road names are spoken by default when the user has never set this preference.
      boolean bSpokenRoadName = prefs
            .getBoolean(context.getString(R.string.PREF_KEY_SPOKEN_STREET_NAMES), true);
      eng.getActiveGuidanceManager().setSpeakRoadName(bSpokenRoadName);
      Logger.v(LOG_TAG, "set speak road name: " + bSpokenRoadName);
   }

   public static void setupGuidanceThresholds(Engine eng, SharedPreferences prefs)
   {
      // Every field is set explicitly, so each call sends the same constant thresholds: 50 for
      // general arrival and 25 for pedestrian arrival, with both zero limits as longs.
      DynamicGuidanceRuntimeParameters.ArrivalThreshholds arrivalParam = new DynamicGuidanceRuntimeParameters.ArrivalThreshholds();
      arrivalParam.MaxArrivalDrivingSpeed = 0L;
      arrivalParam.MinArrivalDuration = 0L;
      arrivalParam.trailWayPointArrivalSpecialLogicFlag = true;
      arrivalParam.arrivalThreshold = 50;
      arrivalParam.pedArrivalThreshold = 25;
      eng.getActiveGuidanceManager().SetDynamicGuidanceArrivalThresholds(arrivalParam);
      Logger.v(LOG_TAG, "set guidance threshold: " + arrivalParam);
   }

   public static void setupSpokenGuidance(Engine eng, Context context, SharedPreferences prefs)
   {
      // This build-configuration flag is used only as the default when the spoken-guidance
      // preference has never been stored.
      boolean bSpokenGuidanceVN = context.getResources().getBoolean(
            R.bool.build_configuration_VNRouting);
      boolean bSpokenGuidance = prefs.getBoolean(
            context.getString(R.string.PREF_KEY_SPOKEN_GUIDANCE), bSpokenGuidanceVN);
      eng.getDynamicGuidance().setGuidanceSpeechEnabled(bSpokenGuidance);
      Logger.v(LOG_TAG, "set spoken guidance: " + bSpokenGuidance);
   }

   public static void initGuidanceLanguage(Engine eng, Context context)
   {
      // The resource default country code is passed so CountryProvider has a fallback, and the
      // country it resolves is handed to VoiceSelection to choose the guidance voice.
      CountryProvider cp = new CountryProvider(context, eng,
            context.getString(R.string.ID_DEFAULT_COUNTRY_CODE));
      String currCountry = cp.getCurrentCountry(false);
      VoiceSelection voiceSelection = new VoiceSelection(eng, context);
      voiceSelection.setGuidanceCountry(currCountry);
   }

   public static void setupOnPrefChange(Engine eng, Context context, String key,
         SharedPreferences prefs)
   {
      // Only the chime, spoken-guidance and street-name keys trigger a re-apply; any other key,
      // including the thresholds or language, is ignored here.
      if (key.equals(context.getText(R.string.PREF_KEY_CHIME_GUIDANCE_SOUND)))
      {
         GuidanceSetupHelper.setupChimeGuidanceSound(eng, context, prefs);
      }
      else if (key.equals(context.getText(R.string.PREF_KEY_SPOKEN_GUIDANCE)))
      {
         GuidanceSetupHelper.setupSpokenGuidance(eng, context, prefs);
      }
      else if (key.equals(context.getText(R.string.PREF_KEY_SPOKEN_STREET_NAMES)))
      {
         GuidanceSetupHelper.setupSpokenRoadName(eng, context, prefs);
      }
   }

   /**
    * Matching is exact and case-sensitive: "cgsBells" maps to cgsBells, but "bells", "" or any
    * unknown value falls through to cgsVoice.
    */
   private static ChimeGuidanceSound getChimeGuidanceSoundPreference(
         String chimeGuidanceSoundPref)
   {
      ChimeGuidanceSound ret;
      if (chimeGuidanceSoundPref.equals("cgsNone"))
         ret = ChimeGuidanceSound.cgsNone;
      else if (chimeGuidanceSoundPref.equals("cgsBells"))
         ret = ChimeGuidanceSound.cgsBells;
      else if (chimeGuidanceSoundPref.equals("cgsChimes"))
         ret = ChimeGuidanceSound.cgsChimes;
      else if (chimeGuidanceSoundPref.equals("cgsBeeps"))
         ret = ChimeGuidanceSound.cgsBeeps;
      else
         ret = ChimeGuidanceSound.cgsVoice;
      return ret;
   }

}
