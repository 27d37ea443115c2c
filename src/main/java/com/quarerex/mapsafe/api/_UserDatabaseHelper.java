package com.quarerex.mapsafe.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quarerex.mapsafe.spatialite.wrapper.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import static android.database.sqlite.SQLiteDatabase.CONFLICT_FAIL;

/**
 * The user database (one file per application user): entities, the item, safe and tag rows, item
 * addresses, geometries and attributes, the links between entities and the sync settings. It
 * answers the content URIs of MapSafeContract for Mapsafe and is the _MapsafeDAO of _SyncAdapter.
 * <p/>
 * An item, safe or tag has one local id: the _id of its entities row, which its own row shares and
 * which every child and link row holds as entity_local_id (to_entity_local_id). Each local change
 * takes the next local USN (sync_settings.last_local_usn) on the rows it writes and on the
 * entities row it belongs to, which is how a push finds it. Removal only marks rows deleted, so
 * that the deletion is pushed too; queries leave deleted rows out.
 */
class _UserDatabaseHelper extends _BaseDatabaseHelper implements _MapsafeDAO, _MapsafeTransactionDAO {

	/**
	 * Values of the type column of the entities table.
	 */
	enum EntityTypes {
		Item, Safe, Tag
	};

	/**
	 * Name under which attachSyncDB attaches the sync database.
	 */
	private static final String SYNC_DB = "sync_db";

	private static final int ITEMS = 1;
	private static final int ITEM_ID = 2;
	private static final int ITEMS_SEARCH = 3;
	private static final int ITEMS_AGGREGATE_SEARCH = 4;
	private static final int SYSTEM_ITEMS = 5;
	private static final int SYSTEM_ITEM_ID = 6;
	private static final int ITEM_ATTRIBUTES = 7;
	private static final int ITEM_ATTRIBUTE_ID = 8;
	private static final int ITEM_TAGS = 9;
	private static final int ITEM_TAG_ID = 10;
	private static final int ITEM_SAFES = 11;
	private static final int ITEM_ADDRESSES = 12;
	private static final int ITEM_GEOMETRIES = 13;
	private static final int SAFES = 14;
	private static final int SAFE_ID = 15;
	private static final int SAFES_SEARCH = 16;
	private static final int SAFE_ITEMS = 17;
	private static final int SAFE_ITEM_ID = 18;
	private static final int SAFE_TAGS = 19;
	private static final int SAFE_TAG_ID = 20;
	private static final int TAGS = 21;
	private static final int TAG_ID = 22;
	private static final int ATTRIBUTES = 23;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String items = path(MapSafeContract.Items.CONTENT_URI);
		String systemItems = path(_PrivateContract.SystemItems.CONTENT_URI);
		String safes = path(MapSafeContract.Safes.CONTENT_URI);
		String tags = path(MapSafeContract.Tags.CONTENT_URI);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, items, ITEMS);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, items + "/#", ITEM_ID);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, items + "/search", ITEMS_SEARCH);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, items + "/aggregateSearch", ITEMS_AGGREGATE_SEARCH);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, items + "/#/attributes", ITEM_ATTRIBUTES);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, items + "/#/attributes/#", ITEM_ATTRIBUTE_ID);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, items + "/#/tags", ITEM_TAGS);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, items + "/#/tags/#", ITEM_TAG_ID);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, items + "/#/safes", ITEM_SAFES);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, items + "/#/addresses", ITEM_ADDRESSES);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, items + "/#/geometries", ITEM_GEOMETRIES);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, systemItems, SYSTEM_ITEMS);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, systemItems + "/#", SYSTEM_ITEM_ID);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, safes, SAFES);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, safes + "/#", SAFE_ID);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, safes + "/search", SAFES_SEARCH);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, safes + "/#/items", SAFE_ITEMS);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, safes + "/#/items/#", SAFE_ITEM_ID);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, safes + "/#/tags", SAFE_TAGS);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, safes + "/#/tags/#", SAFE_TAG_ID);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, tags, TAGS);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, tags + "/#", TAG_ID);
		URI_MATCHER.addURI(MapSafeContract.AUTHORITY, path(MapSafeContract.Attributes.CONTENT_URI), ATTRIBUTES);
	}

	/**
	 * Row sources of the queries. Each is named after its table, so that selections written
	 * against the table ("ITEM_ENTITIES._ID IN (...)") apply; items, safes and tags take their
	 * times and system flag from the entities row, attributes the system flag of their item.
	 */
	private static final String ITEM_SOURCE = "(SELECT t.*, e.created_at AS created_at, e.updated_at AS updated_at, e.system AS system FROM "
			+ TableNames.ITEM_ENTITIES + " t JOIN " + TableNames.ENTITIES + " e ON e.id = t.entity_id) AS " + TableNames.ITEM_ENTITIES;
	private static final String SAFE_SOURCE = "(SELECT t.*, e.created_at AS created_at, e.updated_at AS updated_at, e.system AS system FROM "
			+ TableNames.SAFE_ENTITIES + " t JOIN " + TableNames.ENTITIES + " e ON e.id = t.entity_id) AS " + TableNames.SAFE_ENTITIES;
	private static final String TAG_SOURCE = "(SELECT t.*, e.created_at AS created_at, e.updated_at AS updated_at, e.system AS system FROM "
			+ TableNames.TAG_ENTITIES + " t JOIN " + TableNames.ENTITIES + " e ON e.id = t.entity_id) AS " + TableNames.TAG_ENTITIES;
	private static final String ATTRIBUTE_SOURCE = "(SELECT t.*, e.system AS system FROM "
			+ TableNames.ITEM_ATTRIBUTES + " t JOIN " + TableNames.ENTITIES + " e ON e.id = t.entity_id) AS " + TableNames.ITEM_ATTRIBUTES;

	/**
	 * Local ids of the link targets of an owner (safe items, safe tags, item tags) and of the link
	 * owners of a target (item safes).
	 */
	private static final String LINK_TARGETS = "SELECT to_entity_local_id FROM " + TableNames.LINK_ENTITIES + " WHERE entity_local_id=? AND deleted=0";
	private static final String LINK_OWNERS = "SELECT entity_local_id FROM " + TableNames.LINK_ENTITIES + " WHERE to_entity_local_id=? AND deleted=0";

	private SQLiteDatabase db = null;

	private _UserDatabaseHelper(Context context, String cacheLocation, String dbName) {
		super(context, ((!TextUtils.isEmpty(cacheLocation)) ? cacheLocation + "/" : "") + dbName);
		db = getWritableDatabase();
		// sent with every request to the server (Mapsafe-DB_ID)
		Cursor c = db.query(TableNames.DATABASE_METADATA, new String[] { "database_id" }, null, null, null, null, "_id asc");
		try {
			if (c.moveToFirst()) {
				_SDKMetadata.databaseId = c.getString(0);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Opens (and creates when missing) the user database dbName in cacheLocation. The file name
	 * already belongs to the application user, so applicationUserId is not stored in it.
	 *
	 * @throws DBInitException when the database cannot be opened or set up
	 */
	static _UserDatabaseHelper getInstance(Context context, String cacheLocation, String applicationUserId, String dbName)
			throws DBInitException {
		try {
			return new _UserDatabaseHelper(context, cacheLocation, dbName);
		} catch (RuntimeException e) {
			throw new DBInitException(e);
		}
	}

	private static String path(Uri contentUri) {
		return contentUri.getPath().substring(1);
	}

	@Override
	protected void createDB(SQLiteDatabase db) {

		// entity group
		createTable(db, TableNames.ENTITIES, _TableHelper.getEntityTableDefinition().getColumnDefinitions());

		createTable(db, TableNames.ITEM_ENTITIES, _TableHelper.getItemTableDefinition().getColumnDefinitions());
		createTable(db, TableNames.ITEM_ADDRESSES, _TableHelper.getAddressTableDefinition().getColumnDefinitions());
		createTable(db, TableNames.ITEM_GEOMETRIES, _TableHelper.getGeometryTableDefinition().getColumnDefinitions());
		// same geometry column as in the sync database
		db.execSQL("ALTER TABLE ITEM_GEOMETRIES ADD COLUMN GEOMETRY GEOMETRY");
		createTable(db, TableNames.ITEM_ATTRIBUTES, _TableHelper.getAttributeTableDefinition().getColumnDefinitions());

		createTable(db, TableNames.SAFE_ENTITIES, _TableHelper.getSafeTableDefinition().getColumnDefinitions());

		createTable(db, TableNames.LINK_ENTITIES, _TableHelper.getLinkTableDefinition().getColumnDefinitions());

		createTable(db, TableNames.TAG_ENTITIES, _TableHelper.getTagTableDefinition().getColumnDefinitions());

		// sync group: one row, counters from 0
		createTable(db, TableNames.SYNC_SETTINGS, _TableHelper.getSyncSettingsEntityDefinition().getColumnDefinitions());
		ContentValues settings = new ContentValues();
		settings.put(_PrivateContract.SyncSettings.LAST_LOCAL_USN, 0);
		settings.put(_PrivateContract.SyncSettings.PUSH_USN, 0);
		settings.put(_PrivateContract.SyncSettings.PULL_USN, 0);
		db.insert(TableNames.SYNC_SETTINGS, null, settings);
	}

	@Override
	protected void upgradeDB(SQLiteDatabase db) {
		// no existing upgrades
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

	// content URIs

	/**
	 * limit and offset of 0 or less leave the rows unpaged. With a null projection the aggregate
	 * search answers groupBy and the count of each group.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String groupBy,
			int limit, int offset) {
		String source;
		String where;
		String[] whereArgs = new String[0];
		List<String> segments = uri.getPathSegments();

		switch (URI_MATCHER.match(uri)) {
		case ITEMS:
		case ITEMS_SEARCH:
			source = ITEM_SOURCE;
			where = "item_entities.deleted=0 AND item_entities.system=0";
			break;
		case ITEMS_AGGREGATE_SEARCH:
			source = ITEM_SOURCE;
			where = "item_entities.deleted=0 AND item_entities.system=0";
			if (projection == null) {
				projection = new String[] { groupBy, "count(*)" };
			}
			break;
		case ITEM_ID:
			source = ITEM_SOURCE;
			where = "item_entities.deleted=0 AND item_entities.system=0 AND item_entities._id=?";
			whereArgs = new String[] { segments.get(2) };
			break;
		case SYSTEM_ITEMS:
			source = ITEM_SOURCE;
			where = "item_entities.deleted=0 AND item_entities.system=1";
			break;
		case SYSTEM_ITEM_ID:
			source = ITEM_SOURCE;
			where = "item_entities.deleted=0 AND item_entities.system=1 AND item_entities._id=?";
			whereArgs = new String[] { segments.get(2) };
			break;
		case ITEM_ATTRIBUTES:
			source = ATTRIBUTE_SOURCE;
			where = "item_attributes.deleted=0 AND item_attributes.entity_local_id=?";
			whereArgs = new String[] { segments.get(2) };
			break;
		case ITEM_ATTRIBUTE_ID:
			source = ATTRIBUTE_SOURCE;
			where = "item_attributes.deleted=0 AND item_attributes.entity_local_id=? AND item_attributes._id=?";
			whereArgs = new String[] { segments.get(2), segments.get(4) };
			break;
		case ITEM_TAGS:
			source = TAG_SOURCE;
			where = "tag_entities.deleted=0 AND tag_entities._id IN (" + LINK_TARGETS + ")";
			whereArgs = new String[] { segments.get(2) };
			break;
		case ITEM_SAFES:
			source = SAFE_SOURCE;
			where = "safe_entities.deleted=0 AND safe_entities._id IN (" + LINK_OWNERS + ")";
			whereArgs = new String[] { segments.get(2) };
			break;
		case ITEM_ADDRESSES:
			source = TableNames.ITEM_ADDRESSES;
			where = "deleted=0 AND entity_local_id=?";
			whereArgs = new String[] { segments.get(2) };
			break;
		case ITEM_GEOMETRIES:
			source = TableNames.ITEM_GEOMETRIES;
			where = "deleted=0 AND entity_local_id=?";
			whereArgs = new String[] { segments.get(2) };
			break;
		case SAFES:
		case SAFES_SEARCH:
			source = SAFE_SOURCE;
			where = "safe_entities.deleted=0";
			break;
		case SAFE_ID:
			source = SAFE_SOURCE;
			where = "safe_entities.deleted=0 AND safe_entities._id=?";
			whereArgs = new String[] { segments.get(2) };
			break;
		case SAFE_ITEMS:
			source = ITEM_SOURCE;
			where = "item_entities.deleted=0 AND item_entities._id IN (" + LINK_TARGETS + ")";
			whereArgs = new String[] { segments.get(2) };
			break;
		case SAFE_TAGS:
			source = TAG_SOURCE;
			where = "tag_entities.deleted=0 AND tag_entities._id IN (" + LINK_TARGETS + ")";
			whereArgs = new String[] { segments.get(2) };
			break;
		case TAGS:
			source = TAG_SOURCE;
			where = "tag_entities.deleted=0";
			break;
		case TAG_ID:
			source = TAG_SOURCE;
			where = "tag_entities.deleted=0 AND tag_entities._id=?";
			whereArgs = new String[] { segments.get(2) };
			break;
		case ATTRIBUTES:
			source = ATTRIBUTE_SOURCE;
			where = "item_attributes.deleted=0";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append((projection == null) ? "*" : TextUtils.join(", ", projection));
		sql.append(" FROM ").append(source);
		sql.append(" WHERE ").append(where(where, selection));
		if (!TextUtils.isEmpty(groupBy)) {
			sql.append(" GROUP BY ").append(groupBy);
		}
		if (!TextUtils.isEmpty(sortOrder)) {
			sql.append(" ORDER BY ").append(sortOrder);
		}
		List<String> args = new ArrayList<String>(Arrays.asList(args(whereArgs, selectionArgs)));
		if (limit > 0 || offset > 0) {
			// a negative limit is no limit
			sql.append(" LIMIT ? OFFSET ?");
			args.add("" + ((limit > 0) ? limit : -1));
			args.add("" + Math.max(offset, 0));
		}
		return db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
	}

	/**
	 * Inserting into items, system items, safes or tags creates the entity (values hold its
	 * entity_id) and returns its URI; into an item's attributes, the attribute. Inserting a link
	 * URI (safes/#/items/#, safes/#/tags/#, items/#/tags/#) links the two and returns the URI.
	 * Returns null when a parent or link end does not exist.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> segments = uri.getPathSegments();

		switch (URI_MATCHER.match(uri)) {
		case ITEMS:
			return ContentUris.withAppendedId(uri, insertItem(values, false));
		case SYSTEM_ITEMS:
			return ContentUris.withAppendedId(uri, insertItem(values, true));
		case SAFES:
			return ContentUris.withAppendedId(uri, insertEntity(EntityTypes.Safe, false, TableNames.SAFE_ENTITIES, values, nextLocalUsn()));
		case TAGS:
			return ContentUris.withAppendedId(uri, insertEntity(EntityTypes.Tag, false, TableNames.TAG_ENTITIES, values, nextLocalUsn()));
		case ITEM_ATTRIBUTES: {
			long itemId = Long.parseLong(segments.get(2));
			String itemEntityId = getEntityId(TableNames.ITEM_ENTITIES, itemId);
			if (itemEntityId == null) {
				return null;
			}
			int usn = nextLocalUsn();
			ContentValues attributeValues = new ContentValues(values);
			attributeValues.put(MapSafeContract.Attributes.ENTITY_ID, itemEntityId);
			attributeValues.put(MapSafeContract.Attributes.ENTITY_LOCAL_ID, itemId);
			attributeValues.put(_PrivateContract.PrivateMetaDataColumns.LOCAL_USN, usn);
			long attributeId = db.insertWithOnConflict(TableNames.ITEM_ATTRIBUTES, null, attributeValues, CONFLICT_FAIL);
			touchEntity(itemId, usn);
			return ContentUris.withAppendedId(uri, attributeId);
		}
		case ITEM_TAG_ID:
			return link(TableNames.ITEM_ENTITIES, Long.parseLong(segments.get(2)), TableNames.TAG_ENTITIES, Long.parseLong(segments.get(4))) ? uri : null;
		case SAFE_ITEM_ID:
			return link(TableNames.SAFE_ENTITIES, Long.parseLong(segments.get(2)), TableNames.ITEM_ENTITIES, Long.parseLong(segments.get(4))) ? uri : null;
		case SAFE_TAG_ID:
			return link(TableNames.SAFE_ENTITIES, Long.parseLong(segments.get(2)), TableNames.TAG_ENTITIES, Long.parseLong(segments.get(4))) ? uri : null;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Updates the row of an item, system item, safe, tag, item attribute, item address or item
	 * geometry (values hold its "geometry" as WKT) and returns the number of rows changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();

		switch (URI_MATCHER.match(uri)) {
		case ITEM_ID:
		case SYSTEM_ITEM_ID:
			return updateRows(TableNames.ITEM_ENTITIES, "_id=? AND deleted=0", segments.get(2), null, values, selection, selectionArgs);
		case SAFE_ID:
			return updateRows(TableNames.SAFE_ENTITIES, "_id=? AND deleted=0", segments.get(2), null, values, selection, selectionArgs);
		case TAG_ID:
			return updateRows(TableNames.TAG_ENTITIES, "_id=? AND deleted=0", segments.get(2), null, values, selection, selectionArgs);
		case ITEM_ATTRIBUTE_ID:
			return updateRows(TableNames.ITEM_ATTRIBUTES, "entity_local_id=? AND _id=? AND deleted=0", segments.get(2), segments.get(4), values,
					selection, selectionArgs);
		case ITEM_ADDRESSES:
			return updateRows(TableNames.ITEM_ADDRESSES, "entity_local_id=? AND deleted=0", segments.get(2), null, values, selection, selectionArgs);
		case ITEM_GEOMETRIES: {
			String where = where("entity_local_id=? AND deleted=0", selection);
			String[] whereArgs = args(new String[] { segments.get(2) }, selectionArgs);
			int count = count(TableNames.ITEM_GEOMETRIES, where, whereArgs);
			if (count > 0) {
				int usn = nextLocalUsn();
				List<Object> bindArgs = new ArrayList<Object>();
				bindArgs.add(values.getAsString(MapSafeContract.Geometries.GEOMETRY));
				bindArgs.add(usn);
				bindArgs.addAll(Arrays.asList(whereArgs));
				db.execSQL("UPDATE " + TableNames.ITEM_GEOMETRIES + " SET geometry=GeomFromText(?), local_usn=? WHERE " + where, bindArgs.toArray());
				touchEntity(Long.parseLong(segments.get(2)), usn);
			}
			return count;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Marks an item, system item, safe, tag or item attribute deleted, or unlinks a link URI, and
	 * returns the number of rows marked.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		ContentValues deleted = new ContentValues();
		deleted.put(_PrivateContract.PrivateMetaDataColumns.DELETED, _Utils.BOOLEAN_TRUE);

		switch (URI_MATCHER.match(uri)) {
		case ITEM_ID:
		case SYSTEM_ITEM_ID:
			return deleteEntity(TableNames.ITEM_ENTITIES, segments.get(2), selection, selectionArgs);
		case SAFE_ID:
			return deleteEntity(TableNames.SAFE_ENTITIES, segments.get(2), selection, selectionArgs);
		case TAG_ID:
			return deleteEntity(TableNames.TAG_ENTITIES, segments.get(2), selection, selectionArgs);
		case ITEM_ATTRIBUTE_ID:
			return updateRows(TableNames.ITEM_ATTRIBUTES, "entity_local_id=? AND _id=? AND deleted=0", segments.get(2), segments.get(4), deleted,
					selection, selectionArgs);
		case ITEM_TAG_ID:
		case SAFE_ITEM_ID:
		case SAFE_TAG_ID:
			return updateRows(TableNames.LINK_ENTITIES, "entity_local_id=? AND to_entity_local_id=? AND deleted=0", segments.get(2), segments.get(4),
					deleted, selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * An item comes with its (empty) address and geometry rows.
	 */
	private long insertItem(ContentValues values, boolean system) {
		int usn = nextLocalUsn();
		long id = insertEntity(EntityTypes.Item, system, TableNames.ITEM_ENTITIES, values, usn);
		ContentValues childValues = new ContentValues();
		childValues.put(MapSafeContract.Items.ENTITY_ID, values.getAsString(MapSafeContract.Items.ENTITY_ID));
		childValues.put(MapSafeContract.Items.ENTITY_LOCAL_ID, id);
		childValues.put(_PrivateContract.PrivateMetaDataColumns.LOCAL_USN, usn);
		db.insertWithOnConflict(TableNames.ITEM_ADDRESSES, null, childValues, CONFLICT_FAIL);
		db.insertWithOnConflict(TableNames.ITEM_GEOMETRIES, null, childValues, CONFLICT_FAIL);
		return id;
	}

	/**
	 * Writes the entities row and the row of the entity's own table under the same _id, and
	 * returns that id.
	 */
	private long insertEntity(EntityTypes type, boolean system, String table, ContentValues values, int usn) {
		long time = System.currentTimeMillis();
		ContentValues entityValues = new ContentValues();
		entityValues.put(MapSafeContract.IDColumn.ID, values.getAsString(MapSafeContract.EntityChildColumns.ENTITY_ID));
		entityValues.put(_PrivateContract.EntityColumns.TYPE, type.name());
		entityValues.put(_PrivateContract.EntityColumns.SYSTEM, system ? _Utils.BOOLEAN_TRUE : _Utils.BOOLEAN_FALSE);
		entityValues.put(MapSafeContract.AuditColumns.CREATED_AT, time);
		entityValues.put(MapSafeContract.AuditColumns.UPDATED_AT, time);
		entityValues.put(_PrivateContract.PrivateMetaDataColumns.LOCAL_USN, usn);
		long id = db.insertWithOnConflict(TableNames.ENTITIES, null, entityValues, CONFLICT_FAIL);

		ContentValues rowValues = new ContentValues(values);
		rowValues.put("_id", id);
		rowValues.put(MapSafeContract.EntityChildColumns.ENTITY_LOCAL_ID, id);
		rowValues.put(_PrivateContract.PrivateMetaDataColumns.LOCAL_USN, usn);
		db.insertWithOnConflict(table, null, rowValues, CONFLICT_FAIL);
		return id;
	}

	/**
	 * Links the entity ownerId of ownerTable to targetId of targetTable; an earlier, unlinked row
	 * of the same two is linked again. The link is pushed with its owner.
	 */
	private boolean link(String ownerTable, long ownerId, String targetTable, long targetId) {
		String ownerEntityId = getEntityId(ownerTable, ownerId);
		String targetEntityId = getEntityId(targetTable, targetId);
		if (ownerEntityId == null || targetEntityId == null) {
			return false;
		}
		int usn = nextLocalUsn();
		long time = System.currentTimeMillis();
		ContentValues linkValues = new ContentValues();
		linkValues.put(_PrivateContract.PrivateMetaDataColumns.DELETED, _Utils.BOOLEAN_FALSE);
		linkValues.put(_PrivateContract.PrivateMetaDataColumns.LOCAL_USN, usn);
		linkValues.put(MapSafeContract.AuditColumns.UPDATED_AT, time);
		int count = db.update(TableNames.LINK_ENTITIES, linkValues, "entity_local_id=? AND to_entity_local_id=?", new String[] { "" + ownerId,
				"" + targetId });
		if (count == 0) {
			linkValues.put(_PrivateContract.Links.ENTITY_ID, ownerEntityId);
			linkValues.put(_PrivateContract.Links.ENTITY_LOCAL_ID, ownerId);
			linkValues.put(_PrivateContract.Links.TO_ENTITY_ID, targetEntityId);
			linkValues.put(_PrivateContract.Links.TO_ENTITY_LOCAL_ID, targetId);
			linkValues.put(MapSafeContract.AuditColumns.CREATED_AT, time);
			db.insertWithOnConflict(TableNames.LINK_ENTITIES, null, linkValues, CONFLICT_FAIL);
		}
		touchEntity(ownerId, usn);
		return true;
	}

	private int deleteEntity(String table, String localId, String selection, String[] selectionArgs) {
		ContentValues deleted = new ContentValues();
		deleted.put(_PrivateContract.PrivateMetaDataColumns.DELETED, _Utils.BOOLEAN_TRUE);
		int count = updateRows(table, "_id=? AND deleted=0", localId, null, deleted, selection, selectionArgs);
		if (count > 0) {
			db.update(TableNames.ENTITIES, deleted, "_id=?", new String[] { localId });
		}
		return count;
	}

	/**
	 * Updates the rows of table that belong to the entity localId (and secondId, the second
	 * placeholder of where, when given) with values and the next local USN, and marks the entity
	 * changed when any row was.
	 */
	private int updateRows(String table, String where, String localId, String secondId, ContentValues values, String selection,
			String[] selectionArgs) {
		int usn = nextLocalUsn();
		ContentValues rowValues = new ContentValues(values);
		rowValues.put(_PrivateContract.PrivateMetaDataColumns.LOCAL_USN, usn);
		String[] whereArgs = (secondId == null) ? new String[] { localId } : new String[] { localId, secondId };
		int count = db.update(table, rowValues, where(where, selection), args(whereArgs, selectionArgs));
		if (count > 0) {
			touchEntity(Long.parseLong(localId), usn);
		}
		return count;
	}

	/**
	 * Gives the entities row of localId the local USN and time of a change, so that it is pushed.
	 */
	private void touchEntity(long localId, int usn) {
		ContentValues entityValues = new ContentValues();
		entityValues.put(_PrivateContract.PrivateMetaDataColumns.LOCAL_USN, usn);
		entityValues.put(MapSafeContract.AuditColumns.UPDATED_AT, System.currentTimeMillis());
		db.update(TableNames.ENTITIES, entityValues, "_id=?", new String[] { "" + localId });
	}

	/**
	 * Counts up the local USN of the database and returns the new value.
	 */
	private int nextLocalUsn() {
		db.execSQL("UPDATE " + TableNames.SYNC_SETTINGS + " SET last_local_usn = last_local_usn + 1");
		Cursor c = db.rawQuery("SELECT last_local_usn FROM " + TableNames.SYNC_SETTINGS, null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/**
	 * The global id of the live entity localId of table, or null.
	 */
	private String getEntityId(String table, long localId) {
		Cursor c = db.query(table, new String[] { MapSafeContract.EntityChildColumns.ENTITY_ID }, "_id=? AND deleted=0",
				new String[] { "" + localId }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private int count(String table, String where, String[] whereArgs) {
		Cursor c = db.rawQuery("SELECT count(*) FROM " + table + " WHERE " + where, whereArgs);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private static String where(String where, String selection) {
		return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
	}

	private static String[] args(String[] whereArgs, String[] selectionArgs) {
		if (selectionArgs == null || selectionArgs.length == 0) {
			return whereArgs;
		}
		String[] args = Arrays.copyOf(whereArgs, whereArgs.length + selectionArgs.length);
		System.arraycopy(selectionArgs, 0, args, whereArgs.length, selectionArgs.length);
		return args;
	}

	// sync

	@Override
	public _SyncSettings getSyncSettings() {
		_SyncSettings settings = new _SyncSettings();
		Cursor c = db.query(TableNames.SYNC_SETTINGS, null, null, null, null, null, "_id asc");
		try {
			if (c.moveToFirst()) {
				settings.setMapsafeUserId(c.getString(c.getColumnIndex(_PrivateContract.SyncSettings.MAPSAFE_USER_ID)));
				settings.setPullUsn(c.getInt(c.getColumnIndex(_PrivateContract.SyncSettings.PULL_USN)));
				settings.setPushUsn(c.getInt(c.getColumnIndex(_PrivateContract.SyncSettings.PUSH_USN)));
				settings.setPullTime(c.getLong(c.getColumnIndex(_PrivateContract.SyncSettings.PULL_TIME)));
				settings.setPushTime(c.getLong(c.getColumnIndex(_PrivateContract.SyncSettings.PUSH_TIME)));
				settings.setObjectTypesFilter(c.getString(c.getColumnIndex(_PrivateContract.SyncSettings.OBJECT_TYPES_FILTER)));
				settings.setApiKeysFilter(c.getString(c.getColumnIndex(_PrivateContract.SyncSettings.APIKEYS_FILTER)));
			}
		} finally {
			c.close();
		}
		return settings;
	}

	void setMapsafeUserId(String mapsafeUserId) {
		ContentValues values = new ContentValues();
		values.put(_PrivateContract.SyncSettings.MAPSAFE_USER_ID, mapsafeUserId);
		db.update(TableNames.SYNC_SETTINGS, values, null, null);
	}

	/**
	 * Stored comma-joined, as Mapsafe.getObjectTypesFilter splits it.
	 */
	void setObjectTypesFilter(String[] objectTypes) {
		ContentValues values = new ContentValues();
		values.put(_PrivateContract.SyncSettings.OBJECT_TYPES_FILTER, TextUtils.join(",", objectTypes));
		db.update(TableNames.SYNC_SETTINGS, values, null, null);
	}

	void setApiKeysFilter(String[] apiKeys) {
		ContentValues values = new ContentValues();
		values.put(_PrivateContract.SyncSettings.APIKEYS_FILTER, TextUtils.join(",", apiKeys));
		db.update(TableNames.SYNC_SETTINGS, values, null, null);
	}

	@Override
	public void updatePull(int pullUsn) {
		ContentValues values = new ContentValues();
		values.put(_PrivateContract.SyncSettings.PULL_USN, pullUsn);
		values.put(_PrivateContract.SyncSettings.PULL_TIME, System.currentTimeMillis());
		db.update(TableNames.SYNC_SETTINGS, values, null, null);
	}

	@Override
	public void updatePushUsn(int pushUsn) {
		ContentValues values = new ContentValues();
		values.put(_PrivateContract.SyncSettings.PUSH_USN, pushUsn);
		values.put(_PrivateContract.SyncSettings.PUSH_TIME, System.currentTimeMillis());
		db.update(TableNames.SYNC_SETTINGS, values, null, null);
	}

	/**
	 * The pushed entities (by _id) take their local USN as mod_time_push_usn: their child rows are
	 * pushed again only once changed after it.
	 */
	@Override
	public void updateModTimePushUsn(Set<Integer> pushedIds) {
		db.execSQL("UPDATE " + TableNames.ENTITIES + " SET mod_time_push_usn = local_usn WHERE _id IN ("
				+ _Utils.repeatString("?", pushedIds.size(), ",") + ")", pushedIds.toArray());
	}

	/**
	 * Entities changed after startingUsn, oldest change first, at most limit of them.
	 */
	@Override
	public Cursor getChangedEntities(int startingUsn, String limit) {
		return db.rawQuery("SELECT * FROM " + TableNames.ENTITIES + " WHERE local_usn>? ORDER BY local_usn ASC LIMIT ?", new String[] {
				"" + startingUsn, limit });
	}

	/**
	 * Rows of tableName that belong to (or, for links, are owned by) the entity entityId and were
	 * changed after modTimePushUsn.
	 */
	@Override
	public Cursor getChangedChilds(String tableName, String entityId, String modTimePushUsn) {
		return db.rawQuery("SELECT * FROM " + tableName + " WHERE entity_id=? AND local_usn>?", new String[] { entityId, modTimePushUsn });
	}

	/**
	 * The server USN the local copy of entityId rests on; 0 for an entity not held here.
	 */
	@Override
	public int getBaseUsn(String entityId) {
		Cursor c = db.query(TableNames.ENTITIES, new String[] { _PrivateContract.EntityColumns.USN }, "id=?", new String[] { entityId }, null,
				null, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Removes the rows of tableName that hold entityId: by id in the entities table (isEntity), by
	 * entity_id elsewhere; entityLocalId and objectType narrow it down when given.
	 */
	@Override
	public void deleteObject(String tableName, String entityId, String entityLocalId, String objectType, boolean isEntity) {
		StringBuilder where = new StringBuilder(isEntity ? "id=?" : "entity_id=?");
		List<String> args = new ArrayList<String>();
		args.add(entityId);
		if (entityLocalId != null) {
			where.append(isEntity ? " AND _id=?" : " AND entity_local_id=?");
			args.add(entityLocalId);
		}
		if (objectType != null) {
			where.append(" AND type=?");
			args.add(objectType);
		}
		db.delete(tableName, where.toString(), args.toArray(new String[args.size()]));
	}

	@Override
	public void attachSyncDB(String absolutePath) {
		db.execSQL("ATTACH DATABASE ? AS " + SYNC_DB, new Object[] { absolutePath });
	}

	@Override
	public void detachSyncDB() {
		db.execSQL("DETACH DATABASE " + SYNC_DB);
	}

	/**
	 * Copies the pulled rows of the attached sync database over the local ones. A row keeps the
	 * local id of the row it replaces (entities by id, attributes by id, other child rows by
	 * entity_id); the own row of an entity takes the id of its entities row. Pulled rows carry no
	 * local USN, so they are not pushed back; their local references are filled in by
	 * updateForeignKeyLocalIds.
	 */
	@Override
	public void copyPullObjects() {
		copyPulled(TableNames.ENTITIES, _TableHelper.getEntityTableDefinition(), "(SELECT m._id FROM main.entities m WHERE m.id = s.id)");

		String ownId = "(SELECT m._id FROM main.entities m WHERE m.id = s.entity_id)";
		copyPulled(TableNames.ITEM_ENTITIES, _TableHelper.getItemTableDefinition(), ownId);
		copyPulled(TableNames.SAFE_ENTITIES, _TableHelper.getSafeTableDefinition(), ownId);
		copyPulled(TableNames.TAG_ENTITIES, _TableHelper.getTagTableDefinition(), ownId);

		copyPulled(TableNames.ITEM_ADDRESSES, _TableHelper.getAddressTableDefinition(),
				"(SELECT m._id FROM main.item_addresses m WHERE m.entity_id = s.entity_id)");
		copyPulled(TableNames.ITEM_GEOMETRIES, _TableHelper.getGeometryTableDefinition(),
				"(SELECT m._id FROM main.item_geometries m WHERE m.entity_id = s.entity_id)");
		copyPulled(TableNames.ITEM_ATTRIBUTES, _TableHelper.getAttributeTableDefinition(),
				"(SELECT m._id FROM main.item_attributes m WHERE m.id = s.id)");

		// a link is known by its two ends
		db.execSQL("DELETE FROM main.link_entities WHERE EXISTS (SELECT 1 FROM " + SYNC_DB + ".link_entities s"
				+ " WHERE s.entity_id = link_entities.entity_id AND s.to_entity_id = link_entities.to_entity_id)");
		copyPulled(TableNames.LINK_ENTITIES, _TableHelper.getLinkTableDefinition(), null);
	}

	private void copyPulled(String table, _TableHelper.TableDefinition definition, String idExpression) {
		List<String> columns = new ArrayList<String>();
		Iterator<_ColumnDefinition> iterator = definition.getColumnDefinitions().iterator();
		while (iterator.hasNext()) {
			String column = iterator.next().getColumnName();
			// local columns
			if (!column.equals("_id") && !column.equals("local_usn") && !column.equals("mod_time_push_usn")
					&& !column.equals("entity_local_id") && !column.equals("to_entity_local_id")) {
				columns.add(column);
			}
		}
		if (table.equals(TableNames.ITEM_GEOMETRIES)) {
			columns.add(MapSafeContract.Geometries.GEOMETRY);
		}
		StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO main.").append(table).append(" (");
		StringBuilder select = new StringBuilder(" SELECT ");
		if (idExpression != null) {
			sql.append("_id, ");
			select.append(idExpression).append(", ");
		}
		sql.append(TextUtils.join(", ", columns)).append(")");
		for (int i = 0; i < columns.size(); i++) {
			select.append((i > 0) ? ", s." : "s.").append(columns.get(i));
		}
		select.append(" FROM ").append(SYNC_DB).append(".").append(table).append(" s");
		db.execSQL(sql.append(select).toString());
	}

	/**
	 * Fills the local ids of pulled rows from the global ids they hold: entity_local_id of every
	 * child and link row, and to_entity_local_id of links.
	 */
	@Override
	public void updateForeignKeyLocalIds() {
		String[] tables = { TableNames.ITEM_ENTITIES, TableNames.SAFE_ENTITIES, TableNames.TAG_ENTITIES, TableNames.ITEM_ADDRESSES,
				TableNames.ITEM_GEOMETRIES, TableNames.ITEM_ATTRIBUTES, TableNames.LINK_ENTITIES };
		for (String table : tables) {
			db.execSQL("UPDATE main." + table + " SET entity_local_id = (SELECT e._id FROM main.entities e WHERE e.id = " + table
					+ ".entity_id) WHERE entity_local_id IS NULL");
		}
		db.execSQL("UPDATE main.link_entities SET to_entity_local_id = (SELECT e._id FROM main.entities e WHERE e.id = link_entities.to_entity_id)"
				+ " WHERE to_entity_local_id IS NULL");
	}

	void analyzeDB() {
		db.execSQL("ANALYZE");
	}

}
