/*
 * Performs one HTTP call on an AsyncTask background thread and reports on the main thread.
 * doInBackground resolves the URL, adds the session's token, sends the entity and returns either
 * the parsed answer or the Exception that occurred; onPostExecute routes that single Object to
 * onSuccess or onError. The callback's type selects the parsing.
 */
package com.galvera.Galvera.communication.api;

import android.net.Uri;
import android.os.AsyncTask;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.account.Session;
import com.galvera.Galvera.config.ConfigStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// a call to the Galvera service, made off the main thread and answered on it
public final class ApiRequest extends AsyncTask<Void, Void, Object> {
	public enum HttpMethod {
		GET, POST
	}

	private final HttpMethod method;
	private final String url;
	private final HttpEntity entity;
	private final ApiCallback callback;

	private ApiRequest(HttpMethod method, String url, HttpEntity entity, ApiCallback callback) {
		this.method = method;
		this.url = url;
		this.entity = entity;
		this.callback = callback;
	}

	// a url starting with "/" is a path of the service's API
	public static void request(HttpMethod method, String url, HttpEntity entity, ApiCallback callback) {
		// Each call makes a new task, since an AsyncTask can be executed only once.
		new ApiRequest(method, url, entity, callback).execute();
	}

	public static void request(HttpMethod method, String url, JSONObject body, ApiCallback callback) {
		// The body is sent as application/json, a type that doInBackground copies into the
		// Content-Type header.
		request(method, url, new StringEntity(body.toString(), ContentType.APPLICATION_JSON), callback);
	}

	/**
	 * Joins with exactly one slash: joinPath("a/", "/b") and joinPath("a", "b") both give "a/b".
	 */
	public static String joinPath(String base, String path) {
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return path.startsWith("/") ? base + path : base + "/" + path;
	}

	public static String appendQuery(String url, String key, String value) {
		// Uses ? for the first parameter and & afterwards; only the value is encoded, so keys must
		// already be URL-safe.
		return url + (url.contains("?") ? "&" : "?") + key + "=" + Uri.encode(value);
	}

	@Override
	protected Object doInBackground(Void... params) {
		try {
			String target = url;
			if (target.startsWith("/"))
				target = joinPath(ConfigStrings.getString("kGalveraAppAPIURLKey"), target);
			Session session = AccountManager.getSession();
			// A token already present in the URL is left alone instead of being added twice.
			if (session != null && !target.contains("access_token="))
				target = appendQuery(target, "access_token", session.getAccessToken());

			HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
			connection.setRequestMethod(method.name());
			if (entity != null) {
				connection.setDoOutput(true);
				if (entity.getContentType() != null)
					connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
				OutputStream out = connection.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			int status = connection.getResponseCode();
			// An error answer is read from the error stream, and its body is kept in the
			// IOException message.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = new String(in.readAllBytes(), "UTF-8");
			in.close();
			if (status >= 400)
				return new IOException("HTTP " + status + ": " + body);
			// A VoidCallback gets null without the body being parsed.
			if (callback instanceof VoidCallback)
				return null;
			Object json = new JSONTokener(body).nextValue();
			// Example: a body of [1,2] passes for a plain callback but fails for
			// JsonCallbackVerified; a bare string or number fails for both.
			if (!(json instanceof JSONObject) && (callback instanceof JsonCallbackVerified || !(json instanceof JSONArray)))
				return new JSONException("Unexpected answer: " + body);
			return json;
		} catch (Exception e) {
			// Returning the exception instead of throwing lets onPostExecute hand it to onError on
			// the main thread.
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof Exception)
			callback.onError((Exception) result);
		else
			callback.onSuccess(result);
	}
}
