package com.views.view.progress;

import android.content.Context;
import android.view.KeyEvent;

/**
 * The {@link VolumeBar} under the names the play control screen calls.
 */
public class VolumeProgressView extends VolumeBar {

    /** Told the new level after a key press; the second value is the key's step. */
    public interface VolumeListener {
        boolean onVolumeDecrease(int curr, int slaveIndex);

        boolean onVolumeIncrease(int curr, int slaveIndex);
    }

    public VolumeProgressView(Context context) {
        super(context);
    }

    public void setVolumeListener(final VolumeListener listener) {
        setListener(new Listener() {
            @Override
            public boolean onDecrease(int currentVolume, int step) {
                return listener.onVolumeDecrease(currentVolume, step);
            }

            @Override
            public boolean onIncrease(int currentVolume, int step) {
                return listener.onVolumeIncrease(currentVolume, step);
            }
        });
    }

    public void setCurrentVolume(int volume) {
        setVolume(volume);
    }

    public boolean handleKeyDown(int keyCode, int step, KeyEvent event) {
        return handleKey(keyCode, step, event);
    }
}
