package com.bmob.utils;

import android.util.Log;

/**
 * The library's log, under the tag "Bmob".
 */
public final class BmobLog {

	private static final String TAG = "Bmob";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	/**
	 * The class's simple name goes in front so every entry stays under one tag.
	 */
	public static void i(Class<?> clazz, String msg) {
		Log.i(TAG, clazz.getSimpleName() + ": " + msg);
	}
}
