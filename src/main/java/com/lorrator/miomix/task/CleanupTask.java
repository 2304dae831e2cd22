package com.lorrator.miomix.task;

import android.content.Context;
import android.text.format.DateUtils;

import com.lorrator.miomix.dataset.DatasetManager;

import java.util.Date;

public abstract class CleanupTask {
    public static void cleanupDB(Context context) {
        DatasetManager manager = DatasetManager.getInstance(context);

        long now = new Date().getTime();
        // Runs at most once per 24 h. abs() lets a clock set backwards also trigger it.
        if (Math.abs(now - manager.pref.getLastCleanupTime()) > DateUtils.DAY_IN_MILLIS) {
            manager.pref.setLastCleanupTime(now);

            synchronized (manager) {
                manager.cleanupDB();
            }
        }
    }
}
