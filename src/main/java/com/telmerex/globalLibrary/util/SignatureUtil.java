/*
 * Computes an MD5 fingerprint of the public key in the app's first signing certificate, reusing
 * MD5Util for the hex digest.
 */
package com.telmerex.globalLibrary.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class SignatureUtil {
	private SignatureUtil() {
	}

	/**
	 * 应用签名证书公钥的MD5（32位小写），取不到签名时为null
	 */
	public static String getPublicKeyAndUseMD5(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNING_CERTIFICATES);
			// GET_SIGNING_CERTIFICATES fills signingInfo; with no signer there is no key to hash.
			if (info.signingInfo == null || info.signingInfo.getApkContentsSigners().length == 0) {
				return null;
			}
			Signature signature = info.signingInfo.getApkContentsSigners()[0];
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
			// Hashing the encoded public key rather than the whole certificate keeps the value the
			// same for a reissued certificate with the same key.
			return MD5Util.getMD5String(cert.getPublicKey().getEncoded());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		// Lookup or certificate parsing failures are logged and also end in null.
		return null;
	}
}
