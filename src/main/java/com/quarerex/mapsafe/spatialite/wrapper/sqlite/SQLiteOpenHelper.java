package com.quarerex.mapsafe.spatialite.wrapper.sqlite;

import android.content.Context;
import android.os.Build;

import java.util.function.UnaryOperator;

/**
 * Creates, opens and versions a database through Android's SQLiteOpenHelper and hands the
 * subclass the wrapped database in onCreate and onUpgrade.
 */
public abstract class SQLiteOpenHelper {

    /**
     * Android's SQLite has no spatial extension. The two spatial functions the mapsafe SQL calls
     * keep geometries as their WKT text: GeomFromText stores the text, AsText reads it back.
     */
    private static final UnaryOperator<String> WKT = new UnaryOperator<String>() {
        @Override
        public String apply(String wkt) {
            return wkt;
        }
    };

    private final android.database.sqlite.SQLiteOpenHelper helper;

    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                // custom functions exist from Android 14 (API 34) on; below it SQLiteDatabase leaves their calls out
                if (Build.VERSION.SDK_INT >= 34) {
                    db.setCustomScalarFunction("GeomFromText", WKT);
                    db.setCustomScalarFunction("AsText", WKT);
                }
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || !database.wraps(db)) {
            database = new SQLiteDatabase(db);
        }
        return database;
    }

    public SQLiteDatabase getWritableDatabase() {
        return wrap(helper.getWritableDatabase());
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
