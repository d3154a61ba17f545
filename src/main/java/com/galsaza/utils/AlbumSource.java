/*
 * Holds a volatile album list, initially empty, and a source name that defaults to "local" and is
 * set to it again on construction.
 */
package com.galsaza.utils;

import com.galsaza.model.AlbumInfo;

import java.util.ArrayList;
import java.util.List;

public class AlbumSource {

    private volatile List<AlbumInfo> albums = new ArrayList<>();

    private String sourceName = "local";

    public AlbumSource(){
        setSourceName("local");
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }
}
