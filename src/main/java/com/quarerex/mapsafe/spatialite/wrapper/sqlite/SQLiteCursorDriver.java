/*
 * Contract for an object that runs a query through a cursor factory and is told about cursor
 * lifecycle events.
 */
package com.quarerex.mapsafe.spatialite.wrapper.sqlite;

import android.database.Cursor;

public interface SQLiteCursorDriver {
    Cursor query(SQLiteDatabase.CursorFactory factory, String[] selectionArgs);
    void cursorClosed();
	void setBindArguments(String[] selectionArgs);
	void cursorRequeried(Cursor cursor);
	void cursorDeactivated();
}
