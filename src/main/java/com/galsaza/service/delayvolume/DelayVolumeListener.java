package com.galsaza.service.delayvolume;

/**
 * Listener interface for receiving volume update.
 */
public interface DelayVolumeListener {
    public void onValueChanged();

    /**
     * Called from the controller's executor thread.
     */
    public void onVolumeApplied(int progress);

    public void onTrackingStarted();

    public void onTrackingStopped();
}
