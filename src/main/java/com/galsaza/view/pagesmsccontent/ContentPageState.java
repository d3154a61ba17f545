package com.galsaza.view.pagesmsccontent;

import android.app.Activity;
import android.content.Intent;

import com.galsaza.view.pagesmsccenter.marshallplaycotrol.PlayControlGroupActivity2;

/**
 * Whether the play view shows over the device list. While blockUpdates is set, the play view
 * drops the broadcasts it gets.
 */
public class ContentPageState {

    public static boolean blockUpdates = false;

    /**
     * Shows the play view of the active device.
     */
    public static void open(Activity activity) {
        setPlayViewVisible(activity, true);
    }

    /**
     * Shows the play view, or closes it and returns to the device list.
     */
    public static void setPlayViewVisible(Activity activity, boolean visible) {
        if (activity == null) {
            return;
        }
        if (visible) {
            Intent intent = new Intent(activity, PlayControlGroupActivity2.class);
            intent.putExtra("FRAGMENT_TAG", "play control");
            activity.startActivity(intent);
        } else if (!(activity instanceof MusicContentPagersActivity)) {
            activity.finish();
        }
    }
}
