/*
 * Holds a logged-in account's profile, access token and granted scopes, and converts it to and
 * from JSON. toJson writes the same profile, access_token and scopes keys that the package-private
 * JSON constructor reads, so a session can be rebuilt from its own output.
 */
package com.galvera.Galvera.account;

import com.galvera.Galvera.core.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// the logged-in account
public final class Session {
	private final UserProfile profile;
	private final String accessToken;
	private final ArrayList<String> scopes;

	public Session(UserProfile profile, String accessToken, ArrayList<String> scopes) {
		this.profile = profile;
		this.accessToken = accessToken;
		this.scopes = scopes;
	}

	/**
	 * Chains to the public constructor with an empty list, then fills that list from the scopes
	 * array; a missing key or a wrong type throws JSONException.
	 */
	Session(JSONObject json) throws JSONException {
		this(new UserProfile(json.getJSONObject("profile")), json.getString("access_token"),
				new ArrayList<String>());
		JSONArray array = json.getJSONArray("scopes");
		for (int i = 0; i < array.length(); i++)
			scopes.add(array.getString(i));
	}

	public UserProfile getProfile() {
		return profile;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("profile", profile.toJson());
			json.put("access_token", accessToken);
			json.put("scopes", new JSONArray(scopes));
		} catch (JSONException e) {
		}
		return json;
	}
}
