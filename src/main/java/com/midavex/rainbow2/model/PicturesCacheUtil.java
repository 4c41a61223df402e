package com.midavex.rainbow2.model;

import android.content.Context;

import java.io.File;

/**
 * Files in the external cache directory, where a camera app can write, or the internal one when
 * there is no external storage.
 */
public class PicturesCacheUtil {

	public static File getFile(Context context, String name) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return new File(dir, name);
	}

	public static boolean deleteFile(Context context, String name) {
		return getFile(context, name).delete();
	}
}
