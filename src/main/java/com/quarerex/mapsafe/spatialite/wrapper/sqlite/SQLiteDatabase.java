package com.quarerex.mapsafe.spatialite.wrapper.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;

/**
 * The database handle the mapsafe helpers work on. Every call is handed on to Android's own
 * SQLite (android.database.sqlite); this wrapper loads no native library of its own.
 */
public class SQLiteDatabase {

    /**
     * Builds the cursors of a query; handed on to Android's helper unchanged.
     */
    public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    boolean wraps(android.database.sqlite.SQLiteDatabase db) {
        return this.db == db;
    }

    public void execSQL(String sql) {
        db.execSQL(spatial(sql));
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(spatial(sql), bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(spatial(sql), selectionArgs);
    }

    /**
     * Below API 34 SQLiteOpenHelper cannot add the spatial functions; as both are the identity on
     * WKT text, their calls are left out of the SQL there.
     */
    private static String spatial(String sql) {
        return (Build.VERSION.SDK_INT >= 34) ? sql : sql.replace("GeomFromText(", "(").replace("AsText(", "(");
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    /**
     * conflictAlgorithm takes Android's values, e.g. 3 (FAIL) or 5 (REPLACE).
     */
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values,
            int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public String getPath() {
        return db.getPath();
    }

    public void close() {
        db.close();
    }
}
