/*
 * Holds weak references to registered activities in one shared list, so the list keeps none of
 * them alive, and finds the newest one still usable.
 */
package com.seltenix.frame.ui;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The activities that registered themselves, newest last.
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();
    private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    public static ActivityManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(new WeakReference<Activity>(activity));
    }

    /** The newest registered activity that is still live, or null. */
    public Activity topActivity() {
        // Scans from newest to oldest and removes each cleared, finishing or destroyed entry; with
        // [A, B] and B finishing, B is dropped and A returned.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                return activity;
            activities.remove(i);
        }
        return null;
    }
}
