package com.galsaza.action.upgrade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The firmware version text shown with an update offer and in the device's about page. */
public class VersionNormalizerTest {

    @Test
    public void dropsLeadingZerosAndPrefixButKeepsNamedParts() {
        assertEquals("4.2.8020", VersionNormalizer.normalizeVersion(" v04.02.008020 "));
        assertEquals("4.6.0", VersionNormalizer.normalizeVersion("4.6.000"));
        assertEquals("zentalia.4.2", VersionNormalizer.normalizeVersion("zentalia.4.02"));
        assertEquals("4.2.rc1", VersionNormalizer.normalizeVersion("4.2.rc1"));
        assertEquals("", VersionNormalizer.normalizeVersion(null));
    }
}
