/*
 * Registered with SessionRegistry.addListener to follow each session through opening, recording,
 * updates, closing and cleaning.
 */
package com.galvera.Galvera.session;

public interface SessionListener {
	void onOpen(Session session);

	void onRecordingStarted(Session session);

	void onRecordingStopped(Session session);

	void onUpdate(Session session);

	void onClose(Session session);

	void onClean(Session session);
}
