package com.galsaza.model.albuminfo;

/**
 * What an AlbumInfoMessage from AlbumInfoNotifier is about.
 */
public enum MessageAlbumType {
    TYPE_UPDATE_PLAYSTATUS,
    TYPE_UPDATE_VOLUME,
    TYPE_UPDATE_SEEKTIME,
    TYPE_UPDATE_PLAYMODE,
    TYPE_UPDATE_COVER,
    TYPE_UPDATE_COVER_COMMON_BLURBG,
    TYPE_UPDATE_CHANNEL,
    TYPE_UPDATE_ALIAS,
    TYPE_UPDATE_ALL,
    TYPE_UPDATE_ALBUMINFO,
    TYPE_SLIDE_TO_DEVICELIST
}
