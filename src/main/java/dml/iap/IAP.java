/*
 * Bridges a Unity game to Google Play Billing through static state shared by all calls. Unity
 * queues product ids with bindAdd, then bind creates one BillingClientHandler and connects; the
 * first successful setup starts a purchases-and-details query whose result becomes the shared
 * Inventory and is announced to the Unity object named by listener with IapReady and IapRefresh.
 * purchase, consume and acknowledge run on the UI thread, read the cached inventory and hand work
 * to the handler, whose listeners update the inventory and send result messages. Failed setup,
 * query, consume and acknowledge results go through retryIapReadyFailed, which reschedules with a
 * delay that doubles per failure.
 */
package dml.iap;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAP {
	static final String TAG = "IAP";
	static final String IAP_READY = "IapReady";
	static final String IAP_REFRESH = "IapRefresh";
	static final String IAP_PURCHASED = "IapPurchased";
	static final String IAP_PURCHASE_FAILED = "IapPurchaseFailed";
	static final String IAP_CONSUMED = "IapConsumed";
	static final String IAP_CONSUME_FAILED = "IapConsumeFailed";
	static final String IAP_ACKNOWLEDGED = "IapAcknowledged";
	static final String IAP_ACKNOWLEDGE_FAILED = "IapAcknowledgeFailed";
	static final String EMPTY_PRODUCT_ID = "";
	/**
	 * Base of the backoff: the delay is min(1000 * 2^failedAttempt, 180000) ms, so attempt 3 waits
	 * 8000 ms and from attempt 8 (256000) the cap applies.
	 */
	static final int RETRY_DELAY = 1000; // ms
	static final int MAX_RETRY_DELAY = 180000; // ms
	/**
	 * The one response code that retryIapReadyFailed drops with only a warning: no retry and no
	 * message to Unity.
	 */
	static final int BILLING_UNAVAILABLE = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
	// The Google Play billing client instance
	static BillingClientHandler billingClient = null;
	// Which product will be initialized?
	static ArrayList<String> product_ids = new ArrayList<>();
	// Has the In-App Purchases already setup?
	static boolean isAlreadySetup = false;
	// Cache for successful queried Skus.
	static Inventory inventory = null;
	// Game Object Name as String
	static String listener = null;
	// The retry delay will be doubled each time.
	static int failedAttempt = 0;

	interface OnRetryAction {
		void onAction();
	}

	//Unity3D call

	public static void bindAdd(String productID) {
		// The list is read each time a query runs, including query retries, so ids added after
		// that only reach a later query; duplicates are not filtered.
		product_ids.add(productID);
	}

	/**
	 * A second call while bound is ignored entirely, including a different listener name.
	 */
	public static void bind(final String base64key, String listener) {
		//Only need to be called once
		if (billingClient != null) return;

		IAP.listener = listener;
		// purchase_listener is given at construction because purchase results arrive through the
		// handler rather than from launchPurchaseFlow.
		billingClient = new BillingClientHandler(UnityPlayer.currentActivity, base64key, purchase_listener);
		billingClient.connectBillingService(setup_listener);
	}

	/**
	 * Once billingClient is null, pending callbacks and scheduled retries that check it stop
	 * without acting. A later bind queries the inventory again.
	 */
	public static void unbind() {
		if (billingClient == null) return;

		billingClient.dispose();
		billingClient = null;
		isAlreadySetup = false;
	}

	public static boolean isPurchased(String sku) {
		// inventory stays null until the first successful query, so before then every id reads as
		// not purchased.
		if (inventory == null) {
			return false;
		}
		// The lock is the inventory object itself; query_listener replaces the reference, so a
		// later query brings a new lock object.
		synchronized (inventory) {
			return inventory.hasPurchase(sku);
		}
	}

	public static boolean hasProductDetails(String sku) {
		if (inventory == null) {
			return false;
		}
		synchronized (inventory) {
			return inventory.hasSkuDetails(sku);
		}
	}

	/**
	 * Returns a new holder built from the cached SkuDetails, or null when none is cached or no
	 * query has finished.
	 */
	public static SkuDetailsHolder getProductDetails(String sku) {
		if (inventory == null) {
			return null;
		}
		synchronized (inventory) {
			SkuDetails skuDetails = inventory.getSkuDetails(sku);
			if (skuDetails == null) {
				Log.e(TAG, "get sku detail null");
				return null;
			}
			return new SkuDetailsHolder(skuDetails);
		}
	}

	/**
	 * The result of the flow arrives later through purchase_listener, not as a return value. An id
	 * with no queried details fails at once with ITEM_UNAVAILABLE.
	 */
	public static void purchase(final String product_id, final String user) {
		// Need to run on UI Thread
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Without cached details the flow is not launched and Unity gets a JSON failure
				// with code ITEM_UNAVAILABLE.
				SkuDetails skuDetails = inventory != null ? inventory.getSkuDetails(product_id) : null;
				if (skuDetails == null) {
					JSONObject json = new JSONObject();
					try {
						json.put("productId", product_id);
						json.put("code", BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
						json.put("error", "No product details for " + product_id);
					} catch (JSONException ignored) {
					}
					UnityPlayer.UnitySendMessage(listener, IAP_PURCHASE_FAILED, json.toString());
					return;
				}
				billingClient.launchPurchaseFlow(activity, skuDetails, user);
			}
		});
	}

	/**
	 * Same test as isPurchased: true only when a purchase is cached under this id.
	 */
	public static boolean hasPurchaseDetails(String sku) {
		if (inventory == null) {
			return false;
		}
		synchronized (inventory) {
			return inventory.hasPurchase(sku);
		}
	}

	public static Purchase getPurchaseDetails(String sku) {
		if (inventory == null) {
			return null;
		}
		synchronized (inventory) {
			return inventory.getPurchase(sku);
		}
	}

	public static void consume(final String product_id) {
		// Need to run on UI Thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Purchase purchase = null;
				if (inventory != null) {
					synchronized (inventory) {
						purchase = inventory.getPurchase(product_id);
					}
				}
				// With nothing cached, Unity gets IapConsumeFailed carrying the bare id, not JSON.
				if (purchase == null) {
					UnityPlayer.UnitySendMessage(listener, IAP_CONSUME_FAILED, product_id);
					return;
				}

				// Any state other than PURCHASED, such as pending, is only logged; Unity receives
				// no message for it.
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					Log.i(TAG, "Cannot consume. Product id: " + product_id + " (purchase state: " + purchase.getPurchaseState() + ")");
					return;
				}
				billingClient.consume(purchase, consume_listener);
			}
		});
	}

	public static void acknowledge(final String product_id) {
		// Need to run on UI Thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Purchase purchase = null;
				if (inventory != null) {
					synchronized (inventory) {
						purchase = inventory.getPurchase(product_id);
					}
				}
				if (purchase == null) {
					UnityPlayer.UnitySendMessage(listener, IAP_ACKNOWLEDGE_FAILED, product_id);
					return;
				}

				// Unlike consume, the purchase state is not checked before acknowledging.
				billingClient.acknowledgePurchase(purchase, ack_listener);
			}
		});
	}

	//Helper Function
	static boolean isIabResultNeedRetry(BillingResult iabResult) {
		// These four codes count as transient; retryIapReadyFailed retries only on them and
		// reports any other code to Unity as IapReady with the reason.
		int responseCode = iabResult.getResponseCode();
		return responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
				responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
				responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ||
				responseCode == BillingClient.BillingResponseCode.ERROR;
	}

	static BillingClientHandler.OnBillingClientSetupListener setup_listener = new BillingClientHandler.OnBillingClientSetupListener() {
		@Override
		public void onBillingClientSetupListener(BillingResult result) {
			// Callbacks that arrive after unbind are dropped.
			if (billingClient == null) return;

			if (!isResultSuccess(result)) {
				retryIapReadyFailed(result, "onIabSetupFinished() " + getReasonFromBillingResult(result), new OnRetryAction() {
					@Override
					public void onAction() {
						if (billingClient == null) return;
						billingClient.connectBillingService(setup_listener);
					}
				});
				return;
			}

			// A success resets the shared backoff so the next failure starts again at 1000 ms.
			failedAttempt = 0;

			// Only the first successful connection after bind runs the query. Later reconnects keep
			// the existing inventory.
			if (!isAlreadySetup) {
				isAlreadySetup = true;
				billingClient.queryPurchasesAndSkuDetails(product_ids, query_listener);
			}
		}
	};

	static BillingClientHandler.OnQueryInventoryFinishedListener query_listener = new BillingClientHandler.OnQueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(String reason, BillingResult result, Inventory query_inventory) {
			if (billingClient == null) return;

			if (!isResultSuccess(result)) {
				// Retry to query if failed
				retryIapReadyFailed(result, "onQueryInventoryFinished() " + getReasonFromBillingResult(result), new OnRetryAction() {
					@Override
					public void onAction() {
						if (billingClient == null) return;
						billingClient.queryPurchasesAndSkuDetails(product_ids, query_listener);
					}
				});
				return;
			}

			failedAttempt = 0;

			// The whole cache is replaced, so purchases added locally before this point are
			// discarded.
			inventory = query_inventory;

			// Notify Unity application if the IAP system is ready
			UnityPlayer.UnitySendMessage(listener, IAP_READY, "ok");

			List<Purchase> purchases = inventory.getAllPurchases();	//purchases available
			JSONArray array = new JSONArray();
			// Each cached purchase goes into a JSON array; a purchase that fails conversion is put
			// as null.
			for (Purchase p : purchases) {
				array.put(purchaseToJsonObject(p));
			}
			// Notify Unity of the purchases currently held
			UnityPlayer.UnitySendMessage(listener, IAP_REFRESH, array.toString());
		}
	};

	static BillingClientHandler.OnPurchaseFinishedListener purchase_listener = new BillingClientHandler.OnPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
			if (billingClient == null) return;

			if (!isResultSuccess(result)) {
				JSONObject json = new JSONObject();
				String purchaseId = EMPTY_PRODUCT_ID;

				try {
					// The id is the purchase's first product, or the empty id when there is no
					// purchase or no product.
					if (purchase != null && !purchase.getProducts().isEmpty()) {
						purchaseId = purchase.getProducts().get(0);
					}
					json.put("productId", purchaseId);
					json.put("code", result.getResponseCode());
					json.put("error", getReasonFromBillingResult(result));
				} catch (JSONException ignored) {
				}

				String message = json.toString();
				if (purchase != null) {
					Log.d(TAG, "send purchase update: " + message);
				}
				UnityPlayer.UnitySendMessage(listener, IAP_PURCHASE_FAILED, message);
				return;
			}

			// addPurchase keys the purchase by its first product and skips one with an empty
			// product list.
			synchronized (inventory) {
				inventory.addPurchase(purchase);
			}

			String message = purchaseToJson(purchase);
			if (purchase != null) {
				Log.d(TAG, "send purchase update: " + message);
			}
			UnityPlayer.UnitySendMessage(listener, IAP_PURCHASED, message);
		}
	};

	static BillingClientHandler.OnConsumeFinishedListener consume_listener = new BillingClientHandler.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(BillingResult result, Purchase purchase) {
			// Taken before the result check so both the retry and the cache removal use the same
			// id.
			String purchaseId = EMPTY_PRODUCT_ID;
			if (purchase != null && !purchase.getProducts().isEmpty()) {
				purchaseId = purchase.getProducts().get(0);
			}
			if (!isResultSuccess(result)) {
				final String product_id = purchaseId;
				retryIapReadyFailed(result, "onConsumePurchaseFinished() " + getReasonFromBillingResult(result), new OnRetryAction() {
					@Override
					public void onAction() {
						// The retry consumes the same Purchase again; if the client is gone or the
						// purchase was null, Unity gets IapConsumeFailed, unless the id is empty.
						if (billingClient != null && purchase != null) {
							billingClient.consume(purchase, consume_listener);
						} else {
							if (!product_id.equals(EMPTY_PRODUCT_ID)) {
								UnityPlayer.UnitySendMessage(listener, IAP_CONSUME_FAILED, product_id);
							}
						}

					}
				});
				return;
			}

			// If the consume succeeded, remove purchase from local cache.
			failedAttempt = 0;
			synchronized (inventory) {
				// Removes the cached entry so isPurchased turns false for a consumed product.
				inventory.erasePurchase(purchaseId);
			}
			UnityPlayer.UnitySendMessage(listener, IAP_CONSUMED, purchaseToJson(purchase));
		}
	};

	static BillingClientHandler.OnAcknowledgeFinishedListener ack_listener = new BillingClientHandler.OnAcknowledgeFinishedListener() {
		@Override
		public void onAcknowledgeFinished(BillingResult result, Purchase purchase) {
			String purchaseId = EMPTY_PRODUCT_ID;
			if (purchase != null && !purchase.getProducts().isEmpty()) {
				purchaseId = purchase.getProducts().get(0);
			}
			if (!isResultSuccess(result)) {
				final String product_id = purchaseId;
				retryIapReadyFailed(result, "onAcknowledgePurchaseFinished() " + getReasonFromBillingResult(result), new OnRetryAction() {
					@Override
					public void onAction() {
						// Mirrors the consume retry: acknowledge again, or send
						// IapAcknowledgeFailed with a non-empty id.
						if (billingClient != null && purchase != null) {
							billingClient.acknowledgePurchase(purchase, ack_listener);
						} else {
							if (!product_id.equals(EMPTY_PRODUCT_ID)) {
								UnityPlayer.UnitySendMessage(listener, IAP_ACKNOWLEDGE_FAILED, product_id);
							}
						}
					}
				});
				return;
			}

			// If the acknowledgement succeeded, remove purchase from local cache.
			failedAttempt = 0;
			synchronized (inventory) {
				// The acknowledged purchase also leaves the cache, so isPurchased returns false
				// for it afterwards.
				inventory.erasePurchase(purchaseId);
			}
			UnityPlayer.UnitySendMessage(listener, IAP_ACKNOWLEDGED, purchaseToJson(purchase));
		}
	};

	/**
	 * The retryable check runs only when the delayed task fires, so a non-retryable result still
	 * waits out the delay before IapReady is sent with the reason. This also applies to consume
	 * and acknowledge failures.
	 */
	static void retryIapReadyFailed(final BillingResult iabResult, final String reason, final OnRetryAction retry) {
		if (iabResult.getResponseCode() == BILLING_UNAVAILABLE) {
			Log.w(TAG, iabResult.getDebugMessage());
			return;
		}
		// new Handler() binds to the calling thread's Looper; the delay is computed from
		// failedAttempt before it is incremented, so the first retry waits 1000 ms, then 2000,
		// 4000 and so on.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Retry IapReady failed from " + reason);
				if (!isIabResultNeedRetry(iabResult)) {
					UnityPlayer.UnitySendMessage(listener, IAP_READY, reason);
					Log.e(TAG, getReasonFromBillingResult(iabResult));
				} else {
					retry.onAction();
				}
			}
		}, (long) Math.min(RETRY_DELAY * Math.pow(2, failedAttempt), MAX_RETRY_DELAY));

		// The counter is shared by setup, query, consume and acknowledge, so failures in different
		// flows lengthen each other's delays.
		failedAttempt++;
	}

	static boolean isResultSuccess(BillingResult result) {
		return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
	}

	static String getReasonFromBillingResult(BillingResult iabResult) {
		// For example, a debug message "Timeout" with code -3 gives "Timeout( response code: -3
		// )".
		return iabResult.getDebugMessage() + "( response code: " + iabResult.getResponseCode() + " )";
	}

	/**
	 * Yields an empty string when the purchase cannot be converted.
	 */
	static String purchaseToJson(Purchase purchase) {
		JSONObject purchaseObject = purchaseToJsonObject(purchase);
		if (purchaseObject == null) return "";
		return purchaseObject.toString();
	}

	/**
	 * Any exception, such as a null purchase or an empty product list, makes this return null.
	 */
	static JSONObject purchaseToJsonObject(Purchase purchase) {
		try {
			JSONObject purchaseObject = new JSONObject();
			// A missing order id is sent as an empty string.
			String orderId = purchase.getOrderId() != null ? purchase.getOrderId() : "";
			purchaseObject.put("productId", purchase.getProducts().get(0));
			purchaseObject.put("transactionId", orderId);
			purchaseObject.put("token", purchase.getPurchaseToken());
			purchaseObject.put("transaction", purchase.getOriginalJson());
			purchaseObject.put("signature", purchase.getSignature());
			purchaseObject.put("acknowledged", purchase.isAcknowledged());
			return purchaseObject;
		} catch (Exception e) {
			return null;
		}
	}
}
