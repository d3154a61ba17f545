/*
 * Returns, for each row of tb_album_info whose source_type equals SourceTypeNames.LOCAL_MUSIC, the
 * text that follows the last "audio-item-" in its playuri value. Rows without that marker add
 * nothing, so the list can be shorter than the row count.
 */
package com.galsaza.action;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsaza.app.WAApplication;

import java.util.ArrayList;
import java.util.List;

public class AlbumItemIdLoader {
    SQLiteDatabase database;

    public AlbumItemIdLoader() {
        // The handle is read from WAApplication.instance at construction, so the application
        // object and its database must exist before this loader is created.
        database = WAApplication.instance.database;
    }

    /**
     * 从tb_album_info表的playuri列中截取 audio-item- 之后的部分
     */
    public List<String> loadAlbumItemIds() {
        List<String> itemList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select playuri from tb_album_info where source_type=?", new String[]{
                    org.teleal.cling.support.playqueue.callback.model.SourceTypeNames.LOCAL_MUSIC
            });
            while (cursor.moveToNext()) {
                //列名是playuri
                String play_uri_value_list = cursor.getString(cursor.getColumnIndex("playuri"));
                //截取最后一个 audio-item- 之后的字符串
                String position = "audio-item-";
                // The last occurrence is used, so for "x/audio-item-audio-item-42" only "42" is
                // kept. For "x/audio-item-42", lastIndex is 2 and the marker length is 11, so
                // substring(13) gives "42".
                int lastIndex = play_uri_value_list.lastIndexOf(position);
                if (lastIndex > -1) {
                    itemList.add(play_uri_value_list.substring(lastIndex + position.length()));
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown by a row whose playuri is null, stops the loop;
            // the items collected before it are still returned.
            e.printStackTrace();
        } finally {
            // The cursor is null only when rawQuery itself threw, so this check keeps the finally
            // block from throwing.
            if (cursor != null) {
                cursor.close();
            }
        }
        return itemList;
    }
}
