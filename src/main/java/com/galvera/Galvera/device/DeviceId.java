/*
 * Returns a random UUID string made on the first call and stored under the id key of a private
 * preferences file, so later calls, even after a restart, return the same value.
 */
package com.galvera.Galvera.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvera.Galvera.communication.AppContext;

import java.util.UUID;

public final class DeviceId {
	// made once for this install and kept in its preferences
	public static synchronized String getId() {
		SharedPreferences spref = AppContext.getContext().getSharedPreferences(
				"GalveraDevicePrefsFile", Context.MODE_PRIVATE);
		String id = spref.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes before returning, and the method lock keeps two threads from making
			// different ids.
			spref.edit().putString("id", id).commit();
		}
		return id;
	}
}
