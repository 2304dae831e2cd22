/*
 * Sets up the application at each process start: WorkManager is given its own named process
 * through the configuration provider, and MioScraper prepares its WebView in onCreate.
 */
package com.lorrator.miomix;

import android.app.Application;

import com.lorrator.utils.MioScraper;

import androidx.work.Configuration;

public class MyApplication extends Application implements Configuration.Provider
{
    //WorkManager configuration with its own process name
    @Override
    public Configuration getWorkManagerConfiguration()
    {
        return new Configuration.Builder().setDefaultProcessName("com.lorrator.miomix:workManagerService").build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        MioScraper.initializeWebView(this);
    }
}
