// Replacement of the phone's own media server library (no registry serves it): looks up the phone's music by item id.
package org.wireme.mediaserver;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.galsaza.model.AlbumInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Finds the phone's audio files by the ids of their media server items (the part after
 * "audio-item-"), from the phone's media store.
 */
public class AlbumLookup {
    private static final String ITEM_PREFIX = "audio-item-";

    /**
     * The tracks whose media store ids are among ids, with the media server's URL as playUri.
     * Ids that are not numbers or not in the store are skipped; with no Application or no
     * store the list is empty.
     */
    public static Collection<AlbumInfo> findByIds(Collection<String> ids) {
        List<AlbumInfo> result = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        for (String id : ids) {
            if (id != null && id.trim().matches("\\d+")) {
                numbers.add(id.trim());
            }
        }
        Context context = currentApplication();
        if (context == null || numbers.isEmpty()) {
            return result;
        }
        StringBuilder where = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        for (int i = 0; i < numbers.size(); i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        where.append(")");
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION};
        String host = localAddress() + ":" + MediaServerConfig.port;
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns, where.toString(), numbers.toArray(new String[0]), null)) {
            while (cursor != null && cursor.moveToNext()) {
                AlbumInfo info = new AlbumInfo();
                info.song_id = cursor.getLong(0);
                info.title = nonNull(cursor.getString(1));
                info.artist = nonNull(cursor.getString(2));
                info.creator = info.artist;
                info.album = nonNull(cursor.getString(3));
                info.album_id = cursor.getLong(4);
                info.duration = cursor.getLong(5);
                info.playUri = "http://" + host + "/" + ITEM_PREFIX + info.song_id;
                result.add(info);
            }
        } catch (RuntimeException e) {
            // no media store readable (no permission): nothing found
        }
        return result;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** The phone's first non-loopback IPv4 address, else 127.0.0.1. */
    private static String localAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces readable
        }
        return "127.0.0.1";
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }
}
