/*
 * Holds one entry of the OTA update list as plain strings. KernelUpdateList splits the key on "/"
 * to find the kernel archive, then copies that entry's ETag and size into preferences.
 */
package com.melvera.ORV.Update;

/**
 * <p>This is class to hold result of the OTA update list results</p>
 */
public class Contents {
    String mKey;
    String mLastModified;
    /**
     * KernelUpdateList strips any double quotes from this value before storing it.
     */
    String mETag;
    String mSize;
    String mStorageClass;

    /**
     * Every field starts as null, so callers must null-check any value that was never set.
     */
    public Contents() {
        setKey(null);
        setLastModified(null);
        setETag(null);
        setSize(null);
        setStorageClass(null);
    }

    public void setKey(String newKey) {
        mKey = newKey;
    }

    public String getKey() {
        return mKey;
    }

    public void setLastModified(String newModified) {
        mLastModified = newModified;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public void setETag(String newETag) {
        mETag = newETag;
    }

    public String getETag() {
        return mETag;
    }

    public void setSize(String newSize) {
        mSize = newSize;
    }

    public String getSize() {
        return mSize;
    }

    public void setStorageClass(String newStorageClass) {
        mStorageClass = newStorageClass;
    }

    public String getStorageClass() {
        return mStorageClass;
    }
}
