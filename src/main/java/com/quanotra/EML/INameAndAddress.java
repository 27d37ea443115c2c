package com.quanotra.EML;

import java.util.List;

/**
 * Interface that allows access to name and address information.
 * 
 */
public interface INameAndAddress
{
	/**
     * Address components.
     */
    public enum AddressComponentType
    {
    	/**
    	 * UNKNOWN is first, so its ordinal is 0.
    	 */
    	ADDRESS_COMPONENT_UNKNOWN,
    	ADDRESS_COMPONENT_NUMBER_AND_STREET,
    	ADDRESS_COMPONENT_NAME,
    	ADDRESS_COMPONENT_NAME_PHONEME,
    	ADDRESS_COMPONENT_HOUSE_NUMBER,
    	ADDRESS_COMPONENT_CITY,
    	ADDRESS_COMPONENT_SETTLEMENT,
    	ADDRESS_COMPONENT_CROSSED_STREET,
    	ADDRESS_COMPONENT_STREET,
    	ADDRESS_COMPONENT_STATE,
    	ADDRESS_COMPONENT_COUNTRY,
    	ADDRESS_COMPONENT_ZIP,
    	/**
    	 * getPOITypeIDs() returns the same kind of data as a list of Integer rather than a string.
    	 */
    	ADDRESS_COMPONENT_POITYPEIDS,
    	ADDRESS_COMPONENT_GOOGLE_LOCATION,			// the google location identifier
    	ADDRESS_COMPONENT_YELP_LOCATION,			// the yelp location identifier
    	ADDRESS_COMPONENT_BING_LOCATION,			// the bing location identifier
    	ADDRESS_COMPONENT_BESTPARKING_LOCATION,	// the bestparking location identifier
    	ADDRESS_COMPONENT_FOURSQUARE_LOCATION,		// the foursquare location identifier
    	ADDRESS_COMPONENT_MENUMANIA_LOCATION,		// the menumania location identifier
    	ADDRESS_COMPONENT_TRUELOCAL_LOCATION,		// the truelocal location identifier
    	ADDRESS_COMPONENT_NAVTEQ_ADS_CAMPAIGN_ID,	// the NAVTEQ ADS campaign identifier
    	ADDRESS_COMPONENT_TELEPHONE,
    	ADDRESS_COMPONENT_CONTACT_NAME,
    	ADDRESS_COMPONENT_CONTACT_CREATION_DATE,
    	ADDRESS_COMPONENT_CONTACT_RECORD_ID,
    	ADDRESS_COMPONENT_CONTACT_ADDRESS_TYPE,
    	ADDRESS_COMPONENT_FAVOURITE_TYPE,
    	ADDRESS_COMPONENT_FAVOURITE_UTC_EXPIRY_DATE,
    	ADDRESS_COMPONENT_OPEN_HOURS,
    	ADDRESS_COMPONENT_PAYMENT_TYPES,
    	ADDRESS_COMPONENT_PARKING_CAPACITY,
    	ADDRESS_COMPONENT_PARKING_TYPE,
    	ADDRESS_COMPONENT_SEARCH_RESULT_TYPE,
    	ADDRESS_COMPONENT_RECENT_NAME_OVERRIDE,	// preserves a name override when the source address is copied to a "recent entry"...
    	// 'Fuzzy' name search
    	ADDRESS_COMPONENT_FUZZY_CITY,
    	ADDRESS_COMPONENT_FUZZY_SETTLEMENT,
    	ADDRESS_COMPONENT_FUZZY_STATE,
    	/**
    	 * COUNT must remain last so its ordinal equals the number of component types. New types go
    	 * above it.
    	 */
    	ADDRESS_COMPONENT_COUNT
    };
    
    /**
     * Returns the POI name or empty string.
     */
	public String getName();
	
	/**
     * Returns the POI address as lines or an empty list.
     */
	public List<String> getAddressLines();
	
	/**
     * Returns the POI address component for a given {@link AddressComponentType}
     * or an empty string.
     */
	public String getAddressComponent(AddressComponentType type);
	
	/** Returns an address components structure for the NameAndAddress.
     */
    public IAddressComponents getAddressComponents();
    
    /**
     * Returns true if ALL of the address elements in this instance are taken from fields that are "rich".
     */
    public boolean isRichPOI();
    
    /**
     * Returns a list of Integer POI type IDs or an empty list.
     */
    public List<Integer> getPOITypeIDs();
    
    /**
     * Each implementing object must return the ID of its own native counterpart.
     */
    int getNativeID_INameAndAddress();
}
