/*
 * Makes the hardware volume keys adjust the music stream while the given activity is in front.
 */
package com.galsaza.utils;

import android.app.Activity;
import android.media.AudioManager;

public class VolumeUtils {

    public static void useMusicVolumeStream(Activity resumeActivity) {
        resumeActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
