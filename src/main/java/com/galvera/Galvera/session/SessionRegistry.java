/*
 * Keeps every live Session by id in static state and tracks the current session and the last
 * closed one. loadFromDisk() rebuilds sessions from the subdirectories of the root directory.
 * createNew() closes the current session, cleans the previous one unless it persists, and
 * registers a fresh one. Each registered session gets a proxy listener that moves current to last
 * on close, plus every registry-level listener added through addListener().
 */
package com.galvera.Galvera.session;

import com.galvera.Galvera.device.Log2;
import com.galvera.Galvera.storage.FileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public final class SessionRegistry {
	private static Session current;
	private static Session last;
	private static HashMap<String, Session> sessionsById = new HashMap<String, Session>();
	private static ArrayList<SessionListener> listeners = new ArrayList<SessionListener>();

	public static Session get(String id) {
		return sessionsById.get(id);
	}

	/**
	 * Allocates a new path in the current session, or in the last closed one when none is open.
	 */
	public static String currentFilePath(MediaKind kind) {
		return getCurrentOrLast().newFilePath(kind, 0);
	}

	public static void loadFromDisk() {
		int loaded = 0;
		int cleaned = 0;

		// create app files directory, if it hasn't been created yet
		FileStore.createDirectory(FileStore.getRootDirectory());

		File rootDir = new File(FileStore.getRootDirectory());

		if (rootDir.exists() && rootDir.isDirectory()) {
			// iterate trough existing session directories, and try to restore
			// their data if found
			File[] files = rootDir.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					Log2.log("Loading session " + file.getName() + " from file system");
					Session session = new Session(file.getName());
					// A directory whose data.json was parsed ends up cleaned by the Session
					// constructor and is only counted.
					if (!session.cleaned) {
						register(session);
						++loaded;
					} else {
						++cleaned;
					}
				}
			}
		}

		Log2.log("Loaded " + loaded + " and cleaned " + cleaned + " sessions from file system");
	}

	public static void addListener(SessionListener sl) {
		listeners.add(sl);
		for (Session session : getSortedSessions()) {
			session.addListener(sl);
		}
	}

	protected static String getDirectory() {
		return FileStore.getRootDirectory();
	}

	private static void register(Session session) {
		// use a proxy to keep track of cleanups
		session.addListener(new SessionListener() {
			@Override
			public void onUpdate(Session session) {
			}

			@Override
			public void onOpen(Session session) {
			}

			@Override
			public void onRecordingStopped(Session session) {
			}

			@Override
			public void onRecordingStarted(Session session) {
			}

			@Override
			public void onClose(Session session) {
				if (session == SessionRegistry.current) {
					SessionRegistry.last = SessionRegistry.current;
					SessionRegistry.current = null;
				}
			}

			@Override
			public void onClean(Session session) {
				SessionRegistry.sessionsById.remove(SessionRegistry.last.id);
			}
		});

		for (SessionListener listener : listeners) {
			session.addListener(listener);
		}
		sessionsById.put(session.id, session);
	}

	public static void removeListener(SessionListener sl) {
		listeners.remove(sl);
		for (Session session : getSortedSessions()) {
			session.listeners.remove(sl);
		}
	}

	public static Session getCurrent() {
		return current;
	}

	public static Session getCurrentOrLast() {
		return current != null ? current : last;
	}

	public static Session createNew() {
		if (current != null) {
			current.close();
		}
		// current.close() above has just moved the old session into last through the proxy, so a
		// non-persisting previous session is deleted here and its onClean removes it from
		// sessionsById.
		if (last != null && !last.persist) {
			last.clean();
		}

		Session session = new Session();
		register(session);
		current = session;

		// onOpen is sent only to the registry-level listeners, directly rather than through the
		// session.
		for (SessionListener listener : listeners) {
			listener.onOpen(session);
		}

		return session;
	}

	public static ArrayList<Session> getSortedSessions() {
		ArrayList<Session> list = new ArrayList<Session>(sessionsById.values());
		// Oldest first by created; equal times compare as 0.
		Collections.sort(list, new Comparator<Session>() {
			@Override
			public int compare(Session s1, Session s2) {
				return s1.created.before(s2.created) ? -1 : (s2.created
						.before(s1.created) ? 1 : 0);
			}
		});
		return list;
	}
}
