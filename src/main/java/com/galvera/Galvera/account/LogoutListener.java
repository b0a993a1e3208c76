package com.galvera.Galvera.account;

// returns true to be removed from the listeners
public interface LogoutListener {
	/**
	 * The session given is the one that was just logged out.
	 */
	boolean onLogout(Session session);
}
