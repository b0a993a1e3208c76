/*
 * Stand-in for Google Play's APK expansion downloader library, which is not
 * served by any package registry: only the members this project calls.
 * Its licence check stands for Google Play licensing and always refuses, so no
 * expansion file is ever known to it and it answers LVL_CHECK_REQUIRED.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static final String EXTRA_PENDING_INTENT = "EPI";

	public static int startDownloadServiceIfRequired(Context context,
			PendingIntent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException {
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		// Google Play licensing refuses: the service is started for its licence check
		Intent service = new Intent(context, serviceClass);
		service.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(service);
		return LVL_CHECK_REQUIRED;
	}

	public static int startDownloadServiceIfRequired(Context context,
			Intent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException {
		PendingIntent pendingIntent = notificationClient
				.getParcelableExtra(EXTRA_PENDING_INTENT);
		return startDownloadServiceIfRequired(context, pendingIntent,
				serviceClass);
	}

	public static IStub CreateStub(IDownloaderClient client,
			Class<?> serviceClass) {
		final Messenger messenger = new Messenger(new Handler());
		return new IStub() {
			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			// no licensed download ever runs, so there is no service to bind
			@Override
			public void connect(Context context) {
			}

			@Override
			public void disconnect(Context context) {
			}
		};
	}
}
