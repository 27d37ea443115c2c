/*
 * Extends the spatialite wrapper's SQLiteOpenHelper at schema version 5 and leaves the concrete
 * schema to subclasses through createDB and upgradeDB. Three native libraries are loaded when the
 * class initializes. On creation it first builds the metadata table with one identifying row and
 * then calls createDB; on upgrade it does the same metadata step only for old versions below 5 and
 * then calls upgradeDB. createTable turns a set of column definitions into a CREATE TABLE
 * statement followed by one CREATE INDEX statement for each indexed column.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.quarerex.mapsafe.spatialite.wrapper.sqlite.SQLiteDatabase;
import com.quarerex.mapsafe.spatialite.wrapper.sqlite.SQLiteOpenHelper;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

abstract class _BaseDatabaseHelper extends SQLiteOpenHelper {

  static {
    // These libraries load once, in the order listed, when the class initializes, which is before
    // any helper instance can open a database.
    System.loadLibrary("sqlitecustom");
    System.loadLibrary("sqlitewrapper");
    System.loadLibrary("spatialite");
  }

  /**
   * The constructor passes this value to the superclass; when it is higher than a stored
   * database's version, onUpgrade runs with that older version.
   */
  private static final int DATABASE_VERSION = 5;

  protected _BaseDatabaseHelper(Context context, String dbName) {
    super(context, dbName, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The metadata table and its row are created before the subclass builds its own tables.
    createAndFillDatabaseMetadata(db);
    this.createDB(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrades starting at version 5 or later skip this step, because each call inserts another
    // metadata row even though the table creation itself is guarded by IF NOT EXISTS.
    if (oldVersion < 5) {
      createAndFillDatabaseMetadata(db);
    }
    this.upgradeDB(db);
  }

  protected void createAndFillDatabaseMetadata(SQLiteDatabase db) {
    createTable(db, TableNames.DATABASE_METADATA, _TableHelper.getDatabaseMetadataEntityDefinition().getColumnDefinitions());
    ContentValues dbMetadata = new ContentValues();
    // Each call generates a new random database id, and creation_date is Date.toString, which uses
    // the device's default time zone.
    String databaseId = UUID.randomUUID().toString();
    dbMetadata.put("database_id", databaseId);
    dbMetadata.put("sdk_name", "Android SDK");
    dbMetadata.put("sdk_version", "4.3.12");
    dbMetadata.put("creation_date", new Date().toString());
    db.insert(TableNames.DATABASE_METADATA, null, dbMetadata);
  }

  protected void createTable(SQLiteDatabase db, String tableName,
      Set<_ColumnDefinition> columnDefinitions) {

    // The set's iteration order decides the column order; for example, columns a INTEGER and b
    // TEXT give "CREATE TABLE IF NOT EXISTS t (a INTEGER, b TEXT);".
    StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ")
    .append(tableName).append(" (");
    boolean first = true;
    Iterator<_ColumnDefinition> iterator = columnDefinitions.iterator();
    while (iterator.hasNext()) {
      _ColumnDefinition columnDef = iterator.next();
      if (!first) {
        sql.append(", ");
      }
      first = false;
      sql.append(columnDef.getColumnName()).append(" ")
      .append(columnDef.getColumnSQL());
    }
    sql.append(");");

    Log.v(getClass().getSimpleName(), sql.toString());
    db.execSQL(sql.toString());

    // This second pass runs after the table exists. Each index is named table_column; for example,
    // a name column on safe_entities yields safe_entities_name ON "safe_entities" ( name ), and IF
    // NOT EXISTS makes repeated calls harmless.
    iterator = columnDefinitions.iterator();
    while (iterator.hasNext()) {
      _ColumnDefinition columnDef = iterator.next();
      if (columnDef.hasIndex()) {
        StringBuffer indexSql = new StringBuffer();
        indexSql.append("CREATE ");
        if(columnDef.hasUniqueIndex()) {
          // The extra spaces produce "CREATE  UNIQUE  INDEX", which SQL accepts.
          indexSql.append(" UNIQUE ");
        }
        indexSql.append(" INDEX IF NOT EXISTS ");
        indexSql.append(tableName)
            .append("_")
            .append(columnDef.getColumnName());
        indexSql.append(" ON ");
        indexSql.append("\"").append(tableName).append("\"");
        indexSql.append(" ( ").append(columnDef.getColumnName()).append(" ) ");
        Log.v(getClass().getSimpleName(), indexSql.toString());
        db.execSQL(indexSql.toString());
      }
    }
  }

  protected abstract void createDB(SQLiteDatabase db);

  protected abstract void upgradeDB(SQLiteDatabase db);

  protected static class TableNames {
    public static final String DATABASE_METADATA = "database_metadata";
    public static String ITEM_ENTITIES = "item_entities";
    public static String ITEM_ADDRESSES = "item_addresses";
    public static String ITEM_ATTRIBUTES = "item_attributes";
    public static String ITEM_GEOMETRIES = "item_geometries";
    public static String LINK_ENTITIES = "link_entities";
    public static String TAG_ENTITIES = "tag_entities";
    public static String SAFE_ENTITIES = "safe_entities";
    public static String SYNC_SETTINGS = "sync_settings";
    public static String ENTITIES = "entities";
    public static final String SETTINGS = "settings";
    public static final String CREDENTIALS = "credentials";
    public static final String DEVICE_METADATA = "device_metadata";
    public static final String SYNC_PUSH_ENTITIES = "sync_push_entities";
    public static final String SYNC_PUSH_CHILDS = "sync_push_childs";

    /**
     * A new array is built on each call, so a caller that changes it does not affect other
     * callers.
     */
    public static String[] getSyncedTables() {
      return new String[] { ENTITIES, ITEM_ENTITIES, ITEM_ADDRESSES,
          ITEM_ATTRIBUTES, ITEM_GEOMETRIES, LINK_ENTITIES, TAG_ENTITIES,
      SAFE_ENTITIES };
    }
  }
  static class DBInitException extends Exception {

    private static final long serialVersionUID = -8251818457787505682L;

    public DBInitException() {
      super();
    }

    public DBInitException(Exception ex) {
      super(ex);
    }

    public DBInitException(String message) {
      super(message);
    }

  }
}
