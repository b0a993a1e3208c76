/*
 * Keeps the current login Session in a static field, saves it as JSON in shared preferences, and
 * passes each login or logout outcome to registered listeners. Login can start from the device
 * identifier (login, then verifyIdentifier, which may create a user or do a password grant, then
 * MeCallback, then setSession). It can also start from an auth view (authenticate, then
 * AuthActivityCallback, then MeCallback). Both routes end in notifyListeners, which calls each
 * pending LoginListener. connectService needs a session first, then checks the user's connections
 * before it opens an add-connection view.
 */
package com.galvera.Galvera.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.communication.api.ApiRequest;
import com.galvera.Galvera.communication.api.ApiRequest.HttpMethod;
import com.galvera.Galvera.communication.api.JsonCallback;
import com.galvera.Galvera.communication.api.JsonCallbackVerified;
import com.galvera.Galvera.communication.api.VoidCallback;
import com.galvera.Galvera.device.DeviceId;
import com.galvera.Galvera.config.ConfigStrings;
import com.galvera.Galvera.config.Credentials;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.ViewLauncher.ViewType;

import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountManager {

	/**
	 * Null means logged out. It is package-visible so that MeCallback can assign it directly.
	 */
	static Session session = null;
	/**
	 * Listeners waiting for the next login outcome. A listener stays registered until one of its
	 * callbacks returns true.
	 */
	private static ArrayList<LoginListener> loginListeners = new ArrayList<LoginListener>();
	private static ArrayList<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

	/**
	 * Restores the session saved by saveSession. The empty string that saveSession writes after
	 * logout means there is nothing to restore. Malformed JSON leaves session null and notifies no
	 * one.
	 */
	public static void loadSession() {
		SharedPreferences spref = AppContext.getContext().getSharedPreferences(
				"EpAccountPrefsFile", Context.MODE_PRIVATE);
		String data = spref.getString("data", "");
		if (data == null || data.length() == 0)
			return;
		try {
			JSONObject json = new JSONObject(data);
			session = new Session(json);
			// Pending login listeners receive the restored session as a login.
			notifyListeners(null);
		} catch (JSONException e) {
			session = null;
		}
	}

	/**
	 * Listeners are notified before the session is persisted, so a listener sees the new session
	 * even if the write is slow.
	 */
	public static void setSession(Session session) {
		AccountManager.session = session;
		notifyListeners(null);
		saveSession();
	}

	public static void addLoginListener(LoginListener l) {
		loginListeners.add(l);
	}

	public static void addLogoutListener(LogoutListener l) {
		logoutListeners.add(l);
	}

	/**
	 * When logged out, it authenticates first and then calls itself again once a session exists.
	 * The inner listener returns true from both callbacks, so it is removed after one outcome.
	 */
	public static void connectService(final String service,
			final ConnectCallback callback) {
		if (!isLoggedIn()) {
			authenticate(new LoginListener() {

				@Override
				public boolean onLogin(Session session) {
					connectService(service, callback);
					return true;
				}

				@Override
				public boolean onError(Exception error) {
					callback.onError(error);
					return true;
				}

			});
			return;
		}
		// The result is treated as a JSONArray. Each element that has a "service" key is compared
		// case-insensitively with the requested service.
		ApiRequest.request(HttpMethod.GET, "/me/connections", (HttpEntity) null,
				new JsonCallback() {

					@Override
					public void onProgress(long sent) {

					}

					@Override
					public void onSuccess(Object result) {
						boolean found = false;
						JSONArray array = (JSONArray) result;
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.optJSONObject(i);
							if (obj != null && obj.has("service")) {
								try {
									if (obj.getString("service")
											.equalsIgnoreCase(service)) {
										found = true;
										break;
									}
								} catch (JSONException e) {
									// An entry whose service cannot be read is skipped, and the
									// loop goes on to the next one.
									e.printStackTrace();
								}
							}
						}

						if (found) {
							callback.onConnected();
						} else {
							// No matching connection was found, so it launches the add-connection
							// view with a redirect URI. ConnectRedirectCallback receives the
							// caller's callback and the service name.
							Intent intent = ViewLauncher
									.createIntent(ViewType.ADD_CONNECTION);
							intent.putExtra("service", service);
							intent.putExtra("redirect_uri",
									"x-galvera://connection");
							ViewLauncher.launch(intent,
									new ConnectRedirectCallback(callback,
											service));
						}
					}

					@Override
					public void onError(Exception error) {
						callback.onError(error);
					}
				});
	}

	/**
	 * Asks the "verified" endpoint about the identifier, then takes one of three branches. If the
	 * identifier is neither found nor verified and automatic is true, it creates a user. If it is
	 * found but unverified, it does a password grant. In every other case it notifies listeners
	 * with the current session, which may be null. Example: with automatic=true and a response of
	 * {found:false, verified:false}, it POSTs to /users. CreateUserCallback then calls back here
	 * with automatic=false, so the user is created at most once per chain.
	 */
	static void verifyIdentifier(final String identifier, final boolean automatic) 
	{
		String url = ConfigStrings.getString("kGalveraAppAPIURLKey");
		url = ApiRequest.joinPath(url, "verified");
		url = ApiRequest.appendQuery(url, "identifier", identifier);
		
		ApiRequest.request(HttpMethod.GET, url, (HttpEntity) null, new JsonCallbackVerified() {

			@Override
			public void onError(Exception e) {
				AccountManager.notifyListeners(e);
			}

			@Override
			public void onSuccess(Object json) {
				
				JSONObject response = (JSONObject) json;
				boolean verified = false, found = false; 
				try
				{
					// A missing key counts as false, the same as an explicit false.
					if (response.has("verified") && response.getBoolean("verified"))
					{
						verified = true;
					}
					if (response.has("found") && response.getBoolean("found"))
					{
						found = true;
					}
					
					if (verified == false && found == false && automatic)
					{
						JSONObject postData = new JSONObject();
						try {
							postData.put("identifier", identifier);
						} catch (JSONException e) {}
						
						// identifier not found -> create account
						ApiRequest.request(HttpMethod.POST, "/users", postData, new CreateUserCallback(identifier));
					}
					else if (found && verified == false)
					{
						// found but not verified, log in with the returned token
						String password = response.getString("token");
						
						JSONObject post = new JSONObject();
						try {
							post.put("grant_type", "password");
							post.put("username", identifier);
							post.put("password", password);
							post.put("client_id", Credentials.CLIENT_ID);
							post.put("client_secret", Credentials.CLIENT_SECRET);
						} catch (JSONException e) {}
						
						ApiRequest.request(HttpMethod.POST, ConfigStrings.getString("kGalveraAccessTokenURLKey"), post, new PasswordLoginCallback());	
					}
					else
					{
						// notify listeners
						notifyListeners(null);
					}
				}
				catch (Exception e)
				{
					AccountManager.notifyListeners(e);
				}
			}

			@Override
			public void onProgress(long sent) {
				
			}
			
		});
	}

	/**
	 * If a session exists, the listener is called at once and never registered. Otherwise it is
	 * registered, and verification starts with the device identifier.
	 */
	public static void login(boolean automatic, LoginListener listener) {
		if (session != null) {
			listener.onLogin(session);
		} else {
			addLoginListener(listener);
			
			String id = DeviceId.getId();
			verifyIdentifier(id, automatic);
		}
	}

	public static Session getSession() {
		return session;
	}

	public static void removeLoginListener(LoginListener l) {
		loginListeners.remove(l);
	}

	public static void removeLogoutListener(LogoutListener l) {
		logoutListeners.remove(l);
	}

	/**
	 * A non-null error goes to onError, otherwise onLogin receives the current session. A listener
	 * is removed only when its callback returns true. Otherwise it stays and receives later
	 * notifications too.
	 */
	static void notifyListeners(Exception error) {
		synchronized (loginListeners) {
			ListIterator<LoginListener> iter = loginListeners.listIterator();
			while (iter.hasNext()) {
				LoginListener l = iter.next();
				if (error != null) {
					if (l.onError(error))
						iter.remove();
				} else {
					if (l.onLogin(session))
						iter.remove();
				}
			}
		}
	}

	/**
	 * Works like login, but starts the auth view with the client credentials and redirect URI.
	 * AuthActivityCallback turns the view's result into a session or an error.
	 */
	public static void authenticate(LoginListener listener) {
		if (session != null) {
			listener.onLogin(session);
		} else {
			addLoginListener(listener);
			Intent intent = ViewLauncher.createIntent(ViewType.AUTH);
			intent.putExtra("client_secret", Credentials.CLIENT_SECRET);
			intent.putExtra("client_id", Credentials.CLIENT_ID);
			intent.putExtra("redirect_uri", Credentials.REDIRECT_URI);
			ViewLauncher.launch(intent, new AuthActivityCallback());
		}
	}

	public static boolean isLoggedIn() {
		return session != null;
	}

	public static void logout() 
	{
		// The old session is captured before clearing so that logout listeners still receive it.
		Session s = session;
		session = null;
		
		// With session now null, this writes an empty string, which loadSession treats as no saved
		// session.
		saveSession();
		// remove all cookies from WebView's cookie manager
		CookieManager.getInstance().removeAllCookie();
		
		// notify logout listeners after removing all the cookies etc
		synchronized (logoutListeners) {
			// Listeners whose onLogout returns true are removed. The others stay for later
			// logouts.
			ListIterator<LogoutListener> iter = logoutListeners.listIterator();
			while (iter.hasNext()) {
				LogoutListener l = iter.next();
				if (l.onLogout(s))
					iter.remove();
			}
		}
	}
	
	/**
	 * Sends a GET to connect/verify/reset for this device's identifier. Success and error are both
	 * ignored.
	 */
	public static void resetVerification()
	{
		String id = DeviceId.getId();
		String url = ConfigStrings.getString("kGalveraAppAPIURLKey");
		url = ApiRequest.joinPath(url, "connect/verify/reset");
		url = ApiRequest.appendQuery(url, "identifier", id);
		
		ApiRequest.request( HttpMethod.GET, url, (HttpEntity) null, new VoidCallback() {

			@Override
			public void onProgress(long sent) {
				
			}

			@Override
			public void onSuccess(Object object) {
				
			}

			@Override
			public void onError(Exception exception) {
				
			}
			
		});
	}
	
	/**
	 * Sends the same check that verifyIdentifier sends, but every callback is empty, so the result
	 * is discarded.
	 */
	public static void checkVerified()
	{
		String id = DeviceId.getId();
		String url = ConfigStrings.getString("kGalveraAppAPIURLKey");
		url = ApiRequest.joinPath(url, "verified");
		url = ApiRequest.appendQuery(url, "identifier", id);
		ApiRequest.request(HttpMethod.GET, url, (HttpEntity) null, new JsonCallbackVerified() {

			@Override
			public void onSuccess(Object json) {
				
			}

			@Override
			public void onError(Exception e) {
				
			}

			@Override
			public void onProgress(long sent) {
				
			}
			
		});
	}

	/**
	 * Writes the session JSON, or an empty string when logged out. commit writes synchronously
	 * before it returns.
	 */
	public static void saveSession() {
		String data = "";

		if (isLoggedIn())
			data = session.toJson().toString();

		SharedPreferences.Editor e = AppContext
				.getContext()
				.getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE).edit();
		e.putString("data", data);
		e.commit();
	}

}
