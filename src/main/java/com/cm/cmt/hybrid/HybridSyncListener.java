/*
 * Callback contract that HybridClient.syncStart hands to the native sync start call, with one
 * method for each sync, download and worker-thread event of cache synchronization.
 */
package com.cm.cmt.hybrid;

/**
 * Implementations must supply every method, since none has a default body.
 */
public interface HybridSyncListener {
	void onSyncStarted  ();
	void onSyncStopped  ();
	void onSyncCycleStarted  ();
	void onSyncCycleFinished  ();
	void onSyncCycleAborted  ();
	void onSyncRequestSent  ();
	/**
	 * The size value is passed through as reported, with no unit fixed here.
	 */
	void onSyncResponseReceived  (long size);
	void onSyncAuthorizationFailed  ();
	void onSyncRequestFailed  ();
	void onSyncDataIsReady  ();
	void onSyncDataIsUpToDate  ();
	void onSyncBundleDownloadingStarted  (long size);
	void onSyncBundleDownloadingFinished  (long size);
	void onSyncAttachmentDownloadingStarted  (long size);
	void onSyncAttachmentDownloadingFinished  (long size);
	/**
	 * The flag says whether the failure is marked temporary, so a listener can choose to wait for
	 * another attempt.
	 */
	void onSyncBundleDownloadingFailed  (boolean temporary);
	void onSyncAttachmentDownloadingFailed  (boolean temporary);
	void onSyncBundleDownloadCompletedID  (String bundleId);
	void onSyncAttachmentDownloadCompleted  (String attachmentId);
	void onSyncThreadStarted  ();
	void onSyncThreadStopped  ();
	void onDownloadThreadStarted  ();
	void onDownloadThreadStopped  ();
	void onAttachmentsDownloadThreadStarted  ();
	void onAttachmentsDownloadThreadStopped  ();
}
