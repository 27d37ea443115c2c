/*
 * Holds the postal fields of one Item's address in memory and mirrors them to a single row reached
 * through the Item's "addresses" URI. load reads that row through the parent Item's mapsafe query
 * and builds an instance, or gives null when no row exists. Each setter stores its field and then
 * calls update, which writes all eight fields back at once. The parent Item links everything: its
 * local id builds the URI, its mapsafe runs queries and updates, and its deleted state blocks
 * writes.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quarerex.mapsafe.api.base.BaseItemChild;

/**
 * This class represents an Address of the Item.<br>
 * You can read it's fields and modify them.
 */
public class Address extends BaseItemChild {

    // fields
    protected String country = null;
    protected String state = null;
    protected String region = null;
    protected String city = null;
    protected String district = null;
    protected String street = null;
    protected String house = null;
    protected String zip = null;

    /**
     * This constructor creates new empty Address object.
     * 
     * @param parentItem
     *            Item for which the address is being created
     */
    public Address(Item parentItem) {
	this.parentItem = parentItem;
    }

    /**
     * Protected constructor which creates Address from fields
     * 
     * @param parentItem
     *            Item that this address is connected
     */
    protected Address(Item parentItem, String country, String state, String region, String city, String district, String street, String house, String zip) {
	// sanity check
	if (parentItem == null) {
	    // The public constructor has no such check; load, update and equals all dereference
	    // parentItem.
	    throw new NullPointerException("parentItem must not be null");
	}

	this.parentItem = parentItem;
	this.country = country;
	this.state = state;
	this.region = region;
	this.city = city;
	this.district = district;
	this.street = street;
	this.house = house;
	this.zip = zip;
    }

    /**
     * Returns URI to address by Item id
     */
    protected static Uri getUri(long itemId) {
	// Builds items/{itemId}/addresses under the Items content URI; for itemId 7 the path ends in
	// /7/addresses.
	Uri.Builder builder = MapSafeContract.Items.CONTENT_URI.buildUpon();
	ContentUris.appendId(builder, itemId);
	builder.appendPath("addresses");
	return builder.build();
    }

    /**
     * Loads the address by parent Item
     * 
     * @return loaded address or null
     */
    protected static Address load(Item parentItem) {
	Address address = null;
	Uri addressUri = getUri(parentItem.getLocalId());
	// The order of this projection fixes indexes 0 to 7 in the constructor call below, so a change
	// here must be mirrored there. Only the first row is used.
	Cursor cursor = parentItem.mapsafe.query(addressUri, new String[] { "country", "state", "region", "city", "district", "street",
		"house", "zip" }, null, null, null, null, 0, 0);
	if (cursor.moveToFirst()) {
	    address = new Address(parentItem, cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor
		    .getString(7));
	}
	cursor.close();
	return address;
    }

    /**
     * Utility method to update the row in database
     * 
     * @return true on success, false otherwise
     * @throws IllegalStateException
     *             if parent Item was already deleted
     */
    protected boolean update() {
	if (parentItem.isDeleted()) {
	    throw new IllegalStateException("Item was deleted!");
	}
	Uri itemAddrUri = Address.getUri(parentItem.getLocalId());
	// All eight columns are sent on every call, so one setter rewrites the whole row, including
	// fields that hold null.
	ContentValues values = new ContentValues(8);
	values.put("country", country);
	values.put("state", state);
	values.put("region", region);
	values.put("city", city);
	values.put("district", district);
	values.put("street", street);
	values.put("house", house);
	values.put("zip", zip);

	int updated = parentItem.mapsafe.update(itemAddrUri, values, null, null);

	// Success means exactly one row changed; zero or several rows both give false.
	return (updated == 1) ? true : false;
    }

    // getters and setters
    public String getCountry() {
	return country;
    }

    public void setCountry(String country) {
	// The field changes before update runs, so after an IllegalStateException or a false result
	// the object keeps the new value. The boolean result is dropped, as in every setter below.
	this.country = country;
	update();
    }

    public String getState() {
	return state;
    }

    public void setState(String state) {
	this.state = state;
	update();
    }

    public String getRegion() {
	return region;
    }

    public void setRegion(String region) {
	this.region = region;
	update();
    }

    public String getCity() {
	return city;
    }

    public void setCity(String city) {
	this.city = city;
	update();
    }

    public String getDistrict() {
	return district;
    }

    public void setDistrict(String district) {
	this.district = district;
	update();
    }

    public String getStreet() {
	return street;
    }

    public void setStreet(String street) {
	this.street = street;
	update();
    }

    public String getHouse() {
	return house;
    }

    public void setHouse(String house) {
	this.house = house;
	update();
    }

    public String getZip() {
	return zip;
    }

    public void setZip(String zip) {
	this.zip = zip;
	update();
    }

    // equals and hashCode

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	// Null fields are skipped. On an int, >>> 32 shifts by 32 & 31 = 0, so each term is added
	// unshifted: with only country "A" (hash 65), the result is 1 + 65 + 31 = 97. Sums wrap on
	// overflow.
	if (country != null) {
	    result += (country.hashCode() + prime) >>> 32;
	}
	if (state != null) {
	    // Later fields mix in the running result: adding state "B" (hash 66) to the 97 above gives
	    // 97 + 31 * 97 + 66 = 3170.
	    result += (prime * result + state.hashCode()) >>> 32;
	}
	if (region != null) {
	    result += (prime * result + region.hashCode()) >>> 32;
	}
	if (city != null) {
	    result += (prime * result + city.hashCode()) >>> 32;
	}
	if (district != null) {
	    result += (prime * result + district.hashCode()) >>> 32;
	}
	if (street != null) {
	    result += (prime * result + street.hashCode()) >>> 32;
	}
	if (house != null) {
	    result += (prime * result + house.hashCode()) >>> 32;
	}
	if (zip != null) {
	    result += (prime * result + zip.hashCode()) >>> 32;
	}
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	Address other = (Address) obj;
	// Identical fields on different Items are unequal, and both sides need a non-null parent.
	// hashCode ignores the parent, and equal objects still hash alike.
	if (parentItem.getLocalId() != other.parentItem.getLocalId())
	    return false;
	// TextUtils.equals counts two nulls as equal and a null against any string as unequal.
	if (!TextUtils.equals(country, other.country))
	    return false;
	if (!TextUtils.equals(state, other.state))
	    return false;
	if (!TextUtils.equals(region, other.region))
	    return false;
	if (!TextUtils.equals(city, other.city))
	    return false;
	if (!TextUtils.equals(district, other.district))
	    return false;
	if (!TextUtils.equals(street, other.street))
	    return false;
	if (!TextUtils.equals(house, other.house))
	    return false;
	if (!TextUtils.equals(zip, other.zip))
	    return false;
	return true;
    }

}
