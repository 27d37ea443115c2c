/*
 * Holds one stored credential: a provider name, an access token and an application user id, plus
 * sync and validity flags and a numeric row id, all read and written through plain accessors.
 */
package com.quarerex.mapsafe.api;

class _Credential {

	private String provider;	
	String accessToken;
	private String applicationUserId;

	/**
	 * A new credential starts as not yet synced and as valid.
	 */
	private boolean isSynced = false;
	private boolean isValid = true;
	private long _id;
	
	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getApplicationUserId() {
		return applicationUserId;
	}

	/**
	 * Despite its name, this is the only setter for applicationUserId, the value that
	 * getApplicationUserId returns.
	 */
	public void setDeveloperUserId(String applicationUserId) {
		this.applicationUserId = applicationUserId;
	}

	public boolean isSynced() {
		return isSynced;
	}

	public void setSynced(boolean isSynced) {
		this.isSynced = isSynced;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}	
	

}
