/*
 * Tests AccountManager against a fresh GalveraService for each test, covering automatic and manual
 * login, the sign-in view and its cancel, service connections, logout, saved sessions,
 * verification reset and URL helpers. Answer records what a listener or callback was told, and its
 * await idles the main looper until a value arrives. An AuthActivity started before then is
 * returned instead, so browse can act as the browser: it fetches the view's page and hands the
 * redirect to the view's client.
 */
package com.galvera.Galvera.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvera.Galvera.communication.api.ApiRequest;
import com.galvera.Galvera.config.ConfigStrings;
import com.galvera.Galvera.core.UserProfile;
import com.galvera.Galvera.device.DeviceId;
import com.galvera.Galvera.view.AuthActivity;
import com.galvera.service.GalveraService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
	// keeps what a listener or callback was answered
	public static final class Answer implements LoginListener, LogoutListener {
		Object value;

		public boolean onLogin(Session session) {
			// A null session is stored as a string, so await stops even when no one is logged in.
			value = session == null ? "no session" : session;
			// Returning true drops this Answer from the listeners after its first call.
			return true;
		}

		public boolean onError(Exception error) {
			value = error;
			return true;
		}

		public boolean onLogout(Session session) {
			value = session;
			return true;
		}

		/**
		 * The callback writes the same value field, so await serves login, logout and connect
		 * alike.
		 */
		public ConnectCallback connect() {
			return new ConnectCallback() {
				public void onConnected() {
					value = "connected";
				}

				public void onError(Exception error) {
					value = error;
				}
			};
		}

		// idles the main looper until answered; a web view started first is returned instead
		public Object await() throws InterruptedException {
			// Waits at most 500 passes of idling plus a 10 ms sleep, then returns whatever value
			// holds, which is null if nothing answered.
			for (int i = 0; i < 500 && value == null; i++) {
				// Any started activity is taken as the web view: its intent is consumed and built
				// as a set-up AuthActivity, so a later await call goes on waiting.
				Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (started != null)
					return Robolectric.buildActivity(AuthActivity.class, started).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			return value;
		}
	}

	// the host's part: what the page at url answers, or where it redirects
	static String fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Because redirects are not followed, a 302's Location comes back as it is, for example
		// redirect_uri with a code appended from /oauth/authorize; any other answer comes back as
		// its UTF-8 body.
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		return location != null ? location
				: new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	// the host's part: the view's page is loaded and its redirect handed to the view's client
	public static void browse(AuthActivity activity) throws IOException {
		WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, fetch(shadowOf(view).getLastLoadedUrl()));
	}

	static Object login(boolean automatic) throws InterruptedException {
		Answer answer = new Answer();
		AccountManager.login(automatic, answer);
		return answer.await();
	}

	/**
	 * The token was never issued by the service, which only hands out UUIDs, so API calls made
	 * with this session are answered 401.
	 */
	static Session saved() throws JSONException {
		Session session = new Session(new UserProfile(new JSONObject().put("id", 7)), "token",
				new ArrayList<String>(Arrays.asList("basic")));
		AccountManager.setSession(session);
		return session;
	}

	GalveraService service;

	@Before
	public void start() throws IOException {
		service = GalveraService.start();
		AccountManager.session = null;
	}

	@After
	public void stop() {
		service.stop();
	}

	@Test
	public void newDeviceLogsInAndIsSaved() throws Exception {
		Session session = (Session) login(true);
		assertEquals(DeviceId.getId(), session.getProfile().toJson().getString("identifier"));
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("EpAccountPrefsFile", 0)
				.getString("data", "").contains(session.getAccessToken()));
	}

	@Test
	public void unknownDeviceWithoutAutomaticLoginHasNoSession() throws Exception {
		// With automatic set to false, an unknown device is answered with null, which Answer keeps
		// as no session.
		assertEquals("no session", login(false));
	}

	@Test
	public void signInViewGivesASessionAndBackCancels() throws Exception {
		Answer answer = new Answer();
		AccountManager.authenticate(answer);
		browse((AuthActivity) answer.await());
		// The service names its Nth user player-N, so the first player of a fresh service is
		// player-1.
		assertEquals("player-1", ((Session) answer.await()).getProfile().toJson().getString("identifier"));

		AccountManager.session = null;
		answer = new Answer();
		AccountManager.authenticate(answer);
		((AuthActivity) answer.await()).onBackPressed();
		assertEquals("Auth canceled", ((Exception) answer.await()).getMessage());
	}

	@Test
	public void serviceIsConnectedThroughTheViewOnce() throws Exception {
		login(true);
		Answer answer = new Answer();
		AccountManager.connectService("facebook", answer.connect());
		browse((AuthActivity) answer.await());
		assertEquals("connected", answer.await());

		answer = new Answer();
		// The name in different case is already connected, so no view opens; if one did, await
		// would return an AuthActivity rather than connected.
		AccountManager.connectService("Facebook", answer.connect());
		assertEquals("connected", answer.await());

		saved();
		answer = new Answer();
		AccountManager.connectService("facebook", answer.connect());
		// With saved's unissued token the service answers 401, which the callback receives as an
		// IOException.
		assertTrue(answer.await() instanceof IOException);
	}

	@Test
	public void logoutClearsTheSavedSession() throws JSONException {
		Session session = saved();
		Answer answer = new Answer();
		AccountManager.addLogoutListener(answer);
		AccountManager.logout();
		assertSame(session, answer.value);
		AccountManager.loadSession();
		assertFalse(AccountManager.isLoggedIn());
	}

	@Test
	public void loadSessionGivesTheSavedSession() throws JSONException {
		Session session = saved();
		// Only the in-memory session is cleared, so loadSession must read the saved copy; JSON
		// text is compared because a new object is built.
		AccountManager.session = null;
		AccountManager.loadSession();
		assertEquals(session.toJson().toString(), AccountManager.getSession().toJson().toString());
	}

	@Test
	public void resetVerificationGivesTheDeviceANewLoginToken() throws Exception {
		login(true); // creates the device's user
		String url = ConfigStrings.getString("kGalveraAppAPIURLKey") + "/verified?identifier=" + DeviceId.getId();
		String before = fetch(url);
		AccountManager.resetVerification();
		String after = before;
		// /verified gives the password as its token for a found, unverified user, and the device's
		// user is created unverified. The reset sets a new random password, so polling until the
		// answer changes shows that the reset ran.
		for (int i = 0; i < 500 && after.equals(before); i++) {
			Thread.sleep(10);
			after = fetch(url);
		}
		assertNotEquals(before, after);
	}

	@Test
	public void apiPathsAndQueries() {
		// joinPath leaves exactly one slash, whichever side has it; appendQuery percent-encodes
		// the value, space as %20 and & as %26, and joins with & after an existing query.
		assertEquals("http://h/v/verified", ApiRequest.joinPath("http://h/v/", "verified"));
		assertEquals("http://h/v/me", ApiRequest.joinPath("http://h/v", "/me"));
		assertEquals("/me?access_token=a%20b%26c", ApiRequest.appendQuery("/me", "access_token", "a b&c"));
		assertEquals("/me?a=1&b=2", ApiRequest.appendQuery("/me?a=1", "b", "2"));
	}
}
