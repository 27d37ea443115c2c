/*
 * Callbacks a download reports through: periodic progress, each resume skip, and final
 * termination.
 */
package com.melvera.ORV.Update;

public interface OTADownloadThreadListener {
    public void onDownloadUpdate();
    public void onDownloadTerminated();
    public void onDownloadSkip();
}
