/*
 * Builds display strings from the address components of an INameAndAddress. The constructor copies
 * the component values into a map once, and every getter reads that map through getComponentValue,
 * turning a missing value into an empty string. getAddressStreet picks between a combined
 * number-and-street value, house number plus street, and street plus crossed street.
 * getAllAddressInfo, getAddressCityStateZip and getAreaTitle join the street, settlement, city,
 * state, zip and country pieces with separators the caller chooses. With a null source the map
 * stays null, each lookup logs an error, and the getters return empty strings.
 */
package com.melvera.ORV.Util;

import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class AddressParser {
    private static final String TAG = "AddressParser";
    public static final String DEFAULT_SEPARATOR_CHAR = "";
    public static final String SPACE_SEPARATOR_CHAR = " ";
    public static final String COMMA_SEPARATOR_CHAR = ",";

    /**
     * Null only when the constructor got no source; it is filled once and not changed afterwards.
     */
    private Map<AddressComponentType, String> mComponentValues = null;

    public AddressParser(INameAndAddress addr_info) {
        if (addr_info == null) {
            Logger.e(TAG, "No Address Info for parsing.");
        } else {
            mComponentValues = new HashMap();
            // Copies ordinals from 1 up to, but not including, the ADDRESS_COMPONENT_COUNT marker,
            // so ordinal 0 and the marker are never stored; null values are stored as they are and
            // later read back as empty strings.
            for (int i = 1; i < AddressComponentType.ADDRESS_COMPONENT_COUNT.ordinal(); ++i) {
                AddressComponentType type = AddressComponentType.values()[i];
                String value = addr_info.getAddressComponent(type);
                mComponentValues.put(type, value);
            }
        }
    }

    public String getName() {
        String name = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_NAME);
        if (name == null)
            name = "";
        return name;
    }

    private String getAddressCountry() {
        String country = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_COUNTRY);
        if (country == null)
            country = "";
        return country;
    }

    public String getAddressCity() {
        String city = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_CITY);
        if (city == null)
            city = "";
        return city;
    }

    public String getAddressSettlement() {
        String settlement = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT);
        if (settlement == null)
            settlement = "";
        return settlement;
    }

    private String getAddressState() {
        String state = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_STATE);
        if (state == null)
            state = "";
        return state;
    }

    public String getAddressStreet() {
        String street = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_STREET);
        if (street == null)
            street = "";

        // A combined number-and-street component wins whenever it is non-null, even if empty,
        // because only null triggers the fallbacks below.
        String house_street = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET);
        if (house_street == null) {
            // Try to compose house number plus street
            String house_num = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER);
            if (house_num != null && !house_num.isEmpty()) {
                // Example: house number "12" and street "Main" give "12 Main"; an empty street
                // still leaves the space, giving "12 ".
                house_street = String.format("%s %s", house_num, street);
            } else {
                // Try to compose use street and crossed street
                String other_street = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_CROSSED_STREET);
                if (other_street != null && !other_street.isEmpty()) {
                    // Example: street "Main" and crossed street "Oak" give "Main / Oak"; this is
                    // reached only when the house number is null or empty.
                    house_street = String.format("%s / %s", street, other_street);
                }
            }
        }

        if (house_street == null) {
            // Just use street
            house_street = street;
        }
        return house_street;
    }

    public String getAddressStreetName() {
        String street = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_STREET);
        if (street == null)
            street = "";

        return street;
    }

    private String getAddressZip() {
        String zip = getComponentValue(AddressComponentType.ADDRESS_COMPONENT_ZIP);
        if (zip == null)
            zip = "";
        return zip;
    }

    /**
     * Always includes the settlement and uses a single space after each separator.
     */
    public String getAllAddressInfo(boolean withZip, boolean withCountry, String separateChar) {

        return getAllAddressInfo(withZip, true, withCountry, separateChar, SPACE_SEPARATOR_CHAR);
    }

    /**
     * Appends street, settlement, city, state, country and zip in that order and skips empty
     * parts; street, settlement and city are followed by separateChar plus spaceChar, while state
     * and country are followed by spaceChar alone. Example with "," and " ": street "12 Main",
     * city "Springfield", state "IL", zip "62701" and country off give "12 Main, Springfield, IL
     * 62701". Trailing separators stay when later parts are missing, so with no zip the result
     * ends in "IL ".
     */
    public String getAllAddressInfo(boolean withZip, boolean withSettlement, boolean withCountry,
                                    String separateChar, String spaceChar) {
        String country = getAddressCountry();
        String state = getAddressState();
        String city = getAddressCity();
        String settlement = getAddressSettlement();
        String street = getAddressStreet();
        String zip = getAddressZip();

        StringBuffer address_buf = new StringBuffer();
        if (street.length() > 0) {
            address_buf.append(street);
            address_buf.append(separateChar + spaceChar);
        }

        if (withSettlement && settlement.length() > 0) {
            address_buf.append(settlement);
            address_buf.append(separateChar + spaceChar);
        }

        if (city.length() > 0) {
            address_buf.append(city);
            address_buf.append(separateChar + spaceChar);
        }

        if (state.length() > 0) {
            address_buf.append(state);
            address_buf.append(spaceChar);
        }

        if (withCountry && country.length() > 0) {
            address_buf.append(country);
            address_buf.append(spaceChar);
        }

        // An empty spaceChar puts separateChar before the zip ("IL,62701" for ","), a comma
        // separator writes the zip bare, and any other separator wraps it in parentheses ("IL
        // (62701)").
        if (withZip && zip.length() > 0) {
            String zip_content;
            if (spaceChar.isEmpty()) {
                zip_content = separateChar + String.format("%s", zip);
            } else if (separateChar.equals(COMMA_SEPARATOR_CHAR)) {
                zip_content = String.format("%s", zip);
            } else {
                zip_content = String.format("(%s)", zip);
            }
            address_buf.append(zip_content);
        }

        return address_buf.toString();
    }

    /**
     * Joins city and the state-zip pair with one space and leaves the space out when either side
     * is empty; for example, "Springfield" and "IL, 62701" give "Springfield IL, 62701".
     */
    public String getAddressCityStateZip() {
        String city = getAddressCity();
        String stateZip = getAddressStateZip();
        StringBuffer addressBuffer = new StringBuffer();
        if (!city.isEmpty()) {
            addressBuffer.append(city);
        }
        if (!stateZip.isEmpty()) {
            if (addressBuffer.length() == 0) {
                addressBuffer.append(stateZip);
            } else {
                addressBuffer.append(" " + stateZip);
            }
        }
        return addressBuffer.toString();
    }

    /**
     * Adds ", " only when both state and zip are present, so "IL" alone or "62701" alone comes
     * back without a comma.
     */
    public String getAddressStateZip() {
        String state = getAddressState();
        String zip = getAddressZip();

        StringBuffer addressBuffer = new StringBuffer();
        if (!state.isEmpty()) {
            addressBuffer.append(state);
        }
        if (!zip.isEmpty()) {
            if (addressBuffer.length() == 0) {
                addressBuffer.append(zip);
            } else {
                addressBuffer.append(", " + zip);
            }
        }

        return addressBuffer.toString();
    }


    /**
     * Returns null both for a component absent from the map and, after logging, when no source was
     * given.
     */
    private String getComponentValue(AddressComponentType type) {
        String value = null;
        if (mComponentValues == null) {
            Logger.e(TAG, "No Address Info for parsing.");
        } else {
            value = mComponentValues.get(type);
        }
        return value;
    }

    /**
     * Returns an empty string without trying any fallback when the parser has no source; otherwise
     * preferCity decides whether city or settlement is tried first.
     */
    public String getAreaTitle(boolean preferCity) {
        String areaTitle = "";

        if (mComponentValues != null) {
            String preferredAreaName;
            String alternateAreaName;
            String settle = getAddressSettlement();
            String city = getAddressCity();

            preferredAreaName = preferCity ? city : settle;
            alternateAreaName = preferCity ? settle : city;

            areaTitle = getTitleByPreferredAreaName(preferredAreaName, alternateAreaName);
        }

        return areaTitle;
    }

    private static boolean emptyString(final String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Example: preferred "Springfield" and state "IL" give "Springfield, IL". An empty preferred
     * name falls back to the alternate with the same suffix, and the ", " is added even when state
     * is empty, giving "Springfield, ".
     */
    private String getTitleByPreferredAreaName(String preferredAreaName, String alternateAreaName) {
        return emptyString(preferredAreaName) && emptyString(alternateAreaName)
                ? getAddressCityStateZip() // Use City + State + Zip when both area names are empty
                : emptyString(preferredAreaName) ? alternateAreaName +
                // Use alternate area name plus state when preferred area name is empty
                ", " + getAddressState()
                // Use preferred area name plus state otherwise
                :   preferredAreaName + ", " + getAddressState();
    }
}
