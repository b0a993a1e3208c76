/*
 * Turns an AuthCallback result into a ConnectCallback report, naming the service in the error
 * message.
 */
package com.galvera.Galvera.account;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.AuthCallback;

final class ConnectRedirectCallback implements AuthCallback {
	private final ConnectCallback callback;
	private final String service;

	public ConnectRedirectCallback(ConnectCallback callback, String service) {
		this.callback = callback;
		this.service = service;
	}

	@Override
	public void onResult(int result, Intent data, Bundle extras) {
		// AuthActivity passes 2 on success, 1 on an error and 0 when Back is pressed; the last two
		// both become onError.
		if (result == 2)
			callback.onConnected();
		else
			callback.onError(new Exception("Connecting " + service + " failed"));
	}
}
