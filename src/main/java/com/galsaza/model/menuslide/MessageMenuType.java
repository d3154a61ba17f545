package com.galsaza.model.menuslide;

/**
 * What a MenuSlideManager notification is about.
 */
public enum MessageMenuType {
    TYPE_SUPPORT_MENU,
    TYPE_SUPPORT_PLM_CHANGED,
    TYPE_UUID_CHANGED,
    TYPE_UUID_SAME_DISPLAY,
    TYPE_CT_TMPTY_CHANGED,
    TYPE_FRAGMENT_HIDE,
    TYPE_INTERNET_CHANGED,
    TYPE_LOOGWOOD_MCU,
    TYPE_MDS_CHANGED,
    TYPE_LOC_MUSIC_BARS,
    TYPE_PLAYQUEUE_CHANGED
}
