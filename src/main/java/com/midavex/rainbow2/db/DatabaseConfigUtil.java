/*
 * Standalone main that has OrmLite write a table config file named ormlite_config.txt describing
 * the UserData and Clinic entity classes.
 */
package com.midavex.rainbow2.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {
	private static final Class<?>[] classes = new Class[] {
		UserData.class,
		Clinic.class
	};

	public static void main(String[] args) throws IOException, SQLException {
		writeConfigFile("ormlite_config.txt", classes);
	}
	
}
