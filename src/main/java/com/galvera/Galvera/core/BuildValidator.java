/*
 * Checks the signing certificates of the app's own package. A build counts as release-signed when
 * no signer certificate has the standard Android debug subject. isExpired reports expiry only for
 * builds without that signature and only after a fixed calendar moment. showExpiredDialog displays
 * the notice on the main thread. The package-name helpers return null when the lookup throws.
 */
package com.galvera.Galvera.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.device.Log2;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public final class BuildValidator {

	/**
	 * The subject that the Android build tools give to the automatically created debug
	 * certificate. hasReleaseSignature compares each signer certificate against it.
	 */
	private static final X500Principal debugPrincipal = new X500Principal(
			"CN=Android Debug,O=Android,C=US");

	/**
	 * Compared with the current time in isExpired. It has an effect only when the build lacks a
	 * release signature.
	 */
	public static final GregorianCalendar expiryDate = new GregorianCalendar(2017, 8, 12, 16, 0);

	/**
	 * Any exception from the lookup, including one caused by a null package name, is swallowed,
	 * and the method returns null.
	 */
	public static String getInstallerPackageName2(Context context) {
		String packageName = getPackageName2(context);
		String ret = null;
		try {
			ret = context.getApplicationContext().getPackageManager()
					.getInstallerPackageName(packageName);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Returns false when no application context is available.
	 */
	public static boolean isReleaseSigned()
	{
		boolean hasRelease = false;
		Context app = AppContext.getContext();
		
		if (app != null) {
			hasRelease = hasReleaseSignature(app.getApplicationContext());
		}
		
		return hasRelease;
	}
	
	public static String getSignatureHash(Context context) {
				String packageName = context.getApplicationContext().getPackageName();
				String hash = null;
				try {
					PackageInfo info = context
							.getApplicationContext()
							.getPackageManager()
							.getPackageInfo(packageName,
									PackageManager.GET_SIGNATURES);

					// the hash of the last signature is returned
					for (Signature signature : info.signatures) {
						// "SHA" is the standard JCA alias for SHA-1. Each digest is Base64-encoded
						// without line breaks, and hash stays null when there are no signatures or
						// the lookup fails.
						MessageDigest md = MessageDigest.getInstance("SHA");
						md.update(signature.toByteArray());
						hash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
					}

				} catch (PackageManager.NameNotFoundException e) {
					Log2.log(e.getMessage());
				} catch (NoSuchAlgorithmException e) {
					Log2.log(e.getMessage());
				}

				return hash;
	}
	
	public static boolean isExpired() 
	{
		boolean result = false;
		// Both conditions must hold. A release-signed build never expires, whatever the date.
		if (hasReleaseSignature(AppContext.getContext()) == false && new GregorianCalendar().after(expiryDate))
		{
			Log2.log("Build has expired");
			result = true;
		}
		return result;
	}

	public static String getPackageName2(Context context) {
		String pkgName = null;
		try {
			pkgName = context.getApplicationContext().getPackageName();
		} catch (Exception e) {
		}
		return pkgName;
	}
	
	public static void showExpiredDialog()
	{
		// Posting to the main looper lets callers on any thread show the dialog, because dialogs
		// must be created and shown on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() 
		{
			@Override
			public void run() 
			{
				AlertDialog dialog = new AlertDialog.Builder(AppContext.getContext()).create();
				dialog.setTitle("Galvera SDK");
				dialog.setMessage("This build has expired, please upgrade");
				// The listener does nothing itself. Pressing the button only dismisses the dialog
				// through AlertDialog's default behaviour.
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) 
					{
					}
				});
				dialog.show();
			}			
		});
	}

	public static boolean hasReleaseSignature(Context context) {
		// Starts as true. Only a signer certificate whose subject equals the debug principal sets
		// it to false, and the loop stops at the first such match.
		boolean ret = true;
		try {
			String packageName = context.getApplicationContext().getPackageName();
			PackageInfo info = context
					.getApplicationContext()
					.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

			for (int i = 0; i < info.signatures.length; i++) {
				Signature signature = info.signatures[i];
				CertificateFactory certFactory = CertificateFactory
						.getInstance("X.509");
				X509Certificate x509 = (X509Certificate) certFactory
						.generateCertificate(new ByteArrayInputStream(signature
								.toByteArray()));

				X500Principal principal = x509.getSubjectX500Principal();
				if (principal.equals(debugPrincipal))
					ret = false;
				if (ret == false)
					break;

			}

		} catch (PackageManager.NameNotFoundException e) {
			Log2.log("Error resolving signature");
		} catch (CertificateException e) {
			Log2.log("Error resolving signature");
		}
		
		return ret;
	}
}
