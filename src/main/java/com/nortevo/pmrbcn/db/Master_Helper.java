package com.nortevo.pmrbcn.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, whose only table is reservas as ReservasDB describes it. An upgrade
 * drops the table and creates it again, since its rows come from the next download anyway.
 */
public class Master_Helper extends SQLiteOpenHelper {
    /**
     * Raising this number runs onUpgrade on existing installs, which empties reservas.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "reservas.db";

    public Master_Helper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ReservasDB.SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All stored reservas are lost here, and the table stays empty until the next import fills
        // it.
        db.execSQL(ReservasDB.SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
