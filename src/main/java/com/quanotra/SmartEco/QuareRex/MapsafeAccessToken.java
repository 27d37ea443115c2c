package com.quanotra.SmartEco.QuareRex;

/**
 * The access token Mapsafe is used with, and the provider that issued it.
 */
public final class MapsafeAccessToken {

	private final String mProvider;
	private final String mToken;

	public MapsafeAccessToken(String provider, String token) {
		mProvider = provider;
		mToken = token;
	}

	public String getProvider() {
		return mProvider;
	}

	public String getToken() {
		return mToken;
	}
}
