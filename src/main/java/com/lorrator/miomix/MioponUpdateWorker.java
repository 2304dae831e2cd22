package com.lorrator.miomix;

import base.TaskExecutor;

import workclient.ClientProvider;
import workclient.ClientRequest;
import workclient.CompletionListener;
import workclient.EnqueueRequest;
import workclient.ExecutorProvider;
import workclient.WorkRequestBuilder;

import collections.CollectionUtils;
import collections.EmptySet;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.multiprocess.RemoteWorkManagerClient;

import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.miomix.dataset.Pref;
import com.lorrator.miomix.task.UpdateTask;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import work.Constraints;
import work.Data;
import work.Logger;
import work.PeriodicWorkRequestBuilder;
import work.Result;
import work.Success;
import work.WorkRequest;

import workspec.WorkSpec;

import compat.ContextCompat;

import futures.ListenableFuture;
import futures.ResultCompleter;

/**
 * Periodic job that obtains a coupon and then starts MainService in the foreground.
 */
public class MioponUpdateWorker extends Worker
{
    public MioponUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    public static void cancel(Context context)
    {
        // This assumes the provider is a RemoteWorkManagerClient; any other client fails this
        // cast.
        RemoteWorkManagerClient client = (RemoteWorkManagerClient) ClientProvider.getClient(context);
        //run the request on the remote client and complete once it is done
        ListenableFuture future = client.c(new ClientRequest(0));
        TaskExecutor executor = ExecutorProvider.EXECUTOR;
        ResultCompleter completer = new ResultCompleter();
        future.addListener(new CompletionListener(future, executor, completer, 0), client.c);
    }

    public static void makeRequest(Context context)
    {
        ClientProvider provider = ClientProvider.getClient(context);
        // Minutes become milliseconds in long arithmetic, e.g. 30 gives 1800000. A value of zero
        // or less turns periodic updates off.
        long updateInterval = new Pref(context).getUpdateIntervalMinutes() * 60000L;
        if (updateInterval <= 0)
        {
            cancel(context);
            return;
        }
        TimeUnit unit = TimeUnit.MILLISECONDS;
        WorkRequestBuilder builder = new PeriodicWorkRequestBuilder(MioponUpdateWorker.class, 1);
        WorkSpec workSpec = (WorkSpec) builder.workSpec;
        long intervalMillis = unit.toMillis(updateInterval);
        long flexMillis = unit.toMillis(updateInterval);
        //keep the interval at 15 minutes or more and the flex between 5 minutes and the interval
        if (intervalMillis < 900000L)
        {
            Logger.get();
        }
        // An interval below 900000 ms (15 minutes) is raised to 900000.
        workSpec.intervalDuration = intervalMillis < 900000L ? 900000L : intervalMillis;
        if (flexMillis < 300000L)
        {
            Logger.get();
        }
        if (flexMillis > workSpec.intervalDuration)
        {
            Logger.get();
        }
        long interval = workSpec.intervalDuration;
        // The interval is at least 900000 at this point, so this check always passes.
        if (300000L > interval)
        {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + interval + " is less than minimum 300000.");
        }
        // Flex ends within [300000, interval]. For example, 10 minutes gives an interval of 900000
        // and a flex of 600000, 3 minutes gives 900000 and 300000, and 60 minutes gives 3600000
        // for both.
        if (flexMillis < 300000L)
        {
            flexMillis = 300000L;
        }
        else if (flexMillis > interval)
        {
            flexMillis = interval;
        }
        workSpec.flexDuration = flexMillis;
        //Set constraints
        LinkedHashSet triggers = new LinkedHashSet<>();
        Set contentUriTriggers = Build.VERSION.SDK_INT >= 24 ? CollectionUtils.toSet(triggers) : EmptySet.INSTANCE;
        Constraints constraints = new Constraints(2, false, false, true, false, -1L, -1L, contentUriTriggers);
        //add constraints to builder
        ((WorkSpec) builder.workSpec).constraints = constraints;
        WorkRequest request = (WorkRequest) builder.build();
        RemoteWorkManagerClient client = (RemoteWorkManagerClient) provider;
        TaskExecutor executor = ExecutorProvider.EXECUTOR;
        // Enqueueing returns at once; completion is seen only through the listener.
        ListenableFuture future = client.c(new EnqueueRequest(request));
        ResultCompleter completer = new ResultCompleter();
        future.addListener(new CompletionListener(future, executor, completer, 0), client.c);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        Context context = getApplicationContext();
        DatasetManager dataManager = DatasetManager.getInstance(context);
        Pref pref = dataManager.pref;
        // With the service disabled, the worker removes its own schedule.
        if( !pref.isServiceEnabled() )
        {
            cancel(context);
            return new Success(Data.EMPTY);
        }
        UpdateTask.obtainCoupon(context, null, true);
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("u", true);
        intent.putExtra("d", true);
        try
        {
            // If the service can't be started, the schedule is cancelled. The worker still reports
            // success, so this run is not retried.
            ContextCompat.startForegroundService(context, intent);
        }
        catch(Exception e)
        {
            cancel(context);
        }
        return new Success(Data.EMPTY);
    }
}
