/*
 * Answers AccountManager.connectService: onConnected on success, or onError with the failure.
 */
package com.galvera.Galvera.account;

public interface ConnectCallback {
	void onConnected();

	void onError(Exception error);
}
