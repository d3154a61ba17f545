/*
 * Opens the app's SQLite file SavedConfig.db through one lazily created SQLiteOpenHelper and hands
 * out a single shared writable database. The framework calls onCreate for a new file, onUpgrade
 * when the stored version is lower and onDowngrade when it is higher. A downgrade drops the listed
 * tables and recreates the core set. getDatabase reruns the extra cache-table statements on each
 * call, so those tables exist whichever path opened the file.
 */
package com.draverio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galsaza.action.LastPlayedDao;
import com.galsaza.model.AlbumInfo;

import java.util.List;

public class SavedConfigDb extends SQLiteOpenHelper {
    /**
     * Set together with instance on the first getDatabase call and returned on later calls.
     */
    private static SQLiteDatabase database;

    private static SavedConfigDb instance;

    private SavedConfigDb(Context context) {
        // Version 12 is compared with the stored version: raising it makes existing installs run
        // onUpgrade, and lowering it makes them run the drop-and-rebuild in onDowngrade.
        super(context, "SavedConfig.db", null, 12);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        createTables(database);
    }

    /**
     * Runs only the core statements; the extra cache tables are left to createExtraTables, which
     * getDatabase runs after opening.
     */
    private void createTables(SQLiteDatabase database) {
        database.execSQL(DbSchema.aliasDeviceSql);
        database.execSQL(DbSchema.musicCollectionSql);
        database.execSQL(DbSchema.netRadioSql);
        database.execSQL(DbSchema.albumInfoSql);
        database.execSQL(DbSchema.musicFolderSql);
        database.execSQL(DbSchema.searchHistorySql);

        database.execSQL(DbSchema.lastPlayedSql);
        database.execSQL(DbSchema.tidalEtagSql);
        database.execSQL(DbSchema.softUpgradeSql);
        database.execSQL(DbSchema.pinyinSql);
        database.execSQL(DbSchema.appSettingSql);
    }

    private void dropTables(SQLiteDatabase database) {
        database.execSQL("drop table  if exists tb_alias_device");
        database.execSQL("drop table  if exists tb_music_collection");


        database.execSQL("drop table if exists  tb_net_radio");
        database.execSQL("drop table  if exists tb_album_info");
        database.execSQL("drop table  if exists tb_music_folder");
        database.execSQL("drop table if exists tb_search_history");

        database.execSQL("drop table if exists tb_last_played");
        database.execSQL("drop table if exists tb_tidal_etag");

        database.execSQL("drop table if exists tb_softupgrade");
        database.execSQL("drop table if exists tb_pinyin");
        database.execSQL("drop table if exists tb_appsetting");
        database.execSQL("drop table if exists tb_niheartradio");
        database.execSQL("drop table if exists tb_rhapsody");
        database.execSQL("drop table if exists tb_deezer");
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Dropping first and then recreating loses all stored rows on a downgrade. The extra
        // tables come back on the next getDatabase call.
        dropTables(database);
        createTables(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only stores at version 10 or lower get the last-played rebuild; stores at version 11
        // pass through unchanged.
        if (oldVersion <= 10) {
            upgradeLastPlayed(database);
        }
    }

    public static SQLiteDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = new SavedConfigDb(context);
            database = instance.getWritableDatabase();

        }
        // Runs on every call, not just the first, and the if-not-exists statements make the
        // repeats harmless.
        createExtraTables(database);
        return database;
    }



    private void upgradeLastPlayed(SQLiteDatabase database) {
        // Reads the old rows through LastPlayedDao before the drop, so they can be written back
        // into the table recreated with the current columns.
        List<AlbumInfo> list = LastPlayedDao.queryAll(database);
        database.execSQL("drop table if exists tb_last_played");
        database.execSQL(DbSchema.lastPlayedSql);
        LastPlayedDao.insertAll(database,list);
    }

    private static void createExtraTables(SQLiteDatabase database) {
        database.execSQL(DbSchema.niheartRadioSql);
        database.execSQL(DbSchema.rhapsodySql);
        database.execSQL(DbSchema.deezerSql);
        database.execSQL(DbSchema.qobuzBodySql);
    }

}
