/*
 * Main screen that binds to MainService over a Messenger, merges each status Bundle the service
 * sends into one local Bundle, and redraws the navigation drawer and the current content fragment
 * from it. onResume binds (or opens the login screen when no credentials are saved), and onPause
 * unbinds and may stop the service. User actions (refresh, coupon switch, quota, close) become
 * command messages to the service. Replies come back through IncomingHandler on the main thread.
 * Screens are Fragments swapped into main_content_frame, and the back stack decides whether the
 * toolbar shows the drawer icon or an up arrow.
 */
package com.lorrator.miomix;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.lorrator.miomix.dataset.CouponStatus;
import com.lorrator.miomix.dataset.Pref;
import com.lorrator.miomix.dataset.Quota;
import com.lorrator.miomix.dataset.Statement;
import com.lorrator.miomix.fragment.AccountOverviewFragment;
import com.lorrator.miomix.fragment.BaseFragment;
import com.lorrator.miomix.fragment.DebugInfoFragment;
import com.lorrator.miomix.fragment.HomeFragment;
import com.lorrator.miomix.fragment.PlanDetailFragment;
import com.lorrator.miomix.fragment.TrafficHistoryFragment;
import com.lorrator.miomix.views.ActionButton;
import com.lorrator.utils.MioponAPI;

import java.lang.ref.WeakReference;
import java.util.Collections;

/**
 * ホーム画面(Activity)本体。
 * 
 * レイアウトは単なるフレームであり、
 * メインコンテンツ領域に表示される実体は、HomeFragmentなどの
 * 各種Fragmentである。
 * 
 */
public class MainActivity extends AppCompatActivity
	implements NavigationView.OnNavigationItemSelectedListener,
			   QuotaDialog.QuotaDialogListener {
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Holds the indicator state last requested, so setHomeAsUp can skip repeated calls with the
	 * same value instead of restarting the animation.
	 */
	private boolean mIsHomeAsUp = false;

	/**
	 * Passed to MyPreferenceActivity.startActivity and matched in onActivityResult to resync the
	 * notification settings view.
	 */
	private final int REQUEST_CODE_PREFERENCE = 1234;
	/**
	 * Used by startLoginActivity; a non-OK result for this code finishes the activity.
	 */
	private final int REQUEST_CODE_LOGIN = 2345;
	/** ログイン画面でキャンセルされた場合はtrue */
	private boolean mLoginCanceled = false;
	
	/**
	 * Registered in a field initializer so registration happens before the activity is started, as
	 * the Activity Result API requires. Only showOnlineManual launches it.
	 */
	ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleStartResult(result));
	/**
	 * Reacts only to WebViewActivity's callback result code. When the returned URI equals the
	 * fixed callback string, preferences open with the coupon offset key; other results are
	 * ignored.
	 */
	private void handleStartResult(ActivityResult result) {
		int resultCode = result.getResultCode();
		if (resultCode == WebViewActivity.RESULT_CALLBACK_URL_CLICKED) {
        	try {
        		// A result with no Intent or no data URI throws NullPointerException here, which
        		// the catch below swallows, so such a result does nothing.
        		String url = result.getData().getData().toString();
        		if (url.equals("callback://offset")) {
        			openPreferences("pref_coupon_offset");
        		}
        	} catch (NullPointerException ignored) {}
		}
	}

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected.
	 */
	private Messenger mService = null;
	/**
	 * Guards every send: sendMessageToServer and setCouponStatus do nothing while this is false.
	 */
	private boolean mBound = false;
	/**
	 * Keys from every incoming message accumulate here. A later message overwrites only the keys
	 * it carries, and the rest keep their earlier values.
	 */
	private final Bundle mMioponStatus = new Bundle();
	/**
	 * Put in each outgoing message's replyTo, so the service's answers arrive at IncomingHandler.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

	/**
	 * Unchecked cast to whatever type the caller assigns to. A missing key yields null, and a
	 * stored value of another type fails with ClassCastException at the caller.
	 */
	private <T> T get(String key) {
		Object result = mMioponStatus.get(key);
		if (result != null) {
			return (T) result;
		}
		return null;
	}

	/** 保持している各種状態をCouponStatusの形式で返す。 */
	private CouponStatus getCouponStatus() {
		// Reads a field of the "d" value directly, so "d" must already be in the status Bundle
		// before this is called.
		MioponAPI.ServiceCodes defaultServiceCodes = get("d");
		Statement statement = get("c");
		Statement serviceStatus = get("s");
		return new CouponStatus(statement, serviceStatus, defaultServiceCodes.hdo);
	}

	private MioponAPI.ServiceCodes getDefaultServiceCodes() {
		return get("d");
	}

	/**
	 * A key that has not arrived yet reads as 0, which the time checks below treat as "long ago".
	 */
	private long getLong(String key) {
		return mMioponStatus.getLong(key);
	}

	/** サービスから届いた状態を取り込み、エラーやメッセージがあれば表示する。 */
	public void handleIncomingMessage(Message msg) {
		// Clears the busy indicator that sendMessageToServer turned on, for any reply.
		setActivityBusy(false);

		Bundle bundle = (Bundle) msg.obj;
		// "x" and "e" entries are shown to the user here and are then still merged into the status
		// with the other keys.
		for (String key: bundle.keySet()) {
			switch (key) {
				case "x":
					showMessage(bundle.get(key).toString());
					break;
				case "e":
					Throwable exception = (Throwable) bundle.get(key);
					String stackTrace = AppUtils.getStackTraceString(exception);
					AppUtils.displayMessageBox(this, stackTrace, getString(R.string.title_exception));
					break;
			}
		}
		mMioponStatus.putAll(bundle);
		// Outside the RESUMED state the data is only stored; the screen is redrawn by a later
		// message that arrives while resumed.
		boolean resumed = (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED);
		if (resumed) {
			refreshActivity();
		}
	}

	private void openLink(String link) {
		Uri uri = Uri.parse(link);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * Does nothing until a quota has been received. An enabled quota is offered for release
	 * through a confirm dialog; otherwise QuotaDialog opens, and its OK button comes back through
	 * onDialogPositiveClick.
	 */
	private void openQuotaSetting() {
		Quota quota = get("q");
		if (quota == null) {
			return;
		}
		QuotaDialog dialog = new QuotaDialog();
		if (quota.isEnabled()) {
			AppUtils.displayOkCancelDialog(this, getString(R.string.message_release_quota), getString(R.string.app_name), () -> setQuota(Quota.DISABLED), null);
		} else {
			dialog.show(getSupportFragmentManager(), null);
		}
	}

	/** 前回のクーポンのオンオフ操作から指定時間が経過しているかどうかを判断する。 */
	private boolean readyToCouponOnOff(int durationMsec) {
		// Example: last switch stored at t=100000 and now t=130000 gives 30000, which is not above
		// 60001, so false. With no "z" yet the value is 0 and the result is true.
		long zenken = getLong("z");
		long now = System.currentTimeMillis();
		// Math.abs means a stored time ahead of the clock is also measured by its distance.
		return Math.abs(now - zenken) > durationMsec;
	}
	
	/**
	 * Returns false without contacting the service when the default service codes have not
	 * arrived. Otherwise the result is setCouponStatus's answer.
	 */
	private Boolean setCouponOnOff(Boolean newStatus) {
		MioponAPI.ServiceCodes defaultServiceCodes = getDefaultServiceCodes();
		if (defaultServiceCodes == null) {
			return false;
		}
		MioponAPI.CouponSwitchRequest request = new MioponAPI.CouponSwitchRequest(defaultServiceCodes.hdo, newStatus);
		return setCouponStatus(request);
	}

	/**
	 * Overload of Context.unbindService, called from onPause. The foreground service is left
	 * running only when it is enabled in preferences and credentials are saved.
	 */
	private void unbindService() {
		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}
		Pref pref = new Pref(this);
		if (!pref.isServiceEnabled() || pref.getCredentials() == null) {
			stopService(new Intent(this, MainService.class));
		}
	}

	/**
	 * Static, and holds the activity weakly, so queued messages do not keep a destroyed activity
	 * alive. It is tied to the main looper, so handleIncomingMessage runs on the UI thread.
	 */
	public static class IncomingHandler extends Handler {
		WeakReference<MainActivity> ref;
		public IncomingHandler(MainActivity activity) {
			super(Looper.getMainLooper());
			ref = new WeakReference<>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = ref.get();
			// Messages that arrive after the activity has been collected are dropped.
			if (activity == null) {
				return;
			}
			activity.handleIncomingMessage(msg);
			super.handleMessage(msg);
		}
	}

	/** MainServiceとの通信用経路 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			mBound = true;
			// REGISTER_UI is sent as soon as the connection exists. Messages sent before this are
			// dropped because mBound is false.
			sendMessageToServer(MainService.IncomingHandler.REGISTER_UI, null);
			// サービスが無効に設定されていれば、クォータを無効にする。
			if (!new Pref(MainActivity.this).isServiceEnabled()) {
				setQuota(Quota.DISABLED);
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// After this, sends are ignored until the next onServiceConnected.
			mService = null;
			mBound = false;
		}
	};

	/**
	 * With credentials saved, the service is started as a foreground service before binding, so it
	 * can outlive the binding. Without credentials, login opens unless it was cancelled, which
	 * stops a finishing activity from reopening it on resume.
	 */
	private void bindService() {
		// 保存済み認証情報をチェックする
		if (new Pref(this).getCredentials() != null) {
			@SuppressWarnings("unused")
			boolean isPreviouslyStopped = !(new Pref(this).isServiceEnabled());

			Intent intent = new Intent(MainActivity.this, MainService.class);
			ContextCompat.startForegroundService(MainActivity.this, intent);
			bindService(intent, mServiceConnection,	Context.BIND_AUTO_CREATE);
		} else if (!mLoginCanceled) {
			// 保存済み認証情報がない場合、ログイン画面に移る。
			startLoginActivity();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed login marks mLoginCanceled, so the bindService call from onResume
		// does not launch login again, and the activity finishes.
		if (requestCode == REQUEST_CODE_LOGIN) {
			if (resultCode != Activity.RESULT_OK) {
				mLoginCanceled = true;
				finish();
			}
		}
		// Coming back from preferences, the notification settings view is shown or hidden to match
		// the service-enabled setting, which may have changed there.
		if (requestCode == REQUEST_CODE_PREFERENCE) {
			View notificationSettingsComponent = findViewById(R.id.notification_settings_component);
			Pref pref = new Pref(this);
			if (!pref.isServiceEnabled()) {
				notificationSettingsComponent.setVisibility(View.GONE);
			} else {
				notificationSettingsComponent.setVisibility(View.VISIBLE);
			}
			// 設定画面から戻ってきたときに、必要なら通知パーミッションを要求する。
			requestNotificationPermission();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Navigation Drawerが開いているなら、閉じる
		DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
		boolean isDrawerOpen = drawerLayout.isDrawerOpen(GravityCompat.START);
		if (isDrawerOpen) {
			drawerLayout.closeDrawers();
			return;
		}
		// back stackが空の場合、Home画面が表示されていれば終了し、
		// それ以外の画面が表示されていればHome画面に戻る。
		// back stackに何かある場合はsuper.onBackPressed();でback stackを戻る。
		FragmentManager manager = getSupportFragmentManager();
		int backStackEntryCount = manager.getBackStackEntryCount();
		if (backStackEntryCount == 0) {
			Fragment current = manager.findFragmentById(R.id.main_content_frame);
			if (current instanceof HomeFragment) {
				super.onBackPressed();
			} else {
				// A root screen other than Home is replaced by Home with the back stack cleared,
				// so a second Back then exits.
				setMainContent(HomeFragment.newInstance(mMioponStatus), true);
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 画面上のボタンが押された。
	 */
	public void onButtonClick(View view) {
		// Dispatches by view id; ids not listed here are ignored.
		int id = view.getId();
		if (id == R.id.speedtest_betaonly) {
			View fab = findViewById(R.id.fab);
			if (fab != null) {
				Snackbar.make(fab, getText(R.string.message_not_implemented), Snackbar.LENGTH_SHORT).show();
			}
		} else if (id == R.id.notification_settings_component || id == R.id.quota_setting_lbl) {
			openQuotaSetting();
		} else if (id == R.id.reload_button) {
			refreshData();
		}
	}

	/** 画面向きが変わった */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// ドロワーのトグルに構成変更を伝える。
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/** アクティビティの生成。 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Set up the drawer.
		NavigationView navigationView = findViewById(R.id.nav_view);
		if (navigationView != null) {
			navigationView.inflateHeaderView(R.layout.nav_header_main);
			navigationView.setNavigationItemSelectedListener(this);
		}

		// Pull-to-refresh goes through refreshData, which may refuse and then turns the spinner
		// off itself.
		SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshData();
			}
		});

		ActionButton actionButton = findViewById(R.id.action_button);
		if (actionButton != null) {
			actionButton.setOnClickListener(new ActionButton.OnClickListener() {
				@Override
				public void onActionButtonClicked(ActionButton view, int mode) {
					// モード1と0はクーポンのオンオフ切り替え、それ以外は表示中のFragmentに任せる。
					if (mode == 1
							|| mode == 0) {
						// The requested state is the opposite of the current one. Example: mode 1
						// gives couponOn true, so setCouponOnOff(false) asks to turn the coupon
						// off.
						boolean couponOn = (mode == 1);
						Boolean success = setCouponOnOff(!couponOn);
						if (success) {
							// Sets mode -1 only when a request was actually sent.
							view.setMode(-1);
						}
					} else {
						Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
						if (fragment instanceof BaseFragment) {
							BaseFragment base = (BaseFragment) fragment;
							base.onActionButtonClicked(view, mode);
						}
					}
				}
			});
		}

		Pref pref = new Pref(MainActivity.this);
		if (!pref.isServiceEnabled()) {
			View notificationSettingsComponent = findViewById(R.id.notification_settings_component);
			notificationSettingsComponent.setVisibility(View.GONE);
		}

		// ハンバーガーメニュー。
		mDrawerLayout = findViewById(R.id.drawer_layout);
		// The two overrides only call super and add no behavior.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);

		// ホームボタンを表示し、タイトルを空にする。
		ActionBar bar = getSupportActionBar();
		// Enables the home button so the drawer toggle's icon appears, and syncState draws it in
		// the current drawer state.
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle("");
		mDrawerToggle.syncState();

		// back stackの有無に応じて、Navigation Drawerアイコンと元に戻るアイコンを切り替える。
		FragmentManager manager = getSupportFragmentManager();
		// Any pushed screen switches the toolbar icon to an up arrow, and an empty back stack
		// switches it back to the drawer icon.
		FragmentManager.OnBackStackChangedListener listener = new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				boolean hasEntries = getSupportFragmentManager().getBackStackEntryCount() > 0;
				setHomeAsUp(hasEntries);
			}
		};
		manager.addOnBackStackChangedListener(listener);

		// Removes the action bar shadow.
		getSupportActionBar().setElevation(0.0f);

		requestNotificationPermission();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_toolbar, menu);
		return true;
	}

	/** クーポン帯域幅設定画面にて、「設定」ボタンが押された */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Without a connection, the dialog's value is dropped and no toast is shown.
		if (mService == null) {
			return;
		}
		QuotaDialog quotaDialog = (QuotaDialog) dialog;
		int limit = quotaDialog.getValue();
		boolean daily = quotaDialog.isDaily();  
		// The dialog value is multiplied by 1024 twice, e.g. 500 becomes 524288000.
		setQuota(new Quota(limit * 1024 * 1024, daily));
		String message = getString(daily ? R.string.message_quota_daily : R.string.message_quota_monthly, limit);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/** QuotaDialog->「キャンセル」ボタンが押された */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// まず最初にドロワーを閉じる。
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
		// Until "c" has been received, menu choices do nothing except close the drawer. Returning
		// false keeps the item from being shown as selected.
		if (!mMioponStatus.keySet().contains("c"))
			return false;
		int id = item.getItemId();
		if (id == R.id.nav_home) {
			setMainContent(HomeFragment.newInstance(mMioponStatus), true);
		} else if (id == R.id.nav_plan_information) {
			setMainContent(PlanDetailFragment.newInstance(mMioponStatus, getDefaultServiceCodes().hdd), true);
		} else if (id == R.id.nav_account_overview) {
			setMainContent(AccountOverviewFragment.newInstance(mMioponStatus), true);
		} else if (id == R.id.nav_traffic_history) {
			setMainContent(TrafficHistoryFragment.newInstance(mMioponStatus, Collections.singletonList(getDefaultServiceCodes().hdo)), true);
		} else if (id == R.id.nav_preferences) {
			openPreferences();
		} else if (id == R.id.nav_online_manual) {
			showOnlineManual();
		} else if (id == R.id.nav_debug_information) {
			setMainContent(new DebugInfoFragment(), true);
		} else if (id == R.id.nav_account_info) {
			openLink("https://www.iijmio.jp/member/");
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle first.
		boolean result = mDrawerToggle.onOptionsItemSelected(item);
		if (result) {
			return true;
		}
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (itemId == R.id.reload) {
			refreshData();
			return true;
		} else if (itemId == R.id.action_settings) {
			openPreferences();
			return true;
		} else if (itemId == R.id.help) {
			showOnlineManual();
			return true;
		} else if (itemId == R.id.close) {
			// With the service enabled, closing asks first and tells the service to shut down.
			// Otherwise the activity just finishes, and onPause stops the service because it is
			// disabled.
			if (new Pref(this).isServiceEnabled()) {
				AppUtils.displayOkCancelDialog(this, getString(R.string.title_close_confirmation_positive), getString(R.string.app_name), () -> {
					sendMessageToServer(MainService.IncomingHandler.SHUTDOWN, null);
					finish();
				}, null);
			} else {
				finish();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		// Unbinding on every pause means no replies are delivered while the screen is not visible.
		unbindService();
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// ドロワーのトグルの状態を同期させる。
		mDrawerToggle.syncState();
	}
	@Override
	public void onResume() {
		// Binds on every resume; the connection callback then sends REGISTER_UI.
		bindService();
		super.onResume();
	}

	public void openPreferences() {
		openPreferences(null);
	}

	public void refreshActivity() {
		refreshActivity(false);
	}

	/**
	 * Refuses within a minute of the "w" or "k" time. Example: "w" 20000 ms ago gives a message
	 * with 20 seconds. A missing key gives now - 0, far above a minute, and a future time gives a
	 * negative value. Both cases skip the refusal.
	 */
	public void refreshData() {
		long now = System.currentTimeMillis();
		long lastRetrieved = now - getLong("w");
		long lastUpdated = now - getLong("k");
		if (0 < lastRetrieved && lastRetrieved < DateUtils.MINUTE_IN_MILLIS) {
			showMessage(getString(R.string.message_too_fast_retrieved, lastRetrieved / 1000));
			// No request is sent here, so the spinner started by the swipe is turned off directly.
			setActivityBusy(false);

		} else if (0 < lastUpdated && lastUpdated < DateUtils.MINUTE_IN_MILLIS) {
			showMessage(getString(R.string.message_too_rapid_on_off, lastUpdated / 1000));
			setActivityBusy(false);

		} else {
			sendMessageToServer(MainService.IncomingHandler.UPDATE_COUPON, null);
		}
	}

	/**
	 * Notification permission is a runtime permission only from API 33, so older versions return
	 * at once.
	 */
	public void requestNotificationPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return;
		}
		if (NotificationSetting.shouldRequestPermission(this)) {
			DialogFragment dialog = new RequestNotifyDialog();
			dialog.show(getSupportFragmentManager(), "RequestNotifyDialogFragment");
		}
	}

	/**
	 * Silently does nothing while unbound. The busy indicator is switched on before sending and is
	 * cleared by the next incoming message.
	 */
	public void sendMessageToServer(int commandCode, Bundle commandOptionBundle) {
		if (!mBound)
			return;
		try {
			setActivityBusy(true);
			Message msg = Message.obtain(null, commandCode, commandOptionBundle);
			msg.replyTo = mMessenger;
			mService.send(msg);
		} catch (RemoteException e) {
			// thrown when the receiving side's handler no longer exists.
		}
	}

	public void setActionButtonMode(int mode) {
		ActionButton actionButton = findViewById(R.id.action_button);
		if (actionButton != null) {
			actionButton.setMode(mode);
		}
	}

	/**
	 * ActionBar に表示されるタイトルを変える。
	 */
	public void setActionbarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	/**
	 * スワイプリフレッシュのインジケータで処理中であることを示す。
	 * 
	 * @param state
	 */
	public void setActivityBusy(boolean state) {
		SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setRefreshing(state);
	}

	/**
	 * クーポンのオンオフ切り替えをサービスに依頼する。依頼した場合はtrueを返す。
	 */
	public Boolean setCouponStatus(MioponAPI.CouponSwitchRequest commandInfo) {
		// Reads the current coupon state, the quota and the "b" byte count from the status Bundle,
		// so these should have been received first.
		if (!mBound)
			return false;

		CouponStatus currentStatus = getCouponStatus();
		Quota quota = get("q");
		long bytesDown = getLong("b");

		// Allowed when the coupon is on, when the quota is disabled, or when the quota bytes
		// exceed "b". Example: an enabled 100 MiB quota, "b" at 120 MiB and the coupon off gives
		// the refusal below.
		if (currentStatus.onoff() == 1 || quota.getBytes() > bytesDown || !quota.isEnabled()) {
			// Requires more than 60001 ms since the "z" time.
			if (!readyToCouponOnOff(60001)) {
				AppUtils.displayMessageBox(this, getString(R.string.message_refuse_therefore_just_happened), getString(R.string.app_name));
				return false;
			} else {
				Bundle bundle = new Bundle();
				bundle.putSerializable("r", commandInfo);
				bundle.putBoolean("m", true);
				// The request travels under "r" with "m" set to true.
				sendMessageToServer(MainService.IncomingHandler.SET_COUPON, bundle);
				return true;
			}
		} else {
			AppUtils.displayMessageBox(this, getString(R.string.message_quota_status_ahead), getString(R.string.app_name));
			return false;
		}
	}

	/**
	 * Called after message received.
	 */
	public void setDrawerContent() {
		// Runs on every refreshActivity. Missing or invalid data blanks the header and disables
		// the plan and account items. Valid data fills in the name and number and makes the header
		// open a SIM selection dialog.
		NavigationView view = findViewById(R.id.nav_view);
		View header = view.getHeaderView(0);
		TextView name = header.findViewById(R.id.name);
		TextView number = header.findViewById(R.id.simNumber);
		MioponAPI.ServiceCodes defaultServiceCodes = getDefaultServiceCodes();
		Menu menu = view.getMenu();
		Statement coupon = get("c");
		if (defaultServiceCodes == null || coupon == null ||
				!coupon.isValid()) {
			name.setText("");
			number.setText("");
			menu.findItem(R.id.nav_plan_information).setEnabled(false);
			menu.findItem(R.id.nav_account_overview).setEnabled(false);
		} else {
			menu.findItem(R.id.nav_plan_information).setEnabled(true);
			menu.findItem(R.id.nav_account_overview).setEnabled(true);
			try {
				MioponAPI.CouponResponse response = coupon.getFact(MioponAPI.CouponResponse.class);
				name.setText(AppUtils.toDisplayName(this, response.hdd(defaultServiceCodes.hdd).plan));
				number.setText(AppUtils.hyphenate(response.hdQ(defaultServiceCodes.hdo).number));
				header.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener keeps the response read at this refresh, so the dialog
						// shows that data even if newer status has arrived since.
						SimCardSelectDialog simCardSelectDialog = SimCardSelectDialog.newInstance(response);
						simCardSelectDialog.show(getSupportFragmentManager(), null);
						simCardSelectDialog.setOnClickListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// After a SIM is chosen, REGISTER_UI is sent again so the status
									// is re-read.
									sendMessageToServer(MainService.IncomingHandler.REGISTER_UI, null);
								}
							}
						});
					}
				});
			} catch (MioponAPI.InvalidServiceCodeException e) {
				// The default lines are not in this response: nothing of the earlier data stays.
				name.setText("");
				number.setText("");
				menu.findItem(R.id.nav_plan_information).setEnabled(false);
				menu.findItem(R.id.nav_account_overview).setEnabled(false);
			}
		}
	}

	/**
	 * Animates the toggle's arrow between the drawer icon (offset 0) and the back arrow (offset 1)
	 * over 400 ms, by feeding the value to onDrawerSlide.
	 */
	public void setHomeAsUp(boolean showHomeAsUp) {
		if (mIsHomeAsUp == showHomeAsUp) {
			return;
		}
		mIsHomeAsUp = showHomeAsUp;
		
		// The indicator has to be enabled during the animation so the arrow drawable is drawn.
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		ValueAnimator anim;
		if (showHomeAsUp) {
			anim = ValueAnimator.ofFloat(0.0f, 1.0f);
		} else {
			anim = ValueAnimator.ofFloat(1.0f, 0.0f);
		}
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                mDrawerToggle.onDrawerSlide(mDrawerLayout, slideOffset);
			}
        });
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animator) {
                // At the end, the indicator is disabled when the up arrow is shown, so the home
                // button is routed to onBackPressed instead of the drawer.
                mDrawerToggle.setDrawerIndicatorEnabled(!showHomeAsUp);
			}
			@Override
			public void onAnimationCancel(Animator animator) {}
			@Override
			public void onAnimationRepeat(Animator animator) {}
			@Override
			public void onAnimationStart(Animator animator) {}
		});
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(400);
		anim.start();
	}

	/**
	 * The one-argument form pushes onto the back stack, so Back returns to the current screen.
	 */
	public void setMainContent(Fragment fragment) {
		setMainContent(fragment, false);
	}

	public void setNavigationItemChecked(int id) {
		NavigationView navigationView = findViewById(R.id.nav_view);
		if (navigationView != null) {
			// Only positive ids are applied; 0 or less leaves the checked item unchanged.
			if (id > 0) {
				navigationView.setCheckedItem(id);
			}
		}
	}
	
	/**
	 * Sends nothing while unbound.
	 */
	public void setQuota(Quota quota) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("q", quota);
		sendMessageToServer(MainService.IncomingHandler.DATASET_SET_QUOTA, bundle);
	}

	public void setToolBarEnabled(boolean enabled) {
		View toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			// INVISIBLE keeps the toolbar's space in the layout, so content does not shift.
			toolbar.setVisibility(enabled? View.VISIBLE: View.INVISIBLE);
		}
	}
	
	/**
	 * Shown on main_content_frame; nothing is shown if that view is absent.
	 */
	public void showMessage(String message) {
		View component = findViewById(R.id.main_content_frame);
		if (component != null) {
			Snackbar snackbar = Snackbar.make(component, message, Snackbar.LENGTH_LONG);
			snackbar.setAction("", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					snackbar.dismiss();
				}
			});
			snackbar.show();
		}
	}	
	/**
	 * An empty anchor opens the help page at its top.
	 */
	public void showOnlineManual() {
		showOnlineManual("");
	}
	/**
	 * Started with a request code so the result arrives in onActivityResult, where a non-OK result
	 * finishes the activity.
	 */
	public void startLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	/**
	 * Without a "p" statement both responses stay null and preferences open without them. The
	 * request code brings the return back through onActivityResult.
	 */
	public void openPreferences(String key) {
		Statement packetStatement = get("p");
		MioponAPI.CouponResponse response = null;
		MioponAPI.PacketResponse packetResponse = null;
		if (packetStatement != null) {
			response = packetStatement.getFact(MioponAPI.CouponResponse.class);
			packetResponse = packetStatement.getFact(MioponAPI.PacketResponse.class);
		}
		MyPreferenceActivity.startActivity(this, response, packetResponse, key, REQUEST_CODE_PREFERENCE);
	}


	/**
	 * Redraws the drawer, then either places Home when the frame is empty or hands the whole
	 * status Bundle to a BaseFragment's reload. Any other fragment is left as is.
	 */
	public void refreshActivity(boolean force) {
		setDrawerContent();
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
		if (currentFragment == null) {
			// まだFragmentがなければHome画面を表示する。
			setMainContent(HomeFragment.newInstance(mMioponStatus), true);
		} else if (currentFragment instanceof BaseFragment) {
			((BaseFragment) currentFragment).reload(mMioponStatus);
		}
	}

	/**
	 * True clears the back stack, so the new screen becomes the root and Back from Home exits.
	 * False pushes the new screen, so Back returns to the previous one.
	 */
	public void setMainContent(Fragment fragment, boolean clearBackStack) {
		// Insert the fragment by replacing any existing fragment

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Replaces whatever fragment is in the frame.
		transaction.replace(R.id.main_content_frame, fragment);
		if (clearBackStack) {
			// trueの場合はback stackを空にする。falseの場合はback stackに積む。
			for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
				getSupportFragmentManager().popBackStack();
			}
		} else
			transaction.addToBackStack(null);
		// The open transition is used whether or not the back stack was cleared.
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}

	/**
	 * The anchor is appended to the help asset URI, e.g. "#faq" addresses that section. Launching
	 * through mStartForResult routes the page's callback result to handleStartResult.
	 */
	public void showOnlineManual(String anchor) {
		Intent intent = new Intent(this, WebViewActivity.class);
		Uri uri = Uri.parse("file:///android_asset/help.html" + anchor);
		intent.setData(uri);
		mStartForResult.launch(intent);
	}
}
