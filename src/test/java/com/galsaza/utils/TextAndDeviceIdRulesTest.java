package com.galsaza.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The text checks of the forms, and the device-id check that hides special devices. */
public class TextAndDeviceIdRulesTest {

    @Test
    public void emptyBlankAndEmailChecks() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        assertFalse(StringUtils.isEmpty(" "));
        assertTrue(StringUtils.isBlank(" \t"));
        assertFalse(StringUtils.isBlank(" a "));

        assertTrue(StringUtils.isValidEmail("someone@mail.example.org"));
        assertTrue(StringUtils.isValidEmail("first.last+news@host.io"));
        assertFalse(StringUtils.isValidEmail("someone@host"));
        assertFalse(StringUtils.isValidEmail("no at sign.com"));
        assertFalse(StringUtils.isValidEmail(""));
        assertFalse(StringUtils.isValidEmail(null));
    }

    @Test
    public void specialDevicesAreKnownByTheirIdPrefix() {
        assertTrue(LocationUtils.isSpecialDevice("FF31F004-1234"));
        assertTrue(LocationUtils.isSpecialDevice("FF31A0001"));
        assertTrue(LocationUtils.isSpecialDevice("FF28A1"));
        // the match is case-sensitive and at the start only
        assertFalse(LocationUtils.isSpecialDevice("ff31f004"));
        assertFalse(LocationUtils.isSpecialDevice("00FF31A"));
        assertFalse(LocationUtils.isSpecialDevice("FF310019"));
    }
}
