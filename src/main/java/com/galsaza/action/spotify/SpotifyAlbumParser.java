package com.galsaza.action.spotify;

import com.galsaza.model.spotify.SpotifyAlbumInfo;

import org.teleal.cling.extra.metadata.album.parser.DidlParser;

/**
 * Reads the track metadata a speaker reports while Spotify plays on it.
 */
public class SpotifyAlbumParser {

    /**
     * The DIDL-Lite item's title, artist, album, cover and skip limit; throws on text that is not
     * DIDL-Lite.
     */
    public static SpotifyAlbumInfo parseAlbumInfo(String metadata) throws Exception {
        return DidlParser.read(metadata, "spotify").copyTo(new SpotifyAlbumInfo());
    }
}
