package com.draverio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The app's saved-config database: an install of version 10 is upgraded and keeps its history. */
@RunWith(RobolectricTestRunner.class)
public class SavedConfigDbTest {

    /** The shared database of an earlier test's app is not this test's. */
    @Before
    @After
    public void noSharedDatabase() throws Exception {
        for (String name : new String[] {"instance", "database"}) {
            Field f = SavedConfigDb.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void upgradesAVersion10InstallKeepingLastPlayedRowsAndCreatesEveryTable() {
        Context context = RuntimeEnvironment.getApplication();
        // an install of version 10: last-played rows without the m_id column
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("SavedConfig.db"), null);
        old.execSQL("create table tb_last_played(id int primary key, playuri text, title text, album text,"
                + " creator text, artist text, albumarturi text, duration long, folder_name text,"
                + " source_type text, first_played_time long)");
        old.execSQL("insert into tb_last_played values(7, 'http://127.0.0.2/music/song.mp3', 'Song', 'Album',"
                + " 'Creator', 'Artist', '', 215000, '', 'UPnPServer', 1700000000)");
        old.setVersion(10);
        old.close();

        SQLiteDatabase db = SavedConfigDb.getDatabase(context);

        assertEquals(12, db.getVersion());
        Cursor c = db.rawQuery("select m_id, title, duration, first_played_time from tb_last_played where id = 7", null);
        assertTrue(c.moveToFirst());
        assertEquals("/song.mp3", c.getString(0));
        assertEquals("Song", c.getString(1));
        assertEquals(215000L, c.getLong(2));
        assertEquals(1700000000L, c.getLong(3));
        c.close();

        // the tables of the extra set exist after every open; a second open is harmless
        assertTrue(SavedConfigDb.getDatabase(context) == db);
        Set<String> tables = new HashSet<>();
        Cursor t = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (t.moveToNext()) {
            tables.add(t.getString(0));
        }
        t.close();
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList(
                "tb_last_played", "tb_niheartradio", "tb_rhapsody", "tb_deezer", DbSchema.qobuzBodyTableName)));
    }
}
