/*
 * Lists the five error codes a trail database synchronization can report.
 */
package com.quanotra.EML;

public enum TrailDbSynchronizationErrorCode {
	SynchronizationErrorUgdsError,
	SynchronizationErrorTrailDbError,
	SynchronizationErrorFailedToStartThread,
	SynchronizationErrorAlreadyRunning,
	SynchronizationErrorRequiringRestart
}
