package com.galsaza.utils;

import com.galsaza.model.DeviceInfoExt;

/**
 * Texts of the play view for a Spotify track.
 */
public class SpotifyInfoUtil {

    /** The album name, or "" when there is none or it is "unknown"/"un_known" in any case. */
    public static String getAlbumText(DeviceInfoExt deviceExt) {
        if (deviceExt == null || deviceExt.albumInfo == null || deviceExt.albumInfo.album == null) {
            return "";
        }
        String album = deviceExt.albumInfo.album;
        if (album.equalsIgnoreCase("unknown") || album.equalsIgnoreCase("un_known")) {
            return "";
        }
        return album;
    }
}
