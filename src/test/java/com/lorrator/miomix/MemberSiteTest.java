/*
 * Drives LoginActivity and the coupon tasks against a local SiteServer, which each test starts
 * with port 0 and publishes through the ShadowPageWebView site property. The login tests build
 * LoginActivity and let the main looper load the form. submitLogin then fills the form by
 * JavaScript and idles again, and the tests read the stored credentials, the started service, or
 * the URL fragment and page text. The data tests store credentials and run GetCoupon, GetPacket
 * and CouponSwitchTask inside offMain, then compare what DatasetManager holds with what the site
 * computes from its default data.
 */
package com.lorrator.miomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.lorrator.miomix.task.UpdateTaskTest.offMain;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lorrator.miomix.dataset.Credentials;
import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.miomix.task.CouponSwitchTask;
import com.lorrator.miomix.task.GetCoupon;
import com.lorrator.miomix.task.GetPacket;
import com.lorrator.utils.MioponAPI;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import browser.ShadowPageWebView;
import site.SiteServer;

/** The app against the member site stand-in, through the WebView stand-in and assets/miopon.js. */
@RunWith(RobolectricTestRunner.class)
public class MemberSiteTest {
    /**
     * These are the credentials the tests expect the site to accept; a different password, as in
     * wrongPasswordBringsTheFormBackWithFailure, brings back the failure page.
     */
    private static final String ID = "mio0123456";
    private static final String PASSWORD = "coupon-pass";
    private SiteServer site;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startSite() throws Exception {
        // A fresh server per test keeps a change made by one test, such as a switched coupon line,
        // from reaching the next.
        site = SiteServer.start(0, SiteServer.DEFAULT_DATA);
        // The WebView shadow reads this property to find the site, so it is set before any
        // activity is built.
        System.setProperty(ShadowPageWebView.SITE_PROPERTY, site.url());
    }

    @After
    public void stopSite() {
        site.stop();
        // Clearing the property after the stop keeps later tests from using the address of a
        // server that is gone.
        System.clearProperty(ShadowPageWebView.SITE_PROPERTY);
    }

    @Test
    public void loginFormStoresCredentialsAndStartsService() {
        // Credentials are dropped first, so the id asserted below can only have come from this
        // submission.
        DatasetManager.getInstance(app).pref.renounceCredentials();
        LoginActivity activity = submitLogin(ID, PASSWORD);
        assertEquals(ID, DatasetManager.getInstance(app).pref.getCredentials().id);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // The MainService start intent must carry boolean extra "a" set to true.
        assertTrue(started.getBooleanExtra("a", false));
        // A successful login finishes the activity, unlike the failure and timeout cases below.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginContentIsPaddedBySystemBars() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The view under this fixed id gets system-bar insets of 1, 2, 3 and 4, which must come
        // out as its left, top, right and bottom padding in that order.
        View content = activity.findViewById(2131296521);
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(List.of(1, 2, 3, 4), List.of(content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), content.getPaddingBottom()));
    }

    @Test
    public void wrongPasswordBringsTheFormBackWithFailure() {
        LoginActivity activity = submitLogin(ID, "wrong");
        WebView webView = activity.findViewById(R.id.login_webview);
        // A rejected login reloads the form with a #failure fragment, and the page then shows its
        // failure message.
        assertTrue(webView.getUrl().endsWith("#failure"));
        assertTrue(((ShadowPageWebView) shadowOf(webView)).getPageText().startsWith("Login failed"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFailedSubResourceLeavesTheLoginPageAlone() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.login_webview);
        // Idling first lets the login page finish loading, so the error below arrives on a loaded
        // page.
        shadowOf(Looper.getMainLooper()).idle();
        // A dynamic proxy gives a WebResourceRequest whose isForMainFrame returns false and whose
        // other methods return null, like a failed image request.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
        // The error argument is null, so the client can only decide from the request.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, image, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A sub-resource error must not switch the page to the timeout fragment.
        assertFalse(webView.getUrl().endsWith("#timeout"));
    }

    @Test
    public void unreachableSiteBringsTheFormBackWithTimeout() {
        // The server is stopped before the login, so the submission cannot reach the site and the
        // activity must report it as a timeout.
        site.stop();
        LoginActivity activity = submitLogin(ID, PASSWORD);
        WebView webView = activity.findViewById(R.id.login_webview);
        assertTrue(webView.getUrl().endsWith("#timeout"));
        assertTrue(((ShadowPageWebView) shadowOf(webView)).getPageText().startsWith("The login timed out"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void couponAndPacketStoredAsTheSiteComputesThem() throws Exception {
        DatasetManager manager = DatasetManager.getInstance(app);
        manager.pref.setCredentials(new Credentials(ID, PASSWORD));
        GetCoupon coupon = new GetCoupon(app);
        GetPacket packet = new GetPacket(app);
        // Both fetches run inside one offMain block, and the results are read only after it
        // returns.
        offMain(() -> {
            coupon.tryGet(-1, -1);
            packet.tryGet(-1, -1);
        });
        // Both tasks must report exit status 1000 before their stored facts are read.
        assertEquals(1000, coupon.getExitStatus());
        assertEquals(1000, packet.getExitStatus());
        MioponAPI.CouponResponse c = manager.getFact(MioponAPI.CouponResponse.class);
        MioponAPI.PacketResponse p = manager.getFact(MioponAPI.PacketResponse.class);
        // the bundle coupon is what this month's coupon traffic of both lines left of 12000 MB
        String month = LocalDate.now().toString().replace("-", "").substring(0, 6);
        int used = 0;
        // Only the first packetLogInfo entry is summed, over every hdo line in it. With-coupon
        // traffic counts only on dates of this month; for example, 300 and 200 MB used this month
        // must leave a bundle of 11700.
        for (MioponAPI.HdQInfo q : p.packetLogInfo.get(0).hdQ()) {
            for (MioponAPI.PacketLog log : q.packetLog) {
                used += log.date.startsWith(month) ? log.withCoupon : 0;
            }
        }
        // The bundle under hdd11112222 must equal 12000 minus that sum, and line hdo11110001 must
        // carry the number the site sends.
        assertEquals(12000 - used, c.hdd("hdd11112222").coupon.get(0).volume);
        assertEquals("08011110001", c.hdQ("hdo11110001").number);
    }

    @Test
    public void setCouponSwitchesTheSitesLine() throws Exception {
        DatasetManager.getInstance(app).pref.setCredentials(new Credentials(ID, PASSWORD));
        Bundle result = new Bundle();
        GetCoupon coupon = new GetCoupon(app);
        offMain(() -> {
            // Line hdo11110002 is switched off through setCoupon, and coupons are then fetched
            // again, so the assertions see the state the site now reports.
            CouponSwitchTask.setCoupon(app, result,
                    new MioponAPI.CouponSwitchRequest("hdo11110002", false), true);
            coupon.tryGet(-1, -1);
        });
        // setCoupon must put a serializable result under "s" in the bundle it was given.
        assertNotNull(result.getSerializable("s"));
        assertFalse(coupon.getResult().hdQ("hdo11110002").couponUse);
        // The other line stays on, so the switch touched only the requested line.
        assertTrue(coupon.getResult().hdQ("hdo11110001").couponUse);
    }

    /** Types the ID and password into login.html and submits its form. */
    private static LoginActivity submitLogin(String id, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.login_webview);
        // The first idle lets login.html load, so its form elements exist when the script runs.
        shadowOf(Looper.getMainLooper()).idle();
        // JSONObject.quote turns each value into an escaped, quoted string literal, so quotes or
        // backslashes in an id or password cannot break the script.
        webView.evaluateJavascript("document.getElementById('id').value = " + JSONObject.quote(id)
                + "; document.getElementById('pw').value = " + JSONObject.quote(password)
                + "; document.getElementById('form').requestSubmit();", null);
        // The second idle runs the submission and the page load and activity reaction that follow,
        // so callers can assert right away.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
