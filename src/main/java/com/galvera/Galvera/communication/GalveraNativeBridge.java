/*
 * Keeps a process-wide map of typed settings behind the class lock, so reads and writes from
 * different threads don't interleave. A getter returns the default unless the stored value has its
 * type: setMaxRecordingSecondsLength stores an Integer, so getInt reads it back but getBoolean on
 * that key gives the default.
 */
package com.galvera.Galvera.communication;

import java.util.HashMap;

// settings shared with the game's native side
public final class GalveraNativeBridge {
	private static final HashMap<String, Object> settings = new HashMap<String, Object>();

	public static synchronized boolean getBoolean(String key, boolean defaultValue) {
		Object value = settings.get(key);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	public static synchronized void setBoolean(String key, boolean value) {
		settings.put(key, value);
	}

	public static synchronized int getInt(String key, int defaultValue) {
		Object value = settings.get(key);
		return value instanceof Integer ? (Integer) value : defaultValue;
	}

	// 0 keeps whole recordings
	public static synchronized void setMaxRecordingSecondsLength(int seconds) {
		settings.put("maxRecordingSecondsLength", seconds);
	}
}
