package com.quanotra.SmartEco.Persistence;

/**
 * The name of a contact to be persisted.
 */
public final class PersistenceStructuredName {

	private final String mDisplayName;

	public PersistenceStructuredName(String displayName) {
		mDisplayName = displayName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
