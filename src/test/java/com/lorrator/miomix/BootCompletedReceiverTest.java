/*
 * Tests BootCompletedReceiver from two sides: the settings screen turning the receiver component
 * on and off as its preferences change, and the receiver itself starting MainService on boot only
 * once credentials are saved. Both run against the Robolectric application and its default shared
 * preferences.
 */
package com.lorrator.miomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.lorrator.miomix.dataset.Credentials;
import com.lorrator.miomix.dataset.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsTogglesEnableAndDisableTheReceiver() {
        // The settings screen is set up first, since it is what reacts to preference changes and
        // toggles the component.
        Robolectric.buildActivity(MyPreferenceActivity.class).setup();
        PackageManager pm = app.getPackageManager();
        ComponentName receiver = new ComponentName(app, BootCompletedReceiver.class);

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_foreground_service", true).putBoolean("pref_start_on_boot", true)
                .putString("pref_traffic_monitor_interval", "45").commit();
        // Idling lets any main-thread work triggered by the commit run before the component state
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        // The interval the screen saved as text reads back as a number.
        assertEquals(45, new Pref(app).getTrafficMonitorIntervalSecs());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_start_on_boot", false).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
    }

    @Test
    public void bootStartsTheServiceOnlyWithCredentials() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // No credentials are saved yet, so no service start is recorded.
        new BootCompletedReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());

        // Only credentials are added here, so for the start below to happen isServiceEnabled must
        // already read true with nothing else set.
        new Pref(app).setCredentials(new Credentials("id", "pw"));
        new BootCompletedReceiver().onReceive(app, boot);
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
