package com.galsaza.action.upgrade;

/**
 * Marks a callback of the upgrade pages that takes no events.
 */
public interface UpgradeMarker {
}
