package com.galvera.Galvera.session;

public interface TrimCallback {
	// kind is the output kind, trimmedPath its new file
	void onTrimmed(MediaKind kind, String trimmedPath);

	void onFailed();
}
