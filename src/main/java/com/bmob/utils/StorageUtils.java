package com.bmob.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the library may keep its cache.
 */
public final class StorageUtils {

	/**
	 * The app's cache folder on external storage when preferred and mounted, else its internal
	 * cache folder.
	 */
	public static File getCacheDirectory(Context context, boolean preferExternal) {
		File dir = null;
		// getExternalCacheDir can still give null when mounted; then the internal cache is used.
		if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalCacheDir();
		}
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir;
	}

	/**
	 * Prefers external storage; the internal cache remains the fallback.
	 */
	public static File getExternalCacheDirectory(Context context) {
		return getCacheDirectory(context, true);
	}
}
