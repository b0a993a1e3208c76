/*
 * Reaches the running Application through reflection on ActivityThread.currentApplication, so
 * callers need no Context handed in; any failure is logged and null is returned.
 */
package com.galvera.Galvera.communication;

import android.app.Application;
import android.content.Context;

import com.galvera.Galvera.device.Log2;

public final class AppContext {
	// the game's application, as Android's ActivityThread knows it
	public static Context getContext() {
		try {
			return (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null, (Object[]) null);
		} catch (Exception e) {
			Log2.error("No application context: " + e);
			return null;
		}
	}
}
