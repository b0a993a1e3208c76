package com.galvera.Galvera.core;

import org.json.JSONObject;

// the player's profile, as the service's /me answers it
public final class UserProfile {
	private final JSONObject json;

	public UserProfile(JSONObject json) {
		this.json = json;
	}

	public JSONObject toJson() {
		return json;
	}
}
