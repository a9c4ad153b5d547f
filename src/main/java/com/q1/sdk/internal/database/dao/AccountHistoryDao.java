/*
 * Reads and writes account_history through the shared DatabaseHelper. One lazily built instance is
 * used. Its synchronized methods make an insert and a read from different threads run one at a
 * time.
 */
package com.q1.sdk.internal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.q1.sdk.internal.database.DatabaseHelper;
import com.q1.sdk.internal.database.bean.AccountHistory;

import java.util.ArrayList;
import java.util.List;

public class AccountHistoryDao {
    /**
     * The field is volatile so the double-checked creation in getInstance never hands another
     * thread a half-built instance.
     */
    private static volatile AccountHistoryDao instance;

    public static AccountHistoryDao getInstance() {
        if (instance == null) {
            synchronized (AccountHistoryDao.class) {
                if (instance == null) {
                    instance = new AccountHistoryDao();
                }
            }
        }
        return instance;
    }

    private AccountHistoryDao() {
    }

    /** Adds the account, or refreshes its password and time when it is already listed. */
    public synchronized void insert(AccountHistory account) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(AccountHistory.COLUMN_ACCOUNT, account.getAccountName());
        values.put(AccountHistory.COLUMN_PASSWORD, account.getPassword());
        values.put(AccountHistory.COLUMN_TIME, System.currentTimeMillis());
        // An account already stored violates the UNIQUE column, so CONFLICT_REPLACE deletes its
        // old row and inserts a new one with a new _id and the current time. That moves the
        // account to the top of getAll(). A failed insert is not reported: the returned row id is
        // ignored.
        db.insertWithOnConflict(AccountHistory.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Every stored account, the most recent login first. */
    public synchronized List<AccountHistory> getAll() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        List<AccountHistory> list = new ArrayList<>();
        Cursor cursor = db.query(AccountHistory.TABLE,
                new String[]{AccountHistory.COLUMN_ACCOUNT, AccountHistory.COLUMN_PASSWORD},
                null, null, null, null, AccountHistory.COLUMN_TIME + " DESC, _id DESC");
        try {
            while (cursor.moveToNext()) {
                AccountHistory item = new AccountHistory();
                item.setAccount(cursor.getString(0));
                item.setPassword(cursor.getString(1));
                list.add(item);
            }
        } finally {
            // The cursor is closed in finally even if reading a row throws.
            cursor.close();
        }
        return list;
    }
}
