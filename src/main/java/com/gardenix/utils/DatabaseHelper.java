/*
 * Opens a SQLite file and makes one table match a list of columns. It reads the table's current
 * column names, then either creates the whole table or adds only the columns that are missing;
 * existing columns are never changed or removed.
 */
package com.gardenix.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 打开(没有时创建)SQLite 数据库文件，并保证表 tableName 有 columns 中的每一列：表不存在时建表，
 * 已有的表(如旧版本的库)缺哪列就补哪列。
 */
public class DatabaseHelper {

	/**
	 * @param columns 列名与类型，如 ("msgid", "varchar")
	 * @return 打开的数据库；出错时抛出 SQLiteException
	 */
	public static SQLiteDatabase openOrCreateDatabase(String path, String tableName, ArrayList<Pair<String, String>> columns) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		HashSet<String> existing = new HashSet<String>();
		// table_info returns one row per column and no rows when the table does not exist, which
		// is how a missing table is detected.
		Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + tableName + "\")", null);
		try {
			int nameIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				// Names are lower-cased so that a column differing only in case, which SQLite
				// treats as the same name, is not added a second time.
				existing.add(cursor.getString(nameIndex).toLowerCase());
			}
		} finally {
			cursor.close();
		}
		if (existing.isEmpty()) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + tableName + "\" (");
			for (int i = 0; i < columns.size(); i++) {
				if (i > 0) sql.append(", ");
				sql.append('"').append(columns.get(i).first).append("\" ").append(columns.get(i).second);
			}
			sql.append(')');
			db.execSQL(sql.toString());
		} else {
			for (Pair<String, String> column : columns) {
				if (!existing.contains(column.first.toLowerCase())) {
					db.execSQL("ALTER TABLE \"" + tableName + "\" ADD COLUMN \"" + column.first + "\" " + column.second);
				}
			}
		}
		return db;
	}
}
