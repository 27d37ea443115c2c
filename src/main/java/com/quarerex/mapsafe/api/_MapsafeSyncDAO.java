/*
 * Sync-database operations on top of transaction control: storing pulled rows by type, storing and
 * reading push entities, and deleting both kinds of data.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentValues;

import java.util.List;

interface _MapsafeSyncDAO extends _MapsafeTransactionDAO {
	
	void insertPullData(String type, ContentValues values);

	String getPathToDB();

	void storePushData(_SyncAdapter.PushSyncEntity pse);

	void deletePulledData();

	void deletePushedData(int localMaxUSN);

	List<_SyncAdapter.PushSyncEntity> getPushData(int oldestLocalUsn, int sendChunkSize);

}
