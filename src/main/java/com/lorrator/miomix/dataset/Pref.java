package com.lorrator.miomix.dataset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lorrator.miomix.AppUtils;
import com.lorrator.utils.MioponAPI;

import prefs.PrefBase;

import prefimport.MigrationRecord;
import prefimport.PrefImport;

import prefstore.AndroidPrefStore;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Pref extends PrefBase {
	private String mAccessToken;

	/**
	 * Maps each key to the last value read or written; containsKey is used so a cached null still
	 * counts as cached. Each getter casts the entry to its own type, so one key must always be
	 * read with the same getter or the cast throws ClassCastException.
	 */
	private final Map<String, Object> mTrayCache = new HashMap<String, Object>();

	/**
	 * Builds one import per key, each copying the key unchanged (source key equals destination
	 * key) from the shared preferences file given by name.
	 */
	private static PrefImport[] getImportArray(Context context, String name) {
		final String[] listKey = { "pref_access_token",
				"pref_wifi_as_3g", "pref_target_ssid",
				"pref_primary_card", "pref_default_hdo",
				"pref_default_hdd",
				"pref_foreground_service",
				"pref_foreground_behavior",
				"pref_start_on_boot",
				"pref_intelligent_control",
				"pref_update_interval",
				"pref_quota_default",
				"pref_last_update_time",
				"pref_last_coupon_change_time",
				"pref_last_cleanup_time", "pref_primary_card" };
		final PrefImport[] array = new PrefImport[listKey.length];
		for (int i = 0; i < listKey.length; i++) {
			final String key = listKey[i];
			array[i] = new MySharedPreferencesImport(context, name, key, key);
		}
		return array;
	}

	private boolean getPrefBoolean(String key, boolean defValue) {
		if (mTrayCache.containsKey(key)) {
			return (Boolean) mTrayCache.get(key);
		}
		// The first read goes to the store and caches the result, default included, so a later
		// call with a different defValue still returns the first cached value.
		Boolean found = getBoolean(key, defValue);
		mTrayCache.put(key, found);
		return found;
	}

	private int getPrefInt(String key, int defValue) {
		if (mTrayCache.containsKey(key)) {
			return (Integer) mTrayCache.get(key);
		}
		Integer found = getInt(key, defValue);
		mTrayCache.put(key, found);
		return found;
	}

	private long getPrefLong(String key, long defValue) {
		if (mTrayCache.containsKey(key)) {
			return (Long) mTrayCache.get(key);
		}
		Long found = getLong(key, defValue);
		mTrayCache.put(key, found);
		return found;
	}

	/**
	 * Parses the stored JSON with Gson into cls; when nothing is stored, null is cached and
	 * returned until a set or wipeCache. The cached instance is shared, so changing it changes
	 * what later calls return.
	 */
	private <T> T getPrefObj(String key, Class<T> cls) {
		if (mTrayCache.containsKey(key)) {
			@SuppressWarnings("unchecked")
			T found = (T) mTrayCache.get(key);
			return found;
		}
		T obj = null;
		String json = getString(key, null);
		if (json != null) {
			Gson gson = new Gson();
			obj = gson.fromJson(json, cls);
		}
		mTrayCache.put(key, obj);
		return obj;
	}

	private String getPrefString(String key, String defValue) {
		if (mTrayCache.containsKey(key)) {
			return (String) mTrayCache.get(key);
		}
		String found = getString(key, defValue);
		mTrayCache.put(key, found);
		return found;
	}

	private void setPrefInt(String key, int value) {
		mTrayCache.put(key, value);
		put(key, value);
	}

	private void setPrefLong(final String key, final long value) {
		mTrayCache.put(key, value);
		put(key, value);
	}

	/**
	 * The cache keeps the object itself, while the store receives a JSON snapshot taken at this
	 * call.
	 */
	private void setPrefObj(final String key, final Object value) {
		mTrayCache.put(key, value);
		Gson gson = new Gson();
		put(key, gson.toJson(value));
	}

	private void setPrefString(final String key, final String value) {
		mTrayCache.put(key, value);
		put(key, value);
	}

	/**
	 * A list of service code and maximum MB pairs, stored as JSON through Gson.
	 */
	public static class MaxValues {
		public static class Vp {
			String hddServiceCode;
			int maxMB;
		}

		List<Vp> values = new LinkedList<Vp>();

		private MaxValues() {
		}

		/**
		 * Returns the first entry matching the code, or -1 when none does; an entry whose code is
		 * null makes equals throw NullPointerException.
		 */
		public int getMaxValue(String hddServiceCode) {
			for (Vp e : values) {
				if (e.hddServiceCode.equals(hddServiceCode))
					return e.maxMB;
			}
			return -1;
		}

		/**
		 * Appends without replacing, so adding a code twice leaves the earlier entry as the one
		 * getMaxValue finds.
		 */
		public void put(String hddServiceCode, int maxMB) {
			Vp e = new Vp();
			e.hddServiceCode = hddServiceCode;
			e.maxMB = maxMB;
			values.add(e);
		}
	}

	public Pref(Context ctx) {
		// The store is named after the package, separate from the "<package>_preferences" file
		// used by onCreate and setNotificationPolicy.
		super(new AndroidPrefStore(ctx, ctx.getPackageName()));
		mAccessToken = null;
	}

	/**
	 * When no maximums are stored, this falls back to twice the plan's monthly allowance; when
	 * some are stored but the code is missing, it returns -1.
	 */
	public int getCouponMaxMB(String hddServiceCode, String plan) {
		MaxValues obj = getPrefObj("pref_coupon_max_values",
				MaxValues.class);
		if (obj == null)
			return 2 * MioponAPI.getMonthlyAllowanceMegaBytes(plan);
		return obj.getMaxValue(hddServiceCode);
	}

	/**
	 * Any exception during the read yields 0.
	 */
	public int getCouponOffsetDate() {
		int offsetDate = 0;
		try {
			offsetDate = getPrefInt("pref_coupon_offset_date", 0);
		} catch (Exception e) {
			offsetDate = 0;
		}
		return offsetDate;
	}

	public int getCouponOffsetValue() {
		int offset = 0;
		try {
			offset = getPrefInt("pref_coupon_offset_value", 0);
		} catch (Exception e) {
			offset = 0;
		}
		return offset;
	}

	public Credentials getCredentials() {
		return Credentials.from(getPrefString("pref_mc", null));
	}

	/**
	 * Returns null unless both codes are stored.
	 */
	public MioponAPI.ServiceCodes getDefaultServiceCodes() {
		MioponAPI.ServiceCodes services = new MioponAPI.ServiceCodes();
		services.hdd = getPrefString("pref_default_hdd", null);
		services.hdo = getPrefString("pref_default_hdo", null);

		if (services.hdd == null || services.hdo == null)
			return null;
		return services;
	}

	/**
	 * Reports false whenever the service is disabled, whatever the stored flag says.
	 */
	public boolean getIntelligentControlEnabled() {
		if (!isServiceEnabled())
			return false;

		return getPrefBoolean("pref_intelligent_control", false);
	}

	public long getLastCleanupTime() {
		return getPrefLong("pref_last_cleanup_time", 0);
	}

	/**
	 * Returns null when the Wi-Fi-as-3G flag is off; otherwise returns the stored SSID, or "" when
	 * none is stored.
	 */
	public String getMobileAccessPointID() {
		final boolean enabled = getPrefBoolean("pref_wifi_as_3g",
				false);
		if (!enabled)
			return null;
		return getPrefString("pref_target_ssid", "");
	}

	/**
	 * Maps the stored string to 1–4, the inverse of setNotificationPolicy; an unknown string gives
	 * 1, the same as "always".
	 */
	public int getNotificationPolicy() {
		String policyStr = getPrefString(
				"pref_foreground_behavior", "always");
		if (policyStr.equals("always")) {
			return 1;
		} else if (policyStr.equals("hide_on_wifi")) {
			return 2;
		} else if (policyStr.equals("conditional")) {
			return 3;
		} else if (policyStr.equals("hidden")) {
			return 4;
		}
		return 1;
	}

	public String getPrimaryPhoneNumber() {
		String phone = getPrefString("pref_primary_card", null);
		// Only strings made wholly of digits pass: "09012345678" is returned, while "090-1234",
		// "+81..." and "" give null.
		if (phone != null && phone.matches("\\d+"))
			return phone;
		return null;
	}

	public int getQuotaDefaultBytes() {
		return getPrefInt("pref_quota_default", 100);
	}

	/**
	 * Reads straight from the store, bypassing the cache. Stored values below 10 are raised to 10,
	 * so a stored 5 yields 10.
	 */
	public int getTrafficMonitorIntervalSecs() {
		int interval = 30;
		try {
			interval = getInt("pref_traffic_monitor_interval", 30);
		} catch (Exception e) {
			interval = 30;
		}
		return Math.max(interval, 10);
	}

	public long getTrafficMonitorResetAt() {
		return getLong("pref_traffic_monitor_reset_counter", 0);
	}

	/**
	 * Returns the later of the last reset time and 12 AM today: a reset made yesterday gives
	 * today's midnight.
	 */
	public Date getTrafficMonitorStartAt() {
		final Date last = new Date(getTrafficMonitorResetAt());
		final Date today = AppUtils.get12AMToday();
		if (last.after(today)) {
			return last;
		}
		return today;
	}

	/**
	 * The interval is stored as a string; an empty or non-numeric value makes Integer.valueOf
	 * throw, which gives 60.
	 */
	public int getUpdateIntervalMinutes() {
		int interval = 60;
		try {
			final String str = getPrefString("pref_update_interval", "");
			interval = Integer.valueOf(str);
		} catch (Exception e) {
			interval = 60;
		}
		return interval;
	}

	public boolean isServiceEnabled() {
		return getPrefBoolean("pref_foreground_service", true);
	}

	/**
	 * Both flags must be true; the traffic monitor flag is read from the store without caching.
	 */
	public boolean isTrafficMonitorEnabled() {
		return isServiceEnabled()
				& getBoolean("pref_traffic_monitor_enabled", false);
	}

	/**
	 * Besides the token, this stores its expiry value and the current time as the update date.
	 */
	public void registerAccessToken(String token, long expires) {
		mAccessToken = token;
		setPrefLong("pref_access_token_expires_in", expires);
		setPrefLong("pref_access_token_update_date",
				System.currentTimeMillis());
		setPrefString("pref_access_token", token);
	}

	/**
	 * Stores an empty string rather than removing the key.
	 */
	public void renounceCredentials() {
		setPrefString("pref_mc", "");
	}

	public void setCouponOffset(int dataOffset, int dateOfNewMonth) {
		setPrefInt("pref_coupon_offset_value", dataOffset);
		setPrefInt("pref_coupon_offset_date", dateOfNewMonth);
	}

	public void setCredentials(Credentials credentials) {
		setPrefString("pref_mc", credentials.stringify());
	}

	public void setDefaultServiceCodes(final MioponAPI.ServiceCodes services) {
		setPrefString("pref_default_hdo", services.hdo);
		setPrefString("pref_default_hdd", services.hdd);
	}

	public void setLastCleanupTime(long millis) {
		setPrefLong("pref_last_cleanup_time", millis);
	}

	/**
	 * policy must be 1 to 4, since it indexes stored[policy - 1]; any other value throws
	 * ArrayIndexOutOfBoundsException before anything is written.
	 */
	public void setNotificationPolicy(int policy) {
		final String[] stored = { "always", "hide_on_wifi", "conditional",
				"hidden" };
		// Written through the cache, so getNotificationPolicy reads the new value at once.
		setPrefString("pref_foreground_behavior", stored[policy - 1]);

		// Also write the value into the default shared preferences.
		Context ctx = getContext();
		// This is the same file onCreate imports from. apply() commits asynchronously.
		SharedPreferences pref = ctx.getSharedPreferences(
				ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("pref_foreground_behavior",
				stored[policy - 1]);
		edit.apply();
	}

	public void setQuotaDefaultBytes(final int bytes) {
		setPrefInt("pref_quota_default", bytes);
	}
	
	public void setTrafficMonitorResetAt(final long millis) {
		setPrefLong("pref_traffic_monitor_reset_counter", millis);
	}

	public void updateCouponMaxMB(MioponAPI.CouponResponse coupons, long updateTime) {
		// For each service code, the max value is the larger of twice the
		// monthly allowance (or the largest bundle coupon) and the current
		// coupon total. The previously stored max value is kept only when it
		// was stored in the same month and is not smaller.

		long lastUpdateTime = getPrefLong(
				"pref_coupon_max_values_update_time", -1);
		// Previously stored maximums; null when none have been stored.
		MaxValues max = getPrefObj("pref_coupon_max_values",
				MaxValues.class);
		boolean canApplyOld = false;
		{
			// Months are compared as year * 12 + month, so the same month in a different year
			// gives a different index and does not match.
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(updateTime);
			int m1 = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
			cal.setTimeInMillis(lastUpdateTime);
			int m0 = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
			if (m0 == m1)
				canApplyOld = true;
		}

		MaxValues newMax = new MaxValues();
		// allowMax starts at the plan's allowance, is raised to the largest bundle volume, and is
		// then doubled. For example, an allowance of 3000 and a bundle of 5000 give 10000; a
		// coupon total of 12000 would then raise it to 12000.
		for (MioponAPI.CouponInfo coupon : coupons.couponInfo) {
			int allowMax = MioponAPI.getMonthlyAllowanceMegaBytes(coupon.plan);
			if (coupon.coupon != null) {
				for (MioponAPI.Coupon coup : coupon.coupon) {
					if (coup.type != null) {
						if (coup.type.equals("bundle")) {
							if (coup.volume > allowMax) {
								allowMax = coup.volume;
							}
						}
					}
				}
			}
			allowMax *= 2;

			int totalMax = 0;
			// If the data-share total throws InvalidServiceCodeException, the coupon's own total
			// is used instead.
			try {
				totalMax = MioponAPI.getCouponTotalMBWithDataShare(coupons,
						coupon.hddServiceCode);
			} catch (MioponAPI.InvalidServiceCodeException e) {
				totalMax = coupon.getCouponTotalMB();
			}
			if (totalMax > allowMax)
				allowMax = totalMax;

			int oldMax = -1;
			if (max != null)
				oldMax = max.getMaxValue(coupon.hddServiceCode);
			// A missing old value (-1) is always replaced; an old value survives only within the
			// same month and only when it is not below the new one.
			if (!canApplyOld || oldMax < allowMax)
				newMax.put(coupon.hddServiceCode, allowMax);
			else
				newMax.put(coupon.hddServiceCode, oldMax);
		}

		// The new list replaces the stored one entirely, so service codes absent from this
		// response are dropped.
		setPrefObj("pref_coupon_max_values", newMax);
		setPrefLong("pref_coupon_max_values_update_time",
				updateTime);
	}

	@Override
	public void onCreate(int versionCode) {
		// Import preferences
		String name = getContext().getPackageName() + "_preferences";
		PrefImport[] imports = getImportArray(getContext(), name);
		migrate(imports);
	}

	/**
	 * onPostMigrate(Object) casts its argument to MigrationRecord and passes it to the typed
	 * overload, which does nothing here; subclasses override that overload.
	 */
	public static class MySharedPreferencesImport extends PrefImport {
		public MySharedPreferencesImport(Context ctx, String name,
				String srcKey, String destKey) {
			super(ctx, name, srcKey, destKey);
		}

		@Override
		public void onPostMigrate(Object obj) {
			MigrationRecord rec = (MigrationRecord) obj;
			onPostMigrate(rec);
		}

		public void onPostMigrate(MigrationRecord rec) {
		}
	}

	/**
	 * After this, every cached getter reads the store again on its next call.
	 */
	public void wipeCache() {
		mAccessToken = null;
		mTrayCache.clear();
	}
}
