/*
 * Holds the folder list and error code returned by GoProClient.getFolders; the private constructor
 * hands its arguments to nativeConstructor.
 */
package com.quanotra.EML;

import java.util.List;

public final class GoProFileListAndError {
	public List<GoProFolder> value;
	public int errorCode;

	@SuppressWarnings("unused")
	private GoProFileListAndError(Void v, int nID) {
		nativeConstructor(v, nID);
	}

	native private void nativeConstructor(Void v, int nID);

	private static native void initIDs();    
    static {
        initIDs();
    }
}
