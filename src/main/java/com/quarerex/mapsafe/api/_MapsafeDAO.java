package com.quarerex.mapsafe.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Set;

/**
 * Data access for the user database used by the sync process. attachSyncDB redirects it to the
 * sync database until detachSyncDB is called.
 */
interface _MapsafeDAO {
		
	/**
	 * Creates the items sync object in the database.
	 */
	void copyPullObjects();
	
	/**
	 * stores information that is needed for the next sync cycle in the pull db
	 * 
	 * @param pushUSNValue should be the new push USN
	 */
	void updatePull(int pushUSNValue);

	void updatePushUsn(int pushUSNValue);

	/**
	 * stores information that is needed for the next sync cycle.
	 */
	void updateModTimePushUsn(Set<Integer> localSyncObjectsMaxUSN);

	/**
	 * Replaces local-ids of entities uuids for all local relationships.
	 * 
	 */
	void updateForeignKeyLocalIds();

	/**
	 * Changes to path of the pull db, so that queries against the user DB go against the sync db. 
	 * @param absolutePath
	 */
	void attachSyncDB(String absolutePath);

	/**
	 * Restores the default path to the user DB. 
	 */
	void detachSyncDB();

	/**
	 * returns relationships that have been created or modified in the sync DB
	 */
	Cursor getChangedChilds(String tableName, String entityId,
			String modTimePushUsn);

	/**
	 * returns changed Items in the pull.
	 */

	Cursor getChangedEntities(int startingUsn, String limit);

	_SyncSettings getSyncSettings();

	Uri insert(Uri createContentUriForDir, ContentValues values);

	/**
	 * Takes module and type in addition to the usual content provider query arguments.
	 */
	Cursor query(Uri contentUri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit,
			int module, int type);

	/**
	 * Identifies the object both by entity id and by local id.
	 */
	void deleteObject(String tableName, String entityId, String entityLocalId, 
			String objectType, boolean isEntity);

	int delete(Uri uri, String selection, String[] selectionArgs);

	int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);

	int getBaseUsn(String entityId);


}
