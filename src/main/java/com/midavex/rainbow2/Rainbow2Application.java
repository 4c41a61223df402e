/*
 * Holds app-wide state: a static instance, server and mail settings, the lazily opened ORM
 * database helper, the first stored user and the chosen display language. onCreate sets instance
 * first so getInstance works, opens the helper, applies the language, then caches the UserData DAO
 * and the first UserData row. The language is an int code kept in shared preferences. The first
 * time, reLoadLanguage picks the code from the device country and saves it through setLanguage,
 * which calls reLoadLanguage again. On later calls it maps the code to a Locale and applies it to
 * the Resources configuration.
 */
package com.midavex.rainbow2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.midavex.rainbow2.db.OrmDataBaseHelper;
import com.midavex.rainbow2.db.UserData;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * 应用入口
 */
public class Rainbow2Application extends Application {
	private static final String url = "http://server.example";
	public static final String SERVICE_NAME_URL = url;
	public static final String DEVICE_REGISTER = url + "/shenghuo/device/newbydeviceid";
	public static final String USERDATA_REGISTER = url + "/shenghuo/user/userdatabydeviceid";
	public static final String FIND_USERDATA_BY_DEVICE_ID = url + "/shenghuo/serach/finduserdatabydeviceid";
	public static final String UPDATE_USERDATA = url + "/shenghuo/user/updateuserdatabydeviceid";
	public static final String QUERY_NEW_UPDATE = url + "/shenghuo/app/query/9/0";
	public static final String UPLOAD_SCORE = url + "/shenghuo/rj/uploadScore";
	public static final String SHARE_REPORT = url + "/shenghuo/rj/share/report";
	/**
	 * Prefix only; MoreInfoActivity appends the device id, period, "sessions" and the date,
	 * separated by slashes.
	 */
	public static final String SCORE_QUERY = url + "/shenghuo/rj/query/9/";
	public static final String RJ_APPID = "9";
	public static final String EMAIL_SERVER_HOST = "smtp.exmail.qq.com";
	public static final String EMAIL_SERVER_PORT = "465";
	public static final String EMAIL_FROM_ADDRESS = "sender@mail.example";
	public static final String EMAIL_USERNAME = "sender@mail.example";
	public static final String EMAIL_PASSWORD = "YOUR_EMAIL_PASSWORD";
	public static final String EMAIL_TO_ADDRESS = "feedback@mail.example";
	public static final String EMAIL_TO_ADDRESS_CN = "sales@mail.example";
	public static final boolean EMAIL_VALIDATE = true;
	public static final boolean SSL_MODE = true;

	public static final String MUSIC_ON = "music_on";

	public static final String PREFERENCES_NAME = "myPreferences";
	public static final String PREFERENCE_LANGUAGE = "language";

	/**
	 * Codes stored under PREFERENCE_LANGUAGE; reLoadLanguage turns each into a Locale.
	 */
	public static final int SIMPLE_CHINESE = 0;
	public static final int TRADITIONAL_CHINESE = 1;
	public static final int ENGLISH = 2;
	public static final int FRANCE = 3;
	public static final int SPANISH = 4;
	public static final int KOREAN = 5;

	/**
	 * Null until onCreate runs.
	 */
	private static Rainbow2Application instance;
	private Resources resources;
	private SharedPreferences mPreferences;
	private Configuration config;
	private DisplayMetrics dm;
	/**
	 * Opened on the first getDBHelper call and cleared by closeHelper, so the next getDBHelper
	 * opens it again.
	 */
	private OrmDataBaseHelper databaseHelper = null;
	/**
	 * Stays null if getDao throws in onCreate.
	 */
	private Dao<UserData, Integer> userDao;
	/**
	 * First stored row at startup, replaced by updateUser; null when the table is empty.
	 */
	private UserData user;

	public static Rainbow2Application getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		getDBHelper();
		// Set application language
		reLoadLanguage();
		try {
			userDao = getDBHelper().getDao(UserData.class);
			List<UserData> users = userDao.queryForAll();
			if (users != null && users.size() != 0)
				user = users.get(0);
		} catch (SQLException e) {			
			e.printStackTrace();
		}
	}

	public OrmDataBaseHelper getDBHelper() {
		// Lazy, so any caller gets a helper, even after closeHelper has run.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					OrmDataBaseHelper.class);
		}
		return databaseHelper;
	}

	public Dao<UserData, Integer> getUserDao() {
		return userDao;
	}

	public void closeHelper() {
		if (databaseHelper != null) {
			// Releases the helper taken with getHelper; nulling the field makes the next
			// getDBHelper acquire a new one.
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	public void updateUser(UserData user) throws SQLException {
		// The cached user is set before the write, so if update throws the cache still holds the
		// new value.
		this.user = user;
		userDao.update(user);
	}

	public SharedPreferences getPreferences() {
		if (mPreferences == null)
			mPreferences = this.getSharedPreferences(PREFERENCES_NAME,
					Context.MODE_PRIVATE);
		return mPreferences;
	}

	public void setLanguage(int language) {
		// commit writes synchronously, so the reload below reads the new code.
		getPreferences().edit().putInt(PREFERENCE_LANGUAGE, language).commit();
		// Set application language
		reLoadLanguage();
	}

	public int getLanguage() {
		// -1 means no language has been chosen yet.
		return getPreferences().getInt(PREFERENCE_LANGUAGE, -1);
	}

	public void reLoadLanguage() {
		resources = getResources();
		config = resources.getConfiguration();
		dm = resources.getDisplayMetrics();
		int language = getLanguage();
		// First run: the device country picks the code, for example "TW" gives TRADITIONAL_CHINESE
		// and any country not listed gives ENGLISH. setLanguage stores it and re-enters this
		// method, which then takes the else branch and applies the locale.
		if (language == -1) {
			String country = config.locale.getCountry();
			if (country.equals(Locale.CHINA.getCountry())) {
				language = SIMPLE_CHINESE;
			} else if (country.equals(Locale.TAIWAN.getCountry())) {
				language = TRADITIONAL_CHINESE;
			} else if (country.equals("ES")) {
				language = SPANISH;
			} else if (country.equals(Locale.FRANCE.getCountry())) {
				language = FRANCE;
			} else if (country.equals(Locale.KOREA.getCountry())) {
				language = KOREAN;
			} else {
				language = ENGLISH;
			}
			setLanguage(language);
		} else {
			switch (language) {
			case SIMPLE_CHINESE:
				config.locale = Locale.SIMPLIFIED_CHINESE;
				break;
			case TRADITIONAL_CHINESE:
				config.locale = Locale.TRADITIONAL_CHINESE;
				break;
			case FRANCE:
				config.locale = Locale.FRENCH;
				break;
			case SPANISH:
				// Spanish is built from the language tag because Locale has no Spanish constant.
				config.locale = new Locale("es");
				break;
			case KOREAN:
				config.locale = Locale.KOREAN;
				break;
			// ENGLISH and any unknown stored code both fall back to English.
			default:
				config.locale = Locale.ENGLISH;
				break;
			}
		}
		// Pushes the chosen locale into this application's Resources, so strings loaded through
		// them use that language.
		resources.updateConfiguration(config, dm);
	}

}
