/*
 * Holds a parsed OTA update list: its entries, plus the max-keys and truncation values as raw
 * strings. KernelUpdateList reads only the entry list and does nothing when it is null or empty.
 */
package com.melvera.ORV.Update;

public class ListBucketResult {
    private String mMaxKeys;
    private String mIsTruncated;
    private ContentsList mContentsList;

    public ListBucketResult() {
        setContentsList(null);
        setMaxKeys(null);
        setIsTruncated(null);
    }

    public void setContentsList(ContentsList newList) {
        mContentsList = newList;
    }

    public ContentsList getContentsList() {
        return mContentsList;
    }

    public void setMaxKeys(String newMaxKeys) {
        mMaxKeys = newMaxKeys;
    }

    public String getMaxKeys() {
        return mMaxKeys;
    }

    public void setIsTruncated(String newIsTruncated) {
        mIsTruncated = newIsTruncated;
    }

    public String getIsTruncated() {
        return mIsTruncated;
    }
}
