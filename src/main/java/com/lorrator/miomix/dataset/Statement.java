/*
 * Records API facts as rows of the Operation table, each holding a time, a numeric type taken from
 * sClassType, a user-or-service flag and the fact's JSON. fromFact builds a row to store, loadFrom
 * reads the newest row of one type, and getFact parses the JSON lazily and keeps the parsed
 * object.
 */
package com.lorrator.miomix.dataset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrator.utils.MioponAPI;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Statement extends DatabaseColumns implements Serializable {
	public static final String[] PROJECTION = { "Time", "Type", "Value",
			"Content" };

	/**
	 * Lookup uses the exact runtime class, so subclasses are not matched; a class missing from
	 * this map makes getTypeOf throw NullPointerException when the null result is unboxed.
	 */
	private static final Map<Class<? extends MioponAPI.Fact>, Integer> sClassType = new HashMap<Class<? extends MioponAPI.Fact>, Integer>() {
		{
			put(MioponAPI.CouponResponse.class, 3);
			put(MioponAPI.CouponResponseFailure.class, 7);
			put(MioponAPI.PacketResponse.class, 4);
			put(MioponAPI.PacketResponseFailure.class, 8);
			put(MioponAPI.CouponSwitchRequest.class, 2);
			put(DatasetManager.NetworkError.class, 9);
			put(MioponAPI.CouponSwitchFailure.class, 10);
		}
	};

	private MioponAPI.Fact mFact;

	public String content;
	public Date time;
	public int type;
	public int value;

	private Statement() {
	}

	public static Statement fromFact(MioponAPI.Fact fact, boolean user) {
		Statement statement = new Statement();
		statement.time = new Date(System.currentTimeMillis());
		statement.content = fact.toJson();
		statement.type = getTypeOf(fact.getClass());
		// 1 = triggered by the user, 2 = triggered by the service
		statement.value = user ? 1 : 2;
		return statement;
	}

	public static int getTypeOf(final Class<?> cls) {
		return sClassType.get(cls);
	}

	public static Statement loadFrom(SQLiteDatabase db,
			final Class<? extends MioponAPI.Fact> cls) {
		// The selection filters on the numeric type, and orderBy makes the newest matching row the
		// one loaded.
		final String selection = "Type=" + getTypeOf(cls);
		return DatabaseColumns.loadFrom(new Statement(), db, selection, null);
	}

	@Override
	public void loadFrom(Cursor result) {
		time = new Date(result.getLong(0));
		type = result.getInt(1);
		value = result.getInt(2);
		content = result.getString(3);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("Time", time.getTime());
		values.put("Type", type);
		values.put("Value", value);
		values.put("Content", content);
		return values;
	}

	/**
	 * The JSON is parsed again only when the cached fact is not an instance of cls, so asking for
	 * a different class replaces the cached object.
	 */
	public <T extends MioponAPI.Fact> T getFact(Class<T> cls) {
		if (content == null)
			return null;
		if (!cls.isInstance(mFact))
			mFact = MioponAPI.Fact.fromJson(content, cls);
		@SuppressWarnings("unchecked")
		T result = (T) mFact;
		return result;
	}

	public Date getTime() {
		return time;
	}

	public boolean isManual() {
		return value == 1;
	}

	/**
	 * time is set by fromFact and by loadFrom, so a Statement filled in either way is valid.
	 */
	public boolean isValid() {
		return time != null;
	}

	@Override
	public String orderBy() {
		return "Time DESC";
	}

	@Override
	public String[] projection() {
		return PROJECTION;
	}

	@Override
	public String tableName() {
		return "Operation";
	}
}
