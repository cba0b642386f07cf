/*
 * Keeps one text value, the stored user login data, in a single-column SQLite table inside a
 * database at schema version 1. insertUserData replaces whatever was there, getuserData reads it
 * back or gives null, and deleteUserData clears it.
 */
package com.ixdedex.schimag.schimag.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class DbHelper extends SQLiteOpenHelper {

    private static final String USER_DATA_TABLE_NAME = "userData";
    private static final String DATABASE_NAME = "schimag_userdata";

    Context con;
    public DbHelper(Context context) {
        // onCreate runs only when the database file does not exist yet; the version passed here is
        // 1.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists userData(userLoginData text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private HashMap hp;

    public boolean insertUserData(String userdata) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Every row is removed before the insert, so the table holds at most one row, which is the
        // one getuserData reads.
        db.delete(USER_DATA_TABLE_NAME, null, null);
        ContentValues contentValues = new ContentValues();

        contentValues.put("userLoginData", userdata);
        db.insert("userData", null, contentValues);
        // True is returned in every case; the row id from insert, which is -1 on failure, is not
        // examined.
        return true;
    }

    public String getuserData() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from userData", null);

        // An empty table gives null, and the cursor is closed on both paths.
        if (res.getCount() == 0) {
            res.close();
            return null;
        }

        res.moveToFirst();
        String userData = res.getString(res.getColumnIndex("userLoginData"));
        res.close();
        return userData;
    }

    public Integer deleteUserData() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Returns the number of rows removed, which is 0 or 1 while rows are only added through
        // insertUserData.
        return db.delete(USER_DATA_TABLE_NAME,
                null,
                null);
    }

}
