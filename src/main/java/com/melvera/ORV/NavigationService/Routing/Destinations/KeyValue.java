package com.melvera.ORV.NavigationService.Routing.Destinations;

import com.melvera.ORV.NavigationService.Routing.AutoReleasePool;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Outdoor.GeoPos;
import com.quanotra.EML.Outdoor.TrackPoints;
import com.quanotra.EML.Outdoor.TrackStartFinish;

/**
 * Class represents IKeyValuePairs with some utility methods
 */
public class KeyValue {

  /**
   * Writer class to create IKeyValuePairs. It is wrapper on MutableKeyValuePairs
   */
  public static class Writer extends KeyValue {
    private final MutableKeyValuePairs mKVPS;

    /**
     * Create new non-autorealeasable instance of Writer
     * @return
     */
    public static Writer create() {
      return new Writer();
    }

    /**
     * Create new autorealeasable instance of Writer
     * @return
     */
    public static Writer createAutoReleasable() {
      Writer instance = new Writer();

      AutoReleasePool.addToAutoRelease(instance, instance.getPairs());

      return instance;
    }

    private Writer(MutableKeyValuePairs kvps) {
      super(kvps);
      if (kvps == null)
        throw new IllegalArgumentException();

      mKVPS = kvps;
    }

    private Writer() {
      this(MutableKeyValuePairs.create());
    }

    /**
     * Add value in KVPS by specified key
     * @param key key
     * @param value value
     */
    public Writer add(String key, String value) {

      throwIllegalArgumentIfNull(key, "key should not be null");
      throwIllegalArgumentIfNull(value, "value should not be null");

      mKVPS.addValueForKey(value, key);

      return this;
    }

    /**
     * Add MultiValue in KVPS by specified key
     * @param key key
     * @param values values
     */
    public Writer add(String key, String[] values) {

      throwIllegalArgumentIfNull(key, "key should not be null");
      throwIllegalArgumentIfNull(values, "value should not be null");

      for (String value : values)
        mKVPS.addValueForKey(value, key);

      return this;
    }

    /**
     * Add value in KVPS by specified key
     * @param key key
     * @param pos value
     */
    public Writer add(String key, GeoPos pos) {
      throwIllegalArgumentIfNull(key, "key should not be null");
      throwIllegalArgumentIfNull(pos, "pos should not be null");

      mKVPS.addValueForKey(pos.writeToString(), key);

      return this;
    }

    /**
     * Add value in KVPS by specified key
     * @param key key
     * @param value value
     */
    public Writer add(String key, boolean value) {
      throwIllegalArgumentIfNull(key, "key should not be null");

      mKVPS.addValueForKey(Boolean.toString(value), key);

      return this;
    }

    /**
     * Add value in KVPS by specified key
     * @param key key
     * @param value value
     */
    public Writer add(String key, int value) {
      throwIllegalArgumentIfNull(key, "key should not be null");

      mKVPS.addValueForKey(String.valueOf(value), key);

      return this;
    }

    /**
     * Add into pairs TrackPoints like string with {@link KeyValue#KEY_TRACK_POINTS}
     * @param points points
     */
    public Writer add(TrackPoints points) {
      throwIllegalArgumentIfNull(points, "points should not be null");

      mKVPS.addValueForKey(points.writeToString(), KEY_TRACK_POINTS);

      return this;
    }

    /**
     * Add into pairs startfinish like string with {@link KeyValue#KEY_START_FINISH}
     * @param startfinish startfinish
     */
    public Writer add(TrackStartFinish.Writer startfinish) {
      throwIllegalArgumentIfNull(startfinish, "startfinish should not be null");

      mKVPS.addValueForKey(startfinish.get(), KEY_START_FINISH);

      return this;
    }

    /**
     * Get internal MutableKeyValuePairs
     * @return
     */
    public MutableKeyValuePairs getPairs() {
      return mKVPS;
    }

    private void throwIllegalArgumentIfNull(Object obj, String str) {
      if (obj == null)
        throw new IllegalArgumentException(str);

    }
  }

  /**
   * Create new non-autoreleasable instance of KeyValue
   * @param location
   * @return
   */
  public static KeyValue create(Location location) {
    return new KeyValue(location);
  }

  /**
   * Create new autoreleasable instance of KeyValue
   * @param location Location
   * @return
   */
  public static KeyValue createAutoReleasable(Location location) {
    KeyValue instance = new KeyValue(location);

    AutoReleasePool.addToAutoRelease(instance, location);

    return instance;
  }

  public static String KEY_TRAIL_ID = "TrailID";
  public static String KEY_DEST_NAME = "DestName";
  public static String KEY_TRACK_POINTS = "TrackPoints";
  
  public static String KEY_START_FINISH = "StartFinish";

    //GuidanceKVPs
  public static String KEY_START_POS = "ORVReservedStartPosition";
  public static String KEY_FINISH_POS = "ORVReservedFinishPosition";
  public static String KEY_TRACK_REVERSED = "TrackReversed";

  final IKeyValuePairs mKVPS;

  KeyValue(IKeyValuePairs kvps) {
    if (kvps == null)
      throw new IllegalArgumentException();

    mKVPS = kvps;
  }

  /**
   * Get first value for specified key
   * @param key key
   * @return
   */
  public String get(String key) {
    return mKVPS.valueForKeyAtIndex(key, 0);
  }

  /**
   * Get first value for specified key and parce it as GeoPos
   * @param key key
   * @return
   */
  public GeoPos getGeoPos(String key) {
    return GeoPos.parce(mKVPS.valueForKeyAtIndex(key, 0));
  }

  /**
   * Get first value for specified key and parce it as int
   * @param key  key
   * @param defaultValue value that will be returned if value for key is not exists or incompatible with Integer
   * @return
   */
  public int getInt(String key, int defaultValue) {
    int result = defaultValue;

    final String value = mKVPS.valueForKeyAtIndex(key, 0);

    if (isValueValid(value))
      try {
        result = Integer.parseInt(value);
      } catch (NumberFormatException ignore) {

      }

    return result;
  }

  /**
   * Get first value for specified key and parce it as boolean
   * @param key key
   * @param defaultValue value that will be returned if value for key is not exists
   * @return
   */
  public boolean getBoolean(String key, boolean defaultValue) {
    boolean result = defaultValue;
    final String value = mKVPS.valueForKeyAtIndex(key, 0);

    if (isValueValid(value))
      result = Boolean.parseBoolean(value);
    return result;
  }

  protected boolean isValueValid(String value) {
    return value != null && !value.isEmpty();
  }
}
