/*
 * Holds the SQL create-table statements for the app's local SQLite store as public static strings,
 * which SavedConfigDb runs when the database is created, rebuilt or opened. Each statement uses
 * "create table if not exists", so running it against a database that already has the table
 * changes nothing and keeps the stored rows. Most tables start with an integer id column followed
 * by text, long or blob columns. SQLite accepts declared type names such as long through its type
 * affinity rules.
 */
package com.draverio.db;

public class DbSchema {
    public static String aliasDeviceSql = "create table if not exists tb_alias_device" +
            "(id int  auto_increment primary key, devname text, devuuid  text, devssid  text );";

    public static String musicCollectionSql = "create table if not exists tb_music_collection(id int  auto_increment primay key,playuri text);";

    public static String netRadioSql = "create table if not exists tb_net_radio" +
            "(id int auto_increment primary key," +
            "isKept int," +
            "isPlaying int ," +
            "soundName text," +
            "soundUrl text," +
            "invalid text," +
            "deviceName text )";

    public static String musicFolderSql = "create table if not exists tb_music_folder(id int auto_increment primary key ,folder_name text )";

    public static String albumInfoSql = "create table if not exists tb_album_info(id int auto_increment primary key," +
            "playuri text," +
            "title  text," +
            "album  text," +
            "creator text," +
            "artist text," +
            "albumarturi text,duration long ,folder_name text ,source_type  text ,song_id long)";
    /**
     * Shares the album-info columns except song_id, and adds m_id and first_played_time.
     * SavedConfigDb recreates the table from this statement when upgrading from version 10 or
     * lower.
     */
    public static String lastPlayedSql = "create table if not exists tb_last_played(id int auto_increment primary key," +
            "playuri text," +
            "m_id text," +
            "title  text," +
            "album  text," +
            "creator text," +
            "artist text," +
            "albumarturi text,duration long ,folder_name text ,source_type  text ,first_played_time long)";

    public static String searchHistorySql = "create table if not exists tb_search_history(id int auto_increment primary key," +
            "search_key text," +
            "search_date long," +
            "search_type text)";



    /**
     * Each row stores a request URL, an etag string and a content blob.
     */
    public static String tidalEtagSql = "create table if not exists tb_tidal_etag(id int auto_increment primary key," +
            "searchurl text,etag text,content blob)";


    /**
     * The table name is kept in its own field and concatenated into the statement below, so code
     * that queries by this field uses the same name that was created.
     */
    public static String qobuzBodyTableName = "tb_qobuz_body";
    public static String qobuzBodySql = "create table if not exists "+ qobuzBodyTableName+"(id int auto_increment primary key," +
            "searchurl text,content blob)";

    public static String pinyinSql = "create table if not exists tb_pinyin(id int auto_increment primary key," +
            "hanzi text,pinyin text)";


    public static String softUpgradeSql = "create table if not exists tb_softupgrade(id int auto_increment primary key," +
            "notifydate text)";

    public static String appSettingSql = "create table if not exists tb_appsetting(id int auto_increment primary key," +
            "spotifyhelpshow text)";

    /**
     * This table and the next two share one layout (request URL, content blob, user name).
     * SavedConfigDb.createExtraTables creates them, together with the body table above, on every
     * getDatabase call rather than in onCreate.
     */
    public static String niheartRadioSql = "create table if not exists tb_niheartradio(id int auto_increment primary key," +
            "searchurl text,content blob,username text)";

    public static String rhapsodySql =  "create table if not exists tb_rhapsody(id int auto_increment primary key," +
            "searchurl text,content blob,username text)";

    public static String deezerSql =  "create table if not exists tb_deezer(id int auto_increment primary key," +
            "searchurl text,content blob,username text)";
}
