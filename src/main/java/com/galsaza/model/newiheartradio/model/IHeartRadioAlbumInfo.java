/*
 * Album entry extended with iHeartRadio station ids, preset fields and references to per-category
 * item objects.
 */
package com.galsaza.model.newiheartradio.model;

import com.galsaza.model.AlbumInfo;

public class IHeartRadioAlbumInfo extends AlbumInfo {

    public StationItem StationItem;
    public FavoriteItem FavoriteItem;
    public CustomRadioItem CustomRadioItem;
    public ForYouItem ForYouItem;
    public LiveRadioItem LiveRadioItem;
    public RecentItem RecentItem;
    public SearchArtistItem SearchArtistItem;
    public SearchSongItem SearchSongItem;
    public SearchStationItem SearchStationItem;
    public SearchPodcastItem SearchPodcastItem;

    public String presetName;
    public String presetSearchUrl;

    /**
     * These ids default to empty strings, not null.
     */
    public String StationID = "";
    public String stationType = "";
    public String featuredStationId = "";

    /**
     * Copies only StationID, stationType and featuredStationId from album2, overwriting ours; item
     * references and preset fields are left as they are. album2 must not be null.
     */
    public void parseChildItem(IHeartRadioAlbumInfo album2) {
        this.StationID = album2.StationID;
        this.stationType = album2.stationType;
        this.featuredStationId = album2.featuredStationId;
    }
}
