/*
 * Runs as a foreground Android service that keeps a coupon and data-usage status notification
 * current and does all of its work on one background HandlerThread. Bound clients, start intents
 * and broadcasts are each turned into a Message for IncomingHandler. The handler runs update,
 * coupon switch, quota, cleanup and cache tasks, then calls refreshNotification and replies with
 * UPDATE_REPLY. mCSRVHash records what the notification last showed, so an unchanged state is not
 * posted again, and resetting it to 0 forces a redraw. onCreate must run first because it builds
 * the handler, messenger and receiver that the other entry points use.
 */
package com.lorrator.miomix;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lorrator.miomix.dataset.CouponStatus;
import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.miomix.dataset.Netstat;
import com.lorrator.miomix.dataset.Pref;
import com.lorrator.miomix.dataset.Quota;
import com.lorrator.miomix.dataset.TrafficLog;
import com.lorrator.miomix.task.CleanupTask;
import com.lorrator.miomix.task.CouponSwitchTask;
import com.lorrator.miomix.task.UpdateTask;
import com.lorrator.utils.MioScraper;
import com.lorrator.utils.MioponAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainService extends Service {
    private static final String TAG = "MainService";
    /**
     * Custom actions for switching the coupon from a broadcast. They are instance fields, and the
     * receiver is registered as not exported.
     */
    public final String REQUEST_FOR_SWITCH_OFF = "miomix.REQUEST_FOR_SWITCH_OFF";
    public final String REQUEST_FOR_SWITCH_ON = "miomix.REQUEST_FOR_SWITCH_ON";
    /**
     * Wraps mHandler, and its binder is what onBind hands out, so every client message is handled
     * on the background thread in arrival order.
     */
    Messenger mMessenger;
    /**
     * Set by REGISTER_UI and cleared in onUnbind. After each handled message it receives the
     * UPDATE_REPLY bundle.
     */
    Messenger mReplyToMessenger;
    /**
     * Read by refreshNotification. A disabled service drops its foreground notification only while
     * a client is bound.
     */
    private boolean mIsBound = false;
    private Handler mHandler = null;
    private Looper mServiceLooper;
    /**
     * Values 1, 2 and 3 mark the disabled, no-credentials and no-data states. Other values come
     * from getCouponStatusHash, and 0 means nothing is cached, so the next refresh always redraws.
     */
    private int mCSRVHash = 0;

    public MainService() {
    }

    private Boolean readyToCouponOnOff() {
        return CouponSwitchTask.ready(DatasetManager.getInstance(this));
    }

    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Registers with a null permission and a null scheduler, so onReceive runs on the main thread,
     * not on the handler thread. RECEIVER_NOT_EXPORTED keeps other apps from sending the custom
     * switch actions.
     */
    private void registerBroadcastReceiver() {
        mBroadcastReceiver = new MyBroadcastReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(REQUEST_FOR_SWITCH_OFF);
        filter.addAction(REQUEST_FOR_SWITCH_ON);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        // The three block-state actions exist only from API 28, so older releases never see them.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            filter.addAction(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED);
            filter.addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED);
            filter.addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_GROUP_BLOCK_STATE_CHANGED);
        }

        ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, null, null, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // mIsBound changes how refreshNotification treats a disabled service.
        mIsBound = true;
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationSetting.createNotificationChannel(getApplicationContext());
        // Goes to the foreground at once with the service-status notification under id 2. The
        // coupon, no-data and invalid-token notifications use id 1.
        startForeground(2, NotificationSetting.createServiceStatusNotification(this));
        // A single background-priority thread, so tasks from intents, broadcasts and clients never
        // run at the same time.
        final HandlerThread thread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper  = thread.getLooper();
        mHandler = new IncomingHandler(mServiceLooper);
        mMessenger = new Messenger(mHandler);
        registerBroadcastReceiver();
        // Handling this first message also produces the first refreshNotification call.
        mHandler.sendMessage(Message.obtain(null, IncomingHandler.CLEANUP_DB));
        MioponUpdateWorker.makeRequest(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBroadcastReceiver != null) {
            // Nulling the field keeps a repeated onDestroy from unregistering twice.
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        // Runs on the main thread while the handler thread may still be busy. quit() then drops
        // any messages still queued.
        DatasetManager.getInstance(this).sync();
        mServiceLooper.quit();
        MioponUpdateWorker.cancel(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.keySet().contains("setCoupon")) {
                    boolean switchOn = extras.getBoolean("setCoupon", false);
                    boolean manual = extras.getBoolean("userInteraction", true);
                    Bundle data = new Bundle();
                    data.putBoolean("m", manual);
                    data.putBoolean("t", switchOn);
                    // The bundle has no "r" key, so the handler builds the request from "t".
                    mHandler.sendMessage(Message.obtain(null, IncomingHandler.SET_COUPON, data));
                }
                if (extras.keySet().contains("d") && extras.getBoolean("d"))
                    mHandler.sendMessage(Message.obtain(null, IncomingHandler.DATASET_INVALIDATE_CACHE));
                if (extras.keySet().contains("a") && extras.getBoolean("a"))
                    mHandler.sendMessage(Message.obtain(null, IncomingHandler.DATASET_ACCOUNT_INVALIDATE_CACHE));
                if (extras.keySet().contains("u") && extras.getBoolean("u"))
                    mHandler.sendMessage(Message.obtain(null, IncomingHandler.COMMON_UPDATE));
                if (extras.keySet().contains("notificationDeleted")) {
                    mCSRVHash = 0;
                    mHandler.sendMessage(Message.obtain(null, IncomingHandler.COMMON_UPDATE));
                }
                Pref pref = new Pref(this);
                if (!pref.isServiceEnabled())
                    mHandler.sendMessage(Message.obtain(null, IncomingHandler.SHUTDOWN));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The handler copies this field to a local before sending, because this runs on the main
        // thread.
        mReplyToMessenger = null;
        mIsBound = false;
        return super.onUnbind(intent);
    }

    @SuppressLint("MissingPermission")
    public void refreshNotification(boolean noDelay) {
        DatasetManager dataset = DatasetManager.getInstance(this);
        final boolean isServiceEnabled = dataset.pref.isServiceEnabled();
        final boolean isTrafficMonitorEnabled = dataset.pref.isTrafficMonitorEnabled();

        if (!isServiceEnabled && mIsBound) {
            if (mCSRVHash != 1) {
                mCSRVHash = 1;
                stopForeground(true);
            }
            return;
        }

        if (dataset.pref.getCredentials() == null) {
            if (mCSRVHash != 2) {
                mCSRVHash = 2;
                if (NotificationSetting.isGranted(this)) {
                    final NotificationManagerCompat compat = NotificationManagerCompat.from(this);
                    final Notification notification = NotificationSetting.createInvalidTokenNotification(this);
                    compat.notify(1, notification);
                }
            }
            return;
        }

        final MioponAPI.CouponResponse couponResponse = dataset.getFact(MioponAPI.CouponResponse.class);
        final MioponAPI.PacketResponse packetResponse = dataset.getFact(MioponAPI.PacketResponse.class);
        final MioponAPI.ServiceCodes serviceCodes = dataset.getDefaultServiceCodes();
        if (couponResponse == null || serviceCodes == null || packetResponse == null) {
            if (mCSRVHash != 3) {
                mCSRVHash = 3;
                startForeground(1, NotificationSetting.createNoDataNotification(this));
            }
            return;
        }
        final CouponStatus couponStatus = dataset.getCouponStatus(serviceCodes.hdo);
        final boolean couponStatusOn = couponStatus.onoff() == 1;
        int couponOffsetValue = dataset.pref.getCouponOffsetValue();
        int couponOffsetDate = dataset.pref.getCouponOffsetDate();
        int coupon = 0, onPeakPacket = 0, offPeakPacket = 0;
        String packetUpdateDate = null;
        try {
            // An offset value and date replace the data-share total with a total worked out from
            // the packet response.
            MioponAPI.CouponInfo couponInfo = couponResponse.hdd(serviceCodes.hdd);
            if (! MioponAPI.shouldOffset(couponOffsetValue, couponOffsetDate)) {
                coupon = MioponAPI.getCouponTotalMBWithDataShare(couponResponse, couponInfo.hddServiceCode);
            } else {
                coupon = MioponAPI.getCouponTotalMBWithOffset(packetResponse, couponOffsetValue, couponOffsetDate);
            }
            // Without the traffic monitor, the packet figures come from the last packetLog entry.
            // With it, they are bytes counted since the monitor start, shifted right by 20 to give
            // MiB. For example, 5,242,880 bytes becomes 5. Traffic type 1 counts as on-peak and
            // type 0 as off-peak.
            if (! isTrafficMonitorEnabled) {
                MioponAPI.HdQInfo hdQInfo = packetResponse.hdQ(serviceCodes.hdo);
                if (hdQInfo.packetLog != null && hdQInfo.packetLog.size() > 0) {
                    List<MioponAPI.PacketLog> packetLogs = hdQInfo.packetLog;
                    MioponAPI.PacketLog lastPacketLog = packetLogs.get(packetLogs.size() - 1);
                    offPeakPacket = lastPacketLog.withoutCoupon;
                    onPeakPacket = lastPacketLog.withCoupon;
                    packetUpdateDate = lastPacketLog.date;
                }
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                Date startDate = dataset.pref.getTrafficMonitorStartAt();
                onPeakPacket = (int)(dataset.traffic.getTotalBytes(startDate, 1) >> 20);
                offPeakPacket = (int)(dataset.traffic.getTotalBytes(startDate, 0) >> 20);
                packetUpdateDate = sdf.format(AppUtils.now());
            }
        } catch (MioponAPI.InvalidServiceCodeException e) {
            // serviceCodes is not valid. hdd or hdo has been changed.
            dataset.updateDefaultServiceCodes(couponResponse);
        }
        // Policy 1 and unknown values always show the notification. Policy 2 shows it only when a
        // last netstat exists and its traffic type is not 2. Policy 3 shows it only while the
        // coupon is on, and policy 4 never shows it.
        int policy = dataset.pref.getNotificationPolicy();
        Netstat netstat = dataset.traffic.getLastNetstat();
        boolean shown = false;
        switch (policy) {
            case 1:
                shown = true;
                break;
            case 2:
                shown = (netstat != null && TrafficLog.getTrafficType(netstat, couponStatus.onoff(), dataset.pref.getMobileAccessPointID()) != 2);
                break;
            case 3:
                shown = couponStatusOn;
                break;
            case 4:
                shown = false;
                break;
            default:
                shown = true;
        }
        if (shown && isServiceEnabled) {
            Quota quota = dataset.getQuota();
            final boolean hasQuota = quota.isEnabled();
            long ts = dataset.getTimestamp(MioponAPI.CouponResponse.class).getTime();
            // Remaining quota is the quota bytes minus coupon consumption since the quota start,
            // in rounded MiB. For example, 1,073,741,824 minus 536,870,912 gives 512. The result
            // goes negative once the quota is exceeded.
            int remaining = hasQuota ? Math.round((quota.getBytes() - dataset.traffic.getCouponConsumption(quota.getSince())) / 1024F / 1024F) : 0;
            // noDelay is part of the hash, so a refresh with true followed by one with false
            // rebuilds the notification even when the data has not changed.
            int newH = NotificationSetting.getCouponStatusHash(coupon, couponStatusOn, hasQuota, remaining, noDelay, onPeakPacket, offPeakPacket, ts);
            if (newH != mCSRVHash) {
                mCSRVHash = newH;
                try {
                    final List<Integer> couponGraphValues;
                    // This choice looks only at the offset value being positive, while the coupon
                    // total above also uses shouldOffset with the offset date.
                    if (couponOffsetValue > 0) {
                        couponGraphValues = MioponAPI.getCouponGraphValuesWithOffset(coupon, couponOffsetValue);
                    } else {
                        String hdd = serviceCodes.hdd;
                        couponGraphValues = MioponAPI.getCouponGraphValues(couponResponse, dataset.pref.getCouponMaxMB(hdd, couponResponse.hdd(hdd).plan), serviceCodes.hdd);
                    }
                    Notification n = NotificationSetting.createCouponStatusNotification(this, couponStatusOn, noDelay, coupon, hasQuota, remaining, couponGraphValues, packetUpdateDate, onPeakPacket, offPeakPacket, null);
                    startForeground(1, n);
                } catch (MioponAPI.InvalidServiceCodeException e) {}
            }
        } else {
            // Clearing the hash makes the next visible state redraw. From Android O the service
            // stays in the foreground with the status notification and removes id 1. On older
            // releases it just leaves the foreground.
            mCSRVHash = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(2, NotificationSetting.createServiceStatusNotification(this));
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1);
            } else {
                stopForeground(true);
            }
        }
    }

    @Deprecated
    public void setCouponOnOff(Boolean onoff, Boolean foreground) {
        DatasetManager dataset = DatasetManager.getInstance(this);
        final MioponAPI.CouponResponse couponResponse = dataset.getFact(MioponAPI.CouponResponse.class);
        if (couponResponse == null)
            return;
        final MioponAPI.ServiceCodes serviceCodes = dataset.getDefaultServiceCodes();
        final CouponStatus couponStatus = dataset.getCouponStatus(serviceCodes.hdo);
        if ((couponStatus.onoff() == 1) == onoff)
            return;
        MioponAPI.CouponSwitchRequest request = new MioponAPI.CouponSwitchRequest(serviceCodes.hdo, onoff.booleanValue());
        setCouponStatus(request, foreground);
    }

    public void setCouponStatus(MioponAPI.CouponSwitchRequest request, Boolean foreground) {
        // The handler uses "r" before "t". "m" controls whether the manual ready and quota checks
        // run.
        Bundle data = new Bundle();
        data.putSerializable("r", request);
        data.putBoolean("m", foreground);
        mHandler.sendMessage(Message.obtain(null, IncomingHandler.SET_COUPON, data));
    }

    public void shutdown() {
        // Removing pending COMMON_UPDATE messages breaks the self-rescheduling update chain.
        // stopSelf then leads to onDestroy, which quits the looper.
        mHandler.removeMessages(IncomingHandler.COMMON_UPDATE);
        this.stopSelf();
    }

    /**
     * Message codes for the service thread. UPDATE_REPLY is only sent outward to clients, and an
     * incoming one goes to the default Handler behaviour.
     */
    public class IncomingHandler extends Handler {
        public static final int COMMON_UPDATE = 0;
        public static final int UPDATE_COUPON = 1;
        public static final int SET_COUPON = 2;
        public static final int SHUTDOWN = 3;
        public static final int UPDATE_REPLY = 4;
        public static final int DATASET_SET_QUOTA = 5;
        public static final int REGISTER_UI = 6;
        public static final int CLEANUP_DB = 7;
        public static final int CONNECTIVITY_CHANGE = 8;
        public static final int DATASET_INVALIDATE_CACHE = 9;
        public static final int DATASET_ACCOUNT_INVALIDATE_CACHE = 10;

        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = null;
            // The reply bundle exists only when someone can receive it. Otherwise the tasks get
            // null data.
            if (msg.replyTo != null || mReplyToMessenger != null)
                data = new Bundle();
            switch (msg.what) {
                // No break here, so after registering the new reply messenger and wiping the pref
                // cache, the full COMMON_UPDATE also runs. A message without replyTo clears the
                // registered messenger.
                case REGISTER_UI:
                    DatasetManager dataset = DatasetManager.getInstance(MainService.this);
                    mReplyToMessenger = msg.replyTo;
                    dataset.pref.wipeCache();
                case COMMON_UPDATE:
                    long interval = UpdateTask.update(MainService.this, data);
                    UpdateTask.obtainQuota(MainService.this, data);
                    UpdateTask.obtainTrafficToday(MainService.this, data);
                    // Removing the pending update before posting the delayed one keeps a single
                    // timer running. An interval of 0 or less ends the periodic chain until
                    // something queues COMMON_UPDATE again.
                    if (interval > 0) {
                        removeMessages(COMMON_UPDATE);
                        sendMessageDelayed(Message.obtain(null, COMMON_UPDATE), interval);
                    }
                    break;
                case UPDATE_COUPON:
                    UpdateTask.obtainCoupon(MainService.this, data, true);
                    UpdateTask.obtainQuota(MainService.this, data);
                    break;
                case SET_COUPON:
                    dataset = DatasetManager.getInstance(MainService.this);
                    MioponAPI.ServiceCodes serviceCodes = dataset.getDefaultServiceCodes();
                    if (serviceCodes == null)
                        break;
                    Bundle extras = (Bundle)msg.obj;
                    MioponAPI.CouponSwitchRequest request = (MioponAPI.CouponSwitchRequest) extras.getSerializable("r");
                    // Start intents send "t" and setCouponStatus sends "r". With neither key,
                    // nothing is switched.
                    if (request == null && extras.containsKey("t")) {
                        boolean switchOn = extras.getBoolean("t");
                        request = new MioponAPI.CouponSwitchRequest(serviceCodes.hdo, switchOn);
                    }
                    if (request == null)
                        break;
                    boolean foreground = extras.getBoolean("m");
                    // Only manual requests are checked. Not ready, or a switch-on request while
                    // the quota limit is exceeded, shows a toast and skips the switch.
                    if (foreground) {
                        if (!CouponSwitchTask.ready(dataset)) {
                            Toast.makeText(MainService.this, R.string.popup_set_coupon_status_cannot_set_title, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        if (CouponSwitchTask.isQuotaLimitExceeded(dataset)) {
                            try {
                                if (request.hdQ(serviceCodes.hdo).couponUse) { // set coupon on
                                    Toast.makeText(MainService.this, R.string.popup_data_limit_exceeded, Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            } catch (MioponAPI.InvalidServiceCodeException e) {}
                        }
                    }
                    // The notification is redrawn with noDelay before the switch task runs.
                    // Traffic is then updated with the status read after the switch.
                    MainService.this.refreshNotification(true);
                    CouponSwitchTask.setCoupon(MainService.this, data, request, foreground);
                    dataset.traffic.update(MainService.this.getApplicationContext(), dataset.getCouponStatus(dataset.getDefaultServiceCodes().hdo));
                    break;
                case DATASET_SET_QUOTA:
                    // Expects a Bundle holding a Quota under "q". A null quota is still stored,
                    // and the reply then carries no "b" consumption value.
                    extras = (Bundle) msg.obj;
                    dataset = DatasetManager.getInstance(MainService.this);
                    if (dataset.getDefaultServiceCodes() == null)
                        break;
                    Quota quota = (Quota) extras.getSerializable("q");
                    dataset.setQuota(quota);
                    dataset.traffic.update(MainService.this.getApplicationContext(), dataset.getCouponStatus(dataset.getDefaultServiceCodes().hdo));
                    dataset.traffic.sync();
                    if (data != null) {
                        data.putSerializable("q", quota);
                        if (quota != null)
                            data.putLong("b", dataset.traffic.getCouponConsumption(quota.getSince()));
                    }
                    break;
                case SHUTDOWN:
                    MainService.this.shutdown();
                    break;
                case CLEANUP_DB:
                    CleanupTask.cleanupDB(MainService.this);
                    break;
                case CONNECTIVITY_CHANGE:
                    DatasetManager.getInstance(MainService.this).notifyConnectivityChange();
                    break;
                case DATASET_INVALIDATE_CACHE:
                    DatasetManager.getInstance(MainService.this).invalidateCache();
                    break;
                case DATASET_ACCOUNT_INVALIDATE_CACHE:
                    // Clears the account cache together with every scraper cookie, so the next
                    // login starts fresh.
                    DatasetManager.getInstance(MainService.this).invalidateAccount();
                    MioScraper.removeAllCookies();
                    break;
                default:
                    super.handleMessage(msg);
            }
            // Runs after every message, including SHUTDOWN and unknown codes.
            MainService.this.refreshNotification(false);
            if (data != null) {
                // Read once: onUnbind may clear the field on the main thread meanwhile.
                Messenger replyToMessenger = mReplyToMessenger;
                try {
                    if (replyToMessenger != null)
                        replyToMessenger.send(Message.obtain(null, UPDATE_REPLY, data));
                    // The sender is answered separately only when it is not the registered UI
                    // messenger, so that messenger does not receive the same reply twice.
                    if (msg.replyTo != null && ! msg.replyTo.equals(replyToMessenger))
                        msg.replyTo.send(Message.obtain(null, UPDATE_REPLY, data));
                } catch (RemoteException e) {
                    // the receiving side is gone; nothing to report to
                }
            }
        }
    }

    /**
     * Runs on the main thread. The switch actions reach the handler through setCouponOnOff as
     * manual requests, and every other action is passed on as queued messages.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(REQUEST_FOR_SWITCH_ON)) {
                if (MainService.this.readyToCouponOnOff()) {
                    MainService.this.setCouponOnOff(true, true);
                }
                return;
            }
            if (action.equals(REQUEST_FOR_SWITCH_OFF)) {
                if (MainService.this.readyToCouponOnOff()) {
                    MainService.this.setCouponOnOff(false, true);
                }
                return;
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Connectivity is noted before the update, so the update sees the new network
                // state.
                mHandler.sendMessage(Message.obtain(null, IncomingHandler.CONNECTIVITY_CHANGE));
                mHandler.sendMessage(Message.obtain(null, IncomingHandler.COMMON_UPDATE));
            }
            if (Intent.ACTION_DATE_CHANGED.equals(action) ||
                    Intent.ACTION_TIME_CHANGED.equals(action)) {
                mHandler.sendMessage(Message.obtain(null, IncomingHandler.CLEANUP_DB));
            }
            if (NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED.equals(action) ||
                    NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED.equals(action) ||
                    NotificationManager.ACTION_NOTIFICATION_CHANNEL_GROUP_BLOCK_STATE_CHANGED.equals(action)) {
                // A block-state change resets the hash, so the update reposts the notification
                // even when its data is unchanged.
                mCSRVHash = 0;
                mHandler.sendMessage(Message.obtain(null, IncomingHandler.COMMON_UPDATE));
            }
        }
    }

}
