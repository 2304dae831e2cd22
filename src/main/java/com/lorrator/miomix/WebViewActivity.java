/*
 * Shows the URL given as intent data in a WebView with no title bar and JavaScript enabled. The
 * client sorts each navigation: links starting with "http" open in an external viewer, links
 * starting with "callback" finish the activity and return the URL with result 345, and anything
 * else loads in place. After each page finishes, every intent extra is written as text into the
 * page element whose id equals the extra's key.
 */
package com.lorrator.miomix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Set;

import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity {
  /**
   * Note that RESULT_OK here is 123, not Activity.RESULT_OK, so callers must compare against these
   * constants.
   */
  public static int RESULT_CALLBACK_URL_CLICKED = 345;
  public static int RESULT_OK = 123;

  public class MyWebViewClient extends WebViewClient {
    private MyWebViewClient() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {

      // The "http" prefix also matches "https".
      if (url.startsWith("http")) {
        Uri u = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, u);
        WebViewActivity.this.startActivity(i);
        return true;
      } else if (url.startsWith("callback")) {
        Intent i = new Intent();
        i.setData(Uri.parse(url));
        WebViewActivity.this.setResult(RESULT_CALLBACK_URL_CLICKED, i);
        WebViewActivity.this.finish();
        return true;
      }
      // The page is loaded by hand, so true is returned to stop the WebView loading it a second
      // time.
      webview.loadUrl(url);
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // JSONObject.quote turns both key and value into string literals. A non-String extra makes
      // getString return null, which quote renders as an empty string.
      Bundle b = WebViewActivity.this.getIntent().getExtras();
      if (b != null) {
        Set<String> keys = b.keySet();
        for (String key : keys) {
          // Extras are quoted as script literals so they cannot inject code
          view.loadUrl("javascript:(function (){document.getElementById(" + JSONObject.quote(key) + ").innerText=" + JSONObject.quote(b.getString(key)) + "})();");
        }
      }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest r, WebResourceError e) {
      super.onReceivedError(view, r, e);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webview = null;
    try {
      // Window features must be requested before setContentView.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(R.layout.webviewlayout);
      webview = (WebView) findViewById(R.id.mywebviewid);
      webview.setWebViewClient(new MyWebViewClient());
      webview.setHorizontalScrollBarEnabled(false);
      webview.setVerticalScrollBarEnabled(false);

      WebSettings settings = webview.getSettings();
      settings.setJavaScriptEnabled(true);

      // The default result stays in place unless a callback link replaces it.
      this.setResult(RESULT_OK, null);


      // Without intent data the WebView stays blank.
      Uri url = this.getIntent().getData();
      if (url != null) {
        webview.loadUrl(url.toString());
      }


    } catch (Exception e) {
    }
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
