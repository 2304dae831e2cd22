/*
 * Checks that the about page, opened through AppUtils.showAboutDialog from an activity, shows the
 * app's version once WebViewActivity has loaded it.
 */
package com.lorrator.miomix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import browser.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
public class AboutPageTest {
    @Test
    public void aboutPageShowsTheVersion() {
        // the app opens it from its menu, so from an activity
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.showAboutDialog(menu);
        // showAboutDialog only starts an activity, so the intent it sent is taken from the shadow
        // and replayed into a real WebViewActivity.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Idling the main looper lets the page load before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.mywebviewid);
        // the manifest's versionName, written into about.html's #versionName
        assertTrue(((ShadowPageWebView) shadowOf(webView)).getPageText().contains("Version 1.0\n"));
    }
}
