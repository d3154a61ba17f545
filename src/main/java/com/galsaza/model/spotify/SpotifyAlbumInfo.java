package com.galsaza.model.spotify;

import com.galsaza.model.AlbumInfo;

/**
 * A track played by Spotify on the speaker. skiplimit holds Spotify's skip restrictions as bits:
 * 0 means none; bit 2 forbids skipping to the next track.
 */
public class SpotifyAlbumInfo extends AlbumInfo {
    public int skiplimit = 0;
}
