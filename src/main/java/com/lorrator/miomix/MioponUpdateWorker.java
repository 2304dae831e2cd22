package com.lorrator.miomix;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.miomix.dataset.Pref;
import com.lorrator.miomix.task.UpdateTask;

import java.util.concurrent.TimeUnit;

/**
 * Periodic job that obtains a coupon and then starts MainService in the foreground.
 */
public class MioponUpdateWorker extends Worker
{
    public MioponUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    /** The unique name the periodic request is kept under, so a new request replaces the old. */
    static final String WORK_NAME = "MioponUpdateWorker";

    public static void cancel(Context context)
    {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    public static void makeRequest(Context context)
    {
        // Minutes become milliseconds in long arithmetic, e.g. 30 gives 1800000. A value of zero
        // or less turns periodic updates off.
        long updateInterval = new Pref(context).getUpdateIntervalMinutes() * DateUtils.MINUTE_IN_MILLIS;
        if (updateInterval <= 0)
        {
            cancel(context);
            return;
        }
        TimeUnit unit = TimeUnit.MILLISECONDS;
        //keep the interval at 15 minutes or more and the flex between 5 minutes and the interval
        // (the builder does this). For example, 10 minutes gives an interval of 900000 and a flex
        // of 600000, 3 minutes gives 900000 and 300000, and 60 minutes gives 3600000 for both.
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(MioponUpdateWorker.class, updateInterval, unit, updateInterval, unit);
        //Set constraints
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).setRequiresBatteryNotLow(true).build();
        //add constraints to builder
        builder.setConstraints(constraints);
        PeriodicWorkRequest request = builder.build();
        // Enqueueing returns at once; the work is stored and scheduled in the background.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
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
            return Result.success();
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
        return Result.success();
    }
}
