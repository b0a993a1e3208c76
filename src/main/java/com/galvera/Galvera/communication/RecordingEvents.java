package com.galvera.Galvera.communication;

import com.galvera.Galvera.device.Log2;

public final class RecordingEvents {
	// a stopped session holds a usable recording
	public static void recordingAvailable() {
		Log2.log("Recording available");
		GalveraNativeBridge.setBoolean("recording-available", true);
	}
}
