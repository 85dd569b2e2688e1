/*
 * Keeps report records in one SQLite table through a process-wide singleton bound to the
 * application context. Reads by key and type come back in id order, oldest first, and carry the
 * row ids that delete later matches. The counts and the distinct key list let callers decide what
 * to load.
 */
package com.ju.lib.datareport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 汇报记录的持久化
 */
class ReportDatabase extends SQLiteOpenHelper {
	private static final String TABLE = "report";

	private static final String ID = "_id";

	private static final String KEY = "key";

	private static final String TYPE = "type";

	private static final String EVENT_CODE = "event_code";

	private static final String DATA = "data";

	private static final String TIME = "time";

	private static ReportDatabase INSTANCE;

	/**
	 * Synchronized so that two threads making the first call at once cannot build two helpers over
	 * the same file.
	 */
	static synchronized ReportDatabase getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new ReportDatabase(context.getApplicationContext());
		}
		return INSTANCE;
	}

	private ReportDatabase(Context context) {
		super(context, "report.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// query reads the columns by index 0 to 5 in this order, so a new column belongs after
		// time, or those reads must change.
		db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY + " TEXT, "
				+ TYPE + " INTEGER, " + EVENT_CODE + " TEXT, " + DATA + " TEXT, " + TIME + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * @return 行号，失败时不大于0
	 */
	long insert(ReportBean bean) {
		ContentValues values = new ContentValues();
		values.put(KEY, bean.getKey());
		values.put(TYPE, bean.getType());
		values.put(EVENT_CODE, bean.getEventCode());
		values.put(DATA, bean.getData());
		values.put(TIME, bean.getTime());
		// Returns -1 when the row cannot be written; the bean's own id is ignored and the table
		// assigns a new one.
		return getWritableDatabase().insert(TABLE, null, values);
	}

	long getCount(String key, int type) {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, KEY + " = ? AND " + TYPE + " = ?",
				new String[] { key, String.valueOf(type) });
	}

	long getCount(int type) {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, TYPE + " = ?",
				new String[] { String.valueOf(type) });
	}

	/**
	 * 最早的count条记录
	 */
	List<ReportBean> query(String key, int type, int count) {
		return query(key, type, String.valueOf(count));
	}

	List<ReportBean> query(String key, int type) {
		return query(key, type, null);
	}

	private List<ReportBean> query(String key, int type, String limit) {
		List<ReportBean> beans = new ArrayList<ReportBean>();
		// Ordering by _id gives insertion order, so a limit keeps the oldest rows. A count of 0
		// yields no rows, a null limit yields all rows, and a negative count is rejected by the
		// query builder's LIMIT check.
		Cursor cursor = getReadableDatabase().query(TABLE, null, KEY + " = ? AND " + TYPE + " = ?",
				new String[] { key, String.valueOf(type) }, null, null, ID, limit);
		try {
			while (cursor.moveToNext()) {
				beans.add(new ReportBean(cursor.getLong(0), cursor.getString(1), cursor.getInt(2),
						cursor.getString(3), cursor.getString(4), cursor.getLong(5)));
			}
		} finally {
			cursor.close();
		}
		return beans;
	}

	/**
	 * 有type类型记录的key
	 */
	List<String> getKeys(int type) {
		List<String> keys = new ArrayList<String>();
		Cursor cursor = getReadableDatabase().query(true, TABLE, new String[] { KEY }, TYPE + " = ?",
				new String[] { String.valueOf(type) }, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				keys.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return keys;
	}

	int delete(List<ReportBean> beans) {
		int num = 0;
		for (ReportBean bean : beans) {
			// Runs one DELETE per bean by id, so a bean never stored or already removed adds 0;
			// for two beans whose rows include one already gone, the result is 1.
			num += getWritableDatabase().delete(TABLE, ID + " = ?", new String[] { String.valueOf(bean.getId()) });
		}
		return num;
	}

	/**
	 * 删除事件码不在tags中的记录
	 */
	void filter(Collection<String> tags) {
		StringBuilder args = new StringBuilder();
		for (int i = 0; i < tags.size(); i += 1) {
			// Builds one placeholder per tag, e.g. three tags give "?, ?, ?". While there is at
			// least one tag, rows with a null event code are kept. No tags gives NOT IN (), which
			// SQLite treats as true, so every row is removed.
			args.append(i == 0 ? "?" : ", ?");
		}
		getWritableDatabase().delete(TABLE, EVENT_CODE + " NOT IN (" + args + ")", tags.toArray(new String[0]));
	}

	void filter(String key, int type) {
		getWritableDatabase().delete(TABLE, KEY + " = ? AND " + TYPE + " = ?", new String[] { key, String.valueOf(type) });
	}
}
