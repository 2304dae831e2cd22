package com.lorrator.miomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityInsetsTest {
    @Test
    public void contentIsPaddedBySystemBars() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View content = activity.findViewById(2131296521);
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(List.of(1, 2, 3, 4), List.of(content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), content.getPaddingBottom()));
    }

    @Test
    public void acceptedLoginStartsMainService() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivity.JsInterface bridge = (LoginActivity.JsInterface)
                shadowOf((WebView) activity.findViewById(2131296821)).getJavascriptInterface("miomix");
        bridge.mioID = "id";
        bridge.mioPassword = "pw";
        bridge.deliverResult(200, "");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("a", false));
    }
}
