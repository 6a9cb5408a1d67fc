/*
 * Drives IAP through its static entry points as a Unity game would, under Robolectric, with
 * BillingClient's static ownedPurchases as the account and example/catalog.json as the store's
 * products. Messages to Unity appear on System.out as lines beginning "UnitySendMessage ", so each
 * test captures that stream and reads the messages back through sent(). Purchases are JSON signed
 * here with SHA1withRSA by KEYS, whose public half IAP is bound with, so they verify; a purchase
 * signed by another key shows a rejection. Several tests leave IAP unconnected, run a job, then
 * connect with IAP.setup_listener to see both answers.
 */
package dml.iap;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_TIMEOUT;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IapTest {
	/**
	 * Built once when the class loads and shared with SecurityTest, so every purchase signed with
	 * its private half verifies against PUBLIC_KEY.
	 */
	static final KeyPair KEYS = keyPair();
	/**
	 * getEncoded gives the X.509 form that Security reads through X509EncodedKeySpec; NO_WRAP
	 * keeps the base64 on one line.
	 */
	static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream stdout;
	Activity activity;

	@Before
	public void cleanStart() {
		// IAP keeps its state in static fields and ownedPurchases is static too, so each is reset
		// here or a binding, purchase or failure count from one test would show in the next.
		IAP.billingClient = null;
		IAP.product_ids.clear();
		IAP.isAlreadySetup = false;
		IAP.inventory = null;
		IAP.listener = null;
		IAP.failedAttempt = 0;
		BillingClient.ownedPurchases.clear();
		// A relative path, resolved against the working directory, so the tests run from the
		// project root; BillingClient reads it again on every query.
		System.setProperty("billing.catalog", "example/catalog.json");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		stdout = System.out;
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOut() {
		System.setOut(stdout);
	}

	// The jobs, as Unity calls them.

	@Test
	public void bindReportsReadyThenOwnedVerifiedPurchases() throws Exception {
		BillingClient.ownedPurchases.add(purchase("gems_100", "t1", KEYS.getPrivate()));
		bind("gems_100", "remove_ads");
		String[] sent = sent().split("\n");
		// The first message is the ready report and the second the refresh listing the verified
		// owned purchase, its transactionId taken from orderId GPA.t1 and its token from t1.
		assertEquals("Store IapReady ok", sent[0]);
		assertTrue(sent[1].startsWith("Store IapRefresh [{\"productId\":\"gems_100\",\"transactionId\":\"GPA.t1\",\"token\":\"t1\""));
	}

	@Test
	public void unbindEndsConnectionAndDropsLaterCallbacksAndRetries() {
		bind("gems_100");
		BillingClientHandler handler = IAP.billingClient;
		// A details query failing with SERVICE_UNAVAILABLE queues a retry before unbind runs.
		IAP.query_listener.onQueryInventoryFinished("querySkuDetails", result(SERVICE_UNAVAILABLE), new Inventory());
		IAP.unbind();
		out.reset();
		// A late OK answer after unbind, then a minute of idling, well past the 1000 ms first
		// retry delay, must send nothing and leave the old handler disconnected.
		IAP.query_listener.onQueryInventoryFinished("querySkuDetails", result(OK), new Inventory());
		idleFor(60000);
		assertFalse(handler.isBillingServiceReady());
		assertEquals("", sent());
		// Binding again afterwards still reports ready and an empty refresh, since the account
		// owns nothing.
		IAP.bind(PUBLIC_KEY, "Store");
		assertEquals("Store IapReady ok\nStore IapRefresh []", sent());
	}

	@Test
	public void ownedPurchasesAnsweredFromCache() throws Exception {
		BillingClient.ownedPurchases.add(purchase("remove_ads", "t2", KEYS.getPrivate()));
		assertFalse(IAP.isPurchased("remove_ads"));
		bind("remove_ads", "gems_100");
		assertTrue(IAP.isPurchased("remove_ads"));
		assertTrue(IAP.hasPurchaseDetails("remove_ads"));
		assertEquals("t2", IAP.getPurchaseDetails("remove_ads").getPurchaseToken());
		assertFalse(IAP.isPurchased("gems_100"));
		assertFalse(IAP.hasPurchaseDetails("gems_100"));
		assertNull(IAP.getPurchaseDetails("gems_100"));
	}

	@Test
	public void productDetailsOfBoundIdsInTheStore() {
		bind("starter_pack", "not_in_store");
		assertTrue(IAP.hasProductDetails("starter_pack"));
		SkuDetailsHolder details = IAP.getProductDetails("starter_pack");
		assertEquals(asList("starter_pack", "Starter Pack", "Gems and a hat.", "€4.49", "EUR"),
				asList(details.getSku(), details.getTitle(), details.getDescription(), details.getPrice(), details.getCurrencyCode()));
		assertEquals(4.49, details.getPriceAmount(), 1e-9);
		assertFalse(IAP.hasProductDetails("not_in_store"));
		assertNull(IAP.getProductDetails("not_in_store"));
	}

	@Test
	public void purchaseRunsTheFlowAndReportsAVerifiedPurchase() throws Exception {
		unconnected("gems_100");
		IAP.purchase("gems_100", "player-1");
		// Unconnected, no details have been loaded, so the purchase fails with code 4,
		// ITEM_UNAVAILABLE, and an error naming the product.
		assertEquals("Store IapPurchaseFailed {\"productId\":\"gems_100\",\"code\":4,\"error\":\"No product details for gems_100\"}", sent());
		IAP.billingClient.connectBillingService(IAP.setup_listener);
		IAP.purchase("not_in_store", "player-1");
		// sent() returns every message since cleanStart, so from here the checks use endsWith and
		// contains.
		assertTrue(sent().endsWith("Store IapPurchaseFailed {\"productId\":\"not_in_store\",\"code\":4,\"error\":\"No product details for not_in_store\"}"));
		IAP.purchase("gems_100", "player-1");
		// gems_100 is in the catalogue, so the flow runs and BillingClient answers USER_CANCELED,
		// code 1, with no purchase, which is reported with an empty productId.
		assertTrue(sent().contains("Store IapPurchaseFailed {\"productId\":\"\",\"code\":1,"));
		payFor(purchase("gems_100", "t3", KEYS.getPrivate()));
		assertTrue(sent().contains("Store IapPurchased {\"productId\":\"gems_100\",\"transactionId\":\"GPA.t3\",\"token\":\"t3\""));
		assertTrue(IAP.isPurchased("gems_100"));
	}

	@Test
	public void consumeReportsAndLeavesTheCache() throws Exception {
		BillingClient.ownedPurchases.add(purchase("gems_100", "t4", KEYS.getPrivate()));
		unconnected("gems_100");
		IAP.consume("gems_100");
		// Unconnected, consume fails at once even though the account owns the purchase.
		assertEquals("Store IapConsumeFailed gems_100", sent());
		IAP.billingClient.connectBillingService(IAP.setup_listener);
		IAP.consume("gems_100");
		IAP.consume("remove_ads");
		// Connected, the store removes the purchase from ownedPurchases and the report lists it;
		// remove_ads was never owned, so its consume fails.
		assertTrue(sent().contains("Store IapConsumed {\"productId\":\"gems_100\",\"transactionId\":\"GPA.t4\""));
		assertTrue(sent().endsWith("Store IapConsumeFailed remove_ads"));
		assertFalse(IAP.isPurchased("gems_100"));
		assertTrue(BillingClient.ownedPurchases.isEmpty());
	}

	@Test
	public void acknowledgeReportsAndLeavesTheCache() throws Exception {
		BillingClient.ownedPurchases.add(purchase("remove_ads", "t5", KEYS.getPrivate()));
		unconnected("remove_ads");
		IAP.acknowledge("remove_ads");
		assertEquals("Store IapAcknowledgeFailed remove_ads", sent());
		IAP.billingClient.connectBillingService(IAP.setup_listener);
		IAP.acknowledge("remove_ads");
		IAP.acknowledge("gems_100");
		assertTrue(sent().contains("Store IapAcknowledged {\"productId\":\"remove_ads\""));
		// BillingClient marks the owned Purchase acknowledged, and the reported JSON carries that
		// flag.
		assertTrue(sent().contains("\"acknowledged\":true}"));
		assertTrue(sent().endsWith("Store IapAcknowledgeFailed gems_100"));
		// Like consume, acknowledging takes the product out of IAP's purchased answers.
		assertFalse(IAP.isPurchased("remove_ads"));
	}

	@Test
	public void productDetailsPathForJavaCallers() {
		List<BillingResult> flows = new ArrayList<>();
		BillingClientHandler handler = new BillingClientHandler(activity, PUBLIC_KEY, (result, purchase) -> flows.add(result));
		// A null setup listener is accepted; BillingClient answers startConnection at once, and
		// isFeatureSupported answers OK for any feature.
		handler.connectBillingService(null);
		assertTrue(handler.isProductDetailSupport());
		Inventory[] found = new Inventory[1];
		handler.queryPurchasesAndProductDetails(asList("remove_ads"), (tag, result, inventory) -> found[0] = inventory);
		ProductDetails details = found[0].getProductDetails("remove_ads");
		SkuDetailsHolder holder = new SkuDetailsHolder(details);
		assertEquals(asList("remove_ads", "Remove Ads", "$2.99", "USD"),
				asList(holder.getSku(), holder.getTitle(), holder.getPrice(), holder.getCurrencyCode()));
		assertEquals(2.99, holder.getPriceAmount(), 1e-9);
		// remove_ads is in the catalogue, so BillingClient gives the flow's listener
		// USER_CANCELED, the first result the handler passes on.
		handler.launchPurchaseFlow(activity, details, "");
		assertEquals(USER_CANCELED, flows.get(0).getResponseCode());
	}

	// Retries.

	@Test
	public void transientFailuresRetryWithDoublingCappedBackoff() {
		for (int code : new int[] {SERVICE_DISCONNECTED, SERVICE_UNAVAILABLE, SERVICE_TIMEOUT, ERROR}) {
			assertTrue(IAP.isIabResultNeedRetry(result(code)));
		}
		int[] runs = {0};
		long[] delays = {1000, 2000, 4000};
		// The first three retries fire at 1000, 2000 and 4000 ms: one ms short the task has not
		// run, one ms later it has, and each failure doubles the next delay.
		for (int i = 0; i < delays.length; i++) {
			IAP.retryIapReadyFailed(result(SERVICE_UNAVAILABLE), "r", () -> runs[0]++);
			idleFor(delays[i] - 1);
			assertEquals(i, runs[0]);
			idleFor(1);
			assertEquals(i + 1, runs[0]);
		}
		// Eight earlier failures would double 1000 ms up to 256000 ms, but the delay is held at
		// 180000 ms, so the run comes exactly three minutes later.
		IAP.failedAttempt = 8;
		IAP.retryIapReadyFailed(result(SERVICE_UNAVAILABLE), "r", () -> runs[0]++);
		idleFor(179999);
		assertEquals(3, runs[0]);
		idleFor(1);
		assertEquals(4, runs[0]);
	}

	@Test
	public void failedSetupReconnectsAfterBackoffAndSuccessResetsTheCount() {
		unconnected("gems_100");
		IAP.failedAttempt = 1;
		// With one failure counted, a disconnect reconnects after 2000 ms; the reconnect sends
		// ready and an empty refresh and sets the count back to zero.
		IAP.setup_listener.onBillingClientSetupListener(result(SERVICE_DISCONNECTED));
		idleFor(1999);
		assertEquals("", sent());
		idleFor(1);
		assertEquals("Store IapReady ok\nStore IapRefresh []", sent());
		assertEquals(0, IAP.failedAttempt);
	}

	@Test
	public void billingUnavailableIsOnlyLoggedOtherCodesReportTheReason() {
		unconnected("gems_100");
		// BILLING_UNAVAILABLE sends nothing and counts no failure.
		IAP.setup_listener.onBillingClientSetupListener(result(BILLING_UNAVAILABLE));
		assertEquals(0, IAP.failedAttempt);
		IAP.setup_listener.onBillingClientSetupListener(BillingResult.newBuilder().setResponseCode(ITEM_UNAVAILABLE).setDebugMessage("gone").build());
		// Any other code sends its debug message and code once, and even five minutes later
		// nothing has reconnected.
		idleFor(Duration.ofMinutes(5).toMillis());
		assertEquals("Store IapReady onIabSetupFinished() gone( response code: 4 )", sent());
		assertFalse(IAP.billingClient.isBillingServiceReady());
	}

	// Signatures, queries and the inventory.

	@Test
	public void purchasesWithABadSignatureAreRejected() throws Exception {
		PrivateKey otherKey = keyPair().getPrivate();
		BillingClient.ownedPurchases.add(purchase("remove_ads", "t6", otherKey));
		bind("remove_ads", "gems_100");
		// Signed by a different key, the owned purchase stays out of the refresh and does not
		// count as purchased.
		assertTrue(sent().endsWith("Store IapRefresh []"));
		assertFalse(IAP.isPurchased("remove_ads"));
		// A paid purchase with a bad signature is reported as failed with code -2001 instead of
		// IapPurchased.
		payFor(purchase("gems_100", "t7", otherKey));
		assertTrue(sent().endsWith("Store IapPurchaseFailed {\"productId\":\"gems_100\",\"code\":-2001,"
				+ "\"error\":\"Verify purchase signature failed( response code: -2001 )\"}"));
		assertFalse(IAP.isPurchased("gems_100"));
	}

	@Test
	public void unreadableKeyLeavesPurchasesUnverified() throws Exception {
		BillingClient.ownedPurchases.add(purchase("gems_100", "t8", KEYS.getPrivate()));
		IAP.bindAdd("gems_100");
		// An unreadable key makes verifyPurchase throw, as SecurityTest shows; the owned purchase
		// still stays out of the refresh.
		IAP.bind("bm90IGEga2V5", "Store");
		assertTrue(sent().endsWith("Store IapRefresh []"));
	}

	@Test
	public void failedPurchasesQueryEndsWithItsTagAndAnEmptyInventory() throws Exception {
		BillingClient.ownedPurchases.add(purchase("gems_100", "t9", KEYS.getPrivate()));
		// Never connected, so BillingClient answers the purchases query with SERVICE_DISCONNECTED;
		// the null purchase listener is not reached on this path.
		BillingClientHandler handler = new BillingClientHandler(activity, PUBLIC_KEY, null);
		List<Object> ended = new ArrayList<>();
		handler.queryPurchasesAndSkuDetails(asList("gems_100"), (tag, result, inventory) -> ended.addAll(asList(tag, result.getResponseCode(), inventory)));
		// The listener gets the tag of the failed step, and the inventory holds neither the owned
		// purchase nor details for gems_100.
		assertEquals(asList("queryPurchases", SERVICE_DISCONNECTED), ended.subList(0, 2));
		Inventory inventory = (Inventory) ended.get(2);
		assertTrue(inventory.getAllPurchases().isEmpty());
		assertFalse(inventory.hasSkuDetails("gems_100"));
	}

	@Test
	public void inventoryKeepsTheLatestPurchaseOfEachProduct() throws Exception {
		Inventory inventory = new Inventory();
		inventory.addPurchase(new Purchase("{\"purchaseToken\":\"none\"}", ""));
		Purchase later = new Purchase("{\"productId\":\"a\",\"purchaseToken\":\"2\"}", "");
		inventory.addPurchase(new Purchase("{\"productId\":\"a\",\"purchaseToken\":\"1\"}", ""));
		inventory.addPurchase(later);
		inventory.addPurchase(new Purchase("{\"productId\":\"b\",\"purchaseToken\":\"3\"}", ""));
		// The purchase without a productId is not kept and the second purchase of a replaces the
		// first, so four purchases leave two entries.
		assertEquals(2, inventory.getAllPurchases().size());
		assertSame(later, inventory.getPurchase("a"));
		inventory.erasePurchase("a");
		assertEquals(asList("b"), inventory.getAllOwnedSkus());
	}

	void bind(String... productIds) {
		for (String productId : productIds) IAP.bindAdd(productId);
		IAP.bind(PUBLIC_KEY, "Store");
	}

	/** The state bind leaves before its connection is set up. */
	void unconnected(String productId) {
		IAP.bindAdd(productId);
		IAP.listener = "Store";
		// The same setup as bind but without connectBillingService, so the BillingClient is not
		// ready until a test connects it.
		IAP.billingClient = new BillingClientHandler(activity, PUBLIC_KEY, IAP.purchase_listener);
	}

	/** Test code alone plays a paid purchase: the store now owns it, and the flow ends with it. */
	void payFor(Purchase purchase) {
		// Added to the account first, so a later consume or acknowledge finds it by token; the
		// handler then gets the flow's end as the store would send it.
		BillingClient.ownedPurchases.add(purchase);
		IAP.billingClient.onPurchasesUpdated(result(OK), asList(purchase));
	}

	/** What UnitySendMessage printed, a line a message. */
	String sent() {
		StringBuilder sent = new StringBuilder();
		for (String line : out.toString().split("\n")) {
			// Keeps only UnitySendMessage lines and strips the 17-character prefix, so
			// "UnitySendMessage Store IapReady ok" becomes "Store IapReady ok".
			if (line.startsWith("UnitySendMessage ")) sent.append(sent.length() > 0 ? "\n" : "").append(line.substring(17));
		}
		return sent.toString();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static BillingResult result(int code) {
		return BillingResult.newBuilder().setResponseCode(code).build();
	}

	static Purchase purchase(String productId, String token, PrivateKey key) throws Exception {
		// For token t3 this gives orderId GPA.t3, which reports show as transactionId.
		String json = new JSONObject().put("productId", productId).put("purchaseToken", token).put("orderId", "GPA." + token).toString();
		return new Purchase(json, sign(json, key));
	}

	static String sign(String data, PrivateKey key) throws Exception {
		// The algorithm and UTF-8 bytes match what Security verifies, so a signature by KEYS'
		// private half passes.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	static KeyPair keyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			// Rethrown unchecked so keyPair can initialise the static KEYS field.
			throw new IllegalStateException(e);
		}
	}
}
