package com.galvera.Galvera.config;

// the game's client registration with the Galvera service
public final class Credentials {
	public static final String CLIENT_ID = "drasavio";
	public static final String CLIENT_SECRET = "drasavio-client-secret";
	/**
	 * A custom scheme, so the web view's client must catch the redirect rather than load it.
	 */
	public static final String REDIRECT_URI = "x-galvera://auth";
}
