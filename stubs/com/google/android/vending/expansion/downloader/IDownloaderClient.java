/*
 * Stand-in for Google Play's APK expansion downloader library: what a
 * download client is told.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
	int STATE_DOWNLOADING = 4;
	int STATE_COMPLETED = 5;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
