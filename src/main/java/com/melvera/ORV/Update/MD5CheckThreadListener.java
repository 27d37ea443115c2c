/*
 * Callback that MD5CheckThread.run invokes with the check result.
 */
package com.melvera.ORV.Update;

public interface MD5CheckThreadListener {
    void onMD5CheckDone(boolean pass);
}
