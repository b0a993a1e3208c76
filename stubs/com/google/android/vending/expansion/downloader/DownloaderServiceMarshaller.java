/*
 * Stand-in for Google Play's APK expansion downloader library: the proxy that
 * sends a client's messenger to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_CLIENT_UPDATE = 6;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			@Override
			public void onClientUpdated(Messenger client) {
				Message message = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				message.replyTo = client;
				try {
					service.send(message);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
