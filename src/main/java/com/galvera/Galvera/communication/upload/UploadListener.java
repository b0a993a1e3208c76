/*
 * Callbacks for an upload's course: session-level events receive the whole Upload, item-level ones
 * the single UploadItem, and the failure callbacks also carry the exception.
 */
package com.galvera.Galvera.communication.upload;

public interface UploadListener {
	void onUploadSessionReceived(Upload upload);

	void onUploadStarted(Upload upload);

	void onUploadProgress(Upload upload);

	void onUploadCompleted(Upload upload);

	void onUploadFailed(Upload upload, Exception error);

	void onItemUploadProgress(UploadItem item);

	void onItemUploadCompleted(UploadItem item);

	void onItemUploadFailed(UploadItem item, Exception error);
}
