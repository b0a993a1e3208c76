/*
 * Writes info and error messages to Android's log under one fixed tag.
 */
package com.galvera.Galvera.device;

import android.util.Log;

public final class Log2 {
	private static final String TAG = "Galvera";

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}
}
