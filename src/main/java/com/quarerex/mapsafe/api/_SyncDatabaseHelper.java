/*
 * Manages mapsafe_sync.db, which queues local changes to be pushed and holds the tables filled
 * from pulled data. storePushData writes each change as entity JSON plus child-structure JSON,
 * both keyed by entity id. getPushData reads them back in chunks in ascending local USN order, and
 * deletePushedData drops everything up to a given USN. insertPullData and deletePulledData write
 * and clear the pulled entity tables created in createDB.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.quarerex.mapsafe.spatialite.wrapper.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

class _SyncDatabaseHelper extends _BaseDatabaseHelper implements _MapsafeSyncDAO {

	private static final String INSERT_OR_REPLACE_ENTITY_JSON = "INSERT OR REPLACE INTO sync_push_entities (ENTITY_ID, ENTITY_LOCAL_ID, LOCAL_USN, PUSH_ENTITY_JSON) VALUES(?, ?, ?, ?)";
	private static final String INSERT_OR_REPLACE_ENTITY_CHILD_JSON = "INSERT OR REPLACE INTO sync_push_childs (ENTITY_ID,PUSH_CHILD_JSON) VALUES(?, ?)";

	private static final String SELECT_ENTITY_JSON = "SELECT a.ENTITY_ID, ENTITY_LOCAL_ID, LOCAL_USN, PUSH_ENTITY_JSON, PUSH_CHILD_JSON  FROM sync_push_entities a , sync_push_childs b WHERE a.ENTITY_ID=b.ENTITY_ID AND a.LOCAL_USN>? ORDER BY LOCAL_USN ASC LIMIT ?";
	private static final String DELETE_CHILD_JSON = "DELETE  FROM sync_push_childs WHERE ENTITY_ID IN (SELECT ENTITY_ID FROM sync_push_entities WHERE LOCAL_USN<=?)";
	private static final String DELETE_ENTITY_JSON = "DELETE  FROM sync_push_entities WHERE LOCAL_USN<=?";

	protected static final String SYNC_DB_FILENAME = "mapsafe_sync.db";

	private SQLiteDatabase db = null;

	_SyncDatabaseHelper(Context context, String cacheLocation) {
		super(context, ((!TextUtils.isEmpty(cacheLocation)) ? cacheLocation + "/" : "") + SYNC_DB_FILENAME);
		db = getWritableDatabase();
		// Stops SQLite from waiting for disk syncs on writes, trading durability after a crash or
		// power loss for write speed.
		db.execSQL("PRAGMA SYNCHRONOUS=OFF");
	}

	@Override
	public void startTransaction() {
		db.beginTransaction();
	}

	@Override
	public void commitTransaction() {

		db.setTransactionSuccessful();
		db.endTransaction();

	}

	@Override
	public void rollbackTransaction() {
		db.endTransaction();
	}

	/**
	 * Both statements replace any existing row that collides with a unique key, so storing the
	 * same entity twice keeps only the latest JSON. No transaction is opened here.
	 */
	@Override
	public void storePushData(_SyncAdapter.PushSyncEntity pushSyncEntity) {
		Object[] objectArray = null;

		objectArray = new Object[] {pushSyncEntity.entity_ID, pushSyncEntity.entity_local_ID, pushSyncEntity.localUSN, pushSyncEntity.entityJSON.toString()};
		db.execSQL(INSERT_OR_REPLACE_ENTITY_JSON, objectArray);

		objectArray = new Object[] {pushSyncEntity.entity_ID, pushSyncEntity.structureJSON.toString()};
		db.execSQL(INSERT_OR_REPLACE_ENTITY_CHILD_JSON, objectArray);

	}

	/**
	 * Returns up to sendChunkSize entities whose local USN is strictly greater than startingUsn,
	 * lowest first. For example, startingUsn 10, a chunk size of 2 and stored USNs 11, 12 and 15
	 * give 11 and 12. The inner join returns only entities that also have a child row. A JSON
	 * parse error stops reading and returns the entities built so far.
	 */
	@Override
	public List<_SyncAdapter.PushSyncEntity> getPushData(int startingUsn, int sendChunkSize) {

		Cursor c = null;
		List<_SyncAdapter.PushSyncEntity> result = new ArrayList<_SyncAdapter.PushSyncEntity>();

		try {
			c = db.rawQuery(SELECT_ENTITY_JSON, new String[] {"" + startingUsn, "" + sendChunkSize});
			while (c.moveToNext()) {

				_SyncAdapter.PushSyncEntity pushSyncEntity = new _SyncAdapter.PushSyncEntity();
				pushSyncEntity.entity_ID = c.getString(0);
				pushSyncEntity.entity_local_ID = c.getInt(1);
				pushSyncEntity.localUSN = c.getInt(2);
				pushSyncEntity.entityJSON = new JSONObject(c.getString(3));
				pushSyncEntity.structureJSON = new JSONArray(c.getString(4));
				result.add(pushSyncEntity);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Removes every queued entity whose local USN is at most maxUsn, the bound included.
	 */
	@Override
	public void deletePushedData(int maxUsn) {

		Object[] objectArray = new Object[] {maxUsn};
		// Child rows are deleted first because their statement finds entity ids through
		// sync_push_entities, whose matching rows would already be gone if entities were deleted
		// first.
		db.execSQL(DELETE_CHILD_JSON, objectArray);

		objectArray = new Object[] {maxUsn};
		db.execSQL(DELETE_ENTITY_JSON, objectArray);

	}

	@Override
	protected void upgradeDB(SQLiteDatabase db) {
		// no existing upgrades
	}

	@Override
	protected void createDB(SQLiteDatabase db) {

		// sync entity group
		createTable(db, "sync_push_entities", _TableHelper.getSyncPushEntitiesEntityDefinition().getColumnDefinitions());
		createTable(db, "sync_push_childs", _TableHelper.getSyncPushEntityChildsEntityDefinition().getColumnDefinitions());

		// entity group
		createTable(db, TableNames.ENTITIES, _TableHelper.getEntityTableDefinition().getColumnDefinitions());

		createTable(db, TableNames.ITEM_ENTITIES, _TableHelper.getItemTableDefinition().getColumnDefinitions());
		createTable(db, TableNames.ITEM_ADDRESSES, _TableHelper.getAddressTableDefinition().getColumnDefinitions());
		createTable(db, TableNames.ITEM_GEOMETRIES, _TableHelper.getGeometryTableDefinition().getColumnDefinitions());
		// The GEOMETRY-typed column is added with its own statement once the table exists.
		db.execSQL("ALTER TABLE ITEM_GEOMETRIES ADD COLUMN GEOMETRY GEOMETRY");
		createTable(db, TableNames.ITEM_ATTRIBUTES, _TableHelper.getAttributeTableDefinition().getColumnDefinitions());

		createTable(db, TableNames.SAFE_ENTITIES, _TableHelper.getSafeTableDefinition().getColumnDefinitions());

		createTable(db, TableNames.LINK_ENTITIES, _TableHelper.getLinkTableDefinition().getColumnDefinitions());

		createTable(db, TableNames.TAG_ENTITIES, _TableHelper.getTagTableDefinition().getColumnDefinitions());

	}

	@Override
	public void insertPullData(String pullTable, ContentValues pullValue) {
		// A row that collides with a unique key replaces the existing row instead of failing.
		db.insertWithOnConflict(pullTable, null, pullValue, CONFLICT_REPLACE);
	}

	@Override
	public void deletePulledData() {
		// Empties every table returned by TableNames.getSyncedTables and keeps their schema.
		for (String syncTable : TableNames.getSyncedTables()) {
			db.delete(syncTable, null, null);
		}
	}

	@Override
	public String getPathToDB() {
		return db.getPath();
	}

}
