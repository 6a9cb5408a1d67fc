package dml.iap;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature Google Play puts on a purchase: SHA1withRSA over the purchase JSON, checked
 * with the app's base64 X.509 RSA public key.
 */
public class Security {
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * False for an empty key, data or signature, and for a signature that does not decode or does
	 * not match. A key that can't be read throws IOException.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		PublicKey key = generatePublicKey(base64PublicKey);
		try {
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			return false;
		}
	}

	private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			throw new IOException("Invalid public key", e);
		}
	}
}
