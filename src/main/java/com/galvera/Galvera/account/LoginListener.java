package com.galvera.Galvera.account;

// each method returns true to be removed from the listeners
public interface LoginListener {
	/**
	 * The session is null when nobody could be logged in, as with automatic login off.
	 */
	boolean onLogin(Session session);

	boolean onError(Exception error);
}
