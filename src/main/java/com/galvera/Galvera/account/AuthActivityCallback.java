/*
 * Turns the auth view's result code into a login outcome. Code 0 or 1 notifies listeners with an
 * error. Code 2 reads token JSON from the extras and fetches /me with the access token through
 * MeCallback. Any other code does nothing.
 */
package com.galvera.Galvera.account;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.AuthCallback;
import com.galvera.Galvera.communication.api.ApiRequest;
import com.galvera.Galvera.communication.api.ApiRequest.HttpMethod;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

final class AuthActivityCallback implements AuthCallback{
	@Override
	public void onResult(int result, Intent data, Bundle extras) {
		switch (result) {
			case 0:
				AccountManager.notifyListeners(new Exception("Auth canceled"));
				break;
			case 1:
				AccountManager.notifyListeners(new Exception("Auth failed, invalid clientId/secret/redirectUri?"));
				break;
			case 2:
				// Extras must hold "data" as JSON with "access_token" and "scope" keys. A missing
				// key or bad JSON throws, and the catch below passes the exception to the
				// listeners.
				String strData = extras.getString("data");
				try {
					JSONObject tokenJson = new JSONObject(strData);
					String token = tokenJson.getString("access_token");
					String scopesString = tokenJson.getString("scope");
					String[] scopesArray = scopesString.split(",");
					ArrayList<String> scopes = new ArrayList<String>();
					for (String s : scopesArray) {
						scopes.add(s);
					}

					String url = ApiRequest.appendQuery("/me", "access_token",
					token);
					ApiRequest
					.request(HttpMethod.GET, url, (HttpEntity) null, new MeCallback(token));

				} catch (Exception e) {
					e.printStackTrace();
					AccountManager.notifyListeners(e);
				}
				break;
		}
	}
}
