/*
 * Stand-in for Google Play's APK expansion downloader library: the service an
 * app extends to download its expansion files. Its licence check refuses, so
 * it downloads nothing.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
