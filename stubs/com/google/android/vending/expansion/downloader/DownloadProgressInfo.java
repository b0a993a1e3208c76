/*
 * Stand-in for Google Play's APK expansion downloader library: a download's
 * progress in bytes.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;

	/**
	 * Unlike the library's constructor, this one takes no time remaining or speed.
	 */
	public DownloadProgressInfo(long overallTotal, long overallProgress) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
	}
}
