/*
 * Declares an empty public class with no fields or methods.
 */
package com.galsaza.utils.FirmwareUpdateWithApp;

public class FirmwarePlaceholder {
}
