package com.galsaza.model;

import java.io.Serializable;

/**
 * The track a speaker plays or played, as its metadata or the history table gives it.
 * sourceType names where it comes from (the device's TrackSource).
 */
public class AlbumInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String title = "";
    public String artist = "";
    public String creator = "";
    public String album = "";
    public String albumArtURI = "";
    public String playUri = "";
    public String sourceType = "";
    /** Row id and first play time in the history table. */
    public String local_id = "";
    public String publish_time = "";
    public long album_id = 0;
    public long song_id = 0;
    public long Singer_ID = 0;
    public int pick_count = 0;
    public int bitrate = 0;
    public long duration = 0;

    /**
     * Copies the track fields of other into this object, which keeps its own class.
     */
    public void parse(AlbumInfo other) {
        title = other.title;
        artist = other.artist;
        creator = other.creator;
        album = other.album;
        albumArtURI = other.albumArtURI;
        playUri = other.playUri;
        sourceType = other.sourceType;
        local_id = other.local_id;
        publish_time = other.publish_time;
        album_id = other.album_id;
        song_id = other.song_id;
        Singer_ID = other.Singer_ID;
        pick_count = other.pick_count;
        bitrate = other.bitrate;
        duration = other.duration;
    }

    public String getSourceType() {
        return sourceType;
    }
}
