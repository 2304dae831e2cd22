/*
 * Checks that layouts, menus, ids and assets match what the activities and view classes expect, by
 * building MainActivity and LoginActivity and inflating resources through the inflate helper.
 * inflate puts a layout under a throwaway LinearLayout without attaching it, then checks each id
 * it is given against a class, naming the layout and id on failure. One test pins fixed numeric
 * resource ids to their type and entry names, then uses those numbers directly to inflate layouts
 * and a menu. Another checks that the login page hands typed values to the Java bridge unchanged.
 */
package com.lorrator.miomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.lorrator.miomix.uicomponent.Table;
import com.lorrator.miomix.views.ActionButton;
import com.lorrator.miomix.views.LineChartView;
import com.lorrator.miomix.views.PieChartView;

import browser.ShadowPageWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** The manifest, layouts, menus and assets as the app's code uses them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** Inflates a layout and checks that each id in it is a view of the class given after it. */
    private static View inflate(LayoutInflater inflater, int layout, Object... idsAndClasses) {
        // The parent only supplies layout params; with attach false, the returned view is the
        // layout's own root.
        View root = inflater.inflate(layout, new LinearLayout(inflater.getContext()), false);
        // idsAndClasses alternates id and class, so an odd count would read past the end; with no
        // pairs, only the inflation itself is checked.
        for (int i = 0; i < idsAndClasses.length; i += 2) {
            View v = root.findViewById((Integer) idsAndClasses[i]);
            // isInstance is false for null, so a missing id fails the same way as a wrong class.
            assertTrue(inflater.getContext().getResources().getResourceEntryName(layout) + " " + idsAndClasses[i],
                    ((Class<?>) idsAndClasses[i + 1]).isInstance(v));
        }
        return root;
    }

    @Test
    public void mainActivityFindsItsViewsAndMenus() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no pairs given, inflating activity_main on its own only proves that it inflates.
        inflate(a.getLayoutInflater(), R.layout.activity_main);
        assertTrue(a.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(a.findViewById(R.id.swipe_refresh_layout) instanceof SwipeRefreshLayout);
        assertTrue(a.findViewById(R.id.action_button) instanceof ActionButton);
        for (int id : new int[]{R.id.main_content_frame, R.id.toolbar, R.id.fab, R.id.notification_settings_component}) {
            assertNotNull(a.findViewById(id));
        }
        // android:onClick reaches MainActivity.onButtonClick (a missing handler would throw)
        for (int id : new int[]{R.id.quota_setting_lbl, R.id.reload_button, R.id.speedtest_betaonly}) {
            // performClick returns true only when a click listener ran, so each of these views
            // must have its handler wired.
            assertTrue(a.findViewById(id).performClick());
        }
        NavigationView nav = a.findViewById(R.id.nav_view);
        assertTrue(nav.getHeaderView(0).findViewById(R.id.name) instanceof TextView);
        assertTrue(nav.getHeaderView(0).findViewById(R.id.simNumber) instanceof TextView);
        for (int id : new int[]{R.id.nav_home, R.id.nav_plan_information, R.id.nav_account_overview, R.id.nav_traffic_history,
                R.id.nav_preferences, R.id.nav_online_manual, R.id.nav_debug_information, R.id.nav_account_info}) {
            assertNotNull(nav.getMenu().findItem(id));
        }
        // The PopupMenu only supplies an empty Menu to fill; it is never shown.
        Menu menu = new PopupMenu(a, nav).getMenu();
        a.onCreateOptionsMenu(menu);
        for (int id : new int[]{R.id.reload, R.id.action_settings, R.id.help, R.id.close}) {
            assertNotNull(menu.findItem(id));
        }
        // the notification permission dialog the start asks with (SDK 35, nothing granted)
        assertNotNull(((RequestNotifyDialog) a.getSupportFragmentManager().findFragmentByTag("RequestNotifyDialogFragment"))
                .requireDialog().findViewById(R.id.select_notification_dialog_ok_id));
    }

    @Test
    public void numericIdsAndComponentLayouts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Resources res = a.getResources();
        // Each fixed id is paired with the type/name it must resolve to; the first five pairs are
        // drawables, which the loop also loads.
        Object[] pins = {0x7f08008a, "drawable/ic_fab_apply", 0x7f08008b, "drawable/ic_fab_coupon_off",
                0x7f08008c, "drawable/ic_fab_coupon_on", 0x7f0800ea, "drawable/notification_card_off",
                0x7f0800eb, "drawable/notification_card_on", 0x7f090109, "id/login_root", 0x7f090182, "id/login_progress",
                0x7f090235, "id/login_webview", 0x7f0c001c, "layout/activity_login", 0x7f0c001f, "layout/traffic_history_fragment",
                0x7f0c0021, "layout/caption2", 0x7f0c0033, "layout/hdo_select_dialog", 0x7f0c0037, "layout/hdo_select_title",
                0x7f0c009d, "layout/partial_traffic_chart", 0x7f0e0001, "menu/traffic_history",
                0x7f110028, "string/select_dialog_cancel", 0x7f110035, "string/plan_detail_coupons",
                0x7f110058, "string/login_succeeded", 0x7f110080, "string/title_traffic_history",
                0x7f110085, "string/title_plan_detail", 0x7f1100d5, "string/hdo_select_ok",
                0x7f1100f8, "string/channel_description2", 0x7f110111, "string/traffic_history_lines"};
        for (int i = 0; i < pins.length; i += 2) {
            int id = (Integer) pins[i];
            assertEquals(pins[i + 1], res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
            // i counts by two, so i < 10 covers exactly the first five pairs, the drawable
            // entries.
            if (i < 10) {
                assertNotNull(a.getDrawable(id));
            }
        }
        LayoutInflater inf = a.getLayoutInflater();
        // The layouts and menu are inflated by the fixed numbers that the pin loop above has
        // matched to names.
        inflate(inf, 0x7f0c001c, 0x7f090109, View.class, 0x7f090182, View.class, 0x7f090235, WebView.class);
        assertTrue(inflate(inf, 0x7f0c001f) instanceof RecyclerView);
        inflate(inf, 0x7f0c009d, R.id.detaillinechart, LineChartView.class, R.id.title, TextView.class);
        Menu menu = new PopupMenu(a, a.findViewById(R.id.toolbar)).getMenu();
        a.getMenuInflater().inflate(0x7f0e0001, menu);
        assertNotNull(menu.findItem(R.id.trackingmodal));
        // coupon_message1 must take a single string argument; formatting it with "ON" gives
        // "Coupon ON".
        assertEquals("Coupon ON", String.format(a.getString(R.string.coupon_message1), "ON"));

        // Each of these layouts must have a TextView as its root.
        for (int layout : new int[]{R.layout.partial_title01, R.layout.caption, 0x7f0c0021, R.layout.caption_small, 0x7f0c0037,
                R.layout.select_header_dialog, R.layout.select_dialog, R.layout.partial_table_cell_eh1, R.layout.partial_table_cell_v11,
                R.layout.partial_table_cell_ks1, R.layout.partial_table_cell_vm1, R.layout.partial_table_cell_vh1,
                R.layout.partial_table_cell_hk1, R.layout.partial_table_cell_hv1}) {
            assertTrue(inflate(inf, layout) instanceof TextView);
        }
        inflate(inf, R.layout.partial_coupon_summary, R.id.textviewTotal, TextView.class, R.id.pieChartCoupon, PieChartView.class,
                R.id._quota_, View.class, R.id.pieChartQuota, PieChartView.class, R.id.textViewQuotaLeft, TextView.class,
                R.id.textViewQuotaCaption, TextView.class, R.id.intelligent, View.class, R.id.update, TextView.class);
        inflate(inf, R.layout.partial_hdq_entry, R.id.current_hdo_iccid, TextView.class, R.id.current_hdo_number, TextView.class,
                R.id.hdo_table_container, ViewGroup.class, R.id.radio_hdo_select, ToggleButton.class);
        inflate(inf, R.layout.dialog_quota, R.id.quota_dialog_number_picker_id, NumberPicker.class, R.id.quota_checkbox_id, CheckBox.class);
        inflate(inf, R.layout.login_activity, R.id.login_button_id, View.class);
        inflate(inf, R.layout.webviewlayout, R.id.mywebviewid, WebView.class);
        // a row whose last cell has style 0 still gets a view for that cell
        Table table = new Table();
        table.row().cell("x", 2).cell("y", 0);
        // createView returns a container whose first child is the row; the cell with style 0 is
        // the row's second child.
        ViewGroup row = (ViewGroup) ((ViewGroup) table.createView(inf, new LinearLayout(a))).getChildAt(0);
        assertEquals("y", ((TextView) row.getChildAt(1)).getText().toString());
    }

    @Test
    public void loginPageHidesItsMessagesAndSendsTheTypedCredentials() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // 0x7f090235 is the id pinned above as login_webview.
        WebView webView = a.findViewById(0x7f090235);
        ShadowPageWebView page = Shadow.extract(webView);
        // English (the test's locale), the messages hidden until LoginActivity asks for one
        assertTrue(page.getPageText().contains("Password"));
        assertFalse(page.getPageText().contains("failed"));
        // The page's bridge is registered under the name miomix; its mioID and mioPassword fields
        // receive what the form submits.
        LoginActivity.JsInterface bridge = (LoginActivity.JsInterface) page.getJavascriptInterface("miomix");

        // Space, ampersand, equals and percent would be changed by form or URL encoding, so the
        // bridge must receive them exactly as typed.
        webView.evaluateJavascript("document.getElementById('id').value = 'me 1';"
                + "document.getElementById('pw').value = 'p&w=%';"
                + "document.getElementById('form').requestSubmit();", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("me 1", bridge.mioID);
        assertEquals("p&w=%", bridge.mioPassword);
    }
}
