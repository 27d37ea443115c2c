package com.quanotra.EML.Outdoor;

import com.quanotra.Common.GeographicCoord;

/**
 * A Waypoint represents a single point on a map.
 * <p>
 * The Subtype defaults to WAYPOINT.
 */
public class Waypoint extends WaypointInfo {

    /**
     * The key under which the waypoint subtype is stored
     */
    private static final String KEY_WAYPOINT_SUBTYPE = "waypoint_subtype";

    /**
     * These address keys, like KEY_WAYPOINT_SUBTYPE, are ordinary tags in the same key/value list
     * that GetKey, FindValue and SetKeyValue expose, so any other tag with one of these names
     * collides with them. Changing a string makes values already stored under the old one
     * unreachable through these accessors.
     */
    private static final String KEY_WAYPOINT_TELEPHONE = "TELEPHONE";
    private static final String KEY_WAYPOINT_ZIP = "ZIP";
    private static final String KEY_WAYPOINT_KEY_STATE = "STATE";
    private static final String KEY_WAYPOINT_CITY = "CITY";
    private static final String KEY_WAYPOINT_STREET = "STREET";
    private static final String KEY_WAYPOINT_HOUSE_NUMBER = "HOUSE_NUMBER";
    /**
     * Indicates how to treat this object
     */
    public enum SubType {
        /**
         * The POI will be treated as simple POI or passed point
         */
        WAYPOINT,
        /**
         * The POI will be treated as an address
         */
        ADDRESS;

        /**
         * {@link SubType} serialization support
         */
        public String saveToString() {
            // The ordinal is stored, not the name, so reordering or inserting constants changes
            // what stored values mean; ADDRESS is saved as "1" and would restore as whatever
            // constant then sits at index 1.
            return String.valueOf(this.ordinal());
        }

        /**
         * {@link SubType} restore support
         */
        public static SubType retoreFromString(String string) {
            // Null or empty input restores as WAYPOINT.
            if (string == null || string.length() <= 0) {
                return SubType.WAYPOINT;
            }

            // index stays 0 when parsing fails, so text such as "abc" or " 1" (parseInt rejects
            // the space) falls back to WAYPOINT.
            int index = 0;
            try {
                index = Integer.parseInt(string);
            } catch (NumberFormatException numberFormatException) {
            }

            // Parsed numbers outside the enum, such as "-1" or "2", also fall back to WAYPOINT, so
            // this method never returns null or throws.
            if (index < 0 || index >= (SubType.values().length)) {
                return SubType.WAYPOINT;
            }

            return SubType.values()[index];
        }
    }

    static {
        initIDs();
    }

    /**
     * Passes false to the superclass constructor and requests the native object here instead.
     */
    public Waypoint() {
        super(false);
        nativeConstructor();
    }

    @Override
    protected void finalize() {
        // mNativeID 0 means nothing to release; resetting it makes a repeated finalize do nothing.
        if (mNativeID != 0) {
            destroy();
            mNativeID = 0;
        }
    }
    
    
    @Override
    public native String GetDateTime();
    public native void SetDateTime(String dateTime);
	/** Get the index of the corresponding track point.*/
	public native int GetTrkPtIdx();
	/**
	 * Get the latitude of the corresponding track point.
	 * @return the latitude.
	 */
	public native double GetTrkPtLat();
	public native void SetTrkPtLat(double lat);
	/**
	 * Get the longitude of the corresponding track point.
	 * @return the longitude.
	 */
    public native double GetTrkPtLon();
	public native void SetTrkPtLon(double lon);
	/** 
	 * If a waypoint is used as a search-position, there is no point/position 
	 * on a track. This function returns the corresponding point or position. 
	 * @return the corresponding point or position.
	 */
	public GeographicCoord GetTrkProjPoint() {
		// ar[0] and ar[1] go to GeographicCoord in that order; an array shorter than two throws
		// ArrayIndexOutOfBoundsException.
		double[] ar = GetTrkProjPointNat();
		return new GeographicCoord(ar[0], ar[1]);
	}

	/**
	 * Get the distance from this waypoint to the corresponding point on the 
	 * track.
	 */
	public native int GetTrkPtDist();
	
	public native void SetTrkPtDist(int dist);
	/**
	 * Returns the UUID of the track which the field point belongs to.
	 */
	public native String GetTrkUUID();
    
	public native String GetUUID();
	
	/** Sets the favorite status.*/
	public native void SetFavoriteStatus(boolean bFavorite);
		
	public native String GetDescription();
	
	public native void SetDescription(String description);
            
	/**
	 * Returns the number of media elements stored with this Waypoint.
	 */ 
	public native int GetMediaCount();
    
	/**
	 * Returns the type of media element.
	 */    
	public native String GetMediaType(int index);
	
	/**
	 * Returns the path of a media element. The path is relative to the store 
	 * directory.
	 */    
	public native String GetMediaPath(int index);
    
	public native double GetElev();
    
	public native void SetElev(double elev);
    
	/**
	 * Returns the rating of the waypoint 
	 */
	public native String GetRating();
    
	public native void SetRating(String rating);
    
	/**
	 * Returns the difficulty of the waypoint 
	 */    
	public native String GetDifficulty();
    	
	public native void SetDifficulty(String difficulty);
	
	/**
	 * Returns the value stored under the given key.
	 */   
	
	public native String FindValue(String sKey);
	
	public native String GetKey(int index);
	  
	public native String GetValue(int index);
	
	/**
	 * Returns the number of key/value tags stored with this interface.
	 */   
	public native int GetKeyValueCount();
    
    	
	/** 
	 * Set key and value pair of tags.
	 *
	 * @param sKey    Key
	 * @param sValue  Value
	 */
	public native void SetKeyValue(String sKey, String sValue);
	
	/** 
	 * Updates key and value pair of tags at given index.
	 *
	 * @param index    			Index
	 * @param sKey 				New key
	 * @param sValue 			New value
	 */    
	public native void UpdateKeyValue(int index, String sKey, String sValue);
	
	public native void DeleteKeyValue(int index);
	
	public native void DeleteAllKeyValues();
	
	/** 
	 * Sets the mnemonic found by the given content 
	 * 
	 * @param searchStr    	Content to search for
	 *
	 * @return true, if valid mnemonic
	 */
	public native boolean SetMnemonic(String searchStr);

	/** 
	 * Sets the mnemonic 
	 * 
     * @param mnemonic      Mnemonic
     *
	 * @return true, if valid mnemonic
	 */
	public native boolean SetMnemonic(int mnemonic);
	
	/** 
	 * If mnemonic based on POI then this method can be used to assign
	 * name of such category. E.g. eat -> Restaurant, offroad_shelter ->Tent
	 * 
	 * @param searchStr    	Content to search for
     * @param cat           Category type
     *             0 - standard
     *             1 - custom
	 *
	 * @return true, if valid mnemonic
	 */
	public native boolean SetPoiMnemonic(String searchStr, int cat);

	/** 
	 * If mnemonic based on POI then this method can be used to assign
	 * name of such category. E.g. eat -> Restaurant, offroad_shelter ->Tent
	 * 
     * @param mnemonic      Mnemonic
     * @param cat           Category type
     *             0 - standard
     *             1 - custom
	 * @return true, if valid mnemonic
	 */
	public native boolean SetPoiMnemonic(int mnemonic, int cat);
	
	public native void SetName(String sName);
	
    /**
     * Sets latitude.
     *
     * @param   lat The latitude.
     */
    public native void SetLat(double lat);
    /**
     * Sets longitude.
     *
     * @param   lon The longitude.
     */
    public native void SetLon(double lon);
	 
	/** 
	 * Adds single media element with its passed path and type 
	 * 
	 * @param mediaType Type of media element
	 * @param mediaPath	Path of media element relative to Store directory.
	 */    
    public native void AddMedia(String mediaType, String mediaPath);

	/** 
	 * Deletes a media element at the position index. 
	 * 
	 * @param index
	 */    
	public native void DeleteMedia(int index);

	/** 
	 * Updates media element at the position index. 
	 * 
	 * @param mediaType Type of media element
	 * @param mediaPath	Path of media element relative to Store directory.
	 */    
	public native void UpdateMedia(int index, String mediaType, String mediaPath);
    
	/** Deletes all media elements.*/
	public native void DeleteAllMedia();
	
	/** Release resources.*/
	private native void destroy();
	private static native void initIDs();
	private native void nativeConstructor();
	private native double[] GetTrkProjPointNat();
        
    public Waypoint.SubType getSubtype() {
        // Whatever FindValue returns for a missing tag, a null or empty result yields WAYPOINT.
        return SubType.retoreFromString(FindValue(KEY_WAYPOINT_SUBTYPE));
    }        

    public void setSubtype(Waypoint.SubType subtype) {
        // A null subtype is ignored and the stored tag stays as it was.
        if (subtype != null) {
            SetKeyValue(KEY_WAYPOINT_SUBTYPE, subtype.saveToString());
        }
    }

    public void setPhone(final String phone) {
        safeSetStringKey(KEY_WAYPOINT_TELEPHONE, phone);
    }

    /**
     * Getters return the raw FindValue result with no default applied.
     */
    public String getPhone() {
        return FindValue(KEY_WAYPOINT_TELEPHONE);
    }

    public void setZip(final String zip) {
        safeSetStringKey(KEY_WAYPOINT_ZIP, zip);        
    }

    public String getZip() {
        return FindValue(KEY_WAYPOINT_ZIP);
    }

    public void setState(final String state) {
        safeSetStringKey(KEY_WAYPOINT_KEY_STATE, state);
    }

    public String getState() {
        return FindValue(KEY_WAYPOINT_KEY_STATE);
    }

    public void setCity(final String city) {
        safeSetStringKey(KEY_WAYPOINT_CITY, city);        
    }

    public String getCity() {
        return FindValue(KEY_WAYPOINT_CITY);
    }

    public void setStreet(final String street) {
        safeSetStringKey(KEY_WAYPOINT_STREET, street);
    }

    public String getStreet() {
        return FindValue(KEY_WAYPOINT_STREET);
    }

    public void setHouseNumber(final String houseNumber) {
        safeSetStringKey(KEY_WAYPOINT_HOUSE_NUMBER, houseNumber);        
    }

    public String getHouseNumber() {
        return FindValue(KEY_WAYPOINT_HOUSE_NUMBER);
    }

    /**
     * Null is skipped, so passing null keeps the previous value; an empty string is still stored.
     * Removing a tag takes DeleteKeyValue with its index.
     */
    private final void safeSetStringKey(final String key, final String value) {
        if (value != null) {
            SetKeyValue(key, value);
        }
    }
}
