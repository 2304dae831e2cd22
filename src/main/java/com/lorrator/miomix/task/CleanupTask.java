package com.lorrator.miomix.task;

import android.content.Context;

import com.lorrator.miomix.dataset.DatasetManager;

import java.util.Date;

public abstract class CleanupTask {
    public static void cleanupDB(Context context) {
        DatasetManager manager = DatasetManager.getInstance(context);

        long now = new Date().getTime();
        // Runs at most once per 24 h (86,400,000 ms). abs() lets a clock set backwards also
        // trigger it.
        if (Math.abs(now - manager.pref.getLastCleanupTime()) > 24 * 60 * 60 * 1000) {
            manager.pref.setLastCleanupTime(now);

            synchronized (manager) {
                manager.cleanupDB();
            }
        }
    }
}
