/*
 * Drives StartLoginActivity through its browser round trip. pressLogin clicks the login button and
 * reads the state parameter of the authorization URL it opens. callback builds the redirect
 * intent, with token, state and expiry in the URI fragment. The activity receives that intent
 * through newIntent. A matching state with a numeric expiry stores the token and its lifetime in
 * Pref, shows a toast and finishes with RESULT_OK. A state that differs or an expiry that is not a
 * number leaves the stored token alone and keeps the activity open.
 */
package com.lorrator.miomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.miomix.dataset.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The older token login: the browser's redirect to com.lorrator.miomix://callback carries the token. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void callbackWithTheLoginsStateStoresTheToken() {
        ActivityController<StartLoginActivity> login = Robolectric.buildActivity(StartLoginActivity.class).setup();
        String state = pressLogin(login);
        // Recreated while the browser is in front, it keeps the state and its button can't start another.
        login.recreate();
        assertFalse(login.get().findViewById(R.id.login_button_id).isEnabled());

        // The state returned by pressLogin comes back unchanged, which is what lets the token be
        // accepted.
        login.newIntent(callback("token-1", state, "3600"));
        Pref pref = DatasetManager.getInstance(app).pref;
        assertEquals("token-1", pref.getString("pref_access_token", null));
        // expires_in "3600" is stored as the long 3600.
        assertEquals(3600L, pref.getLong("pref_access_token_expires_in", 0));
        assertEquals(app.getString(R.string.login_succeeded), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void callbackWithAnotherStateOrNoExpiryIsRefused() {
        ActivityController<StartLoginActivity> login = Robolectric.buildActivity(StartLoginActivity.class).setup();
        Pref pref = DatasetManager.getInstance(app).pref;
        // An earlier token is stored first, so each refusal shows as that value staying in place.
        pref.put("pref_access_token", "earlier");
        String state = pressLogin(login);
        // Appending "1" makes a state that differs from the one the activity issued.
        login.newIntent(callback("forged", state + "1", "3600"));
        // The state here is valid but the expiry is not a number, and this must be refused too.
        login.newIntent(callback("no-expiry", state, "never"));
        assertEquals("earlier", pref.getString("pref_access_token", null));
        assertFalse(login.get().isFinishing());
    }

    /** Clicks the login button; returns the state the opened authorization page carries. */
    private static String pressLogin(ActivityController<StartLoginActivity> login) {
        login.get().findViewById(R.id.login_button_id).performClick();
        Intent browser = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The redirect_uri must name the app's callback, the same URI the callbacks below use.
        assertEquals("com.lorrator.miomix://callback", browser.getData().getQueryParameter("redirect_uri"));
        return browser.getData().getQueryParameter("state");
    }

    /** The redirect as the browser delivers it, the token in the fragment. */
    private static Intent callback(String token, String state, String expiresIn) {
        // Values go after "#" as a fragment, not as a query, and are not encoded, so callers must
        // pass values free of "&" and "#".
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.lorrator.miomix://callback#access_token=" + token
                + "&token_type=Bearer&state=" + state + "&expires_in=" + expiresIn));
    }
}
