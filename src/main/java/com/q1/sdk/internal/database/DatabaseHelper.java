/*
 * Provides one shared SQLiteOpenHelper for the SDK's local database file, built on first use from
 * the context SdkInternal supplies, and hands table creation and version upgrades to
 * AccountHistory.
 */
package com.q1.sdk.internal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.q1.sdk.internal.database.bean.AccountHistory;
import com.q1.sdk.internal.SdkInternal;

public class DatabaseHelper extends SQLiteOpenHelper{

    private static final String DATABASE_NAME = "h.db";
    private static final int DATABASE_VERSION = 1;

    private static volatile DatabaseHelper instance;

    /**
     * Double-checked locking on the volatile field lets racing first callers build only one
     * helper, and later calls skip the lock.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(SdkInternal.getInstance().getContext());
                }
            }
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        AccountHistory.createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Android calls this only when the stored file's version is below DATABASE_VERSION, so
        // raising that constant is what triggers AccountHistory's migration.
        AccountHistory.upgradeTable(sqLiteDatabase, oldVersion, newVersion);
    }
}
