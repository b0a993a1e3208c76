/*
 * Plays a release-signed game's use of the SDK against a local GalveraService: it checks that the
 * build has not expired, prints a new recording session's status, logs in automatically, connects
 * facebook through the web view and logs out.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.account.AccountManagerTest;
import com.galvera.Galvera.account.AccountManagerTest.Answer;
import com.galvera.Galvera.account.Session;
import com.galvera.Galvera.core.BuildValidator;
import com.galvera.Galvera.core.BuildValidatorTest;
import com.galvera.Galvera.session.SessionRegistry;
import com.galvera.Galvera.view.AuthActivity;
import com.galvera.service.GalveraService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A game's use of the SDK, release-signed, against the Galvera service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GalveraExample {
	@Test
	public void run() throws Exception {
		BuildValidatorTest.signWith("release.der");
		System.out.println("expired: " + BuildValidator.isExpired());
		// An expired build only shows its dialog and returns before any service is started.
		if (BuildValidator.isExpired()) {
			BuildValidator.showExpiredDialog();
			return;
		}
		System.out.println("session: " + SessionRegistry.createNew().toStatusJson());

		GalveraService service = GalveraService.start();
		Answer answer = new Answer();
		AccountManager.login(true, answer);
		System.out.println("logged in: " + ((Session) answer.await()).getProfile().toJson());

		// Each step takes a new Answer, since await returns at once while an old value is still
		// set.
		answer = new Answer();
		AccountManager.connectService("facebook", answer.connect());
		// The first await returns the AuthActivity that the connection opened; the second then
		// waits for the callback's answer.
		AccountManagerTest.browse((AuthActivity) answer.await()); // the WebView's part
		System.out.println("facebook: " + answer.await());

		answer = new Answer();
		AccountManager.addLogoutListener(answer);
		AccountManager.logout();
		System.out.println("logged out: " + (answer.await() != null && !AccountManager.isLoggedIn()));
		service.stop();
	}
}
