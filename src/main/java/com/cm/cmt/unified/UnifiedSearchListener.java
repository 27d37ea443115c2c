/*
 * Listener interface with three no-argument callbacks, one each for search done, error and cancel.
 */
package com.cm.cmt.unified;

public interface UnifiedSearchListener {
	
	public abstract void onSearchDone();
	
	public abstract void onSearchError();
	
	public abstract void onSearchCancel();
}
