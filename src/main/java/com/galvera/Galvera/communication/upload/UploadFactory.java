package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.session.Session;

public final class UploadFactory {
	// the upload state of a session
	public static Upload create(Session session) {
		// Each call gives a new Upload, never one shared between sessions.
		return new Upload();
	}
}
