/*
 * Handles the password-grant token response. It reads "access_token" and "scope", then requests
 * /me with the token through MeCallback, which builds the session. A missing key throws
 * JSONException, which is sent to the login listeners, as are request errors.
 */
package com.galvera.Galvera.account;

import com.galvera.Galvera.communication.api.ApiRequest;
import com.galvera.Galvera.communication.api.ApiRequest.HttpMethod;
import com.galvera.Galvera.communication.api.JsonCallbackVerified;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

final class PasswordLoginCallback implements JsonCallbackVerified
{

	@Override
	public void onSuccess(Object json) 
	{
		JSONObject result = (JSONObject) json;
		try
		{
			String token = result.getString("access_token");
			String scopesString = result.getString("scope");
			// The scope string is split on commas, so "read,write" becomes ["read", "write"].
			String[] scopesArray = scopesString.split(",");
			ArrayList<String> scopes = new ArrayList<String>();
			for (String s : scopesArray) {
				scopes.add(s);
			}

			String url = ApiRequest.appendQuery("/me", "access_token", token);
			ApiRequest
			.request(HttpMethod.GET, url, (HttpEntity) null, new MeCallback(token));
		} 
		catch (Exception e)
		{
			AccountManager.notifyListeners(e);
		}
	}

	@Override
	public void onError(Exception e) {
		AccountManager.notifyListeners(e);		
	}

	@Override
	public void onProgress(long sent) {
		
	}

}
