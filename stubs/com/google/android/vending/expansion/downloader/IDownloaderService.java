/*
 * Stand-in for Google Play's APK expansion downloader library: the download
 * service as a client sees it.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	void onClientUpdated(Messenger clientMessenger);
}
