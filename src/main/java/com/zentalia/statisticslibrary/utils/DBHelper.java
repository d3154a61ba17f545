package com.zentalia.statisticslibrary.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the statistics database and creates the five tables {@link StatisticsDBHelper} works on.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "statistics.db";
    private static final int DB_VERSION = 1;
    private static DBHelper instance;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The one writable database of the process, opened on the first call.
     */
    public static synchronized SQLiteDatabase me(Context context) {
        if (instance == null) {
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists tb_uploadnew(id integer primary key autoincrement,"
                + "upload_file_path text,upload_params text)");
        db.execSQL("create table if not exists tb_model(id integer primary key autoincrement,"
                + "module text,level text,payload text)");
        db.execSQL("create table if not exists tb_model_direct(id integer primary key autoincrement,"
                + "module text,level text,payload text)");
        db.execSQL("create table if not exists tb_device_info(id integer primary key autoincrement,"
                + "uuid text,ssid text)");
        db.execSQL("create table if not exists tb_statistics(id integer primary key autoincrement,"
                + "report_content text,report_date text,report_type text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
