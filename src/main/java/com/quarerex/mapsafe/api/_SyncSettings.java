/*
 * Holds a user's sync bookkeeping in memory: the mapsafe user id, pull, temporary and push USN
 * counters, pull and push times, and object-type and API-key filter strings. USNs and times start
 * at zero and the filters at empty strings. Nothing here validates or persists the values.
 */
package com.quarerex.mapsafe.api;

import android.text.TextUtils;

class _SyncSettings {

	private String mapsafeUserId;
	private int pullUsn = 0;
	private int tempUsn = 0;
	private int pushUsn = 0;

	private long pullTime = 0;
	private long pushTime = 0;
	
	private String objectTypesFilter = "";
	private String apiKeysFilter = "";
	

	public _SyncSettings() {
	}

	public String getMapsafeUserId() {
		return mapsafeUserId;
	}

	public void setMapsafeUserId(String mapsafeUserId) {
		this.mapsafeUserId = mapsafeUserId;
	}

	public int getPullUsn() {
		return pullUsn;
	}

	public void setPullUsn(int pullUsn) {
		this.pullUsn = pullUsn;
	}

	public int getPushUsn() {
		return pushUsn;
	}

	public void setPushUsn(int pushUsn) {
		this.pushUsn = pushUsn;
	}

	public long getPullTime() {
		return pullTime;
	}

	public void setPullTime(long pullTime) {
		this.pullTime = pullTime;
	}

	public long getPushTime() {
		return pushTime;
	}

	public void setPushTime(long pushTime) {
		this.pushTime = pushTime;
	}

	public int getTempUsn() {
		return tempUsn;
	}

	public void setTempUsn(int tempUsn) {
		this.tempUsn = tempUsn;
	}

	public String getObjectTypesFilter() {
		// A filter set to null through the setter reads back as an empty string, so callers never
		// get null.
		return (TextUtils.isEmpty(objectTypesFilter)) ? "" : objectTypesFilter;
	}

	public void setObjectTypesFilter(String objectTypesFilter) {
		this.objectTypesFilter = objectTypesFilter;
	}
	
	public String getApiKeysFilter() {
		// Follows the same null-to-empty rule as the object type filter.
		return (TextUtils.isEmpty(apiKeysFilter)) ? "" : apiKeysFilter;
	}

	public void setApiKeysFilter(String apiKeysFilter) {
		this.apiKeysFilter = apiKeysFilter;
	}

}
