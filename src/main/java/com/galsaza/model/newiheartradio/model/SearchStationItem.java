/*
 * Type with no fields or methods, held in a public field by IHeartRadioAlbumInfo.
 */
package com.galsaza.model.newiheartradio.model;

public class SearchStationItem {
}
