/*
 * Receives a FileRequest's result on the main thread: the produced file's path, or the reason
 * producing it failed.
 */
package com.galvera.Galvera.session;

public interface FileCallback {
	void onReady(MediaKind kind, String path);

	void onFailed(MediaKind kind, Exception reason);
}
