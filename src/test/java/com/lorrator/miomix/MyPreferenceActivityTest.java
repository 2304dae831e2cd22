/*
 * Opens MyPreferenceActivity with extra "e" naming pref_coupon_offset and checks that the dialog
 * for that preference appears by itself, showing 0 and the offset hint. The same screen then must
 * change the notification-permission summary after the permission is granted and the activity
 * pauses and resumes. Finally a setting is written and removed while the screen is in front; the
 * test passes if those commits raise no exception.
 */
package com.lorrator.miomix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen opened on one preference, as the main screen does for the coupon offset. */
@RunWith(RobolectricTestRunner.class)
public class MyPreferenceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void extraEOpensThatPreferencesDialog() {
        Intent intent = new Intent(app, MyPreferenceActivity.class).putExtra("e", "pref_coupon_offset");
        ActivityController<MyPreferenceActivity> controller = Robolectric.buildActivity(MyPreferenceActivity.class, intent).setup();
        // Idling lets the fragment transaction that shows the dialog run before the dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MyPreferenceActivity activity = controller.get();

        // The dialog is found under the tag the preference library gives its preference dialogs.
        PreferenceDialogFragmentCompat dialog = (PreferenceDialogFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        assertEquals("pref_coupon_offset", dialog.getPreference().getKey());
        // No offset is set, so the field shows 0 under the offset hint.
        EditText edit = dialog.requireDialog().findViewById(android.R.id.edit);
        assertEquals("0", edit.getText().toString());
        assertEquals(app.getString(R.string.coupon_offset_hint),
                ((TextView) ((View) edit.getParent()).findViewById(android.R.id.message)).getText().toString());

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(1);
        assertEquals(app.getString(R.string.pref_notification_permission_not_granted),
                fragment.findPreference("pref_notification_permission").getSummary());
        // The grant is expected to show in the summary after a pause and resume cycle, which the
        // next line performs.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.pause().resume();
        assertEquals(app.getString(R.string.pref_notification_permission_granted),
                fragment.findPreference("pref_notification_permission").getSummary());

        // a setting removed while the screen is in front
        SharedPreferences shared = fragment.getPreferenceScreen().getSharedPreferences();
        // No assertion follows these two commits; the test fails only if writing and then removing
        // the key throws while the screen is resumed.
        shared.edit().putString("pref_update_interval", "15").commit();
        shared.edit().remove("pref_update_interval").commit();
    }
}
