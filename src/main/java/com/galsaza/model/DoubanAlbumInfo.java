package com.galsaza.model;

/**
 * A track from the Douban radio source, with its station and song ids and like mark.
 */
public class DoubanAlbumInfo extends AlbumInfo {
    public String StationID = "";
    public String SongID = "";
    public String Songlike = "";
}
