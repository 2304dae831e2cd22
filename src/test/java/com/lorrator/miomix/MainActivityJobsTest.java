/*
 * Runs MainActivity end to end against a local site server loaded with its default data, with
 * MainService bound in process so the screen's requests reach the server through the service.
 * setUp resets the DatasetManager singleton by reflection and grants notification permission, and
 * tearDown destroys any bound service and stops the server, so one test's dataset does not carry
 * into the next. openHome saves credentials, binds the service and waits for the home total; the
 * other helpers read what a screen lists by creating each adapter row and collecting its TextView
 * texts. Waiting is done by polling: idle the main looper, sleep, check again.
 */
package com.lorrator.miomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lorrator.miomix.task.UpdateTaskTest.offMain;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lorrator.miomix.dataset.Credentials;
import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.miomix.dataset.Pref;
import com.lorrator.miomix.dataset.Quota;
import com.lorrator.miomix.fragment.AccountOverviewFragment;
import com.lorrator.miomix.fragment.DebugInfoFragment;
import com.lorrator.miomix.fragment.HomeFragment;
import com.lorrator.miomix.fragment.PlanDetailFragment;
import com.lorrator.miomix.fragment.TrafficHistoryFragment;
import com.lorrator.miomix.task.GetCoupon;
import com.lorrator.utils.MioScraper;
import com.lorrator.utils.MioponAPI;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import browser.ShadowPageWebView;
import site.SiteServer;

/** The main screen's jobs, with MainService bound and the member site stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * Credentials sent to the site server; the home screen loading with them shows its default
     * data accepts them.
     */
    private static final String ID = "mio0123456";
    private static final String PASSWORD = "coupon-pass";
    private final Application app = RuntimeEnvironment.getApplication();
    private SiteServer site;
    private ServiceController<MainService> service;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, started with 0 and its default data; its url goes into the
        // system property ShadowPageWebView reads, so page loads reach this server.
        site = SiteServer.start(0, SiteServer.DEFAULT_DATA);
        System.setProperty(ShadowPageWebView.SITE_PROPERTY, site.url());
        // Cookies left by an earlier test's login are dropped so the scraper logs in again.
        MioScraper.removeAllCookies();
        // each test starts the app afresh: the dataset singleton of the last one holds its files
        for (String name : new String[]{"sInstance", "sWritableDatabase"}) {
            Field field = DatasetManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // Both static fields are nulled so DatasetManager.getInstance builds a new instance
            // over this test's files.
            field.set(null, null);
        }
        // With POST_NOTIFICATIONS granted MainActivity shows no request dialog;
        // notificationRequestIsAnsweredAsTheUserChooses denies it to get one.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // service is only set by openHome, so tests that never call it skip this.
        if (service != null) service.destroy();
        site.stop();
        System.clearProperty(ShadowPageWebView.SITE_PROPERTY);
    }

    /** Saved credentials, MainService ready to be bound, then the main screen with the account's data. */
    private MainActivity openHome() throws Exception {
        DatasetManager.getInstance(app).pref.setCredentials(new Credentials(ID, PASSWORD));
        // Created but not started; its binder is registered with the shadow so MainActivity's
        // bindService gets this very instance.
        service = Robolectric.buildService(MainService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.get().onBind(new Intent(app, MainService.class)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home is ready once its first row's text starts with TOTAL.
        until(() -> homeTotal(activity) != null);
        return activity;
    }

    /** Runs the main looper, while the service's thread works, until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 6000 rounds of 10 ms, about a minute, because the service works on its own thread
        // while replies on the main looper only run when it is idled by hand; the final assert
        // fails the test if the condition never holds.
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** The texts of every row the shown screen lists, once it has loaded them (else null). */
    private static String shownText(MainActivity activity, Class<?> screen) {
        // Null while another screen is shown or its view is not created yet, so until() keeps
        // waiting across a screen switch.
        Fragment f = shown(activity);
        if (!screen.isInstance(f) || f.getView() == null) return null;
        RecyclerView list = (RecyclerView) f.getView();
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) return null;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // createViewHolder only creates each row's view, so the text is whatever the adapter
            // sets while creating it; the list need not have laid out any rows.
            collect(adapter.createViewHolder(list, adapter.getItemViewType(i)).itemView, text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Every TextView's text is followed by '|', so callers can match whole fields such as
        // "|090-2222-0002|".
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            // Children are walked depth first, in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** The coupon total on the home screen, or null before it is shown. */
    private static String homeTotal(MainActivity activity) {
        String text = shownText(activity, HomeFragment.class);
        // Returns the first field, up to the first '|', and only when the text starts with TOTAL;
        // otherwise null so until() keeps waiting.
        return text == null || !text.startsWith("TOTAL") ? null : text.substring(0, text.indexOf('|'));
    }

    /** The site's 12000 + 1000 MB of coupons less this month's coupon traffic of both lines. */
    private int expectedTotal() {
        // Reads the packet log the app has already stored, so this must run after openHome has
        // loaded it.
        MioponAPI.PacketResponse p = DatasetManager.getInstance(app).getFact(MioponAPI.PacketResponse.class);
        // LocalDate's ISO text with the dashes removed, first six characters: year and month,
        // matched against the start of each log's date.
        String month = LocalDate.now().toString().replace("-", "").substring(0, 6);
        int used = 0;
        // Only the first plan's lines are summed, and withCoupon entries from other months add
        // nothing.
        for (MioponAPI.HdQInfo q : p.packetLogInfo.get(0).hdQ()) {
            for (MioponAPI.PacketLog log : q.packetLog) {
                used += log.date.startsWith(month) ? log.withCoupon : 0;
            }
        }
        // For example, 200 MB of coupon traffic this month gives 12800.
        return 13000 - used;
    }

    private static void select(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer item that the shown screen marks. */
    private static int checkedItem(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getCheckedItem().getItemId();
    }

    private static String latestMessage() {
        // Reads the most recent AlertDialog's message, so a dialog must have been shown before
        // this is called.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void homeShowsTheAccountsCouponTotal() throws Exception {
        MainActivity activity = openHome();
        // Both values come from the site's default data; the header's number is the default
        // line's.
        assertEquals("TOTAL\n" + expectedTotal() + "MB", homeTotal(activity));
        TextView number = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.simNumber);
        assertEquals("080-1111-0001", number.getText().toString());
        // notifications are allowed, so they are not asked for
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RequestNotifyDialogFragment"));
    }

    @Test
    public void withoutCredentialsTheLoginScreenOpens() {
        DatasetManager.getInstance(app).pref.renounceCredentials();
        // openHome is not used, so no credentials are saved and no service is bound.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // leaving it without logging in closes the main screen too
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerOpensEachScreenAndTheManualsOffsetLinkOpensTheSetting() throws Exception {
        MainActivity activity = openHome();
        select(activity, R.id.nav_plan_information);
        // Each screen loads asynchronously, so its rows are awaited before the checked drawer item
        // is read.
        until(() -> shownText(activity, PlanDetailFragment.class) != null);
        assertEquals(R.id.nav_plan_information, checkedItem(activity));
        // The plan screen shows the same remaining total as home, as "<n> MB" in a field of its
        // own.
        assertTrue(shownText(activity, PlanDetailFragment.class).contains("|" + expectedTotal() + " MB|"));
        select(activity, R.id.nav_account_overview);
        until(() -> shownText(activity, AccountOverviewFragment.class) != null);
        assertEquals(R.id.nav_account_overview, checkedItem(activity));
        assertTrue(shownText(activity, AccountOverviewFragment.class).contains("|090-2222-0002|"));
        select(activity, R.id.nav_traffic_history);
        until(() -> shownText(activity, TrafficHistoryFragment.class) != null);
        assertEquals(R.id.nav_traffic_history, checkedItem(activity));
        assertTrue(shownText(activity, TrafficHistoryFragment.class).contains("080-1111-0001|"));
        select(activity, R.id.nav_debug_information);
        // Only its type and the checked drawer item are checked, with no wait for content.
        assertTrue(shown(activity) instanceof DebugInfoFragment);
        assertEquals(R.id.nav_debug_information, checkedItem(activity));

        select(activity, R.id.nav_online_manual);
        // The manual is started for a result, so the offset link can report back to MainActivity.
        ShadowActivity.IntentForResult manual = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("file:///android_asset/help.html", manual.intent.getDataString());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, manual.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = page.findViewById(R.id.mywebviewid);
        assertTrue(((ShadowPageWebView) shadowOf(webView)).getPageText().contains("correct the coupon left"));
        // the page's link to callback://offset followed
        webView.evaluateJavascript("location.href = 'callback://offset';", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        shadowOf(activity).receiveResult(manual.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // MainActivity answers that result by opening settings, with "e" naming the coupon offset
        // preference and "p" carrying the stored packet data.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("pref_coupon_offset", settings.getStringExtra("e"));
        assertTrue(settings.getSerializableExtra("p") instanceof MioponAPI.PacketResponse);
    }

    @Test
    public void actionButtonSwitchesTheLineOffWithinTheRules() throws Exception {
        MainActivity activity = openHome();
        HomeFragment home = (HomeFragment) shown(activity);
        assertEquals(1, home.getDefaultActionButtonMode());
        activity.findViewById(R.id.action_button).performClick();
        // the reply shows the line off, once the home screen has reloaded
        until(() -> home.getDefaultActionButtonMode() == 0 && !LoaderManager.getInstance(home).hasRunningLoaders());
        shadowOf(Looper.getMainLooper()).idle();
        GetCoupon coupon = new GetCoupon(app);
        // tryGet does network work, so it runs off the main thread through UpdateTaskTest.offMain;
        // only the default line was switched, the second stays on.
        offMain(() -> coupon.tryGet(-1, -1));
        assertFalse(coupon.getResult().hdQ("hdo11110001").couponUse);
        assertTrue(coupon.getResult().hdQ("hdo11110002").couponUse);

        // switching back on at once is refused
        activity.findViewById(R.id.action_button).performClick();
        // No time has passed since the switch, so the refusal dialog appears.
        assertEquals(activity.getString(R.string.message_refuse_therefore_just_happened), latestMessage());
        // and so it is while the quota is used up, before the time is looked at
        Bundle used = new Bundle();
        used.putSerializable("q", new Quota(1024, false));
        used.putLong("b", 2048);
        // The bundle is delivered as the service's message 4 would be, with a 1024 Quota under "q"
        // and 2048 under "b"; the next tap is refused for the quota rather than the time.
        activity.handleIncomingMessage(Message.obtain(null, 4, used));
        activity.findViewById(R.id.action_button).performClick();
        assertEquals(activity.getString(R.string.message_quota_status_ahead), latestMessage());
    }

    @Test
    public void quotaDialogSetsAQuotaAndAnEnabledQuotaIsOfferedForRelease() throws Exception {
        MainActivity activity = openHome();
        DatasetManager dataset = DatasetManager.getInstance(app);
        // Starting from a disabled quota makes the label open QuotaDialog instead of the release
        // prompt.
        dataset.setQuota(Quota.DISABLED);
        activity.findViewById(R.id.quota_setting_lbl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        QuotaDialog quota = (QuotaDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof QuotaDialog).findFirst().get();
        AlertDialog dialog = (AlertDialog) quota.getDialog();
        ((NumberPicker) dialog.findViewById(R.id.quota_dialog_number_picker_id)).setValue(200);
        ((CheckBox) dialog.findViewById(R.id.quota_checkbox_id)).setChecked(true);
        // 200 on the picker with the box checked is expected to become a daily quota of 200 MB.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the service stores it and its reply shows it on the home screen
        until(() -> String.valueOf(shownText(activity, HomeFragment.class)).contains("|DAILY QUOTA:200|"));
        assertEquals(activity.getString(R.string.message_quota_daily, 200), ShadowToast.getTextOfLatestToast());
        // 200 MB in bytes: 200 × 1024 × 1024 = 209715200.
        assertEquals(200L * 1024 * 1024, dataset.getQuota().getBytes());
        assertTrue(dataset.getQuota().isDaily());

        // an enabled quota is only offered for release
        activity.findViewById(R.id.quota_setting_lbl).performClick();
        // A second tap on the label, with the quota now enabled, asks to release it.
        assertEquals(activity.getString(R.string.message_release_quota), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The release goes through the service, so the stored quota is polled until it reads
        // disabled.
        until(() -> !dataset.getQuota().isEnabled());
    }

    @Test
    public void simCardSelectionMakesAnotherLineTheDefault() throws Exception {
        MainActivity activity = openHome();
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        header.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SimCardSelectDialog select = (SimCardSelectDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SimCardSelectDialog).findFirst().get();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) select.getDialog();
        // Position 2 is the second line, since position 0 is the plan's header row.
        dialog.getListView().performItemClick(null, 2, 2); // the plan's header, then its two lines
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView number = header.findViewById(R.id.simNumber);
        // The header changes only after the service has stored the new default, so the number is
        // polled.
        until(() -> number.getText().toString().equals("090-2222-0002"));
        // hdo11110002 is the line numbered 090-2222-0002 in the default data.
        assertEquals("hdo11110002", DatasetManager.getInstance(app).getDefaultServiceCodes().hdo);
    }

    @Test
    public void notificationRequestIsAnsweredAsTheUserChooses() {
        // Denied before the activity starts, so MainActivity adds RequestNotifyDialog under the
        // tag "RequestNotifyDialogFragment".
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RequestNotifyDialog ask = (RequestNotifyDialog) activity.getSupportFragmentManager().findFragmentByTag("RequestNotifyDialogFragment");
        // allowing asks the system; a refusal there opens the app's notification settings
        ask.getDialog().findViewById(R.id.select_notification_dialog_ok_id).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // -1 is PERMISSION_DENIED, a refusal by the system.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // "not now" turns the notification off and closes the dialog
        ask.getDialog().findViewById(R.id.select_notification_dialog_no_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's no button stores 4 as the notification policy.
        assertEquals(4, new Pref(app).getNotificationPolicy());
        // isAdded being false shows the dialog fragment was dismissed.
        assertFalse(ask.isAdded());
    }
}
