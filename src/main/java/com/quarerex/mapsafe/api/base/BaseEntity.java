package com.quarerex.mapsafe.api.base;

/**
 * abstract base class for the entities (items, safes, tags) that keep a local row id and a
 * global source id
 * 
 */
public abstract class BaseEntity {

    /**
     * Id of the row in the local database.
     */
    protected long localId;

    /**
     * Global id (UUID) shared with the server.
     */
    protected String sourceId;

    protected long createdAt;

    protected long updatedAt;

    /**
     * Set by delete() once a row was removed.
     */
    protected boolean deleted = false;

    protected boolean readOnly = false;

    public long getLocalId() {
        return localId;
    }

    /**
     * For MapSafe internal use
     * 
     * @hide
     */
    public String getSourceId() {
        return sourceId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

}
