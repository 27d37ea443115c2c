/*
 * Supplies names, sort keys, icons and special-type checks for lists of POI type IDs by delegating
 * to a POITypeMappingManager. That manager is built over a locale-specific type-names file and a
 * sort_keys.txt file under the external files directory. init picks the names file from the
 * default locale and creates the two icon mappings. getName re-checks the locale on every call and
 * swaps the names file if the language or country changed. destroy releases the mapping manager
 * first, then both icon mappings. The no-argument constructor sets nothing, so a subclass must set
 * mResourseSubfolder and call init before using other methods.
 */
package com.melvera.ORV;

import com.quanotra.AppUtils.POITypes.Android.POIIconTypeToIconMapping;
import com.quanotra.AppUtils.POITypes.Android.POITypeIDToIconMapping;
import com.quanotra.AppUtils.POITypes.Android.POITypeMappingManager;
import com.quanotra.EML.POIIconType;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.Util.Assert;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class POITypeManager implements IPOITypeManager
{

  /**
   * The type ID that isSpecialPOIType tests for SpecialPOIType.PARKING.
   */
  private static final int POI_TYPE_ID_PARKING = 6869;
  private String mExternalFilesDir;
  protected String mResourseSubfolder;
  private String mLastLanguage;
  private String mLastCountry;
  private POIIconTypeToIconMapping mIconMapping;
  private POITypeIDToIconMapping mIconMappingOverride;
  
  private POITypeMappingManager mMappingManager;

  public POITypeManager(final String externalFilesDir)
  {
    // This must be set before init, because getTypeNamesFile builds its directory path from it.
    mResourseSubfolder = "/resources/poitypenames/";
    init(externalFilesDir);
  }

  public POITypeManager()
  {
  }

  protected void init(final String externalFilesDir)
  {
    Assert.assertNotNull(externalFilesDir);
    mExternalFilesDir = externalFilesDir;
    
    // The language and country are cached so getName can detect a later locale change.
    Locale locale = Locale.getDefault();
    mLastLanguage = locale.getLanguage();
    mLastCountry = locale.getCountry();
    
    // The POI and WP type names files are language/region dependent
    final String poiTypeNamesFile = getTypeNamesFile(mLastLanguage, mLastCountry);
    
    mIconMapping       = new POIIconTypeToIconMapping();
    mIconMappingOverride = new POITypeIDToIconMapping();

    // The icon mappings are passed into the manager, which is why destroy releases the manager
    // before releasing them.
    mMappingManager = new POITypeMappingManager(poiTypeNamesFile, mExternalFilesDir + mResourseSubfolder + "sort_keys.txt",
        mIconMapping, mIconMappingOverride);
  }

  public void destroy()
  {
    mMappingManager.release();
    
    mIconMappingOverride.release();
    mIconMapping.release();
  }

  @Override
  public String getName(final List<Integer> poiTypeIDs)
  {
    // check system language - if the language changed, the POI type names file needs to change
    final Locale locale = Locale.getDefault();    
    final String language = locale.getLanguage();
    final String country = locale.getCountry();
    
    // For example, if the default locale moves from en_US to de_DE, a new names file is chosen for
    // German. Sort keys and icons never trigger this check.
    if (!language.equals(mLastLanguage) || !country.equals(mLastCountry))
    {
      mLastLanguage = language;
      mLastCountry = country;
      mMappingManager.setPOITypeNamesFile(getTypeNamesFile(language, country));
    }
    
    return mMappingManager.getName(poiTypeIDs);
  }

  @Override
  public int getSortKey(final List<Integer> poiTypeIDs)
  {
    return mMappingManager.getSortKey(poiTypeIDs);
  }

  @Override
  public int getIcon(final List<Integer> poiTypeIDs)
  {
    return mMappingManager.getIcon(poiTypeIDs);
  }

  @Override
  public POIIconType getPOIIconType(final List<Integer> poiTypeIDs)
  {
    return mMappingManager.getPOIIconType(poiTypeIDs);
  }

  @Override
  public POITypeMapping getPOITypeMapping()
  {
    return mMappingManager.getPOITypeMapping();
  }

  @Override
  public boolean isSpecialPOIType(final List<Integer> poiTypeIDs, final SpecialPOIType specialPOIType)
  {
    final int poiTypeID;
    switch (specialPOIType)
    {
      case PARKING: poiTypeID = POI_TYPE_ID_PARKING; break;
      // Any special type without a case here throws instead of returning false.
      default: throw new RuntimeException("Missing special POI type in switch statement");
    }
    
    return mMappingManager.isPOIType(poiTypeIDs, poiTypeID);
  }

  /**
   * Finds the type names file for the given language and country, falling back to another
   * country of the same language or to American English
   */
  private String getTypeNamesFile(final String language, final String country)
  {
    String retValue = null;
    Assert.assertNotNull(language);
    Assert.assertNotNull(country);

    final String defaultPath = mExternalFilesDir + mResourseSubfolder;
    File root = new File(defaultPath);
    /* List the files named like "xx-rYY.txt" */
    File[] list = root.listFiles(new FileFilter()
    {
      @Override
      public boolean accept(File pathname)
      {
        // Accepts names such as "de-rDE.txt": two lowercase letters, "-r", two uppercase letters,
        // then ".txt".
        return pathname.getName().matches("\\p{Lower}{2}-r\\p{Upper}{2}\\.txt");
      }
    });

    // The exception is built up front and thrown in both failure cases: an unreadable or missing
    // directory, and no file for either the locale language or English.
    RuntimeException re = new RuntimeException(
                                               "Default WP/POI type names file not found in path: " + mExternalFilesDir + "+"
                                                   + mResourseSubfolder + " - resources are probably missing");

    // listFiles returns null when the path is not a readable directory.
    if (list == null)
    {
      throw re;
    }

    // iso-639-1 language code -> Set(iso-3166-1 alpha-2 country code)
    Map<String, Set<String>> supportedLanguages = new HashMap<String, Set<String>>();
    // For "de-rAT.txt", the language is taken from characters 0-2 ("de") and the country from
    // characters 4-6 ("AT").
    for (File file : list)
    {
      // 2-letter language code
      String lang = file.getName().substring(0, 2);
      if (!supportedLanguages.containsKey(lang))
      {
        // The LinkedHashSet keeps countries in listFiles order, which decides the "first" country
        // used in the fallbacks below.
        supportedLanguages.put(lang, new LinkedHashSet<String>());
      }

      supportedLanguages.get(lang).add(file.getName().substring(4, 6)); // 2-letter country code
    }

    if (supportedLanguages.containsKey(language))
    {
      if (!supportedLanguages.get(language).contains(country))
      {
        // The language is supported but the country is not. For example, locale de_CH with only
        // de-rDE and de-rAT present picks whichever was listed first.
        final String firstCountry = supportedLanguages.get(language).iterator().next();
        retValue = defaultPath + language + "-r" + firstCountry + ".txt";
      }
      else
      {
        retValue = defaultPath + language + "-r" + country + ".txt";
      }
    }
    else
    // fallback - choose American English
    {
      // Locale.US has the language "en", so any English file is used regardless of its country.
      final String fallbackLanguage = Locale.US.getLanguage();
      if (!supportedLanguages.containsKey(fallbackLanguage))
      {
        throw re;
      }
      final String firstCountry = supportedLanguages.get(fallbackLanguage).iterator().next();

      retValue = defaultPath + fallbackLanguage + "-r" + firstCountry + ".txt";
    }

    return retValue;
  }

}
