package com.galsaza.action;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.utils.AlbumUtils;
import com.galsaza.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class LastPlayedDao {
    SQLiteDatabase database;

    /**
     * Binds to the application-wide database, so every instance shares the same table.
     */
    public LastPlayedDao() {
        database = WAApplication.instance.database;
    }

    /**
     * Returns an empty list when the table is empty. Rows come back in whatever order the query
     * yields.
     */
    public static List<AlbumInfo> queryAll(SQLiteDatabase database) {
        List<AlbumInfo> list = new ArrayList<AlbumInfo>();
        Cursor c = database
                .rawQuery(
                        "select id,playuri,title,album,creator,artist ,albumarturi ,duration ,source_type,first_played_time  from tb_last_played",
                        null);
        while (c.moveToNext()) {
            AlbumInfo info = new AlbumInfo();
            info.local_id = c.getString(c.getColumnIndex("id"));
            info.playUri = c.getString(c.getColumnIndex("playuri"));
            info.title = c.getString(c.getColumnIndex("title"));
            info.album = c.getString(c.getColumnIndex("album"));
            info.creator = c.getString(c.getColumnIndex("creator"));
            info.artist = c.getString(c.getColumnIndex("artist"));
            info.albumArtURI = c.getString(c.getColumnIndex("albumarturi"));
            info.duration = c.getLong(c.getColumnIndex("duration"));
            info.sourceType = c.getString(c.getColumnIndex("source_type"));
            info.publish_time = c.getString(c.getColumnIndex("first_played_time"));
            list.add(info);
        }
        c.close();
        return list;
    }

    /**
     * Rows keep their given id and publish_time as first_played_time, which suits restoring saved
     * rows. playUri must be non-null and contain '/'.
     */
    public synchronized static void insertAll(SQLiteDatabase database, List<AlbumInfo> list) {
        if (list == null || list.size() == 0) return;

        for (int i = 0; i < list.size(); i++) {
            AlbumInfo info = list.get(i);

            String playUri = info.playUri;
            String m_id = playUri.substring(playUri.lastIndexOf("/"));

            database.execSQL(
                    "insert into tb_last_played(id, playuri, m_id, title, album, creator, artist, albumarturi, duration, folder_name, source_type, first_played_time) values(?,?,?,?,?,?,?,?,?,?,?,?) ",
                    new Object[]{
                            info.local_id,
                            info.playUri,
                            m_id,
                            info.title,
                            info.album,
                            info.creator,
                            info.artist,
                            info.albumArtURI,
                            info.duration,
                            "",
                            info.sourceType,
                            info.publish_time});
        }
    }

    /**
     * An entry already known by m_id only has its time refreshed; title, album and other fields
     * stay as first stored. Listeners are notified in both cases.
     */
    public synchronized void saveLastPlayed(AlbumInfo info) {
        long timestamp = System.currentTimeMillis();

        if (!exists(info)) {
            String playUri = info.playUri;
            String m_id = playUri.substring(playUri.lastIndexOf("/"));

            database.execSQL(
                    "insert into tb_last_played(playuri, m_id, title, album, creator, artist, albumarturi, duration, folder_name, source_type, first_played_time) values(?,?,?,?,?,?,?,?,?,?,?) ",
                    new Object[]{
                            info.playUri,
                            m_id,
                            info.title,
                            info.album,
                            info.creator,
                            info.artist,
                            info.albumArtURI,
                            info.duration,
                            "",
                            info.sourceType,
                            timestamp});
        } else {
            updatePlayTime(info);
        }

        MenuSlideManager.getInstance().notifyLocalMusicBars();
    }

    /**
     * Because of the limit, the count never goes above 100.
     */
    public int getCount() {
        Cursor c = database.rawQuery(
                "select id from tb_last_played limit 100",
                new String[]{});
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Entries match on the last path segment of playUri. Two URIs that end in the same segment
     * therefore count as one entry.
     */
    public boolean exists(AlbumInfo info) {
        String playUri = info.playUri;
        String m_id = playUri.substring(playUri.lastIndexOf("/"));

        Cursor cursor = database.rawQuery(
                "select id from tb_last_played where m_id=?",
                new String[]{m_id});

        boolean flag = cursor.getCount() != 0;
        cursor.close();
        return flag;
    }

    public List<String> getRecentUris() {
        return getRecentUrisLimited(100);
    }

    /**
     * With limit <= 0 there is neither an ordering nor a cap. Any exception is swallowed, and
     * whatever was collected so far is returned.
     */
    public List<String> getRecentUrisLimited(int limit) {
        List<String> uriValues = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sql = "select  playuri from tb_last_played where source_type=?";
            if (limit > 0) {
                sql = sql + " order by first_played_time desc limit " + limit;
            }

            cursor = database.rawQuery(sql, new String[]{org.teleal.cling.support.playqueue.callback.model.SourceTypeNames.LOCAL_MUSIC});
            while (cursor.moveToNext()) {
                String uri = cursor.getString(cursor.getColumnIndex("playuri"));
                // 11 is the length of "audio-item-". So ".../audio-item-42" yields "42". URIs
                // without that marker are skipped.
                String mediaPrefix = uri.lastIndexOf("audio-item-") > -1 ?
                        uri.substring((uri.lastIndexOf("audio-item-") + 11)) : null;
                if (mediaPrefix != null) {
                    uriValues.add(mediaPrefix);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return uriValues;
    }

    /**
     * On an empty table this returns a blank AlbumInfo rather than null. Because of limit 1 the
     * loop runs at most once.
     */
    public AlbumInfo getOldestPlayed() {
        AlbumInfo info = new AlbumInfo();
        String ipaddress = NetworkUtils.getLocalIp(WAApplication.instance);

        Cursor cursor = database.rawQuery(
                "select playuri, title, album, creator, artist, albumarturi, duration, source_type  from tb_last_played  order by first_played_time asc limit 1",
                null);

        while (cursor.moveToNext()) {
            info.playUri = cursor.getString(cursor.getColumnIndex("playuri"));
            info.creator = cursor.getString(cursor.getColumnIndex("creator"));
            info.artist = cursor.getString(cursor.getColumnIndex("artist"));
            info.albumArtURI = cursor.getString(cursor.getColumnIndex("albumarturi"));
            info.duration = cursor.getLong(cursor.getColumnIndex("duration"));
            info.album = cursor.getString(cursor.getColumnIndex("album"));
            info.title = cursor.getString(cursor.getColumnIndex("title"));

            info.sourceType = cursor.getString(cursor.getColumnIndex("source_type"));

            // Only for source types accepted by this check are playUri and albumArtURI passed
            // through AlbumUtils.rewriteHostPort with the phone's local IP.
            if (org.teleal.cling.support.playqueue.callback.model.SourceTypeChecks.isLocalMusicSource(info.sourceType)) {
                String rePlayuri = AlbumUtils.rewriteHostPort(ipaddress, info.playUri);
                String reAlbumUrl = AlbumUtils.rewriteHostPort(ipaddress, info.albumArtURI);
                info.playUri = rePlayuri;
                info.albumArtURI = reAlbumUrl;
            }
        }

        cursor.close();
        return info;
    }

    public void remove(AlbumInfo info) {
        String playUri = info.playUri;
        String m_id = playUri.substring(playUri.lastIndexOf("/"));

        database.execSQL("delete from tb_last_played where m_id=?",
                new Object[]{m_id});
    }

    /**
     * first_played_time is overwritten with the current time. Ordering by it therefore follows the
     * latest play, not the first one.
     */
    public void updatePlayTime(AlbumInfo info) {
        long timestamp = System.currentTimeMillis();
        String playuri = info.playUri;
        String m_id = playuri.substring(playuri.lastIndexOf("/"));

        database.execSQL("update tb_last_played set first_played_time=? where m_id=?",
                new Object[]{timestamp, m_id});
    }
}
