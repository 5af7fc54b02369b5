package com.qualevik.sdk.device.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Static checks on the device state and on how this app is signed.
 */
public final class DeviceIntegrityChecker {

	/**
	 * True if any of the three checks matches. Evaluation stops at the first true, so su is tried
	 * only when the first two checks fail.
	 */
	public static boolean isRooted() {
		return new File("/system/app/Superuser.apk").exists() || // Common place for su package on many rooted devices
				Build.TAGS != null && Build.TAGS.contains("test-keys") || // Check to see if device has been signed with test keys
				canExecuteSu(); // Finally try to see if device will accept the su command
	}

	private static boolean canExecuteSu() {
		boolean result = false;
		try {
			// True means only that a process named su could be started; it is ended at once. Any
			// exception, such as no su binary on the path, gives false.
			Runtime.getRuntime().exec("su").destroy();
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	public static boolean isAdbEnabled(Context context) {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The default of 0 treats a missing setting as disabled; only the value 1 counts as
			// enabled.
			if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1) {
				result = true;
			}
		} else { 
			if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * This is the subject of the SDK's generated debug certificate, compared with equals.
	 */
	private final static X500Principal debugCertificateSubject = new X500Principal("CN=Android Debug,O=Android,C=US");

	public static boolean isDebugSigned(Context context) {
        try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
			Signature[] signatures = pi.signatures;
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Any one signing certificate with that subject gives true. Lookup and certificate
			// errors give false.
			for (int i = 0; i < signatures.length; i++) {
			    ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
			    X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
			    boolean certMatchesPrincipal = cert.getSubjectX500Principal().equals(debugCertificateSubject);
			    if (certMatchesPrincipal) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (CertificateException e) {
		}
        return false;
	}
}
