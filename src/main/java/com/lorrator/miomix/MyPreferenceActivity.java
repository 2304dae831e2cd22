/*
 * Shows the app's settings screen and mirrors changed values into the app's Pref store. onCreate
 * builds a FrameLayout with id 1 and places a PreferenceFragmentCompat in it, and the activity's
 * helpers find that fragment again by the same id. While the screen is resumed, the activity
 * listens to the fragment's SharedPreferences. It copies each changed value into Pref and reacts
 * to a few keys: it turns the boot receiver on or off, schedules or cancels MioponUpdateWorker,
 * and turns a typed coupon total into a stored offset. Callers open the screen through
 * startActivity, whose extras carry a packet and, optionally, the key of a preference dialog to
 * open on resume.
 */
package com.lorrator.miomix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.miomix.dataset.Pref;
import com.lorrator.utils.MioponAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyPreferenceActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Finds the fragment by container id 1. The commit in onCreate is asynchronous, so this lookup
     * works only once that transaction has run, as it has by onResume; before that the lookup
     * returns null and the call on it throws.
     */
    private Preference findPreference(String key)
    {
        //Use the fragment id defined in onCreate()
        PreferenceFragmentCompat pFragment = (PreferenceFragmentCompat)getSupportFragmentManager().findFragmentById(1);
        return pFragment.findPreference(key);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Create the root layout programmatically.
        FrameLayout rootLayout = new FrameLayout(this);
        // The container fills the window. It gets id 1 below, which replace() and every
        // findFragmentById(1) in this class depend on, so these ids must stay equal.
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        //Set the root layout's id.
        rootLayout.setId(1);
        //Use the root layout as current content view.
        setContentView(rootLayout);
        //Get fragment manager
        FragmentManager fManager = getSupportFragmentManager();
        //Start a fragment transaction
        FragmentTransaction fTransaction = fManager.beginTransaction();
        //Create a fragment instance.
        MyPreferenceFragment pFragment = new MyPreferenceFragment();
        //Replace the root layout with the fragment
        fTransaction.replace(1, pFragment);
        //Commit the fragment transaction.
        fTransaction.commit();
    }

    /**
     * Inflates the preference tree from XML and adds input rules, summaries and click handling.
     * The activity reaches this fragment by container id 1 to get its SharedPreferences and its
     * dialog listener.
     */
    public static class MyPreferenceFragment extends PreferenceFragmentCompat
    {
        /**
         * The coupon offset setup sits inside the check for the interval preference, so it runs
         * only when both preferences are found in the XML.
         */
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.my_preference, rootKey);

            //get by key
            EditTextPreference etInterval = findPreference("pref_traffic_monitor_interval");
            if( etInterval != null )
            {
                // The summary is built from Pref each time the preference asks for it, so it shows
                // the stored interval in seconds rather than the raw text.
                etInterval.setSummaryProvider(preference -> trafficIntervalSummary(preference));
                // Runs whenever the edit dialog binds its EditText, giving it a number keyboard
                // and the minimum check.
                etInterval.setOnBindEditTextListener(editText -> minIntervalWatcher(editText));

                etInterval = findPreference("pref_coupon_offset");
                if(etInterval != null)
                {
                    Pref pref = new Pref(getContext());
                    Activity activity = getActivity();
                    Intent intent = activity != null ? activity.getIntent() : null;
                    // The packet comes from the "p" extra that startActivity puts. It is null when
                    // the activity was opened without that extra, and it is passed on unchanged.
                    MioponAPI.PacketResponse packet = intent != null ? (MioponAPI.PacketResponse)intent.getSerializableExtra("p") : null;
                    // The field starts with the current total in MB with the stored offset
                    // applied. It shows 0 when shouldOffset returns false for the stored offset
                    // and its date.
                    int offset = pref.getCouponOffsetValue();
                    int offsetDate = pref.getCouponOffsetDate();

                    //current offset in MB
                    etInterval.setText(String.valueOf(MioponAPI.shouldOffset(offset, offsetDate) ? MioponAPI.getCouponTotalMBWithOffset(packet, offset, offsetDate) : 0));
                    etInterval.setDialogMessage(getString(R.string.coupon_offset_hint));
                    // Gives only a number keyboard; unlike the interval, no minimum is checked
                    // here.
                    etInterval.setOnBindEditTextListener(editText -> setNumericInput(editText));
                }
            }
        }

        /**
         * Any exception while reading Pref or formatting the string gives a null summary, so the
         * preference then shows no summary text.
         */
        private CharSequence trafficIntervalSummary(Preference preference)
        {
            try {
                Pref mPref = new Pref(preference.getContext());
                return getString(R.string.traffic_monitor_summary, mPref.getTrafficMonitorIntervalSecs());
            } catch (Exception e) {
            }
            return null;
        }

        //require a numeric interval of at least 10 seconds
        private void minIntervalWatcher(final EditText editText)
        {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Checks the text after each edit. "10" or more clears the error. "9", an
                    // empty field, or anything that does not parse as an int, such as a value past
                    // Integer.MAX_VALUE, shows the hint. The watcher only marks the field.
                    int minInterval = 10;
                    try
                    {
                        int val = Integer.parseInt(s.toString());
                        if( val >= minInterval)
                        {
                            editText.setError(null);
                            return;
                        }
                    }
                    catch (NumberFormatException e)
                    {
                    }

                    editText.setError(getString(R.string.interval_hint, minInterval));
                }
            });
        }

        private static void setNumericInput(EditText editText)
        {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        @Override
        public boolean onPreferenceTreeClick(final Preference preference)
        {
            // Clicks on these keys open screens or dialogs and return true to consume the click.
            // Any other key falls through to the default handling, which opens the preference's
            // own dialog.
            switch (preference.getKey())
            {
                case "pref_access_token":
                {
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    startActivity(intent);
                    return true;
                }
                case "pref_open_about":
                {
                    AppUtils.showAboutDialog(getContext());
                    return true;
                }
                case "pref_clear_credentials":
                {
                    // The Runnable is handed to the dialog helper as its action.
                    // renounceCredentials runs inside a lock on the shared DatasetManager
                    // instance, so it cannot interleave with other code that synchronises on the
                    // same object.
                    AppUtils.displayOkCancelDialog(getContext(), getString(R.string.confirmRenounceCredentials),
                            getString(R.string.title_confirmation), new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DatasetManager instance = DatasetManager.getInstance(getContext());
                                    synchronized (instance)
                                    {
                                        instance.pref.renounceCredentials();
                                    }
                                }
                            }, null);
                    return true;
                }

                case "pref_traffic_monitor_reset_counter":
                {
                    AppUtils.displayOkCancelDialog(getContext(), getString(R.string.confirmResetMonitorCounter),
                            getString(R.string.title_confirmation), new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DatasetManager instance = DatasetManager.getInstance(getContext());
                                    synchronized (instance)
                                    {
                                        // Stores the current time as the point from which the
                                        // traffic monitor counts again.
                                        instance.pref.setTrafficMonitorResetAt(System.currentTimeMillis());
                                    }
                                }
                            }, null);
                    return true;
                }
                case "pref_primary_card":
                {
                    // The dialog gets the CouponResponse held as a fact in DatasetManager and is
                    // shown as a child of this fragment.
                    SimCardSelectDialog dialogFragment = SimCardSelectDialog.newInstance(DatasetManager.getInstance(getContext()).getFact(MioponAPI.CouponResponse.class));
                    dialogFragment.show(getChildFragmentManager(), null);
                    return true;
                }
                case "pref_notification_permission":
                {
                    NotificationSetting.openNotificationSettings(requireActivity());
                    return true;
                }
            }
            return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * Opens the settings for a result. "c" carries the coupon. "p" carries the packet, which the
     * offset preference and onSharedPreferenceChanged read. "e" carries the key of a preference
     * whose dialog onResume opens once. The result goes back to the caller with requestCode.
     */
    public static void startActivity(Activity activity, MioponAPI.CouponResponse coupon, MioponAPI.PacketResponse fact, String edit, int requestCode)
    {
        Intent intent = new Intent(activity, MyPreferenceActivity.class);
        intent.putExtra("c", coupon);
        intent.putExtra("p", fact);
        intent.putExtra("e", edit);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the listening started in onResume, so changes are mirrored into Pref only while
        // the screen is in front.
        SharedPreferences prefs = ((PreferenceFragmentCompat)getSupportFragmentManager().findFragmentById(1))
                .getPreferenceScreen().getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Listening starts here rather than in onCreate because the fragment and its preference
        // screen exist only after the transaction committed in onCreate has run.
        SharedPreferences prefs = ((PreferenceFragmentCompat)getSupportFragmentManager().findFragmentById(1))
                .getPreferenceScreen().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);

        //show whether notifications are allowed
        findPreference("pref_notification_permission")
                .setSummary(getString(NotificationSetting.isGranted(this) ? R.string.pref_notification_permission_granted : R.string.pref_notification_permission_not_granted));

        Intent intent = getIntent();
        String edit = intent != null ? intent.getStringExtra("e") : null;
        // This opens the dialog of the preference named by the "e" extra once; the extra is then
        // removed, so a later resume does not open it again.
        if( edit != null )
        {
            intent.removeExtra("e");
            Preference preference = findPreference(edit);
            PreferenceFragmentCompat pFragment = (PreferenceFragmentCompat) getSupportFragmentManager().findFragmentById(1);
            // PreferenceFragmentCompat registers itself as this listener, so calling it opens the
            // same dialog that a tap on the preference would.
            PreferenceManager.OnDisplayPreferenceDialogListener dialogListener = pFragment.getPreferenceManager().getOnDisplayPreferenceDialogListener();
            if( dialogListener != null )
                dialogListener.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Called for each change while the listener is registered. Values of the five scalar types
        // below are copied into Pref under the same key. Any other type, such as a string set, is
        // not copied, but the key checks further down still run.
        Object val = sharedPreferences.getAll().get(key);
        // A removed value (or a cleared store) has nothing to copy.
        if( val == null )
            return;
        Class<?> type = val.getClass();
        Pref pref = new Pref(getApplicationContext());
        if( type.equals(String.class) )
        {
            pref.put(key, (String)val);
        }
        else if( type.equals(Integer.class) )
        {
            pref.put(key, (int)val);
        }
        else if( type.equals(Boolean.class) )
        {
            pref.put(key, (boolean)val);
        }
        else if( type.equals(Float.class) )
        {
            pref.put(key, (float)val);
        }
        else if( type.equals(Long.class) )
        {
            pref.put(key, (long)val);
        }

        if( key.equals("pref_start_on_boot") || key.equals("pref_foreground_service") )
        {
            // The boot receiver is enabled only when both switches are on. For example, start on
            // boot on with the foreground service off leaves it disabled. DONT_KILL_APP keeps the
            // process running while the component state changes.
            ComponentName receiver = new ComponentName(this, BootCompletedReceiver.class);
            Boolean startOnBoot = sharedPreferences.getBoolean("pref_start_on_boot", false);
            Boolean foreGrounded = sharedPreferences.getBoolean("pref_foreground_service", false);
            PackageManager pm = getPackageManager();
            if( foreGrounded && startOnBoot )
                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            else
                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }

        if( key.equals("pref_foreground_service") || key.equals("pref_update_interval") )
        {
            // This runs after the copy into Pref above, and makeRequest reads its interval from
            // Pref. With the foreground service off, any scheduled update work is cancelled
            // instead.
            Boolean foreGrounded = sharedPreferences.getBoolean("pref_foreground_service", false);
            if( foreGrounded ) MioponUpdateWorker.makeRequest(getApplicationContext());//update worker
            else {
                MioponUpdateWorker.cancel(getApplicationContext());
            }
        }

        if( key.equals("pref_coupon_offset") )
        {
            // EditTextPreference keeps its text as a String, so the number is parsed from text.
            // Text that fails to parse leaves 0, which clears the offset below.
            int value = 0;
            try
            {
                value = Integer.parseInt(val.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // The typed number is the total the user wants shown today, so the stored offset is
            // its difference from the packet's total with offset 0. For example, typing 500 with a
            // total of 320 stores 180 together with today's yyyyMMdd number. A value of 0 or less
            // stores offset 0 with day 0.
            if (value > 0)
            {
                Intent intent = getIntent();
                MioponAPI.PacketResponse packet = intent != null ? (MioponAPI.PacketResponse) intent.getSerializableExtra("p") : null;
                int today = Integer.parseInt((new SimpleDateFormat("yyyyMMdd", Locale.getDefault())).format(new Date()));
                pref.setCouponOffset(value - MioponAPI.getCouponTotalMBWithOffset(packet, 0, today), today);
            }
            else{
                pref.setCouponOffset(0, 0);
            }
        }
    }
}
