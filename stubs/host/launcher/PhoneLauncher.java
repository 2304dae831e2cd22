/*
 * Stand-in for the phone's launcher and for the part of Android that runs the app's screens, which
 * can't be had here; the README's start command runs it. It starts the member site stand-in
 * (site.SiteServer; -Dmiomix.site points the WebView stand-in at it), launches the app's
 * MAIN/LAUNCHER activity under Robolectric on a phone-sized screen, brings up each activity the app
 * starts, hands a finished one's result to the one below, and lets the clock and the loopers run
 * until nothing is left to do (at most 90 s); then it prints the visible texts of the top activity
 * and of the dialogs it shows. Robolectric binds and runs the app's service
 * (robolectric.bindRealServices); a start of a service is only recorded. Given an ID and a
 * password, it types them into the login page as a person would. Not a test: JUnit only gives it
 * Robolectric's sandbox.
 *
 *   arguments: [ID PASSWORD]; -Dlauncher.port=N sets the site's port (default: a free one)
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;

import browser.ShadowPageWebView;
import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PhoneLauncher {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        if (args.length == 2) {
            System.setProperty("launcher.id", args[0]);
            System.setProperty("launcher.password", args[1]);
        }
        Result result = new JUnitCore().run(PhoneLauncher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        SiteServer site = SiteServer.start(Integer.getInteger("launcher.port", 0), SiteServer.DEFAULT_DATA);
        System.setProperty(ShadowPageWebView.SITE_PROPERTY, site.url());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        Deque<Integer> requestCodes = new ArrayDeque<>();
        screens.push(Robolectric.buildActivity(activityClass(launch), launch).setup());
        String id = System.getProperty("launcher.id");
        boolean typed = id == null;
        long end = System.currentTimeMillis() + 90_000;
        for (int quiet = 0; quiet < 30 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // the phone's clock runs: what is due on the main thread runs; the others run on their own
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean busy = false;
            Activity top = screens.peek().get();
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                // another screen of the app comes over this one
                screens.peek().pause().stop();
                screens.push(Robolectric.buildActivity(activityClass(next.intent), next.intent).setup());
                requestCodes.push(next.requestCode);
                busy = true;
            } else if (top.isFinishing() && screens.size() > 1) {
                // back to the screen below, with the finished one's result
                ActivityController<? extends Activity> done = screens.pop().pause();
                ShadowActivity below = shadowOf(screens.peek().restart().get());
                below.callOnActivityResult(requestCodes.pop(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                screens.peek().resume();
                done.stop().destroy();
                busy = true;
            } else if (top.isFinishing()) {
                System.out.println("(the app has closed)");
                site.stop();
                return;
            }
            WebView page = find(top.getWindow().getDecorView(), WebView.class);
            if (!typed && page != null && page.getProgress() == 100 && String.valueOf(page.getUrl()).contains("login.html")) {
                // a person types the ID and the password into the login page and sends it
                page.evaluateJavascript("document.getElementById('id').value = " + JSONObject.quote(id)
                        + "; document.getElementById('pw').value = " + JSONObject.quote(System.getProperty("launcher.password"))
                        + "; document.getElementById('form').requestSubmit();", null);
                typed = busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                busy |= !shadowOf(looper).isIdle();
            }
            quiet = busy ? 0 : quiet + 1;
        }
        // the top screen, then the dialogs it shows over itself
        Activity top = screens.peek().get();
        StringBuilder screen = new StringBuilder("[" + top.getLocalClassName() + "]\n");
        texts(top.getWindow().getDecorView(), screen);
        for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing() && dialog.getOwnerActivity() == top) {
                screen.append("[dialog]\n");
                texts(dialog.getWindow().getDecorView(), screen);
            }
        }
        System.out.print(screen);
        site.stop();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the views that are shown on the screen, in layout order. */
    private static void texts(View v, StringBuilder out) {
        if (!v.isShown() || (v.getWidth() > 0 && v.getHeight() > 0 && !v.getGlobalVisibleRect(new Rect()))) {
            return;
        }
        if (v instanceof WebView) {
            out.append(((ShadowPageWebView) Shadow.extract(v)).getPageText()).append('\n');
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
