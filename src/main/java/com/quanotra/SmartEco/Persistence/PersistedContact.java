/*
 * A contact search result built from a backing entity within a transaction. setName keeps only the
 * structured name's display name.
 */
package com.quanotra.SmartEco.Persistence;

/**
 * A persisted contact.
 */
public class PersistedContact extends PersistenceSearchResult {

	public PersistedContact(BackingEntity backingEntity, DataStore.Transaction transaction) {
		super(backingEntity, transaction);
	}

	void setName(PersistenceStructuredName name) {
		mName = name.getDisplayName();
	}
}
