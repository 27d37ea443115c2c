/*
 * Pairs a GoProStatus with an int error code for GoProClient.getStatus; construction is passed on
 * to nativeConstructor.
 */
package com.quanotra.EML;

public final class GoProStatusAndError {
	public GoProStatus value;
	public int errorCode;

	@SuppressWarnings("unused")
	private GoProStatusAndError(Void v, int nID) {
		nativeConstructor(v, nID);
	}

	native private void nativeConstructor(Void v, int nID);

	private static native void initIDs();    
    static {
        initIDs();
    }
}
