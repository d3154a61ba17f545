/*
 * The four audio source modes of the play control screen.
 */
package com.galsaza.view.pagesmsccenter.marshallplaycotrol.model;

/**
 * 音源模式
 */
public enum PlayControlSourceMode {
    PLAY_CONTROL_SOURCE_BLUETOOTH,
    PLAY_CONTROL_SOURCE_WIFI,
    PLAY_CONTROL_SOURCE_RCA,
    PLAY_CONTROL_SOURCE_LINEIN
}
