package com.lorrator.miomix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.lorrator.miomix.dataset.Pref;

/**
 * Starts MainService after boot. MyPreferenceActivity enables this component only while "start on
 * boot" and "foreground service" are both on.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            return;
        Pref pref = new Pref(context);
        // Same condition under which MainActivity keeps the service running.
        if (pref.isServiceEnabled() && pref.getCredentials() != null)
            ContextCompat.startForegroundService(context, new Intent(context, MainService.class));
    }
}
