/*
 * Static helpers shared across the app: a throwable's stack trace as a string, OK/Cancel and
 * OK-only alert dialogs that run optional callbacks, grouping a digit string with hyphens, the
 * current day with its clock fields zeroed, opening WebViewActivity on a bundled HTML page with
 * the package version, and turning plan names into localized strings. The class is abstract, has
 * no fields and only static methods, so it keeps no state and its methods can be called in any
 * order.
 */
package com.lorrator.miomix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * アプリに依存する機能をまとめたユーティリティクラス
 */


public abstract class AppUtils {

  /**
   * Prints the full trace into an in-memory StringWriter and returns its text; if printing throws,
   * it falls back to the throwable's own message.
   */
  public static String getStackTraceString(Throwable tr) {

    String retstr = "";
    StringWriter sr = null;
    PrintWriter pw = null;

    try {
      // アウトプットストリームを取得
      sr = new StringWriter();
      pw = new PrintWriter(sr);

      // スタックトレース出力
      tr.printStackTrace(pw);

      // スタックトレース取得
      retstr = sr.toString();
    } catch (Exception e) {
      retstr = tr.getMessage();
    } finally {
      try {
        if (sr != null) {
          sr.close();
        }
      } catch (Exception ignored) {
      }
    }
    return retstr;
  }

  /**
   * Either Runnable may be null, in which case that button only closes the dialog; each one runs
   * on the UI thread when its button is tapped.
   */
  static public void displayOkCancelDialog(Context context, String msg, String title, final Runnable ok, final Runnable cancel) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setTitle(title);
    builder.setMessage(msg);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        if (ok != null) {
          ok.run();
        }
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (cancel != null) {
          cancel.run();
        }
      }
    });
    builder.create();
    builder.show();
  }

  static public void displayMessageBox(Context context, String msg, String title, final Runnable ok) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setTitle(title);
    builder.setMessage(msg);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        if (ok != null) {
          ok.run();
        }
      }
    });
    builder.create();
    builder.show();

  }

  static public void displayMessageBox(Context context, String msg, String title) {
    displayMessageBox(context, msg, title, null);
  }

  static public Date now() {
    return new Date(System.currentTimeMillis());
  }

  /**
   * Keeps the first three characters, then appends groups of four, each after a hyphen, and puts
   * whatever is left into a last group. For "09012345678" (11 chars): "090", then i=3 gives
   * "-1234", i=7 stops the loop because 7+4 is not below 11, and the tail adds "-5678", giving
   * "090-1234-5678". Strings shorter than 4 come back unchanged; a null argument throws.
   */
  static public String hyphenate(String v) {
    if (v.length() < 4) {
      return v;
    }
    String ret = "";
    ret += v.substring(0, 3);
    int i = 3;
    while (i + 4 < v.length()) {

      ret += "-" + v.substring(i, i + 4);
      i += 4;
    }

    if (i < v.length()) {
      ret += "-" + v.substring(i, v.length());
    }
    return ret;
  }

  static public void displayPerformanceLog(String header, long start, String message) {
    String msg = String.format("%d  [ms] for %s", System.currentTimeMillis() - start, message);
  }

  /**
   * If the package lookup fails, versionName stays empty. WebViewActivity writes each extra into
   * the page element whose id matches its key, so about.html shows the version in its
   * "versionName" element.
   */
  static public void showAboutDialog(Context c) {
    Intent i = new Intent(c, WebViewActivity.class);
    String versionName = "";

    try {
      PackageInfo pi = c.getPackageManager().getPackageInfo("com.lorrator.miomix", PackageManager.GET_META_DATA);
      versionName = pi.versionName;
    } catch (PackageManager.NameNotFoundException e) {

    }
    i.setData(Uri.parse("file:///android_asset/about.html"));
    i.putExtra("versionName", versionName);
    c.startActivity(i);
  }

  /**
   * Returns the current moment with hour, minute and second set to zero, in the device's default
   * time zone.
   */
  static public Date get12AMToday() {
    Calendar c = new GregorianCalendar();
    c.setTime(AppUtils.now());
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    return c.getTime();
  }

  /**
   * Null returns the fixed "Unknown Plan"; a known plan name returns its localized string; any
   * other name is returned unchanged. The id > 0 test tells a real resource id from the -1 marker.
   */
  public static String toDisplayName(Context context, String plan) {
    if( plan == null ){
      return "Unknown Plan";
    }
    final int id;
    switch( plan ){
      case "Minimum Start" : id = R.string.minimum_start; break;
      case "Light Start" : id = R.string.light_start; break;
      case "Eco Minimum" : id = R.string.eco_minimum; break;
      case "Eco Standard" : id = R.string.eco_standard; break;
      case "Family Share" : id = R.string.family_share; break;
      case "Giga Plan" : id = R.string.giga_plan; break;
      default :
        id = -1;
    }
    return (id > 0) ? context.getString(id) : plan;
  }
}
