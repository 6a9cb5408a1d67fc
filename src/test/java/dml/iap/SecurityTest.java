/*
 * Checks Security.verifyPurchase with IapTest's key pair and signer: only a signature by the
 * matching key over the same data passes. Altered data, another key's signature, an undecodable or
 * empty signature and an empty key give false, while an unreadable key throws IOException.
 */
package dml.iap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	@Test
	public void onlyTheKeysSignatureOverTheSameDataPasses() throws Exception {
		String data = "{\"productId\":\"gems_100\",\"purchaseToken\":\"t\"}";
		String signature = IapTest.sign(data, IapTest.KEYS.getPrivate());
		assertTrue(Security.verifyPurchase(IapTest.PUBLIC_KEY, data, signature));
		assertFalse(Security.verifyPurchase(IapTest.PUBLIC_KEY, data.replace("gems", "gold"), signature));
		assertFalse(Security.verifyPurchase(IapTest.PUBLIC_KEY, data, IapTest.sign(data, IapTest.keyPair().getPrivate())));
		// Whether decoding this throws or yields bytes that don't verify, the answer is false.
		assertFalse(Security.verifyPurchase(IapTest.PUBLIC_KEY, data, "not base64!"));
		assertFalse(Security.verifyPurchase(IapTest.PUBLIC_KEY, data, ""));
		assertFalse(Security.verifyPurchase("", data, signature));
		assertThrows(IOException.class, () -> Security.verifyPurchase("bm90IGEga2V5", data, signature));
	}
}
