/*
 * Row model and schema for the account_history table. Each row holds an account name, its stored
 * password text and the time of its last login. AccountHistoryDao reads and writes rows through
 * the column constants defined here.
 */
package com.q1.sdk.internal.database.bean;

import android.database.sqlite.SQLiteDatabase;

/**
 * One account that logged in on this device: its name and its encoded password, newest first in
 * the login page's history list.
 */
public class AccountHistory {
    public static final String TABLE = "account_history";
    public static final String COLUMN_ACCOUNT = "account";
    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_TIME = "login_time";

    private String account;
    private String password;

    public static void createTable(SQLiteDatabase db) {
        // The UNIQUE account column is what lets AccountHistoryDao replace an existing row instead
        // of adding a second one for the same name.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_ACCOUNT + " TEXT UNIQUE NOT NULL, " + COLUMN_PASSWORD + " TEXT, "
                + COLUMN_TIME + " INTEGER)");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so the stored history is lost
        // on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        createTable(db);
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccountName() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return account;
    }
}
