package com.quanotra.SmartEco.QuareRex;

/**
 * A premium (hybrid data) subscription of the user, as Mapsafe holds it.
 */
public final class PremiumSubscription {

	private final String mName;
	private final long mExpiresAt;

	public PremiumSubscription(String name, long expiresAt) {
		mName = name;
		mExpiresAt = expiresAt;
	}
}
