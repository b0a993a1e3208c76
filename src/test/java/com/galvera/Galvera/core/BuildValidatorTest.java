/*
 * Checks BuildValidator by swapping the certificate that Robolectric reports for the app's
 * package. With debug.der the build counts as expired and not release-signed, and the expiry
 * dialog shows. With release.der it never expires, and the debug signature hash must match a fixed
 * string.
 */
package com.galvera.Galvera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BuildValidatorTest {
	// signs the app's package with a certificate of src/test/data
	public static void signWith(String certificate) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// Replaces the signatures in the package info kept by the shadow package manager, so later
		// reads see only this certificate.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(Files.readAllBytes(Paths.get("src/test/data", certificate))) };
	}

	@Test
	public void debugSignedBuildHasExpiredAndSaysSo() throws IOException {
		signWith("debug.der");
		assertTrue(BuildValidator.isExpired());
		assertFalse(BuildValidator.isReleaseSigned());

		BuildValidator.showExpiredDialog();
		// Idling runs whatever showExpiredDialog posted to the main looper before the latest
		// dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("This build has expired, please upgrade", shadowOf(dialog).getMessage());
	}

	@Test
	public void releaseSignedBuildNeverExpires() throws IOException {
		signWith("release.der");
		assertFalse(BuildValidator.isExpired());
		assertTrue(BuildValidator.isReleaseSigned());
	}

	@Test
	public void signatureHashIsTheCertificatesSha1() throws IOException {
		signWith("debug.der");
		// This is a fixed value for debug.der, so replacing that file means updating it.
		assertEquals("hxey/l3n0BXtySwX5idU9VLEcyU=", BuildValidator.getSignatureHash(RuntimeEnvironment.getApplication()));
	}
}
