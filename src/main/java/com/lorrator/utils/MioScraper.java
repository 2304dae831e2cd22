/*
 * Loads pages under PREFIX_URL in a WebView that is never attached to a window, runs an asset
 * script on them, and passes the action, arguments and credentials to that script through a
 * JavaScript bridge object. A caller thread sets the action, posts the WebView work to the main
 * looper and waits on the bridge until the script or a load error delivers a status and string, or
 * the timeout passes. One scraper per credential pair is kept behind a soft reference, and the
 * script text and last good getCoupon answer live in static fields shared by all instances.
 */
package com.lorrator.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;

public class MioScraper {
    /**
     * Wraps the WebView in a LinearLayout that is never added to a window. JavaScript and DOM
     * storage are turned on and images are turned off, and the client set here decides which
     * requests load and when the script runs.
     */
    private WebView createWebView(final Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        final WebView webView = new WebView(context);
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.addView(webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(false);
        webView.setWebViewClient(new WebViewClient() {
            // Set when an http navigation is rewritten to https and cleared on each page start.
            // While it is set, onPageFinished injects no script.
            private boolean isRedirected = false;

            private void handleOnReceivedError(WebView view, String description, Uri url) {
                // Failures for URLs outside PREFIX_URL are ignored here, so they never wake or
                // answer the waiting caller.
                if (url.toString().startsWith(PREFIX_URL)) {
                    // Report a failed page load to the waiting caller as a server error
                    synchronized (mJsInterface) {
                        // Showing a blank page means the next getDataAsync sees no PREFIX_URL page
                        // and loads targetUrl again instead of reusing the failed one.
                        view.loadUrl("about:blank");
                        mJsInterface.result.status = HttpURLConnection.HTTP_INTERNAL_ERROR;
                        mJsInterface.result.result = "{\"returnCode\" : \"Internal Server Error\"}";
                        mJsInterface.notifyAll();
                    }
                }
            }

            private WebResourceResponse handleShouldInterceptRequest(WebView view, Uri url) {
                // Null lets the WebView fetch the request normally. Only non-CSS URLs under
                // PREFIX_URL get that, so a stylesheet on the site or a script from another host
                // gets an empty text body instead.
                if (url.toString().startsWith(PREFIX_URL) && !url.toString().endsWith(".css")) {
                    return null;
                } else {
                    // Block everything else with an empty response
                    return new WebResourceResponse(
                            "text/plain", "UTF-8",
                            new ByteArrayInputStream("".getBytes()));
                }
            }

            private boolean handleShouldOverrideUrlLoading(WebView view, Uri url) {
                if (url.getScheme().equals("http")) {
                    isRedirected = true;
                    view.loadUrl(url.toString().replaceFirst("^http:", "https:"));
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Progress 100 means the main document has finished loading. The script runs only
                // then, only on PREFIX_URL pages, and not while an http rewrite is flagged.
                if (webView.getProgress() == 100 && !isRedirected) {
                    if (url.startsWith(PREFIX_URL)) {
                        webView.evaluateJavascript(getJavascript(context), null);
                    }
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isRedirected = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                handleOnReceivedError(view, description, Uri.parse(failingUrl));
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the connection on any certificate error instead of
                // proceeding.
                handler.cancel();
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return handleShouldInterceptRequest(view, request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleShouldOverrideUrlLoading(view, Uri.parse(url));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return handleShouldInterceptRequest(view, Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleShouldOverrideUrlLoading(view, request.getUrl());
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources are ignored, and only a failed main document counts as a
                // failed request.
                if (request.isForMainFrame()) {
                    handleOnReceivedError(view, error.getDescription().toString(), request.getUrl());
                }
                super.onReceivedError(view, request, error);
            }
        });

        // Starting blank means getUrl does not begin with PREFIX_URL, so the first getDataAsync
        // loads targetUrl instead of reusing a page.
        webView.loadUrl("about:blank");
        return webView;
    }

    /**
     * Blocks the calling thread, so it must not run on the main looper, because the posted
     * getDataAsync could not run until the wait ended. A delivered 200 ends the loop, any other
     * delivered status starts one more attempt with a fresh load, and no delivery throws. For
     * example, a 500 followed by a 200 returns the 200, and two 500s return the second 500.
     */
    private Result getData(final Context context, final String targetUrl, final JsInterface ji) throws IOException {
        // The credentials are copied onto the bridge on each call, and the script reads them
        // through getMioID and getMioPassword.
        ji.mioID = mMioID;
        ji.mioPassword = mMioPassword;

        Handler handler = new Handler(Looper.getMainLooper());
        // First attempt may reuse the loaded page; the second one reloads it
        for (int i = 0; i < 2; i++) {
            final boolean isRetrying = i != 0;
            synchronized (ji) {
                // The result is cleared on each attempt, so that values from an earlier call or
                // attempt are not read as this answer. Status 0 with a null result means nothing
                // was delivered.
                ji.result.status = 0;
                ji.result.result = null;
                // The post is made while holding ji's lock. deliverResult and the error path both
                // take that lock to notify, so neither can notify before this thread is waiting.
                handler.post(() -> getDataAsync(context, targetUrl, ji, isRetrying));
                try {
                    ji.wait(TIMEOUT_MILLIS);
                } catch (InterruptedException ignored) {
                }
            }
            if (ji.result.status != 0 && ji.result.result != null) {
                if (ji.result.status == HttpURLConnection.HTTP_OK) {
                    break;
                }
            } else {
                // The page is cleared before failing so that the next call loads targetUrl afresh
                // instead of reusing a page that gave no answer.
                handler.post(this::loadBlankPageNow);
                throw new IOException();
            }
        }
        return ji.result;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private synchronized void getDataAsync(final Context context, final String targetUrl, final JsInterface ji, boolean isRetrying) {
        if (mWebView == null) {
            mWebView = createWebView(context);
        }

        mWebView.addJavascriptInterface(ji, "miomix");

        String url;
        // A page is reused only on the first attempt and only when a PREFIX_URL page is fully
        // loaded. In that case window.isMainCalled is set to false before the script runs on it
        // again.
        if (!isRetrying
                && (url = mWebView.getUrl()) != null
                && url.startsWith(PREFIX_URL)
                && mWebView.getProgress() == 100) {
            String javascript = "window.isMainCalled = false;\n" + getJavascript(context);
            mWebView.evaluateJavascript(javascript, null);
        } else {
            mWebView.loadUrl(targetUrl);
        }
    }

    /**
     * Returns the cached scraper only when both strings equal its own. Otherwise a new scraper
     * replaces the cache. If the collector clears the soft reference, a new scraper with its own
     * WebView is built.
     */
    public static MioScraper getInstance(String mioID, String mioPassword) {
        if (sInstance != null) {
            MioScraper mioScraper = sInstance.get();
            if (mioScraper != null
                    && mioID.equals(mioScraper.mMioID)
                    && mioPassword.equals(mioScraper.mMioPassword)) {
                return mioScraper;
            }
        }
        MioScraper mioScraper = new MioScraper(mioID, mioPassword);
        sInstance = new SoftReference<>(mioScraper);
        return mioScraper;
    }

    /**
     * Reads the asset once and caches it for all instances, ending every line with a newline. If
     * reading fails, the text read so far, possibly empty, is cached and returned, and later calls
     * do not read the asset again.
     */
    public static String getJavascript(final Context context) {
        if (sJavascript != null) {
            return sJavascript;
        }

        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            String line;
            bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open("miopon.js")));
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
        } catch (IOException ignored) {
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ignored) {
            }
        }
        return sJavascript = stringBuilder.toString();
    }

    /**
     * Finds this process's name by matching its pid among the running app processes. Returns null
     * when the context is null or no entry matches.
     */
    private static String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * From API 28 on, processes other than the one named after the package get their own WebView
     * data directory suffix. This has to run before that process creates any WebView.
     */
    public static void initializeWebView(final Context applicationContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(applicationContext);

            if (!applicationContext.getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    private void loadBlankPageNow() {
        mWebView.loadUrl("about:blank");
    }

    /**
     * Dropping the cached instance makes the next getInstance build a new scraper, which creates
     * its own WebView.
     */
    public static void removeAllCookies() {
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        sInstance = null;
    }

    public static void usage(Context appContext) {
        // getCoupon blocks for up to TIMEOUT_MILLIS per attempt while waiting on main-thread work,
        // so it runs on a separate thread, and its failure is ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new MioScraper("", "").getCoupon(appContext);
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * A 200 answer is kept in a static field that getPacket later sends as its arguments.
     */
    public Result getCoupon(final Context context) throws IOException {
        mJsInterface.action = "getCoupon";
        Result result = getData(context, GET_COUPON_URL, mJsInterface);
        if (result.status == HttpURLConnection.HTTP_OK) {
            sCouponInfoCache = result.result;
        }
        return result;
    }

    public Result getPacket(final Context context) throws IOException {
        mJsInterface.action = "getPacket";
        // Until a getCoupon call has returned 200, these arguments are null.
        mJsInterface.args = sCouponInfoCache;
        return getData(context, GET_PACKET_URL, mJsInterface);

    }

    public Result setCoupon(final Context context, final String args) throws IOException {
        mJsInterface.action = "setCoupon";
        mJsInterface.args = args;
        return getData(context, SET_COUPON_URL, mJsInterface);
    }

    /**
     * Only the methods marked as JavaScript interface are callable from the page. The page script
     * reads the action, arguments and credentials and answers through deliverResult.
     */
    public static class JsInterface {
        Result result;
        public String action;
        public String args;
        public String mioID;
        public String mioPassword;

        private JsInterface() {
            super();
            result = new Result();
        }

        /**
         * Called by the page script on a WebView thread. It stores the answer and then wakes the
         * caller waiting in getData.
         */
        @JavascriptInterface
        public void deliverResult(int status, String result) {
            this.result.status = status;
            this.result.result = result;
            synchronized (this) {
                this.notifyAll();
            }
        }

        @JavascriptInterface
        public String getAction() {
            return action;
        }

        @JavascriptInterface
        public String getArgs() {
            return args;
        }

        @JavascriptInterface
        public String getMioID() {
            return mioID;
        }

        @JavascriptInterface
        public String getMioPassword() {
            return mioPassword;
        }
    }

    /**
     * getData returns the bridge's own Result object, so a later call on the same instance resets
     * and overwrites a Result that a caller got earlier.
     */
    public static class Result {
        public String result;
        public int status;

        public Result() {
            super();
            status = 0;
            result = null;
        }
    }

    /**
     * This limit applies to each attempt, so a call with a failed first answer can wait about 60
     * seconds in all.
     */
    public static final long TIMEOUT_MILLIS = 30000;
    public static final String GET_COUPON_URL = "https://www.iijmio.jp/service/setup/hdc/couponstatus/";
    public static final String GET_PACKET_URL = GET_COUPON_URL;
    public static final String SET_COUPON_URL = "https://www.iijmio.jp/service/setup/hdc/onoff/";
    /**
     * Decides which requests may load, which load errors are reported, and on which pages the
     * script is run.
     */
    public static final String PREFIX_URL = "https://www.iijmio.jp/";
    private static final String TAG = "MioScraper";
    private static SoftReference<MioScraper> sInstance;
    private static String sCouponInfoCache;
    private static String sJavascript;
    private final JsInterface mJsInterface = new JsInterface();
    protected final String mMioID;
    protected final String mMioPassword;
    /**
     * Created lazily in getDataAsync and used only from runnables posted to the main looper.
     */
    private WebView mWebView;

    private MioScraper(String mioID, String mioPassword) {
        super();
        mMioID = mioID;
        mMioPassword = mioPassword;
    }

}
