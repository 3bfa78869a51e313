/*
 * Process-wide registry of activities: callers add and remove them, and exit finishes each one
 * still listed and empties the list.
 */
package com.elvibex.vcs.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the app's open activities so that exit() can close them all at once.
 */
public class ExitApplication {

    private static ExitApplication instance;
    private final List<Activity> activityList = new LinkedList<>();

    private ExitApplication() {
    }

    public static synchronized ExitApplication getInstance() {
        if (instance == null) {
            instance = new ExitApplication();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        // Duplicates are ignored, so an activity appears at most once and is finished at most once
        // per exit.
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * Finishes every registered activity.
     */
    public void exit() {
        List<Activity> activities;
        synchronized (this) {
            // Copying and clearing under the lock, then finishing outside it, lets addActivity or
            // removeActivity calls made during the loop run without touching the list being
            // iterated.
            activities = new ArrayList<>(activityList);
            activityList.clear();
        }
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
