/*
 * Base for classes that map one object to rows of one SQLite table. Subclasses supply the table
 * name, columns and sort order, and convert to and from ContentValues and Cursor. The static
 * loadFrom runs a one-row query and reads that row into the given object.
 */
package com.lorrator.miomix.dataset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

abstract class DatabaseColumns implements BaseColumns {
	public DatabaseColumns() {
	}

	public abstract ContentValues getContentValues();

	public abstract void loadFrom(Cursor cursor);

	public abstract String orderBy();

	public abstract String[] projection();

	public abstract String tableName();

	public static <T extends DatabaseColumns> T loadFrom(T columnsObject, SQLiteDatabase db, String selection, String[] selectionArgs) {
		Cursor cursor = columnsObject.select(db, selection, selectionArgs);
		// With no matching row the object is returned unchanged, so callers see its default field
		// values.
		if (cursor.moveToNext()) {
			columnsObject.loadFrom(cursor);
		}
		cursor.close();
		return columnsObject;
	}

	public static <T extends DatabaseColumns> T loadFrom(T columnsObject, SQLiteDatabase db) {
		return loadFrom(columnsObject, db, null, null);
	}

	public void insert(SQLiteDatabase db) {
		ContentValues newValues = getContentValues();
		db.insert(tableName(), null, newValues);
	}

	public Cursor select(SQLiteDatabase db, String selection, String[] selectionArgs) {
		// The limit "1" together with orderBy returns only the first row in the subclass order,
		// for example the newest row under "Time DESC".
		return db.query(tableName(), projection(), selection, selectionArgs, null, null, orderBy(), "1");
	}

	public void update1(SQLiteDatabase db) {
		ContentValues newValues = getContentValues();
		int rowCount = db.update(tableName(), getContentValues(), null, null);
		// Whether the update touched no rows or many, the table ends up holding these values as
		// its only row.
		if (rowCount == 0) {
			db.insert(tableName(), null, newValues);
		} else if (rowCount >= 1) {
			db.delete(tableName(), null, null);
			db.insert(tableName(), null, getContentValues());
		}
	}
}
