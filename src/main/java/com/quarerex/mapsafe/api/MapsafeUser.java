package com.quarerex.mapsafe.api;

/**
 * The Map Safe user that an access token belongs to, as the server names it.
 */
class MapsafeUser {

	private String userName;
	private String userId;

	MapsafeUser(String userName, String userId) {
		this.userName = userName;
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

}
