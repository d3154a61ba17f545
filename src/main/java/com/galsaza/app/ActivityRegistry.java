package com.galsaza.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that registered with the app.
 */
public class ActivityRegistry {

    private static ActivityRegistry instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized ActivityRegistry getInstance() {
        if (instance == null) {
            instance = new ActivityRegistry();
        }
        return instance;
    }

    public synchronized void add(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }
}
