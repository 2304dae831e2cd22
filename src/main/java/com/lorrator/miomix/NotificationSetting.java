/*
 * Builds the app's notifications and handles its notification channels and permission. The coupon
 * status notification uses custom RemoteViews layouts, which updateCouponStatusRV fills with a pie
 * chart, totals, quota text and a toggle button that starts MainService. The other builders make
 * plain text notifications that open MainActivity. Each notification names one of two channel ids,
 * which createNotificationChannel registers on Android O and later. Every PendingIntent here
 * passes its flags through getImmutable, and getCouponStatusHash packs the displayed values into
 * one int.
 */
package com.lorrator.miomix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lorrator.miomix.dataset.Pref;
import com.lorrator.miomix.views.PieChartView;

import java.util.Date;
import java.util.List;

public abstract class NotificationSetting
{
    /**
     * These three fields are filled by the first updateCouponStatusRV call and reused afterwards.
     * sIconSize stays -1 until then and serves as the flag for that load.
     */
    private static String sMessage1;
    private static String sMessage2;
    private static int sIconSize = -1;
    //cannot be more than 6 bits (0-63, as integer)
    public static int getCouponStatusHash(int totalMB, boolean status, boolean hasQuota, int quotaLeftMB, boolean noDelay, int mbOn, int mbOff, long timeMillis)
    {
        // Only the low 32 bits of the time are kept, and the shift below uses bits 10 to 13 of
        // them.
        int lowMillis = (int)timeMillis;
        int BIT6 = 0b111111;

        // Layout from the top: totalMB in bits 25-30, mbOn in 19-24, mbOff in 13-18, quotaLeftMB
        // in 7-12, four time bits in 3-6, then status, hasQuota and noDelay in bits 2, 1 and 0.
        // Each number keeps only its low 6 bits, so 70 and 6 give the same field (70 & 63 = 6).
        // The top field ends at bit 30, so the result is never negative.
        totalMB = totalMB & BIT6;
        quotaLeftMB = quotaLeftMB & BIT6;
        mbOn = mbOn & BIT6;
        mbOff = mbOff & BIT6;
        int hash = 0;
        hash |= totalMB << (6 + 6 + 6 + 6 + 1);//totalMB;        [6 bits][][][][][]        24+1
        hash |= mbOn << (6 + 6 + 6 + 1);//;     [][6 bits][][][][]        18+1
        hash |= mbOff << (6 + 6 + 1);//          [][][6 bits][][][]        12+1
        hash |= quotaLeftMB << (6 + 1);//        [][][][6 bits][][]         6+1

        // Moves millis bits 10-13 into bits 3-6, so this field changes every 1024 ms and repeats
        // every 16384 ms. For example, millis 3072 gives 3072 >> 7 = 24, and 24 & 0b1111000 = 24,
        // which is the value 3 in the field.
        hash |= (lowMillis >> 7) & 0b1111000;//      [][][][][ 4][]
        hash |= status ? 0b100 : 0;// [][][][][][      1][
        hash |= hasQuota ? 0b010 : 0;// [][][][][][   1][]
        hash |= noDelay ? 0b001 : 0;//[][][][][][1]
        return hash;
    }

    /**
     * Below Android O only the compact layout is used. From O on, status_large is the collapsed
     * view and status_large2 the expanded one, wrapped in DecoratedCustomViewStyle. Both views are
     * filled by updateCouponStatusRV with the same arguments, so they show the same values.
     */
    public static Notification createCouponStatusNotification(Context context, boolean status, boolean noDelay, int totalMB,
                                                              boolean hasQuota, int quotaLeftMB, List<Integer> dataLeft, String packetUpdateDate, int mbOn, int mbOff, String reason)
    {
        boolean useFallbackLayout = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        String packageName = context.getPackageName();
        RemoteViews contentView;
        RemoteViews bigView = null;

        if( useFallbackLayout )
        {
            contentView = new RemoteViews(packageName, R.layout.status_compact);
        }
        else{
            bigView = new RemoteViews(packageName, R.layout.status_large2);
            contentView = new RemoteViews(packageName, R.layout.status_large);
        }

        int color = ContextCompat.getColor(context, status? R.color.coupon_on : R.color.coupon_off);

        updateCouponStatusRV(context, contentView, status, noDelay, totalMB, hasQuota, quotaLeftMB, dataLeft, packetUpdateDate, mbOn, mbOff, reason);
        if( bigView != null )
            updateCouponStatusRV(context, bigView, status, noDelay, totalMB, hasQuota, quotaLeftMB, dataLeft, packetUpdateDate, mbOn, mbOff, reason);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, NotificationSetting.getImmutable(0));

        Intent deleteIntent = new Intent(context, MainService.class);
        deleteIntent.putExtra("notificationDeleted", true);
        // Request code 1 keeps this apart from the button's MainService PendingIntent, which uses
        // 0. With the same code and FLAG_UPDATE_CURRENT, one would overwrite the other's extras,
        // since extras do not make intents different.
        PendingIntent deletePendingIntent = PendingIntent.getService(context, 1, deleteIntent, NotificationSetting.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "coupon_status_notification");
        int icon = status ? R.drawable.ic_notify_on : R.drawable.ic_notify_off;
        mBuilder.setSmallIcon(icon);
        mBuilder.setCustomContentView(contentView);
        mBuilder.setOngoing(true);
        // When the notification is removed, MainService is started with "notificationDeleted" set.
        mBuilder.setDeleteIntent(deletePendingIntent);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setColor(color);
        mBuilder.setColorized(true);
        if( !useFallbackLayout )
        {
            mBuilder.setCustomBigContentView(bigView);
            mBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }
        return mBuilder.build();
    }

    /**
     * Writes the same set of views into whichever layout it is given. It also loads the cached
     * strings on its first call, so the formats are ready before they are used below.
     */
    private static void updateCouponStatusRV(Context context, RemoteViews layoutRV, boolean isON, boolean noDelay, int totalMB, boolean hasQuota, int quotaLeftMB, List<Integer> dataLeft, String packetUpdateDate, int mbOn, int mbOff, String reason)
    {
        // When noDelay is set, the secondary button replaces the toggle button.
        if( noDelay )
        {
            layoutRV.setViewVisibility(R.id.button, View.GONE);
            layoutRV.setViewVisibility(R.id.secondary_button, View.VISIBLE);
        }
        else
        {
            layoutRV.setViewVisibility(R.id.button, View.VISIBLE);
            layoutRV.setViewVisibility(R.id.secondary_button, View.GONE);
        }

        layoutRV.setImageViewResource(R.id.button, isON ? R.drawable.colored_plug : R.drawable.colored_plugbw);
        layoutRV.setInt(R.id.card, "setBackgroundResource", isON ? 2131230955 : 2131230954);

        // Loaded once per process: the icon is 48 dp in pixels, for example 96 at density 2.0 or
        // 144 at density 3.0. The two message formats are read from resources at that moment.
        if (sIconSize < 0)
        {
            sIconSize = Math.round(48 * context.getResources().getDisplayMetrics().density);
            sMessage1 = context.getResources().getString(R.string.coupon_message1);
            sMessage2 = context.getResources().getString(R.string.coupon_message2);
        }
        // The chart is drawn from dataLeft as a square bitmap of that size and placed into the
        // layout.
        layoutRV.setImageViewBitmap(R.id.summaryChart, PieChartView.getBitmap(sIconSize, sIconSize, dataLeft));

        Intent serviceIntent = new Intent(context, MainService.class);
        // The button asks MainService for the opposite of the shown state: when ON is shown, a tap
        // sends setCoupon false.
        serviceIntent.putExtra("setCoupon", !isON);
        serviceIntent.putExtra("userInteraction", true);

        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any existing
        // PendingIntent, so a tap sends the setCoupon value from the latest render.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
        layoutRV.setOnClickPendingIntent(R.id.button, pendingIntent);

        layoutRV.setTextViewText(R.id.total_mb, String.valueOf(totalMB));

        // sMessage1 takes "ON" or "OFF" as its one argument, and sMessage2 takes the quota in MB.
        String statusText = String.format(sMessage1, isON ? "ON" : "OFF");
        // The second line is shown only with a quota or a reason, and the reason is appended
        // after the quota text.
        String quotaText = hasQuota ? String.format(sMessage2, quotaLeftMB) : "";
        if(reason != null)
        {
            quotaText = quotaText + reason;
        }
        if(reason == null && !hasQuota)
        {
            layoutRV.setViewVisibility(R.id.status_text2, View.GONE);
        }
        else
        {
            layoutRV.setViewVisibility(R.id.status_text2, View.VISIBLE);
        }
        layoutRV.setTextViewText(R.id.status_text1, statusText);
        layoutRV.setTextViewText(R.id.status_text2, quotaText);
        // The update time shown is when this view is built, in the device's 12 or 24 hour format,
        // not packetUpdateDate.
        java.text.DateFormat mDateFormat = android.text.format.DateFormat.getTimeFormat(context);
        layoutRV.setTextViewText(R.id.updated, mDateFormat.format(new Date()));

        // packetUpdateDate only switches the ON/OFF lines on or off; their numbers come from mbOn
        // and mbOff.
        if( packetUpdateDate != null )
        {
            layoutRV.setTextViewText(R.id.six, "ON: " + mbOn + " MB");
            layoutRV.setTextViewText(R.id.seven, "OFF: " + mbOff + " MB");
            layoutRV.setViewVisibility(R.id.six, View.VISIBLE);
            layoutRV.setViewVisibility(R.id.seven, View.VISIBLE);
        }
        else
        {
            layoutRV.setViewVisibility(R.id.six, View.GONE);
            layoutRV.setViewVisibility(R.id.seven, View.GONE);
        }
    }

    /**
     * Plain text notification on the service_status_notification channel. Tapping it opens
     * MainActivity and clears any activities above an existing instance.
     */
    public static Notification createServiceStatusNotification(Context context)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, NotificationSetting.getImmutable(0));

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "service_status_notification");
        int icon = R.drawable.ic_notify_default;
        mBuilder.setContentTitle(context.getString(R.string.service_is_running));
        mBuilder.setContentText(context.getString(R.string.notification_service_status_message));
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setSmallIcon(icon);
        return mBuilder.build();
    }

    /**
     * Shown on the coupon status channel with its own icon and text. Its MainActivity intent and
     * request code 0 match the other builders, so they resolve to one shared PendingIntent.
     */
    public static Notification createNoDataNotification(Context context)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, NotificationSetting.getImmutable(0));

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "coupon_status_notification");
        int icon = R.drawable.ic_nodata;
        mBuilder.setContentTitle(context.getString(R.string.title_confirmation));
        mBuilder.setContentText(context.getString(R.string.coupon_response_not_found));
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setSmallIcon(icon);
        return mBuilder.build();
    }

    public static Notification createInvalidTokenNotification(Context context)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, NotificationSetting.getImmutable(0));

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "coupon_status_notification");
        int icon = R.drawable.ic_invalid_token;
        mBuilder.setContentTitle(context.getString(R.string.title_confirmation));
        mBuilder.setContentText(context.getString(R.string.invalid_access_token));
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setSmallIcon(icon);
        return mBuilder.build();
    }


    /**
     * Registers both channel ids used by the builders; below Android O channels do not exist and
     * nothing is done. A repeat call with an id that already exists does not reset the user's
     * settings for that channel.
     */
    public static void createNotificationChannel(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createNotificationChannel(context, context.getString(R.string.channel_name), context.getString(R.string.title_confirmation), NotificationManager.IMPORTANCE_LOW, "coupon_status_notification");
            createNotificationChannel(context, context.getString(R.string.channel_name2), context.getString(2131820792), NotificationManager.IMPORTANCE_LOW, "service_status_notification");
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context, String name, String description, int importance, String id)
    {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns true only on Android 13 and later, with the service enabled, a notification policy
     * other than 4, and POST_NOTIFICATIONS not yet granted. Earlier versions have no such runtime
     * permission.
     */
    public static boolean shouldRequestPermission(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            return false;
        }

        Pref pref = new Pref(context);
        if(!pref.isServiceEnabled())
        {
            return false;
        }

        if( pref.getNotificationPolicy() == 4)
        {
            return false;
        }
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From Android 13 on, the runtime permission is checked. Before that there is no such
     * permission, so the app-level notification switch is read instead.
     */
    public static boolean isGranted(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * From Android O on, the app's own notification settings page opens; older versions get the
     * app details screen, addressed by a package: URI. The context must be able to start an
     * activity without FLAG_ACTIVITY_NEW_TASK, as the Activity passed from the settings fragment
     * can.
     */
    public static void openNotificationSettings(Context context)
    {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        else
        {
            intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + context.getPackageName());
            intent.setData(uri);
        }

        context.startActivity(intent);
    }

    //    only for android 31 and above
    public static int getImmutable(int flags)
    {
        // For example, FLAG_UPDATE_CURRENT comes back with FLAG_IMMUTABLE added on S and later,
        // and unchanged on older versions.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) flags |= PendingIntent.FLAG_IMMUTABLE;
        return flags;
    }
}
