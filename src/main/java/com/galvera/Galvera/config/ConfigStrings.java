package com.galvera.Galvera.config;

import java.util.HashMap;

// the Galvera service's URLs; a Java system property of the same name sets each one
public final class ConfigStrings {
	private static final HashMap<String, String> strings = new HashMap<String, String>();

	static {
		strings.put("kGalveraAppAPIURLKey", "https://api.galvera.com");
		strings.put("kGalveraAccessTokenURLKey", "https://api.galvera.com/oauth/token");
		strings.put("kGalveraAuthURLKey", "https://www.galvera.com/oauth/authorize");
		strings.put("kGalveraAddConnectionURLKey", "https://www.galvera.com/connections/new");
	}

	public static String getString(String key) {
		return System.getProperty(key, strings.get(key));
	}
}
