/*
 * Shows a WebView for sign-in (AUTH) or adding a connection, with its URL built from intent
 * extras, and watches navigation for the redirect URI. An error parameter ends with 1; for AUTH
 * the code is exchanged for a token by POST, and a connection ends with 2. done sets the result,
 * finishes, and calls the callback ViewLauncher.launch stored.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.api.ApiRequest;
import com.galvera.Galvera.communication.api.ApiRequest.HttpMethod;
import com.galvera.Galvera.communication.api.JsonCallbackVerified;
import com.galvera.Galvera.config.ConfigStrings;
import com.galvera.Galvera.view.ViewLauncher.ViewType;

import org.json.JSONException;
import org.json.JSONObject;

// the service's sign-in (AUTH) or add-connection page, until it redirects to the redirect URI
public final class AuthActivity extends Activity {
	private ViewType type;
	private String redirectUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The type extra must be a ViewType name; valueOf throws otherwise.
		type = ViewType.valueOf(intent.getStringExtra("type"));
		redirectUri = intent.getStringExtra("redirect_uri");
		String url;
		if (type == ViewType.AUTH) {
			url = ApiRequest.appendQuery(ConfigStrings.getString("kGalveraAuthURLKey"), "client_id",
					intent.getStringExtra("client_id"));
		} else {
			url = ApiRequest.appendQuery(ConfigStrings.getString("kGalveraAddConnectionURLKey"), "service",
					intent.getStringExtra("service"));
			// Adding a connection sends the current session's token, so a session must exist
			// before this view opens.
			url = ApiRequest.appendQuery(url, "access_token", AccountManager.getSession().getAccessToken());
		}
		// The redirect URI is appended last for both types.
		url = ApiRequest.appendQuery(url, "redirect_uri", redirectUri);

		WebView view = new WebView(this);
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the redirect target; its query
				// carries the outcome.
				if (!url.startsWith(redirectUri))
					return false;
				redirected(Uri.parse(url));
				return true;
			}
		});
		setContentView(view);
		view.loadUrl(url);
	}

	private void redirected(Uri uri) {
		// An error parameter wins over the type: both AUTH and ADD_CONNECTION then end with 1.
		if (uri.getQueryParameter("error") != null) {
			done(1, null);
		} else if (type == ViewType.AUTH) {
			JSONObject post = new JSONObject();
			try {
				post.put("grant_type", "authorization_code");
				post.put("code", uri.getQueryParameter("code"));
				post.put("redirect_uri", redirectUri);
				post.put("client_id", getIntent().getStringExtra("client_id"));
				post.put("client_secret", getIntent().getStringExtra("client_secret"));
			} catch (JSONException e) {}
			ApiRequest.request(HttpMethod.POST, ConfigStrings.getString("kGalveraAccessTokenURLKey"), post,
					new JsonCallbackVerified() {
						@Override
						public void onProgress(long sent) {
						}

						@Override
						public void onSuccess(Object json) {
							Bundle extras = new Bundle();
							// The token answer travels as its JSON text in the data extra, which
							// both the result Intent and the callback receive.
							extras.putString("data", json.toString());
							done(2, extras);
						}

						@Override
						public void onError(Exception error) {
							done(1, null);
						}
					});
		} else {
			done(2, null);
		}
	}

	@Override
	public void onBackPressed() {
		// Back ends with 0, apart from 1 for an error and 2 for success.
		done(0, null);
	}

	private void done(int result, Bundle extras) {
		Intent data = new Intent();
		if (extras != null)
			data.putExtras(extras);
		setResult(result, data);
		finish();
		// The callback runs after finish, with the same extras that were copied into data.
		ViewLauncher.callback.onResult(result, data, extras);
	}
}
