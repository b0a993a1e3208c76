/*
 * Receives an ApiRequest's outcome: onSuccess or onError, called on the main thread once the
 * request ends.
 */
package com.galvera.Galvera.communication.api;

public interface ApiCallback {
	void onProgress(long sent);

	void onSuccess(Object result);

	void onError(Exception error);
}
