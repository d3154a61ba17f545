package com.galsaza.model.alexa;

import com.galsaza.model.AlbumInfo;

/**
 * A track played by the voice assistant. controls holds the allowed buttons as bits (0 play, 2
 * previous, 4 next), -1 when not sent; radioname is the station, "" when none.
 */
public class AlexaAlbumInfo extends AlbumInfo {
    public int controls = -1;
    public String radioname = "";
}
