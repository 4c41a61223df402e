/*
 * Opens the app's SQLite database through OrmLite, loading table definitions from the raw
 * ormlite_config resource. It creates both tables on a fresh install and migrates older schema
 * versions step by step.
 */
package com.midavex.rainbow2.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.midavex.rainbow2.R;
import com.midavex.rainbow2.Rainbow2Application;

import java.sql.SQLException;

public class OrmDataBaseHelper extends OrmLiteSqliteOpenHelper {
	public static final int DB_VERSION = 3;
	private static final String DB_NAME = "rainbow2.db";

	public OrmDataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION,R.raw.ormlite_config);
	}
	/**
	 * Uses the application singleton as its context, so this constructor only works once that
	 * singleton exists.
	 */
	public OrmDataBaseHelper() {
		super(Rainbow2Application.getInstance(), DB_NAME, null, DB_VERSION,R.raw.ormlite_config);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db,ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, UserData.class);
			TableUtils.createTable(connectionSource, Clinic.class);
		} catch (SQLException e) {
			// A failed table creation is only printed here, and database creation goes on without
			// that table.
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			Dao<UserData, Integer> dao = Rainbow2Application.getInstance().getDBHelper().getDao(UserData.class);
			// The switch deliberately has no break after case 1, so an upgrade from 1 to 3 creates
			// the clinic table and then adds both columns. From 2 it only adds the columns, and
			// any other old version changes nothing.
			if (newVersion > oldVersion) {
				// version 1 lacks the clinic table; versions 1 and 2 both lack the time columns
				switch (oldVersion) {
				case 1:
					TableUtils.createTable(connectionSource, Clinic.class);
				case 2:
					dao.executeRaw("ALTER TABLE 'user_data' ADD COLUMN activate_time VARCHAR;");
					dao.executeRaw("ALTER TABLE 'user_data' ADD COLUMN change_time VARCHAR;");
					break;
				default:
					break;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// Thrown on, so the upgrade is rolled back and the version stays as it was.
			throw new RuntimeException(e);
		}
	}
	
}
