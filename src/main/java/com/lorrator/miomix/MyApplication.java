package com.lorrator.miomix;

import workclient.ClientRequest;

import android.app.Application;

import com.lorrator.utils.MioScraper;

import work.Configuration;
import work.ConfigurationProvider;

public class MyApplication extends Application implements ConfigurationProvider
{
    //WorkManager configuration with its own process name
    @Override
    public Configuration getWorkManagerConfiguration()
    {
        ClientRequest request = new ClientRequest(2);
        request.processName = "com.lorrator.miomix:workManagerService";
        return new Configuration(request);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Application.onCreate runs in every process of the app, so this also runs in the work
        // manager process.
        MioScraper.initializeWebView(this);
    }
}
