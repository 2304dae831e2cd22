/*
 * Holds one row of the Quota table: a start time, a byte limit and a daily flag. Rows are loaded
 * through DatabaseColumns with the newest start time first.
 */
package com.lorrator.miomix.dataset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrator.miomix.AppUtils;

import java.io.Serializable;
import java.util.Date;

public class Quota extends DatabaseColumns implements Serializable {

	/**
	 * Its -1 bytes make isEnabled return false.
	 */
	public static final Quota DISABLED = new Quota(-1, false);

	private static final String[] PROJECTION = { "Since", "Bytes",
			"DailySince" };

	private Date since;
	private long bytes = -1;
	private boolean daily;

	private Quota() {
	}

	public Quota(int bytes, boolean daily) {
		this(AppUtils.now(), bytes, daily);
	}

	public Quota(Date date, int bytes, boolean daily) {
		this.since = date;
		this.bytes = bytes;
		this.daily = daily;
	}

	public static Quota loadFrom(SQLiteDatabase db) {
		return DatabaseColumns.loadFrom(new Quota(), db);
	}

	public long getBytes() {
		return bytes;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("Since", since.getTime());
		values.put("Bytes", bytes);
		values.put("DailySince", daily ? 1 : 0);
		return values;
	}

	/**
	 * For a daily quota, returns the later of 12 AM today and the stored start, so the effective
	 * start moves forward each day.
	 */
	public Date getSince() {
		if (this.isDaily()) {
			Date resetAt = AppUtils.get12AMToday();
			if (resetAt.after(since))
				return resetAt;
			else
				return since;
		} else
			return since;
	}

	public boolean isDaily() {
		return daily;
	}

	public boolean isEnabled() {
		// Zero or negative limits count as disabled.
		return bytes > 0;
	}

	@Override
	public String orderBy() {
		return "Since DESC";
	}

	@Override
	public String[] projection() {
		return PROJECTION;
	}

	@Override
	public void loadFrom(Cursor result) {
		// The column indexes follow the order of PROJECTION: Since, Bytes, DailySince.
		since = new Date(result.getLong(0));
		bytes = result.getLong(1);
		daily = result.getInt(2) != 0;
	}

	@Override
	public String tableName() {
		return "Quota";
	}
}
