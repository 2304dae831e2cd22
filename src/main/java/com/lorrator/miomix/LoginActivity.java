/*
 * Runs the account login inside a WebView and saves the credentials once the server accepts them.
 * A bundled login page submits its form as a callback: URL, and MyWebViewClient intercepts that
 * URL to store the id and password in JsInterface, load the remote login page and arm a 30-second
 * timeout. After each load that finishes without a redirect, the script from MioScraper is
 * injected. The bridge, registered as "miomix", supplies the action and, on credential pages only,
 * the id and password, and it takes the outcome through deliverResult. A 200 saves the
 * credentials, starts MainService and closes the activity. A 403, a main-frame error or the
 * timeout reloads the bundled page with a state fragment.
 */
package com.lorrator.miomix;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lorrator.miomix.dataset.Credentials;
import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.utils.MioScraper;

import java.net.HttpURLConnection;
import java.util.Locale;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    /**
     * A single bridge object is shared by page scripts and the web client. The client writes the
     * captured credentials into it, and scripts read them through the getters.
     */
    private final JsInterface jsInterface = new JsInterface();
    /**
     * This main-thread handler runs the posted outcome of deliverResult and holds the login
     * timeout, so removeCallbacksAndMessages(null) on it also cancels a pending timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public class JsInterface {
        public String action;
        public String args;
        public String mioID;
        public String mioPassword;
        /**
         * onPageStarted writes this on the UI thread, while the bridge methods that read it run on
         * the WebView's background thread, hence volatile.
         */
        private volatile String pageUrl;

        private JsInterface() {
            this.action = "auth";
        }

        /**
         * This returns true only for a bundled asset page or an https page on the one fixed host,
         * and false when no page has started yet. For example, plain http on that host fails the
         * scheme check.
         */
        private boolean isCredentialPage() {
            String url = this.pageUrl;
            if (url == null) {
                return false;
            }
            if (url.startsWith("file:///android_asset/")) {
                return true;
            }
            Uri uri = Uri.parse(url);
            return "https".equals(uri.getScheme()) && "www.iijmio.jp".equals(uri.getHost());
        }

        @JavascriptInterface
        public String getAction() {
            return this.action;
        }

        @JavascriptInterface
        public String getArgs() {
            return this.args;
        }

        @JavascriptInterface
        public String getMioID() {
            return isCredentialPage() ? this.mioID : null;
        }

        @JavascriptInterface
        public String getMioPassword() {
            return isCredentialPage() ? this.mioPassword : null;
        }

        /**
         * This is called on the bridge thread, so the work is posted to the main handler. Clearing
         * the handler first drops the 30-second timeout so it cannot reload the page after a
         * result has arrived.
         */
        @JavascriptInterface
        public void deliverResult(final int status, String result) {
            LoginActivity.this.handler.removeCallbacksAndMessages(null);
            LoginActivity.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The saved credentials are the ones captured from the callback URL, not
                    // values sent by the page.
                    if (status == HttpURLConnection.HTTP_OK) {
                        LoginActivity.this.registerCredentials(JsInterface.this.mioID, JsInterface.this.mioPassword);
                        LoginActivity.this.setResult(RESULT_OK);
                        Toast.makeText(LoginActivity.this, 2131820632, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(LoginActivity.this.getApplicationContext(), MainService.class);
                        intent.putExtra("a", true);
                        ContextCompat.startForegroundService(LoginActivity.this.getApplicationContext(), intent);
                        LoginActivity.this.finish();
                        return;
                    }
                    // Any status other than 200 or 403 leaves the current page as it is, with the
                    // timeout already cleared.
                    if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                        LoginActivity.this.loadLoginPage(LoginActivity.this.findViewById(2131296821), "failure");
                    }
                }
            });
        }
    }

    public class MyWebViewClient extends WebViewClient {
        /**
         * This is set when a load is replaced by another loadUrl, so onPageFinished skips the
         * script for the abandoned page. onPageStarted resets it for the next page.
         */
        private boolean isRedirected;

        private MyWebViewClient() {
            this.isRedirected = false;
        }

        /**
         * A failed main load is treated like the timeout: the pending timeout is dropped and the
         * bundled page returns with the state "timeout".
         */
        private void handleOnReceivedError(WebView webView) {
            LoginActivity.this.handler.removeCallbacksAndMessages(null);
            LoginActivity.this.loadLoginPage(webView, "timeout");
        }

        private boolean handleShouldOverrideUrlLoading(WebView webView, Uri uri) {
            if (uri.getScheme().equals("http")) {
                webView.loadUrl(uri.toString().replaceFirst("^http:", "https:"));
                this.isRedirected = true;
                return true;
            }
            if (!uri.getScheme().equals("callback")) {
                return false;
            }
            LoginActivity.this.jsInterface.mioID = uri.getQueryParameter("id").trim();
            LoginActivity.this.jsInterface.mioPassword = uri.getQueryParameter("pw").trim();
            LoginActivity.this.jsInterface.action = "auth";
            LoginActivity.this.findViewById(2131296642).setVisibility(View.VISIBLE);
            webView.loadUrl("https://www.iijmio.jp/auth/login/");
            // If no result arrives within 30000 ms, the bundled page is reloaded with the state
            // "timeout".
            LoginActivity.this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoginActivity.this.cancelLogin();
                }
            }, 30000L);
            this.isRedirected = true;
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // The script goes only into fully loaded pages that were not replaced by a redirect.
            if (webView.getProgress() == 100 && !this.isRedirected) {
                webView.evaluateJavascript(MioScraper.getJavascript(webView.getContext()), null);
            }
            if (url.startsWith("file://")) {
                LoginActivity.this.findViewById(2131296642).setVisibility(View.GONE);
            }
            super.onPageFinished(webView, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // The URL is recorded before page scripts can run, so isCredentialPage checks the page
            // that is actually loading.
            LoginActivity.this.jsInterface.pageUrl = url;
            this.isRedirected = false;
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            handleOnReceivedError(webView);
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // cancel stops the load that has the certificate error, and nothing here loads a
            // replacement page.
            sslErrorHandler.cancel();
        }

        /**
         * Both overrides, this String one and the API 24 request one, go through the same handler.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return handleShouldOverrideUrlLoading(webView, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return handleShouldOverrideUrlLoading(webView, webResourceRequest.getUrl());
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            // A failed sub-resource (script, style, image) leaves the page and the login running.
            if (webResourceRequest.isForMainFrame()) {
                handleOnReceivedError(webView);
            }
            super.onReceivedError(webView, webResourceRequest, webResourceError);
        }
    }

    private static WindowInsetsCompat applyInsetPadding(View view, WindowInsetsCompat insets) {
        // Pads the view by the system bar insets and passes the insets on unconsumed.
        Insets edges = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(edges.left, edges.top, edges.right, edges.bottom);
        return insets;
    }

    private void cancelLogin() {
        loadLoginPage(findViewById(2131296821), "timeout");
    }

    /**
     * Any language other than "ja" gets the English page.
     */
    private boolean isEnglish() {
        return !Locale.getDefault().getLanguage().equals("ja");
    }

    /**
     * An English locale with the state "failure" gives login.html?lang=en#failure, while a null
     * state adds no fragment.
     */
    private void loadLoginPage(WebView webView, String state) {
        String url = "file:///android_asset/login.html";
        if (isEnglish()) {
            url = "file:///android_asset/login.html?lang=en";
        }
        if (state != null) {
            url = url + "#" + state;
        }
        webView.loadUrl(url);
    }

    /**
     * The write happens under the manager's monitor, so other code that locks the same manager
     * does not interleave with it.
     */
    private synchronized void registerCredentials(String id, String password) {
        DatasetManager datasetManager = DatasetManager.getInstance(this);
        synchronized (datasetManager) {
            datasetManager.pref.setCredentials(new Credentials(id, password));
        }
    }

    private static void removeAllCookies() {
        // Cookies are cleared before the first load so no earlier session carries into this login.
        // The null callback asks for no completion notice.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131492892);
        View contentView = findViewById(2131296521);
        ViewCompat.setOnApplyWindowInsetsListener(contentView, LoginActivity::applyInsetPadding);
        try {
            WebView webView = findViewById(2131296821);
            webView.setWebViewClient(new MyWebViewClient());
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.getSettings().setLoadsImagesAutomatically(false);
            removeAllCookies();
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            // The bridge is added before the first load, so the bundled page can already reach it.
            webView.addJavascriptInterface(this.jsInterface, "miomix");
            loadLoginPage(webView, null);
        } catch (Exception e) {
            // Without a WebView there is no login form: the screen closes instead of staying blank.
            Log.e(TAG, "WebView setup failed", e);
            finish();
        }
    }
}
