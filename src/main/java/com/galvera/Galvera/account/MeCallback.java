/*
 * Turns the /me profile response into a Session that holds the access token and an empty scope
 * list. setSession then notifies login listeners and persists that session. Request errors go to
 * the listeners instead.
 */
package com.galvera.Galvera.account;

import com.galvera.Galvera.core.UserProfile;
import com.galvera.Galvera.communication.api.JsonCallbackVerified;

import java.util.ArrayList;

import org.json.JSONObject;

final class MeCallback implements JsonCallbackVerified
{
	final String token;
	public MeCallback(String accessToken)
	{
		this.token = accessToken;
	}

	@Override
	public void onSuccess(Object json) 
	{
		UserProfile profile = new UserProfile((JSONObject)json);
		// The session is assigned here and again inside setSession, and both assignments store the
		// same object.
		AccountManager.session = new Session(profile, token, new ArrayList<String>());
		AccountManager.setSession(AccountManager.session);
	}

	@Override
	public void onProgress(long sent) 
	{
		
	}

	@Override
	public void onError(Exception e) 
	{
		AccountManager.notifyListeners(e);
		
	}
}
